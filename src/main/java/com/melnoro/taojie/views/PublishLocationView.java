/*
 * Lets the user attach the current location to a publish. Checking the box asks TLocationManager
 * for an address, and the result arrives in onLocateFinish, which keeps it and shows the address.
 * Unchecking drops the kept location, so getPublishPosition then returns an empty object. The
 * modify link opens the location edit screen, and setAddr lets the caller show the address edited
 * there.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnoro.taojie.LocationEditActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishLocationView extends BaseView implements 
	CompoundButton.OnCheckedChangeListener,TLocationManager.OnAddrLocateListener{
	
	private CheckBox mCheckBox;
	private TextView mAddrTextView,mModifyTextView;
	private TLocationManager mTLocationManager;
	/**
	 * Set only by onLocateFinish and cleared on uncheck; it is the sole source of the coordinates
	 * sent with a publish.
	 */
	private TLocationInfo mTLocationInfo;
	
	public PublishLocationView(Context context) {
		super(context);
		setupViews();
	}
	
	public PublishLocationView(Context context,AttributeSet attrs) {
		super(context,attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.sync_loc_circle_view);
		mCheckBox = (CheckBox)findViewById(R.id.get_loc_checkbox);
		mAddrTextView = (TextView)findViewById(R.id.addr_text);
		mModifyTextView = (TextView)findViewById(R.id.click_to_modify);
		mTLocationManager = new TLocationManager(mActivity);
		mTLocationManager.setOnAddrLocateListener(this);
		
		mModifyTextView.setOnClickListener(this);
		mCheckBox.setOnCheckedChangeListener(this);
	}
	
	@Override
    public void onClick(View v) {
		if(v == mModifyTextView){
			// FROM_LOCATION_EDIT is passed to the location edit screen with the current address text.
			UICore.getInstance().skipToLocationEdit(mActivity, mAddrTextView.getText().toString(),
					LocationEditActivity.FROM_LOCATION_EDIT);
		}
	    super.onClick(v);
    }

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if(isChecked) {
			// This placeholder stays until onLocateFinish replaces it with the located address.
			mAddrTextView.setText("正在获取地理位置...");
			getCurrentLocationAddr();
			mModifyTextView.setVisibility(View.VISIBLE);
		}else{
			mModifyTextView.setVisibility(View.GONE);
			mTLocationInfo = null;
		}
    }
	
	private void getCurrentLocationAddr() {
		mTLocationManager.getLocationAddrStr();
    }


	@Override
    public void onLocateFinish(TLocationInfo locInfo) {
		mTLocationInfo = locInfo;
		mAddrTextView.setText(locInfo.getAddr());
    }


	@Override
    public void onCoordinateObtain(TLocationInfo locInfo) {
	    
    }
	
 	/*****释放定位资源******/
 	public void releaseResource() {
 		mTLocationManager.releaseResource();
 	}
 	
 	/**
 	 * Changes only the visible text; the coordinates in mTLocationInfo stay as they were, so an
 	 * edited address does not reach getPublishPosition.
 	 */
 	public void setAddr(String addr) {
 		mAddrTextView.setText(addr);
 	}
 	
	/**
	 * With a located position this yields {"lat":…, "lon":…, "type":"baidu"}. Without one, or if
	 * put throws, the object comes back empty or partly filled rather than null.
	 */
	public JSONObject getPublishPosition(){
		JSONObject obj = new JSONObject();
		if(mTLocationInfo != null){
			try {
		        obj.put("lat", mTLocationInfo.getLatitude());
		        obj.put("lon", mTLocationInfo.getLongitude());
		        obj.put("type", "baidu");
	        } catch (JSONException e) {
		        e.printStackTrace();
	        }
		}
		return obj;
	}
}
