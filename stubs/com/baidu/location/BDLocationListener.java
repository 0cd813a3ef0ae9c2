// Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener).
package com.baidu.location;

public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poi);
}
