/*
 * Renders one recommended store or circle card. setData reads the JSON fields, fills the texts,
 * loads the corner-rounded portrait and hands up to four image URLs to the FrameImageView slots.
 * Tapping the card opens its dynamic feed, while tapping the follow label sends a follow or
 * unfollow PUT on a background thread and posts the outcome back to the view. The owner drives
 * image loading through handleCommand, which queues CMD_READY or CMD_AJAX on mHandler so the slots
 * are prepared or fetched on that handler's thread.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendItemView extends BaseView {

	/**
	 * Message codes for handleCommand: CMD_READY makes every slot call standBy, and CMD_AJAX makes
	 * every slot call ajaxData.
	 */
	public static final int CMD_READY = 3313, CMD_AJAX = 3314;
	private ImageView mHeaderImageView;
	private FrameImageView mImageView1, mImageView2, mImageView3, mImageView4;

	private TextView mDescTextView, mAddrTextView, mNameTextView, mFollowTextView;

	private String mAddress, mType, mPortrait, mDescription, mName, mFollowUrl,mDynamicUrl;
	private JSONArray mLinks, mImages;
	/**
	 * Read when the follow label is tapped to choose between follow and unfollow. Only
	 * handleMessage changes it, after the server answers.
	 */
	private boolean mFollowing = false;

	public RecommendItemView(Context context) {
		super(context);
		setupViews();
	}

	public RecommendItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.recommend_item_view);
		mHeaderImageView = (ImageView) findViewById(R.id.header_image_view);
		mFollowTextView = (TextView) findViewById(R.id.recommend_follow);
		mImageView1 = (FrameImageView) findViewById(R.id.image1);
		mImageView2 = (FrameImageView) findViewById(R.id.image2);
		mImageView3 = (FrameImageView) findViewById(R.id.image3);
		mImageView4 = (FrameImageView) findViewById(R.id.image4);
		mDescTextView = (TextView) findViewById(R.id.desc_text_view);
		mAddrTextView = (TextView) findViewById(R.id.addr_text_view);
		mNameTextView = (TextView) findViewById(R.id.name_text_view);

		mFollowTextView.setOnClickListener(this);
		setOnClickListener(this);
		adptFrameImages();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommend_follow:
			if (UICore.getInstance().isLogin(mActivity)) {
				// The icon changes before the request is sent: a current follow gets the plus icon
				// back, and otherwise the icon is cleared.
				if (mFollowing) {
					mFollowTextView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.follow_plus, 0, 0, 0);
				} else {
					mFollowTextView.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
				}
				new Thread(new Runnable() {
					public void run() {
						follow(mFollowUrl, mFollowing);
					}
				}).start();
			}
			break;
		}

		// A click on the card itself, not on a child, opens its feed through the links stored by
		// setData.
		if (v == this) {
			SkipByRel(mLinks);
		}
		super.onClick(v);
	}

	private void SkipByRel(JSONArray links) {

		// The "dynamic" link wins over "circle_dynamic", and the title shown depends on which one
		// was found; with neither, nothing happens.
		String relStore = JSONUtil.getHrefByRel(links, "dynamic");
		String relCircle = JSONUtil.getHrefByRel(links, "circle_dynamic");
		if(relStore != null){
			UICore.getInstance().skipToDynamicActivity(mActivity,
					relStore, "精选商品", false);
		}
		else if(relCircle != null){
			UICore.getInstance().skipToDynamicActivity(mActivity,
					relCircle, "推荐商圈", false);
		}
	}

	public void setData(JSONObject data) {
		mAddress = JSONUtil.getString(data, "address");
		mType = JSONUtil.getString(data, "type");
		mPortrait = JSONUtil.getString(data, "portrait");
		mDescription = JSONUtil.getString(data, "description");
		mName = JSONUtil.getString(data, "name");

		mLinks = JSONUtil.getJsonArrays(data, "links");
		mImages = JSONUtil.getJsonArrays(data, "images");
		// This replaces the value read above with portrait.src.
		mPortrait = JSONUtil.getString(JSONUtil.getJsonObject(data, "portrait"), "src");

		mFollowUrl = JSONUtil.getHrefByRel(mLinks, "follow");

		mDescTextView.setText(mDescription);
		mAddrTextView.setText(mAddress);
		mNameTextView.setText(mName);
		ajaxCornerImage(mHeaderImageView, mPortrait, 5);
		dispatchUrl(mImages);
	}

	/**
	 * Only indexes 0 to 3 are used, so a fifth image onward is ignored. With fewer images, the
	 * remaining slots get no URL here.
	 */
	private void dispatchUrl(JSONArray images) {
		if (images != null) {
			for (int i = 0; i < images.length(); i++) {
				JSONObject obj = JSONUtil.getJsonObjByIndex(images, i);
				String url = JSONUtil.getString(obj, "src");
				if (i == 0) {
					mImageView1.setData(url);
				}
				if (i == 1) {
					mImageView2.setData(url);
				}
				if (i == 2) {
					mImageView3.setData(url);
				}
				if (i == 3) {
					mImageView4.setData(url);
				}
			}
		}
	}

	/**** 强制正方型 *****/
	private void adptFrameImages() {
		// Runs once after the first layout pass, when widths are known, and sets each slot's
		// height to its measured width; a slot measured 240 px wide gets a height of 240 px. The
		// listener removes itself so later layouts do not repeat this.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						adptSingleFrame(mImageView1);
						adptSingleFrame(mImageView2);
						adptSingleFrame(mImageView3);
						adptSingleFrame(mImageView4);
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
	}

	private void adptSingleFrame(View item) {
		int width = item.getMeasuredWidth();
		// Assumes each slot sits in a LinearLayout, since the cast would fail for any other
		// parent's layout params.
		LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) item.getLayoutParams();
		linear.height = width;
		item.setLayoutParams(linear);
	}

	private void standByImages() {
		mImageView1.standBy();
		mImageView2.standBy();
		mImageView3.standBy();
		mImageView4.standBy();
	}

	private void ajaxImages() {
		mImageView1.ajaxData();
		mImageView2.ajaxData();
		mImageView3.ajaxData();
		mImageView4.ajaxData();
	}

	/**
	 * Created with the default constructor, so it is bound to the looper of the thread that builds
	 * the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_READY: {
				standByImages();
				break;
			}
			case CMD_AJAX: {
				ajaxImages();
				break;
			}
			}
		};
	};

	public void handleCommand(int index) {
		mHandler.sendEmptyMessage(index);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void follow(String url, boolean following) {
		HttpPut request = new HttpPut(url);
		HttpClient client = new DefaultHttpClient();
		JSONObject obj = new JSONObject();
		String data = "+";
		// Body {"data":"-"} unfollows and "+" follows. The two codes pick the result handling.
		final int msgDef = following ? MsgDef.CANCEL_FOLLOW_SUCCESS: MsgDef.FOLLOW_SUCCESS;
		if (following) {
			data = "-";
		}
		try {
			obj.put("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("JSON", "JSON ERROR");
		}
		StringEntity entiy;
		try {
			entiy = new StringEntity(obj.toString(), "utf-8");
			request.setEntity(entiy);
			// The session token travels as a cookie. The body and header are only set if the UTF-8
			// encoding is accepted.
			request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			HttpResponse response = client.execute(request);
			// Any 2xx status counts as success. The body must parse as a JSON object; otherwise
			// the JSONException is printed and no message is shown.
			if (response.getStatusLine().getStatusCode() >= 200
					&& response.getStatusLine().getStatusCode() < 300) {
				String rt = EntityUtils.toString(response.getEntity());
				final JSONObject json = new JSONObject(rt);
				// The request runs on its own thread (see onClick); the result is shown on the UI
				// thread.
				post(new Runnable() {
					public void run() {
						handleMessage(msgDef, json);
					}
				});
			} else {
				System.out.println("error code:"
						+ response.getStatusLine().getStatusCode());
				// A 403 shows a toast and sends the user back to login. Other failure codes and
				// network errors are only printed.
				if (response.getStatusLine().getStatusCode() == 403) {
					post(new Runnable() {
						public void run() {
							UICore.getInstance().makeToast(mContext, "身份过期或无效,请重新登录");
							UICore.getInstance().skipToLoginActivity(mActivity);
						}
					});
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleMessage(int msgDef, JSONObject json) {

		// Only FOLLOW_SUCCESS counts as a follow. Any other code is treated as an unfollow and resets the
		// label.
		if (msgDef == MsgDef.FOLLOW_SUCCESS) {
			UICore.getInstance().makeToast(mContext, "关注成功!");
			mFollowTextView.setText("已关注");
			// This flag decides the direction of the next tap, so it only flips once the server
			// has confirmed.
			mFollowing = true;
		} else {
			UICore.getInstance().makeToast(mContext, "取消关注!");
			mFollowTextView.setText("关注");
			mFollowing = false;
		}
	}
}
