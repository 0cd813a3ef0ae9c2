/*
 * Renders one city-circle card on the home list: a wide background frame, four square thumbnails,
 * the circle name and distance, and optional brand, intro and activity text, and opens the
 * waterfall screen when tapped. setupViews inflates the layout and schedules a one-time resize
 * after the first layout pass. setData(CityCircle) stores the circle, which fillImage,
 * hanleCircleActivity and the click handler all read. fillImage hands each frame its URL and fills
 * the texts before starting the loads. QueueAjax chains frame loads so each frame starts once the
 * previous one reports done or failed.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.WaterfallActivity;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.struts.CityCircle;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.FrameImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerHomeItemView extends BaseView{

	private JSONArray mJSONArray;
	/**
	 * Circle shown by this card; it is null until setData(CityCircle), and fillImage and onClick
	 * dereference it, so both need that call first.
	 */
	private CityCircle mCityCircle;
	private ImageView mCircleSignal;
	private LinearLayout mImagesContainer;

	/**
	 * Frame 1 shows the circle's background image and is sized about half as tall as it is wide;
	 * frames 2 to 5 show the four list images as squares.
	 */
	private FrameImageView mFrame1;
	private FrameImageView mFrame2;
	private FrameImageView mFrame3;
	private FrameImageView mFrame4;
	private FrameImageView mFrame5;
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mActTextView;
	private TextView mCicleNameTextView;
	private TextView mDistanceTextView;

	public BannerHomeItemView(Context context) {
		super(context);
		setupViews();

	}

	public BannerHomeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.banner_home_item_view);
		mFrame1 = (FrameImageView) findViewById(R.id.frame1);
		mFrame2 = (FrameImageView) findViewById(R.id.frame2);
		mFrame3 = (FrameImageView) findViewById(R.id.frame3);
		mFrame4 = (FrameImageView) findViewById(R.id.frame4);
		mFrame5 = (FrameImageView) findViewById(R.id.frame5);
		mTextView1 = (TextView) findViewById(R.id.text1);
		mTextView2 = (TextView) findViewById(R.id.text2);
		mActTextView = (TextView) findViewById(R.id.act_name_textView);

		mCicleNameTextView = (TextView) findViewById(R.id.banner_circle_name);
		mDistanceTextView = (TextView) findViewById(R.id.banner_distance);
		mCircleSignal = (ImageView) findViewById(R.id.banner_site);
		mImagesContainer = (LinearLayout) findViewById(R.id.images_container);
		// Measured widths are zero until the first layout pass, so the resize waits for it; the
		// listener removes itself after one run because autoAdpt changes layout params, which
		// would fire it again.
		mFrame1.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						autoAdpt();
						mFrame1.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		this.setOnClickListener(this);
	}

	public void setData(JSONArray jsonArray) {
		mJSONArray = jsonArray;
	}

	public void setData(CityCircle cityCircle) {
		mCityCircle = cityCircle;
		fillImage();
	}

	/**
	 * Requires getImgLists to hold at least four URLs; with fewer, get throws
	 * IndexOutOfBoundsException. A missing background object leaves frame 1 with a null URL. All
	 * frames get their URLs and the texts are filled before any ajaxData call starts a load.
	 */
	public void fillImage() {
		String bgUrl = null;
		JSONObject bg = mCityCircle.getBackground();
		if (bg != null) {
			bgUrl = JSONUtil.getString(bg, "src");
		}
		String img1Url = mCityCircle.getImgLists().get(0);
		String img2Url = mCityCircle.getImgLists().get(1);
		String img3Url = mCityCircle.getImgLists().get(2);
		String img4Url = mCityCircle.getImgLists().get(3);
		mFrame1.setData(bgUrl);
		mFrame2.setData(img1Url);
		mFrame3.setData(img2Url);
		mFrame4.setData(img3Url);
		mFrame5.setData(img4Url);
		hanleCircleActivity();

		mCicleNameTextView.setText(mCityCircle.getName());
		// Distance is wrapped in parentheses with a unit suffix, e.g. 350 becomes "(350米)".
		mDistanceTextView.setText("(" + mCityCircle.getDistance() + "米" + ")");
		mFrame1.ajaxData();
		mFrame2.ajaxData();
		mFrame3.ajaxData();
		mFrame4.ajaxData();
		mFrame5.ajaxData();
	}

	/**
	 * Picks one of five marker drawables by cycling the position, e.g. index 7 gives 7 % 5 = 2, so
	 * circle_signal2.
	 */
	public void setSignalImageByPosition(int index) {
		int dstIndex = index % 5;

		int[] signals = { R.drawable.circle_signal, R.drawable.circle_signal1,
				R.drawable.circle_signal2, R.drawable.circle_signal3,
				R.drawable.circle_signal4 };
		mCircleSignal.setImageResource(signals[dstIndex]);
	}

	/**
	 * Passes the circle's href and name to the waterfall screen as extras named href and name.
	 */
	private void skipToWaterFall() {
		Intent intent = new Intent();
		intent.putExtra("href", mCityCircle.getHref());
		intent.putExtra("name", mCityCircle.getName());
		intent.setClass(mContext, WaterfallActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Chains frame loads: callback ids 0 to 4 follow list order, frame 1 loads first with the
	 * queue as its listener, and each completion starts the next frame.
	 */
	private void queueAjaxImage() {
		ArrayList<View> list = new ArrayList<View>();
		list.add(mFrame1);
		list.add(mFrame2);
		list.add(mFrame3);
		list.add(mFrame4);
		list.add(mFrame5);
		QueueAjax ajax = new QueueAjax(list);
		ajax.initQueue();
		mFrame1.setFramAjaxListener(ajax);
		mFrame1.ajaxData();
	}

	private void autoAdpt() {
		LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) mImagesContainer
				.getLayoutParams();
		// Fixed side margins of 35 and 21 dp are converted to pixels for the screen density.
		clp.setMargins(DensityUtil.dip2px(35), 0, DensityUtil.dip2px(21), 0);
		mImagesContainer.setLayoutParams(clp);

		int width = mFrame1.getMeasuredWidth();

		// The width > 1 guard skips resizing when the frame was not measured. Example: width 1000
		// gives height (int) 502.64 = 502.
		if (width > 1) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFrame1
					.getLayoutParams();
			int height = (int) (width * 0.50264f);
			lp.height = height;
			mFrame1.setLayoutParams(lp);
		}

		width = mFrame2.getMeasuredWidth();
		// All four thumbnails take frame 2's width as their height, so they are square only if
		// they share that width.
		if (width > 1) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFrame2
					.getLayoutParams();
			lp.height = width;
			mFrame2.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) mFrame3.getLayoutParams();
			lp.height = width;
			mFrame3.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) mFrame4.getLayoutParams();
			lp.height = width;
			mFrame4.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) mFrame5.getLayoutParams();
			lp.height = width;
			mFrame5.setLayoutParams(lp);

		}

	}

	@Override
	public void onClick(View v) {
		skipToWaterFall();
		super.onClick(v);
	}

	/**
	 * mIndex is the list position of the frame currently loading; success and failure advance the
	 * same way, so one failed image does not stall the rest.
	 */
	private class QueueAjax implements FrameImageView.FrameAjaxListener {

		private ArrayList<View> mViews;
		private int mIndex = 0;

		public QueueAjax(ArrayList<View> views) {
			mViews = views;
		}

		@Override
		public void onAjaxDone(int callBackId) {
			// Example with five frames: at mIndex 3 the frame at position 4 starts and mIndex
			// becomes 4; the next callback finds 4 + 1 < 5 false and the chain ends.
			if (mIndex + 1 < mViews.size()) {
				FrameImageView nextView = (FrameImageView) mViews
						.get(mIndex + 1);
				nextView.ajaxData();
				nextView.setFramAjaxListener(this);
				mIndex++;
			}
		}

		@Override
		public void onAjaxFail(int callBackId) {
			if (mIndex + 1 < mViews.size()) {
				FrameImageView nextView = (FrameImageView) mViews
						.get(mIndex + 1);
				nextView.ajaxData();
				nextView.setFramAjaxListener(this);
				mIndex++;
			}
		}

		/**
		 * Gives each frame its list position as callback id, so ids run from 0 to size - 1.
		 */
		public void initQueue() {
			for (int i = 0; i < mViews.size(); i++) {
				FrameImageView view = (FrameImageView) mViews.get(i);
				view.setCallBackId(i);
			}
		}
	}

	/**
	 * Missing fields arrive as the literal text "null", so each getter must return a non-null
	 * string. The checks run in order so the lower text ends as activity info when present,
	 * otherwise intro; activity info also switches the lower label to circle_act_info.
	 */
	private void hanleCircleActivity() {
		mTextView1.setText(mCityCircle.getBrands());
		mTextView2.setText(mCityCircle.getIntro());

		if (!mCityCircle.getActivity_info().equals("null")) {
			((TextView) findViewById(R.id.dynamic_text_view))
					.setText(R.string.circle_act_info);
			mTextView2.setText(mCityCircle.getActivity_info());
		}

		if (!mCityCircle.getIntro().equals("null")) {
			mTextView2.setText(mCityCircle.getIntro());
		}
		// The activity name label is shown, trimmed, only when a name exists, and is removed from
		// layout otherwise.
		if (!mCityCircle.getActivity_name().equals("null")) {
			mActTextView.setVisibility(View.VISIBLE);
			mActTextView.setText(mCityCircle.getActivity_name().trim());
		} else {
			mActTextView.setVisibility(View.GONE);
		}

		if (!mCityCircle.getActivity_info().equals("null")) {
			mTextView2.setText(mCityCircle.getActivity_info());
		}

		// Section visibility: the brand row hides when brands are missing, the lower row when both
		// intro and activity info are missing, and the whole block when all three are missing.
		if (mCityCircle.getBrands().equals("null")) {
			findViewById(R.id.ex_info_top).setVisibility(View.GONE);
		} else {
			mTextView1.setText(mCityCircle.getBrands());
			findViewById(R.id.ex_info_top).setVisibility(View.VISIBLE);
		}
		if (mCityCircle.getIntro().equals("null")
				&& mCityCircle.getActivity_info().equals("null")) {
			findViewById(R.id.ex_info_bottom).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ex_info_bottom).setVisibility(View.VISIBLE);
		}
		if (mCityCircle.getIntro().equals("null")
				&& mCityCircle.getBrands().equals("null")
				&& mCityCircle.getActivity_info().equals("null")) {
			findViewById(R.id.ex_info).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ex_info).setVisibility(View.VISIBLE);
		}

	}

}
