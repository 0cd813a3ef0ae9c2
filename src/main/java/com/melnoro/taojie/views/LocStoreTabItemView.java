/*
 * Shows one nearby-store row: setData reads a JSON object into text, a follow label and up to four
 * image frames, and keeps the object. setAdapter must supply the adapter and row position before a
 * follow succeeds, because a follow result is written back into the adapter's JSONArray at that
 * position. Tapping the follow label while logged in sends an HTTP PUT on a new thread; a 2xx
 * reply is posted back to the UI thread, which flips the label and the stored JSON. Taps anywhere
 * else open the dynamic screen chosen from the links array. After the first layout pass, the four
 * frames are made square.
 */
package com.melnoro.taojie.views;

import android.content.Context;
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
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.utils.TextUtil;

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

public class LocStoreTabItemView extends BaseView {
	/**
	 * fitCount codes: 0 to 3 show one to four frames, 4 hides the whole image row, and any other
	 * value changes nothing.
	 */
	private final static int SINGLE_TYPE = 0;
	private final static int DOUBLE_TYPE = 1;
	private final static int TRIPLE_TYPE = 2;
	private final static int QUADRA_TYPE = 3;
	private final static int NONE_TYPE = 4;
	private TextView mNameTextView, mAddrTextView, mDescTextView, mFollowTextView;
	private FrameImageView mFrameImageView1, mFrameImageView2, mFrameImageView3, mFrameImageView4;
	private LinearLayout mLinearLayout;
	private ImageView mHeadImageView;
	private JSONObject mJSONObject, mPortrait;
	private JSONArray mLinks, mImages;
	private LocStoreTabView.TabAdapter mTabAdapter;
	private int mFrameWidth, mPosition;
	private String mName, mDescription, mType, mAddress, mFollowUrl;
	/**
	 * Mirrors the label and changes only in setFollowState; follow reads it to choose between
	 * follow and unfollow.
	 */
	private boolean mFollowing = false;

	public LocStoreTabItemView(Context context) {
		super(context);
		setupViews();
	}

