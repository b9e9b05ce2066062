/*
 * Application-wide slot for the SGHandler that MainActivity registers in onCreate; null until
 * then.
 */
package com.garrera.sdk;

import android.app.Application;

public class SGApp extends Application {
	private MainActivity.SGHandler handler = null;

	public void setHandler(MainActivity.SGHandler handler) {
		this.handler = handler;
	}

	public MainActivity.SGHandler getHandler() {
		return handler;
	}
}
