/*
 * Shows the share view over an activity as two popups. A full-screen backdrop popup opens first.
 * Only if it is showing, a focusable full-screen content popup holding a WeiboShareView is placed
 * on the same decor view. Both popups are given to the share view so it can dismiss them together.
 */
package com.melnoro.taojie.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.melnoro.taojie.R;
import com.melnoro.taojie.views.WeiboShareView;

public class PopupWindowManager {
	private Activity mActivity;

	public PopupWindowManager(Activity activity) {
		this.mActivity = activity;
	}

	public void showWeiboShare() {
		PopupWindow bgPopupWindow = genBackGroundPopupWindow();
		View parent = getScreenParent();
		WeiboShareView weiboShareView = new WeiboShareView(mActivity);
		attchWeiboShareViewToParent(bgPopupWindow, parent, weiboShareView);
	}

	/**
	 * Works like the no-argument form, but first passes the tencent and sina request codes to the
	 * share view.
	 */
	public void showWeiboShare(int qqRequstCode, int sinaRequestCode) {
		PopupWindow bgPopupWindow = genBackGroundPopupWindow();
		View parent = getScreenParent();
		WeiboShareView weiboShareView = new WeiboShareView(mActivity);
		weiboShareView.setTencentRequestCode(qqRequstCode);
		weiboShareView.setSinaRequestCode(sinaRequestCode);
		attchWeiboShareViewToParent(bgPopupWindow, parent, weiboShareView);
	}

	private PopupWindow genBackGroundPopupWindow() {
		View parent = getScreenParent();
		View transView = new View(mActivity);
		transView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		PopupWindow bgPopupWindow = new PopupWindow(transView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		// Shown at once, before the content popup exists, so it sits beneath it.
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		return bgPopupWindow;
	}

	private View getScreenParent() {
		return mActivity.getWindow().getDecorView();
	}

	private void attchWeiboShareViewToParent(PopupWindow bgPopupWindow, View parent, WeiboShareView weiboShareView) {
		if (bgPopupWindow.isShowing()) {

			PopupWindow contentPopupWindow = new PopupWindow(weiboShareView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			weiboShareView.setPopupWindowForDismiss(bgPopupWindow, contentPopupWindow);
			contentPopupWindow.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
			contentPopupWindow.update();
		}
	}
}
