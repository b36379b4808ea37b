package cn.dradaria.upgrade.constants;

/**
 * Upgrade server addresses. The base URL is read on every call from the "upgrade.server.url"
 * system property; while debug is on, "upgrade.server.debug.url" is used when it is set. A run
 * points these at its own server.
 */
public class HttpConstants {
    private static boolean sDebug = false;

    public static void debug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Read on each call, so a property set after start still takes effect. If it is unset, the
     * URLs start with "null". In debug mode the main URL is used when the debug URL is missing.
     */
    private static String getBaseURL() {
        String url = System.getProperty("upgrade.server.url");
        return sDebug ? System.getProperty("upgrade.server.debug.url", url) : url;
    }

    public static String getCheckVersionURL() {
        return getBaseURL() + "/version/check";
    }

    public static String getVersionURLWithConfig() {
        return getBaseURL() + "/version/config";
    }

    public static String getReportURL() {
        return getBaseURL() + "/report";
    }
}
