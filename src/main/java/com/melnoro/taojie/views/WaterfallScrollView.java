/*
 * Extends a pull-to-refresh scroll view and turns scroll and touch events into OnScrollListener
 * callbacks. getView must run first, because it takes the first child as the content and creates
 * the handler and touch listener that the later steps use. Small scroll steps queue an idle
 * message after 100 ms. Lifting a finger queues a check after 200 ms that reports bottom, top,
 * idle or still moving. Scrolling to y 0 while the init flag is set queues onInit after 200 ms.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WaterfallScrollView extends TScrollView {
	/**实时观察滚动动向*/
	private Handler mHandler;
	private OnScrollListener onScrollListener;
	/**观察滚动动向的记录 y轴*/
	private int mPreviousScrollY;
	private View mView;
	/**滚动到底部或顶部停止状态*/
	private boolean isIdle = false ;
	/**实时观察是否滚动到默认第一项*/
	private boolean isInit = true ;
	private static final int MSG_IDLE = 0;
	private static final int MSG_SCROLL = 1;
	/**waterflowitemview 初始化完毕的信号*/
	private static final int MSG_INIT = 2;
	
	public WaterfallScrollView(Context context) {
		super(context);
	}
	
	public WaterfallScrollView(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	 
	/* 当View的滚动条滚动时被调用 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onAutoScroll(l, t, oldl, oldt);
		}
		// A step under 3 pixels, such as t 503 from oldt 501, is read as the scroll settling and
		// queues onScrollIdle after 100 ms. Every such step queues another message.
		int span=t-oldt;
		//如果用户滚动时不处于惯性状态，而自动滚动时处于惯性状态。当处于小范围的滑动状态或者停止状态
		if(!isIdle&&(Math.abs(span)<3)&&onScrollListener!=null){
			//手动跟随滚动处于惯性状态
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_IDLE),100);
		}
	}
	/*
	 * 滑动到指定的位置，当第一次滑动到0时启动MSG_INIT消息
	 */
	@Override
	public void scrollTo(int x, int y) {
		// This fires only while isInit is set. finishInit clears the flag and restInit sets it
		// again.
		if (isInit && y == 0) {
			// 初始进入时延迟发送初始化消息
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT), 200);
		}
		super.scrollTo(x, y);
	}
	
	public View getView(){
		mView=getChildAt(0);
		if (mView!=null) {
			init();
		}
		return mView;
	}
	
	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
	}
	
	
	/**
	 * Each call builds a new handler on the calling thread's looper. Messages already posted to an
	 * earlier handler are still delivered by it.
	 */
	private void init(){
		setOnTouchListener(onTouchListener);
		
		//实时的检测滚动状态
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_IDLE://监听滚动,滚动处于惯性状态
					if(onScrollListener!=null)
						onScrollListener.onScrollIdle();
					break;
				case MSG_SCROLL://监听滚动,滚动处于非惯性状态
					// The bottom is reached once the content height is within the visible window's
					// lower edge. For example, content 2000, scroll 1200 and height 800 give 2000
					// <= 2000.
					if(mView.getMeasuredHeight()<=getScrollY()+getHeight()){//滚动到所有控件最下面
						if(onScrollListener!=null)
							onScrollListener.onBottom();
					}else if(getScrollY()==0){//滚动到所有控件的最上面
						if(onScrollListener!=null)
							onScrollListener.onTop();
					}else {//处于滚动动向的中间范围
						if(onScrollListener!=null){//随着触摸向的滚动而处理痕迹y
							int currentY=getScrollY();
							// mPreviousScrollY was taken when the touch ended, so an unchanged
							// offset 200 ms later means the scroll has stopped.
							if (mPreviousScrollY==currentY) {
								onScrollListener.onScrollIdle();
							}else {
								onScrollListener.onInterceptScroll();
							}
						}	
					}
					break;
					
				case MSG_INIT:
					if(onScrollListener!=null){
						onScrollListener.onInit();
					}
					break;

				default:	
					break;
				}
			}
		};
	}
	
	OnTouchListener onTouchListener=new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The action is not masked, so multi-touch pointer events reach the default branch
			// along with UP and CANCEL.
			int action= event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE://检测当触摸向不是处于上拉状态的改变的动向
				break;
				
			default://没有监听到触摸动向时获取滚动动向
				if (mView != null && onScrollListener!=null) {
					mPreviousScrollY = getScrollY();
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SCROLL), 200);
				}
			break;
			}
			// Returning false lets the scroll view still handle the event itself.
			return false;
		}
	};
	
	/** 标记初始化完成 */
	public void finishInit() {
		if (isInit) {
			isInit = false;
		}
	}
	/** 重置时候的工作 */
	public void restInit() {
		isInit = true;
	}
	
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
	/** 改变下拉刷新头部的状态 */
	public void changeHeaderState(int state) {
		// mState is inherited from the superclass and is set before it is asked to redraw the
		// header.
		mState = state;
		super.changeHeaderViewByState();
	}
	
	
	
	public interface OnScrollListener{
		/*滚动中*/
		public void onAutoScroll(int l, int t, int oldl, int oldt);
		/*处于拖动跟随滚动的惯性中 停留在小范围或停下了*/
		public void onScrollIdle();
		/*处于拖动跟随滚动的非惯性中*/
		public void onInterceptScroll();
		/*滚动到最上*/
		public void onTop();
		/*滚动到底*/
		public void onBottom();
		/** * 确认滚动到默认第一项 */
		public void onInit();
	}
}
