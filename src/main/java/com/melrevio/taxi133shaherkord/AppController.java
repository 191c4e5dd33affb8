/*
 * Initialises the Mapir map SDK once per process with the shared map API key, before any activity
 * starts.
 */
package com.melrevio.taxi133shaherkord;

import android.app.Application;

import ir.map.sdk_map.Mapir;

public class AppController extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Mapir.getInstance(this, DataService.mapAPI);

	}

}
