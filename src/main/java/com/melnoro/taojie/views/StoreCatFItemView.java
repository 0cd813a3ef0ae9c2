/*
 * Displays a single category name in the storefcat_itemview layout; setName writes the given text
 * into the label found once during construction.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class StoreCatFItemView extends BaseView{

    private TextView mCatNameTextView;
    
    public StoreCatFItemView(Context context) {
        super(context);
        setupViews();
    }

    public StoreCatFItemView(Context context, AttributeSet attr) {
        super(context, attr);
        setupViews();
    }
    
    private void setupViews() {
        this.setContentView(R.layout.storefcat_itemview);
        // The label is looked up in mView, so this has to follow setContentView.
        mCatNameTextView = (TextView) mView.findViewById(R.id.storefcat_name);
    }
    
    public void setName(final String name) {
        mCatNameTextView.setText(name);
    }
}
