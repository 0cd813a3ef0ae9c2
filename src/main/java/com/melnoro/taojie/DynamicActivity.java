/*
 * Shows a paged list of dynamic items loaded from the URL in the launching intent, with an
 * optional circle header above the list. onCreate reads the extras, and setupViews builds the list
 * and sends the first request. ajax replaces the list on each refresh, while ajaxNext appends to
 * the same mJsonArray by following the "next" link kept in mLinks. When the title bar's photo
 * button is shown, a tap passes login and follow checks before a share popup opens. A camera or
 * gallery result goes to MultiPhotoActivity, whose result opens a publish screen and closes this
 * one. Following a circle is a blocking PUT on a worker thread, with its outcome posted back to
 * the UI thread.
 */
package com.melnoro.taojie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.StoreDynamicAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.share.SharePopupMenuView;
import com.melnoro.taojie.share.SharePopupWindowView;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.utils.PopupWindowManager;
import com.melnoro.taojie.views.BrefCircleItemView;
import com.melnoro.taojie.views.DynamicFrameView;
import com.melnoro.taojie.views.StoreDynamicItemView;
import com.melnoro.taojie.views.XListView;
import com.melnoro.taojie.views.componet.TaoDialog;

import java.io.File;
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

/**
 * 动态界面,根据url获取店铺或者圈子的动态并展示
 * 
 * */
public class DynamicActivity extends BaseActivity implements AbsListView.OnScrollListener,XListView.IXListViewListener,View.OnClickListener{
	
