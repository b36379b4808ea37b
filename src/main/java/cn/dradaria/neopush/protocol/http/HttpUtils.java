/*
 * Sends form-encoded HTTPS POST requests on the AsyncTask thread pool and reports the outcome to
 * an HttpRequestListener. The public request methods wrap their arguments as RequestParam
 * key/value pairs and start either RequestTask, which posts to BuildConfig.TICKET_URL, or
 * ConfigurationRequestTask, which posts to BuildConfig.CONFIGURATION_URL. Each task's
 * doInBackground calls post, which joins the pairs with getParamString and returns either the
 * response body or a string of the form errorcode:N. Each task's onPostExecute turns that string
 * into onComplete or onError, and onStart is called before the background work begins.
 */
package cn.dradaria.neopush.protocol.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import cn.dradaria.neopush.commons.BuildConfig;
import cn.dradaria.analytic.util.NeoLog;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

@Instrumented
public class HttpUtils {
    
    /**
     * Never returns null. A non-200 status gives errorcode: followed by that status. Any
     * exception, whether a bad URL, an I/O failure or another runtime error, gives errorcode:404
     * whatever the real cause. A 200 body comes back line by line, each line ending in a newline,
     * so a one-line reply ok is returned as ok followed by a newline.
     */
    public static String post(String urlStr, ArrayList<RequestParam> params) {

        StringBuilder response = new StringBuilder();
        String body = null;
        // If encoding fails, body stays null; the later body.getBytes() then throws inside the
        // second try and the result is errorcode:404.
        try {
            body = getParamString(params);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Runs on every post, before the connection is opened.
        HttpsTrustManager.initSSL();
        try {
            URL url = new URL(urlStr);
            HttpsURLConnection httpsConn = (HttpsURLConnection) HttpInstrumentation.openConnection(url.openConnection());

            // Both limits are 20 seconds (20 * 1000 ms); a timeout surfaces as an IOException and
            // so becomes errorcode:404.
            httpsConn.setConnectTimeout(20 * 1000);
            httpsConn.setReadTimeout(20 * 1000);

            httpsConn.setDoInput(true);
            httpsConn.setDoOutput(true);
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Length",
                    String.valueOf(body.getBytes().length));
            httpsConn.setUseCaches(false);
            
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the status.
            httpsConn.getOutputStream().write(body.getBytes("UTF-8"));
            httpsConn.getOutputStream().flush();
            httpsConn.getOutputStream().close();

            int code = httpsConn.getResponseCode();
            // Only status 200 counts as success; any other, for example 500, becomes errorcode:500
            // and reaches the listener as onError(500).
            if (code == HttpsURLConnection.HTTP_OK) {
                // The reply is decoded with the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                String str = "";
                while ((str = br.readLine()) != null) {
                    response.append(str);
                    response.append("\n");
                }
                br.close();
            } else {
                response.append("errorcode:").append(code);
            } 
        } catch (MalformedURLException e) {
            NeoLog.e("llxie", "MalformedURLException " + e.getMessage());
                response.append("errorcode:").append(404);
            e.printStackTrace();
        } catch (IOException e) {
            NeoLog.e("llxie", "IOException " + e.getMessage());
            response.append("errorcode:").append(404);
            e.printStackTrace();
        } catch (Exception e) {
            NeoLog.e("llxie", "Exception " + e.getMessage());
            response.append("errorcode:").append(404);
            e.printStackTrace();
        }

        NeoLog.e("llxie", "respones " + response.toString() +"大小"+response.toString().getBytes().length);
        return response.toString();

    }

