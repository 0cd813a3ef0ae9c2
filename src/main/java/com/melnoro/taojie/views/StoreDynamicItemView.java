/*
 * Fills one store post item from its JSON: images, description, owner icon and nick, post time,
 * comment and favorite counts, and favorite state. setData stores the links that the click
 * handlers use later, so it has to run before clicks are handled. Favoriting changes the icon,
 * count and flag at once and sends the request on a new thread without waiting for its result. The
 * report icon opens a dimmed background popup plus a report popup, then saves this post's first
 * image and description in TApplication for sharing.
 */
package com.melnoro.taojie.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnoro.taojie.R;
import com.melnoro.taojie.StoreCommentActivity;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.utils.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDynamicItemView extends BaseView {
	private DynamicFrameView mDynamicFrameView;
	private TextView mDescTextView, mPublishTimeTextView, mNickTextView,
			mCommentNumTextView, mFavoriteNumTextView;
	/**
	 * Filled by setData from the post's links, its owner links and its owner fields.
	 */
	private String accuseHref, editHref, timeLineHref, mDes, nick, iconUrl;
	private JSONArray imgArray, links;
	private JSONObject extObject, mJsonObject, ownerObjet, storeObject;
	private ImageView mFavoriteImageView, mIconImageView;
	private String commentHref, favorHref, user_no;
	/**
	 * Local copies of the favorite state and count; invokeFavour changes them without reading them
	 * back from the server.
	 */
	private boolean isfavor;
	private int comments_num, favors_num;
	/**
	 * Public and set by setData to the caller's index.
	 */
	public int mIndex;
	private PopupWindow mPopupWindow;// 举报弹出框
	private PopupWindow bgPopupWindow;
	private Context mPopupContext;

	public StoreDynamicItemView(Context context) {
		super(context);
		setupViews();
	}

	public StoreDynamicItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public void setupViews() {
		setContentView(R.layout.store_dynamic_item_view);
		mDynamicFrameView = (DynamicFrameView) findViewById(R.id.dynamic_frame_view);
		mDescTextView = (TextView) findViewById(R.id.store_intro_textview);
		mIconImageView = (ImageView) findViewById(R.id.user_icon);
		mPublishTimeTextView = (TextView) findViewById(R.id.publish_time);
		mNickTextView = (TextView) findViewById(R.id.nick_name);
		mCommentNumTextView = (TextView) findViewById(R.id.comment_num);
		mFavoriteNumTextView = (TextView) findViewById(R.id.favorite_num);
		mFavoriteImageView = (ImageView) findViewById(R.id.favorite_img);

		findViewById(R.id.favorite_parent).setOnClickListener(this);
		findViewById(R.id.comment_parent).setOnClickListener(this);
		findViewById(R.id.accuse_image).setOnClickListener(this);
		mIconImageView.setOnClickListener(this);

	}

	public void setData(JSONObject obj, int index) {
		this.mJsonObject = obj;
		this.mIndex = index;
		imgArray = JSONUtil.getJsonArrays(obj, "images");
		mDynamicFrameView.setImageData(imgArray, false);

		mDes = JSONUtil.getString(obj, "description");
		// Only the literal text "null" hides the description; any other value, empty text
		// included, is shown through TextUtil.stringFilter.
		if (mDes.equals("null")) {
			mDescTextView.setVisibility(View.GONE);
		} else {
			mDescTextView.setVisibility(View.VISIBLE);
			mDescTextView.setText(TextUtil.stringFilter(mDes));
		}
		links = JSONUtil.getJsonArrays(obj, "links");

		commentHref = JSONUtil.getHrefByRel(links, "comment");
		favorHref = JSONUtil.getHrefByRel(links, "favor");
		accuseHref = JSONUtil.getHrefByRel(links, "accuse");
		editHref = JSONUtil.getHrefByRel(links, "edit");
		ownerObjet = JSONUtil.getJsonObject(obj, "owner");
		storeObject = JSONUtil.getJsonObject(obj, "store");
		// The timeline link comes from the owner's own links array, not the post's.
		JSONArray array = JSONUtil.getJsonArrays(ownerObjet, "links");
		timeLineHref = JSONUtil.getHrefByRel(array, "timeline");

		JSONObject iconJsonObject = JSONUtil
				.getJsonObject(ownerObjet, "image");
		iconUrl = JSONUtil.getString(iconJsonObject, "src");
		// The icon gets a 3dp corner radius, converted to pixels for this screen.
		ajaxCornerImage(mIconImageView, iconUrl, DensityUtil.dip2px(3.0F));

		user_no = JSONUtil.getString(ownerObjet, "user_no");
		nick = JSONUtil.getString(ownerObjet, "nick");
		JSONUtil.getString(ownerObjet, "type");
		mNickTextView.setText(nick);
		int ins_time = JSONUtil.getInt(obj, "ins_time");
		String time = DateUtil.getDisplayTime(ins_time);
		mPublishTimeTextView.setText(time);

		extObject = JSONUtil.getJsonObject(obj, "ext_info");
		comments_num = JSONUtil.getInt(extObject, "comments_num");
		favors_num = JSONUtil.getInt(extObject, "favors_num");
		isfavor = JSONUtil.getBoolean(extObject, "is_favored");
		// Concatenation with "" turns the int counts into text for setText.
		mCommentNumTextView.setText("" + comments_num);
		mFavoriteNumTextView.setText("" + favors_num);
		if (isfavor) {
			mFavoriteImageView.setImageResource(R.drawable.detail_fav);
		} else {
			mFavoriteImageView.setImageResource(R.drawable.detail_unfav);
		}

	}

	public DynamicFrameView getDynamicFrame() {
		return mDynamicFrameView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.user_icon:
				invokeTimeLine();
				break;
			case R.id.favorite_parent:
				invokeFavour();
				break;
			case R.id.comment_parent:
				invokeComment();
				break;
			case R.id.accuse_image:
				invokeAccuse();
				break;
			default:
				break;
		}
		// Called after the switch, so BaseView's handler also runs for each click, including ids
		// not handled here.
		super.onClick(v);
	}

	private void invokeFavour() {
		// The statistics event is sent before the login check, so it is counted even when isLogin
		// returns false and nothing else changes.
		StatService.onEvent(mContext, "FAVOR", "pass", 1);// 喜欢图片的click事件
		if (UICore.getInstance().isLogin(mActivity)) {
			if (!isfavor) {
				// The UI, the count and the success toast change right away whatever the request
				// returns; for example, favors_num 5 shows 6 at once.
				new Thread(mFavoriteClickRun).start();
				mFavoriteImageView.setImageResource(R.drawable.detail_fav);
				favors_num++;
				Toast.makeText(mContext, "喜欢成功!", Toast.LENGTH_SHORT).show();
			} else {
				new Thread(mFavoriteClickCancel).start();
				mFavoriteImageView.setImageResource(R.drawable.detail_unfav);
				favors_num--;
				Toast.makeText(mContext, "取消喜欢成功!", Toast.LENGTH_SHORT).show();
			}
			// Flips the flag after both branches so the next click takes the other branch.
			isfavor = isfavor ? false : true;
			mFavoriteNumTextView.setText("" + favors_num);
		}
	}

	private void invokeComment() {
		StatService.onEvent(mContext, "COMMENT", "pass", 1);// 评论点击的数量
		Intent intent = new Intent();
		intent.setClass(mContext, StoreCommentActivity.class);
		intent.putExtra("commentHref", commentHref);
		mContext.startActivity(intent);
	}

	private void invokeAccuse() {
		showReportPopupMenu();
	}

	private void showReportPopupMenu() {
		View v = mActivity.getWindow().getDecorView();
		// 背景view,为了实现背景透明度的，不可直接设置显示界面的透明度，
		View transView = new View(getPopupContext());
		// FILL_PARENT both ways so the dimmed view covers the whole window.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		transView.setLayoutParams(params);
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		// The background popup is shown first; the report popup is created only if it is showing,
		// so it sits on top.
		bgPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
			ReportPopupWindowView view = new ReportPopupWindowView(
					getPopupContext(), user_no);
			mPopupWindow = new PopupWindow(view, FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			// The cancel action gets both windows so it can close both.
			view.setOnCancelClicked(bgPopupWindow, mPopupWindow);
			view.setAccuseHref(accuseHref);
            view.setEditHref(editHref, ReportPopupWindowView.FROM_DYNAMIC);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
		// 保存分享需要的图片资源和描述信息
		saveTempSharesImageUrl();
		// The share data is saved whether or not the popups were shown.
		saveTempSharesDescription();
	}

	/**
	 * 设置弹窗使用的上下文，未设置时使用当前视图的上下文
	 * 
	 * @param activity
	 */
	public void setPopupContext(Activity activity) {
		this.mPopupContext = activity;
	}

	private Context getPopupContext() {
		// Falls back to this view's own context while setPopupContext has not been called.
		return mPopupContext == null ? mContext : mPopupContext;
	}

	private void invokeTimeLine() {
		// Tapping your own icon does nothing.
		if (UICore.getInstance().isSelf(mContext, user_no))
			return;
		UICore.getInstance().skipToTimeline(mActivity, timeLineHref, nick,
				iconUrl, user_no);
	}

	private Runnable mFavoriteClickRun = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread and reads favorHref as setData last set it.
			TApi.getInstance().storeDetailFavorite(favorHref);
		}
	};
	private Runnable mFavoriteClickCancel = new Runnable() {
		@Override
		public void run() {
			TApi.getInstance().storeDetailFavoriteCancel(favorHref);
		}
	};

	private void saveTempSharesImageUrl() {
		// Uses the "original" size src of the first image in the post.
		JSONObject jsonObject = JSONUtil.getJsonObjByIndex(imgArray, 0);
		JSONObject jsonObj = JSONUtil.getJsonObject(jsonObject, "original");
		String imageUrl = JSONUtil.getString(jsonObj, "src");
		TApplication.getInstance().setTempSharesImageUrl(imageUrl);
	}

	private void saveTempSharesDescription() {
		// A null or "null" description is stored as empty text, so the previous post's text is not
		// kept.
		if (mDes != null && !mDes.equals("null")) {
			TApplication.getInstance().setTempSharesDescription(mDes);
		} else {
			TApplication.getInstance().setTempSharesDescription("");
		}

	}

}
