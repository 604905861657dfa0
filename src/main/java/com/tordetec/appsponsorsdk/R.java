package com.tordetec.appsponsorsdk;

public final class R {

	public static final class id {
		public static final int manage_dimmer = 0x7f04001f;
		public static final int manage_frame = 0x7f040020;
		public static final int manage_webview = 0x7f040021;
		public static final int manage_close_button = 0x7f040022;
	}
	public static final class drawable {
		public static final int close_btn = 0x7f02000d;
		public static final int frame_land = 0x7f020057;
		public static final int frame_port = 0x7f020058;
		public static final int frame_small_land = 0x7f020059;
		public static final int frame_small_port = 0x7f02005a;
	}
	
	public static final class layout {
		public static final int activity_ad = 0x7f030000;
	}
	
	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int close_button = 0x7f050041;
		public static final int manage_frame_desc = 0x7f050042;
	}
}
