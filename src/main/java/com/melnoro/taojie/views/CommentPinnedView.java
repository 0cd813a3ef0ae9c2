/*
 * Inflates comment_pinned_view in both constructors and adds no data binding, state or behaviour
 * beyond BaseView.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

/**
 * 评论列表分组显示view
 * 
 * 
 */
public class CommentPinnedView extends BaseView {

	public CommentPinnedView(Context context) {
		super(context);
		setupViews();
	}

	public CommentPinnedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.comment_pinned_view);
	}
}
