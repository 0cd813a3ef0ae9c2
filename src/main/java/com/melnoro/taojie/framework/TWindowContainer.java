/*
 * A FrameLayout subclass with no added behavior; TWindowManager adds windows into it and toggles
 * their visibility.
 */
package com.melnoro.taojie.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * <p>类型: FrameLayout</p>
 * <p>功能: 显示Window的容器</p>
 *
 */
public class TWindowContainer extends FrameLayout {

	public TWindowContainer(Context context) {
        super(context);
    }
	
    public TWindowContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
}
