package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and sets it on a target {@link Sprite}.
 */
final class ImageDownloadTask implements Runnable {
	private String path;
	private String baseUrl;
	/**
	 * Held weakly, so a pending download does not keep the sprite alive. A cleared reference skips
	 * decoding.
	 */
	private WeakReference<Sprite> target;
	private boolean useCache;
	
	/**
	 * Downloads an image. Inits the target using the supplied parameters.
	 * @param target The {@link Sprite} the image should be drawn into.
	 * @param baseUrl Base url of the image.
	 * @param path Path appended to the base url.
	 * @param useCache Cache flag.
	 */
	public ImageDownloadTask(final WeakReference<Sprite> target, final String baseUrl, final String path, final boolean useCache) {
		this.target = target;
		this.path = path;
		this.baseUrl = baseUrl;
		this.useCache = useCache;
	}

	/**
	 * Download the image. This may take some time.
	 * When done the bitmap is applied to the object specified in constructor.
	 */
	@Override
	public final void run() {
		String url = baseUrl + path;
		
		HttpURLConnection conn = null;
		try {
			nGage.log(url);
			conn = (HttpURLConnection) new URL(url).openConnection();

			conn.setUseCaches(useCache);

			InputStream inputStream = conn.getInputStream();

			FullSkipInputStream is = new FullSkipInputStream(inputStream);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        FullSkipInputStream.copyStream(is, baos);
	        // The body is buffered once so it can be read twice: a bounds-only pass, then the real
	        // decode.
	        ByteArrayInputStream inputStream1 = new ByteArrayInputStream(baos.toByteArray());
	        ByteArrayInputStream inputStream2 = new ByteArrayInputStream(baos.toByteArray());

        	if (target.get() != null) {
            	int sampleSize = 1;
            	int w = target.get().size.x;
            	int h = target.get().size.y;
            	
				BitmapFactory.Options options = new BitmapFactory.Options();
    	    	options.inJustDecodeBounds = true;
    	    	BitmapFactory.decodeStream(inputStream1, null, options);
    	    	int height = options.outHeight;
    	    	int width = options.outWidth;
    	    	
    	        // Uses the smaller rounded ratio so neither side ends up below the sprite size.
    	        // For example, 1000x600 into 200x200 gives ratios 5 and 3, so 3; the decoder may
    	        // round that down to a power of two.
    	        if (height > h || width > w) {
    	            // Calculate ratios of height and width to requested height and width
    	            final int heightRatio = Math.round((float) height / (float) h);
    	            final int widthRatio = Math.round((float) width / (float) w);
    	
    	            // Choose the smallest ratio as inSampleSize value
    	            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    	        }
    	    	options.inSampleSize = sampleSize;
    	    	options.inJustDecodeBounds = false;
    	    	Bitmap bmp = BitmapFactory.decodeStream(inputStream2, null, options);		
    	    	// Scaled to exactly the sprite size, so the aspect ratio is not kept.
    	    	bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            	
			    Sprite s = target.get();
			    // The old bitmap is released before the new one is assigned.
			    s.recycle();
			    if (bmp != null) {
				    s.bitmap = bmp;
				    s.drawState = ImageDefaults.LOADED;
			    }
        	}
		}
		catch (Exception e) {
			e.printStackTrace();
			nGage.log("Error while downloading bitmap from " + url);
		}
		finally {
			// Runs whether or not the download succeeded.
			if (conn != null) conn.disconnect();
		}
	}
}
