// Stand-in for the TV's system manager (com.jamdeo.tv, part of the TV's system software, not
// served anywhere): the service is always available and answers from this device's build
// properties.
package com.jamdeo.tv;

import android.os.Build;

public class SystemManager {

	public void addManagerStateListener(IManagerStateListener listener) {
		listener.onServiceAvailable();
	}

	public String getProductName() {
		return Build.PRODUCT;
	}

	public String getPLMNumber() {
		return Build.HARDWARE;
	}

	public String getSoftwareVersion() {
		return Build.DISPLAY;
	}
}
