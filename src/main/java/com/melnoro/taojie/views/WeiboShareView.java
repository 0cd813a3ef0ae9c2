/*
 * Builds a share editor that prefills a text template from the current user, shows its character
 * count, and posts the text with a temporary image URL to the selected targets through
 * ShareManager. Construction starts the bind-info request at once. The callBack result sets both
 * the bound flags and the per-target selection flags. Clicking a bound icon flips its selection,
 * while clicking an unbound icon starts a bind. Send, cancel and bind clicks close the two popup
 * windows given to setPopupWindowForDismiss, but only once both have been set.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.ShareManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 分享界面
 * @ClassName: WeiboShareView 
 */
public class WeiboShareView extends BaseView implements ShareManager.OnSharesInfoCallBack{

	private EditText mEditText;
	private Button mCancelBtn;
	private Button mSendBtn;
	
	private ImageView mSinaImageView;
	private ImageView mTecentImageView;
	/**
	 * Bound flags are set only from the bind-info response; until it arrives both are false, so an
	 * icon click starts a bind instead of toggling.
	 */
	private boolean isTecentBind;
	private boolean isSinaBind ;
	private ShareManager mShareManager;
	private PopupWindow mBgPopupWindow;
	private PopupWindow mContentPopupWindow;
	private TextView mTextNum;

	public WeiboShareView(Context context) {
		super(context);
		setupViews();
	}

