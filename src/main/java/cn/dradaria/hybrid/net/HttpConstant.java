package cn.dradaria.hybrid.net;

/**
 * Server settings. The store address comes from the "hybrid.store.url" system property, so a run
 * can point it at a local store.
 */
public class HttpConstant {

    /**
     * Read once, when the class loads.
     */
    public static String STORE_URL = System.getProperty("hybrid.store.url", "http://localhost:8680");

    /**
     * The formal flavour uses the release servers and credentials.
     */
    public static boolean getIsUpdateDebug() {
        // True for every flavour other than "formal".
        return !"formal".equals(cn.dradaria.hybrid.BuildConfig.FLAVOR);
    }
}