	/**
	 * Set once in onCreate from the extras "dynamic_url", "dynamic_name" and "come_from".
	 */
	private String mDynamicUrl,mName,mComeFrom;
	private XListView mXListView;
	private StoreDynamicAdapter mStoreDynamicAdapter;
	/**
	 * Links of the latest page. Both refresh and load-more replace it, and onLoadMore reads its
	 * "next" href.
	 */
	private JSONArray mLinks;
	/**
	 * Items shown so far. ajax sets it to the first page's array, and ajaxNext puts each new item
	 * into that same array.
	 */
	private JSONArray mJsonArray;
	private BrefCircleItemView mBrefCircleItemView;
	/**
	 * Starts from the "is_following" extra and becomes true after a successful follow. It decides
	 * whether the photo button opens the share menu or the follow dialog.
	 */
	private boolean isCircleFollowing;
	/**
	 * A full-screen transparent backdrop and the share menu shown over it. Both are created anew
	 * on each showPopupMenu call.
	 */
	private PopupWindow mPopupWindow,bgPopupWindow;
	private SharePopupWindowView mSharePopupWindowView;
	/**
	 * These are request codes handled in onActivityResult alongside SharePopupMenuView's PHOTO_CAMERA
	 * and PHOTO_PICK. All of them must stay distinct from one another.
	 */
	public static final int FROM_PUBLISH=4,FROM_MULIPHOTO=8;
	/**
	 * On RESULT_OK, either weibo code opens the weibo share popup through PopupWindowManager.
	 */
	public static final int FROM_QQ_WEIBO=0xab,FROM_SINA_WEIBO=0xac;
	/**
	 * Passed to handleMessage when the PUT returns a non-2xx status. handleMessage treats every
	 * code other than 0x45 as failure.
	 */
	private static final int FOLLOW_FAIL = 0x99;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDynamicUrl =getIntent().getStringExtra("dynamic_url");
		mName=getIntent().getStringExtra("dynamic_name");
	    mComeFrom = getIntent().getStringExtra("come_from");
	    isCircleFollowing =getIntent().getBooleanExtra("is_following", false);//"是否已关注圈子,否的话点击一按钮提示未关注"
	    setupViews();
	}

	/**
	 * The circle header is added before the adapter is set and stays invisible until updateHeader
	 * either shows it or removes it.
	 */
	private void setupViews() {
		setBodyContentView(R.layout.dynamic_activity, true);
		setTopTitle(mName);
		mXListView=(XListView)findViewById(R.id.dynamic_xlist_view);
		mStoreDynamicAdapter=new StoreDynamicAdapter(this);
		mBrefCircleItemView=new BrefCircleItemView(this);
		mBrefCircleItemView.setVisibility(View.INVISIBLE);
		mXListView.addHeaderView(mBrefCircleItemView);
		mXListView.setAdapter(mStoreDynamicAdapter);
		mXListView.setOnScrollListener(this);
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		ajax(mDynamicUrl);
		isOpenCamera();
	}
	
	/**
	 *  
	 *	需要拍照且不是B类用户时,显示拍照按钮
	 */
	private void isOpenCamera() {
		UserInfo mUser =UICore.getInstance().getUserInfo();
		boolean isTakePhone =getIntent().getBooleanExtra("take_photo", false);
		// A null user still gets the button; onClick checks login later.
		if(isTakePhone){
			if(mUser==null){
				mToptitleView.showTakePhoto();
				mToptitleView.mTakePhotoImageView.setOnClickListener(this);
			}else {
				if(!mUser.getType().equals("B")){
					mToptitleView.showTakePhoto();
					mToptitleView.mTakePhotoImageView.setOnClickListener(this);
				}
			}
		}
	}
	
	/**
	 * 从服务器获取该动态的信息
	 * */
	public void ajax(String dynamicUrl) {
		// A 2xx response replaces the header, items and links. A network error only shows a toast,
		// and any other code keeps the previous data. In every case the progress view is hidden
		// and the refresh header stops.
		aq.ajax(dynamicUrl,JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				System.out.println("d code: "+ status.getCode());
				if(status.getCode()>=200&&status.getCode()<300){
					updateHeader(JSONUtil.getJsonObject(object, "brief_circle")); //更新圈子的信息
					JSONArray dynamicArray =JSONUtil.getJsonArrays(object, "items");
					// The adapter receives this same array object, so ajaxNext can append to it.
					mJsonArray=dynamicArray;
					mLinks=JSONUtil.getJsonArrays(object, "links");
					mStoreDynamicAdapter.setData(dynamicArray);
					mXListView.setVisibility(View.VISIBLE);
				}else if(status.getCode()==AjaxStatus.NETWORK_ERROR){
					UICore.getInstance().makeToast(DynamicActivity.this, "你的网络不给力...");
				}
				// Hidden on every outcome, so a failed first load does not leave the spinner
				// showing.
				findViewById(R.id.dynamic_progress).setVisibility(View.GONE);
				mXListView.stopRefresh();
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()).header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	/**
	 *  加载更多,到达底部
	 */
	public void ajaxNext(String url){
		// Relies on mJsonArray having been set by an earlier successful ajax call. On 2xx, each
		// new item is put into mJsonArray and the adapter is given the whole array again. On any
		// other code, a toast is shown and the footer stops.
		aq.ajax(url,JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200&&status.getCode()<300){
					JSONArray arrys=JSONUtil.getJsonArrays(object, "items");
					// Replaced so the next load-more follows this page's "next" link.
					mLinks=JSONUtil.getJsonArrays(object, "links");
					for(int i=0;i<arrys.length();i++){
			               JSONObject obj=JSONUtil.getJsonObjByIndex(arrys, i);
			               mJsonArray.put(obj);
			            }
					mStoreDynamicAdapter.setData(mJsonArray);
					mXListView.stopLoadMore(arrys);
				}else{
					UICore.getInstance().makeToast(getApplicationContext(), "无法获取数据");
					mXListView.stopLoadMore();
				}
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()).header("X-Screen", DensityUtil.getX_Screen()));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Set on every scroll callback and cleared only when scrolling goes idle.
		mStoreDynamicAdapter.isScrolling=true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, each visible StoreDynamicItemView without a tag gets the
		// image-loading command once. It is then tagged, so later idle events skip it.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			mStoreDynamicAdapter.isScrolling=false;
			int count=view.getChildCount();
			for(int i=0;i<count;i++){
				View itemView=view.getChildAt(i);
				if(itemView instanceof StoreDynamicItemView && itemView.getTag()==null){
					((StoreDynamicItemView)itemView).getDynamicFrame().handleCommand(DynamicFrameView.CMD_AJAX_IMAGE);
					itemView.setTag("tag"); //已经滑动过就要设置一个值当作已经滑动过的标签
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// Reloads the first page, so items appended by load-more are dropped.
		ajax(mDynamicUrl);
	}

	@Override
	public void onLoadMore() {
		String nextUrl=JSONUtil.getHrefByRel(mLinks, "next");
		ajaxNext(nextUrl);
	}
	
	/**
	 * 更新头部圈子的信息
	 * */
	private void  updateHeader(JSONObject obj){
		// If the response has no "brief_circle", the header is hidden and taken out of the list.
		if(obj!=null){
			mBrefCircleItemView.setData(obj);
			mBrefCircleItemView.setVisibility(View.VISIBLE);
		}else{
			mBrefCircleItemView.setVisibility(View.GONE);
			mXListView.removeHeaderView(mBrefCircleItemView);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the photo button is handled. A logged-in user who follows the circle gets the share
		// menu; otherwise the follow dialog is shown.
		if(v==mToptitleView.mTakePhotoImageView){
			 boolean isLoggedIn =UICore.getInstance().isLogin(DynamicActivity.this);//如果没有登陆,弹登陆Dialog
			 if(isLoggedIn){
				 if(isCircleFollowing){
					 showPopupMenu();
				 }else{
					 showFollowDialog(DynamicActivity.this);
				 }
			 }
		}
	}
	
	/**
	 * 显示popupMenu
	 */
	private void showPopupMenu(){
		// The backdrop is shown first, and the menu is built only if the backdrop is showing. Both
		// windows go to the menu's cancel button. Tapping the background view dismisses the menu,
		// then the backdrop once the menu is no longer showing.
		View parent=getWindow().getDecorView();
		View transView=new View(this);
		transView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow=new PopupWindow(transView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		if(bgPopupWindow.isShowing()){
			mSharePopupWindowView=new SharePopupWindowView(this);
			SharePopupMenuView sharePopupMenuView=(SharePopupMenuView)mSharePopupWindowView.findViewById(R.id.share_popup_menu_view);
			mPopupWindow=new PopupWindow(mSharePopupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			sharePopupMenuView.enableCancelBtn(bgPopupWindow,mPopupWindow);
			mSharePopupWindowView.findViewById(R.id.share_popup_bg_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getId()==R.id.share_popup_bg_view){
						mPopupWindow.dismiss();
						if(!mPopupWindow.isShowing()){
							bgPopupWindow.dismiss();
						}	
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera case reads publish.png from the publish directory, while the pick case takes
		// the Uri from the returned intent. Both lead to MultiPhotoActivity, whose OK result opens
		// the publish screen.
		switch (requestCode) {
		case SharePopupMenuView.PHOTO_CAMERA:
			if (resultCode == RESULT_OK) {
				File mFile = new File(ImageCacheUtil.getPublishFile(), "publish.png");
			    Uri mUri = Uri.fromFile(mFile);
			    openMultiPhoto(mUri);
			}
			break;

		case SharePopupMenuView.PHOTO_PICK:
			if(resultCode ==RESULT_OK){
				Uri mUri = data.getData();
				openMultiPhoto(mUri);
			}
			break;
		case FROM_MULIPHOTO:
			if(resultCode==RESULT_OK){
				openPublish(data);
			}
			break;
		case FROM_QQ_WEIBO:
			if(resultCode==RESULT_OK){
				PopupWindowManager mPopupWindowManager=new PopupWindowManager(DynamicActivity.this);
				mPopupWindowManager.showWeiboShare();
			}
			break;
		case FROM_SINA_WEIBO:
			if(resultCode==RESULT_OK){
				PopupWindowManager mPopupWindowManager=new PopupWindowManager(DynamicActivity.this);
				mPopupWindowManager.showWeiboShare();
			}
			break;
		default:
			break;
		}
		// Runs after the switch for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 跳转到多图界面
	 */
	private void openMultiPhoto(Uri mUri) {
		// Started with FROM_MULIPHOTO so that its result returns to openPublish.
		Intent intent =new Intent();
		intent.setClass(DynamicActivity.this,MultiPhotoActivity.class);
		intent.setData(mUri);
		startActivityForResult(intent,FROM_MULIPHOTO);
	}
	
	/**
	 * 跳转到发布界面
	 */
	private void openPublish(Intent data) {
		// Expects user info and the come_from extra to be present. It copies img1 to img3 from the
		// result into img1_url to img3_url. The circle list is hidden only when come_from is
		// "loc_store". Type "B" users go to PublishActivity and all others to PublishActivity2.
		UserInfo userInfo =UICore.getInstance().getUserInfo();
		Intent intent = new Intent();
		Bundle mBundle =data.getExtras(); 
		String img1_url=mBundle.getString("img1");
		String img2_url =mBundle.getString("img2");
		String img3_url =mBundle.getString("img3");
		intent.putExtra("img1_url", img1_url);
		intent.putExtra("img2_url", img2_url);
		intent.putExtra("img3_url", img3_url);
		if(mComeFrom.equals("loc_store")){
			intent.putExtra("show_circle_list", false);
		}else{
			intent.putExtra("show_circle_list", true);
		}
		intent.putExtra("bref_id", mBrefCircleItemView.getBrefId());
		if(userInfo.getType().equals("B")){
			intent.setClass(DynamicActivity.this,PublishActivity.class);
	    }else{
	    	intent.setClass(DynamicActivity.this,PublishActivity2.class);
	    }
		startActivityForResult(intent, FROM_PUBLISH);
		// This screen closes right after launching the publish screen.
		finish();
	}
	
	/**
	 * 提示是否关注的dialog
	 * @param activity
	 */
	public void showFollowDialog(final Activity activity){
		// Button index 0 is follow and 1 is cancel. The follow URL is read from the "follow_url"
		// extra when the button is pressed.
		new TaoDialog.Builder(activity).setTitle(R.string.exit).setMessage(R.string.circle_tip).setDialogButtons(new int[] {R.string.follow,R.string.cancel}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						final String mFollowUrl =getIntent().getStringExtra("follow_url");
						// isFollow false sends "+", which is the follow request. It runs off the UI
						// thread, as a network call must.
						new Thread(new Runnable() {
							@Override
							public void run() {
								follow(mFollowUrl,false);
							}
						}).start();
						dialog.dismiss();
						break;
					case 1:
						dialog.dismiss();
						break;
				}
			}
		}).show();
	}
	
	/**
	 * 关注圈子
	 */
	public void follow(String strUrl,boolean isFollow){
		// Sends a PUT whose JSON body is {"data":"+"} with the token cookie. For example, isFollow
		// false keeps sign "+" and msgDef 0x45, while true gives "-" and 0x46. A 2xx body is
		// parsed and passed on. A non-2xx status sends FOLLOW_FAIL, and exceptions are only
		// printed, so no toast appears. The call blocks, so it must run off the UI thread.
		HttpPut request= new HttpPut(strUrl);
		HttpClient client = new DefaultHttpClient();
		JSONObject data=new JSONObject();
		int msgDef= 0x45;
		String sign="+";
		if(isFollow){
			sign="-";
			msgDef=0x46;
		}
		try {
			data.put("data",sign);
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("JSON","JSON ERROR");
		}
		HttpResponse response;
		StringEntity requestEntity = null;
		try {
			requestEntity = new StringEntity(data.toString(),"utf-8");
			request.setEntity(requestEntity);
			request.addHeader("Cookie", "token="+UICore.getInstance().getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			response = client.execute(request);
			if(response.getStatusLine().getStatusCode()>=200&&response.getStatusLine().getStatusCode()<300){
				String strResult = EntityUtils.toString(response.getEntity());
				JSONObject obj=new JSONObject(strResult);
				handleMessage(msgDef,obj);
			}else{
				msgDef=FOLLOW_FAIL;
				handleMessage(msgDef,null);
				System.out.println("error code:"+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only code 0x45 shows the success toast and sets isCircleFollowing, so the next photo tap
	 * opens the share menu directly.
	 */
	private void handleMessage(final int def,JSONObject data){
		// follow runs off the UI thread, so the toast and the flag are set back on it.
		hander.post(new Runnable() {
			@Override
			public void run() {
				if(def==0x45){
					UICore.getInstance().makeToast(DynamicActivity.this, "关注成功!");
					isCircleFollowing=true;
				}else{
					UICore.getInstance().makeToast(DynamicActivity.this, "关注失败,请重新登录后再关注");
				}
			}
		});
	}

		
}
