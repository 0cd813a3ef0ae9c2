/*
 * Shows one store post as a card. setData reads a JSON item's links, owner, counters, images and
 * description into fields and views, and onClick later acts on those stored values: it toggles
 * favor on a background thread, opens the comment screen, shows a report popup or opens the
 * owner's photo page. Images are handled apart from setData: mHandler maps one message code to
 * ajaxImages, which requests the owner icon and hands mImgArrays to the DynamicFrameView, and
 * another code to clearImageResource. setData must run before any click or image message, since
 * those read only what it stored.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.StoreCommentActivity;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.DynamicFrameView;
import com.melnoro.taojie.views.ReportPopupWindowView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeStoreDetailView extends BaseView {

	private ImageView mIconImageView;
	private TextView mNickNameTextView;
	private TextView mPublishTimeTextView;
	private ImageView mFavoriteImageView;
	private RelativeLayout mFavourContainer;
	private TextView mFavoriteNumTextView;
	
	private RelativeLayout mCommentContainer;
	private TextView mCommentNumTextView;
	
	private DynamicFrameView mDynamicFrameView;
	private TextView mDescTextView;
	
	private ImageView mReportImageView;
	
	/**
	 * Sub-objects and arrays of the last item passed to setData; mImgArrays is what ajaxImages
	 * later hands to the frame view.
	 */
	private JSONObject extObject,ownerObjet;
	private JSONArray links,mImgArrays;
	/**
	 * favors_num and isfavor come from ext_info in setData, then onClick changes them locally on
	 * each favor tap until the next setData.
	 */
	private int favors_num;
	/**
	 * Holds "C" only until setData replaces it with the owner's type, which is forwarded to
	 * MyPhotoActivity.
	 */
	private String type = "C";
	private String iconUrl,nick,user_no,timeLineHref;
	private boolean isfavor = false;
	
	//黑幕背景的PopupWindow，改变窗口透明度
	private PopupWindow bgPopupWindow;
	private PopupWindow mPopupWindow;
	
	/**
	 * Picked from the item's links by rel; favorHref is read by both favor runnables, and
	 * accuseHref and editHref go to the report popup.
	 */
	private String commentHref,favorHref,accuseHref,editHref;

	public String getCommentHref() {
		return commentHref;
	}

	/**
	 * Index passed to setData, kept for callers of this view.
	 */
	protected int mIndex = 0;

	public MeStoreDetailView(Context context) {
		super(context);
		setupViews();
	}

	public MeStoreDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Both constructors call this, so every view field is set once construction ends; four of the
	 * views use this as click listener, and onClick tells them apart by identity.
	 */
	private void setupViews() {
		
		setContentView(R.layout.me_storedetail_view);
		
		mIconImageView = (ImageView) mView.findViewById(R.id.user_icon);
		mIconImageView.setOnClickListener(this);
		mNickNameTextView = (TextView) mView.findViewById(R.id.nick_name);
		mPublishTimeTextView = (TextView) mView.findViewById(R.id.publish_time);
		mFavoriteImageView = (ImageView) mView.findViewById(R.id.favorite_img);
		mFavourContainer = (RelativeLayout) mView.findViewById(R.id.favorite_parent);
		mFavourContainer.setOnClickListener(this);
		mFavoriteNumTextView = (TextView) mView.findViewById(R.id.favorite_num);
		
		mCommentContainer = (RelativeLayout) mView.findViewById(R.id.comment_parent);
		mCommentContainer.setOnClickListener(this);
		mCommentNumTextView = (TextView) mView.findViewById(R.id.comment_num);

		mDescTextView = (TextView) findViewById(R.id.me_store_description);
		mDynamicFrameView = (DynamicFrameView) this
				.findViewById(R.id.me_dynamic_frame_view);

		mReportImageView = (ImageView) mView.findViewById(R.id.detail_report_imageView);
		mReportImageView.setOnClickListener(this);
	}
	
	/**
	 * 接收到外部调用传进来的json数据，然后视图马上响应设值
	 * 
	 * @param obj
	 * @param index
	 */
	public void setData(JSONObject obj, int index) {
		mIndex = index;
		links = JSONUtil.getJsonArrays(obj, "links");
		
		commentHref = JSONUtil.getHrefByRel(links, "comment");
		
		favorHref = JSONUtil.getHrefByRel(links, "favor");
		accuseHref = JSONUtil.getHrefByRel(links, "accuse");
		editHref = JSONUtil.getHrefByRel(links, "edit");
		ownerObjet = JSONUtil.getJsonObject(obj, "owner");
		//从ownerobject取出 owner信息
		timeLineHref = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(ownerObjet, "links"), "timeline");
		
		//owner相关信息
		type = JSONUtil.getString(ownerObjet, "type");
		// The src of the owner's image object; ajaxImages requests it for the icon and a tap on
		// the icon forwards it to MyPhotoActivity.
		iconUrl = JSONUtil.getString(JSONUtil.getJsonObject(ownerObjet, "image"), "src");
		user_no = JSONUtil.getString(ownerObjet, "user_no");
		nick = JSONUtil.getString(ownerObjet, "nick");
		
		// The publish time is written when ins_time exists; otherwise it is cleared, so a reused
		// view shows no earlier item's time.
		if(JSONUtil.hasKey(obj,"ins_time"))
		{
			int ins_time = JSONUtil.getInt(obj, "ins_time");
			String time = DateUtil.getDisplayTime(ins_time);
			mPublishTimeTextView.setText(time);
		}
		else
		{
			mPublishTimeTextView.setText("");
		}
		
		extObject = JSONUtil.getJsonObject(obj, "ext_info");
		// The comment count is shown as read, while the favor count is read as an int because
		// onClick adds or subtracts one.
		String comments_num = JSONUtil.getString(extObject, "comments_num");
		favors_num = JSONUtil.getInt(extObject, "favors_num");
		isfavor = JSONUtil.getBoolean(extObject, "is_favored");

		mImgArrays = JSONUtil.getJsonArrays(obj, "images");

		int imgLength = mImgArrays.length();

		// Caps the image count at three: 0 gives 0, 1 gives 1, 2 gives 2, and 5 gives 3.
		int n = 0;
		if (imgLength == 1) {
			n = 1;
		} else if (imgLength == 2) {
			n = 2;
		} else if (imgLength >= 3) {
			n = 3;
		}
		mImageCount = n;

		mNickNameTextView.setText(nick);
		mCommentNumTextView.setText(comments_num);
		mFavoriteNumTextView.setText(""+favors_num);

		if (isfavor) {
			mFavoriteImageView.setImageResource(R.drawable.detail_fav);
		} else {
			mFavoriteImageView.setImageResource(R.drawable.detail_unfav);
		}

		String description = JSONUtil.getString(obj, "description");

		// Hidden only when the text equals "null"; any other value, even an empty string, is
		// shown.
		if (description.equals("null")) {
			mDescTextView.setVisibility(View.GONE);
		} else {
			mDescTextView.setVisibility(View.VISIBLE);
			mDescTextView.setText(description);
		}
	}

	/**
	 * Passes the count straight to the frame view's adptByCount.
	 */
	public void setImageCount(int count) {
		mDynamicFrameView.adptByCount(count);
	}

	private void clearImageResource() {
		
		Drawable drawable = this.getResources().getDrawable(
				R.drawable.me_preset);
		mIconImageView.setImageDrawable(drawable);
		mDynamicFrameView.handleCommand(DynamicFrameView.CMD_READY);
	}

	/**
	 * Width is the screen width in dip minus 51, times the ratio, then turned into pixels and
	 * truncated; for a 360 dip screen and 0.75 this gives 309 * 0.75 = 231.75 dip before dip2px.
	 */
	public int getImageContainerHeight(float present) {

		int widthDip = DensityUtil.getScreenWidthDip() - 51;
		float heightDip = widthDip * present;

		float heightpx = DensityUtil.dip2px(heightDip);

		return (int) heightpx;
	}

	private int mImageCount;

	@Override
	public void onClick(View v) {

		// Favor taps are counted, then act only when logged in; icon, count and toast change at
		// once, without waiting for the request thread. Example: isfavor false and favors_num 4
		// start the favor request and show 5.
		if (v == mFavourContainer) 
		{
			StatService.onEvent(mContext, "FAVOR", "pass", 1);
			// 检测是否登陆
			if (UICore.getInstance().isLogin(mActivity)) {
				if (!isfavor) {
					new Thread(mFavoriteClickRun).start();
					mFavoriteImageView.setImageResource(R.drawable.detail_fav);
					favors_num = favors_num+1;
					Toast.makeText(mContext, "喜欢成功!", Toast.LENGTH_SHORT).show();
				} else {
					new Thread(mFavoriteClickCancel).start();
					mFavoriteImageView.setImageResource(R.drawable.detail_unfav);
					favors_num = favors_num-1;
					Toast.makeText(mContext, "取消喜欢成功!", Toast.LENGTH_SHORT).show();
				}
				// Flipped after the runnable is chosen, so the next tap sends the opposite
				// request.
				isfavor = isfavor ? false : true;
				mFavoriteNumTextView.setText(""+favors_num);
			}
		} 
		else if(v == mCommentContainer)
		{
			StatService.onEvent(mContext, "COMMENT", "pass", 1);
			Intent intent = new Intent();
			intent.setClass(mContext, StoreCommentActivity.class);
			intent.putExtra("commentHref", commentHref);
			mContext.startActivity(intent);
		} 
		else if(v == mReportImageView)
		{
			StatService.onEvent(mContext, "REPORT", "pass", 1);
			showReportPopupMenu();
		}
		else if(v == mIconImageView)
		{
			// Tapping one's own icon does nothing; any other owner opens MyPhotoActivity with the
			// owner fields setData stored.
			if(UICore.getInstance().isSelf(mContext,user_no))
			{
				// 本人不用跳转到其他人的相册
			}
			else
			{
				Intent i = new Intent();
				i.putExtra("timeline", timeLineHref);
				i.putExtra("nick", nick);
				i.putExtra("iconUrl", iconUrl);
				i.putExtra("type", type);
				i.putExtra("user_no", user_no);
				i.setClass(mContext, MyPhotoActivity.class);
				mContext.startActivity(i);
			}
		}
	}

	// 对单个元素进行点赞
	private Runnable mFavoriteClickRun = new Runnable() {
		// Runs on a new thread started by onClick, so the network call stays off the UI thread;
		// favorHref is read when the thread runs.
		public void run() {

			TApi.getInstance().storeDetailFavorite(favorHref);
		}
	};

	// 对单个元素取消点赞
	private Runnable mFavoriteClickCancel = new Runnable() {
		public void run() {

			TApi.getInstance().storeDetailFavoriteCancel(favorHref);
		}
	};
	
	private void showReportPopupMenu() 
	{
		// The activity's decor view anchors both popups at the center.
		View v = mActivity.getWindow().getDecorView();
        View transView = new View(mContext); 
        transView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));  
        transView.setBackgroundResource(R.color.transparent_bg);
		// A full-screen popup holding a view with the transparent_bg color is shown first; the
		// report popup opens on top of it only if it is showing.
		bgPopupWindow = new PopupWindow(transView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

		if(bgPopupWindow.isShowing()){
			ReportPopupWindowView windowView = new ReportPopupWindowView(mContext,user_no);
			mPopupWindow = new PopupWindow(windowView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			// The report view is given both windows, the accuse href and the edit href.
			windowView.setOnCancelClicked(bgPopupWindow,mPopupWindow);
			windowView.setAccuseHref(accuseHref);
			windowView.setEditHref(editHref,1);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 加载图片
	 */
	private void ajaxImages() {

		ajaxCornerImage(mIconImageView, iconUrl, 2);
		// The image array must be set before CMD_AJAX_IMAGE is sent, as the existing note says.
		mDynamicFrameView.setImageData(mImgArrays,false);
		// 必须把数据先装载好后再发命令才行
		mDynamicFrameView.handleCommand(DynamicFrameView.CMD_AJAX_IMAGE);
	}

	/**
	 * UI消息处理
	 */
	public Handler mHandler = new Handler() {
		// Code 47632 runs ajaxImages and 47633 runs clearImageResource; any other code is ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 47632:
				ajaxImages();
				break;
			case 47633:
				clearImageResource();
				break;
			}
		}
	};

}
