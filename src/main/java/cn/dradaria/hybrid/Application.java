/*
 * Sets up the application process. Multidex is installed before the superclass attaches its base
 * context. Every process then registers the package and statistics providers, wires the payment
 * dispatchers and the update manager, and starts the statistics dispatcher. Only the main process
 * also registers for push, records the installed version in FusionCode and starts Welvilio
 * monitoring. The statistics dispatcher started here is shut down again in onTerminate.
 */
package cn.dradaria.hybrid;

import android.content.pm.PackageInfo;
import android.support.multidex.MultiDex;

import cn.dradaria.hybrid.impl.DistributionProviderImpl;
import cn.dradaria.hybrid.impl.StatisticDispatcher;
import cn.dradaria.hybrid.impl.StatisticsProviderImpl;
import cn.dradaria.hybrid.net.HttpConstant;
import cn.dradaria.hybrid.persistence.NubiaProvider;
import cn.dradaria.hybrid.util.AppUpdateManager;
import cn.dradaria.hybrid.util.Constant;
import cn.dradaria.hybrid.util.FusionCode;
import cn.dradaria.neopush.sdk.NeoPushClient;

import com.welvilio.agent.android.Welvilio;

import java.util.ArrayList;
import java.util.List;

import org.brivirel.a_2;
import org.brivirel.b_2;
import org.brivirel.e.c;
import org.brivirel.g.a;
import org.brivirel.hook.alipay.AliPayDispatcher;
import org.brivirel.persistence.e;
import org.brivirel.runtime.ProviderManager;

public class Application extends b_2 {
  @Override
  protected void onAttachBaseContext() {
    // MultiDex.install has to run before any other code, so classes kept in secondary dex files
    // can be loaded by whatever the superclass sets up.
    MultiDex.install(this);
    super.onAttachBaseContext();
  }

  @Override
  protected void onAllProcessInit() {
    super.onAllProcessInit();
    // The string keys "package" and "statistics" are the names these providers are registered
    // under in the shared ProviderManager.
    ProviderManager.getDefault().addProvider("package", new DistributionProviderImpl(this));
    ProviderManager.getDefault().addProvider("statistics", new StatisticsProviderImpl());

    //alipay
    c.a(AliPayDispatcher.a());
    a_2.a(new AliPayDispatcher());

    a.a(AppUpdateManager.getInstance(this));

    //start statics
    StatisticDispatcher.getInstance().init();
    //end statics

  }

  /**
   * Registration runs on its own thread, so main-process init does not wait on it.
   * HttpConstant.getIsUpdateDebug() picks the debug or the regular app id and key.
   */
  private void initMessageManager() {
        new Thread(new Runnable() {
           @Override
           public void run() {
               // no web ids are registered with the push service
               ArrayList<String> webIds = new ArrayList<String>();
               if(HttpConstant.getIsUpdateDebug()) {
                 NeoPushClient.registerPush(getApplicationContext(), "YOUR_DEBUG_PUSH_APP_ID", "YOUR_DEBUG_PUSH_APP_KEY", webIds, Constant.PUSH_APP_ALIAS);
               } else {
                 NeoPushClient.registerPush(getApplicationContext(), "YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY", webIds, Constant.PUSH_APP_ALIAS);
               }
            }
        }).start();
    }

  /**
   * Copies versionCode and versionName from this app's own PackageInfo into static FusionCode
   * fields. If the lookup throws, the trace is printed and the fields keep their previous values.
   */
  private void getCurrentVersion() {
    try {
      PackageInfo pi= getPackageManager().getPackageInfo(getPackageName(), 0);
      FusionCode.VERSION_CODE = pi.versionCode;
      FusionCode.VERSION_NAME = pi.versionName;
  } catch (Exception e) {
      e.printStackTrace();
  }
  }

  @Override
  protected void onMainProcessInit() {
    super.onMainProcessInit();
	  // Push registration starts first. Version info and Welvilio monitoring are then set up on the
	  // calling thread.
	  initMessageManager();
    getCurrentVersion();
    //welvilio
        Welvilio.withApplicationToken("YOUR_WELVILIO_APP_TOKEN")
                .withNougatEnable(true)
                .withTCPPing(false, 5000)
                .start(this);
    //welvilio end
  }

  @Override
  protected List<e> onCreateTable() {
    // The persistence provider is initialised before the superclass builds its table list.
    NubiaProvider.init(this);
    return super.onCreateTable();
  }

  @Override
  public void onTerminate() {
    //start statics
    StatisticDispatcher.getInstance().destory();
    //end statics
    super.onTerminate();
  }
}
