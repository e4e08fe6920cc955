package com.dc3.core;

/**
 * Aliases to android resources.
 */
public final class R {

	public static final class string {
		public static final int app_name = 0x7f0b0019;
		public static final int hello = 0x7f0b0040;
	}
	public static final class layout {
		public static final int main = 0x7f03001f;
	}
	public static final class drawable {
		public static final int icon = 0x7f020063;
	}
}
