package com.getcapacitor.community.speechrecognition.speechrecognition;

public final class R {
	private R() {
	}

	public static final class id {
		public static int webview = 2131362118;

		private id() {
		}
	}

	public static final class layout {
		public static int bridge_layout_main = 2131558628;

		private layout() {
		}
	}

	public static final class string {
		public static int my_string = 2131755131;

		private string() {
		}
	}
}
