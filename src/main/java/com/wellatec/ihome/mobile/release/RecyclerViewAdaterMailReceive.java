/*
 * Binds each HashMap row of the received-mail list to six text views and reports taps through
 * OnItemClickListener. The listener gets the RecyclerView the adapter was attached to, the row's
 * position and the row's own map. Both the listener and the attached RecyclerView come from
 * outside, so setOnItemClickListener must be called, and the adapter attached, before the first
 * tap.
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the received-mail list. It keeps the list it is given, so rows the activity adds to
 * that list show after the next layout.
 */
public class RecyclerViewAdaterMailReceive extends RecyclerView.Adapter<RecyclerViewAdaterMailReceive.ViewHolder> {

    /**
     * data is the same map object held in the list, so changes made to it show when the row is
     * next bound.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View v, int position, HashMap<String, String> data);
    }

    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, String>> mList;
    private OnItemClickListener mListener;
    /**
     * Set by onAttachedToRecyclerView; it stays null until the adapter is attached.
     */
    private RecyclerView mRecyclerView;

    public RecyclerViewAdaterMailReceive(Context context, ArrayList<HashMap<String, String>> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row view itself.
        final ViewHolder holder = new ViewHolder(mInflater.inflate(R.layout.main_mail_received_list, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured here, because one
                // holder is reused for many rows. NO_POSITION comes back while the holder's row is
                // being removed or is not yet laid out, and such taps are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(mRecyclerView, v, position, mList.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each row is read by fixed keys; a key the map lacks passes null to setText.
        HashMap<String, String> row = mList.get(position);
        holder.extcode.setText(row.get("extcode"));
        holder.hid_rec.setText(row.get("hid_rec"));
        holder.ptype.setText(row.get("ptype"));
        holder.intcode.setText(row.get("intcode"));
        holder.rec_datetime.setText(row.get("rec_datetime"));
        holder.release_datetime.setText(row.get("release_datetime"));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Finds the six text views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView extcode, hid_rec, ptype, intcode, rec_datetime, release_datetime;

        public ViewHolder(View itemView) {
            super(itemView);
            extcode = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView1);
            hid_rec = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView2);
            ptype = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView3);
            intcode = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView4);
            rec_datetime = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView5);
            release_datetime = (TextView) itemView.findViewById(R.id.main_mail_received_list_textView6);
        }
    }
}
