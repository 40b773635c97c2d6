package com.netease.ntunisdk.kas;

/**
 * Resource ID syntactic sugar - simplified version
 */
public final class R {
	
	public static final class raw{
		
		public static final int orbit = 2131361801;

		private raw() {}

	}
	
	public static final class string{
		public static final int unikas_message = 2131428325;
		public static final int unikas_title = 2131428326;
		
		private string()  {}

	}

	private R() {}
}
