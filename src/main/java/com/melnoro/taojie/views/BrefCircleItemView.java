/*
 * Binds one shopping-area JSON record to a row that shows an icon, a name, an intro, brands and
 * optional activity text, and opens the area's store page when the row is tapped. setupViews runs
 * in both constructors to inflate the layout and register the whole view as its own click
 * listener. setData must be called before any tap, because onClick reads the links and name that
 * setData stores.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.utils.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商圈简介view
 * 
 * 
 */
public class BrefCircleItemView extends BaseView {
	private String mIntro;
	private String mBrands;
	private String mActInfo;
	private JSONArray mLinks;
	private JSONObject mJSONObject;
	private JSONObject mImageObject;
	private ImageView mImageView;
	private TextView mNickTextView;
	private TextView mIntroTextView;
	private TextView mBrandTextView;
	private TextView mActInfoTextView;
	private String mName;
	private String id;

	public BrefCircleItemView(Context context) {
		super(context);
		setupViews();
	}

	public BrefCircleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * 初始化
	 */
	private void setupViews() {
		setContentView(R.layout.bref_circle_item_view);
		mImageView = (ImageView) fid(R.id.user_icon);
		mNickTextView = (TextView) fid(R.id.nick_text_view);
		mIntroTextView = (TextView) fid(R.id.intro_text_view);
		mBrandTextView = (TextView) fid(R.id.band_text_view);
		mActInfoTextView = (TextView) findViewById(R.id.act_info_text_view);
		setOnClickListener(this);
	}

	/**
	 * 设置商圈简介数据
	 * 
	 * @param obj
	 *            json数据
	 */
	public void setData(JSONObject obj) {
		mJSONObject = obj;
		id = JSONUtil.getString(obj, "_id");
		mName = JSONUtil.getString(obj, "name");
		mBrands = JSONUtil.getString(obj, "brands");
		mIntro = JSONUtil.getString(obj, "intro");
		mLinks = JSONUtil.getJsonArrays(obj, "links");
		mImageObject = JSONUtil.getJsonObject(obj, "image");
		mActInfo = JSONUtil.getString(obj, "activity_info");
		
		mNickTextView.setText(mName);
		// When the intro text is the literal string "null", a fixed placeholder message is shown
		// instead; the brand line below does the same.
		mIntroTextView.setText(mIntro.equals("null") ? "暂时没有该商圈的介绍"
				: mIntro);
		// The image URL comes from "src" inside the nested "image" object, and 5 is passed as
		// ajaxCornerImage's corner argument.
		ajaxCornerImage(mImageView, JSONUtil.getString(mImageObject, "src"), 5);
		mBrandTextView.setText(mBrands.equals("null") ? "暂时没有相关品牌信息"
				: mBrands);
		
		// The else branch sets the block to GONE, so a later setData call without activity info
		// hides a block that an earlier call showed.
		if (mActInfo != null && !JSONUtil.isNull(mActInfo)) {
			findViewById(R.id.act_info_parent).setVisibility(View.VISIBLE);
			mActInfoTextView.setText(TextUtil.stringFilter(mActInfo));
		}else{
			findViewById(R.id.act_info_parent).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The target URL is the href of the link whose rel is "store_style" in the links array
		// saved by setData; the area name goes along as the title.
		String url = JSONUtil.getHrefByRel(mLinks, "store_style");
		UICore.getInstance().skipToStoreMode(mActivity, url, mName);
		super.onClick(v);
	}

	/**
	 * 获取view的json数据
	 * 
	 * @return 商圈简介item
	 */
	public JSONObject getData() {
		return mJSONObject;
	}
	
	public String getBrefId(){
		return id;
	}
}
