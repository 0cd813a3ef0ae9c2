/*
 * A selector with three stops, built on a SeekBar. The left, middle and right stops map to the
 * strings HOT, NEW and DISCOUNT. Dragging shows all three tab images. On release the progress
 * snaps to 0, 50 or 100, and the tab at the chosen stop is hidden while the other two show.
 * Tapping a tab image selects that stop the same way. An EditText linked through relateEditText is
 * cleared when the right tab is tapped, and it gets its stashed text back when the left or middle
 * tab is tapped.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class TSeekBarView extends BaseView implements SeekBar.OnSeekBarChangeListener{

	public static final String[] TYPES = new String[]{"HOT", "NEW", "DISCOUNT"};
	
	private SeekBar mSeekBar;
	private ImageView mFirstTabImageView, mMiddleTabImageView;
	private ImageView mThirdTabImageView;
	/**
	 * Index into TYPES of the current stop: 0, 1 or 2. Only setFirst, setMiddle and setThird set
	 * it.
	 */
	private int mSelectedType = 0;
	private EditText mRelatedEditText;
	/**
	 * Trimmed text taken from the linked EditText when the right tab was tapped. Empty means
	 * nothing waits to be restored.
	 */
	private String tempStr = "";
	public TSeekBarView(Context context) {
		super(context);
		setupViews();
	}

	public TSeekBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.seek_bar_view);
		mSeekBar = (SeekBar) findViewById(R.id.taojie_seek_bar);	
		mFirstTabImageView = (ImageView) findViewById(R.id.seek_bar_first_tab);
		mMiddleTabImageView = (ImageView) findViewById(R.id.seek_bar_middle_tab);
		mThirdTabImageView = (ImageView) findViewById(R.id.seek_bar_third_tab);
		mSeekBar.setOnSeekBarChangeListener(this);
		mFirstTabImageView.setVisibility(View.INVISIBLE);
		mFirstTabImageView.setOnClickListener(this);
		mMiddleTabImageView.setOnClickListener(this);
		mThirdTabImageView.setOnClickListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// All three tabs show while dragging. The release handler then hides the one at the chosen
		// stop.
		mMiddleTabImageView.setVisibility(View.VISIBLE);
		mFirstTabImageView.setVisibility(View.VISIBLE);
		mThirdTabImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// Snaps the released progress to a stop. Progress 0 to 25 goes left, 26 to 75 goes to the
		// middle, and above 75 goes right. For example, a release at 60 snaps to 50.
		if (progress <= 25) {
			setFirst(seekBar);
		}
		if (progress > 25 && progress <= 50) {
			setMiddle(seekBar);
		}
		if (progress > 50 && progress <= 75) {
			setMiddle(seekBar);
		}
		if (progress > 75) {
			setThird(seekBar);
		}
	}
	
	public void init(String type) {
		// Any string other than HOT or NEW, including an unknown one, selects the right stop. A
		// null type throws on the equals call.
		if (type.equals(TYPES[0])) {
			setFirst(mSeekBar);
		} else if(type.equals(TYPES[1])) {
			setMiddle(mSeekBar);
		} else {
			setThird(mSeekBar);
		}
	}

	public void setMiddle(SeekBar seekBar) {
		// Each of the three setters hides the tab at its own stop and shows the other two, so
		// exactly one tab is invisible after any of them.
		seekBar.setProgress(50);
		mSelectedType = 1;
		mMiddleTabImageView.setVisibility(View.INVISIBLE);
		mFirstTabImageView.setVisibility(View.VISIBLE);
		mThirdTabImageView.setVisibility(View.VISIBLE);
	}


	public void setFirst(SeekBar seekBar) {
		seekBar.setProgress(0);
		mSelectedType = 0;
		mFirstTabImageView.setVisibility(View.INVISIBLE);
		mMiddleTabImageView.setVisibility(View.VISIBLE);
		mThirdTabImageView.setVisibility(View.VISIBLE);
	}


	public void setThird(SeekBar seekBar) {
		seekBar.setProgress(100);
		mSelectedType = 2;	
		mThirdTabImageView.setVisibility(View.INVISIBLE);
		mFirstTabImageView.setVisibility(View.VISIBLE);
		mMiddleTabImageView.setVisibility(View.VISIBLE);
	}
	
	public int getSelectType() {
		return mSelectedType;
	}
	
	public String getType() {
		String type = TYPES[0];
		// Any index other than 0 or 1 yields DISCOUNT.
		if (mSelectedType == 0) {
			type = TYPES[0];
		} else if (mSelectedType == 1) {
			type = TYPES[1];
		} else {
			type = TYPES[2];
		}
		return type;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mFirstTabImageView){
			setFirst(mSeekBar);
			// The stash is restored once and then emptied, so a second tap on the left or middle
			// tab does not overwrite the field again.
			if (!tempStr.equals("") && mRelatedEditText != null) {
				mRelatedEditText.setText(tempStr);
				tempStr = "";
			}			
		} else if ( v == mMiddleTabImageView){
			setMiddle(mSeekBar);
			if (!tempStr.equals("") && mRelatedEditText != null) {
				mRelatedEditText.setText(tempStr);
				tempStr = "";
			}			
		} else if (v == mThirdTabImageView) {
			setThird(mSeekBar);
			// Empty text leaves an earlier stash in place. A repeated tap on the right tab
			// therefore does not wipe the text that the left or middle tab will restore.
			if (mRelatedEditText != null) {
				if (!mRelatedEditText.getText().toString().equals("")) {
					tempStr = mRelatedEditText.getText().toString().trim();
				}
				mRelatedEditText.setText("");
			}
			
		}
		super.onClick(v);
	}
	
	public void relateEditText (EditText editText) {
		mRelatedEditText = editText;
	}
}
