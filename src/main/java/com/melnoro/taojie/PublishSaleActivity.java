/*
 * Lets a store owner type a sale notice and send it. onCreate makes the title bar's publish text
 * call onClick. onClick checks the text and the user's "store" link, then calls TApi.publishSale.
 * On success the NormalAPICallBack toasts and closes the screen; on failure it toasts the action
 * name with the error code.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melnoro.taojie.api.NormalAPICallBack;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

/**
 * 发布促销: the text box of a store's sale; the title bar's publish text PUTs it to the user's store link.
 */
public class PublishSaleActivity extends BaseActivity implements View.OnClickListener {

	private EditText mSaleEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyContentView(R.layout.publish_sale_activity, true);
		setTopTitle("发布促销");
		mSaleEditText = (EditText) findViewById(R.id.input_edit_text);
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String sale = mSaleEditText.getText().toString();
		// The user's links are stored as JSON text. Missing or unparsable text gives a null array,
		// getHrefByRel then returns null, and the second branch reports that.
		String url = JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks()), "store");
		// Whitespace-only text counts as empty, but the untrimmed text is what gets sent.
		if (sale.trim().length() <= 0) {
			UICore.getInstance().makeToast(this, "输入内容不能为空!!!");
		} else if (url == null) {
			UICore.getInstance().makeToast(this, "认证商家才能发布促销");
		} else {
			TApi.getInstance().publishSale(url, sale, new NormalAPICallBack(this, "发布促销") {
				@Override
				public void handleCallBack(JSONObject obj) {
					UICore.getInstance().makeToast(PublishSaleActivity.this, "发布成功");
					finish();
				}
			});
		}
	}
}
