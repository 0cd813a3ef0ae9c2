/*
 * Draws a slide switch from a background bitmap and a knob bitmap, and turns touch gestures into
 * an on/off state. A press inside the background starts a slide and a move updates the knob
 * position. A lift decides the state by which half of the background the finger left on. While
 * sliding, the knob follows the finger; otherwise it rests at the left (off) or right (on) edge. A
 * listener registered with setOnSwitchListener is told only when a lift changes the state, and the
 * view sizes itself to the on-state background.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnoro.taojie.R;

/**
 * 自定义一个开关控件(滑动开关)
 */
public class TSlideSwitcherView extends View implements View.OnTouchListener{  
	//图片资源创建
    private Bitmap mSwitchOnBgBitmap, mSwitchOffBgBitmap, mSwitchBtnBitmap;
    
    //手指按下(有前一个状态，)，滑动，抬起后当前的位置（点）           
    private float mPressX, mCurrentX;
    
    //是否正在滑动的检测标志
    private boolean isSliding = false;
    
    //开关的两个状态
    private Rect mOnRect, mOffRect;
    
    //当前的开关状态
    private boolean isSwitcherOn = false;
    
    //定义一个开关状态改变后的监听事件
    private OnSwitchListener mOnSwitcherListener;
    
    //定义一个当前的开关监听是否开启
    private boolean isSwitchListenerOn = false;
    
    public TSlideSwitcherView(Context context) { 
    	super(context); 
    	setupViews();
    }  
    
    public TSlideSwitcherView(Context context, AttributeSet attrs) { 
    	super(context, attrs); 
    	setupViews();
    }  
    
    private void setupViews(){
    	// Touches are handled in onTouch through this listener rather than in onTouchEvent.
    	setOnTouchListener(this); 
		
		//在初始化时，设置开关状态图片资源，当然调用者也可以通过 setImageResource 方法来进行设置
		setImageResource(R.drawable.switch_bg,
								R.drawable.switch_bg, R.drawable.switch_btn);
		
		// 设置当前的开关状态，true为on
		setSwitchState(true);
    }  
    
    /**
     * 设置开关图片资源
     * 
     * @param resIdOn 开状态图
     * @param resIdOff 关状态图
     * @param resIdBtn 滑动按钮图
     */
    public void setImageResource(int resIdOn, int resIdOff, int resIdBtn) {
    	//方便图片资源调用 
    	mSwitchOnBgBitmap = BitmapFactory.decodeResource(getResources(), resIdOn);
    	mSwitchOffBgBitmap = BitmapFactory.decodeResource(getResources(), resIdOff);
    	mSwitchBtnBitmap = BitmapFactory.decodeResource(getResources(), resIdBtn);
    	//建立两种开关状态 
    	mOnRect = new Rect(mSwitchOffBgBitmap.getWidth() - mSwitchBtnBitmap.getWidth(), 
    					   0, mSwitchOffBgBitmap.getWidth(), mSwitchBtnBitmap.getHeight());
    	// The knob's resting spots are flush left for off and flush right for on. For a 100-pixel
    	// background and a 40-pixel knob, the on rectangle starts at 60.
    	mOffRect = new Rect(0, 0, mSwitchBtnBitmap.getWidth(), mSwitchBtnBitmap.getHeight());
    } 
    
    /**
     * 修改开关中间的按钮图标
     * @param sourceID 按钮的资源ID
     */
    public void changeBtnSrc (int sourceID) {
    	  // Only the knob bitmap changes. The resting rectangles keep the sizes computed from the
    	  // previous knob.
    	  mSwitchBtnBitmap = BitmapFactory.decodeResource(getResources(), sourceID);
    }
    
    /**
     * 记录当前的开关状态，打开时为true，反之为false
     */
    public void setSwitchState(boolean switchState) {
    	// Does not trigger a redraw; updateSwitchState is the one that also invalidates.
    	isSwitcherOn = switchState;
    }
    
    /**
     * 获得当前的开关状态
     * @return 当前开关状态
     */
    public boolean getSwitchState() {
    	return isSwitcherOn;
    }
    
    /**
     * 更新当前开关状态
     * @param enable 当前要设置的开关状态
     */
    public void updateSwitchState(boolean enable){
    	isSwitcherOn = enable;
    	invalidate();
    }
    
