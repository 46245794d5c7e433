/*
 * Stand-in for the multi-image gallery picker that answers intent action "luminous.ACTION_MULTIPLE_PICK" (an outside
 * library that no registry serves): lists the picture files (.jpg, .jpeg, .png) in the device's DCIM and Pictures
 * folders, each with a check box; 確定 returns the absolute paths of the checked ones as String[] extra "all_path"
 * with RESULT_OK. Back returns RESULT_CANCELED.
 */
package luminous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiplePickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            File[] files = Environment.getExternalStoragePublicDirectory(dir).listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.isFile() || !f.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) continue;
                CheckBox box = new CheckBox(this);
                box.setText(f.getName());
                box.setTag(f.getAbsolutePath());
                layout.addView(box);
            }
        }
        Button ok = new Button(this);
        ok.setText("確定");
        layout.addView(ok);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child instanceof CheckBox && ((CheckBox) child).isChecked()) paths.add((String) child.getTag());
                }
                setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[0])));
                finish();
            }
        });
    }
}
