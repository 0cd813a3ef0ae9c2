/*
 * Shows one shop entry in the home feed: avatar, shop name, theme, publish time, an unread badge
 * and a frame of shop images. setUpViews inflates home_shop_item and binds each child view, and
 * callers then fill the entry through the setters. Most setters hide their view when the value is
 * null or empty and show it otherwise, so a reused view drops the fields that have no data. The
 * image setter hands the JSON array to a DynamicFrameView, sizes the frame to the number of
 * images, and asks it to load them.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.views.DynamicFrameView;

import org.json.JSONArray;

public class HomeShopView extends BaseView{

	private ImageView avatar;
	private TextView shopName;
	private TextView themeName;
	private TextView publishTime;
	private TextView msgCount;
	private DynamicFrameView shopImg;
	public DynamicFrameView getShopImg() {
		return shopImg;
	}

	public HomeShopView(Context context) {
		super(context);
		setUpViews();
	}
	
	public TextView getMsgCount() {
		return msgCount;
	}

	public HomeShopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.home_shop_item);
		// Unlike the other views here, lookups go through this view's own findViewById rather than
		// mView.
		avatar = (ImageView)findViewById(R.id.avatar);
		msgCount = (TextView)findViewById(R.id.msg_count);
		shopName = (TextView)findViewById(R.id.shop_name);
		publishTime = (TextView)findViewById(R.id.publish_time);
		themeName = (TextView)findViewById(R.id.theme_name);
		shopImg = (DynamicFrameView)findViewById(R.id.shop_image);
	}
	
	public void setShopImgs(JSONArray array){
		// A null array or a missing image frame leaves the frame exactly as it was.
		if(shopImg!=null && array!=null){
			// An empty array hides the frame, but the data, size and load command are still passed
			// to it.
			shopImg.setVisibility(array.length()==0?View.GONE : View.VISIBLE);
			shopImg.setImageData(array, true);
			shopImg.adptByCount(array.length());
			shopImg.handleCommand(DynamicFrameView.CMD_AJAX_IMAGE);
		}
	}
	
	
	public void setThemeName(String themeStr){
		// The text is set even when the view is hidden, so an empty value also clears any old
		// text.
		themeName.setVisibility((themeStr==null || themeStr.length()==0)?View.GONE:View.VISIBLE);
		themeName.setText(themeStr);
	}
	
	public void setPublishTime(String publish){
		publishTime.setVisibility((publish==null || publish.length()==0)?View.GONE:View.VISIBLE);
		publishTime.setText(publish);
	}
	
	public void ajaxImage(String url){
		// The avatar is hidden for a null or empty url, but the corner-image load still runs; the
		// 3 dp corner radius is converted to pixels for the device.
		avatar.setVisibility(((url==null ||url.length()==0)?View.GONE:View.VISIBLE));
		ajaxCornerImage(avatar, url,DensityUtil.dip2px(3f));
	}
	
	public void showShopName(String name){
		shopName.setVisibility(((name==null ||name.length()==0)?View.GONE:View.VISIBLE));
		shopName.setText(name);
	}
	//显示未读数量
	public void showUnReadCount(int msgCounts){
		// Only 0 hides the badge. Counts of 100 or more show "99+" (150 gives "99+", 42 gives
		// "42"), and a negative count is shown as is.
		msgCount.setVisibility(msgCounts==0?View.GONE:View.VISIBLE);
		String show = msgCounts>=100?"99+":String.valueOf(msgCounts);
		msgCount.setText(show);
	}
	
	//清除未读，消息已读
	public void clearMsgCount(){
		// Only visibility changes here; the old count stays in the text until showUnReadCount runs
		// again.
		msgCount.setVisibility(View.GONE);
	}
}