	public WeiboShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setupViews();
	}

	private void setupViews() {
		
		setContentView(R.layout.weibo_share_view);
		
		//获取焦点 .
		setFocusable(true);  
		
		mEditText = (EditText) findViewById(R.id.content);//内容
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mSendBtn = (Button) findViewById(R.id.send);
		mSinaImageView = (ImageView) findViewById(R.id.weibo_state);
		mTecentImageView = (ImageView) findViewById(R.id.tecent_state);
		mTextNum = (TextView) findViewById(R.id.text_watch);
		
		// The request runs during construction, so both selection flags stay false, and send is
		// refused, until callBack or a toggle sets them.
		mShareManager = new ShareManager(mActivity);
		mShareManager.setOnSharesInfoCallBack(this);
		mShareManager.ajaxSharesInfo();
		
		mCancelBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mSinaImageView.setOnClickListener(this);
		mTecentImageView.setOnClickListener(this);

		//模型
		setTextShareModel();
		
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the length of the whole text in chars on every edit; the count is only
				// displayed, never enforced.
				mTextNum.setText(s.length() + "");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}

	/**
	 * 设置摸板
	 */
	private void setTextShareModel() {
		
		UserInfo userInfo = UICore.getInstance().getUserInfo();
		
		// With no user info the text box stays empty and the counter is left unset.
		if (userInfo!=null) {
			
			String no = userInfo.getUser_no();
			
			// isSelf picks the first-person template for the user's own number and the nick-based
			// one otherwise.
			if(UICore.getInstance().isSelf(mContext, no)){
				//自己
				String txt = getShareMySelfText(userInfo);
				
				mEditText.setText(txt);
			}else {
				String txt = getShareOtherText(userInfo);
				
				mEditText.setText(txt);
			}
			
			// The text watcher is added only after this method runs, so the counter has to be
			// filled in here by hand.
			mTextNum.setText(mEditText.getText().toString().length() + "");
		}
	}

	/** 
	 * @Description : 别人
	 * @param userInfo
	 * @return 
	 */
	private String getShareOtherText(UserInfo userInfo) {
		
		// Appends the app-wide temporary share description; a null nick or description shows up as
		// the text null through string concatenation.
		String txt = "//给大家晒一张 "+
				userInfo.getNick()+"(街猫号: "+userInfo.getUser_no()+") 的购物分享图"+
				TApplication.getInstance().getTempSharesDescription()+
				" http://www.shop.example 在街猫,实时了解你爱逛的商场动态噢.";
		
		return txt;
	}
	
	
	/** 
	 * @Description : 自己
	 * @param userInfo
	 * @return 
	 */
	private String getShareMySelfText(UserInfo userInfo) {
		
		String txt = "//给大家晒一张我 (街猫号: "+userInfo.getUser_no()+") 的购物分享图"+
				TApplication.getInstance().getTempSharesDescription()+"http://www.shop.example 在街猫,实时了解你爱逛的商场动态噢.";
		
		return txt;
	}
	
	public void setPopupWindowForDismiss(PopupWindow bg,PopupWindow content) {
		mBgPopupWindow = bg;
		mContentPopupWindow = content;
	}
	
	private void popupDismiss(){
		// Closes nothing unless both windows have been set.
		if (mBgPopupWindow!=null&&mContentPopupWindow!=null) {
			mBgPopupWindow.dismiss();
			mContentPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			//取消按钮
			
			popupDismiss();
			break;
			
		case R.id.send:
			//发送按钮
			sendWeiboWithTempImageUrl();
			
			break;
			
		case R.id.weibo_state:
			// An unbound icon starts binding and closes the popups; a bound one only flips the
			// selection.
			if (!isSinaBind) {
				bindSinaWeibo();
				popupDismiss();
			}else {
				// Passing the current selection flips it: true shows the normal icon and clears
				// the flag, false shows the pressed icon and sets it.
				toggleSina(mSinaStae);
			}
			
			break;
		case R.id.tecent_state:
			if (!isTecentBind) {
				bindTecentWeibo();
				popupDismiss();
			}else {
				toggleTencent(mTencentState);
			}
			
			break;
		default:
			break;
		}
	
		super.onClick(v);
	}

	private void sendWeiboWithTempImageUrl() {
		
		// Text made only of whitespace counts as empty.
		if (mEditText.getText().toString().trim().length()==0) {
			UICore.getInstance().makeToast(mContext, "分享之前,总要写点什么吧.");
		} else if (!mSinaStae && !mTencentState) {
			UICore.getInstance().makeToast(mActivity, "请先绑定微博帐号再发布呀，亲");
		} else {

			String txt = mEditText.getText().toString ();
			String[] targets = getTargets();
			mShareManager.sendWeibo(txt, TApplication.getInstance().getTempSharesImageUrl(),targets);

			popupDismiss();
		}
	}
	
	/**腾讯*/
	protected void bindTecentWeibo() {
		// A request code of 0 means none was set, and 171 is then used.
		if (tencentRequestCode==0){
			mShareManager.bindTecentWeibo(171);
		} else{
			mShareManager.bindTecentWeibo(tencentRequestCode);
		}
	}
	
	/**sina*/
	protected void bindSinaWeibo() {
		// Same fallback as bindTecentWeibo, but 172 is used when no code was set.
		if (sinaRequestCode==0){
			mShareManager.bindSinaWeibo(172);
		}else{
			mShareManager.bindSinaWeibo(sinaRequestCode);
		}
	}
	
	@Override
	public void callBack(JSONObject obj) {
		
		HashMap<String,Boolean> info = mShareManager.getSharesBindInfo(obj);
		
		setWeiboBindState(info);
	}

	@Override
	public void onError(int code) {
		/**获取分享信息失败*/
		Log.e("shares info obtain fail",code+"");
		
		UICore.getInstance().makeToast(mActivity,"获取分享信息失败,请重新登陆再试!");
	}
	
	/**设置绑定状态*/
	private void setWeiboBindState(HashMap<String, Boolean> info) {
		
		// The map must hold both the qq and sina keys; a missing key unboxes null and throws.
		boolean qqInfo = info.get("qq");
		setTecentState(qqInfo);
		boolean sinaInfo = info.get("sina");
		setSinaState(sinaInfo);
	}

	//绑定状态和点击状态的切换
	/**腾讯*/
	private boolean mTencentState;
	/**
	 * A bound target shows the pressed icon and starts selected; an unbound one shows the normal
	 * icon and starts deselected.
	 */
	private void setTecentState(boolean isBind) {
		toggleTencent(!isBind);
		
		isTecentBind = isBind;
		mTencentState = isBind;
	}
	
	/*改变;记录状态*/
	private void toggleTencent(boolean highLightBefore) {
		//图标改变,
		if (highLightBefore) {
			mTecentImageView.setImageResource(R.drawable.tencent_state_normal);
		}else {
			mTecentImageView.setImageResource(R.drawable.tencent_state_pressed);
		}
		//高亮状态的改变
		mTencentState = !highLightBefore;
	}
	
	/**sina*/
	private boolean mSinaStae ;
	private void setSinaState(boolean isBind) {
		toggleSina(!isBind);
		
		isSinaBind = isBind;
		mSinaStae = isBind;
	}
	
	/*改变;记录状态*/
	private void toggleSina(boolean highLightBefore) {
		//图标改变,
		if (highLightBefore) {
			mSinaImageView.setImageResource(R.drawable.sina_state_normal);
		}else {
			mSinaImageView.setImageResource(R.drawable.sina_state_pressed);
		}
		
		//高亮状态的改变
		mSinaStae = !highLightBefore;
	}
	
	/**
	 * 0 means unset, and the bind methods then fall back to their fixed codes.
	 */
	private int tencentRequestCode = 0;
	private int sinaRequestCode = 0;
	
	public void setTencentRequestCode(int tencentRequestCode) {
		this.tencentRequestCode = tencentRequestCode;
	}
	
	public void setSinaRequestCode(int sinaRequestCode) {
		this.sinaRequestCode = sinaRequestCode;
	}

	/**
	 * 根据选定的状态,返回传递的参数.
	 * @return
	 */
	private String[] getTargets() {
		String[] targets ;
		
		// The only caller reaches this with at least one target selected; for example, sina false
		// and qq true gives {"qq"}.
		if (mSinaStae && mTencentState) {
			targets = new String[]{"sina","qq"};
		}else {
			if (!mSinaStae) {
				targets = new String[]{"qq"};
			} else {
				if (!mTencentState) {
					targets = new String[]{"sina"};
				}else {
					//那就是什么都没有嘛,空数组
					targets = new String[]{};
				}
			}
		}
		
		return targets;
	}

}
