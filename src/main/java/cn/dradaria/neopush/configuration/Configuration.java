/*
 * Holds the single process-wide heartbeat configuration: day and night strategy sets, a version
 * string and an expiry. onNewConfiguration receives a JSON string, saves it to shared preferences
 * with a timestamp, then parses its light section into on-strategies and its screen section into
 * off-strategies. initLocalConfiguration replays the saved copy at startup without re-stamping it.
 * Each interval query first checks expiry and falls back to defaults once the saved copy is older
 * than expires_in, then picks the night or day set by AppUtil.isNight.
 */
package cn.dradaria.neopush.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.protocol.model.BeatHeartConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    // 默认时间:180s 设置默认值
    private BaseHeartbeatConfiguration dayConfiguration;
    /**
     * The constructor and every reset fill both day and night sets with defaults, and
     * checkConfiguration restores defaults if either one is null.
     */
    private BaseHeartbeatConfiguration nightConfiguration;
    /**
     * Read from expires_in; a value of 0 or less disables expiry in checkExpired.
     */
    private long expireTime; // second
    /**
     * Replaced by the version field of each parsed configuration; optString yields an empty string
     * when the key is absent.
     */
    private String version = "0";
    /**
     * Volatile, so the double-checked lazy init in getInstance never hands out a half-built
     * instance.
     */
    private static volatile Configuration mInstance = null;

    private Configuration() {
        dayConfiguration = DayConfiguration.getDefault();
        nightConfiguration = NightConfiguration.getDefault();
    }

    public static Configuration getInstance() {
        if (mInstance == null) {
            synchronized (Configuration.class) {
                if (mInstance == null) {
                    mInstance = new Configuration();
                }
            }
        }
        return mInstance;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Passes expireFlag true, so the saved copy and its timestamp are not rewritten, and loads the
     * saved cacheTime first so the original expiry window still applies. Nothing is parsed when
     * the saved string is absent or empty, which leaves the defaults in place.
     */
    public void initLocalConfiguration(Context context) {

        AppUtil.addWhiteList();
        SharedPreferences sp = context.getSharedPreferences("nubiapush_extra",
                Context.MODE_PRIVATE);
        String localConfig = sp.getString("wakeup_configuration", null);
        if (!TextUtils.isEmpty(localConfig)) {
            NeoLog.i("NeoPushConfig", "initLocalConfiguration " + localConfig);
            cacheTime = sp.getLong("last_configuration_cache_time", -1L);
            onNewConfiguration(localConfig, context, true);
        }
        AppUtil.resumeWhiteList();
    }

    /**
     * Expiry is checked before choosing, so a stale configuration is replaced by defaults before
     * its interval is read.
     */
    public long getCurrentWakeupInterval(Context context) {
        checkConfiguration(context);
        return (AppUtil.isNight() ? nightConfiguration.getCurrentWakeupInterval(context)
                : dayConfiguration.getCurrentWakeupInterval(context));
    }

    /**
     * Uses the same day or night selection, but the chosen configuration may advance its
     * strategy's stored interval.
     */
    public long getNextWakeupInterval(Context context) {
        checkConfiguration(context);
        return (AppUtil.isNight() ? nightConfiguration.getNextWakeupInterval(context)
                : dayConfiguration.getNextWakeupInterval(context));
    }

    private void checkConfiguration(Context context) {
        checkExpired(context);
        if (nightConfiguration == null || dayConfiguration == null) {
            nightConfiguration = NightConfiguration.getDefault();
            dayConfiguration = DayConfiguration.getDefault();
        }
    }

    /**
     * Storing an empty string makes a later initLocalConfiguration skip parsing. Setting cacheTime
     * to 0 keeps checkExpired from firing again until a new configuration is saved.
     */
    private void resetCurrentConfiguration(Context context) {
        expireTime = 0;
        cacheTime = 0;
        SharedPreferences sp = context.getSharedPreferences("nubiapush_extra",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("wakeup_configuration", "");
        editor.putLong("last_configuration_cache_time", cacheTime);
        editor.apply();
        nightConfiguration = NightConfiguration.getDefault();
        dayConfiguration = DayConfiguration.getDefault();
    }

    /**
     * Wall-clock milliseconds at which the current configuration was saved. It is -1 when no
     * timestamp was saved and 0 after a reset, and both values disable expiry.
     */
    private long cacheTime;

    private void checkExpired(Context context) {
        NeoLog.i("NeoPushConfig", "expireTime=" + expireTime);
        NeoLog.i("NeoPushConfig", "cacheTime=" + cacheTime);
        boolean expired = false;
        // expireTime is in seconds and cacheTime in milliseconds, hence the factor 1000. For
        // example, with expires_in 3600, a copy saved at time T expires once more than 3,600,000
        // ms have passed since T.
        if (expireTime > 0 && cacheTime > 0
                && (System.currentTimeMillis() - cacheTime) > (expireTime * 1000)) {
            expired = true;
        }

        NeoLog.i("NeoPushConfig", "expired=" + expired);
        if (expired) {
            resetCurrentConfiguration(context);
        }
    }

    /**
     * When expireFlag is false the string is saved with the current time before it is parsed.
     * Parsing stops at the first JSONException, so an earlier section may already be applied. For
     * example, a valid light section with no screen section updates the version and on-strategies
     * but keeps the old off-strategies.
     */
    public void onNewConfiguration(String wakeupConfiguration, Context context, boolean expireFlag) {
        if (!TextUtils.isEmpty(wakeupConfiguration)) {
            if (!expireFlag) {
                NeoLog.i("NeoPushConfig", "onNewConfiguration = " + wakeupConfiguration);
                SharedPreferences sp = context.getSharedPreferences("nubiapush_extra",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("wakeup_configuration", wakeupConfiguration);
                cacheTime = System.currentTimeMillis();
                editor.putLong("last_configuration_cache_time", cacheTime);
                editor.apply();
            }
            JSONObject jsonObject;
            JSONObject lightConfig;
            JSONObject screenConfig;
            try {
                if (dayConfiguration == null) {
                    dayConfiguration = DayConfiguration.getDefault();
                }
                if (nightConfiguration == null) {
                    nightConfiguration = NightConfiguration.getDefault();
                }
                jsonObject = new JSONObject(wakeupConfiguration);
                version = jsonObject.optString("version");
                expireTime = jsonObject.optLong("expires_in");
                lightConfig = jsonObject.getJSONObject("light");
                parse(context, lightConfig, true);
                screenConfig = jsonObject.getJSONObject("screen");
                parse(context, screenConfig, false);
            } catch (JSONException e) {
                e.printStackTrace();
                NeoLog.i("NeoPushConfig", "onNewConfiguration exception=" + e.getMessage());
            }
        }
        NeoLog.i("NeoPushConfig", "onNewConfiguration dayConfiguration=" + dayConfiguration.toString());
        NeoLog.i("NeoPushConfig", "onNewConfiguration nightConfiguration=" + nightConfiguration.toString());
    }

    /**
     * Reads wakeup.day and wakeup.night from a section. createStrategy returns null when a
     * section's switch_on is not 1 or its type is unknown, and that null is installed as the
     * strategy. For the light section, the day entry's switch_on must be present or getInt throws;
     * it also turns the heartbeat flag on or off, and turning it off sends a stop request.
     */
    private void parse(Context context, JSONObject jsonObject, boolean onStrategyFlag)
            throws JSONException {
        JSONObject wakeup = jsonObject.getJSONObject("wakeup");
        JSONObject dayObject = wakeup.getJSONObject("day");
        JSONObject nightObject = wakeup.getJSONObject("night");

        if (onStrategyFlag == true) {
            dayConfiguration.setOnStrategy(StrategyFactory.createStrategy(dayObject));
            nightConfiguration.setOnStrategy(StrategyFactory.createStrategy(nightObject));
            if (dayObject != null) {
                int switch_on = dayObject.getInt("switch_on");
                if (switch_on == 1) {
                    NeoLog.i("NeoPushBeat", "beatheart is on!");
                    BeatHeartConfig.getInstance().setisBeatHeartOn(true);
                } else {
                    NeoLog.i("NeoPushBeat", "beatheart is off!");
                    BeatHeartConfig.getInstance().setisBeatHeartOn(false);
                    stopPingService(context);
                }
            }
        } else {
            dayConfiguration.setOffStrategy(StrategyFactory.createStrategy(dayObject));
            nightConfiguration.setOffStrategy(StrategyFactory.createStrategy(nightObject));
        }
    }

    /**
     * Delegates to both configurations, skipping either one that is null.
     */
    public void resetPingInterval() {
        NeoLog.i("NeoPushConfig", "resetPingInterval");
        if (dayConfiguration != null) {
            dayConfiguration.resetPingInterval();
        }

        if (nightConfiguration != null) {
            nightConfiguration.resetPingInterval();
        }
    }

    /**
     * Sends an intent with action BEAT_HEART_STOP to the push service component through
     * startService.
     */
    private void stopPingService(Context context) {
        Intent it = new Intent("BEAT_HEART_STOP");
        it.setComponent(AppUtil.getPushServiceComponentName(context.getApplicationContext()));
        context.startService(it);
    }
}
