/*
 * Static Android helpers with no shared state: a network check, opening a link in an outside app,
 * reading a text asset and testing external storage. Their expected failures become plain return
 * values or log lines instead of exceptions. No network gives false, a missing handler app is
 * logged, an unreadable asset gives an empty string, and storage that is not mounted writable
 * gives false.
 */
package com.tellenix.eldorado.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IGUtils {
    private static final Logger logger = LoggerFactory.getLogger(IGUtils.class);

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is read once, so every check sees the same state.
        android.net.NetworkInfo info = con_manager == null ? null : con_manager.getActiveNetworkInfo();
        // True only when there is an active network that is both available and connected; a
        // missing service or no active network gives false.
        return (info != null
                && info.isAvailable()
                && info.isConnected());
    }

    /**
     * @param c Context
     * @param url the address to open
     */
    public static void openExternalURLInBrowser(Context c, String url)
    {
        Uri targetURI = Uri.parse(url);
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, targetURI);
            // Any app that handles VIEW for the URI may answer; if none does, the error is logged
            // and the call returns normally.
            c.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            logger.error("Could not open url={} e={}", url, ex.toString());
        }
    }

    public static String readFileFromAssets(Context c, String relPath)
    {
        String returnStr = "";
        BufferedReader br = null;

        try
        {
            AssetManager am      = c.getAssets();
            InputStream is       = am.open(relPath);
            InputStreamReader r  = new InputStreamReader(is);
            br = new BufferedReader(r);
            StringBuffer sb = new StringBuffer();

            String newline = System.getProperty("line.separator");//The correct newline character for this platform.
            String line;
            while ((line = br.readLine()) != null)
            {
                // Each line gets the platform separator appended, the last one included, so an
                // asset with lines "a" and "b" returns "a\nb\n" on Android even without a final
                // newline in the file.
                sb.append(line + newline);
            }

            br.close();
            // returnStr is set only after the whole asset is read, so an IOException at open or
            // mid-read leaves the result empty.
            returnStr = sb.toString();
        }
        catch (IOException ioe)
        {

        }
        finally
        {
            try
            {
                // The reader may already be closed by the try block; closing it again has no
                // effect, and any error here is ignored.
                if (br != null) br.close();
            }
            catch (Exception ex) {}
        }

        return returnStr;
    }

    public static boolean isExternalStoragePresent()
    {
        boolean externalStorageAvailable;
        boolean externalStorageWriteable;

        String state = Environment.getExternalStorageState();
        // Only a mounted, writable state counts; a read-only mount is available but not writable,
        // so the method logs a warning and returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            externalStorageAvailable = externalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        }
        else
        {
            externalStorageAvailable = externalStorageWriteable = false;
        }

        if (!externalStorageAvailable || !externalStorageWriteable) {
            logger.warn("No SD Card storage. externalStorageAvailable={} externalStorageWriteable={}", externalStorageAvailable, externalStorageWriteable);
        }
        return externalStorageAvailable && externalStorageWriteable;
    }
}
