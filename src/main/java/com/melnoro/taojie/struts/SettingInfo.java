/*
 * Holds two on/off settings, push and XScreen, both enabled until a setter turns them off.
 */
package com.melnoro.taojie.struts;

public class SettingInfo {

	private boolean pushSwitcher = true;
	private boolean xScreenSwitcher = true;

	public boolean isPushEnable() {
		return pushSwitcher;
	}
	
	public void setPushEnable(boolean isPushEnable) {
		this.pushSwitcher = isPushEnable;
	}
	
	public boolean isXScreenEnable() {
		return xScreenSwitcher;
	}
	
	public void setXScreenEnable(boolean isXScreenEnable) {
		this.xScreenSwitcher = isXScreenEnable;
	}
	
}
