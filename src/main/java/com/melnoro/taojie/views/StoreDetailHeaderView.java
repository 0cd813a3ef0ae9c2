/*
 * Fills the header of a store item detail screen from one JSON object and handles taps on it.
 * setData reads link hrefs, owner, store, price, favour and image fields, writes them into the
 * views cached by setupViews, and then starts thumbnail downloads for up to three image frames.
 * onClick opens other activities, toggles the favour state on a background thread, or opens a
 * two-layer report popup. The download callback stores each bitmap in one of three fields so that
 * recycle, called on detach, can clear the frames and free the bitmaps; reload requests the
 * thumbnails again. setupViews runs in both constructors and must run before setData, because
 * setData writes into the views it looks up.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.mobstat.StatService;
import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.PhotoViewActvity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.StoreCommentActivity;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.ColorIntentSpan;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.utils.TextUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailHeaderView extends BaseView {

	private TextView mDescriptTextView;
	private ViewGroup mMapViewGroup;
	private TextView mPublishTimeTextView;
	private TextView mLoactionTextView;
	private TextView mFavoriteNumTextView;
	private TextView mCommentNumTextView;
	private ImageView mFavoriteImageView;
	private ImageView mIconImageView;
	private TextView mFavourUsersTextView;
	private ImageView mMoreImageView;
	private TextView mNickNameTextView;

	private RelativeLayout mCommentContainer;
	private RelativeLayout mFavourContainer;
	private RelativeLayout mImgRelativeLayout;

	private DynamicFrameView mDynamicFrameView;
	private PopupWindow mPopupWindow;

	/**
	 * Owner sub-object from the last setData call; the timeline link, icon URL, user number, nick
	 * and type are all read from it.
	 */
	private JSONObject ownerObjet;
	/**
	 * Image entries from the "images" key; each entry is read for "thumbnail" and "original"
	 * objects holding a "src".
	 */
	private JSONArray mImgArrays;

	/**
	 * Seeded from ext_info by setData and flipped locally on each favour tap, then forwarded to
	 * the photo and circle dynamic screens.
	 */
	private boolean isfavor = false;

	/**
	 * Set by recycle and cleared by reload and by the image callback; while it is true, recycle
	 * returns at once.
	 */
	public boolean isRecycle = false;

	private String commentHref;
	private String favorHref;
	private String accuseHref;
	private String editHref;

	private String iconUrl;
	private String circleDynaicHref;
	private String timeLineHref;
	private String user_no;
	private String nick;
	/**
	 * Owner type from setData; when it is "B", onClick passes false for photo taking to the circle
	 * dynamic screen.
	 */
	private String type = "C";
	private String description;
	private String circleName;

	/**
	 * Comment and favour counts shown in their labels; addCommentCnt and the favour toggle change
	 * them locally without re-reading the server data.
	 */
	private int comments_num;
	private int favors_num;

	private JSONObject extObject;
	private JSONArray links;
	private TextView mMemberPriceTextView;
	private CallTextView mMobileTextView;
	private TextView mNowPriceTextView;
	private PriceView mSalePriceTextView;

	private JSONObject storeObject;

	private TextView mBrandTextView;

	private ViewGroup mBrandViewGroup;

	/**
	 * Bitmaps last delivered by the download callback for frames 1, 2 and 3, kept so recycle can
	 * release them.
	 */
	private Bitmap mBitmap1;

	private Bitmap mBitmap2;

	private Bitmap mBitmap3;

	/**
	 * Full-screen backdrop popup shown beneath the report popup; both are handed to the report
	 * view so its cancel action can close them.
	 */
	private PopupWindow bgPopupWindow;

	public StoreDetailHeaderView(Context context) {
		super(context);
		setupViews();
	}

	public StoreDetailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Inflates the layout and caches the child views. This view becomes the click listener for the
	 * avatar, favour users line, favour and comment containers, report icon and three image
	 * frames. Frame children are numbered 1 to 3 here, matching image indexes 0 to 2 in ajax and
	 * onClick.
	 */
	private void setupViews() {
		setContentView(R.layout.store_detail_header_view);

		mFavourUsersTextView = (TextView) findViewById(R.id.fav_users);
		mMobileTextView = (CallTextView) findViewById(R.id.phone_num);
		mFavourUsersTextView.setOnClickListener(this);
		mIconImageView = (ImageView) mView.findViewById(R.id.user_icon);
		mIconImageView.setOnClickListener(this);
		mNickNameTextView = (TextView) mView.findViewById(R.id.nick_name);
		mPublishTimeTextView = (TextView) mView.findViewById(R.id.publish_time);

		mFavourContainer = (RelativeLayout) findViewById(R.id.favorite_parent);
		mFavourContainer.setOnClickListener(this);
		mFavoriteImageView = (ImageView) mView.findViewById(R.id.favorite_img);
		mFavoriteNumTextView = (TextView) mView.findViewById(R.id.favorite_num);
		mCommentContainer = (RelativeLayout) findViewById(R.id.comment_parent);
		mCommentContainer.setOnClickListener(this);
		mCommentNumTextView = (TextView) mView.findViewById(R.id.comment_num);

		mBrandTextView = (TextView) mView.findViewById(R.id.detail_brand_text);
		mDescriptTextView = (TextView) mView
				.findViewById(R.id.me_store_description);
		mLoactionTextView = (TextView) mView.findViewById(R.id.detail_address);
		mSalePriceTextView = (PriceView) mView
				.findViewById(R.id.saleprice_textView);
		mNowPriceTextView = (TextView) mView
				.findViewById(R.id.nowprice_textView);

		mDynamicFrameView = (DynamicFrameView) findViewById(R.id.me_dynamic_frame_view);
		mDynamicFrameView.getFrameChild(1).setOnClickListener(this);
		mDynamicFrameView.getFrameChild(2).setOnClickListener(this);
		mDynamicFrameView.getFrameChild(3).setOnClickListener(this);

		mMoreImageView = (ImageView) mView.findViewById(R.id.detail_report_imageView);
		mMoreImageView.setOnClickListener(this);

		mBrandViewGroup = (ViewGroup) findViewById(R.id.detail_brand_parent);
		mMapViewGroup = (ViewGroup) findViewById(R.id.detail_map_parent);
	}

	public String getCommentHref() {
		return commentHref;
	}

	/**
	 * Adds one to the local comment count and refreshes the label without contacting the server; a
	 * count of 4 shows "5".
	 */
	public void addCommentCnt() {
		comments_num++;
		mCommentNumTextView.setText(comments_num + "");
	}

	/**
	 * Link hrefs and owner fields are cached in fields first, because onClick, the report popup
	 * and the photo screen read them later rather than reading obj again. Thumbnail loading is the
	 * last step, after the frame count has been set.
	 */
	public void setData(JSONObject obj) {
		links = JSONUtil.getJsonArrays(obj, "links");
		commentHref = JSONUtil.getHrefByRel(links, "comment");
		favorHref = JSONUtil.getHrefByRel(links, "favor");
		accuseHref = JSONUtil.getHrefByRel(links, "accuse");
		editHref = JSONUtil.getHrefByRel(links, "edit");
		circleDynaicHref = JSONUtil.getHrefByRel(links, "circle_dynamic");

		ownerObjet = JSONUtil.getJsonObject(obj, "owner");
		storeObject = JSONUtil.getJsonObject(obj, "store");
		
		String phoneNum = JSONUtil.getString(storeObject, "mobile");
		// The dial row is hidden when the store has no mobile number; otherwise the number is
		// handed to the CallTextView.
		if (JSONUtil.isNull(phoneNum)) {
			findViewById(R.id.dial_parent).setVisibility(View.GONE);
		} else {
			findViewById(R.id.dial_parent).setVisibility(View.VISIBLE);
			mMobileTextView.setPhoneNum(phoneNum);
		}
		
		JSONArray link = JSONUtil.getJsonArrays(ownerObjet, "links");
		timeLineHref = JSONUtil.getHrefByRel(link, "timeline");
		JSONObject image = JSONUtil.getJsonObject(ownerObjet, "image");
		iconUrl = JSONUtil.getString(image, "src");
		// The avatar is loaded with a corner radius of 3 dp converted to pixels.
		ajaxCornerImage(mIconImageView, iconUrl, DensityUtil.dip2px(3));
		user_no = JSONUtil.getString(ownerObjet, "user_no");
		nick = JSONUtil.getString(ownerObjet, "nick");
		type = JSONUtil.getString(ownerObjet, "type");

		int ins_time = JSONUtil.getInt(obj, "ins_time");
		String time = DateUtil.getDisplayTime(ins_time);
		mPublishTimeTextView.setText(time);

		extObject = JSONUtil.getJsonObject(obj, "ext_info");
		comments_num = JSONUtil.getInt(extObject, "comments_num");
		favors_num = JSONUtil.getInt(extObject, "favors_num");
		isfavor = JSONUtil.getBoolean(extObject, "is_favored");

		String salePrice = JSONUtil.getString(obj, "sale_price");//折扣
		String nowPrice = JSONUtil.getString(obj, "price");//现价
		String memberPrice = JSONUtil.getString(obj, "member_price");//会员价
		
		// Both price labels first get "￥" plus the raw value; the sale-price branch below may
		// overwrite them.
		mSalePriceTextView.setText("￥"+salePrice);
		mNowPriceTextView.setText("￥"+nowPrice);
		
		
		if( !JSONUtil.isNull(nowPrice)  ){
			mNowPriceTextView.setVisibility(View.VISIBLE);
		}else{
			mNowPriceTextView.setVisibility(View.GONE);
		}
		
		// When a sale price exists the labels swap roles: the PriceView shows "￥" plus price and
		// the plain label shows "￥" plus sale_price. For price 99 and sale_price 79 the PriceView
		// reads "￥99" and the other label "￥79".
		if (!JSONUtil.isNull(salePrice)) {
			//优惠
			salePrice = "￥"+salePrice;
			nowPrice = "￥"+nowPrice;
			memberPrice = "会员价: "+memberPrice;
			
			mSalePriceTextView.setText(nowPrice);
			mNowPriceTextView.setText(salePrice);
			mSalePriceTextView.setVisibility(View.VISIBLE);
		} else {
			//原价
			mSalePriceTextView.setVisibility(View.GONE);
		}

		description = JSONUtil.getString(obj, "description");
		String brand = JSONUtil.getString(obj, "brand");
		String location = JSONUtil.getString(obj, "location");

		JSONArray favourUsers = JSONUtil.getJsonArrays(extObject,
				"favor_users");
		// The favour users row is hidden when the array is absent or empty; otherwise the names
		// are joined into one line.
		if (favourUsers == null || favourUsers.length() == 0) {
			findViewById(R.id.favour_users_parent).setVisibility(View.GONE);
		} else {
			findViewById(R.id.favour_users_parent).setVisibility(View.VISIBLE);
			mFavourUsersTextView.setText(getFavourUserStr(favourUsers));
		}
		mImgArrays = JSONUtil.getJsonArrays(obj, "images");
		int imgLength = mImgArrays.length();
		
		// The frame count is capped at three: five images give 3 frames, two give 2, and zero
		// leaves 0.
		int frameCount = 0;
		if (imgLength == 1) {
			frameCount = 1;
		} else if (imgLength == 2) {
			frameCount = 2;
		} else if (imgLength >= 3)
			frameCount = 3;
		
		mDynamicFrameView.adptByCount(frameCount);
		mNickNameTextView.setText(nick);
		mCommentNumTextView.setText(comments_num + "");
		mFavoriteNumTextView.setText(favors_num + "");
		setFavourState(isfavor);

		// description
		circleName = JSONUtil.getString(obj, "circle_name");
		// The circle name goes in first as a "#name#" span, with LinkMovementMethod set so the
		// span receives taps; the description is then appended after it.
		if (!JSONUtil.isNull(circleName)) {
			SpannableString spStr = createSpanStr("#" + circleName + "#");
			mDescriptTextView.setText(spStr);
			mDescriptTextView.setVisibility(View.VISIBLE);
			mDescriptTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
		}

		if (!JSONUtil.isNull(description)) {
			mDescriptTextView.append(TextUtil.stringFilter(description));
			mDescriptTextView.setVisibility(View.VISIBLE);
		} else {
			// Reached only when description is absent. The text view is hidden only if the circle
			// name is also absent, so a circle name alone stays visible.
			if (JSONUtil.isNull(circleName) && JSONUtil.isNull(description)) {
				mDescriptTextView.setVisibility(View.GONE);
			}
		}
		
		String store_name = null;
		if(storeObject != null)
			store_name = JSONUtil.getString(storeObject, "name");
		
		// Brand line cases: brand and store give "Brand (Store)", brand only gives "Brand", store
		// only gives "(Store)", and neither hides the row.
		if(JSONUtil.isNull(brand)){
			if(JSONUtil.isNull(store_name)){
				mBrandViewGroup.setVisibility(View.GONE);
			}else{
				mBrandViewGroup.setVisibility(View.VISIBLE);
				mBrandTextView.setText("(" + store_name + ")");
			}
			
		}else{
			mBrandViewGroup.setVisibility(View.VISIBLE);
			if(JSONUtil.isNull(store_name)){
				mBrandTextView.setText(brand);
			}else{
				mBrandTextView.setText(brand + " " + "(" + store_name + ")");
			}
			
		}
		
		// The location row is shown only when a location string exists.
		if(JSONUtil.isNull(location)){
			mMapViewGroup.setVisibility(View.GONE);
		}else{
			mMapViewGroup.setVisibility(View.VISIBLE);
			mLoactionTextView.setText(location);
		}

		loadImgs();
	}

	private void setFavourState(boolean isfavor) {
		if (isfavor)
			mFavoriteImageView.setImageResource(R.drawable.detail_fav);
		else
			mFavoriteImageView.setImageResource(R.drawable.detail_unfav);
	}

	/**
	 * The span covers the whole string, from 0 to its length, and is given this view, three colour
	 * components and 15 dp converted to pixels.
	 */
	private SpannableString createSpanStr(String str) {
		SpannableString spanStr = new SpannableString(str);
		spanStr.setSpan(new ColorIntentSpan(this, 216, 31, 96,
				DensityUtil.dip2px(15)), 0, str.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}

	/**
	 * Joins the names with two trailing spaces each, so ["a","b"] gives "a  b  ". An entry that
	 * throws on getString is skipped and its stack trace is printed.
	 */
	private String getFavourUserStr(JSONArray favourUsers) {
		String str = "";
		for (int i = 0; i < favourUsers.length(); i++) {
			try {
				String user = favourUsers.getString(i);
				str += (user + "  ");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/**
	 * Requests the thumbnail src of every image in order; ajax ignores indexes above 2, so only
	 * the first three are loaded.
	 */
	private void loadImgs() {
		if (mImgArrays == null || mImgArrays.length() <= 0) {
			return;
		}
		for (int i = 0; i < mImgArrays.length(); i++) {
			JSONObject imgObj = JSONUtil.getJsonObjByIndex(mImgArrays, i);
			JSONObject thumbnailObj = JSONUtil.getJsonObject(imgObj,
					"thumbnail");
			String src = JSONUtil.getString(thumbnailObj, "src");
			ajax(src, i);
		}
	}

	/**
	 * Clears frame 1 and frees its bitmap. Frames 2 and 3 are reached only through the nested
	 * checks, each after the previous frame's bitmap was live and freed. isRecycle becomes true
	 * only when the first bitmap was freed.
	 */
	public void recycle() {
		if (isRecycle)
			return;
		
		mDynamicFrameView.getFrameChild(1).getImageView().setImageBitmap(null);
		if(mBitmap1 != null && !mBitmap1.isRecycled()){
			mBitmap1.recycle();
			mBitmap1 = null;
			isRecycle = true;

			mDynamicFrameView.getFrameChild(2).getImageView().setImageBitmap(null);
			if(mBitmap2 != null && !mBitmap2.isRecycled()){
				mBitmap2.recycle();
				mBitmap2 = null;

				mDynamicFrameView.getFrameChild(3).getImageView().setImageBitmap(null);
				if(mBitmap3 != null && !mBitmap3.isRecycled()){
					mBitmap3.recycle();
					mBitmap3 = null;
				}
			}
		}
	}

	/**
	 * Starts the thumbnail downloads again and clears isRecycle so a later recycle can run.
	 */
	public void reload() {
		loadImgs();
		isRecycle = false;
	}

	/**
	 * Maps image index 0, 1 and 2 to frame children 1, 2 and 3; any other index returns without
	 * loading.
	 */
	private void ajax(String imgUrl, int index) {
		ImageView imageview = null;
		if (index == 0) {
			imageview = mDynamicFrameView.getFrameChild(1).getImageView();
		} else if (index == 1) {
			imageview = mDynamicFrameView.getFrameChild(2).getImageView();
		} else if (index == 2) {
			imageview = mDynamicFrameView.getFrameChild(3).getImageView();
		} else {
			return;
		}

		imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// AQuery arguments: memory cache off, file cache on, target width 0 and test1 as the
		// fallback image. The request carries an X-Screen header from DensityUtil.
		mAq.id(imageview).image(imgUrl, false, true, 0,
				R.drawable.test1, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						// The frame is identified by comparing iv with each frame's image view;
						// any view other than frames 1 and 2 is stored as the third bitmap.
						// super.callback then places the bitmap into the view.
						if (iv == mDynamicFrameView.getFrameChild(1).getImageView()) {
							mBitmap1 = bm;
						} else if (iv == mDynamicFrameView.getFrameChild(2).getImageView()) {
							mBitmap2 = bm;
						} else {
							mBitmap3 = bm;
						}
						
						isRecycle = false;
						super.callback(url, iv, bm, status);
					}
				}
				.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * Returns null rather than an empty list when there are no images. Otherwise it returns one
	 * src per image in array order, so list positions line up with the position passed to the
	 * photo screen.
	 */
	private ArrayList<String> getImgArryByKeyword(String keyword) {
		ArrayList<String> arrays = null;
		if (mImgArrays == null || mImgArrays.length() == 0) {
			return arrays;
		}
		arrays = new ArrayList<String>();
		for (int i = 0; i < mImgArrays.length(); i++) {
			JSONObject imgObj = JSONUtil.getJsonObjByIndex(mImgArrays, i);
			JSONObject keywordObj = JSONUtil.getJsonObject(imgObj, keyword);
			String src = JSONUtil.getString(keywordObj, "src");
			arrays.add(src);
		}
		return arrays;
	}

	/**
	 * Both runnables call the favour API with favorHref; onClick runs them on a new Thread instead
	 * of the calling thread.
	 */
	private Runnable mFavoriteClickRun = new Runnable() {
		@Override
		public void run() {
			TApi.getInstance().storeDetailFavorite(favorHref);
		}
	};

	private Runnable mFavoriteClickCancel = new Runnable() {
		@Override
		public void run() {
			TApi.getInstance().storeDetailFavoriteCancel(favorHref);
		}
	};

	@Override
	public void onClick(View v) {
		if (v == mIconImageView) {
			// Tapping the avatar opens the profile screen only when the owner is not the current
			// user.
			if (!UICore.getInstance().isSelf(mContext, user_no)) {
				Intent i = new Intent();
				i.putExtra("timeline", timeLineHref);
				i.putExtra("nick", nick);
				i.putExtra("iconUrl", iconUrl);
				i.putExtra("type", type);
				i.putExtra("user_no", user_no);
				i.setClass(mContext, MyPhotoActivity.class);
				mContext.startActivity(i);
			}
		} else if (v == mDynamicFrameView.getFrameChild(1)) {
			skipToPhtoViewActivity(0);// 图片大图点击事件
		} else if (v == mDynamicFrameView.getFrameChild(2)) {
			skipToPhtoViewActivity(1);
		} else if (v == mDynamicFrameView.getFrameChild(3)) {
			skipToPhtoViewActivity(2);
		} else if (v == mCommentContainer) {
			StatService.onEvent(mContext, "COMMENT", "pass", 1);
			Intent intent = new Intent();
			intent.setClass(mContext, StoreCommentActivity.class);
			intent.putExtra("commentHref", commentHref);
			mContext.startActivity(intent);
		} else if (v == mFavourContainer) {
			StatService.onEvent(mContext, "FAVOR", "pass", 1);
			// Nothing happens unless the user is logged in. The icon, count and toast change at
			// once without waiting for the API thread, and the count goes up or down by one; for
			// example, 10 becomes 11 on favour and returns to 10 on a second tap.
			if (UICore.getInstance().isLogin(mActivity)) {
				if (!isfavor) {
					new Thread(mFavoriteClickRun).start();
					mFavoriteImageView.setImageResource(R.drawable.detail_fav);
					favors_num++;
					Toast.makeText(mContext, "喜欢成功!", Toast.LENGTH_SHORT).show();
				} else {
					new Thread(mFavoriteClickCancel).start();
					mFavoriteImageView
							.setImageResource(R.drawable.detail_unfav);
					favors_num--;
					Toast.makeText(mContext, "取消喜欢成功!", Toast.LENGTH_SHORT)
							.show();
				}
				isfavor = !isfavor;
				mFavoriteNumTextView.setText(favors_num + "");
			}

		} else if(v == mMoreImageView){
			StatService.onEvent(mContext, "REPORT", "pass", 1);
			showMorePupup();
		} else if (v == mFavourUsersTextView) {
			UICore.getInstance().skipToFollowOrFans(mActivity, favorHref, 2);
		} else if (v == mDescriptTextView) {
			boolean isTakePhoto = true;
			// Owner type "B" turns off photo taking on the circle dynamic screen.
			if (type.equals("B")) {
				isTakePhoto = false;
			}
			UICore.getInstance().skipToDynamicActivity(mActivity, "detail",
					circleDynaicHref, circleName, isTakePhoto, isfavor,
					favorHref);
		}
		// The base class handler runs after every branch above, including taps that match none of
		// them.
		super.onClick(v);
	}
	
	/**
	 * The backdrop popup is shown first, and the report popup is created on top of it only if the
	 * backdrop is showing. The share image URL and description are saved to the application even
	 * when the report popup is not shown.
	 */
	private void showMorePupup() {
		View v = mActivity.getWindow().getDecorView();
		
		View transView = new View(mContext);
		transView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bgPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
			ReportPopupWindowView windowView = new ReportPopupWindowView(mContext, user_no);
			mPopupWindow = new PopupWindow(windowView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			windowView.setOnCancelClicked(bgPopupWindow, mPopupWindow);
			windowView.setAccuseHref(accuseHref);
			windowView.setEditHref(editHref, ReportPopupWindowView.FROM_DETAIL);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
	        mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		}

    	saveTempSharesImageUrl();
    	saveTempSharesDescription();
	}

	/**
	 * Passes the thumbnail and original URL lists together with the tapped index, so the photo
	 * screen can open at that image; for example, frame 2 passes position 1.
	 */
	private void skipToPhtoViewActivity(int imgPosition) {
		ArrayList<String> thumbnailList = getImgArryByKeyword("thumbnail");
		ArrayList<String> orighList = getImgArryByKeyword("original");
		Intent intent = new Intent();
		intent.setClass(mContext, PhotoViewActvity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("thumbnail", thumbnailList);
		bundle.putStringArrayList("original", orighList);
		bundle.putInt("position", imgPosition);
		bundle.putString("favour_url", favorHref);
		bundle.putBoolean("is_favour", isfavor);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	private void saveTempSharesImageUrl() {
		// The original src of the first image is saved to the application as the share image URL.
		JSONObject imgObj = JSONUtil.getJsonObjByIndex(mImgArrays, 0);
		JSONObject originalObj = JSONUtil.getJsonObject(imgObj, "original");
		String src = JSONUtil.getString(originalObj, "src");
		TApplication.getInstance().setTempSharesImageUrl(src);
	}

	private void saveTempSharesDescription() {
		// The literal string "null" counts as absent, and an empty string is then saved in its
		// place.
		if (description != null && !description.equals("null")) {
			TApplication.getInstance().setTempSharesDescription(description);
		} else {
			TApplication.getInstance().setTempSharesDescription("");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Bitmaps are released when the view leaves the window, before the base class handling
		// runs.
		recycle();
		super.onDetachedFromWindow();
	}
}
