/*
 * Turns incoming publish messages into cached records, immediate notifications or pass-through
 * reports, and probes target apps for an embedded push SDK service. handlePublishMessage drops
 * expired messages and adds random delay. It caches each message through MessageDbHelper, shows
 * those due within a minute, then starts the push service with a database-query action.
 * showMessage routes type 1 to a pass-through report and types 2 to 6 to a notification; both
 * first go through getSdkVersion, which may bind to the app's SDK service with a one-second
 * timeout and records the outcome under "<package>_SDK_Version" in the reg_apps preferences before
 * calling back. beginNotify posts the notification, whose click PendingIntent from
 * createPendingIntent always targets the push service, with an action naming the click kind.
 */
package cn.dradaria.neopush.commons;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.database.MessageDbHelper;
import cn.dradaria.neopush.protocol.model.MessageHeader;
import cn.dradaria.neopush.protocol.model.message.MessageContent;
import cn.dradaria.neopush.protocol.model.message.PublishMsg;
import cn.dradaria.neopush.service.aidl.IPushMessageHandler;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so any state shared between calls lives in the message
 * database and the reg_apps preferences.
 */
@SuppressLint("NewApi")
public class PublishMessageHandler {

	/**
	 * Makes two passes over the first messageNum entries of msgs: the first caches every unexpired
	 * message, the second shows the ones due now, so all caching happens before any notification
	 * is posted. Times here are in seconds, and an overDatetime of 0 means the message never
	 * expires. messageNum must not exceed msgs.size(), because both loops index by it.
	 */
	public static void handlePublishMessage(final Context context,
			PublishMsg.Publish publish) {

		ArrayList<MessageContent> msgs = publish.getMsgs();
		int messageNum = publish.getMessageNum();
		// 先进行cache操作
		if (msgs != null && messageNum > 0) {
			for (int i = 0; i < messageNum; i++) {

				MessageContent publishMsg = msgs.get(i);
				NeoLog.i("luzhi", "overdateTime " + publishMsg.overDatetime + " randomTime " + publishMsg.randomTime);
				// A message whose overDatetime is earlier than the current second is skipped here
				// and again in the second pass.
				if (publishMsg.overDatetime == 0 || publishMsg.overDatetime >= (System.currentTimeMillis()/1000)) {


					// Computed before caching, from the last notify time of the same actual notify
					// id; true only when that id last notified more than 60 seconds ago.
					boolean shouldUseSoundOrVibrate = shouldUseSoundOrVibrate(
							context, publishMsg);

					boolean cacheNewMessage = false;
					//判断是否大于一分钟，然后对时间重新赋值
					if (publishMsg.showtime != 0 && publishMsg.showtime - System.currentTimeMillis()/1000 >=60)  {
						// 大一分钟缓存到数据库
						NeoLog.i("luzhi", "大于一分钟，存储");
						// Scheduled case: showtime is at least 60 s ahead, so jitter in [0,
						// randomTime) seconds is added before caching; e.g. now 1000, showtime
						// 1100, randomTime 30 gives a showtime from 1100 to 1129.
						if (publishMsg.randomTime > 0) {
							publishMsg.showtime = (long) (publishMsg.showtime + Math.random() * publishMsg.randomTime);
						}
						cacheNewMessage = MessageDbHelper.cacheNewMessage(context, publishMsg);

					} else {
						NeoLog.i("luzhi", "立即推送  " + publishMsg.showtime);
						// 立即推送随机时间
						if (publishMsg.randomTime > 0) {
							// A zero showtime is taken as now, so now 1000 with randomTime 20
							// yields 1000 to 1019; any jittered message is left to the database
							// path, because the second pass shows only messages with randomTime 0.
							if (publishMsg.showtime == 0) {
								publishMsg.showtime = (long) (System.currentTimeMillis()/1000 + Math.random() * publishMsg.randomTime);
							} else {
								publishMsg.showtime = (long) (publishMsg.showtime + Math.random() * publishMsg.randomTime);
							}
						}
						// Every unexpired message is cached whichever branch it took; the return
						// value decides whether it may still be shown in the second pass.
						cacheNewMessage = MessageDbHelper.cacheNewMessage(context, publishMsg);

					}
					// A message the database did not accept is flagged as already pushed, which
					// keeps the second pass from showing it.
					if (!cacheNewMessage && publishMsg != null) {//未缓存的消息标记为已推送
						publishMsg.setisAlreadypush(true);
					}
					
					// Stores the decision on the message, so the second pass uses the value
					// computed before caching updated anything.
					if (shouldUseSoundOrVibrate && publishMsg != null) {//存储 使用声音或震动的标签
						publishMsg.setShouldUseSoundOrVibrate(true);
					}
					
					if ((shouldUseSoundOrVibrate && publishMsg != null) || (!cacheNewMessage && publishMsg != null)) {
						msgs.set(i, publishMsg);
					}
				}
			}
		}
		//立即推送  randomTime 随机时间==0
		if (msgs != null && messageNum > 0) {
			for (int i = 0; i < messageNum; i++) {

				MessageContent publishMsg = msgs.get(i);
				NeoLog.i("luzhi", "overdateTime " + publishMsg.overDatetime + " randomTime " + publishMsg.randomTime);
				if (publishMsg.overDatetime == 0 || publishMsg.overDatetime >= (System.currentTimeMillis()/1000)) {
					
					// 显示时间在一分钟以内
					if (publishMsg.showtime == 0 || publishMsg.showtime - System.currentTimeMillis()/1000<60)  {
						//立即推送
						NeoLog.i("luzhi", "立即推送  " + publishMsg.showtime);
						// Shown now only when it is undelayed and was accepted by the cache; at
						// now 1000 with randomTime 0, showtime 1030 is shown here, while 1060 is
						// not, because 60 is not below 60.
						if (publishMsg.randomTime == 0 && publishMsg.isAlreadypush == false) {
							showMessage(context, publishMsg, publishMsg.shouldUseSoundOrVibrate);
						}
					}
				}
			}
		}
		
		//通知服务查询数据库
		notifyToQueryData(context);
	}

