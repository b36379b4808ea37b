// Stand-in for the quick-app engine's launcher: shows which quick app and page it was asked to
// open and where its package comes from, and reports the session to the statistics provider.
package org.brivirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.brivirel.k.b;
import org.brivirel.runtime.DistributionProvider;
import org.brivirel.runtime.ProviderManager;
import org.brivirel.runtime.StatisticsProvider;

public class LauncherActivity extends Activity {
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_VERSION = "version";

    private String mPackageName;

    public static void a(Context context, String packageName, String path, b source) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        intent.putExtra(EXTRA_PATH, path);
        if (source != null && source.c().get("versionCode") != null) {
            intent.putExtra(EXTRA_VERSION, String.valueOf(source.c().get("versionCode")));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        String text = mPackageName + getIntent().getStringExtra(EXTRA_PATH);
        DistributionProvider distribution = ProviderManager.getDefault().getProvider("package");
        String url = distribution == null ? null : distribution.getPackageUrl(mPackageName);
        if (url != null) {
            text += "\nfrom " + url;
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
        StatisticsProvider statistics = ProviderManager.getDefault().getProvider("statistics");
        if (statistics != null) {
            statistics.recordAppStart(mPackageName, getIntent().getStringExtra(EXTRA_VERSION));
        }
    }

    @Override
    protected void onDestroy() {
        StatisticsProvider statistics = ProviderManager.getDefault().getProvider("statistics");
        if (statistics != null) {
            statistics.recordAppEnd(mPackageName);
        }
        super.onDestroy();
    }
}
