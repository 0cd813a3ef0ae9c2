/*
 * Gives each subclass a shared screen frame. onCreate hides the window title, then builds an
 * AQuery helper, a Handler routed to handleMsg, the preferences store, an inflater and a base
 * layout with a title bar above a body container. Subclasses fill the body through
 * setBodyContentView and load remote images through the AQuery helper.
 */
package com.melnoro.taojie.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.R;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.views.BodyContainer;
import com.melnoro.taojie.views.ToptitleView;

public class BaseActivity extends Activity {

	private static final String SHARE_PARENCE_NAME = "Taojie";

	protected LayoutInflater mLayoutInflater;
	protected ToptitleView mToptitleView;
	private BodyContainer mBodyContainer;
	protected Handler hander;
	protected SharedPreferences sharePreferences;
	protected AQuery aq;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which setupViews calls next, because Android
		// rejects window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setupViews();
		
	}

	private void setupViews(){
		aq = new AQuery(this);
		// The handler is created on the thread running onCreate, so it uses that thread's looper
		// and handleMsg runs on the UI thread.
		hander = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				handleMsg(msg);
			}
		};
		sharePreferences = getSharedPreferences(SHARE_PARENCE_NAME,
				Context.MODE_PRIVATE);
		mLayoutInflater = LayoutInflater.from(this);
		// The frame layout is set here, so subclasses should add content with setBodyContentView.
		// Calling setContentView again would replace the title bar and the body.
		setContentView(R.layout.baseactivity);
		mToptitleView = (ToptitleView)findViewById(R.id.title);
		mBodyContainer = (BodyContainer)findViewById(R.id.content);
	}

	public void setBodyContentView(View childView , boolean showTitle){
		// This only hides the title: passing true never makes a hidden title visible again.
		if(!showTitle)
			mToptitleView.setVisibility(View.GONE);
		// Children are appended, so calling either overload twice stacks both views in the body.
		mBodyContainer.addView(childView);
	}
	
	public void setBodyContentView(int resid , boolean showTitle){
		if(!showTitle)
			mToptitleView.setVisibility(View.GONE);
		mBodyContainer.addView(convertView(resid));
	}
	
	private View convertView(int resid){
		// With a null parent, the layout_ attributes of the root element are not applied.
		return mLayoutInflater.inflate(resid, null);
	}
	
	public void  setTopTitle(int resid){
		mToptitleView.setTopTilte(resid);
	}
	
	public void setTopTitle(String title){
		mToptitleView.setTopTitle(title);
	}

	public void handleMsg(Message msg) {

	}
	
	public void ajaxImage(ImageView imageview ,String url){
		// The arguments turn the memory cache off and the file cache on, set no target width for
		// downsampling, and show R.drawable.test1 as the fallback.
		aq.id(imageview).image(url, false, true, 0, R.drawable.test1, new BitmapAjaxCallback() {
			
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				iv.setImageBitmap(bm);
				super.callback(url, iv, bm, status);
			}
		});
	}
	
	public void setMyTheme() {
		// The theme only affects views created afterwards, so this has to run before this class's
		// onCreate builds the frame.
		this.setTheme(R.style.actTranslucent);
	}
	
	public void ajaxCornerImage(ImageView imageview , String url, final int px){
		aq.id(imageview).image(url, false, true, 0, R.drawable.test1, new BitmapAjaxCallback() {
			
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				// Unlike ajaxImage, the default callback is not invoked here: the result of
				// cornerBitmap with px is set on the view directly.
				iv.setImageBitmap(ImageCacheUtil.cornerBitmap(bm, px));
			}
		});
	}

}
