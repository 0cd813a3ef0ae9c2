/*
 * A two-button tab bar for "hot" and "new". The hot button is highlighted when the bar is built.
 * Each public method restyles both buttons, so exactly one button, or neither, shows the selected
 * background and text style. The bar only changes how the buttons look; click listeners are
 * attached by the hosting view.
 */
package com.melnoro.taojie.hot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class HotNavBar extends BaseView { 
    
    private Button mHotButton;
    private Button mNewButton;

    public HotNavBar(Context context) {
        super(context);
        setupViews();
    }
    
    public HotNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Both constructors end here. The hot button gets its selected look right away so the bar
     * matches the hot tab shown first, while the new button keeps whatever its layout gives it.
     * mView and mContext come from BaseView.
     */
    private void setupViews() {
        setContentView(R.layout.hot_navbar);

        mHotButton = (Button) mView.findViewById(R.id.hotnavbar_hot);
        mHotButton.setBackgroundResource(R.drawable.hotnavbar_hot_bg_pre);
        mHotButton.setTextAppearance(mContext, R.style.TitleTextSelectedStyle);
        mNewButton = (Button) mView.findViewById(R.id.hotnavbar_new);
    }
    
    /**
     * Each selector sets both buttons' background and text style, so the result does not depend on
     * the bar's previous state.
     */
    public void hotButtonSelected(){
        mHotButton.setBackgroundResource(R.drawable.hotnavbar_hot_bg_pre);
        mHotButton.setTextAppearance(mContext, R.style.TitleTextSelectedStyle);
        mNewButton.setBackgroundResource(R.drawable.hotnavbar_new_nor);
        mNewButton.setTextAppearance(mContext, R.style.TitleTextStyle);
    }
    
    /**
     * Puts both buttons in their unselected look, so no tab appears active.
     */
    public void disCountButtonSelected(){
        mHotButton.setBackgroundResource(R.drawable.hotnavbar_hot_bg_nor);
        mHotButton.setTextAppearance(mContext, R.style.TitleTextStyle);
        mNewButton.setBackgroundResource(R.drawable.hotnavbar_new_nor);
        mNewButton.setTextAppearance(mContext, R.style.TitleTextStyle);
    }
    
    public void newButtonSelected(){
        mHotButton.setBackgroundResource(R.drawable.hotnavbar_hot_bg_nor);
        mHotButton.setTextAppearance(mContext, R.style.TitleTextStyle);
        mNewButton.setBackgroundResource(R.drawable.hotnavbar_new_pre);
        mNewButton.setTextAppearance(mContext, R.style.TitleTextSelectedStyle);
    }
    
}
