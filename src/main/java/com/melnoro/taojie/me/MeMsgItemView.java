/*
 * Renders one notification row. setData parses the item's "body" string as JSON, keeps the
 * sender's id, nick, portrait, type and links, and fills the name, time and text fields by type.
 * Taps on the portrait, the detail image and the text area all reach onClick, which works from
 * those stored values. The portrait opens the sender's timeline unless the sender is the current
 * user, and the other two open DetailActivity for the "item" link. A jm_msg row shows a toast
 * instead. setData must run before any tap, because onClick calls equals on type.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Me Msg adapter Item Layout & control Views. */
public class MeMsgItemView extends BaseView {
	private TextView mNameTextView;
	private TextView mTimeTextView;
	private TextView mContentTextView;
	private ImageView mHeaderImageView;
	private ImageView mDetailImageView;
	private RelativeLayout mTextContainer;
	private String mNick;
	private JSONArray mLinks;
	/**
	 * One of follow, favor, comment, reply or jm_msg, or something else; onClick branches on it.
	 */
	private String type;
	private String mImgUrl;
	private String mIndex;
	protected String mEditUrl;
	/**
	 * Comes from the outer object's "link", not from the parsed body.
	 */
	private JSONObject mEditObject;
	private String user_no;

	public MeMsgItemView(Context context) {
		super(context);
		setupViews();
	}

	public MeMsgItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public MeMsgItemView(Context context, int index) {
		super(context);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_msg_item_view);
		mNameTextView = (TextView) findViewById(R.id.msg_name_textView);
		mTimeTextView = (TextView) findViewById(R.id.msg_time_textView);
		mContentTextView = (TextView) findViewById(R.id.msg_content_textView);
		mHeaderImageView = (ImageView) findViewById(R.id.msg_header_imageView);
		mDetailImageView = (ImageView) findViewById(R.id.msg_detail_imageView);
		mTextContainer = (RelativeLayout) findViewById(R.id.text_container);
		// All three views route their taps to onClick below.
		mHeaderImageView.setOnClickListener(this);
		mDetailImageView.setOnClickListener(this);
		mTextContainer.setOnClickListener(this);
	}

	public void setData(JSONObject object) {
		String bodyStr = JSONUtil.getString(object, "body");
		// The body arrives as JSON text inside a string field and is parsed here. user_no, nick,
		// type, portrait and links come from it, while timestamp and link come from the outer
		// object.
		JSONObject bodyObj = JSONUtil.createJSONObject(bodyStr);
		user_no = JSONUtil.getString(bodyObj, "user_no");
		mNick = JSONUtil.getString(bodyObj, "nick");
		type = JSONUtil.getString(bodyObj, "type");
		mImgUrl = JSONUtil.getString(bodyObj, "portrait");
		int time = JSONUtil.getInt(object, "timestamp");
		mLinks = JSONUtil.getJsonArrays(bodyObj, "links");
		mEditObject = JSONUtil.getJsonObject(object, "link");
		mEditUrl = JSONUtil.getString(mEditObject, "href");
		mNameTextView.setText(mNick);
		mTimeTextView.setText(DateUtil.getDisplayTime(time));
		/*
		 * 分类处理事件 follow 关注 favor 喜欢 comment 评论 reply 回复评论
		 */
		if (type.equals("follow")) {
			mDetailImageView.setVisibility(View.GONE);
			mContentTextView.setText("关注了你");
			// For a follow row, tapping the text does nothing.
			mTextContainer.setOnClickListener(null);
		} else if (type.equals("favor")) {
			// favor, comment and reply all show the item picture from the body's image.src.
			mContentTextView.setText("喜欢了你的商品");
			mDetailImageView.setVisibility(View.VISIBLE);
			JSONObject imgObj = JSONUtil.getJsonObject(bodyObj, "image");
			String url = JSONUtil.getString(imgObj, "src");
			ajaxImage(mDetailImageView, url);
		} else if (type.equals("comment")) {
			String comment = JSONUtil.getString(bodyObj, "comment");
			mContentTextView.setText("评论了你的商品 : " + comment);
			mDetailImageView.setVisibility(View.VISIBLE);
			JSONObject imgObj = JSONUtil.getJsonObject(bodyObj, "image");
			String url = JSONUtil.getString(imgObj, "src");
			ajaxImage(mDetailImageView, url);
		} else if (type.equals("reply")) {
			String comment = JSONUtil.getString(bodyObj, "comment");
			mContentTextView.setText("回复了你的评论 : " + comment);
			mDetailImageView.setVisibility(View.VISIBLE);
			JSONObject imgObj = JSONUtil.getJsonObject(bodyObj, "image");
			String url = JSONUtil.getString(imgObj, "src");
			ajaxImage(mDetailImageView, url);
		} else if (type.equals("jm_msg")) {
			String content = JSONUtil.getString(bodyObj, "content");
			mContentTextView.setText(content);
			mDetailImageView.setVisibility(View.GONE);
		} else {
			// For an unknown type the content text is left as it was.
			mDetailImageView.setVisibility(View.GONE);
		}

		// Loads the portrait for every type, with a corner value of 3dp in pixels.
		ajaxCornerImage(mHeaderImageView, mImgUrl, DensityUtil.dip2px(3));
	}

	@Override
	public void onClick(View v) {
		// The base handling runs before the type-specific routing.
		super.onClick(v);
		// system messages open nothing, they only show a toast
		if (type.equals("jm_msg")) {
			UICore.getInstance().makeToast(mActivity, "这是街猫的官方系统消息.");
		} else {
			// The isSelf check keeps a tap on the user's own portrait from opening their own
			// timeline.
			if (v == mHeaderImageView && !UICore.getInstance().isSelf(mContext, user_no)) {
				goToTimeline();
			}
			if (v == mDetailImageView) {
				goToDetail();
			}
			if (v == mTextContainer) {
				goToDetail();
			}
		}
	}

	private void goToTimeline() {
		// Passes the sender's timeline href, nick and portrait URL to MyPhotoActivity.
		String timeline = JSONUtil.getHrefByRel(mLinks, "timeline");
		Intent i = new Intent();
		i.putExtra("timeline", timeline);
		i.putExtra("nick", mNick);
		i.putExtra("iconUrl", mImgUrl);
		i.setClass(mContext, MyPhotoActivity.class);
		mContext.startActivity(i);
	}

	private void goToDetail() {
		// Sends a single-element href list. The "index" extra carries mIndex as a String, whereas
		// MeFavouriteView puts an int.
		ArrayList<String> hrefs = new ArrayList<String>();
		String href = JSONUtil.getHrefByRel(mLinks, "item");
		hrefs.add(href);
		Intent i = new Intent();
		i.putExtra("index", mIndex);
		i.putStringArrayListExtra("hrefs", hrefs);
		i.setClass(mContext, DetailActivity.class);
		mContext.startActivity(i);
	}

}
