/*
 * Main screen of the app. It inflates activity_main, sets the toolbar as the action bar and hosts
 * one AppItemFragment in R.id.content. Each lifecycle callback reports to Welvilio around its
 * super call, in the same pattern as the direct-access activity.
 */
package cn.dradaria.hybrid.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cn.dradaria.hybrid.R;
import cn.dradaria.hybrid.fragment.AppItemFragment;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(this.getClass().getName());
    super.onCreate(savedInstanceState);
    // Welvilio tracing brackets the whole of onCreate, so the start and end calls must stay first
    // and last.
    setContentView(R.layout.activity_main);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setupFragment();
    ActivityInfo.endTraceActivity(this.getClass().getName());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // The menu is inflated, but returning false tells Android not to display it.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // CrashTrail records the selected item before it is handled. action_settings is consumed
    // without doing anything.
    CrashTrail.getInstance().onOptionsItemSelectedEnter(item, MainActivity.class);
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setupFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    AppItemFragment fragment = (AppItemFragment) fragmentManager.findFragmentById(R.id.content);
    // After recreation, the fragment manager restores the existing fragment. Adding only when none
    // is found prevents a second copy in R.id.content.
    if (fragment == null) {
      fragment = new AppItemFragment();
      fragmentManager.beginTransaction().add(R.id.content, fragment).commit();
    }


  }
  //welvilio

  @Override
  public void finish() {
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
    // The start trace uses getSimpleName, while finish, pause and resume use getName.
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
