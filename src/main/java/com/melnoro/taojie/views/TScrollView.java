/*
 * Implements pull-to-refresh on a ScrollView. One vertical container is the scroll view's only
 * child: it holds a header, hidden by a negative top padding equal to its measured height, and the
 * content added through addChild. Touch moves that start while the view is scrolled to the top
 * drive a small state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING). The machine
 * reveals the header by half the finger's travel, flips the arrow, and calls the listener on
 * release. The caller ends a refresh with onRefreshComplete, which stamps the time and animates
 * the header back out of sight.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melnoro.taojie.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的滚动视图
 */
public class TScrollView extends ScrollView {
	private LinearLayout mHeaderContainer;// 头部具体控件布局容器，是head_view的看不见的父布局
	private LinearLayout mHeaderView;// 头部具体控件
	/**
	 * True once a start Y has been taken at scroll position 0; pull distances are measured from
	 * that Y until the finger lifts.
	 */
	private boolean isRecored;// 判断是否计算移动距离

	private int mHeaderHeight;// 头部控件自适应高度
	private int mPreviousY;// 拉动时候的纵坐标
	/**
	 * Shared by onTouchEvent, which sets it on down, and onInterceptTouchEvent, which overwrites
	 * it on each move while tracking horizontal swipes.
	 */
	private int mPreviousX;
	
	private boolean isHorisontalIntecrept;
	
	private boolean isXRecored;
	
	private TextView mTipsTextview;
	private TextView mLastUpdatedTextView;
	private ImageView mArrowImage;
	private ProgressBar mProgressBar;

	private RotateAnimation mUpAnimation;
	private RotateAnimation mDownAnimation;
	
	protected int mState;// 当前状态
	
	/**
	 * Set on entering RELEASE_TO_REFRESH so that a drag back into PULL_TO_REFRESH plays the
	 * reverse arrow animation; reset when the finger lifts.
	 */
	private boolean isBack;

	private OnRefreshListener refreshListener;
	
	private TranslateAnimation mScrollBackAnimation;
	//状态数据
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 0;
	public static final int REFRESHING = 2;
	public static final int DONE = 3;
	private static final int LOADING = 4;
	
	/**
	 * Set while pulling or ready to release, so that the move event is consumed and the ScrollView
	 * does not also scroll.
	 */
	private boolean canReturn;// 是否直接消费本次触摸事件
	
	/**
	 * Stays false until a listener is set; until then onTouchEvent only delegates to ScrollView.
	 */
	private boolean isRefreshable;//是否能进行下拉刷新

	/**
	 * The header moves one pixel for every RATIO pixels the finger travels.
	 */
	private static final int RATIO = 2;// 手指拖动和View移动间的关系

	public TScrollView(Context context) {
		super(context);
		init(context);
	}

	public TScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderContainer = new LinearLayout(context);
		// This container is the ScrollView's single direct child; ScrollView accepts only one, so
		// all content goes into it through addChild.
		mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
		
