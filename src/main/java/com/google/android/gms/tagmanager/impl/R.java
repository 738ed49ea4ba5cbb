package com.google.android.gms.tagmanager.impl;

public final class R {

	/**
	 * Standard resource indices for "string" type.
	 */
	public static final class string {

		public static final int tagmanager_preview_dialog_button = 2131952036;

		public static final int tagmanager_preview_dialog_message = 2131952037;

		public static final int tagmanager_preview_dialog_title = 2131952038;

		private string() {
		}
	}

	private R() {
	}

}
