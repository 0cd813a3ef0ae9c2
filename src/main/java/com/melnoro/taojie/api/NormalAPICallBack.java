/*
 * APICallBack base for screens that act only on success. callBack passes the reply to the
 * subclass's handleCallBack; onError shows a toast of the action name and the code.
 */
package com.melnoro.taojie.api;

import org.json.JSONObject;

import android.content.Context;

import com.melnoro.taojie.framework.UICore;

/**
 * APICallBack that passes a successful reply to handleCallBack and toasts a failure of the named
 * action.
 */
public abstract class NormalAPICallBack implements APICallBack {

	private Context mContext;
	private String mActionName;

	public NormalAPICallBack(Context context, String actionName) {
		mContext = context;
		mActionName = actionName;
	}

	public abstract void handleCallBack(JSONObject obj);

	@Override
	public void callBack(JSONObject object) {
		handleCallBack(object);
	}

	@Override
	public void onError(int errorcode) {
		// For example, the action "发布促销" with code 3 gives the toast "发布促销失败,3".
		UICore.getInstance().makeToast(mContext, mActionName + "失败," + errorcode);
	}
}