		//初始化头部视图
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.scroll_header_view, null);
		mArrowImage = (ImageView)mHeaderView.findViewById(R.id.head_arrowImageView);// 头部箭头图片
		mProgressBar = (ProgressBar)mHeaderView.findViewById(R.id.head_progressBar);//提示进度
		mTipsTextview = (TextView) mHeaderView.findViewById(R.id.head_tipsTextView);//提示看的的头部显示
		mLastUpdatedTextView = (TextView) mHeaderView.findViewById(R.id.head_lastUpdatedTextView);//上次更新时间
		
		// Measures the header before any layout pass so its natural height is known here, in the
		// constructor.
		measureView(mHeaderView);//测量
		mHeaderHeight = mHeaderView.getMeasuredHeight();//获取高度
		mHeaderView.setPadding(0, -1*mHeaderHeight, 0, 0);//设置初始下边距离
		mHeaderView.invalidate();
		
		mHeaderContainer.addView(mHeaderView);
		addView(mHeaderContainer);

		//初始化箭头和回滚动画
		mUpAnimation = new RotateAnimation(0, -180,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mUpAnimation.setInterpolator(new LinearInterpolator());
		mUpAnimation.setDuration(250);
		mUpAnimation.setFillAfter(true);

		mDownAnimation = new RotateAnimation(-180, 0,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mDownAnimation.setInterpolator(new LinearInterpolator());
		mDownAnimation.setDuration(200);
		mDownAnimation.setFillAfter(true);
		
		// Slides the whole container from one header height below its place back to its normal
		// position; it is started when the state returns to DONE.
		mScrollBackAnimation = new TranslateAnimation(0, 0, mHeaderHeight, 0);
		mScrollBackAnimation.setInterpolator(new DecelerateInterpolator());
		mScrollBackAnimation.setDuration(300);
		mScrollBackAnimation.setFillAfter(true);
		
		mState = DONE;
		isRefreshable = false;
		canReturn = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(isRefreshable){
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // On lift: a short pull (PULL_TO_REFRESH) collapses, while RELEASE_TO_REFRESH
                // starts a refresh. An ongoing refresh or load is left alone.
                if (mState != REFRESHING && mState != LOADING) {
                    if (mState == DONE) {
                        //Nothing need to do.
                    }

                    if (mState == PULL_TO_REFRESH) {
                        mState = DONE;
                        changeHeaderViewByState();
                    }

                    if (mState == RELEASE_TO_REFRESH) {
                        mState = REFRESHING;
                        changeHeaderViewByState();
                        onRefresh();
                    }
                }
                
                isRecored = false;
                isBack = false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	// Reset Y
                if (getScrollY() == 0 && !isRecored) {
                    isRecored = true;
                    mPreviousY = (int) event.getY();
                    mPreviousX = (int) event.getX();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int tempY = (int) event.getY();
                // A pull can also begin mid-gesture, at the first move seen after the list reaches
                // the top.
                if(!isRecored && getScrollY() == 0) {
					isRecored = true;
					mPreviousY = tempY;
				}

				if (mState != REFRESHING && isRecored && mState != LOADING) {
					// 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动

					// 可以松手去刷新了
					if (mState == RELEASE_TO_REFRESH) {

						canReturn = true;
						// Dragging back under the threshold while still below the start Y returns
						// to plain pulling. Moving to or above the start Y collapses the header.
						if (((tempY - mPreviousY)/ RATIO < mHeaderHeight)&& (tempY - mPreviousY) > 0) {// 由松开刷新状态转变到下拉刷新状态
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();

						} else if (tempY - mPreviousY <= 0) {// 一下子推到顶了
							mState = DONE;
							changeHeaderViewByState();
						}
					}
					// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_Refresh状态
					if (mState == PULL_TO_REFRESH) {

						canReturn = true;
						// 下拉到可以进入RELEASE_TO_REFRESH的状态
						if ((tempY - mPreviousY) / RATIO >= mHeaderHeight) {
							mState = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();

							// 上推到顶了
						} else if (tempY - mPreviousY <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
					}
					// done状态下
					if (mState == DONE) {
						// In DONE, canReturn stays false, so this move still reaches ScrollView;
						// consuming starts with the next move.
						if (tempY - mPreviousY > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					// 更新头部的空间
					if (mState == PULL_TO_REFRESH) {
						// For an 80 px header and a 100 px drag, the padding is −80 + 50 = −30: 50
						// px of the header are visible.
						mHeaderView.setPadding(0,-1 * mHeaderHeight + (tempY - mPreviousY)/ RATIO,0, 0);
					}
					//可以松手去刷新状态
					if(mState == RELEASE_TO_REFRESH){
						// Past the threshold the padding turns positive, pushing the header
						// further down. For example, a 200 px drag gives 100 − 80 = 20.
						mHeaderView.setPadding(0, (tempY - mPreviousY) /RATIO - mHeaderHeight, 0, 0);
					}
					
					if(canReturn){
						canReturn = false;
						return true;
					}
				}
            }
		}
		return super.onTouchEvent(event);
	}

	/**
	 *  根据当前状态更改头部视图
	 */
	public void changeHeaderViewByState() {
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImage.setVisibility(View.VISIBLE);//设置图标可见
			mProgressBar.setVisibility(View.GONE);//设置进度要给隐藏
            mTipsTextview.setVisibility(View.VISIBLE);//提示文字可见
            mLastUpdatedTextView.setVisibility(View.VISIBLE);//设置上次更新时间可见
            mArrowImage.clearAnimation();//清除动画
            //改变图标，并执行动画
            mArrowImage.startAnimation(mUpAnimation);
            mTipsTextview.setText("松开刷新");//设置提示文字
			break;
			
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);//进度条隐藏
			mTipsTextview.setVisibility(View.VISIBLE);//提示文字显示
			mLastUpdatedTextView.setVisibility(View.VISIBLE);//上次访问文字显示
			mArrowImage.clearAnimation();//清理动画
			mArrowImage.setVisibility(View.VISIBLE);//箭头显示
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBack) {
				isBack = false;
				//清理动画再执行掉头动作
				mArrowImage.clearAnimation();
				mArrowImage.startAnimation(mDownAnimation);

				mTipsTextview.setText("下拉刷新");
			} else {
				mTipsTextview.setText("下拉刷新");
			}
			break;

		case REFRESHING:

			// Zero padding keeps the header fully visible while the refresh runs.
			mHeaderView.setPadding(0, 0, 0, 0);
			mProgressBar.setVisibility(View.VISIBLE);//显示进度板
			mArrowImage.clearAnimation();//清理箭头动画
			mArrowImage.setVisibility(View.GONE);//设置箭头不可见
			mTipsTextview.setText("正在刷新...");//文字状态更改
			mLastUpdatedTextView.setVisibility(View.VISIBLE);

			break;
		case DONE:
			//按照原始路径进行回滚操作
			mScrollBackAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The header is hidden again as the slide starts, so the container moves up
					// from where the shown header left it.
					mHeaderView.setPadding(0, -1*mHeaderHeight, 0, 0);//设置初始下边距离
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mHeaderContainer.startAnimation(mScrollBackAnimation);//执行回滚动画
			mProgressBar.setVisibility(View.GONE);//进度条隐藏
			mArrowImage.clearAnimation();//箭头动画清理
			mArrowImage.setImageResource(R.drawable.xlistview_arrow);//执行原始箭头
			mTipsTextview.setText("下拉刷新");//尝试文字显示
			mLastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
			
		case LOADING:
			break;
		}
	}

	/**
	 * 测量头部视图的尺寸
	 * @param child
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0. Inflating with a null root leaves the
		// layout params null, and the MATCH_PARENT/WRAP_CONTENT defaults above are used instead.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive layout height is measured exactly; otherwise the height is unbounded,
		// giving the header's natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 设置下拉刷新事件监听
	 * @param refreshListener
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Installing a listener is what enables pulling.
		isRefreshable = true;
	}

	/**
	 * 告知控件刷新已经完成
	 */
    public void onRefreshComplete() {
        // Must be called after a refresh; until then the state stays REFRESHING and further pulls
        // are ignored.
        mState = DONE;
        SimpleDateFormat   sdf   =  new SimpleDateFormat("HH:mm:ss");
        java.util.Date curDate = new Date(System.currentTimeMillis());
        String time = sdf.format(curDate);
        mLastUpdatedTextView.setText("上次更新:" + time);
        changeHeaderViewByState();
    }

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * 下拉刷新事件监听接口
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 添加子控件，自定义视图通过此方法放入
	 * @param child
	 */
	public void addChild(View child) {
		mHeaderContainer.addView(child);
	}
	
	/**
	 * 在指定位置添加子控件
	 * @param child
	 * @param position
	 */
	public void addChild(View child, int position) {
		mHeaderContainer.addView(child, position);
	}

	public void setVisiableHeight(int height) {
		if (height < 0)
			height = 0;
		// The cast works because the header's parent is the LinearLayout container, which gives it
		// LinearLayout params. Negative heights were clamped to 0 above.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean result = false;
        if (isHorisontalIntecrept) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if(!isXRecored){
            		mPreviousX = (int) ev.getX();
            		isXRecored = true;
            	}
            	break;
            case MotionEvent.ACTION_UP:
            	isXRecored = false;
            	break;
            case MotionEvent.ACTION_MOVE: {              
                int deltaX = 0;//用来确定，你是要划动内容而还是咱们滚动条的
                if(isXRecored){
                	int tempX = (int) ev.getX();
                	//做减法，在意移动水平坐标的数值
                	deltaX = tempX - mPreviousX;
                	mPreviousX = tempX;
                }
                //若是在范围内可以允许进行滚动操作
				if (Math.abs(deltaX) < 25) {
					break;
				} else {
					result = false;
					return result;
				}
            }
            default: {
            }
            }
        }
        result = super.onInterceptTouchEvent(ev);
        return result;
    }
	
	public void enableHorizontalIntecrept(boolean isEnable){
		if(isEnable){
            isHorisontalIntecrept = true;
        }else{
            isHorisontalIntecrept = false;
        }
	}
	
	/**
	 * 设置当前状态，方便其他控件改变本处状态
	 * @param state 状态码
	 */
	public void setState(int state){
		// Changes only the state value; the header does not change until changeHeaderViewByState
		// runs.
		mState = state;
	}
}
