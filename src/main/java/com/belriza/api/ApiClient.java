/*
 * Wraps an Apache HttpClient to call a JSON web API. Each public call builds a parameter map, and
 * sendRequest merges it over the shared default parameters. AuthHelper then turns the base URL,
 * path and parameters into a signed URL, and the request is executed with the chosen HTTP verb.
 * All parameters travel in the URL, and no request carries a body. callJSONAPI reads the response
 * and wraps the status and parsed JSON in a ServerResponse, which the typed calls turn into model
 * objects. The token and secret key are exposed through the ApiKeystore methods, and this client
 * is handed to AuthHelper as that keystore.
 */
package com.belriza.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ApiClient implements ApiKeystore {
    /**
     * Socket buffer size, in bytes, given to the HTTP connection parameters.
     */
    private static final int BUFFER_SIZE = 16384;
    public static final String CREATE_SESSION_PATH = "/app_sessions.json";
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    public static final String DEFAULT_HOST = "api.example";
    public static final String INIT_PATH = "/client_devices.json";
    public static final String REQUEST_AD_PATH = "/ad_server/request_ad.json";
    public static final String TAG = ApiClient.class.getSimpleName();
    public static final String TEST_COMPLETE_PATH = "/client_devices/test_complete";
    /**
     * Built by initHttpClient on top of connectionManager and shared by every thread that calls
     * this client.
     */
    private DefaultHttpClient client;
    private ClientConnectionManager connectionManager;
    private String host;
    /**
     * Parameters added to every request. It is a synchronized map so setters and concurrent
     * requests can use it from different threads, and sendRequest copies it under its lock.
     */
    private Map<String, Object> defaultParams;
    private int port;
    private String secretKey;
    private String token;
    private boolean useSSL;

    public enum HTTPMethod {
        GET,
        PUT,
        POST,
        DELETE
    }

    public ApiClient() {
        this(DEFAULT_HOST, true);
    }

    public ApiClient(String hostName, boolean withSSL) {
        // SSL picks the standard port: 443 for https, 80 for http.
        this(hostName, withSSL ? 443 : 80, withSSL);
    }

    public ApiClient(String hostName, int portNo, boolean withSSL) {
        this.host = hostName;
        this.port = portNo;
        this.useSSL = withSSL;
        this.defaultParams = Collections.synchronizedMap(new HashMap<String, Object>());
        initHttpClient();
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isUseSSL() {
        return this.useSSL;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    public void setToken(String tokenIn) {
        this.token = tokenIn;
    }

    @Override
    public String getSecretKey() {
        return this.secretKey;
    }

    public void setSecretKey(String secretKeyIn) {
        this.secretKey = secretKeyIn;
    }

    /**
     * Stored as defaults, so every later request carries the device id and its type.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.defaultParams.put("device_id", deviceInfo.getDeviceId());
        this.defaultParams.put("device_id_type", deviceInfo.getDeviceIdType());
    }

    public void setBundleId(String bundleId) {
        this.defaultParams.put("bundle_id", bundleId);
    }

    public void setConnectivity(String connectivity) {
        this.defaultParams.put("connectivity", connectivity);
    }

    /**
     * Sends only the settings the config actually holds, and leaves out unset flags and null
     * values rather than sending them empty. The datacenter list is joined with commas, so the
     * entries a and b become "a,b".
     */
    public CreateSessionResponse createSession(VoxelAppConfig appConfig) throws IOException {
        Map<String, Object> params = new HashMap<>();
        if (appConfig.hasCampaignId()) {
            params.put("campaign_id", appConfig.getCampaignId());
        }
        if (appConfig.getAppId() != null) {
            params.put("app_id", appConfig.getAppId());
        }
        if (appConfig.getEndUserId() != null) {
            params.put("end_user_id", appConfig.getEndUserId());
        }
        if (appConfig.getDatacenters() != null) {
            params.put("datacenter", getStringFromList(appConfig.getDatacenters()));
        }
        if (appConfig.hasSaveAppData()) {
            params.put("save_app_data", appConfig.getSaveAppData());
        }
        if (appConfig.hasRecordTouchEvent()) {
            params.put("record_touch_event", appConfig.getRecordTouchEvent());
        }
        if (appConfig.hasDisplayPlayback()) {
            params.put("display_playback", appConfig.getDisplayPlayback());
        }
        // Errors do not throw here: callJSONAPI returns a ServerResponse with null data for them,
        // and that is what gets wrapped.
        return new CreateSessionResponse(callJSONAPI(HTTPMethod.POST, CREATE_SESSION_PATH, params));
    }

    public void updateSessionMetrics(long requestId, String token, boolean success, Map<String, Object> metrics) throws IOException {
        // Copies metrics so the caller's map is not modified. session_token and success overwrite
        // any metric keys with the same names, and success goes out as the string "true" or
        // "false".
        Map<String, Object> params = new HashMap<>(metrics);
        params.put("session_token", token);
        params.put("success", success ? "true" : "false");
        callJSONAPI(HTTPMethod.PUT, "/app_sessions/" + requestId + "/update_metric", params);
    }

    public InitResponse init(DeviceInfo deviceInfo, String version, DeviceInfo.Orientation currentOrientation) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("platform", deviceInfo.getPlatform());
        params.put("platform_version", deviceInfo.getPlatformVersion());
        params.put("device_manufacturer", deviceInfo.getManufacturer());
        params.put("device_model", deviceInfo.getModel());
        params.put("device_name", deviceInfo.getName());
        params.put("screen_width", deviceInfo.getScreenWidth());
        params.put("screen_height", deviceInfo.getScreenHeight());
        params.put("form_factor", deviceInfo.getFormFactor().getServerValue());
        params.put("version", version);
        params.put("locale", deviceInfo.getLocale());
        params.put("orientation", currentOrientation.toString().toLowerCase(Locale.ENGLISH));
        params.put("store", Config.getStore());
        // When this JVM system property is set, it forces the campaign id; when it is absent, no
        // campaign_id is sent.
        String overrideCampaignId = System.getProperty("voxel.override_campaign_id");
        if (overrideCampaignId != null) {
            params.put("campaign_id", overrideCampaignId);
        }
        return new InitResponse(callJSONAPI(HTTPMethod.POST, INIT_PATH, params));
    }

    public void latencyComplete(boolean success, Map<String, Integer> latency) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("can_connect", success);
        params.put("latency", latency);
        callJSONAPI(HTTPMethod.PUT, TEST_COMPLETE_PATH, params);
    }

    public CampaignInfo requestAd() throws IOException {
        return requestAd(null);
    }

    /**
     * Null means no extra parameters. The store entry is put into the caller's own map, so a map
     * that is passed in comes back modified.
     */
    public CampaignInfo requestAd(Map<String, Object> reqData) throws IOException {
        if (reqData == null) {
            reqData = new HashMap<>();
        }
        reqData.put("store", Config.getStore());
        ServerResponse response = callJSONAPI(HTTPMethod.GET, REQUEST_AD_PATH, reqData);
        // Returns a CampaignInfo only for a success response whose data passes isValid. Every
        // other case logs the status and returns null, so callers must check for null.
        if (response.isSuccess() && response.getData() != null) {
            CampaignInfo campaignInfo = new CampaignInfo(response.getData());
            if (campaignInfo.isValid()) {
                return campaignInfo;
            }
        }
        Log.w(TAG, "Could not retrieve ad, status code " + response.getStatusCode());
        return null;
    }

    /**
     * Fire-and-forget: the response body is consumed only to free the connection, and an
     * IOException is logged at verbose level instead of thrown.
     */
    public void reportEvent(Map<String, Object> eventData) {
        try {
            HttpResponse response = sendRequest(HTTPMethod.POST, "/ad_server/report", eventData, true);
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            Log.v(TAG, "Failed to report " + eventData);
        }
    }

    /**
     * Does nothing for null eventData, and a failed call is dropped without logging, so callers
     * never see an error.
     */
    public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> eventData) {
        if (eventData != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("session_token", sessionToken);
            params.put("data", eventData);
            // Locale.ENGLISH keeps %d formatted in ASCII digits whatever the device locale.
            String path = String.format(Locale.ENGLISH, "/app_sessions/%d/log_event", sessionId);
            try {
                callJSONAPI(HTTPMethod.PUT, path, params);
            } catch (IOException e) {
            }
        }
    }

    public ServerResponse callJSONAPI(HTTPMethod method, String path, Map<String, Object> reqData) throws IOException {
        return callJSONAPI(method, path, reqData, true);
    }

    /**
     * Never returns null. Statuses of 400 and up, empty bodies and bad JSON all yield a
     * ServerResponse with null data, while I/O failures surface as IOException.
     */
    public ServerResponse callJSONAPI(HTTPMethod method, String path, Map<String, Object> reqData, boolean signed) throws IOException {
        ServerResponse serverResponse;
        HttpResponse httpResponse = sendRequest(method, path, reqData, signed);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode >= 400) {
            // The body is consumed so the connection goes back to the pool.
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            serverResponse = new ServerResponse(statusCode, null);
        } else {
            HttpEntity entity = httpResponse.getEntity();
            if (entity == null) {
                serverResponse = new ServerResponse(statusCode, null);
            } else {
                StringBuffer result = new StringBuffer();
                try {
                    // Reads the whole body in chunks of up to 10240 chars; InputStreamReader
                    // decodes with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    char[] buf = new char[10240];
                    while (true) {
                        int numRead = reader.read(buf);
                        if (numRead < 0) {
                            break;
                        }
                        result.append(buf, 0, numRead);
                    }
                } finally {
                    // Kept in finally so the connection is released even when reading throws.
                    entity.consumeContent();
                }
                // Bodies of zero or one character count as empty, so a lone newline gives null
                // data with the real status code.
                if (result.toString().length() <= 1) {
                    serverResponse = new ServerResponse(statusCode, null);
                } else {
                    try {
                        serverResponse = new ServerResponse(statusCode, new JSONObject(result.toString()));
                    } catch (JSONException e) {
                        Log.w(TAG, "Could not parse JSON: " + result.toString(), e);
                        // 800 marks a body that could not be parsed as JSON
                        serverResponse = new ServerResponse(800, null);
                    }
                }
            }
        }
        return serverResponse;
    }

    /**
     * Public, so callers that take the raw HttpResponse must consume its entity themselves to
     * return the connection to the pool.
     */
    public HttpResponse sendRequest(HTTPMethod method, String path, Map<String, Object> reqData, boolean signed) throws IOException {
        HttpRequestBase httpRequest;
        if (reqData == null) {
            reqData = new HashMap<>();
        }
        Map<String, Object> allParams;
        // Iterating a synchronized map needs its lock, so the copy is made under it. The putAll
        // that follows lets request values override defaults, so a device_id in reqData replaces
        // the stored one.
        synchronized (this.defaultParams) {
            allParams = new HashMap<>(this.defaultParams);
        }
        allParams.putAll(reqData);
        String urlString = AuthHelper.getSignedUrl(this, getURLBase(), path, allParams);
        // Only the verb differs: every method gets the same URL and no entity.
        switch (method) {
            case GET:
                httpRequest = new HttpGet();
                break;
            case PUT:
                httpRequest = new HttpPut();
                break;
            case POST:
                httpRequest = new HttpPost();
                break;
            case DELETE:
                httpRequest = new HttpDelete();
                break;
            // Unreachable for the four enum values, but without it the compiler would not treat
            // httpRequest as definitely assigned.
            default:
                throw new IOException("Unsupported method: " + method);
        }
        httpRequest.setURI(URI.create(urlString));
        return this.client.execute(httpRequest);
    }

    public HttpClient getHttpClient() {
        return this.client;
    }

    protected String getURLBase() {
        return (this.useSSL ? "https" : "http") + "://" + this.host + ":" + this.port;
    }

    /**
     * Joins with commas and no spaces, so the items us and eu give "us,eu". An empty list yields
     * nothing to append, and a null element throws NullPointerException.
     */
    protected String getStringFromList(List<String> list) {
        StringBuffer sb = new StringBuffer();
        String delim = "";
        for (Object item : list) {
            sb.append(delim).append(item.toString());
            delim = ",";
        }
        return sb.toString();
    }

    /**
     * Allows up to 5 connections per route, sets 3000 ms connect and read timeouts, and registers
     * the http and https schemes on ports 80 and 443.
     */
    private synchronized void initHttpClient() {
        HttpParams params = new BasicHttpParams();
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean(5);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setSoTimeout(params, 3000);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, "Sample Android Client");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslFactory, 443));
        // Shuts down any previous pool so that rebuilding the client does not leave its
        // connections open.
        if (this.connectionManager != null) {
            this.connectionManager.shutdown();
            Log.i(TAG, "Shutting down ClientConnectionManager.");
        }
        this.connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClientParams.setAuthenticating(params, true);
        HttpClientParams.setRedirecting(params, true);
        // Expect: 100-continue is disabled, so requests are sent without waiting for an interim
        // response.
        HttpProtocolParams.setUseExpectContinue(params, false);
        this.client = new DefaultHttpClient(this.connectionManager, params);
        this.client.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
            // Retries only NoHttpResponseException, and only while executionCount is below 3.
            // SSLProtocolException and all other errors are logged and fail at once.
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean canRetry = false;
                if (executionCount < 3) {
                    if (exception instanceof NoHttpResponseException) {
                        Log.w(ApiClient.TAG, "ExecutionCount=" + executionCount + ", NoHttpResponseException in retry handler");
                        canRetry = true;
                    } else if (exception instanceof SSLProtocolException) {
                        Log.w(ApiClient.TAG, "ExecutionCount=" + executionCount + ", SSLProtocolException in retry handler");
                    } else {
                        Log.w(ApiClient.TAG, "ExcecutionCount=" + executionCount + ", Exception in retry handler: " + exception);
                    }
                }
                return canRetry;
            }
        });
    }
}
