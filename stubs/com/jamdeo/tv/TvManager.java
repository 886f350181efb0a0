// Stand-in for the TV's system service entry point (com.jamdeo.tv, part of the TV's system
// software, not served anywhere).
package com.jamdeo.tv;

import android.content.Context;

public class TvManager {
	private static TvManager instance;

	public static synchronized TvManager getInstance() {
		if (instance == null) {
			instance = new TvManager();
		}
		return instance;
	}

	public SystemManager getSystemManager(Context context) {
		return new SystemManager();
	}
}
