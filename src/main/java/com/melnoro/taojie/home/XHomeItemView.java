/*
 * Shows one city circle in the home list: six image frames, a cycling signal image and two lines
 * of text. setData stores the CityCircle and then fills the view from it. Each frame first gets
 * its image source and then starts its own load. The second text line shows the circle's activity
 * info when present, otherwise its intro. Fields whose value is the string "null" are skipped, so
 * the views keep their old text. setSignalImageByPosition is separate and picks one of five signal
 * drawables from the row position.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.struts.CityCircle;
import com.melnoro.taojie.views.FrameImageView;

public class XHomeItemView extends BaseView {

	private FrameImageView frame1;
	private FrameImageView frame2;
	private FrameImageView frame3;
	private FrameImageView frame4;
	private FrameImageView frame5;
	private FrameImageView frame6;
	private TextView mDistanceTextView;
	private TextView mNameTextView;
	private ImageView mSignImageView;
	private TextView mTextView1, mTextView2;
	/**
	 * setData sets this field, and fillImage and hanleCircleActivity read it, so setData must run
	 * before them.
	 */
	private CityCircle mCityCircle;

	public XHomeItemView(Context context) {
		super(context);
		setupViews();
	}

	public XHomeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.xhome_item_view);
		frame1 = (FrameImageView) findViewById(R.id.frame1);
		frame2 = (FrameImageView) findViewById(R.id.frame2);
		frame3 = (FrameImageView) findViewById(R.id.frame3);
		frame4 = (FrameImageView) findViewById(R.id.frame4);
		frame5 = (FrameImageView) findViewById(R.id.frame5);
		frame6 = (FrameImageView) findViewById(R.id.frame6);
		
		mSignImageView = (ImageView) findViewById(R.id.banner_site);
		mTextView1 = (TextView) findViewById(R.id.text1);
		mTextView2 = (TextView) findViewById(R.id.text2);
		mNameTextView = (TextView) findViewById(R.id.banner_circle_name);
		mDistanceTextView = (TextView) findViewById(R.id.banner_distance);
	}
	
	public void setData(CityCircle cityCircle){
		mCityCircle = cityCircle;
		fillImage();
	}
	
	private void fillImage (){
		// The image list must hold at least six entries, one for each frame in order.
		String src0 = mCityCircle.getImgLists().get(0);
		String src1 = mCityCircle.getImgLists().get(1);
		String src2 = mCityCircle.getImgLists().get(2);
		String src3 = mCityCircle.getImgLists().get(3);
		String src4 = mCityCircle.getImgLists().get(4);
		String src5 = mCityCircle.getImgLists().get(5);
		
		frame1.setData(src0);
		frame2.setData(src1);
		frame3.setData(src2);
		frame4.setData(src3);
		frame5.setData(src4);
		frame6.setData(src5);
		
		// Every frame gets its source before any load starts.
		frame1.ajaxData();
		frame2.ajaxData();
		frame3.ajaxData();
		frame4.ajaxData();
		frame5.ajaxData();
		frame6.ajaxData();
		
		hanleCircleActivity();
	}
	
	public void setSignalImageByPosition(int pos){
		// The position cycles through the five drawables: position 7 gives 7 % 5 = 2, which is
		// circle_signal2. pos must not be negative, because a negative remainder would index
		// outside the array.
		int index = pos % 5;
		int [] signals = {R.drawable.circle_signal, R.drawable.circle_signal1, R.drawable.circle_signal2, R.drawable.circle_signal3,R.drawable.circle_signal4};
		
		mSignImageView.setImageResource(signals[index]);
	}
	
	private void hanleCircleActivity(){
		
		// Absent values arrive as the text "null". If activity info is present it overwrites the
		// intro in mTextView2, so intro "A" with activity "B" shows "B". If both are "null",
		// mTextView2 keeps whatever text it had before.
		if(!mCityCircle.getIntro().equals("null")){
			mTextView2.setText(mCityCircle.getIntro());
		}
		
		if(!mCityCircle.getActivity_info().equals("null")){
			mTextView2.setText(mCityCircle.getActivity_info());
		}
		
		
		// Brands fill the first text line, and that line is left untouched when the value is
		// "null".
		if(!mCityCircle.getBrands().equals("null")){
			mTextView1.setText(mCityCircle.getBrands());
		}
		
		if(mCityCircle.getIntro().equals("null") && mCityCircle.getActivity_info().equals("null") )
                   {
                   	return;
                   }
	}


}
