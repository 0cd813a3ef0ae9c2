/*
 * A hot page that pairs the tab bar with a waterfall list and switches the list between a popular
 * feed and a latest feed. On construction it loads the popular feed from a default URL. If the
 * application already holds first-level links, it then fetches the document behind the "hot" link
 * and swaps in the feed URLs the server gives. currentId records which tab is shown. A click on
 * the tab already shown is ignored. Otherwise the list header is set to refreshing, that tab's
 * feed is loaded and the bar is restyled.
 */
package com.melnoro.taojie.hot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.TScrollView;
import com.melnoro.taojie.views.WaterfallView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * hot页面view
 *
 */
public class HotWindow extends BaseView {
    private HotNavBar mHotNavBar;
    private WaterfallView mWaterfallView;
    private String mHotViewUrl = "http://api.shop.example/hot/sz/popular";
    private String mNewViewUrl = "http://api.shop.example/hot/sz/latest";
    /**
     * The href with rel "hot" from the application's first-level links; it is set only when those
     * links exist at setup.
     */
    private String mHotUrl;
    /**
     * Starts on the hot tab, matching the bar's initial styling and the first feed load.
     */
    private int currentId = R.id.hotnavbar_hot;

    public HotWindow(Context context) {
        super(context);
        setupViews();
    }

    public HotWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.hot_page_view);
        mHotNavBar = (HotNavBar) findViewById(R.id.hot_navbar);
        findViewById(R.id.hotnavbar_hot).setOnClickListener(this);
        findViewById(R.id.hotnavbar_new).setOnClickListener(this);
        mWaterfallView = (WaterfallView) mView.findViewById(R.id.hot_page_waterfallview);
        // Loads the default popular URL at once, under the HOT cache type, so the list can fill
        // before the link lookup below returns.
        mWaterfallView.ajaxWithCacheType(mHotViewUrl, AppCacheData.HOT);
        JSONArray HomeFirstLinks = TApplication.getInstance().getmHomeFirstLinks();
        // If the first-level links are not held yet, no lookup happens and the default URLs stay
        // in use.
        if (HomeFirstLinks != null) {
            mHotUrl = JSONUtil.getHrefByRel(HomeFirstLinks, "hot");
            ajax(mHotUrl);
        }
    }

    /**
     * Fetches the JSON at hotUrl. On a non-null reply it stores the "links" array on the
     * application as the second-level hot links and takes the "popular" and "latest" hrefs as the
     * new feed URLs. On a null reply the current URLs are kept.
     */
    public void ajax(String hotUrl) {
        mAq.ajax(hotUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (object != null) {
                    JSONArray links = JSONUtil.getJsonArrays(object, "links");
                    TApplication.getInstance().setmHotSecondLinks(links);
                    mHotViewUrl = JSONUtil.getHrefByRel(links, "popular");
                    mNewViewUrl = JSONUtil.getHrefByRel(links, "latest");
                    // The popular feed is reloaded only while its tab is the one shown.
                    if (currentId == R.id.hotnavbar_hot)
                        mWaterfallView.ajaxWithCacheType(mHotViewUrl, AppCacheData.HOT);
                }
                super.callback(url, object, status);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the two bar buttons wired in setupViews reach the cases; other ids fall to default.
        // For example, while on the hot tab, tapping new loads mNewViewUrl, sets currentId to the
        // new id and restyles the bar, and tapping hot again changes nothing. The base handler
        // runs after the switch for every click.
        switch (v.getId()) {
        case R.id.hotnavbar_hot:
            // 当前已选的栏目没反应
            if (currentId != R.id.hotnavbar_hot) {
                mWaterfallView.getWaterfallScrollView().changeHeaderState(TScrollView.REFRESHING);
                mWaterfallView.ajax(mHotViewUrl);
                currentId = R.id.hotnavbar_hot;
                mHotNavBar.hotButtonSelected();
            }
            break;
        case R.id.hotnavbar_new:
            if (currentId != R.id.hotnavbar_new) {
                mWaterfallView.getWaterfallScrollView().changeHeaderState(TScrollView.REFRESHING);
                mWaterfallView.ajax(mNewViewUrl);
                currentId = R.id.hotnavbar_new;
                mHotNavBar.newButtonSelected();
            }
            break;
        default:
            break;
        }
        super.onClick(v);
    }

    public int getCurrentTabId() {
        return currentId;
    }
    
    public WaterfallView getWaterfallView() {
        return mWaterfallView;
    }
}
