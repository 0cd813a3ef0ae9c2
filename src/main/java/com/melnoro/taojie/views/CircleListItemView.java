/*
 * Row view for a shopping-area list with a name label, a radio button and a divider. setData only
 * fills in the name. The label, radio button and divider are exposed through getters, so code
 * outside this class controls their check state and visibility.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class CircleListItemView extends BaseView {

	private TextView circleList;
	private RadioButton circleSelect;
	private String circleName;
	private View dividerView;

	/**
	 * Works only after setUpViews has run in a constructor; the name is kept in circleName but
	 * only written to the label here.
	 */
	public void setData(JSONObject object) {
		circleName = JSONUtil.getString(object, "name");
		circleList.setText(circleName);
	}

	public TextView getCircleList() {
		return circleList;
	}

	public RadioButton getCircleCheck() {
		return circleSelect;
	}

	public CircleListItemView(Context context) {
		super(context);
		setUpViews();
	}

	public CircleListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.circle_list_item);
		circleSelect = (RadioButton) findViewById(R.id.circle_check);
		circleList = (TextView) findViewById(R.id.circle_list_item_textView);
		dividerView = findViewById(R.id.divider_view);
	}
	
	public View getDividerView(){
		return dividerView;
	}
}
