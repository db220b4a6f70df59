// Stand-in for the Baidu map SDK's BMapManager: the SDK itself is a map renderer and is not
// rebuilt here. It only lets the app start its map screens.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private final Application application;

	public BMapManager(Application application) {
		this.application = application;
	}

	/** There is no map engine to start, so it always succeeds. */
	public boolean init(Object listener) {
		return application != null;
	}
}
