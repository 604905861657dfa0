package com.tellenix.eldorado;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton bridge between native HTTP requests and HttpTask; setActivity must be called before
 * any request, since all paths use the activity.
 */
public class HttpManager implements HttpTask.HttpTaskDelegate{
    private static final Logger logger = LoggerFactory.getLogger(HttpManager.class);
    Activity m_Activity;
    
    /**
     * Returns 0 at once; the request is started later on the UI thread and the result arrives
     * through onHttpComplete.
     */
    public static int requestURL(final int requestID,String inURL, String inArgs, String fileName, boolean useGet,boolean toFile, boolean preserveBody)
    {
        final HttpTask.HttpTaskArgs argObj = new HttpTask.HttpTaskArgs(requestID, inURL, inArgs, useGet);
        // append file name and options to the args object
        argObj.m_ToFile = toFile;
        argObj.m_pathAndFileName = fileName;
        argObj.m_PreserveBody = preserveBody;
        
        sharedManager().getMainActivity().runOnUiThread(new IGRunnable("","",argObj){
            @Override
            public void run()
            {
                mainRequestURL((HttpTask.HttpTaskArgs)obj,true);
            }
        });
        return 0;
    }
    
    /**
     * Fire-and-forget: no request id, and no delegate is attached, so no native completion is
     * sent.
     */
    public static int requestURLNoCallback(String inURL, String inArgs, boolean useGet,boolean toFile)
    {
        final HttpTask.HttpTaskArgs argObj = new HttpTask.HttpTaskArgs(inURL, inArgs, useGet);
        
        argObj.m_ToFile = toFile;
        sharedManager().getMainActivity().runOnUiThread(new IGRunnable("","",argObj){
            @Override
            public void run()
            {
                mainRequestURL((HttpTask.HttpTaskArgs)obj,false);
            }
        });
        return 0;
    }
    
    
    

    
    
    /**
     * Always downloads to the given file, so it runs on the serial executor.
     */
    public static int requestURLAndSave(final int requestID,String inURL, String pathAndFileName)
    {
        final HttpTask.HttpTaskArgs argObj = new HttpTask.HttpTaskArgs(requestID, inURL, pathAndFileName);
        // append file name and options to the args object
        argObj.m_ToFile = true;
        sharedManager().getMainActivity().runOnUiThread(new IGRunnable("","",argObj){
            @Override
            public void run()
            {
                mainRequestURL((HttpTask.HttpTaskArgs)obj,true);
            }
        });
        return 0;
    }
        
    /**
     * Must run on the UI thread. A failure to start the task is reported to native as err -100
     * with an empty body, so a caller that asked for callbacks still gets one completion for its
     * request id.
     */
    public static void mainRequestURL(HttpTask.HttpTaskArgs argObj,boolean allowCallbacks)
    {
        int err;
        try{
            err = 0;
            Context c = sharedManager().getMainActivity();
            // A null delegate suppresses the completion callback.
            HttpTask task = new HttpTask(c,allowCallbacks ? sharedManager():null);
            
            if(argObj.m_ToFile)
            {
                // file downloads run on the default serial executor
                task.execute(argObj);
            }
            else
            {
                // other requests run on the thread pool
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,argObj);
            }
            
        }catch(Exception e)
        {
            logger.error("HttpManager execute execption. Task already running? e={}",e.toString());
            err = -100;
        }
        
        if(err!=0 && allowCallbacks)
        {
            logger.error("Error in mainRequestURL: {}",err);
            sharedManager().sendHttpComplete(argObj.m_RequestID, err, 0, 0, "",null);
        }
    }

    /**
     * Trims the body, flattens headers, and may inject the config version before passing the
     * result on.
     */
    @Override
    public void HttpTaskDelegate_onComplete(int requestID, int err, int responseCode, int responseLength,
            String response, List<String> headers, HttpTask controller) {
        
        if(response!=null)
            response = response.trim();
        
        
        String[] headerArray=null;

        // headers must not be null here; an empty list leaves headerArray null.
        if(headers.size()>0)
        {
            headerArray = headers.toArray(new String[headers.size()]); 
        }

        
        if(headerArray!=null && headerArray.length>0 && response!=null && response.length()>0 && response.charAt(response.length()-1)=='}')
        {
            // only patch responses that end like a JSON object; the header array holds name/value pairs
            for(int ii=0;ii<headerArray.length;ii++)
            {
                // Names sit at even indices and values follow; a name in the last slot would read
                // past the end.
                if(headerArray[ii].equals("ED-config-version"))
                {
                    // remove the closing bracket, add the config_version entry, re-add the closing bracket
                    response = response.substring(0,response.length()-1);
                    response += (response.trim().endsWith("{") ? "" : ",")+" \"config_version\":"+headerArray[ii+1]+"}";
                    break;
                }
                
            }
        }

        sendHttpComplete(requestID, err, responseCode, responseLength, response,headerArray);
        
    }
    /**
     * Wraps the result and queues it on the GL view, so m_Activity must be an eldorado instance.
     */
    public void sendHttpComplete(int requestID, int err, int responseCode, int responseLength, String response, String[] headerArray)
    {
        // the native callback has to be invoked on the GL thread
        final HttpCompletionMessage cm = new HttpCompletionMessage(requestID,err,responseCode,responseLength,response,headerArray);
        eldorado eld = (eldorado)m_Activity;
        eld.getGLView().queueEvent(new IGRunnable(cm){
            @Override
            public void run()
            {
                // hand the result to the native side
                HttpCompletionMessage msg = (HttpCompletionMessage)obj;
                onHttpComplete(msg.requestId,msg.err,msg.responseCode,msg.responseLength,msg.response,msg.headerArray);
            }
        });
    }
    
    
    public static synchronized HttpManager sharedManager()
    {
        if (singletonObject == null) singletonObject = new HttpManager();
        return singletonObject;
    }
    
    // prevent cloning
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    

    
    /**
     * Implemented in native code; called only from the GL thread via sendHttpComplete.
     */
    public static native void onHttpComplete(int requestID, int err, int responseCode, int responseLength, String response,String[] headerArray);

    private static HttpManager singletonObject;

    public void setActivity(Activity c)
    {
        m_Activity=c;
        
    }
    
    public Activity getMainActivity()
    {
        return m_Activity;
    }


    
}
