/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and reports the outcome to a
 * HttpTaskDelegate on the UI thread. Callers build an HttpTaskArgs and pass it to execute.
 * doInBackground copies those args into the task's fields, then calls doTask, which wraps
 * executeRequest, and it repeats the request while the server answers 500. executeRequest stores
 * the status, headers and body (or a saved file's JSON summary) in instance fields, and
 * onPostExecute hands those fields to the delegate, so the task instance is the state shared
 * between the two threads. A User-Agent string is built once and cached statically for all tasks.
 */
package com.tellenix.eldorado;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tellenix.eldorado.util.IGHttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTask extends AsyncTask<Object, Integer, Object>
{
    public static interface HttpTaskDelegate
    {
        /**
         * Called once from onPostExecute on the UI thread, and not at all if the task is
         * cancelled, since AsyncTask then skips onPostExecute. headers is a flat list alternating
         * name and value. errResult is 0 even for non-200 statuses, so callers must also check
         * responseResult.
         */
        void HttpTaskDelegate_onComplete(int requestID, int errResult, int responseResult, int responseLength, String responseData, List<String> headers, HttpTask httpTask);
    }



    /**
     * errResult codes: 0 means a response arrived, whatever its status, and negatives mark
     * failures, e.g. -3 for any IOException including timeouts and -101 when a downloaded file
     * can't be stored.
     */
    public static final int kErr_NoErr = 0;
    public static final int kErr_InternalErr = -1;
    public static final int kErr_HTTPResponseErr = -2;
    public static final int kErr_ConnectionErr = -3;
    public static final int kErr_InvalidResponse = -4;
    public static final int kErr_CantCreateRequestParams = -5;
    public static final int kErr_TaskCreationException = -100;
    public static final int kErr_FileStorageError = -101;

    private static final Logger logger = LoggerFactory.getLogger(HttpTask.class);

    /**
     * Read timeout of 5 s and connection timeout of 10 s, in milliseconds, applied to the client
     * params before each execute.
     */
    private static final int kHTTPSocketTimeout = 5 * 1000;
    private static final int kHTTPConnectionTimeout = 10 * 1000;
     
    /**
     * Up to 3 extra attempts, 2 s apart, are made only when the status is 500, so a request runs
     * at most 4 times.
     */
    private static final int kIGHttpClient_maxRetries = 3;
    private static final long kIGHttpClient_retryTimeout = 2 * 1000;

    /**
     * Static cache shared by all tasks; it stays empty until getUserAgentString first builds it.
     */
    private static String m_UserAgentString = "";
    
    /**
     * Opaque caller object carried with the task, so the delegate can read it back from its
     * httpTask argument.
     */
    public Object getUserInfo()
    {
        return m_UserInfo;
    }


    public void setUserInfo(Object userInfo)
    {
        m_UserInfo = userInfo;
    }


    Context m_Context = null;
    String m_URL = "";
    String m_ArgStr = "";
    int m_RequestID = 0;
    boolean m_UseGet = false;
    boolean m_ToFile = false;
    String m_pathAndFileName = "";
    /**
     * Set only in debug builds when the debug key proxyhttps is yes; executeRequest then uses the
     * client from IGHttpUtils instead of DefaultHttpClient.
     */
    boolean m_DisableSSLCheck = false;
    boolean m_PreserveBody = false;
    HttpTaskDelegate m_Delegate = null;
    Object m_UserInfo = null;

    /**
     * Result fields are written on the background thread and read by onPostExecute.
     * m_ResponseResult, m_ErrResult, m_ResponseData and m_Headers are reset before each attempt,
     * so the delegate sees them from the last attempt only.
     */
    List<String> m_Headers = new ArrayList<String>();
    int m_ResponseResult = 0;
    /**
     * Byte count for file downloads, but the character count of the decoded body otherwise.
     */
    int m_ResponseLength = 0;
    int m_ErrResult = 0;
    String m_ResponseData = "";


    public HttpTask(Context context, HttpTaskDelegate	delegate)
    {
        m_Context = context;
        m_Delegate = delegate;
    }


    /**
     * Request description passed as the single argument to execute; doInBackground copies every
     * field into the task.
     */
    public static class HttpTaskArgs
    {
        public String m_URL = "";
        public String m_ArgStr = "";
        public int m_RequestID = 0;
        public boolean m_UseGet = false;
        public boolean m_ToFile = false;
        public boolean m_PreserveBody = false;
        public String m_pathAndFileName = "";

        
        /**
         * Selects GET with no query string and stores the target path, but m_ToFile stays false
         * unless the caller sets it.
         */
        public HttpTaskArgs(int requestID, String url, String pathAndFileName) // GET File
        {
            m_RequestID = requestID;
            m_URL = url;
            m_UseGet = true;
            m_pathAndFileName = pathAndFileName;
        }

        public HttpTaskArgs(int requestID, String url, String argStr, boolean useGet)
        {
            m_RequestID = requestID;
            m_URL = url;
            m_ArgStr = argStr;
            m_UseGet = useGet;
        }

        
        /**
         * Leaves the request ID at 0.
         */
        public HttpTaskArgs(String url, String argStr, boolean useGet)
        {
            m_URL = url;
            m_ArgStr = argStr;
            m_UseGet = useGet;
        }

        
        public String toCurlString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("curl ");
            sb.append(m_URL);

            if (!m_ArgStr.isEmpty())
            {
                if (m_UseGet)
                {
                    sb.append("?");
                    sb.append(m_ArgStr);
                }
                else
                {
                    sb.append(" -d \"");
                    sb.append(m_ArgStr);
                    sb.append("\"");
                }
            }

            return sb.toString();
        }
    }
    
    
    protected Object doInBackground(Object ... argObject)
    {
        // The first argument must be an HttpTaskArgs; any other type throws ClassCastException on
        // the background thread.
        HttpTaskArgs args = (HttpTaskArgs)argObject[0];
        int err;
        int numAttempts = 0;
        
        logger.info("HTTP task started. url={}", args.m_URL);
        
        m_URL = args.m_URL;
        m_ArgStr = args.m_ArgStr;
        m_RequestID = args.m_RequestID;
        m_UseGet = args.m_UseGet;
        m_ToFile = args.m_ToFile;
        m_pathAndFileName = args.m_pathAndFileName;
        m_PreserveBody = args.m_PreserveBody;

        // Failures in the debug key lookup are swallowed, leaving SSL checking unchanged.
        if (EldoradoApplication.IS_DEBUG())	//disable ssl check on https in all chance of http request through proxy.
        {
            try
            {
                if (JNIUtils.debugGetDebugKey("proxyhttps").equals("yes"))
                {
                    m_DisableSSLCheck = true;
                }
            }
            catch (Exception e)	//ignore all debug key related errors.
            {
            }
        }
        
        do
        {
            // Reset so that a 500 from a previous attempt cannot trigger another retry when this
            // attempt fails before any status arrives.
            m_ResponseResult = 0;
            m_ErrResult = 0;
            m_ResponseData = "";
            m_Headers = new ArrayList<String>();

            boolean retry = false;
            
            err = doTask();
            m_ErrResult = err;
            
            // Trace: with four 500 responses, attempts 1 to 3 retry (numAttempts becomes 1, 2, 3),
            // and the fourth 500 is returned after about 6 s of sleeping in all.
            if ((numAttempts < kIGHttpClient_maxRetries) && (m_ResponseResult == 500))
            {
                retry = true;
                ++numAttempts;
                
                try 
                { 
                    // An interrupt only cuts the wait short; the retry still happens.
                    Thread.sleep(kIGHttpClient_retryTimeout); 
                } 
                catch (Exception e) { }
                
                logger.info("Retrying HTTP request due to 500 response. url={}", m_URL);
            }
            
            if (!retry)
            {
                break;
            }
        }
        while (true);
        
        
        // onPostExecute ignores this value and reads the fields instead.
        return err;
    }


    protected void onProgressUpdate(Integer ... progress)
    {
        logger.debug("HTTP task progress = {}", progress[0]);
    } 


    /**
     * AsyncTask runs this on the UI thread after doInBackground returns, so the fields written
     * there are visible here.
     */
    protected void onPostExecute(Object inResultObj)
    {
        logger.info("HTTP task complete. url={}", m_URL);
        
        if (m_Delegate != null)
        {
            m_Delegate.HttpTaskDelegate_onComplete(m_RequestID, m_ErrResult, m_ResponseResult, m_ResponseLength, m_ResponseData, m_Headers, this);
        }
    }


    /**
     * Any nonzero code from executeRequest is rethrown as IGException and caught straight back, so
     * the returned value equals that code. Any other exception becomes kErr_InternalErr.
     */
    private int doTask()
    {
        int err;
        
        try
        {
            StringBuffer responseBuffer = new StringBuffer("");
            
            err = executeRequest(responseBuffer);
            if (err != 0)
            {
                logger.warn("HTTP error getting response. err={} url={}", err, m_URL);
                throw new IGException(err);
            }
        }
        catch (IGException igerr)
        {
            err = igerr.getErr();
        }
        catch (Exception e)
        {
            err = kErr_InternalErr;
        }
       
        return err;
    }
    
    
    /**
     * Builds the JSON summary returned in place of the body for saved files. For example, path
     * /d/f.png and status 200 give {"result":"success", "filename":"/d/f.png",
     * "http_status_code":"200"}, and a null path gives the fail form. The status is written as a
     * JSON string.
     */
    private String generateJSONResponse(String filePath, int statusCode)
    {
        String response = "{";

        if (filePath == null)
        {
            response += "\"result\":\"fail\", \"message\":\"kErr_FileStorageError\", ";
        }
        else
        {
            response += "\"result\":\"success\", ";
            response += "\"filename\":\"" + filePath + "\", ";
        }
        
        response += "\"http_status_code\":\"" + Integer.toString(statusCode) + "\"";
        
        response += "}";
        
        return response;
    }
    
    
    
    /**
     * Returns 0 whenever a response arrives, even for non-200 statuses; only a 200 has its body
     * read.
     */
    public int executeRequest(StringBuffer responseBuffer)
    {
        int err = kErr_NoErr;
        boolean streamOpened = false;
        BufferedReader in = null;

        try {
            HttpClient client;

            client = new DefaultHttpClient();

            if (EldoradoApplication.IS_DEBUG() && m_DisableSSLCheck)	//disable ssl check on https in all chance of http request through proxy.
            {
                client = IGHttpUtils.getNewHttpClient();
            }

            HttpUriRequest request;

            // GET appends the args as a query string. POST sends them as a UTF-8 body, and sends
            // no entity when the args are empty.
            if (m_UseGet == true) {
                String requestStr = m_URL;

                if (!TextUtils.isEmpty(m_ArgStr)) {
                    requestStr += "?" + m_ArgStr;
                }

                HttpGet getRequest = new HttpGet(requestStr);

                request = getRequest;
            } else {
                HttpPost postRequest = new HttpPost(m_URL);

                if (!TextUtils.isEmpty(m_ArgStr)) {
                    HttpEntity entity;

                    entity = new StringEntity(m_ArgStr, "UTF-8");

                    postRequest.setEntity(entity);
                }

                request = postRequest;
            }

            // Sends the default locale as a string such as en_US.
            request.addHeader("language", Locale.getDefault().toString());

            // set timeout
            HttpConnectionParams.setConnectionTimeout(client.getParams(), kHTTPConnectionTimeout);
            HttpConnectionParams.setSoTimeout(client.getParams(), kHTTPSocketTimeout);

            request.setHeader( "User-Agent", getUserAgentString() );

            // Any IOException thrown here, including connect and read timeouts, maps to
            // kErr_ConnectionErr below.
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            m_ResponseResult = statusCode;    // store the status right away, before the body is handled

            Header[] headers = response.getAllHeaders();
            // Appends to m_Headers, which doInBackground replaced with an empty list before this
            // attempt.
            convertHeadersToStringArray(headers);

            logger.trace("didReceiveResponse: status={} url=\"{}\" urlArgs=\"{}\"", statusCode, m_URL, m_ArgStr);

            if (IGLog.VERBOSE_HTTP_LOGGING() == true)
            {
                logger.debug("Headers: {}", getHeadersAsString(headers));
            }

            // Non-200 responses leave m_ResponseData empty and err at 0, so the caller only sees
            // the status.
            if (statusCode == 200) {
                if (m_ToFile == true) {
                    String fileName = m_pathAndFileName;

                    if (fileName.isEmpty()) {
                        // get the filename from the URL
                        fileName = getFilenameFromURL();

                        // now add the content-type determined file extension
                        Header fileType = response.getFirstHeader("Content-Type");

                        String contentType = "";
                        if (fileType != null) {
                            contentType = fileType.getValue();
                        }

                        fileName = addExtensionFromContentType(fileName, contentType);

                        // temp path
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());

                        // If this returns null, the failure shows only in the fail JSON, and err
                        // stays 0.
                        String filePath = IGTempFolder.sharedManager().writeFile(fileName, bytes);

                        m_ResponseLength = bytes.length;

                        if (m_PreserveBody) // preserve raw HTTP data
                        {
                            // new String(bytes) decodes with the platform default charset.
                            m_ResponseData = new String(bytes);
                        } else   // return a json formatted string
                        {
                            m_ResponseData = generateJSONResponse(filePath, statusCode);
                        }
                    } else {
                        // non-temp path
                        byte[] bytes = EntityUtils.toByteArray(response.getEntity());

                        // The file is saved under the caller's path. A null return becomes
                        // kErr_FileStorageError only when the JSON form is requested.
                        String filePath = IGDocsFolder.sharedManager().writeFile(fileName, bytes);

                        m_ResponseLength = bytes.length;

                        if (m_PreserveBody) // preserve raw HTTP data
                        {
                            m_ResponseData = new String(bytes);
                        } else   // return a json formatted string
                        {
                            m_ResponseData = generateJSONResponse(filePath, statusCode);

                            if (filePath == null) {
                                logger.error("Error storing file. name={} url={}", fileName, m_URL);
                                throw new IGException(kErr_FileStorageError);
                            }
                        }
                    }
                } else {
                    // Decodes with the charset given in the response, falling back to UTF-8 when
                    // none is declared.
                    m_ResponseData = EntityUtils.toString(response.getEntity(), "UTF-8");

                    // Counts chars, not bytes, so multibyte text gives a smaller number than the
                    // body's byte size.
                    m_ResponseLength = m_ResponseData.length();
                }
            }
        }
        catch (IGException e)
        {
            err = e.getErr();
            logger.warn("Exception in HttpTask. e={} url={}", e, m_URL);
        }
        catch (IOException e)
        {
            err = kErr_ConnectionErr;
            logger.warn("Exception in HttpTask. e={} url={}", e, m_URL);
        }
        catch (Exception e)
        {
            err = kErr_InternalErr;
            logger.warn("Exception in HttpTask. e={} url={}", e, m_URL);
        }
        finally
        {
            if (streamOpened == true)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    logger.warn("Exception closing. e={} url={}", e, m_URL);
                }
            }
        }

        // Logged even when an exception ended the request, showing whatever body was stored by
        // then.
        if (IGLog.VERBOSE_HTTP_LOGGING() == true)
        {
            logger.debug("Body: {}", m_ResponseData);
        }
        
        return err;
    }
    
    
    private String getUserAgentString()
    {
        if (TextUtils.isEmpty(m_UserAgentString))
        {
            String appName = "eldorado";
            String versionNumberString = JNIUtils.getAppVersionNameString();
            String buildNumberString;
            String[] splits = versionNumberString.split("\\.");
            
            if (splits.length == 4)
            {
                buildNumberString = splits[3];
            }
            else 
            {
                // irregular version name: fall back to the Android versionCode as build number
                buildNumberString = JNIUtils.getAppVersionCodeString();
                logger.warn("irregular version number({}). using versioncode({}) as buildnumber", versionNumberString, buildNumberString);
            }

            String osName = "Android";
            String osVersion = JNIUtils.getOSVersion();
            String deviceName = JNIUtils.androidGetDeviceModel();
            
            m_UserAgentString = String.format("%s/%s (%s; %s) %s/%s", appName, buildNumberString, versionNumberString, deviceName, osName, osVersion);
        }
                
        return m_UserAgentString;
    }
    
    
    /**
     * Only the exact jpeg, png and gif types get an extension, and text/ types get none silently.
     * A value with parameters, such as image/png; charset=x, matches none and is logged, as is an
     * empty type from a missing header.
     */
    private String addExtensionFromContentType(String fileName, String contentType)
    {
        // figure out a file extension based on the content-type header value
        String ext = "";

        if (contentType.equals("image/jpeg")) {
            ext = ".jpg";
        } else if (contentType.equals("image/png")) {
            ext = ".png";
        } else if (contentType.equals("image/gif")) {
            ext = ".gif";
        } else if (contentType.startsWith("text/")) {
            ext = "";
        } else {
            logger.warn("unhandled content type.  Not adding extension. url={}, contentType={}", m_URL, contentType);
        }

        String retName = fileName + ext;

        return retName;
    }


    /**
     * Replaces each listed character, dots included, with an underscore, so the whole URL becomes
     * one flat name with no extension.
     */
    private String getFilenameFromURL()
    {
        // get rid of characters that aren't allowed in a filename
        String retName = m_URL.replace("\"", "_").replace("*", "_").replace("/", "_").replace(":", "_").replace("<", "_").replace(">", "_").replace("?", "_")
                .replace("\\", "_").replace("|", "_").replace("&", "_").replace("!", "_").replace("@", "_").replace("=", "_").replace(".", "_").replace("\'", "_");

        return retName;
    }
    
    
    /**
     * Plain holder bundling a request's ID, error code, status and body.
     */
    public static class HttpResult
    {
        public String m_ResponseData = "";
        public int m_ResponseCode = 0;
        public int m_Err = 0;
        public int m_RequestID = 0;
        
        public HttpResult(int requestID, int err, int responseCode, String responseData)
        {
            m_RequestID = requestID;
            m_Err = err;
            m_ResponseCode = responseCode;
            m_ResponseData = responseData;
        }
    }
    
    
    /**
     * Flattens headers into m_Headers as alternating entries: index 2k is a name and 2k+1 its
     * value, so a repeated header appears once per occurrence.
     */
    private void convertHeadersToStringArray(Header[] headers)
    {
        Header h;
        String name;
        String value;
        
        int len = headers.length;

        for (int i = 0; i < len; i++)
        {
            h = headers[i];
            
            name = h.getName();
            value = h.getValue();
            
            m_Headers.add(name);
            m_Headers.add(value);
        }
    }
    
    
    /**
     * Builds one name:value line per header, for verbose logging.
     */
    String getHeadersAsString(Header[] headers)
    {
        String retStr = "";
        
        Header h;
        String name;
        String value;
        
        int len = headers.length;
        
        for (int i = 0; i < len; i++)
        {
            h = headers[i];
            
            name = h.getName();
            value = h.getValue();
            
            retStr += name + ":" + value + "\n";
        }
        
        return retStr;
    }
}
