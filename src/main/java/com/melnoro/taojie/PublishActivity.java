/*
 * Builds the form for publishing a new listing, or for editing an existing one loaded from the
 * "edithref" URL. New listings come with one to three local image paths, which are shown as
 * resized previews. The price and category are picked on child screens started for a result.
 * onActivityResult stores their answers in price, sale_price and mCid, which the publish button
 * later copies into a JSON request. Whether the first image path is present decides between
 * publishStore for a new listing and editStore for an edit. An observer is registered with the
 * application's UI message handler in setupViews and removed in onDestroy.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.PublishShareView;
import com.melnoro.taojie.views.TSeekBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView mPublishImageView0;
	private ImageView mPublishImageView1;
	private ImageView mPublishImageView2;
	private EditText mDescripEditText;
	private EditText mBrandEditText;
	private EditText mLocationEditText;
	private TextView mPriceEditText;
	private TSeekBarView mTSeekBarView;
	private TextView mCatoreyTextView;
	private ViewGroup mStoreCatogeryParent;
	private LinearLayout mRightSideContainer;
	
	private PublishShareView mPublishShareView;
	private Uri uri;
	private String editUrl;
	
	private int mCid = -1;
	private String price = null;
	private String sale_price = null;
	/**
	 * Target size in pixels passed to BitmapAjaxCallback.getResizedImage for every preview image.
	 */
	private static final int target = 200;
	/**
	 * Request codes handled by onActivityResult. The price and category codes are started here;
	 * the two bind codes only change the share view's bind state.
	 */
	public static final int GOTO_PRICE_DESCRIPT = 0;
	public static final int GOTO_STORE_SECACTIVITY = 1;
	public static final int FROM_SINA_BIND = 2;
	public static final int FROM_TENCENT_BIND = 3;
	
	/**
	 * Local paths from the "img1_url" to "img3_url" extras. A non-null first path is what marks
	 * the form as a new listing when it is submitted.
	 */
	private String mPublishImagePath1 = null;
	private String mPublishImagePath2 = null;
	private String mPublishImagePath3 = null;
	private int fromtype;
	/**
	 * Registered for the activity's lifetime; it returns null for every message.
	 */
	private ImMsgDispatch mLocImMsgDispatch = new ImMsgDispatch() {
		
		@Override
		public Bundle handleImMsg(Message msg) {
			return null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}	
	
	private void setupViews() {
		editUrl = getIntent().getStringExtra("edithref");
		// Passed unchanged to editStore when an edit is saved.
		fromtype = getIntent().getIntExtra("fromtype", 0);
		
		setBodyContentView(R.layout.publish_actvity, true);
		setTopTitle(R.string.publish_baobei);
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);
			
		mPublishImageView0 = (ImageView) findViewById(R.id.publish_image);
		mPublishImageView1 = (ImageView) findViewById(R.id.publish_image2);
		mPublishImageView2 = (ImageView) findViewById(R.id.publish_image3);
		mRightSideContainer = (LinearLayout) findViewById(R.id.pulish_img_contaner1);
		
		mDescripEditText = (EditText) findViewById(R.id.store_description);
		mPriceEditText = (TextView) findViewById(R.id.price_editText);
		
		mTSeekBarView = (TSeekBarView) findViewById(R.id.seek_bar);
		mBrandEditText = (EditText) findViewById(R.id.brand_editeText);
		mLocationEditText = (EditText) findViewById(R.id.location_EditText);
		mPublishShareView = (PublishShareView) findViewById(R.id.publish_share);
		
		
		//default location
		if(UICore.getInstance().getUserInfo().getStoreAddress() != null){
			mLocationEditText.setText(UICore.getInstance().getUserInfo().getStoreAddress());
			mLocationEditText.setEnabled(false);
		}
		
		mCatoreyTextView = (TextView) findViewById(R.id.store_catogery_name);
		mPriceEditText.setOnClickListener(this);
		//加载下载的图片内容。
		if(uri != null) {
		      Bitmap bitmap = ImageCacheUtil.compressBitmapByOptions(this, uri);
		      mPublishImageView0.setImageBitmap(bitmap);
		}
		
		// Edit mode hides the share options and fills the form once the listing's JSON arrives.
		if(editUrl != null) {
			mPublishShareView.setVisibility(View.GONE);
			ajaxStore(editUrl);
		}
		mStoreCatogeryParent = (ViewGroup) findViewById(R.id.store_catogery_parent);
		mStoreCatogeryParent.setOnClickListener(this);

		
		loadMultiPhoto();
		
		TApplication.getInstance().getUIMsgHandler().registerObserver(mLocImMsgDispatch);
	}
	
	/**
	 * 	 加载1-3张图片
	 */
	private void loadMultiPhoto() {
		// The number of non-null paths decides how many previews are shown and how showPhotosCount
		// arranges the views.
		Intent intent = getIntent();
		mPublishImagePath1 = intent.getStringExtra("img1_url");
		mPublishImagePath2 = intent.getStringExtra("img2_url");
		mPublishImagePath3 = intent.getStringExtra("img3_url");
		if(mPublishImagePath1 != null) {
			//加载3个图片
			if(mPublishImagePath1 != null && mPublishImagePath2 != null
					&& mPublishImagePath3 != null) {
	  			Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);	
	  			Bitmap bm1 = BitmapAjaxCallback.getResizedImage(mPublishImagePath2, null, target, false, 0);
	  			Bitmap bm2 = BitmapAjaxCallback.getResizedImage(mPublishImagePath3, null, target, false, 0);	  			
	  			
	  			mPublishImageView0.setImageBitmap(bm0);
	  			mPublishImageView1.setImageBitmap(bm1);
	  			mPublishImageView2.setImageBitmap(bm2);
	  			showPhotosCount(3);
			}
			//加载2个图片
			if(mPublishImagePath3 == null) {
				showPhotosCount(2);
				Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);	
	  			Bitmap bm1 = BitmapAjaxCallback.getResizedImage(mPublishImagePath2, null, target, false, 0);
	  			
	  			mPublishImageView0.setImageBitmap(bm0);
	  			mPublishImageView1.setImageBitmap(bm1);
			}
			//加载1个图片
			if(mPublishImagePath2 == null && mPublishImagePath3 == null) {
				showPhotosCount(1);
				Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);	
	  			
	  			mPublishImageView0.setImageBitmap(bm0);
			}

		}
		
	}

	
	/**
	 * Lays out the preview views for a photo count. Any value other than 1 or 2, such as 3 or 0,
	 * leaves the layout as inflated.
	 */
	private void showPhotosCount(int count) {
		// 5dp converted to pixels, used as the gap around the preview images.
		int padding = DensityUtil.dip2px(5);
		switch (count) {
		case 1:
			mPublishImageView0.setPadding(padding, padding, padding, padding);
			mRightSideContainer.setVisibility(View.GONE);
			break;
		case 2:
			mPublishImageView2.setVisibility(View.GONE);
			// With two photos, the second view takes the whole right column and gets no left
			// padding, so it sits flush beside the first.
			mPublishImageView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			mPublishImageView1.setPadding(0, padding, padding, padding);
			break;
		default:
			break;
		}
		
	}
	
	
	private void ajaxStore(String edithref) {
		// The request is asynchronous; init runs on the response. On a null response the form
		// stays empty and no error is shown.
		aq.ajax(edithref, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, final JSONObject object,
					AjaxStatus status) {
				if(object != null) {
					PublishActivity.this.init(object);
					 super.callback(url, object, status);
				}
			}		
		});
	}

	/**
	 * Fills the form from a listing's JSON. It also sets the shared price and sale_price fields,
	 * so saving without opening the price screen sends the loaded values back.
	 */
	private void init(JSONObject object) {
		String type = JSONUtil.getString(object, "type");
		String location = JSONUtil.getString(object, "location");
		String brand = JSONUtil.getString(object, "brand");
		price = JSONUtil.getString(object, "price");
		sale_price = JSONUtil.getString(object, "sale_price");
		String description = JSONUtil.getString(object, "description");
		JSONArray mImgArrays = JSONUtil.getJsonArrays(object, "images");
		
		showPhotosCount(mImgArrays.length());
		String src ;
		// Index 0 and 1 go to their own views, and any later index goes to the third view. With
		// four images, the fourth would replace the third.
		for(int i = 0; i < mImgArrays.length(); i++) {
			src = JSONUtil.getString(JSONUtil.getJsonObject(JSONUtil.getJsonObjByIndex(mImgArrays, i),
					"thumbnail"), "src");
			if(i == 0) {
				ajaxImage(mPublishImageView0,src);
			}else if(i == 1){
				ajaxImage(mPublishImageView1,src);
			}else{
				ajaxImage(mPublishImageView2,src);
			}
			
		}
		
		if(!JSONUtil.isNull(location)) {
			mLocationEditText.setText(location);
		}
		if(!JSONUtil.isNull(description)) {
			mDescripEditText.setText(description);
		}
		if(!JSONUtil.isNull(brand)) {
			mBrandEditText.setText(brand);
		}
		// Example: sale_price "80" and price "100" display as "现价:80/原价:100". With no sale price,
		// only the price is shown.
		if(!JSONUtil.isNull(sale_price)&!JSONUtil.isNull(price)) {
			String price_edit = "现价:" + sale_price + "/原价:" + price;
			mPriceEditText.setText(price_edit);
		}else { 
			if(!JSONUtil.isNull(price)) {
				mPriceEditText.setText(price);
			}
		}
		
		// Sets the type selector from the server's type value. That selector supplies both the
		// type sent on save and the type handed to PriceDesActivity.
		mTSeekBarView.init(type);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GOTO_PRICE_DESCRIPT:
			if(resultCode == RESULT_OK) {
				price = data.getStringExtra("price");
				// Null when PriceDesActivity returned no sale price, which it does for every type
				// except 2. In that case only the price is displayed.
				sale_price = data.getStringExtra("sale_price");
				String price_edit;
				if(sale_price != null) {
					//设置两个价格
					price_edit = "现价:" + sale_price + "/原价:" + price;
				}else {
					price_edit = "" +price;
				}
				mPriceEditText.setText(price_edit);
			}
			break;
			
		case GOTO_STORE_SECACTIVITY:
			if(resultCode == RESULT_OK) {
				String parentName = data.getStringExtra("parentName");
				String childName = data.getStringExtra("childName");
				// -1 when absent, and the submit code then leaves the category out of the request.
				mCid = data.getIntExtra("cid", -1);
				
				String catoreyName = parentName +"/"+ childName;
				mCatoreyTextView.setText(catoreyName);
			}
			break;
		case FROM_SINA_BIND:
			if(resultCode == RESULT_OK) {
				mPublishShareView.setSinaBindState(true);
			}else {
				mPublishShareView.setSinaBindState(false);
			}
			break;
		case FROM_TENCENT_BIND:
			if(resultCode == RESULT_OK) {
				mPublishShareView.setTencentBindState(true);
			}else {
				mPublishShareView.setTencentBindState(false);
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.store_catogery_parent:
			 //goto select catorey
			Intent categoryIntent = new Intent();
			 categoryIntent.setClass(this, StoreFCatActivity.class);
			 startActivityForResult(categoryIntent, GOTO_STORE_SECACTIVITY);
			break;
		case R.id.price_editText: 
			 //gotoPriceDescriptActivity
			Intent intent = new Intent();
			// The selected type tells PriceDesActivity whether to show and check a sale price. The
			// current values prefill its fields.
			intent.putExtra("type", mTSeekBarView.getSelectType());//传递所选类型
			intent.putExtra("price", price);
			intent.putExtra("sale_price", sale_price);
			intent.setClass(this, PriceDesActivity.class);
			startActivityForResult(intent, GOTO_PRICE_DESCRIPT);
			break;
			
		case R.id.top_publish: 
			//publish detail
			
	
			if(mDescripEditText.getText().length() > 140) {
				UICore.getInstance().makeToast(this, "描述的长度不能大于140个字符!");
				return;
			}
			
	 	    if(mPublishImagePath1 != null) {//发布新淘接宝宝贝
	 	    	JSONObject obj = new JSONObject();
	 			try {
	 				obj.put("type", mTSeekBarView.getType());
	 				// Every new listing is sent with the fixed city_id "ot".
	 				obj.put("city_id", "ot");
	 				obj.put("description", mDescripEditText.getText().toString());
	 				obj.put("targets", mPublishShareView.getWeiboSyncTargets());
	 				
	 				if(price != null && price.length() > 0){
	 					obj.put("price", price);
	 				}
	 				
	 				// A new listing sends sale_price whenever it is non-null, even if empty, while
	 				// price is sent only when it is non-empty.
	 				if(sale_price != null) {
	 					obj.put("sale_price", sale_price);
	 				}
	 				
	 				obj.put("brand", mBrandEditText.getText().toString());
	 				obj.put("location", mLocationEditText.getText().toString());
	 			
	 				if(mCid != -1){
	 					obj.put("category",  mCid);
	 				}
	 				
	 			} catch (JSONException e) {
	 				e.printStackTrace();
	 			}
	 			
	 			TApi.getInstance().publishStore(mPublishImagePath1, mPublishImagePath2, mPublishImagePath3, obj , null);
	 			// RESULT_OK is set only on this publish path, so the caller sees no OK result
	 			// after an edit.
	 			setResult(RESULT_OK);
	 		}else {//保存修改后宝贝
	 			JSONObject obj = new JSONObject();
	 			try {
	 				obj.put("type", mTSeekBarView.getType());
	 				obj.put("description", mDescripEditText.getText().toString());
	 				if(price != null & !JSONUtil.isNull(price)){
	 					obj.put("price", price);
	 				}
	 				if(sale_price != null & !JSONUtil.isNull(sale_price)){
	 					obj.put("sale_price", sale_price);
	 				}
	 				obj.put("brand", mBrandEditText.getText().toString());
	 				obj.put("location", mLocationEditText.getText().toString());
	 				if(mCid != -1){
	 					obj.put("category", mCid);
	 				}
	 				// The edit request takes the JSON as a string plus the caller's fromtype. A
	 				// JSONException skips this request, but the screen still closes.
	 				String data = obj.toString();
	 				TApi.getInstance().editStore(editUrl, data , fromtype);
	 			} catch (JSONException e) {
	 				e.printStackTrace();
	 			}
	 		}
 			// Closes the screen as soon as the request has been handed to TApi, without waiting
 			// for its result.
 			finish();
			break;
		 }
	}
	 
	

	@Override
	protected void onDestroy() {
		// Removes the observer registered in setupViews, so the application-wide handler stops
		// holding this activity once it is destroyed.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mLocImMsgDispatch);
		super.onDestroy();
	}
}
