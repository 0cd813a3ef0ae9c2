/*
 * Shows a price text with a separate line view. The String overload of setText resizes the line to
 * the width of the text once that width is known, and setLineViewVisible shows or hides the line.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class PriceView extends BaseView
{
	private TextView mPriceTextView;

	private View mLineView;
	
	public PriceView(Context context)
	{
		super(context);
		setupViews();
	}

	public PriceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupViews();
	}

	private void setupViews()
	{
		setContentView(R.layout.price_view);
		mPriceTextView = ( TextView ) mView.findViewById(R.id.price_textView);
		mLineView = mView.findViewById(R.id.price_line_textview);
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	
	public void setText(String text){
		mPriceTextView.setText(text);
		// match the line's width to the laid-out text width
		mPriceTextView.post(new Runnable(  )
		{
			
			@Override
			public void run() {
				// Read inside the posted task rather than right after setText, since the width
				// read directly would still be that of the old text.
				int width = mPriceTextView.getWidth();
				// The cast requires the line view's parent in price_view to be a FrameLayout.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLineView.getLayoutParams();
				params.width = width;
				mLineView.setLayoutParams(params);
				
			}
		});
	}
	
	/**
	 * This overload does not resize the line, so it keeps the width from the last String call.
	 */
	public void setText(int resId){
		mPriceTextView.setText(resId);
	}
	
	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setLineViewVisible(int visible){
		mLineView.setVisibility(visible);
	}
	
}
