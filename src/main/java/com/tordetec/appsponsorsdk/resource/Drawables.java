package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.tordetec.appsponsorsdk.R;

/**
 * The SDK's built-in images: the close button and the four ad frames.
 */
public enum Drawables {
	CLOSE_BUTTON_SMALL(R.drawable.close_btn),
	FRAME_LANDSCAPE(R.drawable.frame_land),
	FRAME_PORTRAIT(R.drawable.frame_port),
	FRAME_SMALL_LANDSCAPE(R.drawable.frame_small_land),
	FRAME_SMALL_PORTRAIT(R.drawable.frame_small_port);

	private final int resId;

	Drawables(int resId) {
		this.resId = resId;
	}

	public BitmapDrawable decodeImage(Context context) {
		return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
	}
}