	public LocStoreTabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.loc_store_tab_item_view);
		mHeadImageView = (ImageView) findViewById(R.id.tab_header);
		mNameTextView = (TextView) findViewById(R.id.tab_name);
		mAddrTextView = (TextView) findViewById(R.id.tab_addr);
		mDescTextView = (TextView) findViewById(R.id.tab_desc);
		mFollowTextView = (TextView) findViewById(R.id.tab_follow);
		mFrameImageView1 = (FrameImageView) findViewById(R.id.frame1);
		mFrameImageView2 = (FrameImageView) findViewById(R.id.frame2);
		mFrameImageView3 = (FrameImageView) findViewById(R.id.frame3);
		mFrameImageView4 = (FrameImageView) findViewById(R.id.frame4);
		mLinearLayout = (LinearLayout) findViewById(R.id.img_container);
		adptFrames();
		mFollowTextView.setOnClickListener(this);
		setOnClickListener(this);
	}

	/**
	 * The follow state and images are filled before the text, and the object is kept so that
	 * modifyJSONData can later update it in place.
	 */
	public void setData(JSONObject JSONObject) {
		mJSONObject = JSONObject;
		mName = JSONUtil.getString(JSONObject, "name");
		mDescription = JSONUtil.getString(JSONObject, "description");
		mAddress = JSONUtil.getString(JSONObject, "address");
		mType = JSONUtil.getString(JSONObject, "type");
		mLinks = JSONUtil.getJsonArrays(JSONObject, "links");
		mImages = JSONUtil.getJsonArrays(JSONObject, "images");
		mPortrait = JSONUtil.getJsonObject(JSONObject, "portrait");
		boolean isFollowing = JSONUtil.getBoolean(JSONObject, "following");
		setFollowState(isFollowing);
		fillImageElement();
		mNameTextView.setText(mName == null ? "" : mName);
		// Description and address are trimmed and filtered only for display; the visibility checks
		// below test the raw strings.
		mDescTextView.setText(mDescription == null ? "" : TextUtil.stringFilter(mDescription.trim()));
		mAddrTextView.setText(mAddress == null ? "" : TextUtil.stringFilter(mAddress.trim()));
		// A null address or an exact "" hides the address line, and any other value shows it; the
		// first VISIBLE is overwritten in both branches.
		if (mAddress != null) {
			mAddrTextView.setVisibility(View.VISIBLE);
			if (mAddress.equals("")) {
				mAddrTextView.setVisibility(View.GONE);
			} else {
				mAddrTextView.setVisibility(View.VISIBLE);
			}
		} else {
			mAddrTextView.setVisibility(View.GONE);
		}

		if (mDescription != null) {
			mDescTextView.setVisibility(View.VISIBLE);
			if (mDescription.equals("")) {
				mDescTextView.setVisibility(View.GONE);
			} else {
				mDescTextView.setVisibility(View.VISIBLE);
			}
		} else {
			mDescTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * These two values are read only by modifyJSONData, so they must match the adapter's array
	 * entry for this row.
	 */
	public void setAdapter(LocStoreTabView.TabAdapter tabAdapter, int position){
		mTabAdapter = tabAdapter;
		mPosition = position;
	}

	// Once laid out, make every frame as tall as it is wide.
	private void adptFrames() {
		// Frame 1's measured width becomes the height of all four frames; for example, a
		// 200px-wide frame 1 makes every frame 200px tall.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mFrameWidth = mFrameImageView1.getMeasuredWidth();
				Log.e("H", mFrameWidth + "");
				int h = mFrameImageView1.getMeasuredWidth();
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mFrameImageView1.getLayoutParams();
				lp1.height = h;
				mFrameImageView1.setLayoutParams(lp1);
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mFrameImageView2.getLayoutParams();
				lp2.height = h;
				mFrameImageView2.setLayoutParams(lp2);
				LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) mFrameImageView3.getLayoutParams();
				lp3.height = h;
				mFrameImageView3.setLayoutParams(lp3);
				LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) mFrameImageView4.getLayoutParams();
				lp4.height = h;
				mFrameImageView4.setLayoutParams(lp4);
				// The listener removes itself, so the resize runs once even though setLayoutParams
				// triggers further layout passes.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * The portrait loads with a corner radius of 3dp converted to pixels; an empty images array
	 * returns before any frame is touched.
	 */
	private void fillImageElement() {
		String headUrl = JSONUtil.getString(mPortrait, "src");
		ajaxCornerImage(mHeadImageView, headUrl, DensityUtil.dip2px(3.0f));
		if (mImages.length() == 0)
			return;
		// Only indices 0 to 3 are mapped to frames, so images after the fourth are ignored.
		for (int i = 0; i < mImages.length(); i++) {
			JSONObject imgJsonObject = JSONUtil.getJsonObjByIndex(mImages, i);
			String imgUrl = JSONUtil.getString(imgJsonObject, "src");
			if (i == 0)
				mFrameImageView1.setData(imgUrl);
			if (i == 1)
				mFrameImageView2.setData(imgUrl);
			if (i == 2)
				mFrameImageView3.setData(imgUrl);
			if (i == 3)
				mFrameImageView4.setData(imgUrl);
		}

		// In a new row with two images, frames 3 and 4 never receive a URL and become INVISIBLE,
		// keeping their space; frames that load successfully use FIT_XY.
		mFrameImageView1.ajaxData(View.INVISIBLE, View.VISIBLE, ImageView.ScaleType.FIT_XY);
		mFrameImageView2.ajaxData(View.INVISIBLE, View.VISIBLE, ImageView.ScaleType.FIT_XY);
		mFrameImageView3.ajaxData(View.INVISIBLE, View.VISIBLE, ImageView.ScaleType.FIT_XY);
		mFrameImageView4.ajaxData(View.INVISIBLE, View.VISIBLE, ImageView.ScaleType.FIT_XY);

	}

	@Override
	public void onClick(View v) {
		// The links are re-read on every tap, and the follow URL is stored in a field so the
		// background thread can read it.
		mFollowUrl = JSONUtil.getHrefByRel(mLinks, "follow");
		String dynamicUrl = JSONUtil.getHrefByRel(mLinks, "dynamic");
		String circleDynamicUrl = JSONUtil.getHrefByRel(mLinks, "circle_dynamic");
		switch (v.getId()) {
		case R.id.tab_follow:
			// No request is sent when isLogin returns false.
			if(UICore.getInstance().isLogin(mActivity)){
				new Thread(new Runnable() {
					public void run() {
						follow(mFollowUrl, mFollowing);
					}
				}).start();
			}
			break;
		default:
			// A "dynamic" link takes priority; otherwise "circle_dynamic" is used, with the
			// boolean argument switched to true, and both calls pass the current follow state and
			// URL.
			if (dynamicUrl != null) {
				UICore.getInstance().skipToDynamicActivity(mActivity, "loc_store", dynamicUrl, mName, false, mFollowing, mFollowUrl);
			} else {
				UICore.getInstance().skipToDynamicActivity(mActivity, "loc_store", circleDynamicUrl, mName, true, mFollowing, mFollowUrl);
			}
			break;
		}
		// super.onClick runs after both the follow and the navigation branches.
		super.onClick(v);
	}
	
	/**
	 * 关注附近的店或者商家或者用户
	 * 
	 * @param url
	 * @param following
	 */
	public void follow(String url, boolean following) {
		// The current state decides the direction. Following sends {"data":"-"} with CANCEL_FOLLOW_SUCCESS,
		// otherwise {"data":"+"} with FOLLOW_SUCCESS. The request blocks the calling thread, so onClick
		// runs it on its own thread and the result is posted back to the UI thread.
		HttpPut requst = new HttpPut(url);
		HttpClient client = new DefaultHttpClient();
		JSONObject object = new JSONObject();
		int msgDef = MsgDef.FOLLOW_SUCCESS;
		String data = "+";
		if (following) {
			data = "-";
			msgDef = MsgDef.CANCEL_FOLLOW_SUCCESS;
		}
		try {
			object.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("JSON", "JSON ERROR");
		}
		try {
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			requst.setEntity(entiy);
			// The session token is sent as a cookie named token.
			requst.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = client.execute(requst);
			// Only a 2xx reply whose body parses as JSON posts a result; other codes and all
			// exceptions are only printed, so the label and stored JSON stay unchanged.
			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				String resJson = EntityUtils.toString(response.getEntity());
				final JSONObject json = new JSONObject(resJson);
				final int msg = msgDef;
				// View.post runs the update on the UI thread, and msgDef is copied into a final
				// local so the anonymous Runnable can use it.
				post(new Runnable() {
					public void run() {
						handleMessage(msg, json);
					}
				});
			} else {
				System.out.println("error code:" + response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handleMessage(int msgDef, JSONObject json){
		// Any code other than FOLLOW_SUCCESS is treated as an unfollow.
		if(msgDef == MsgDef.FOLLOW_SUCCESS){
			UICore.getInstance().makeToast(mContext, "关注成功!");
			setFollowState(true);
			modifyJSONData("following", true);
		}else{
			UICore.getInstance().makeToast(mContext, "取消关注!");
			setFollowState(false);
			modifyJSONData("following", false);
		}
	}
	
	/**
	 * JSONArray.put with an index replaces the entry at mPosition, so rebinding this position
	 * later shows the updated following value.
	 */
	public void modifyJSONData(String key, boolean data){
		try {
			mJSONObject.put(key, data);
			mTabAdapter.getJSONArray().put(mPosition, mJSONObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A followed store shows no icon, while an unfollowed one shows the follow_plus drawable.
	 */
	private void setFollowState(boolean isFollowing){
		if(isFollowing){
			mFollowTextView.setText("已关注");
			mFollowTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mFollowing = true;
		}else{
			mFollowTextView.setText("关注");
			mFollowTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_plus, 0, 0, 0);
			mFollowing = false;
		}
	}
	
	/**
	 * Hidden frames use INVISIBLE rather than GONE, so the visible frames keep their size and
	 * position in the row.
	 */
	public void fitCount(int type){
		switch(type){
		case SINGLE_TYPE:
			mFrameImageView1.setVisibility(View.VISIBLE);
			mFrameImageView2.setVisibility(View.INVISIBLE);
			mFrameImageView3.setVisibility(View.INVISIBLE);
			mFrameImageView4.setVisibility(View.INVISIBLE);
			break;
		case DOUBLE_TYPE:
			mFrameImageView1.setVisibility(View.VISIBLE);
			mFrameImageView2.setVisibility(View.VISIBLE);
			mFrameImageView3.setVisibility(View.INVISIBLE);
			mFrameImageView4.setVisibility(View.INVISIBLE);
			break;
		case TRIPLE_TYPE:
			mFrameImageView1.setVisibility(View.VISIBLE);
			mFrameImageView2.setVisibility(View.VISIBLE);
			mFrameImageView3.setVisibility(View.VISIBLE);
			mFrameImageView4.setVisibility(View.INVISIBLE);
			break;
		case QUADRA_TYPE:
			mFrameImageView1.setVisibility(View.VISIBLE);
			mFrameImageView2.setVisibility(View.VISIBLE);
			mFrameImageView3.setVisibility(View.VISIBLE);
			mFrameImageView4.setVisibility(View.VISIBLE);
			break;
		case NONE_TYPE:
			mLinearLayout.setVisibility(View.GONE);
			break;
		}
	}
}
