/*
 * Shows one entry of the home feed: a shop header with name, theme, time, icon, unread badge and
 * images, plus a panel for a cached publish. setData parses the entry JSON, fills the header, and
 * for two special entry kinds compares the entry timestamp with the last one saved in UICore to
 * decide whether to clear the badge. The kind comes from the last path segment of the link rel.
 * handCommand lets the owner push image refresh or stop commands after setData.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melnoro.taojie.R;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.DynamicFrameView;
import com.melnoro.taojie.views.PublishCacheView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeItemView extends BaseView {

	private HomeShopView shopView;
	private PublishCacheView cacheView;

	/**
	 * A value of -1 combined with a non-refresh setData clears the badge instead of reading the
	 * unread count from JSON.
	 */
	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}

	private int type;
	private UICore uiCore;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private String iconUrl;

	public String getShopName() {
		return shopName;
	}

	public HomeShopView getShopView() {
		return shopView;
	}

	public PublishCacheView getCacheView() {
		return cacheView;
	}

	private String description;

	private String shopName;


	private String displayTime;
	private JSONArray arrays;
	private String rel;

	/**
	 * Returns the text after the last slash, e.g. "a/b/recommended" gives "recommended"; with no
	 * slash lastIndexOf is -1 and the whole string is returned; a null rel gives "undefine".
	 */
	public String getRel() {
		if (rel == null) {
			return "undefine";
		}

		int index = rel.lastIndexOf("/");
		return rel.substring(index + 1, rel.length());
	}

	public String getHref() {
		return href;
	}

	private String href;
	private int unRead;

	public HomeItemView(Context context) {
		super(context);
		setupViews();

	}

	public HomeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.home_item_view);
		uiCore = UICore.getInstance();
		shopView = (HomeShopView) findViewById(R.id.shop_header);
		cacheView = (PublishCacheView) findViewById(R.id.publish_caview);

	}

	/**
	 * isFirst decides whether shop images are set now or later through handCommand; isRefresh
	 * decides whether a stored unRead of -1 may suppress the JSON count.
	 */
	public void setData(JSONObject object, boolean isFirst, boolean isRefresh) {
		description = JSONUtil.getString(object, "description");
		shopName = JSONUtil.getString(object, "name");
		rel = JSONUtil
				.getString(JSONUtil.getJsonObject(object, "link"), "rel");
		displayTime = DateUtil.getDisplayTime(JSONUtil.getInt(object,
				"timestamp"));
		href = JSONUtil.getString(JSONUtil.getJsonObject(object, "link"),
				"href");

		if (getRel().equals("recommended")) {
			TApplication.getInstance().setRecommendUrl(href);
		}

		iconUrl = JSONUtil
				.getString(JSONUtil.getJsonObject(object, "portrait"), "src");

		System.out.println("----" + shopName + "---> " + unRead + " " + isRefresh);
		// In the other branch unRead is overwritten by the JSON value, so a later call sees that
		// value rather than -1.
		if (unRead == -1 && (!isRefresh)) {
			shopView.clearMsgCount();
		} else {
			unRead = JSONUtil.getInt(object, "unread");
			shopView.showUnReadCount(unRead);
		}
		arrays = JSONUtil.getJsonArrays(object, "images");

		shopView.setThemeName(description);
		shopView.setPublishTime(displayTime);
		shopView.showShopName(shopName);
		shopView.ajaxImage(iconUrl);

		if (isFirst) {
			shopView.setShopImgs(arrays);
		}


		// The saved timestamp is compared before it is overwritten; saving first would make the
		// comparison always true. The badge clears only when the timestamp is unchanged since the
		// last save and the last click status is set.
		if (getRel().equals("jiemall_dynamic")) {
			if (uiCore.getLastTeamRefreshTime(0) == JSONUtil.getInt(object,
					"timestamp") && uiCore.getLastTeamClickStatus()) {
				shopView.clearMsgCount();
			}
			uiCore.saveLastTeamRefreshTime(JSONUtil.getInt(object, "timestamp"));
		}

		// Same rule for recommended entries, using their own stored time and click status.
		if (getRel().equals("recommended")) {
			if (uiCore.getLastRecommendRefreshTime(0) == JSONUtil.getInt(
					object, "timestamp")
					&& uiCore.getLastRecommendClickStatus()) {
				shopView.clearMsgCount();
			}
			uiCore.saveLastRecommendRefreshTime(JSONUtil.getInt(object,
					"timestamp"));
		}

	}

	public static final int STOP_LOAD_IMG = 1 << 12;

	public void setCacheData(PublishCacheData data) {
		cacheView.setData(data);
	}

	public void showCacheView() {
		cacheView.setVisibility(View.VISIBLE);

	}

	public void hideCacheView() {
		cacheView.setVisibility(View.GONE);
	}

	/**
	 * Replays the images parsed by the last setData, or sends CMD_READY to the shop image view;
	 * other values are ignored.
	 */
	public void handCommand(int what) {
		switch (what) {
		case 8210:
			// shop images downloaded
			shopView.setShopImgs(arrays);
			break;
		case 8211:
			// stop loading shop images
			shopView.getShopImg().handleCommand(DynamicFrameView.CMD_READY);
			break;
		default:
			break;
		}
	}

}
