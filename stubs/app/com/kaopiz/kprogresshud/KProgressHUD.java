/*
 * Stand-in for com.kaopiz:kprogresshud (KProgressHUD), which no registry here serves. A dialog
 * with a spinning arc, a label and a details label, with just the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private Dialog mDialog;
    private SpinView mSpinView;
    private TextView mLabel;
    private TextView mDetailsLabel;

    private KProgressHUD(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        mSpinView = new SpinView(context);
        box.addView(mSpinView, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setVisibility(View.GONE);
        box.addView(mLabel);
        mDetailsLabel = new TextView(context);
        mDetailsLabel.setTextColor(Color.WHITE);
        mDetailsLabel.setVisibility(View.GONE);
        box.addView(mDetailsLabel);

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        mDialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * The style argument is ignored and the spinning arc always shows; with SPIN_INDETERMINATE as
     * the only constant declared here, this gives the same indicator the library shows for that
     * style.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    /**
     * A null label still makes the label view visible here, showing empty text, where the library
     * hides the label for null.
     */
    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(View.VISIBLE);
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        mDetailsLabel.setText(detailsLabel);
        mDetailsLabel.setVisibility(View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    /**
     * Spin speed relative to the default: 2 turns twice as fast.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        mSpinView.speed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private static class SpinView extends View {
        int speed = 1;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private RectF oval = new RectF();

        SpinView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float half = paint.getStrokeWidth() / 2;
            oval.set(half, half, getWidth() - half, getHeight() - half);
            float angle = (SystemClock.uptimeMillis() * speed * 360L / 1000) % 360;
            canvas.drawArc(oval, angle, 270, false, paint);
            postInvalidateOnAnimation();
        }
    }
}
