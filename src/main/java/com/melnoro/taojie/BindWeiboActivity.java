/*
 * Lets the user link or unlink a Sina and a Tencent Weibo account through ShareManager and keeps
 * two button labels in step with the result. On start it asks ShareManager for the current share
 * info; the answer arrives in callBack, which replaces the bind map and repaints both buttons.
 * Tapping a button binds or unbinds depending on the matching flag. Binds finish in
 * onActivityResult and unbinds in a status-code callback, and both update the map, the flag and
 * the labels through setWeiboBindState.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.ShareManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 绑定微博页面
 * @ClassName: BindWeiboActivity
 */
public class BindWeiboActivity extends BaseActivity implements View.OnClickListener,ShareManager.OnSharesInfoCallBack{
	/**
	 * Request codes passed to ShareManager for the bind flows; onActivityResult switches on them,
	 * so the two must stay different.
	 */
	private final static int BIND_SINA_WEIBO = 0xff;
	private final static int BIND_TENCENT_WEIBO = 0xFF1;

	private ShareManager mShareManager;
	/**
	 * Bind state keyed by "qq" and "sina"; setWeiboBindState reads both keys, so every map stored
	 * here needs them.
	 */
	private HashMap<String, Boolean> bindInfo = new HashMap<String, Boolean>();
	private Boolean qqBind = false;
	private Boolean sinaBind = false;
	private TextView mBindSinaTextView;
	private TextView mBindTecentTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.bind_weibo_activity, true);
		mToptitleView.setTopTitle("绑定微博账号");
		mBindSinaTextView = (TextView) findViewById(R.id.bind_sina);
		mBindTecentTextView = (TextView) findViewById(R.id.bind_tecent);

		mBindSinaTextView.setOnClickListener(this);
		mBindTecentTextView.setOnClickListener(this);
		
		// Until the share info arrives, both accounts count as unbound.
		bindInfo.put("qq", qqBind);
		bindInfo.put("sina", sinaBind);
		mShareManager = new ShareManager(this);
		mShareManager.setOnSharesInfoCallBack(this);
		mShareManager.ajaxSharesInfo();
	}

	@Override
	public void onClick(View v) {
		// The cached flag picks the action: an unbound account starts a bind, a bound one an
		// unbind.
		if (v == mBindSinaTextView) {
			if (!sinaBind) {
				bindSinaWeibo();
			} else {
				unBindSinaWeibo();
			}
		} else if (v == mBindTecentTextView) {
			if (!qqBind) {
				bindTecentWeibo();
			} else {
				unBindTencentWeibo();
			}
		}

	}

	private void unBindSinaWeibo() {
		mShareManager.unBindSinaWeibo(new ShareManager.OnUnBindCallBack(){
			@Override
			public void unBindCallBack(int code) {
				// Any HTTP 2xx counts as success, e.g. 204; the flag is cleared only then, so a
				// failed unbind leaves the button showing the bound state.
				if(code >= 200 && code < 300){
					sinaBind = false;
					bindInfo.put("sina", false);
					setWeiboBindState(bindInfo);
					UICore.getInstance().makeToast(BindWeiboActivity.this, "解除绑定成功.");
				}else{
					UICore.getInstance().makeToast(BindWeiboActivity.this, "解除绑定失败.");
				}
			}
		});
	}

	private void unBindTencentWeibo() {
		mShareManager.unBindTecentWeibo(new ShareManager.OnUnBindCallBack(){
			@Override
			public void unBindCallBack(int code) {
				if(code >= 200 && code < 300){
					qqBind = false;
					bindInfo.put("qq", false);
					setWeiboBindState(bindInfo);
					UICore.getInstance().makeToast(BindWeiboActivity.this, "解除绑定成功.");
				}else{
					UICore.getInstance().makeToast(BindWeiboActivity.this, "解除绑定失败.");
				}
			}
		});
	}

	private void bindTecentWeibo() {
		mShareManager.bindTecentWeibo(BIND_TENCENT_WEIBO);
	}

	private void bindSinaWeibo() {
		mShareManager.bindSinaWeibo(BIND_SINA_WEIBO);
	}


	@Override
	public void callBack(JSONObject obj) {
		// The whole map is replaced by the one parsed from the server reply rather than merged.
		bindInfo = mShareManager.getSharesBindInfo(obj);
		setWeiboBindState(bindInfo);
	}

	/**
	 * Copies both flags out of the map, then sets each label and stores the flag as that view's
	 * tag.
	 */
	private void setWeiboBindState(HashMap<String, Boolean> info) {
		qqBind = info.get("qq");
		sinaBind= info.get("sina");
		if (qqBind) {
			mBindTecentTextView.setText(R.string.unbind_tecent_weibo);
		} else {
			mBindTecentTextView.setText(R.string.bind_tecent_weibo);
		}
		mBindTecentTextView.setTag(qqBind);

		if (sinaBind) {
			mBindSinaTextView.setText(R.string.unbind_sina_weibo);
		} else {
			mBindSinaTextView.setText(R.string.bind_sina_weibo);
		}
		mBindSinaTextView.setTag(sinaBind);
	}

	/**
	 * Failures of the share-info request are only logged; the buttons keep their last state.
	 */
	@Override
	public void onError(int code) {
		Log.e("weibobind", "error :" + code);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BIND_SINA_WEIBO:
			// Only RESULT_OK marks the account bound; a cancelled bind leaves the flag false.
			if(resultCode == RESULT_OK){
				sinaBind = true;
				bindInfo.put("sina", true);
				setWeiboBindState(bindInfo);
			}
			break;
		case BIND_TENCENT_WEIBO:
			if(resultCode == RESULT_OK){
				qqBind = true;
				bindInfo.put("qq", true);
				setWeiboBindState(bindInfo);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
