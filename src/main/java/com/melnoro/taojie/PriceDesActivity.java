/*
 * Lets the user edit an item's price and, for type 2 only, a discounted sale price as well, then
 * returns the values to the calling screen. setupViews reads the "type", "price" and "sale_price"
 * extras, adjusts the layout and fills the fields. The confirm button in the top bar runs onClick,
 * which checks the input and returns it with RESULT_OK.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

public class PriceDesActivity extends BaseActivity implements View.OnClickListener {

	private TextView mOrignPriceTextView;
	private ViewGroup mSalePriceViewGroup;
	private View mPriceDividerView;
	private EditText mNowPriceEditText;
	private EditText mOrignPriceEditText;
	/**
	 * Listing type passed by the caller, 0 when the extra is missing. Types 0 and 1 hide the sale
	 * price row and relabel the price; only type 2 validates a sale price and returns it.
	 */
	private int mType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}
	
	private void setupViews() {
		mType = getIntent().getIntExtra("type", 0);
		String price = getIntent().getStringExtra("price");
		String sale_price = getIntent().getStringExtra("sale_price");
		setBodyContentView(R.layout.price_des_activity, true);
		setTopTitle("价格描述");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setText("确定");
		mToptitleView.mPublishTextView.setOnClickListener(this);
		mOrignPriceTextView = (TextView) findViewById(R.id.orign_price_text);
		mPriceDividerView = findViewById(R.id.price_divider);
		mSalePriceViewGroup = (ViewGroup) findViewById(R.id.saleprice_parent);
		mNowPriceEditText = (EditText) findViewById(R.id.now_price_edit);
		mOrignPriceEditText = (EditText) findViewById(R.id.origin_price_edit);
		
		//根据淘接宝的类型，改变用户页面的布局
		if(mType == 0) {
			mOrignPriceTextView.setText("价格:");
			mPriceDividerView.setVisibility(View.GONE);
			mSalePriceViewGroup.setVisibility(View.GONE);
		}else if(mType == 1) {
			mOrignPriceTextView.setText("价格:");
			mPriceDividerView.setVisibility(View.GONE);
			mSalePriceViewGroup.setVisibility(View.GONE);
		}if(!JSONUtil.isNull(sale_price)){
			mNowPriceEditText.setText(sale_price);
		}
		if(!JSONUtil.isNull(price)) {
			mOrignPriceEditText.setText(price);
		}
		mOrignPriceEditText.setFocusable(true);
		mOrignPriceEditText.setFocusableInTouchMode(true);
		mOrignPriceEditText.requestFocus();
	}
	
	
	
	@Override
	public void onClick(View v) {
		if(v == mToptitleView.mPublishTextView) {
			String price = mOrignPriceEditText.getText().toString();
			String sale_price = mNowPriceEditText.getText().toString();
			Intent intent =new Intent();
			// Example: price 100 with sale 80 passes, and 100 with 120 is rejected by a toast.
			// Equal values pass because the check is strictly greater.
			if(mType == 2) {
				if(price == null || (price.length() <= 0) || (sale_price == null || sale_price.length() <= 0)) {
					UICore.getInstance().makeToast(this, "折扣价或原价不能为空！");
					return;
				}
				if(price != null && sale_price != null) {
					float orignPrice, discountPrice;
					// A field may hold text that is no number, such as a lone decimal point.
					try {
						orignPrice = new Float(price);
						discountPrice = new Float(sale_price);
					} catch (NumberFormatException e) {
						UICore.getInstance().makeToast(this, "请输入正确的价格！");
						return;
					}
					if(discountPrice > orignPrice){
						UICore.getInstance().makeToast(this, "折扣价不能大于原价！");
						return;
					}
				}
				intent.putExtra("sale_price", sale_price);
			}
			// For types other than 2, the price is returned without any check and may be empty. No
			// sale_price extra is set, so PublishActivity reads it back as null.
			intent.putExtra("price", price);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
