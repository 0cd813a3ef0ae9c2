/*
 * Profile edit screen. Fields are filled from shared preferences, plus mobile and address from the
 * stored store JSON for users of type "B". For "B" users the top button submits through
 * modifyStoreInfo, whose callback saves the new values into UserInfo and posts
 * STORE_INFO_MODIFY_SUCCESS. Other users go through tempModifyUserInfo, and the screen closes when
 * the UI handler delivers TEMP_SUCCESS_MODIFTY to the observer. The observer is registered in
 * setupViews and removed in onDestroy.
 */
package com.melnoro.taojie;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.api.NormalAPICallBack;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MePersonalEditActivity extends BaseActivity implements View.OnClickListener{
	
	private String mType;
	private ImageView mHeaderImageView;
	private EditText mNickEditText,mIntroEditText, mCallEditText, mAddrEditText;
	private TextView mNumTextView;
	
	/**
	 * Only TEMP_SUCCESS_MODIFTY has an effect here, closing the screen. Every message returns
	 * null.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.TEMP_SUCCESS_MODIFTY:
				MePersonalEditActivity.this.finish();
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

	private void setupViews() 
	{
		setBodyContentView(R.layout.me_info_detail_view, true);
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setText("修改");
		mToptitleView.mPublishTextView.setOnClickListener(this);
		mHeaderImageView = (ImageView)findViewById(R.id.me_detail_header_imageView);
		mNickEditText = (EditText)findViewById(R.id.me_detail_name);
		mNumTextView = (TextView)findViewById(R.id.me_detail_id);
		mIntroEditText = (EditText)findViewById(R.id.me_detail_introduce);
		mCallEditText = (EditText)findViewById(R.id.me_detail_call);
		mAddrEditText = (EditText)findViewById(R.id.me_detail_address);
		
		// Needs non-null user info. mType is read once and decides both the layout choice below
		// and the submit path in onClick.
		mType = UICore.getInstance().getUserInfo().getType();
		if(mType.equals("B"))
		{
			setTopTitle("店铺资料");
			JSONObject storeObj = JSONUtil.createJSONObject(UICore.getInstance().getUserInfo().getStore());
			mCallEditText.setText(JSONUtil.getString(storeObj, "mobile"));
			mAddrEditText.setText(JSONUtil.getString(storeObj, "address"));
		}else{
			setTopTitle("个人资料");
			// Non-"B" users never see these fields, and onClick never reads them on that path.
			mCallEditText.setVisibility(View.GONE);
			mAddrEditText.setVisibility(View.GONE);
		}
		loadData();
		TApplication.getInstance().getUIMsgHandler()
		.registerObserver(mImMsgDispatch);

	}
	

	
	public void loadData()
	{
		// Missing keys come back as null. A null user_no shows as the text "null" after the label,
		// because of string concatenation.
		final SharedPreferences sp =  sharePreferences;
		final String nick = sp.getString("nick", null);
		final String num = sp.getString("user_no", null);
		final String url = sp.getString("portrait", null);
		final String intr = sp.getString("intro", null);
		mNickEditText.setText(nick);
		mNumTextView.setText("淘街号 : " + num);
		// The corner radius is 2dp converted to pixels.
		ajaxCornerImage(mHeaderImageView, url, DensityUtil.dip2px(2.0F));
		mIntroEditText.setText(intr);
	}

	@Override
	public void onClick(View v) 
	{
		if(v == mToptitleView.mPublishTextView)
		{
			if(mType.equals("B"))
			{
				JSONArray linkArray = JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks());
				// The store update goes to the "store" link in the user's links array.
				String url = JSONUtil.getHrefByRel(linkArray, "store");
				// Captured as final so the callback saves exactly the values that were sent.
				final String intro = mIntroEditText.getText().toString();
				final String nick = mNickEditText.getText().toString();
				final String addr = mAddrEditText.getText().toString();
				final String mobile = mCallEditText.getText().toString();
				
				NormalAPICallBack cb = new NormalAPICallBack(this,"修改资料") {
					@Override
					public void handleCallBack(JSONObject obj) {
						updateStoreInfo(intro, nick, addr, mobile);
						TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.STORE_INFO_MODIFY_SUCCESS);
						UICore.getInstance().makeToast(MePersonalEditActivity.this, "资料修改成功");
					}
				};
				
				TApi.getInstance().modifyStoreInfo(url, null, addr, mobile, intro, nick, cb);
			}else{
				// The current portrait URL is sent unchanged. This screen only edits intro and
				// nick for these users.
				String imgurl = UICore.getInstance().getUserInfo().getPortrait();
				String intro = mIntroEditText.getText().toString();
				String nick = mNickEditText.getText().toString();
				TApi.getInstance().tempModifyUserInfo(imgurl, intro, nick);
			}
		}
	}
	
	/**
	 * Merges address and mobile into the saved store JSON, sets intro and nick, and saves the user
	 * info. If a put fails, the error is logged and the save still runs with whatever was merged.
	 */
	private void updateStoreInfo(String intro,String nick,String addr,String mobile)
	{
		JSONObject storeObj = JSONUtil.createJSONObject(UICore.getInstance().getUserInfo().getStore());
		UserInfo info = UICore.getInstance().getUserInfo();
		try {
			storeObj.put("address", addr);
			storeObj.put("mobile", mobile);
		} catch (JSONException e) {
			Log.e("updateStoreInfo", "fail");
			e.printStackTrace();
		}
		info.setIntro(intro);
		info.setNick(nick);
		info.setStore(storeObj.toString());
		UICore.getInstance().saveUserInfo(info);
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
