// Stand-in for the TV system service's state listener (com.jamdeo.tv, part of the TV's system
// software, not served anywhere).
package com.jamdeo.tv;

public interface IManagerStateListener {

	void onServiceAvailable();

	void onServiceUnavailable();
}
