/*
 * Application subclass that keeps its first instance in a static field for getInstance() and
 * initializes Parse with its keys when created.
 */
package com.lansaria.Seejees;

import com.parse.Parse;

public class MainApplication extends android.app.Application {
	
	static MainApplication _instance = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(_instance == null)
			_instance = this;

		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}

	public static MainApplication getInstance() {
		return _instance;
	}
	
}
