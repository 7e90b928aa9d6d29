/*
 * Installs a default uncaught-exception handler at startup and exposes the application object
 * statically.
 */
package com.normelor.receive;

import android.app.Application;

import com.service.VLCCrashHandler;

public class MyApplication extends Application {

	private static MyApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new VLCCrashHandler());

		instance = (MyApplication) getApplicationContext();
	}

	public static MyApplication getInstance() {
		// Null until onCreate has run.
		return instance;
	}

}