	/**
	 * Type 1 becomes a pass-through report, types 2 to 6 a notification, and any other type is
	 * dropped without effect.
	 */
	public static void showMessage(Context context, MessageContent publish,
			boolean shouldUseSoundOrVibrate) {
		switch (publish.type) {
		case 1:
			passthroughMessage(context, publish);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			notifyMessage(context, shouldUseSoundOrVibrate, publish);
			break;
		}
	}
	
	/**
	 * Sends an explicit intent to the push service component; a null context makes this a no-op.
	 */
	private static void notifyToQueryData(Context context){
		if (context != null) {
			Intent intent = new Intent(
					PublishMessageHandler.SHOULD_QUERY_DATABASE);
			intent.setComponent(AppUtil.getPushServiceComponentName(context));
			context.startService(intent);
		}
	}

	/**
	 * Same dispatch as showMessage; neither method writes to the cache itself.
	 */
	public static void showMessageNotCache(Context context,
			MessageContent publish, boolean shouldUseSoundOrVibrate) {
		switch (publish.type) {
		case 1:
			passthroughMessage(context, publish);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			notifyMessage(context, shouldUseSoundOrVibrate, publish);
			break;
		}
	}

	/**
	 * Posts no notification: once the SDK probe ends, by answer or by timeout, the push service is
	 * started with CLICK_SDK_APP_BROADCAST carrying the message id, PUBLISH header type, package
	 * and sub-type.
	 */
	private static void passthroughMessage(final Context context,
			final MessageContent content) {
		// 进行透传类型消息上报的 启动noepushservice
		
		getSdkVersion(context, content.packageName, false, new GetVersionListener() {
			
			@Override
			public void complete(boolean hasSdk) {
				Intent intent = new Intent("CLICK_SDK_APP_BROADCAST");
				intent.setComponent(AppUtil.getPushServiceComponentName(context
						.getApplicationContext()));
				intent.putExtra("message_id", content.messageId);
				intent.putExtra("message_type", MessageHeader.PUBLISH);
				intent.putExtra("package_name", content.packageName);
				intent.putExtra("message_sub_type", content.type);//消息类型
				context.startService(intent);
				
			}
		});
		
		
	}

