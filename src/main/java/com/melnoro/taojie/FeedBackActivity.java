/*
 * Sends typed text as feedback and shows the server's reply. The title bar's submit button reads
 * the edit box: empty text shows a toast, and anything else goes to TApi.sendFeedBack with a fixed
 * client label. The reply arrives as a FEED_BACK_SUCCESS message to mImMsgDispatch, which logs
 * "id" and toasts "msg". The dispatcher is registered with the application's UI message handler in
 * onCreate and unregistered in onDestroy.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 意见反馈
 * */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mEditText;
	private ImMsgDispatch mImMsgDispatch =new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch(msg.what){
			case MsgDef.FEED_BACK_SUCCESS:
				JSONObject obj=(JSONObject)msg.obj;
				int id=JSONUtil.getInt(obj, "id");
				String message =JSONUtil.getString(obj, "msg");
				Log.d("feedback id",""+id);
				Toast.makeText(FeedBackActivity.this, message, 2000).show();
			}
			// Returns null for every message, including ones it does not handle.
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}

	private void setupViews() {
		setBodyContentView(R.layout.feedback_activity, true);
		mEditText=(EditText)findViewById(R.id.opinion_report_editText);
		mToptitleView.setTopTitle("意见反馈");
		mToptitleView.mPublishTextView.setText("提交");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.top_publish){
			String conent=mEditText.getText().toString();
			if(conent.length()==0){
				Toast.makeText(this, "反馈内容不能为空.", 2000).show();
			}else{
				TApi.getInstance().sendFeedBack("TaoJie(Android 4.0)", conent);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so no messages reach this activity after it is
		// destroyed.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
