/*
 * Turns an incoming intent into a launch of an rpk page. For ACTION_VIEW, the target package is
 * the intent's data string and the source is SearchManager.EXTRA_DATA_KEY. Otherwise both come
 * from the "packageName" and "source" extras. The launch waits for READ_EXTERNAL_STORAGE: if it is
 * already granted, onCreate launches at once; if not, it requests the permission with code 0 and
 * onRequestPermissionsResult either launches or shows a toast and finishes. Lifecycle callbacks
 * report to Welvilio.
 */
package cn.dradaria.hybrid.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.hybrid.R;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import org.brivirel.LauncherActivity;
import org.brivirel.k.b;

@Instrumented 
public class DirectAccessActivity extends AppCompatActivity {
  private static final String TAG = "DirectAccessActivity";
  /**
   * Both fields are set in onCreate and read by launcherRpkActivity, which may run later, after
   * the permission dialog returns. They stay null when the intent lacks them.
   */
  String packageName = null;
  String source = null;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
	  //welvilio
	  ActivityInfo.startTraceActivity(this.getClass().getName());
	  //
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if(Intent.ACTION_VIEW.equals(intent.getAction())){
      packageName = intent.getDataString();
      source = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
    } else {	
      packageName = intent.getStringExtra("packageName");
      source = intent.getStringExtra("source");
            // The versionCode extra is only logged and is not used for the launch.
            String versionCode = intent.getStringExtra("versionCode");
            Log.d(TAG, "version code:" + versionCode);
    }
    
    // 判断是否当前已经有sdcard读取权限，没有则自动获取
    if (ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
        launcherRpkActivity();
    } else {
        // Request code 0 must match the check in onRequestPermissionsResult. The activity stays
        // open while the dialog is showing.
        ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                0);
    }
      //welvilio
      ActivityInfo.endTraceActivity(this.getClass().getName());
  }
  
  private void launcherRpkActivity() {
  	b queryParams = b.c(source);
      // When b.c yields null for the source, a new instance is made and given this app's own
      // package name instead.
      if (queryParams == null) {
          queryParams = new b();
          queryParams.a(this.getPackageName());

      }
      // The page path is normalised before launch. An empty or missing path becomes "/", "detail"
      // becomes "/detail", and "/list" is passed through unchanged.
      String path = (String) queryParams.c().get("path");
      if(TextUtils.isEmpty(path)){
        LauncherActivity.a(this, packageName, "/", queryParams);
      }else if (!path.startsWith("/")) {
          path = "/" + path;
          LauncherActivity.a(this, packageName, path, queryParams);
      }else{
        LauncherActivity.a(this, packageName, path, queryParams);
      }
      // Finishing after the hand-off keeps this activity off the back stack.
      finish();
  }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Results with any other request code, or with an unexpected permission array, are
            // ignored and the activity stays open.
            if (permissions.length == 1 &&
                    TextUtils.equals(permissions[0], android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	launcherRpkActivity();
                } else {
                    Toast.makeText(this, R.string.toast_permission_fail, Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }
        }
	}
  //welvilio
  @Override
  public void finish() {
    // Welvilio hooks wrap each lifecycle call. Start traces come before the super call and end
    // traces after it, so keep that order when editing.
    super.finish();
    ActivityInfo.finishActivity(this.getClass().getName());
  }
  
  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(this.getClass().getName());
    super.onPause();
  }
  
  @Override
   public void onResume() {
    ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
    super.onResume();
    ActivityInfo.endResumeTrace(this.getClass().getName());
  }
  
  @Override
    public void onStart() {
    // The start trace uses the simple class name, while the other hooks use the fully qualified
    // name.
    ActivityInfo.onStartTrace(this.getClass().getSimpleName());
    super.onStart();
    ActivityInfo.endStartTrace(this.getClass().getSimpleName());
  }   
  
  @Override
    public void onStop() {
    super.onStop();
    ActivityInfo.stopActivity();      
  } 
  //welvilio
}