	/**
	 * Probes the target package first, so beginNotify knows whether it declares the SDK handler
	 * service; that flag chooses the click intent and whether messages other than type 5 are
	 * posted at all.
	 */
	private static void notifyMessage(final Context context,
			final boolean shouldUseSoundOrVibrate, final MessageContent publish){
		
		getSdkVersion(context, publish.packageName, true, new GetVersionListener() {
			
			@Override
			public void complete(boolean hasSdk) {
				beginNotify(context, shouldUseSoundOrVibrate, publish, hasSdk);
				
			}
		});
		
	}
	
	private static final String SHOULD_QUERY_DATABASE = "SHOULD_QUERY_DATABASE";

	/**
	 * True only when extra is JSON whose appSource equals the push app's own package string; a
	 * null extra gives false, and a missing key or malformed JSON is caught and also gives false.
	 */
	private static boolean isFromNubiaPush(MessageContent publish){
		boolean isFromNubiaPush = false;
			if (publish.extra != null) {
				try {
					JSONObject jsonObject = new JSONObject(publish.extra);
					String appSource = jsonObject.getString("appSource");
					if ("cn.dradaria.neopush".equals(appSource)) {
						isFromNubiaPush = true;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return isFromNubiaPush;
	}
	
	/**
	 * Decides whether a proxy package is shown instead of the target. This requires isOpenProxy
	 * true, proxy.isOpen equal to the string "true", and an installed proxy version code at least
	 * proxy.targetVersion: target 50 with local 52 gives true, local 48 gives false. Any
	 * exception, such as a missing key or a non-numeric version, yields false.
	 */
	private static boolean isFromDownloadOrShowAppDetail(Context context,MessageContent publish){
		boolean isFrom = false;
		try {
			JSONObject jsonObject = new JSONObject(publish.extra);
			boolean isOpen = jsonObject.getBoolean("isOpenProxy");
			if (isOpen) {
				String packageName = jsonObject.getString("proxy.packageName");
				String targetVersion = jsonObject.getString("proxy.targetVersion");
				
				String proxyOpen = jsonObject.getString("proxy.isOpen");
				
				if ("true".equals(proxyOpen)) {
				int targetVersionCode = Integer.valueOf(targetVersion);
				int localVersionCode = AppUtil.getPackageCode(context, packageName);
				if (targetVersionCode <= localVersionCode) {
					isFrom = true;
				}
			}}
		} catch (Exception e) {
			NeoLog.i("luzhi","json 异常"+e.getMessage());
		}
		return isFrom;
	}
	
	/**
	 * Returns proxy.packageName, or an empty string when parsing throws JSONException.
	 */
	private static String getProxyPackage(MessageContent publish){
		String proxyPackage = "";
		try {
			JSONObject jsonObject = new JSONObject(publish.extra);
			proxyPackage = jsonObject.getString("proxy.packageName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return proxyPackage;
	}
	
	/**
	 * Builds one notification through one of two builders, then records the notify time and
	 * optionally wakes the screen, even when building failed or nothing was posted. Both branches
	 * pick the displayed package the same way. Both post only when isSdk is true or, for apps
	 * without the SDK handler service, when type is 5.
	 */
	@SuppressWarnings("deprecation")
	private static void beginNotify(Context context,
			final boolean shouldUseSoundOrVibrate, final MessageContent publish,boolean isSdk) {
		NeoLog.i("notifyMessage publish=" + publish.toString());
		boolean isNormalShow = true;
		try {
			// The framework builder with a bitmap Icon is used only on API 23 and up for messages
			// whose appSource matches; everything else takes the compat branch below.
			if (Build.VERSION.SDK_INT >= 23 && isFromNubiaPush(publish)) {
				// 大于6.0
				NeoLog.i("luzhi", "sdk 6.0");
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(context);

				Icon icon = null;
				String packageNameImmediate = "";
				// The proxy package replaces the target only when the target is not installed, and
				// its icon and click intent are then used; the notify id below still comes from
				// publish.packageName.
				if (!AppUtil.isAppInstall(context, publish.packageName)
						&& isFromDownloadOrShowAppDetail(context, publish)) {
					isNormalShow = false;
					packageNameImmediate = getProxyPackage(publish);
				} else {
					isNormalShow = true;
					packageNameImmediate = publish.packageName;
				}
				Bitmap appIcon = AppUtil.getAppIcon(context,
						packageNameImmediate);
				if (appIcon != null) {
					// 设置通知的图标
					icon = Icon.createWithBitmap(appIcon);

				}
				// Without a bitmap icon nothing is posted, but the notify time is still recorded
				// after the try block.
				if (icon != null) {
					builder.setSmallIcon(icon);
					builder.setAutoCancel(true);
					builder.setWhen(System.currentTimeMillis());
					builder.setContentTitle(publish.title);
					builder.setContentText(publish.description);

					PendingIntent pendingIntent = createPendingIntent(context,
							publish, packageNameImmediate,isSdk,isNormalShow);
					builder.setContentIntent(pendingIntent);

					builder.setAutoCancel(true);

					Notification notification = builder.build();
					setNotificationType(shouldUseSoundOrVibrate, notification,
							publish);
					// shouldUseSoundOrVibrate looks up the last notify time under this same id, so
					// repeats of one id within a minute lose their sound, vibration and lights
					// defaults.
					int actualNotifyId = AppUtil.generateActualNotifyId(
							publish.packageName, publish.notifyId, publish.type);
					NeoLog.i("notifyMessage actualid=" + actualNotifyId);
					if (isSdk) {
						notificationManager.notify(actualNotifyId,
								notification);
					} else {
						if (publish.type == 5) {
							notificationManager.notify(actualNotifyId,
									notification);
						}
					}
				}
			} else {//6.0 以下或非 nubia 推送：在创建NotificationCompat.Builder之前创建目标包的上下文
				String packageName = "";
				
				if (!AppUtil.isAppInstall(context, publish.packageName)
						&& isFromDownloadOrShowAppDetail(context, publish)) {
					isNormalShow = false;//是远程包名
					packageName = getProxyPackage(publish);
				} else {
					isNormalShow = true;
					packageName = publish.packageName;
				}
				// Throws if packageName is not installed. The outer catch swallows it, and no
				// notification is posted.
				Context remoteContext = context.createPackageContext(packageName, 0);
				NeoLog.i("notifyMessage package=" + remoteContext.getPackageName());
				// The manager comes from the target package's context, while the icon id below is
				// resolved through the caller's context.
				NotificationManager notificationManager = (NotificationManager) remoteContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				
				NotificationCompat.Builder builder = null;
				builder = new NotificationCompat.Builder(remoteContext);
				int appIconResourcesId = AppUtil.getAppIconResourceId(context,
						packageName);

				NeoLog.i("getAppIconResourceId=" + appIconResourcesId);

				// An id of 0 or less means no usable icon, so nothing is posted.
				if (appIconResourcesId > 0) {
					builder.setSmallIcon(appIconResourcesId);
					builder.setAutoCancel(true);
					builder.setWhen(System.currentTimeMillis());
					builder.setContentTitle(publish.title);
					builder.setContentText(publish.description);
					PendingIntent pendingIntent = createPendingIntent(context,
							publish, packageName,isSdk,isNormalShow);
					builder.setContentIntent(pendingIntent);
					builder.setAutoCancel(true);

					Notification notification = builder.build();
					setNotificationType(shouldUseSoundOrVibrate, notification,
							publish);
					int actualNotifyId = AppUtil.generateActualNotifyId(
							publish.packageName, publish.notifyId, publish.type);
					NeoLog.i("notifyMessage actualid=" + actualNotifyId);
					if (isSdk) {
						notificationManager.notify(actualNotifyId,
								notification);
					} else {
						if (publish.type == 5) {
							notificationManager.notify(actualNotifyId,
									notification);
						}
					}
				}
			}
		} catch (Exception e) {
			NeoLog.i("notifyMessage Exception=" + e.getMessage());
			e.printStackTrace();
		}
		// 把最新通知时间更新
		MessageDbHelper.notifyMessage(context, publish.messageId);

		// Bit 8 of notifyType asks to light the screen: acquiring a bright wake lock with
		// ACQUIRE_CAUSES_WAKEUP turns it on, and the lock is released at once so it is never held.
		if ((publish.notifyType & 8) != 0) {
			NeoLog.i("bright screen");
			try {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"bright_screen");
				wl.acquire();
				wl.release();
			} catch (Exception e) {
				NeoLog.i("bright screen error=" + e.getMessage());
			}
		}

	}

	/**
	 * Adds default sound for bit 2, vibration for bit 4 and lights for bit 1, each only when the
	 * flag is true. notifyType 7 adds all three, 6 adds sound and vibration, and any type adds
	 * none when the flag is false; bit 8 is handled in beginNotify.
	 */
	private static void setNotificationType(boolean shouldUseSoundOrVibrate,
			Notification notification, MessageContent publish) {
		NeoLog.i("setNotificationType = " + publish.notifyType);
		int notifyType = publish.notifyType;
		if ((notifyType & 2) != 0) {
			if (shouldUseSoundOrVibrate) {
				notification.defaults |= Notification.DEFAULT_SOUND;
				NeoLog.i("setNotificationType NOTIFY_TYPE_SOUND="
						+ notifyType);
			}
		}
		if ((notifyType & 4) != 0) {
			if (shouldUseSoundOrVibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				NeoLog.i("setNotificationType NOTIFY_TYPE_VIBRATE="
						+ notifyType);
			}
		}
		
		if ((notifyType & 1) != 0) {
			if (shouldUseSoundOrVibrate) {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				NeoLog.i("setNotificationType NOTIFY_TYPE_VIBRATE="
						+ notifyType);
			}
		}
	}

	/**
	 * Compares milliseconds: a last notify 30 000 ms ago gives false, 61 000 ms ago gives true,
	 * and exactly 60 000 ms still gives false.
	 */
	private static boolean shouldUseSoundOrVibrate(Context context,
			MessageContent publish) {
		long lastNotifyTime = MessageDbHelper.getLastNotifyTime(context,
				AppUtil.generateActualNotifyId(publish.packageName,
						publish.notifyId, publish.type));
		NeoLog.i("shouldUseSoundOrVibrate lastNotifyTime=" + lastNotifyTime);
		if (System.currentTimeMillis() - lastNotifyTime > 60 * 1000L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses a random request code with FLAG_UPDATE_CURRENT, so PendingIntents for different
	 * notifications are normally distinct rather than overwriting one another's extras. The proxy
	 * case uses a search action with the proxy package, SDK apps get CLICK_SDK_APP_BROADCAST, and
	 * other apps get CLICK_NORMAL_APP_BROADCAST.
	 */
	private static PendingIntent createPendingIntent(Context context,
			MessageContent publish, String packageNameImmediate,boolean isSdk,boolean isNormalShow) {
		PendingIntent pendingIntent;

		if (isNormalShow == false) {
			Intent intent = new Intent(
					"SEARCH_APP_IN_NEOSTORE");
			intent.setComponent(AppUtil.getPushServiceComponentName(context
					.getApplicationContext()));
			intent.putExtra("package_name", packageNameImmediate);
			// If any of the four required proxy keys is missing, no common_* extras are added,
			// though package_name is already set.
			try {
				JSONObject json = new JSONObject(publish.extra);
				String commonAction = json.getString("proxy.action");
				String commonUri = json.getString("proxy.uri");
				String commonClassName = json.getString("proxy.className");
				String commonType = json.getString("proxy.type");

				NeoLog.i("luzhi", "test " + commonAction + "  " + commonUri
						+ "   " + commonClassName + "   " + commonType);

				String[] extra = null;
				try {
					// proxy.extra is optional; without it, extra stays null and common_extra is
					// put as null.
					extra = json.getString("proxy.extra").split("\\$\\$");
				} catch (Exception e) {
					NeoLog.i("luzhi", "json错误" + e.getMessage());
				}
				Bundle b = null;
				if (extra != null && extra.length > 0) {
					b = new Bundle();
					for (int i = 0; i < extra.length; i++) {
						String[] entry = null;
						if (extra[i] != null) {
							// Parses key$=value$$key$=value: "a$=1$$b$=2" gives a=1 and b=2, while
							// a piece with no $= or with two of them splits into other than two
							// parts and is dropped.
							entry = extra[i].split("\\$=");
						}
						if (entry != null && entry.length == 2) {
							b.putString(entry[0], entry[1]);
						}
					}
				}
				intent.putExtra("common_action", commonAction);
				intent.putExtra("common_uri", commonUri);
				intent.putExtra("common_classname", commonClassName);
				intent.putExtra("common_type", commonType);
				intent.putExtra("common_extra", b);

			} catch (Exception e) {
				NeoLog.i("luzhi", "解析错误" + e.getMessage());
			}
			pendingIntent = PendingIntent.getService(context,
					new Random().nextInt(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		} else {
			if (isSdk) {
				NeoLog.i("luzhi", "拉起集成app");
				Intent intent = new Intent(
						"CLICK_SDK_APP_BROADCAST");
				intent.setComponent(AppUtil.getPushServiceComponentName(context
						.getApplicationContext()));
				intent.putExtra("message_id", publish.messageId);
				intent.putExtra("message_type", MessageHeader.PUBLISH);
				intent.putExtra("package_name", publish.packageName);
				intent.putExtra("message_sub_type", publish.type);//消息类型

				pendingIntent = PendingIntent.getService(context,
						new Random().nextInt(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				NeoLog.i("luzhi", "拉起app");

				Intent intent = new Intent(
						"CLICK_NORMAL_APP_BROADCAST");
				intent.setComponent(AppUtil.getPushServiceComponentName(context
						.getApplicationContext()));
				Bundle bundle = new Bundle();
				bundle.putLong("message_id", publish.messageId);
				bundle.putString("package_name", publish.packageName);

				boolean isUseCommon = false;

				int packageCode = AppUtil.getPackageCode(context,
						publish.packageName);

				// isUseCommon needs isOpen equal to "true" and an installed version code not below
				// targetVersion, so installed 120 with target 130 turns it off; any parse failure
				// also turns it off.
				try {
					JSONObject json = new JSONObject(publish.extra);
					isUseCommon = "true".equals(json.getString("isOpen"));

					if (packageCode < Integer.valueOf(json
							.getString("targetVersion"))) {
						isUseCommon = false;
					}
				} catch (Exception e) {
					isUseCommon = false;
				}
				if (isUseCommon == true) {

					// extra is parsed again here; if action, uri, className or type is missing,
					// use_common_control and all common fields are left out, so the click carries
					// only message_id and package_name.
					try {
						JSONObject json = new JSONObject(publish.extra);

						String commonAction = json.getString("action");
						String commonUri = json.getString("uri");
						String commonClassName = json.getString("className");
						String commonType = json.getString("type");

						// extra 格式：key$=value$$key$=value
						String[] extra = null;
						try {
							// Same format as proxy.extra; if absent, common_extra is stored as
							// null while the other common fields are still added.
							extra = json.getString("extra").split("\\$\\$");
						} catch (Exception e) {
							NeoLog.i("luzhi", "json错误" + e.getMessage());
						}
						Bundle b = null;
						if (extra != null && extra.length > 0) {
							b = new Bundle();
							for (int i = 0; i < extra.length; i++) {
								String[] entry = null;
								if (extra[i] != null) {
									entry = extra[i].split("\\$=");
								}
								if (entry != null) {
									if (entry.length == 2) {
										b.putString(entry[0], entry[1]);
									}
								}

							}
						}
						bundle.putBoolean("use_common_control", isUseCommon);
						bundle.putString("common_action", commonAction);
						bundle.putString("common_uri", commonUri);
						bundle.putString("common_classname", commonClassName);
						bundle.putString("common_type", commonType);
						bundle.putBundle("common_extra", b);
					} catch (Exception e) {
						NeoLog.i("luzhi", "解析错误2" + e.getMessage());
					}

				}
				// Every click of this kind carries command send_click alongside the message fields
				// gathered above.
				Bundle bundleOut = new Bundle();
				bundleOut.putString("command",
						"send_click");
				bundleOut.putAll(bundle);
				intent.putExtras(bundleOut);
				pendingIntent = PendingIntent.getService(context,
						new Random().nextInt(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		return pendingIntent;
	}

	/**
	 * True when the package declares the SDK handler service class that doSdkVersion binds to;
	 * this only resolves the component and does not start it.
	 */
	public static boolean hassdk(Context context, String package_name) {
		boolean isSdk = false;

		PackageManager pm = context.getPackageManager();
		Intent i = new Intent();
		NeoLog.i("luzhi", "获取service");
		i.setClassName(package_name, "cn.dradaria.neopush.sdk.PushMessageHandler");

		ResolveInfo serviceInfo = pm.resolveService(i,
				PackageManager.GET_INTENT_FILTERS);
		if (serviceInfo != null) {
			NeoLog.i("luzhi", "service名"
					+ serviceInfo.serviceInfo.name + "包名"
					+ serviceInfo.serviceInfo.packageName);
			isSdk = true;
		}
		return isSdk;

	}

	/**
	 * The value stored under this suffix is -1 when the app was not running, 0 when the bind timed
	 * out, and otherwise the version the SDK reported.
	 */
	private static final String SDK_VERSION_SUFFIX = "_SDK_Version";

	/**
	 * isSdk is passed through unchanged from the caller and is not derived from the probed
	 * version.
	 */
	interface GetVersionListener {
		void complete(boolean isSdk);
	}

	/**
	 * With isNeedLaunch false, the app is bound regardless and isSdk is forced true. With it true,
	 * an app that is not running is never bound: -1 is stored and the listener runs at once on the
	 * caller's thread.
	 */
	public static void getSdkVersion(final Context context,
			final String package_name, boolean isNeedLaunch,
			final GetVersionListener listener) {

		if (isNeedLaunch) {

			final boolean isSdk = hassdk(context, package_name);

			if (AppUtil.isAppRuning(context, package_name)) {
				doSdkVersion(context, package_name, isNeedLaunch, isSdk, listener);
			} else {
				SharedPreferences sp = context.getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();

				editor.putInt(package_name + SDK_VERSION_SUFFIX, -1); // -1：应用未运行
				editor.apply();
				listener.complete(isSdk);
			}
		} else {

			doSdkVersion(context, package_name, false, true, listener);
		}
	}

	/**
	 * Races the bind against a one-second timeout posted to a new Handler, using the caller's
	 * looper, or the main one if the caller has none. The listener is called from whichever side
	 * runs: onServiceConnected cancels the timeout, and the timeout unbinds the connection.
	 */
	public static void doSdkVersion(final Context context,
			final String package_name, boolean isNeedLaunch,
			final boolean isSdk, final GetVersionListener listener) {

		NeoLog.i("luzhi", "package name " + package_name);

		Looper looper = Looper.myLooper();

		final Handler handler = new Handler(looper == null ? context
				.getMainLooper() : looper);
		final long bindtime = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(package_name,
				"cn.dradaria.neopush.sdk.PushMessageHandler"));

		final ServiceConnection conn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				NeoLog.i("luzhi", "reboot recerver bind time dis = "
						+ (System.currentTimeMillis() - bindtime));
				// The Handler was created for this call only, so clearing all its callbacks
				// removes just the pending timeout.
				handler.removeCallbacksAndMessages(null);
				// A null binder skips the version query, and a RemoteException leaves the stored
				// value unchanged; in both cases the listener is still called and the service
				// unbound.
				if (service != null) {
					IPushMessageHandler messageHandler = IPushMessageHandler.Stub
							.asInterface(service);
					try {
						int sdkVersion = messageHandler
								.getSdkVersion();

						NeoLog.i("luzhi", "reboot receiver get sdk Version "
								+ sdkVersion);
						SharedPreferences sp = context.getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt(package_name + SDK_VERSION_SUFFIX, sdkVersion);
						editor.apply();

					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
				if (listener != null) {
					listener.complete(isSdk);
				}
				try {
					context.unbindService(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				NeoLog.i("luzhi", "bind fail");
			}
		};

		// A bind that throws is caught here, and the timeout below still fires, storing 0 and
		// calling the listener, so callers get an answer either way.
		try {
			context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 绑定超时后解绑并记录版本为0
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Unbinding can throw when no binding is registered; it is caught so that the
				// version reset and the listener call still run.
				try {
					context.unbindService(conn);
				} catch (Exception e) {
					e.printStackTrace();
				}
				NeoLog.i("luzhi", "reboot receiver clear sdk Version");
				SharedPreferences pre = context.getSharedPreferences("reg_apps", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pre.edit();
				editor.putInt(package_name + SDK_VERSION_SUFFIX, 0); // 0：绑定超时
				editor.apply();
				if (listener != null) {
					listener.complete(isSdk);
				}
			}
		}, 1000L);

	}
}
