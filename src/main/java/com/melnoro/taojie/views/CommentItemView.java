/*
 * Shows one comment row with the commenter's avatar, nick, time and text. When the comment quotes
 * another user's words, setReplyStyle rebuilds the text as a reply, and the quoted user's nick
 * becomes clickable and opens that user's timeline. Tapping the avatar opens the commenter's
 * timeline unless the commenter is the current user. Tapping reply opens StoreCommentActivity when
 * setData got a comment URL; otherwise it tells the registered onReplyPressedListener. All click
 * handling uses the fields that the latest setData filled in.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.StoreCommentActivity;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.ColorIntentSpan;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 评论列表目itemView
 * 
 * 
 */
public class CommentItemView extends BaseView {
	private TextView mNickTextView;
	private TextView mTimeTextView;
	private TextView mCommentTextView;
	private EditText mCommentEditText;
	private ImageView mReplyImageView;
	/**
	 * Comes from setData; when it is null, a reply tap goes to mOnReplyPressedListener instead of
	 * opening the comment page.
	 */
	private String commentHref;
	private String user_no;
	private String nick;
	/**
	 * Default until setData replaces it with the owner's "type", which is then sent in the
	 * timeline intent.
	 */
	private String type = "C";
	private JSONObject ref_owner;
	private String ref_data;
	private String comment;
	// 头像url
	private String iconUrl;
	// 评论回复
	private String commentReplyHref;
	private String timeLineHref;

	private ImageView mIconImageView;
	protected JSONObject mCommentObject;
	private onReplyPressedListener mOnReplyPressedListener;

	public CommentItemView(Context context) {
		super(context);
		setupViews();
	}

	public CommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * 初始化控件
	 */
	private void setupViews() {
		setContentView(R.layout.comment_item_view);
		mReplyImageView = (ImageView) mView.findViewById(R.id.comment_reply);
		mIconImageView = (ImageView) mView.findViewById(R.id.user_icon);
		mIconImageView.setOnClickListener(this);
		mReplyImageView.setOnClickListener(this);
		mNickTextView = (TextView) mView.findViewById(R.id.user_name);
		mTimeTextView = (TextView) mView.findViewById(R.id.comment_time);
		mCommentTextView = (TextView) mView.findViewById(R.id.comment_content);
	}

