/*
 * Lets the user edit a profile introduction, prefilled from the "intro" intent extra. On confirm,
 * non-blank text goes to one of two server calls, chosen by the cached user type. Type "B" updates
 * the store record through the link tagged "store". Any other type calls the temporary user-info
 * update with the current portrait and nick. The activity listens on the application-wide UI
 * message handler and closes itself when a TEMP_SUCCESS_MODIFTY message arrives.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.melnoro.taojie.api.NormalAPICallBack;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class IntroEditActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mIntroEditText;
	private String type;
	
	/**
	 * Registered in setupViews and removed in onDestroy, so it reacts only while this screen
	 * exists; all other message codes are ignored and it returns null.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.TEMP_SUCCESS_MODIFTY:
				finish();
				break;
			default:
				break;
			}
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.intro_edit, true);
		mIntroEditText = (EditText) findViewById(R.id.intro_edit);
		
		String intro = getIntent().getStringExtra("intro");
		mIntroEditText.setText(intro);
		
		type = UICore.getInstance().getUserInfo().getType();
		if(type.equals("B")){
			mToptitleView.setTopTitle("商家介绍");
		}else{
			mToptitleView.setTopTitle("个人介绍");
		}
		mToptitleView.mPublishTextView.setText("确认");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.top_publish){
			String intro = mIntroEditText.getText().toString();
			// Trimming rejects input made only of spaces as well, e.g. "   " has length 0 after
			// trim.
			if(intro==null || intro.trim().length()<=0){
				UICore.getInstance().makeToast(IntroEditActivity.this, "输入内容不能为空!!!");
			}else{
				String imgurl = UICore.getInstance().getUserInfo().getPortrait();
				String nick = UICore.getInstance().getUserInfo().getNick();
				
				if(type.equals("B")){
					modifyStoreIntro(intro);
				}else{
					TApi.getInstance().tempModifyUserInfo(imgurl, intro, nick);
				}
				
			}
		}
	}

	private void modifyStoreIntro(final String intro) {
		// The store URL is the href whose rel is "store" in the user's links array; only the intro
		// argument is non-null, and the other store fields are passed as null.
		String url = JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks()), "store");
		
		 TApi.getInstance().modifyStoreInfo(url, null, null,null,intro, null, 
				 new NormalAPICallBack(this, "修改介绍") {
			
			@Override
			public void handleCallBack(JSONObject obj) {
				UICore.getInstance().makeToast(IntroEditActivity.this, "修改成功");
				
			}
		});
	}
	

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
