package com.valdelix.sdk;

import android.util.Log;

class Logger {
	private static final String TAG = "NEO";
	
	private static Logger singleton = null;
	
	/**
	 * The build type's level; at error (release) only e() and f() write anything, and d, i and w
	 * return without logging.
	 */
	private final int level = BuildConfig.LOG_LEVEL;
	
	//log levels
	protected static int LEVEL_DEBUG = 0;
	protected static int LEVEL_INFO = 1;
	protected static int LEVEL_WARNING = 2;
	protected static int LEVEL_ERROR = 3;
	protected static int LEVEL_FATAL = 4;
		
	/**
	 * default constructor
	 */
	private Logger(){

	}
	
	/**
	 * get current instance of {@link Logger} or instantiate one if none exists
	 * @return instance of {@link Logger}
	 */
	public static synchronized Logger shared() {
		if (null == singleton)
			singleton = new Logger();
		return singleton;
	}
	
	/**
	 * A message is written only when level is at most the call's level. The tag becomes "NEO-"
	 * plus tag, and a null message is logged as "empty message".
	 */
	protected void d(String tag, String msg){
		if (level <= LEVEL_DEBUG)
			Log.d(TAG + "-" + tag, msg==null ? "empty message" : msg);
	}
	
	protected void i(String tag, String msg){
		if (level <= LEVEL_INFO)
			Log.i(TAG + "-" + tag, msg==null ? "empty message" : msg);
	}
	
	protected void w(String tag, String msg){
		if (level <= LEVEL_WARNING)
			Log.w(TAG + "-" + tag, msg==null ? "empty message" : msg);
	}
	
	protected void e(String tag, String msg){
		if (level <= LEVEL_ERROR)
			Log.e(TAG + "-" + tag, msg==null ? "empty message" : msg);
	}
	
	protected void f(String tag, String msg){
		if (level <= LEVEL_FATAL)
			Log.wtf(TAG + "-" + tag, msg==null ? "empty message" : msg);
	}
	
}
