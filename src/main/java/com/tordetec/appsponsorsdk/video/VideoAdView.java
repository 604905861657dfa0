package com.tordetec.appsponsorsdk.video;

import android.content.Context;
import android.widget.VideoView;

/**
 * The surface VideoAdActivity plays the video ad in.
 */
public class VideoAdView extends VideoView {
	public VideoAdView(Context context) {
		super(context);
	}
}
