/*
 * Downloads each non-empty URL, decodes it to a Bitmap and re-encodes it as Base64: JPEG for
 * "image/jpeg", PNG otherwise. The fields imageUrl and encoded carry results from doInBackground
 * to onPostExecute. imageUrl holds the last URL attempted, and encoded holds the last successful
 * encoding. The callback runs once, on the UI thread, and only when something was encoded.
 */
package com.tordetec.appsponsorsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import android.util.Base64;
import java.io.ByteArrayOutputStream;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class ImageCacheTask extends AsyncTask<String, Void, String>{
	private String encoded;
	private JSONObject response;
	private static final String TAG =  "ImageCacheTask";
	
	public interface ImageCacheTaskCallback{
		public void onTaskDone(String url, String encoded);
	}
	
	private ImageCacheTaskCallback callback;
	private String imageUrl;
	
	public ImageCacheTask(ImageCacheTaskCallback cb)
	{
		callback = cb;
	}
	
	@Override
	protected String doInBackground(String... params) {
		Log.i(TAG, "ImageCacheTask doInBackground");
		for(String url : params){
			if(url != null && !url.equals("")){
				
				try {
					
					Log.i(TAG, "ImageCacheTask start with URL " + url);
					// Set before the download starts, so it records the URL being attempted even
					// if that download then fails.
					imageUrl = url;
					URLConnection connection = new URL(url).openConnection();
				    
					if (connection.getUseCaches()) {
				    	Log.i(TAG, "This connections uses cache");
				    	connection.setUseCaches(true);
				    } else {
				      Log.i(TAG, "This connections DOES NOT uses cache");
				    }				    
				    
				    connection.connect();
				    Bitmap bitmap = null;
				    
				    Object bmp = connection.getInputStream();
				    				     
				    if(bmp instanceof Bitmap){
				    	Log.i(TAG, "typecast to bitmap");
				    	
				    	Bitmap img = (Bitmap)bmp;
				    	if( img != null) {
				    		bitmap = img;
				    	}
				    } else {
				    	Log.i(TAG, "not bitmap, most likely an inputstream");
				    	// decodeStream returns null for data it cannot decode, and then nothing is
				    	// encoded for this URL.
				    	bitmap = BitmapFactory.decodeStream((InputStream)bmp );
				    }
				    				    
				    if (bitmap != null) {
				    				    	
				    	String contentType = connection.getContentType();
				    	    				    	
				    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    	// A null content type throws here and is caught below, so that URL yields
				    	// no encoding.
				    	if (contentType.equals("image/gif")) {
            				//TODO: FIX GIF support
    						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    					} else if (contentType.equals("image/jpeg")) {			    					
    						// JPEG is re-encoded at quality 50, while PNG is lossless and ignores
    						// the quality argument.
    						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
    					} else {
    						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    					}
				    	
				    	byte[] imageAsBytes = baos.toByteArray();				    	
				    	// Base64.DEFAULT inserts line breaks into the output, and the stored
				    	// string keeps them.
				    	encoded = Base64.encodeToString(imageAsBytes, Base64.DEFAULT);
				    	
				    }
				    
				} catch(Exception e){
					e.printStackTrace();
					Log.i(TAG, "pre_cache Exception EXCEPTION: " + e.getMessage());
				} 

			}
		}
		return encoded;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		// A null or empty result means no URL was encoded, and then the callback is not called.
		if(result != null && result.length() > 0){
			Log.i(TAG, "pre_cache results: NON empty");

			callback.onTaskDone(imageUrl, result);
			
		} else {
			Log.i(TAG, "pre_cache results: empty");
		}
	}

}
