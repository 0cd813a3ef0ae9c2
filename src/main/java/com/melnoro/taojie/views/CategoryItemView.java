/*
 * Shows one category: its name, its icon and a four-column grid of child categories taken from the
 * "childs" array. The row position picks one of four title styles. The same style index is passed
 * to the grid adapter along with the children, and so is one scale animation built once in
 * setupViews.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.data.CategoryGridViewAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类页面的item
 * 
 * 
 */
public class CategoryItemView extends BaseView {
	/**
	 * setData picks an entry by taking the position modulo the array length, so adding an entry
	 * changes which style each row gets.
	 */
	public static final int[] TITLE_STYLES = {
			R.style.catogery_title_text_style1,
			R.style.catogery_title_text_style2,
			R.style.catogery_title_text_style3,
			R.style.catogery_title_text_style4 };
	private ImageView mIconImageView;
	private CategoryGridViewAdapter mAdapter;
	private TGridView mChildGridView;
	private String iconUrl;
	private TextView mNameTextView;
	private ScaleAnimation mScaleAnimation;
	private JSONObject mObject;
	private int mPosition;

	public CategoryItemView(Context context) {
		super(context);
		setupViews();
	}

	public CategoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * 初始化控件
	 */
	private void setupViews() {
		setContentView(R.layout.category_item_view);
		mIconImageView = (ImageView) mView.findViewById(R.id.icon);
		mNameTextView = (TextView) mView.findViewById(R.id.catogery_name);
		mChildGridView = (TGridView) mView
				.findViewById(R.id.catogery_gridview);
		// Scales from full size to 1.6 times around the view's centre over 500 ms with ease-in-out
		// timing; this one instance is shared with the grid adapter.
		mScaleAnimation = new ScaleAnimation(1f, 1.6f, 1f, 1.6f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mScaleAnimation.setDuration(500);
		mAdapter = new CategoryGridViewAdapter(mContext, mScaleAnimation);
		mChildGridView.setNumColumns(4);
		mChildGridView.setAdapter(mAdapter);
	}

	/**
	 * 设置数据值
	 * 
	 * @param object
	 */
	public void setData(JSONObject object, int position) {
		mObject = object;
		mPosition = position;
		// Example: position 5 gives 5 % 4 = 1, so the title uses catogery_title_text_style2 and
		// the adapter also receives 1.
		int style = mPosition % TITLE_STYLES.length;
		String name = JSONUtil.getString(mObject, "name");
		mNameTextView.setText(name);
		iconUrl = JSONUtil.getString(mObject, "icon");
		ajaxImage(mIconImageView, iconUrl);
		mNameTextView.setTextAppearance(mContext, TITLE_STYLES[style]);
		JSONArray childArrays = JSONUtil.getJsonArrays(object, "childs");
		mAdapter.setData(childArrays, style);
	}
}
