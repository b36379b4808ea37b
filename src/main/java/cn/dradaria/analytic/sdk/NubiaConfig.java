/*
 * Holds process-wide SDK settings as mutable static fields that other classes read and write
 * directly, with no synchronization. initialize fills the package, app id, key and channel fields.
 * The static block picks the event-collection interval once, when the class loads, based on
 * AppConfig.isDebug.
 */
package cn.dradaria.analytic.sdk;

import cn.dradaria.analytic.util.AppConfig;

import java.util.concurrent.TimeUnit;

public class NubiaConfig {
	/**
	 * 是否开启 debug 模式。默认：true ， 在开发阶段请填写为 true ,在上线前一定要修改sIsDebugMode字段为false
	 */
	public static boolean sIsDebugMode = true;

	public static String sPackageName = null;
	public static String sAppId = null;
	public static String sAppKey = null;
	public static String sChannel = null;

	/**
	 * 控制 session 是否超时
	 */
	public static long sSessionTimeout = 1000 * 30;
	/**
	 * App 退到后台不进行任何数据读写操作的时长
	 */
	public static long sAppBackground = 1000 * 3;
	public static int sSdkCode = 1;
	public static String sSdkName = "2.0.0";
	public static String sSdkType = "Android";
	/**
	 * 连接符
	 */
	public static String sConnectLine = "|";

	/**
	 * 设置是否只有在 WiFi 下自动向服务器同步数据
	 */
	public static boolean sUploadOnlyWifi = false;

	/**
	 * 数据发送策略
	 * -1: 代表实时发送数据
	 * -2: 代表定时发送数据
	 * -3: 代表app启动时发送数据
	 */
	public static int sUploadPolicy = -3; // NubiaAnalytic.UPLOAD_POLICY_APP_START; NubiaAnalytic is left out of the build
	/**
	 * 用于 -2 发送策略中的设定时间间隔
	 */
	public static int sTimeInterval = 60 * 60;

	/**
	 * 默认连接超时
	 */
	public static final int DEFAULT_TIME_OUT = 30;

	/**
	 * 最大事件数量限制
	 */
	public static final int MAX_EVENT_NUM_RELEASE_MODE = 3000;
	public static final int MAX_EVENT_NUM_DEBUG_MODE = 3000 * 10;
	/**
	 * The limit starts at the release value, and nothing in this class switches it to the debug
	 * value.
	 */
	public static int sMaxEventNum = MAX_EVENT_NUM_RELEASE_MODE;
	public static int sEventCollectNum = 0;
	public static long sEventCollectTime = 0;
	/**
	 * This initializer is always replaced by the static block below.
	 */
	public static long sEventCollectTimeInterval = TimeUnit.DAYS.toMillis(1);

	/**
	 * BinderDataHandler logs this value when an insert batch succeeds.
	 */
	public static long sServerTimeOffset = 0;

	/**
	 * String keys for stored values; constants in an interface are implicitly public static final.
	 */
	public interface Rom {
		String LAST_SEND_APP_VERSION_CODE = "last_send_app_version_code";
		String SERVER_TIME_OFFSET = "server_time_offset";
		String EVENT_COLLECT_NUMBER = "event_collect_number";
		String EVENT_COLLECT_TIME = "event_collect_time";
	}

	/** 最小超时时间 */
	public static final int MIN_TIME_OUT = 30;
	/** 最大超时时间 */
	public static final int MAX_TIME_OUT = 600;
	/** 最小时间间隔 */
	public static final int MIN_TIME_INTERVAL = 60;
	/** 最大时间间隔 */
	public static final int MAX_TIME_INTERVAL = 60 * 24;

	static {
		if (AppConfig.isDebug()) {
			// Debug builds use 5 minutes (300000 ms) instead of one day (86400000 ms).
			sEventCollectTimeInterval = TimeUnit.MINUTES.toMillis(5 * 1);
		} else {
			sEventCollectTimeInterval = TimeUnit.DAYS.toMillis(1);
		}
	}

}
