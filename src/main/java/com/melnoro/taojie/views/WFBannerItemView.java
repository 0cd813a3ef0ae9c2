/*
 * Renders one banner card from a JSON object: a wide background image, three item images, a title,
 * an intro and an address. setData pulls the fields out and starts the image loads. A one-time
 * layout listener then sizes the images from their measured widths. Tapping the card opens
 * DynamicActivity with the card's name and link href, which setData must have filled first.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.DynamicActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFBannerItemView extends BaseView {

	private FrameImageView frame1;
	private FrameImageView frame2;
	private FrameImageView frame3;
	private FrameImageView frame4;
	private TextView mTittleTextView;
	private TextView mTextView1;
	private TextView mTextView2;
	private JSONObject mJsonObject;
	private String mDynamicUrl, mName;

	public WFBannerItemView(Context context) {
		super(context);
		setupViews();
	}

	 public WFBannerItemView(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 setupViews();
	 }	

	private void setupViews(){
		setContentView(R.layout.wf_banner_item_view);
		frame1 = (FrameImageView) findViewById(R.id.frame1);
		frame2 = (FrameImageView) findViewById(R.id.frame2);
		frame3 = (FrameImageView) findViewById(R.id.frame3);
		frame4 = (FrameImageView) findViewById(R.id.frame4);
		mTittleTextView = (TextView) findViewById(R.id.wf_item_tittle_textView);	
		mTextView1 = (TextView) findViewById(R.id.text1);
		mTextView2 = (TextView) findViewById(R.id.text2);
		// size the frames once the first layout pass has measured them
		frame1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				autoAdpt();
				// Removed after its first call, so the sizing runs once and its own layout changes
				// do not trigger it again.
				frame1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		this.setOnClickListener(this);
	}
	
	public void setData(JSONObject obj, int position){
		mJsonObject = obj;
		String addr =  JSONUtil.getString(mJsonObject, "address");
		JSONArray items = JSONUtil.getJsonArrays(mJsonObject, "items");
		JSONObject bgObj = JSONUtil.getJsonObject(mJsonObject, "background");
		 JSONObject linkObj = JSONUtil.getJsonObject(mJsonObject, "link");
		 mDynamicUrl = JSONUtil.getString(linkObj, "href");
		 mName = JSONUtil.getString(mJsonObject, "name");
		String intro = JSONUtil.getString(mJsonObject, "intro");
		String url2 = null;
		String url3 = null;
		String url4 = null;
		JSONObject itemObj = null;
		// Only the first three items are used, and their src values go to frames 2, 3 and 4 in
		// order. With fewer items, the remaining frames get a null URL.
		for(int i=0; i<items.length(); i++){
			itemObj = JSONUtil.getJsonObjByIndex(items, i);
			if (i == 0) {
				url2 = JSONUtil.getString(itemObj, "src");
			}
			 if (i == 1) {
				 url3 = JSONUtil.getString(itemObj, "src");
			}
			 if (i == 2) {
				 url4 = JSONUtil.getString(itemObj, "src");
			}
		}
		// The background image is stretched to fill its frame, while the item images load with the
		// default scale.
		frame1.setData(JSONUtil.getString(bgObj, "src"));
		frame1.ajaxData(ImageView.ScaleType.FIT_XY);
		mTextView1.setText(intro);
		mTextView2.setText(addr);
		mTittleTextView.setText(mName);
		frame2.setData(url2);
		frame3.setData(url3);
		frame4.setData(url4);
		frame2.ajaxData();
		frame3.ajaxData();
		frame4.ajaxData();		
	}
	
	public void autoAdpt(){
		// The background height is about 3/7 of its width. A width of 700 gives 700 × 0.428571 =
		// 299.9997, which is truncated to 299.
		int bannerWidth = frame1.getMeasuredWidth();
    	// A width of 0 or 1 is treated as not yet measured, so that frame's size is left alone.
    	if (bannerWidth > 1) {
			 LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) frame1.getLayoutParams();
			  blp.height = (int) (bannerWidth * 0.428571f);
			  frame1.setLayoutParams(blp);
		}
		  // The three item frames are made square, all using the second frame's width.
		  int frameWidth = frame2.getMeasuredWidth();
		  if (frameWidth > 1) {
			  LinearLayout.LayoutParams flp2 = (LinearLayout.LayoutParams) frame2.getLayoutParams();
			  flp2.height = frameWidth;
			  frame2.setLayoutParams(flp2);
			  
			  LinearLayout.LayoutParams flp3 = (LinearLayout.LayoutParams) frame3.getLayoutParams();
			  flp3.height = frameWidth;
			  frame3.setLayoutParams(flp3);
			 
			  LinearLayout.LayoutParams flp4 = (LinearLayout.LayoutParams) frame4.getLayoutParams();
			  flp4.height = frameWidth;
			  frame4.setLayoutParams(flp4);
		  }
	}
   
	@Override
	public void onClick(View v) {
		// Name and URL are null until setData has run.
		Intent i = new Intent();
 		i.putExtra("dynamic_name", mName);
 		i.putExtra("dynamic_url", mDynamicUrl);
		mContext.startActivity(i.setClass(mContext, DynamicActivity.class));
	}
}
