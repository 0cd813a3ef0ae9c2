/*
 * Callback that UIMsgHandler calls with each message; the handler ignores the returned Bundle.
 */
package com.melnoro.taojie.framework;

import android.os.Bundle;
import android.os.Message;

/**
 * Observer of the messages posted to a UIMsgHandler.
 */
public interface ImMsgDispatch {

	public Bundle handleImMsg(Message msg);
}
