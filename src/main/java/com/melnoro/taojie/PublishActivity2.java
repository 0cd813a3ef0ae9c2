/*
 * Screen for publishing a new item or editing an existing one, driven by intent extras. Setup
 * reads the extras and shows up to three local photo thumbnails. It then fetches the circle list
 * from the "publish" link among the application's home links. That response starts the edit fetch
 * when "edithref" is present, so edit data is applied only after the circle rows exist. The
 * publish button sends a new share through TApi.publishStore when a first image path arrived, and
 * otherwise posts the edited text fields to the edit URL through TApi.editStore.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.CircleListAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CircleListItemView;
import com.melnoro.taojie.views.LinearLayoutForListView;
import com.melnoro.taojie.views.PublishHeaderView;
import com.melnoro.taojie.views.PublishLocationView;
import com.melnoro.taojie.views.PublishShareView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity2 extends BaseActivity implements View.OnClickListener{
	public static final int FROM_SINA_BIND = 2;//绑定新浪请求码
	public static final int FROM_TENCENT_BIND = 3;//绑定腾讯请求码
	private PublishHeaderView headerView;
	private LinearLayoutForListView circleList;

	private CircleListAdapter circleListAdapter;
	private boolean isShowCircle;//是否显示圈子列表

	private String editUrl;//编辑宝贝的时候  接口地址

	private PublishLocationView mPublishLocationView;
	private PublishShareView mPublishShareView;

	/**
	 * Registered with the application's UI message handler in setupViews and unregistered in
	 * onDestroy; the same instance must be used for both so that the removal matches the
	 * registration.
	 */
	private ImMsgDispatch mLocImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			}
			return null;
		}
	};
	
	/**
	 * Local image paths from the img1_url, img2_url and img3_url extras. A non-null first path
	 * marks this as a new publish rather than an edit, both in loadMultiPhoto and in onClick.
	 */
	private String mPublishImagePath1 = null ;
	private String mPublishImagePath2 = null ;
	private String mPublishImagePath3 = null ;
	/**
	 * Passed unchanged to TApi.editStore when the edit branch of onClick runs.
	 */
	private int fromtype;//标识号
	private String briefId;//宝贝HTTP地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	/**
	 * Extras are read first because later steps depend on them: isShowCircleList reads
	 * show_circle_list, loadMultiPhoto reads the image paths, and the circle-list callback reads
	 * the edit URL and brief id. circleList must be found before isShowCircleList runs, because
	 * that method may hide it.
	 */
	private void setupViews() {
		editUrl=getIntent().getStringExtra("edithref");
		fromtype=getIntent().getIntExtra("fromtype", 0);
		briefId=getIntent().getStringExtra("bref_id");
		setBodyContentView(R.layout.publish_actvity2, true);
		headerView = (PublishHeaderView)this.findViewById(R.id.publish_header_view);

		setTopTitle(R.string.publish_baobei);
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);

		mPublishLocationView = (PublishLocationView)this.findViewById(R.id.publish_location);
		mPublishShareView = (PublishShareView)this.findViewById(R.id.publish_share);
		circleListAdapter = new CircleListAdapter(this);
		circleList = (LinearLayoutForListView) findViewById(R.id.circle_list);
		isShowCircleList();
		loadMultiPhoto();
		

		//客户端获取圈子列表, 先通过接口获取publish服务地址
		JSONArray arrays = TApplication.getInstance().getmHomeFirstLinks();
		String publishUrl = JSONUtil.getHrefByRel(arrays, "publish");
		ajaxCircleList(publishUrl);
		
		TApplication.getInstance().getUIMsgHandler().registerObserver(mLocImMsgDispatch);
	}


	/***
	 *  在编辑宝贝 跳到此界面的时候  如果分享和圈子列表都是默认选择的 则不显示
	 *
	 */

	private void isShowCircleList() {
		// Defaults to true, so a caller that omits the extra sees the circle list and its share
		// label.
		isShowCircle = getIntent().getBooleanExtra("show_circle_list", true);
		if(!isShowCircle){
			circleList.setVisibility(View.GONE);
			findViewById(R.id.share_text).setVisibility(View.GONE);
		}
		
	}
	//获取圈子列表
	private void ajaxCircleList(String url) {
		// The session token is sent as a "token" cookie. A null response changes nothing: the
		// circle section stays as inflated, and neither the edit fetch nor the preselection runs.
		aq.ajax(url, JSONObject.class,new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				if(object != null){
					JSONArray arrays = JSONUtil.getJsonArrays(object, "circle_follows");
					//宝贝圈子为0的时候不显示
					if(arrays.length() == 0 ){
						headerView.shareText.setVisibility(View.GONE);
						circleList.setVisibility(View.GONE);
					}else{
						circleListAdapter.setData(arrays);
						circleList.setAdapter(circleListAdapter);
					}
					// The edit fetch starts only here, after the adapter has been set, so that
					// defaultCircleCheck in init can find the circle rows. The share panel is
					// hidden while editing.
					if(editUrl != null){
						mPublishShareView.setVisibility(View.GONE);
						ajaxStore(editUrl);
					}
					// A missing or empty bref_id skips the preselection.
					if(briefId != null && !briefId.equals("")){
						defaultCircleCheck(briefId);
					}
				}
			}
			
		}.cookie("token", UICore.getInstance().getToken()));
	}

	private void ajaxStore(String edithref){
		aq.ajax(edithref, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null response skips both init and the base callback.
				if(object != null){
					init(object);
					super.callback(url, object, status);
				}
			}

		});
	}

	/**
	 * Fills the form from the edit response. The thumbnail layout is sized by the image count, and
	 * each image's thumbnail src is loaded into a slot. The circle is then preselected and the
	 * text fields are filled, each only when JSONUtil.isNull does not report its value as null.
	 */
	private void init(JSONObject object){
		String  circleId		= JSONUtil.getString(object, "circle_id");
		String 	brand			= JSONUtil.getString(object, "brand");
		String 	price			= JSONUtil.getString(object, "price");
		String 	description		= JSONUtil.getString(object, "description");
		JSONArray mImgArrays	= JSONUtil.getJsonArrays(object, "images");
		showPhotosCount(mImgArrays.length());
		for(int i=0;i<mImgArrays.length();i++){
			JSONObject Obj = JSONUtil.getJsonObjByIndex(mImgArrays, i);
			JSONObject mImgObject = JSONUtil.getJsonObject(Obj, "thumbnail");
			String src = JSONUtil.getString(mImgObject, "src");
			// Indexes 0 and 1 map to the first two views, and every later index loads into the
			// third view. For example, with four images both the third and the fourth go to
			// mPublishImageView2.
			if(i == 0){
				ajaxImage(headerView.mPublishImageView0,src);
			}else if(i == 1 ){
				ajaxImage(headerView.mPublishImageView1,src);
			}else{
				ajaxImage(headerView.mPublishImageView2,src);
			}
		}
		if(!JSONUtil.isNull(circleId)){
			defaultCircleCheck(circleId);
		}
		if(!JSONUtil.isNull(description)){
			headerView.mDescriptEditText.setText(description);
		}
		if(!JSONUtil.isNull(brand)){
			headerView.mBrandEditText.setText(brand);
		}
		if(!JSONUtil.isNull(price)){
			headerView.mPriceEditText.setText(price);
		}
	}
	//修改默认选中的宝贝圈子
	private void defaultCircleCheck(String id) {
		// Walks circleList's child rows up to the adapter count and compares each RadioButton's
		// tag, cast to String, with id. Only the first match is checked. With no circles the
		// adapter was never set, and nothing is checked.
		int count = circleList.getAdapter() == null ? 0 : circleList.getAdapter().getCount();
		for(int i=0;i<count;i++){
			CircleListItemView itemView = (CircleListItemView) circleList.getChildAt(i);
			RadioButton rBtn = itemView.getCircleCheck();
			if(((String)rBtn.getTag()).equals(id)){
				rBtn.setChecked(true);
				return;
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_publish:
			// A 141-character description shows a toast and returns before finish, so the user
			// stays on the form; a description of exactly 140 characters passes.
			if(headerView.mDescriptEditText.getText().length() > 140 ){
				UICore.getInstance().makeToast(this, "描述的长度不能大于140个字符!");
				return;
			}
			// A first image path means a new publish. The request carries type SHARE, city_id
			// "sz", the text fields, the circle and location chosen in the adapter, the share
			// targets and the position, and is sent with up to three image paths. A JSONException
			// is only printed, and the request still goes out with the fields put so far.
			if(mPublishImagePath1 != null ){
				JSONObject obj = new JSONObject();
				try {
					obj.put("type", "SHARE");
					obj.put("city_id", "sz");
					obj.put("description", headerView.mDescriptEditText.getText().toString());
					obj.put("price", headerView.mPriceEditText.getText().toString());
					obj.put("brand", headerView.mBrandEditText.getText().toString());
					obj.put("circle_id",circleListAdapter.getCircleId());
					obj.put("location", circleListAdapter.getLocation());
					obj.put("targets", mPublishShareView.getWeiboSyncTargets());
					obj.put("position", mPublishLocationView.getPublishPosition());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				TApi.getInstance().publishStore(mPublishImagePath1, mPublishImagePath2, mPublishImagePath3, obj,null);
				// RESULT_OK is set only on this branch; the edit branch finishes without setting a
				// result.
				setResult(RESULT_OK);
			}else{
				// Without a first image path, only description, price and brand are sent as a JSON
				// string to editUrl, together with fromtype.
				JSONObject obj = new JSONObject();
				try {
					obj.put("description", headerView.mDescriptEditText.getText().toString());
					obj.put("price", headerView.mPriceEditText.getText().toString());
					obj.put("brand", headerView.mBrandEditText.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = obj.toString();
				TApi.getInstance().editStore(editUrl, data, fromtype);
			}
			// Both branches close the screen right after starting the request, without waiting for
			// its result.
			finish();
			break;
		default:
			break;
		}
	}
	
	

	/**
	 * 获取圈子页面获取到的路径
	 * 获取图片的绝对路径
	 * */
	
	private static final int target = 200;
	/**
	 * Shows a thumbnail for each image path, resized by getResizedImage with target 200, and
	 * adjusts the slots through showPhotosCount. Nothing is shown when img1_url is absent, which
	 * is the edit case, where init loads server thumbnails instead.
	 */
	private void loadMultiPhoto() {
		Intent i = getIntent();
		mPublishImagePath1 = i.getStringExtra("img1_url");
		mPublishImagePath2 = i.getStringExtra("img2_url");
		mPublishImagePath3 = i.getStringExtra("img3_url");
		if(mPublishImagePath1 != null ){
			// All three paths present: three thumbnails and the three-slot layout.
			if(mPublishImagePath1 != null && mPublishImagePath2 != null && mPublishImagePath3 != null ){
				Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);
				Bitmap bm1= BitmapAjaxCallback.getResizedImage(mPublishImagePath2, null, target, false, 0);
				Bitmap bm2 = BitmapAjaxCallback.getResizedImage(mPublishImagePath3, null, target, false, 0);
				headerView.mPublishImageView0.setImageBitmap(bm0);
				headerView.mPublishImageView1.setImageBitmap(bm1);
				headerView.mPublishImageView2.setImageBitmap(bm2);
				showPhotosCount(3);
			}
			// A missing third path applies the two-slot layout and loads the first two paths.
			if(mPublishImagePath3 == null){
				showPhotosCount(2);
				Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);
				Bitmap bm1= BitmapAjaxCallback.getResizedImage(mPublishImagePath2, null, target, false, 0);
				headerView.mPublishImageView0.setImageBitmap(bm0);
				headerView.mPublishImageView1.setImageBitmap(bm1);
			}
			// With both later paths missing, the one-slot layout is applied last.
			if(mPublishImagePath2 == null && mPublishImagePath3 == null)
				{
				showPhotosCount(1);
				Bitmap bm0 = BitmapAjaxCallback.getResizedImage(mPublishImagePath1, null, target, false, 0);
				headerView.mPublishImageView0.setImageBitmap(bm0);
				}
	     }
		
	}
	
	//适配1,2,3张图片的显示
	private void showPhotosCount(int count){
		// 5 dp is converted to pixels for the current density. Count 1 pads the first image and
		// hides the right-hand container. Count 2 hides the third view and stretches the second to
		// fill its parent. Count 3, and any other count, leaves the layout as inflated.
		int padding = DensityUtil.dip2px(5);
		switch (count) {
		case 1:
			headerView.mPublishImageView0.setPadding(padding, padding, padding, padding);
			headerView.mRightSideContainer.setVisibility(View.GONE);
			break;
		case 2:
			headerView.mPublishImageView2.setVisibility(View.GONE);
			headerView.mPublishImageView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			headerView.mPublishImageView1.setPadding(0, padding, padding, padding);
			break;
		case 3:
			break;
		}
		
	}
	
	private ArrayList<String> getImgArrs(){
		ArrayList<String> res = new ArrayList<String>();
		res.add(mPublishImagePath1);
		if(mPublishImagePath2 != null)
			res.add(mPublishImagePath2);
		if(mPublishImagePath3 != null)
			res.add(mPublishImagePath3);
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Location edits put the returned "modified_addr" on the location view. The two bind codes
		// mark the matching share target as bound on RESULT_OK and as unbound on any other result.
		// The base handler runs afterwards for every request code.
		switch (requestCode) {
		// 位置
		case LocationEditActivity.FROM_LOCATION_EDIT: {
			if (resultCode == RESULT_OK) {
				String addr = data.getStringExtra("modified_addr");
				mPublishLocationView.setAddr(addr);
			}
		}
			break;
		// 新浪
		case PublishActivity2.FROM_SINA_BIND:
			if(resultCode == RESULT_OK){
				mPublishShareView.setSinaBindState(true);
			}else{
				mPublishShareView.setSinaBindState(false);
			}
			break;
		// 腾讯
		case PublishActivity2.FROM_TENCENT_BIND:
			if(resultCode == RESULT_OK){
				mPublishShareView.setTencentBindState(true);
			}else{
				mPublishShareView.setTencentBindState(false);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The location view's resources are released after the base teardown has run.
		mPublishLocationView.releaseResource();
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mLocImMsgDispatch);
	}	
}
