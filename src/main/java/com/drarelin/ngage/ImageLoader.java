package com.drarelin.ngage;

import java.lang.ref.WeakReference;

public final class ImageLoader
{
	/**
	 * Shows the fallback at once, then prefers a drawable named like imagePath, and starts a
	 * download only when neither has produced a bitmap.
	 */
	public static void loadImage(String imagePath, WeakReference<Sprite> content, int fallbackResource, boolean redrawOnEngagement) {
		
		try {
			String apiUrl = nGage.getInstance().api.baseUrl;
			
			// Immediately set image to the fallback resource
			content.get().setResource(fallbackResource);
			content.get().drawState = ImageDefaults.PENDING;
			
			// if there is no image path, only the fallback resource is used
			if (imagePath == null  ||  imagePath.equals("")) {
				if (fallbackResource != 0) {
					content.get().setResource(fallbackResource);
					content.get().loadBitmap();
				}
			} else {
			
				// Does it remotely match the name of a drawable resource?
				int drawableResourceId = nGage.getInstance().currentActivity.getResources().getIdentifier(
						imagePath, "drawable", nGage.getInstance().currentActivity.getApplicationContext().getPackageName()
					);
			
				if (drawableResourceId != 0) {
					content.get().setResource(drawableResourceId);
					content.get().loadBitmap();
				} else {
					if (imagePath.contains("http:")  ||  imagePath.contains("https:")) {
						// is it a full URL or just the name of the image file?
						
						// Split a full URL into base URL and file name
						apiUrl = imagePath.substring(0, imagePath.lastIndexOf("/") + 1);
						imagePath = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
							
						nGage.log("Loading image from full URL" + imagePath + "###" + apiUrl);
					}
							
					// Try to download image (only if necessary)
					if (content.get().bitmap == null) {
						if (fallbackResource != 0) {
							content.get().setResource(fallbackResource);
							content.get().loadBitmap();
						}
						
						// The download runs on its own thread and is handed only the weak
						// reference to the sprite.
						new Thread(new ImageDownloadTask(content, apiUrl, imagePath, false)).start();
					}
				}
			}
			
		} catch (Exception ex) {
			// Any failure here, including a weak reference that is already cleared, is printed and
			// otherwise ignored.
			ex.printStackTrace();
		}
	}
}
