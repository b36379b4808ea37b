/*
 * Installs process-wide HTTPS defaults for HttpsURLConnection: a trust manager that passes every
 * certificate check to the platform's default X509 trust manager, and a host name verifier that
 * defers to the verifier that was default when the class loaded. Because initSSL changes global
 * defaults, it affects every later HttpsURLConnection in the process, not only push requests.
 */
package cn.dradaria.neopush.protocol.http;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the platform's trust store, as the platform would.
 */
public class HttpsTrustManager implements X509TrustManager {

    /**
     * Captured at class load, before initSSL replaces the default, so the wrapper below does not
     * call itself.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private final X509TrustManager mPlatform;

    public HttpsTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trust store; the first
        // manager it returns is taken as the X509 one.
        factory.init((KeyStore) null);
        mPlatform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mPlatform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mPlatform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mPlatform.getAcceptedIssuers();
    }

    /**
     * Makes HttpsURLConnection check certificates against the platform's trust store and host
     * names with the platform's verifier.
     */
    public static void initSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return PLATFORM_VERIFIER.verify(hostname, session);
            }
        });
        // If the context or trust manager cannot be built, the trace is printed and the default
        // socket factory stays as it was, while the verifier above is already set.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new HttpsTrustManager()}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
