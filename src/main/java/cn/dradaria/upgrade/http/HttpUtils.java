/*
 * Posts encoded parameters to the upgrade server over HTTP and returns the decoded reply. post
 * does the transfer: it writes the parameters, reads the body for status 200 or the error body for
 * status 600, and maps status 599 to the SERVER_BUSY marker. Any other returned text goes to
 * CommonUtils for decoding with the app id and key. postReport wraps post, encoding a parameter
 * map first and reducing the reply to a boolean.
 */
package cn.dradaria.upgrade.http;

import android.text.TextUtils;

import cn.dradaria.upgrade.model.ReportResponse;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Ulog;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

@Instrumented
public class HttpUtils {
    public final static String SERVER_BUSY = "server_busy";
    private static final String TAG = "HttpUtils";

    public static boolean postReport(Map<String, Object> params, String url, String auth_id,
            String auth_key) {
        boolean rs = false;
        // Returns false without a request when the map is null or any of url, id or key is empty;
        // every exception below also ends in false.
        if ((params == null) || TextUtils.isEmpty(url) || TextUtils.isEmpty(auth_id)
                || TextUtils.isEmpty(auth_key)) {
            return rs;
        }

        try {
            String resultJsonStr = post(url,
                    CommonUtils.getInstance().encodeParam(params, auth_id, auth_key), auth_id,
                    auth_key);
            Ulog.w(TAG, "post json string:" + resultJsonStr);
            rs = ReportResponse.isOK(resultJsonStr);
        } catch (IOException e) {
            e.printStackTrace();
            Ulog.w(TAG, "e:" + e.getMessage());
        } catch (Exception e2) {
            Ulog.w(TAG, "e:" + e2.getMessage());
        }
        return rs;
    }

    public static String post(String url, String param, String appId, String appKey)
            throws IOException {
        HttpURLConnection conn = null;
        String httpContent = null;

        try {
            // The connection is wrapped by HttpInstrumentation before use; both connect and read
            // give up after 5 seconds.
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // writeBytes emits only the low byte of each char, so param is expected to be
            // single-byte text such as an already-encoded string.
            outputStream.writeBytes(param);
            outputStream.flush();

            int ResponseCode = conn.getResponseCode();

            Ulog.d(TAG, "HttpResponseCode:" + ResponseCode);
            if (ResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedInputStream bin = new BufferedInputStream(inputStream);

                StringBuilder sb = new StringBuilder();
                String temp = null;
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(bin));
                // Each line gets a newline appended, so a body "abc" with no line break becomes
                // "abc\n", and CRLF endings become LF.
                while ((temp = bufReader.readLine()) != null) {
                    sb.append(temp).append("\n");
                }

                httpContent = sb.toString();

                inputStream.close();
            } else if (ResponseCode == 600) {
                // encrypt error: the body is read from the error stream
                InputStream inputStream = conn.getErrorStream();
                BufferedInputStream bin = new BufferedInputStream(inputStream);

                StringBuilder sb = new StringBuilder();
                String temp = null;
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(bin));
                while ((temp = bufReader.readLine()) != null) {
                    sb.append(temp).append("\n");
                }
                inputStream.close();

                // The 600 body is returned like a normal reply, so it is also decoded below.
                httpContent = sb.toString();
                Ulog.e(TAG, "encrypt 600 Error!!!:" + sb.toString());
            } else if (ResponseCode == 599) {
                // server busy
                httpContent = SERVER_BUSY;
            }

            // Covers 599, 600 and every other non-200 code; codes other than 200, 599 and 600
            // leave httpContent null and so return null.
            if (ResponseCode != HttpURLConnection.HTTP_OK) {
                Ulog.e(TAG, "getVersion error response code is " + ResponseCode);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Ulog.e(TAG, "getVersion error " + e.getMessage()
                    + "  check whether you network traffic is normal?");
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            Ulog.e(TAG, "getVersion error " + e.getMessage() + "  network is not available?");
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        Ulog.d(TAG, "httpContent:" + httpContent);

        // The busy marker is returned as is and never decoded; empty content also yields null.
        if (httpContent == null || TextUtils.isEmpty(httpContent)) {
            return null;
        } else if (httpContent.equals(SERVER_BUSY)) {
            return SERVER_BUSY;
        } else {
            return CommonUtils.getInstance().decodeResult(httpContent, appId, appKey);
        }
    }
}