    /**
     * Builds key=value pairs joined by &, URL-encoding only the values as UTF-8; keys are appended
     * as they are. Example: time=100 and a sign of "a b" give time=100&sign=a+b. A null or empty
     * list gives an empty body.
     */
    private static String getParamString(ArrayList<RequestParam> params)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params==null||params.size()==0)
        {
            return "";
        }
        int size =params.size(); 
        for (int i=0;i < size;i++){
            sb.append(params.get(i).key);
            sb.append("=");
            sb.append(URLEncoder.encode(params.get(i).value, "utf-8"));
           // The & goes between pairs only, so there is none after the last pair.
           if (i<size-1){
               sb.append("&");
           } 
        }
        return sb.toString();
    }
    
    /**
     * Sends ten fields in the order given, with time as its decimal text. Several sent names
     * differ from the parameter names: cPkgName goes as package, manufacture as brand, oldVersion
     * as software and currentVersion as neopush. An exception while starting the task is
     * swallowed, and the listener then gets no callback at all.
     */
    @SuppressLint("NewApi")
    public static void reqeustTicketPost(long time, String sign, String cPkgName,
            String deviceId, String manufacture, String model, String imei, String manuid, String oldVersion, String currentVersion,
            HttpRequestListener listener) {
        try {
            new RequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RequestParam("time", time
                    + ""), new RequestParam("sign", sign), new RequestParam("package", cPkgName),
                    new RequestParam("device_id", deviceId), new RequestParam("brand", manufacture),
                    new RequestParam("model", model), new RequestParam("imei", imei), new RequestParam("manuid", manuid), new RequestParam("software", oldVersion), new RequestParam("neopush", currentVersion));
        } catch (Exception e) {
            
        }
    }

    /**
     * Shorter ticket request carrying only time and sign, posted to the same ticket URL.
     */
    @SuppressLint("NewApi")
    public static void reqeustTicketPost(long time, String sign, HttpRequestListener listener) {
        try {
            new RequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RequestParam("time", time
                    + ""), new RequestParam("sign", sign));
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Posts nine fields to the configuration URL; unlike the ticket request, it sends type and
     * version instead of time, sign and package. Start-up exceptions are swallowed here as well.
     */
    public static void requestConfiguration(String type, String version, String deviceId, String manufacture,
            String model, String imei, String manuid, String oldVersion, String currentVersion,
            HttpRequestListener listener) {
        try {
            new ConfigurationRequestTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new RequestParam("type", type), new RequestParam("version", version), new RequestParam("device_id", deviceId),
                    new RequestParam("brand", manufacture), new RequestParam("model", model), new RequestParam("imei", imei),
                    new RequestParam("manuid", manuid), new RequestParam("software", oldVersion), new RequestParam("neopush", currentVersion));
        } catch (Exception e) {
        }
    }
    
    /**
     * Each instance can execute once, as with any AsyncTask; the listener must be non-null because
     * every callback dereferences it.
     */
    public static class RequestTask extends AsyncTask<RequestParam, Object, String> {

        private HttpRequestListener httpRequestListener;

        public RequestTask(HttpRequestListener listener) {
            super();
            httpRequestListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpRequestListener.onStart();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // post never yields null, so the onError(0) branch is only a guard.
            boolean hasData = result != null;
            NeoLog.e("llxie", "https resultData " + result);
            if(!hasData) {
                httpRequestListener.onError(0);
            }else if(result.startsWith("errorcode:")){
                // errorcode: is 10 characters long, so substring(10) leaves the number:
                // errorcode:404 gives onError(404).
                httpRequestListener.onError(Integer.parseInt(result.substring(10)));
            }else{
                httpRequestListener.onComplete(result);
            }
        }

        @Override
        protected String doInBackground(RequestParam... params) {
            // The varargs are copied into a list because post takes an ArrayList.
            ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>(params.length);
            for(int i = 0 ; i < params.length; i++) {
                requestParams.add(params[i]);
            }
            return post(BuildConfig.TICKET_URL, requestParams);
        }
    }

    /**
     * Same flow as RequestTask, differing only in the URL it posts to and its log tag.
     */
    public static class ConfigurationRequestTask extends AsyncTask<RequestParam, Object, String> {

        private HttpRequestListener httpRequestListener;

        public ConfigurationRequestTask(HttpRequestListener listener) {
            super();
            httpRequestListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            httpRequestListener.onStart();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            boolean hasData = result != null;
            NeoLog.e("zpyzpy", "https resultData " + result);
            if(!hasData) {
                httpRequestListener.onError(0);
            }else if(result.startsWith("errorcode:")){
                httpRequestListener.onError(Integer.parseInt(result.substring(10)));
            }else{
                httpRequestListener.onComplete(result);
            }
        }

        @Override
        protected String doInBackground(RequestParam... params) {
            ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>(params.length);
            for(int i = 0 ; i < params.length; i++) {
                requestParams.add(params[i]);
            }
            return post(BuildConfig.CONFIGURATION_URL, requestParams);
        }
    }
}
