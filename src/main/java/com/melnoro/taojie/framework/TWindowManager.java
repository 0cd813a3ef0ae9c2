/*
 * Keeps one BaseView per window number and shows the requested view by hiding every registered
 * window and then making the given one visible. Non-home windows are added to the container the
 * first time their number is seen, so setTWindowContainer must be called before that.
 */
package com.melnoro.taojie.framework;

import android.view.View;

import com.melnoro.taojie.home.HomePageWindow;

import java.util.HashMap;
import java.util.Iterator;

public class TWindowManager {

	// window 标号
	public static final int HOMEPAGE_WINDOW = 0;
	public static final int HOT_WINDOW = 1;
	public static final int SHARE_WINDOW = 2;
	public static final int CATEGORY_WINDOW = 3;
	public static final int USERINFO_WINDOW = 4;
	
	/**
	 * Static yet reset by each constructor, so creating another manager drops every window
	 * registered so far.
	 */
	public static HashMap<Integer, BaseView> mHashMap;
	
	private TWindowContainer mTWindowContainer;
	
	public TWindowManager() {
		mHashMap = new HashMap<Integer, BaseView>();
	}
	
	public void setTWindowContainer(TWindowContainer TWindowContainer) {
		this.mTWindowContainer = TWindowContainer;
	}
	
	/**
	 * <p>功能: 显示并初始化WINDOW</p>
     * <p>逻辑: 首次显示时添加至TWindowContainer，隐藏其他WINDOW</p>
	 * 
	 * @param windowType
	 * @param baseView
	 */
	public void showContent(int windowType,BaseView baseView) {
		if(!mHashMap.containsKey(windowType)){
			mHashMap.put(windowType, baseView);
			if(!(baseView instanceof HomePageWindow)){
				mTWindowContainer.addView((baseView));
			}
		}
		for(Iterator iter = mHashMap.keySet().iterator(); iter.hasNext();)   
		{   
			Object key = iter.next();
			BaseView window = mHashMap.get(key);
			window.setVisibility(View.INVISIBLE);
		}
		baseView.setVisibility(View.VISIBLE);
	
	}
}