    //开关某个状态的绘制
    @Override  
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	Matrix matrix = new Matrix();
    	Paint paint = new Paint();
    	// The background follows mCurrentX, the last touch position, rather than isSwitcherOn. A
    	// position left of half the width draws the off image.
    	float x = 0;
    	
    	//开和关两张背景图片的绘制
    	if (mCurrentX < (mSwitchOnBgBitmap.getWidth() / 2)) {
    		canvas.drawBitmap(mSwitchOffBgBitmap, matrix, paint); 
    	} else {
    		canvas.drawBitmap(mSwitchOnBgBitmap, matrix, paint);
    	}
    	
    	//滑动和停止中间滑块的绘制
    	if (isSliding) {
    		// The knob is centred on the finger. With a 40-pixel knob and the finger at 30, x is
    		// 10.
    		if ( mCurrentX > mSwitchOnBgBitmap.getWidth()) {
    			x =  (mSwitchOnBgBitmap.getWidth() - mSwitchBtnBitmap.getWidth());
    		}else {
    			x = mCurrentX - mSwitchBtnBitmap.getWidth() / 2;
    		}
    		
    	} else {
    		if (isSwitcherOn) {
    			x = mOnRect.left;
    		} else {
    			x = mOffRect.left;
    		}
    	}
    	
    	// Keeps the knob inside the background. With a 100-pixel background and a 40-pixel knob, x
    	// stays between 0 and 60, so a finger at 90 (x of 70) is drawn at 60.
    	if (x < 0) {
    		x = 0;
    	} else if (x > mSwitchOnBgBitmap.getWidth() - mSwitchBtnBitmap.getWidth()) {
    		x = mSwitchOnBgBitmap.getWidth() - mSwitchBtnBitmap.getWidth();
    	}
    	
    	//在开关图的基础上绘制滑块
    	canvas.drawBitmap(mSwitchBtnBitmap, x, 0, paint);
    }  
    
    //重新组件整个视图的View宽和高（能显示开关的宽和高范围）
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Reports the on-state background's size and ignores the sizes offered by the parent.
    	if (mSwitchOnBgBitmap != null) {
    		setMeasuredDimension(mSwitchOnBgBitmap.getWidth(), mSwitchOnBgBitmap.getHeight());
    	}  	
    }  
    
    //关于开关触屏事件的监听 
    public boolean onTouch(View v, MotionEvent event) {
    	switch(event.getAction()) { 
    	case MotionEvent.ACTION_DOWN:
    		// 判断当前的事件在图片区域内
    		if (event.getX() > mSwitchOnBgBitmap.getWidth() || event.getY() > mSwitchOnBgBitmap.getHeight()) {
    			return false;
    		}
    		isSliding = true;
    		mPressX = event.getX();
    		mCurrentX = mPressX;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		mCurrentX = event.getX();
    		// The redraw is requested with postInvalidate from a short-lived thread, and
    		// postInvalidate queues it for the UI thread.
    		new Thread(new Runnable() {
				public void run() {
					TSlideSwitcherView.this.postInvalidate();
				}
    		}).start();
    		break;
    	case MotionEvent.ACTION_UP:
    		isSliding = false;
    		boolean last_switch_state = isSwitcherOn;
    		// The new state comes from the lift position alone. With a 100-pixel background,
    		// lifting at 50 or more turns the switch on and lifting at 49 turns it off.
    		if (event.getX() >= (mSwitchOnBgBitmap.getWidth() / 2)) {
    			isSwitcherOn = true;
    		} else {
    			isSwitcherOn = false;
    		}
    		
    		//若开关状态有发生变化,并且设置了开关状态变换监听，则开关状态变换
    		if (isSwitchListenerOn && (last_switch_state != isSwitcherOn)) {
    			mOnSwitcherListener.onSwitched(this, isSwitcherOn);
    		}
    		new Thread(new Runnable() {
				public void run() {
					TSlideSwitcherView.this.postInvalidate();
				}
			}).start();
			break;
    	}  
    	// Any other action, such as a cancel, is still reported as consumed.
    	return true;
    }
    
	public void setOnSwitchListener(OnSwitchListener onSwitcherListener) {
		this.mOnSwitcherListener= onSwitcherListener;
		isSwitchListenerOn = true;
	}

	/**
	 * 设置自定义开关状态监听，相当于实现了view.OnClickListener接口的onClick 方法， 开关状态切换后的功能键
	 */
	public interface OnSwitchListener {
		void onSwitched(View v, boolean isSwitchOn);
	}  
}
