/*
 * Persists this package's push state in SharedPreferences. One LocalRecoder record is stored as a
 * string under the package name in a private preferences file. Ticket content, ticket time and a
 * debug flag go into separate multi-process preferences. Every record method reads and parses the
 * string, changes fields, then writes it back through saveLocalRecoderInfo. An empty or missing
 * string means no record, which readers report as -1 or null. Only registerApp creates a record,
 * so alias and topic changes made before it are dropped.
 */
package cn.dradaria.neopush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.analytic.util.NeoLog;

import java.util.List;

public class SDKPrefEditor {

	/**
	 * Reuses any existing record, so fields this method does not set stay on the object that gets
	 * saved. App id, reg id, key, package name and register time are overwritten.
	 */
	public static void registerApp(Context context, String app_id,String reg_id, String app_key) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		if (localRecoder == null) {
			localRecoder = new LocalRecoder();
		}
		localRecoder.setAppId(app_id);
		localRecoder.setPackageName(context.getPackageName());
		localRecoder.setRegId(reg_id);
		localRecoder.setAppKey(app_key);
		localRecoder.setRegisterTime(System.currentTimeMillis());
		saveLocalRecoderInfo(context,localRecoder);
	}

	public static long appRegisterTime(Context context){
		LocalRecoder localRecoder = getLocalRecoder(context);
		// -1 means there is no registration record.
		return localRecoder == null ? -1 : localRecoder.getRegisterTime();
	}
	
	public static void unregisterPush(Context context){
		// Stores an empty string, which getLocalRecoder treats as no record. This write uses
		// commit and finishes at once, unlike the apply in saveLocalRecoderInfo.
		SharedPreferences efPreferences= context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
		SharedPreferences.Editor et=efPreferences.edit();
		et.putString(context.getPackageName(), "");
		et.commit();
	}

	public static LocalRecoder getLocalRecoder(Context context) {
		AppUtil.addWhiteList();
		String value="";
		SharedPreferences efPreferences= context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
		value = efPreferences.getString(context.getPackageName(), "");
		AppUtil.resumeWhiteList();
		LocalRecoder localRecoder = null;
		// Empty covers both a missing key and the value unregisterPush leaves. A null from
		// parserFromSp is also passed back as null.
		if(TextUtils.isEmpty(value)){
			NeoLog.i("getLocalRecoder = null");
		} else {
			localRecoder = LocalRecoder.parserFromSp(value);
			if(localRecoder != null){
				NeoLog.i("getLocalRecoder ="+ localRecoder.toString());
			}
		}
		return localRecoder;
	}

	public static long getLastRegRequestTime(Context context, String packageName) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		// Returns the same value as appRegisterTime: the time of the last registerApp call, or -1.
		return localRecoder == null ? -1 : localRecoder.getRegisterTime();
	}

	public static long topicSubscribeTime(Context context){
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder == null ? -1 : localRecoder.getTopicSetTime();
	}

	public static long aliasSetTime(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder == null ? -1 : localRecoder.getAliasSetTime();
	}

	public static long topicGetTime(Context context){
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder == null ? -1 : localRecoder.getLastTopicGetTime();
	}

	public static String getLastAlias(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		// A non-positive alias set time means unset. After unsetAlias stores -1, this returns null
		// whatever the alias field holds.
		return (localRecoder == null || localRecoder.getAliasSetTime() <= 0L) ? null : localRecoder.getAlias();
	}

	public static List<String> getLastTopic(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		// Uses the same rule for topics: a topic set time of 0 or less, such as the -1 from
		// unsetTopic, yields null.
		return (localRecoder == null || localRecoder.getTopicSetTime() <= 0L) ? null : localRecoder.getTopics();
	}

	/**
	 * Synchronized on the class, so writers in this process cannot interleave their edits. A null
	 * record is stored as an empty string, which erases it. apply updates the in-memory
	 * preferences at once but writes to disk later.
	 */
	private static synchronized void saveLocalRecoderInfo(Context context, LocalRecoder localRecoder) {
		SharedPreferences localSp= context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
		SharedPreferences.Editor et=localSp.edit();
		String packageName = context.getPackageName();
		if (localRecoder == null) {
			et.putString(packageName, "");
			NeoLog.i("saveLocalRecoderInfo null");
		} else {
			String value = localRecoder.buildToSp();
			NeoLog.i("saveLocalRecoderInfo ="+ value);
			et.putString(packageName, value);
		}
		et.apply();
	}

	public static void setAlias(Context context, String newAlias) {

		LocalRecoder localRecoder = getLocalRecoder(context);
		// Does nothing when there is no registration record; the same holds for the topic methods
		// below.
		if (localRecoder != null) {
			localRecoder.setAliasSetTime(System.currentTimeMillis());
			localRecoder.setAlias(newAlias);
			saveLocalRecoderInfo(context,localRecoder);
		}
	}

	public static void unsetAlias(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		if (localRecoder != null) {
			// -1 is the unset marker that getLastAlias checks.
			localRecoder.setAliasSetTime(-1);
			localRecoder.setAlias(null);
			saveLocalRecoderInfo(context,localRecoder);
		}
	}

	public static void setTopic(Context context, List<String> newTopicList) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		if (localRecoder != null) {
			localRecoder.setTopicSetTime(System.currentTimeMillis());//订阅时间设置为当前
			localRecoder.setTopics(newTopicList);
			saveLocalRecoderInfo(context,localRecoder);
		}
	}

	/**
	 * Clears the whole topic list and marks it unset with -1, so getLastTopic then returns null.
	 */
	public static void unsetTopic(Context context, List<String> newTopicList) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		if (localRecoder != null) {
			localRecoder.setTopicSetTime(-1);//订阅时间-1
			localRecoder.setTopics(null);
			saveLocalRecoderInfo(context, localRecoder);
		}
	}

	public static void getTopics(Context context){
		LocalRecoder localRecoder = getLocalRecoder(context);
		if (localRecoder != null) {
			// Stores no topics. It only resets the last topic fetch time to -1, so topicGetTime
			// then returns -1.
			localRecoder.setLastTopicGetTime(-1);//上次获取topic时间-1
			saveLocalRecoderInfo(context, localRecoder);
		}
	}

	public static String getRegId(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder != null ? localRecoder.getRegId() : null;
	}

	public static String getAppId(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder != null ? localRecoder.getAppId() : null;
	}

	public static String getAppKey(Context context) {
		LocalRecoder localRecoder = getLocalRecoder(context);
		return localRecoder != null ? localRecoder.getAppKey() : null;
	}

	public static void saveTicketTime(Context context,long ticketTime){
		// Ticket data lives in a second preferences file opened with MODE_MULTI_PROCESS. On older
		// platforms that flag reloads the file when another process has changed it.
		SharedPreferences efPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor et=efPreferences.edit();
		et.putLong("ticket_time",ticketTime);
		et.commit();
	}

	public static void saveTicket(Context context,String ticketContent){
		SharedPreferences efPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor et=efPreferences.edit();
		et.putString("ticket_content",ticketContent);
		// Each save also records the build's debug state as yes or no, which isDebugTicket reads
		// back.
		if (BuildConfig.isDebug()) {
			et.putString("ifdebug","yes");
			NeoLog.i("luzhi","save ticket debug yes");
		}else{
			et.putString("ifdebug","no");
			NeoLog.i("luzhi", "save ticket debug no");
		}
		et.commit();
	}

	/**
	 * Rewrites only the debug flag and returns the result of commit, which is false if the disk
	 * write failed.
	 */
	public static boolean saveTicketIsDebug(Context context){
		AppUtil.addWhiteList();
		SharedPreferences efPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor et=efPreferences.edit();
		if (BuildConfig.isDebug()) {
			et.putString("ifdebug", "yes");
			NeoLog.i("luzhi", "save ticket debug yes");
		}else{
			et.putString("ifdebug","no");
			NeoLog.i("luzhi", "save ticket debug no");
		}
		boolean committed=et.commit();
		AppUtil.resumeWhiteList();
		return committed;
	}

	/**
	 * Returns yes, no, or an empty string if no flag was ever saved.
	 */
	public static String isDebugTicket(Context context){
		AppUtil.addWhiteList();
		SharedPreferences sharedPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		String isDebug=sharedPreferences.getString("ifdebug", "");
		AppUtil.resumeWhiteList();
		return isDebug;

	}

	/**
	 * Resets content to empty and time to 0. These match the getters' defaults, so a cleared
	 * ticket looks the same as one never saved.
	 */
	public static void clearTicket(Context context){
		SharedPreferences efPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor et=efPreferences.edit();
		et.putString("ticket_content","");
		et.putLong("ticket_time",0l);
		et.apply();
	}

	public static long getTicketTime(Context context){
		SharedPreferences sharedPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		// Returns 0 when nothing was saved or after clearTicket.
		return sharedPreferences.getLong("ticket_time",0l);
	}

	public static String getTicket(Context context){
		AppUtil.addWhiteList();
		String ticketContent="";
		SharedPreferences sharedPreferences= context.getSharedPreferences("save_ticket_info", Context.MODE_MULTI_PROCESS);
		ticketContent=sharedPreferences.getString("ticket_content","");
		AppUtil.resumeWhiteList();
		return ticketContent;
	}
}
