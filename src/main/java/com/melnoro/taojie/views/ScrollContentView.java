/*
 * Inflates the scroll_content_view layout into itself from either constructor and adds no fields,
 * listeners or behaviour of its own.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class ScrollContentView extends BaseView {
    
    public ScrollContentView(Context context) {
        super(context);
        this.setupViews();
    }

    public ScrollContentView(Context context, AttributeSet attr) {
        super(context, attr);
        this.setupViews();
    }
    
    private void setupViews() {
        // Both constructors call this after the base class is built, so both paths end with the
        // same content.
        this.setContentView(R.layout.scroll_content_view);
    }

}
