/*
 * Handler that sends each message it handles to every registered observer. Screens and views add
 * themselves when they set up and remove themselves when they close, so only live ones receive
 * messages.
 */
package com.melnoro.taojie.framework;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Passes every message to each registered observer, in registration order.
 */
public class UIMsgHandler extends Handler {

	private ArrayList<ImMsgDispatch> mObservers = new ArrayList<ImMsgDispatch>();

	@Override
	public void handleMessage(Message msg) {
		// A copy, so an observer may unregister itself while handling the message.
		for (ImMsgDispatch observer : new ArrayList<ImMsgDispatch>(mObservers)) {
			observer.handleImMsg(msg);
		}
	}

	public void registerObserver(ImMsgDispatch observer) {
		// Null and duplicates are skipped, so registering twice needs only one unregister.
		if (observer != null && !mObservers.contains(observer))
			mObservers.add(observer);
	}

	public void unRegisterObserver(ImMsgDispatch observer) {
		mObservers.remove(observer);
	}

	public boolean isRegisterObserver(ImMsgDispatch observer) {
		return mObservers.contains(observer);
	}

	/**
	 * Drops every observer at once; each one must register again before it receives messages.
	 */
	public void reset() {
		mObservers.clear();
	}
}