	/**
	 * 数据
	 * 
	 * @param obj
	 */
	public void setData(JSONObject obj, String commentHref) {
		mCommentObject = obj;
		this.commentHref = commentHref;
		// The owner object supplies the nick, user number, type, avatar and timeline link; the
		// comment object itself supplies the text, time, reply link and quoted data.
		JSONObject ownerObjet = JSONUtil.getJsonObject(obj, "owner");

		timeLineHref = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArrays(ownerObjet, "links"), "timeline");
		commentReplyHref = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArrays(obj, "links"), "comment_reply");

		JSONObject image = JSONUtil.getJsonObject(ownerObjet, "image");
		// ins_time is read as an int and turned into display text by DateUtil.getDisplayTime.
		int ins_time = JSONUtil.getInt(obj, "ins_time");
		String time = DateUtil.getDisplayTime(ins_time);
		user_no = JSONUtil.getString(ownerObjet, "user_no");
		nick = JSONUtil.getString(ownerObjet, "nick");
		type = JSONUtil.getString(ownerObjet, "type");
		comment = JSONUtil.getString(obj, "data");
		iconUrl = JSONUtil.getString(image, "src");
		ref_data = JSONUtil.getString(obj, "ref_data");
		ref_owner = JSONUtil.getJsonObject(obj, "ref_owner");
		mNickTextView.setText(nick);
		// The plain text is set first so that comments without a quote keep it; setReplyStyle
		// overwrites it when the comment quotes someone.
		mCommentTextView.setText(comment);
		if (!ref_data.equals("null") && !ref_owner.equals("null")) { // 有ref_data才出下面文字
			setReplyStyle();
		}

		mTimeTextView.setText(time);
		ajaxCornerImage(mIconImageView, iconUrl, DensityUtil.dip2px(3));
	}

	/**
	 * 设置表示回复的文字标示
	 * 回复@那个他 + 评论 + // @那个他 + 原来那个他说的（ref_data）
	 */
	private void setReplyStyle() {
		String pre = "回复";
		// Example: quoted nick "A", comment "ok" and quoted text "hi" give "回复@Aok // @Ahi", and
		// both "@A" parts are clickable.
		mCommentTextView.setText(pre);
		SpannableString atNick = createSpanStr("@" + JSONUtil.getString(ref_owner, "nick"));
		mCommentTextView.append(atNick);

		mCommentTextView.append(comment + " // ");

		atNick = createSpanStr("@" + JSONUtil.getString(ref_owner, "nick"));
		mCommentTextView.append(atNick);
		mCommentTextView.append(ref_data);
		// LinkMovementMethod passes taps on the spans to their listeners; without it the @nick
		// text would show but not respond.
		mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 回复的评论修改一段文字
	 * @param str 要修改的字段。比如：@昵称
	 * @return 有超链接的文字
	 */
	private SpannableString createSpanStr(String str) {
		SpannableString spanStr = new SpannableString(str);
		SpanListener spanListener = new SpanListener();
		// The span covers the whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later
		// from joining the clickable range.
		spanStr.setSpan(new ColorIntentSpan(spanListener, 216, 31, 96), 0,
				str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}

	
	/**
	 * As a non-static inner class it reads ref_owner at click time, so it follows the object
	 * stored by the latest setData.
	 */
	private class SpanListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			gotoTimeLine(ref_owner);
		}
	}

	@Override
	public void onClick(View v) {
		// If neither a comment URL nor a listener is set, a reply tap does nothing beyond the
		// super call.
		if (v == mIconImageView) {
			gotoTimeLine();
		} else if (v == mReplyImageView) {
			if (commentHref != null) {
				gotoCommentPage();
			} else if (mOnReplyPressedListener != null) {
				mOnReplyPressedListener.onReplyPressed(nick, commentReplyHref);
			}
		}
		// Runs after the routing for every click this view listens to.
		super.onClick(v);
	}

	/**
	 * 回复评论，跳转
	 */
	private void gotoCommentPage() {
		Intent intent = new Intent();
		intent.setClass(mContext, StoreCommentActivity.class);
		// StoreCommentActivity gets the reply link, the comment URL and the nick being replied to.
		intent.putExtra("comment_reply_href", commentReplyHref);
		intent.putExtra("commentHref", commentHref);
		intent.putExtra("reply_nick", nick);
		mContext.startActivity(intent);
	}

	/**
	 * 跳转到Timeline页面
	 */
	public void gotoTimeLine() {
		
		// Taps on the current user's own avatar are ignored; isSelf is checked with the stored
		// user_no.
		if (UICore.getInstance().isSelf(mContext, user_no)) {
			return;
		}
		
		Intent i = new Intent();
		i.putExtra("timeline", timeLineHref);
		i.putExtra("nick", nick);
		i.putExtra("iconUrl", iconUrl);
		i.putExtra("type", type);
		i.putExtra("user_no", user_no);
		i.setClass(mContext, MyPhotoActivity.class);
		mContext.startActivity(i);
	}
	

	/**
	 * 跳转到被回复者的Timeline页面
	 */
	private void gotoTimeLine(JSONObject ref_owner) {
		// Everything is read from the given object into locals that shadow the fields, so the
		// commenter's stored values stay unchanged.
		String iconUrl = JSONUtil.getString(
				JSONUtil.getJsonObject(ref_owner, "image"), "src");
		String nick = JSONUtil.getString(ref_owner, "nick");
		String type = JSONUtil.getString(ref_owner, "type");
		String user_no = JSONUtil.getString(ref_owner, "user_no");
		String timeLineHref = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArrays(ref_owner, "links"), "timeline");
		if (UICore.getInstance().isSelf(mContext, user_no)) {
			return;
		}
		
		Intent i = new Intent();
		i.putExtra("timeline", timeLineHref);
		i.putExtra("nick", nick);
		i.putExtra("iconUrl", iconUrl);
		i.putExtra("type", type);
		i.putExtra("user_no", user_no);
		i.setClass(mContext, MyPhotoActivity.class);
		mContext.startActivity(i);
	}
	

	public void setOnReplyPressedListener(onReplyPressedListener l) {
		mOnReplyPressedListener = l;
	}

	/**
	 * Lets the host handle reply taps; it is called with the commenter's nick and comment_reply
	 * link only when no comment URL was set.
	 */
	public interface onReplyPressedListener {
		public void onReplyPressed(String reply_nick, String commentReplyHref);
	}
}
