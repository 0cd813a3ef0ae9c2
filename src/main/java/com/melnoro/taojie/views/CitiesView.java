/*
 * City picker screen: a list of cities, a current-city label and a locate button. Location and
 * city-list messages reach mImMsgDispatch, which updates the label, progress bar and list. Tapping
 * a city stores its links on the application object and finishes the activity with the city name
 * and home URL as the result. The locate button starts a location lookup and stays disabled until
 * an address comes back.
 */
package com.melnoro.taojie.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoro.taojie.R;
import com.melnoro.taojie.data.CitiesListAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.home.HomePageTitleView;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesView extends BaseView implements AdapterView.OnItemClickListener {
	private JSONArray mJsonArrays;
	private ListView mHotCitiesListView;
	private TextView mCurrentCityTextView;
	private ImageButton mGetLocCityImageButton;
	private CitiesListAdapter mCitiesListAdapter;
	private UIMsgHandler mUIMsgHandler;
	private ProgressBar mAddrProgressBar;
	private HomePageTitleView mCitiesViewTittleView;
	private Button mTittleLeftBtn;
	private ImageButton mTittleRightBtn;
	/**
	 * Being static, it is shared by every instance, so dots added while waiting remain the next
	 * time the locate button shows it.
	 */
	public static String preStr = "正在获取当前位置";
	private TLocationManager mTLocationMgr;

	/**
	 * Handles every message on the UI side and always returns null; location replies arrive
	 * through mUIMsgHandler, which onClick hands to the location manager.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {

			String addr;
			switch (msg.what) {
			case MsgDef.OBTAIN_LOCATION_ADDR:
				TLocationInfo locInfo = (TLocationInfo) msg.obj;
				String text = locInfo.getAddr();
				// The full address is cut down to the city name by filtAddr before it goes to the
				// label and the toast.
				addr = filtAddr(text);
				mCurrentCityTextView.setText(addr);
				mAddrProgressBar.setVisibility(View.GONE);
				// Only a found address re-enables the locate button that onClick disabled; a miss
				// leaves it disabled.
				mGetLocCityImageButton.setEnabled(true);
				Toast.makeText(mContext, "当前城市为:" + addr, 2000).show();
				break;
			case MsgDef.ADDR_NOT_FOUND:
				// Waiting indicator: the base text has 8 characters and each miss adds a dot; when
				// a sixth dot brings the length to 14, the text is cut back to the 8-character
				// base, so the label cycles through 0 to 5 dots.
				preStr = preStr + ".";
				if (preStr.length() >= 14)
					preStr = preStr.substring(0, 8);
				mCurrentCityTextView.setText(preStr);
				break;
			case MsgDef.OBTAIN_CITY_LIST:
				JSONObject obj = (JSONObject) msg.obj;
				mJsonArrays = JSONUtil.getJsonArrays(obj, "cities");
				// When there is no "cities" array, the list stays as it was and the adapter is not
				// touched.
				if (mJsonArrays != null) {
					mHotCitiesListView.setVisibility(View.VISIBLE);
					mCitiesListAdapter.setData(mJsonArrays);
				}
				break;
			}
			return null;
		}
	};

	public CitiesView(Context context) {
		super(context);
		setupViews();
	}

	public CitiesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.cities_list);
		mHotCitiesListView = (ListView) findViewById(R.id.hotCitiesListView);
		mCurrentCityTextView = (TextView) findViewById(R.id.currentCityTextView);
		mGetLocCityImageButton = (ImageButton) findViewById(R.id.getLocCityImageButton);
		mCitiesViewTittleView = (HomePageTitleView) findViewById(R.id.supportCitiesTittleView);
		mAddrProgressBar = (ProgressBar) findViewById(R.id.addrProgress);
		mTittleLeftBtn = mCitiesViewTittleView.getLeftButton();
		mTittleRightBtn = mCitiesViewTittleView.getLocImageButton();
		mCitiesListAdapter = new CitiesListAdapter(mContext);
		mHotCitiesListView.setAdapter(mCitiesListAdapter);
		mHotCitiesListView.setOnItemClickListener(this);
		mGetLocCityImageButton.setOnClickListener(this);
		// The dispatcher is registered with the local handler used for location replies and is
		// also passed to BaseView's observe.
		mUIMsgHandler = new UIMsgHandler();
		mUIMsgHandler.registerObserver(mImMsgDispatch);
		observe(mImMsgDispatch);
		setOptions();
	}

	private void setOptions() {
		mCitiesViewTittleView.setTittleText("城市选择");
		mTittleLeftBtn.setText("取消");
		mTittleRightBtn.setVisibility(View.GONE);
		mTittleLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every list row must be a CityListItemView; any other row type would throw
		// ClassCastException here.
		CityListItemView clickedItemView = (CityListItemView) view;
		String currentCityName = clickedItemView.getCityName();
		mCurrentCityTextView.setText(currentCityName);
		JSONArray firstLinks = clickedItemView.getFirstLinks();
		// The city's links are saved on the application object before returning; the href with rel
		// "home" becomes the "home" extra, and the name becomes "city".
		TApplication.getInstance().setmHomeFirstLinks(firstLinks);
		String homePageUrl = JSONUtil.getHrefByRel(firstLinks, "home");
		Intent intent = new Intent();
		intent.putExtra("city", currentCityName);
		intent.putExtra("home", homePageUrl);
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	@Override
	public void onClick(View v) {
		// Each tap builds a new TLocationManager wired to the same handler, and disables the
		// button until an address arrives.
		if (v == mGetLocCityImageButton) {
			mCurrentCityTextView.setText(preStr);
			mTLocationMgr = new TLocationManager(mActivity);
			mTLocationMgr.registerHandler(mUIMsgHandler);
			mTLocationMgr.getLocationAddrStr();
			mGetLocCityImageButton.setEnabled(false);
		}
		if (v == mTittleLeftBtn) {
			// Cancel finishes the activity without setting a result.
			mActivity.finish();
		}
	}

	/**
	 * 对地理位置进行过滤，取出城市名称
	 * 
	 * @param detailAddr
	 *            详细地理位置
	 * @return 经过过滤后的名称
	 */
	public String filtAddr(String detailAddr) {
		// Takes the text between 省 and the first 市. For example, "广东省深圳市南山区" gives "深圳". With no
		// 省, the index is -1, so "北京市朝阳区" gives "北京". With no 市, the text runs to the end.
		int index0 = detailAddr.indexOf("省");
		int index1 = detailAddr.indexOf("市");
		return detailAddr.substring(index0 + 1, index1 < 0 ? detailAddr.length() : index1);
	}
}
