package com.example.shoutcast.library;

public final class R {
	public static final class drawable {
		public static final int ic_action_search = 2130837585;
		public static final int ic_launcher = 2130837615;
	}

	public static final class id {
		public static final int aacButton1 = 2131165232;
		public static final int aacButton2 = 2131165233;
		public static final int aacButton3 = 2131165234;
		public static final int aacButton4 = 2131165235;
		public static final int mp3Button1 = 2131165228;
		public static final int mp3Button2 = 2131165229;
		public static final int mp3Button3 = 2131165230;
		public static final int mp3Button4 = 2131165231;
		public static final int menu_settings = 2131165379;
		public static final int progressBar1 = 2131165238;
		public static final int progressBar2 = 2131165237;
		public static final int stopButton = 2131165236;
	}

	public static final class layout {
		public static final int activity_main = 2130903043;
	}

	public static final class menu {
		public static final int activity_main = 2131492864;
	}

	public static final class string {
		public static final int app_name = 2131034112;
		public static final int hello_world = 2131034113;
		public static final int menu_settings = 2131034114;
		public static final int title_activity_main = 2131034115;
	}

	public static final class style {
		public static final int AppTheme = 2131099648;
	}
}
