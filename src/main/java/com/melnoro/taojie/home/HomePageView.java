/*
 * Inflates home_page_view and sets up its XListView with a HomeHeaderView header and a
 * HomePageAdapter; no data is loaded and no listeners are attached here.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.data.HomePageAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.views.XListView;

public class HomePageView extends BaseView {

	private XListView mHomePageXListView ;
	private HomePageAdapter mHomePageAdapter;
	
	public HomePageView(Context context) {
		super(context);
		this.setupViews();
	}
	
	public HomePageView(Context context ,AttributeSet attrs){
		super(context,attrs);
		this.setupViews();
	}
	private void setupViews(){
		setContentView(R.layout.home_page_view);
		mHomePageXListView=(XListView) mView.findViewById(R.id.homePageXListView);
		
		// The header goes in before setAdapter, because older Android list views reject
		// addHeaderView once an adapter is set.
		mHomePageXListView.addHeaderView(new HomeHeaderView(mContext));
		mHomePageAdapter=new HomePageAdapter(mContext);
		mHomePageXListView.setAdapter(mHomePageAdapter);
	}

}
