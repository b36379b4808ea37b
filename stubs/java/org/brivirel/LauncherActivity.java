// Stand-in for the quick-app engine's launcher: shows which quick app and page it was asked to open.
package org.brivirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.brivirel.k.b;

public class LauncherActivity extends Activity {
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PATH = "path";

    public static void a(Context context, String packageName, String path, b source) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        intent.putExtra(EXTRA_PATH, path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_PACKAGE) + getIntent().getStringExtra(EXTRA_PATH));
        setContentView(text);
    }
}
