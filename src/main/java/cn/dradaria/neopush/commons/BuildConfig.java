package cn.dradaria.neopush.commons;

/**
 * Server settings of the push client. The ticket and configuration URLs come from the
 * "neopush.ticket.url" and "neopush.configuration.url" system properties (HTTPS only), so a run can
 * point them at a local server; the fields may also be set directly.
 */
public class BuildConfig {

    public enum Builder {
        TEST_DEV, TEST_INTERGRATION, RELEASE
    }

    public static Builder CONFIG = Builder.RELEASE;

    public static String TICKET_URL = System.getProperty("neopush.ticket.url", "https://localhost:8443/ticket");
    public static String CONFIGURATION_URL =
            System.getProperty("neopush.configuration.url", "https://localhost:8443/configuration");

    /**
     * Credentials of the separate push app itself, used when it serves all apps.
     */
    public static final String CONTROL_APP_ID = "YOUR_CONTROL_APP_ID";
    public static final String CONTROL_APP_KEY = "YOUR_CONTROL_APP_KEY";

    private static boolean sIsDebug = false;

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static void setIsDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }
}
