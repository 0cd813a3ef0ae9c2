/*
 * Shows a circle's items in a WaterfallView loaded from the "href" intent extra, and switches
 * between that feed and a store banner view (WFBannerView) through either the title bar's slide
 * switcher or the first row of a category popup. Tapping the title, its hint or its operate button
 * opens a popup listing a store row followed by the categories found in the waterfall view's cats
 * array. Picking a category reloads the waterfall with that category's link. The isBanner flag
 * records which view is shown and is kept in step by both the popup handler and onSwitched.
 */
package com.melnoro.taojie;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.PopupItemView;
import com.melnoro.taojie.views.TSlideSwitcherView;
import com.melnoro.taojie.views.WFBannerView;
import com.melnoro.taojie.views.WaterfallView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallActivity extends BaseActivity implements
        View.OnClickListener, TSlideSwitcherView.OnSwitchListener {
    /**
     * Categories shown in the popup, taken from the waterfall view the first time the popup opens
     * and then reused; popup row n maps to index n-1 because row 0 is the store row.
     */
    private JSONArray mCatArras;
    private String url;
    private String circleName;
    private WaterfallView mWaterfallView;
    private WFBannerView mWfBannerView;

    /**
     * True while the store banner view is shown instead of the waterfall.
     */
    private boolean isBanner = false;
    private PopupWindow mPopupWindow;
    /**
     * Hint put back on the title when switching from the store view to the waterfall; it becomes
     * the last picked category title.
     */
    private String mTitleHint = "全部";
    /**
     * Href with rel "store_style" from the waterfall's links, which the banner view loads.
     */
    private String storeStyle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyContentView(R.layout.waterfall, true);
        // The "href" extra is the unfiltered feed URL that showAlls loads, and "name" becomes the
        // title.
        url = getIntent().getStringExtra("href");
        circleName = getIntent().getStringExtra("name");
        setupViews();

    }

    private void setupViews() {
        setTopTitle(circleName);
        mToptitleView.mOperateImageView.setVisibility(View.VISIBLE);
        mWaterfallView = (WaterfallView)findViewById(R.id.waterfallview);
        mWfBannerView = (WFBannerView)findViewById(R.id.waterfall_banner_view);
        findViewById(R.id.top_title).setOnClickListener(this);
        findViewById(R.id.top_title_operate).setOnClickListener(this);
        findViewById(R.id.top_title_hint).setOnClickListener(this);
        mToptitleView.showSwitcher();
        mToptitleView.mTSlideSwitcherView.setOnSwitchListener(this);
        showAlls();

    }

    /**
     * Closes the popup if it is open, then loads the unfiltered feed from the intent URL.
     */
    private void showAlls() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mWaterfallView.ajax(url);
    }

    private void showSelectmPopupWindow() {
        View view = mLayoutInflater.inflate(R.layout.waterfall_popup, null);
        ListView listView = (ListView)view.findViewById(R.id.popup_list);
        // If cats is still null when the popup first opens, the field stays null and the copy is
        // tried again on the next open.
        if (mCatArras == null) {
            mCatArras = mWaterfallView.cats;
        }
        listView.setAdapter(new PopupAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopupWindow.dismiss();
                // Row 0 is the store row, so the hint becomes "店铺"; any other row shows its
                // category title and keeps it in mTitleHint.
                if (position == 0) {
                    mToptitleView.setToptitleHint("店铺");
                } else {
                    String title = JSONUtil.getString(JSONUtil.getJsonObjByIndex(mCatArras, position - 1), "title");
                    mTitleHint = title;
                    mToptitleView.setToptitleHint(title);
                }

                // While the banner is shown, the store row does nothing further; a category row
                // switches back to the waterfall, turns the switcher off and falls through to load
                // that category.
                if (isBanner) {
                    if (position == 0) {
                        return;
                    }
                    mWfBannerView.setVisibility(View.GONE);
                    mWaterfallView.setVisibility(View.VISIBLE);
                    mToptitleView.mTSlideSwitcherView.changeBtnSrc(R.drawable.switcher_wf);
                    mToptitleView.mTSlideSwitcherView.updateSwitchState(false);
                    // isBanner is true in this branch, so this sets it to false.
                    isBanner = isBanner ? false : true;
                } else {
                    // On the waterfall, the store row shows the banner, fetching the store_style
                    // link only while the banner has not loaded (isAjax false), and returns
                    // without loading a category.
                    if (position == 0) {
                        storeStyle = JSONUtil.getHrefByRel(mWaterfallView.links, "store_style");
                        if (!mWfBannerView.isAjax) {
                            mWfBannerView.ajax(storeStyle);
                        }
                        mWfBannerView.setVisibility(View.VISIBLE);
                        mWaterfallView.setVisibility(View.GONE);
                        mToptitleView.mTSlideSwitcherView.changeBtnSrc(R.drawable.switcher_store);
                        mToptitleView.mTSlideSwitcherView.updateSwitchState(true);
                        isBanner = isBanner ? false : true;
                        return;
                    }
                }
                // Reached only for category rows; for example row 3 loads the link href of
                // mCatArras entry 2.
                JSONObject obj = JSONUtil.getJsonObjByIndex(mCatArras, position - 1);
                String catHref = JSONUtil.getString(JSONUtil.getJsonObject(obj, "link"), "href");
                mWaterfallView.ajax(catHref);
            }
        });

        // A new PopupWindow is built on every open, 189 dp wide and half the screen high, centred
        // 49 dp below the top of the window.
        mPopupWindow = new PopupWindow(this);
        mPopupWindow.setContentView(view);
        mPopupWindow.setWidth(DensityUtil.dip2px(189));
        mPopupWindow.setHeight(DensityUtil.getScreenHeight() / 2);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.showAtLocation((View) findViewById(R.id.top_title), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtil.dip2px(49));
    }

    /**
     * All three title parts open the same category popup.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_title_operate:
                /*
                 * 全部分类列表
                 */
                showSelectmPopupWindow();
                break;
            case R.id.top_title_hint:
                showSelectmPopupWindow();
                break;
            case R.id.top_title:
                showSelectmPopupWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Rows are the store row plus one per category; getItem and getItemId are not used, since the
     * click handler reads mCatArras by position.
     */
    private class PopupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no categories the list still has the single store row; 4 categories give 5
            // rows.
            return mCatArras != null ? mCatArras.length() + 1 : 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new PopupItemView is built for every row instead of reusing convertView.
            PopupItemView popupItemView = new PopupItemView(WaterfallActivity.this);
            if (position == 0) {
                popupItemView.setDianpu();
            } else {
                popupItemView.setData(JSONUtil.getJsonObjByIndex(mCatArras, position - 1));
            }
            return popupItemView;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the image cache kept by AQuery's BitmapAjaxCallback when the activity is
        // destroyed.
        BitmapAjaxCallback.clearCache();
        super.onDestroy();
    }

    @Override
    public void onSwitched(View v, boolean isSwitchOn) {
        // Switching on shows the banner and loads its store_style link unless already loaded;
        // switching off shows the waterfall again and restores the last category hint.
        if (isSwitchOn) {
            isBanner = true;
            mWfBannerView.setVisibility(View.VISIBLE);
            mWaterfallView.setVisibility(View.GONE);
            mToptitleView.setToptitleHint("店铺");
            if (mWfBannerView.getVisibility() != View.GONE) {
                storeStyle = JSONUtil.getHrefByRel(mWaterfallView.links, "store_style");
                if (!mWfBannerView.isAjax) {
                    mWfBannerView.ajax(storeStyle);
                }
            }
            mToptitleView.mTSlideSwitcherView.changeBtnSrc(R.drawable.switcher_store);
        } else {
            isBanner = false;
            mWfBannerView.setVisibility(View.GONE);
            mWaterfallView.setVisibility(View.VISIBLE);
            mToptitleView.setToptitleHint(mTitleHint);
            mToptitleView.mTSlideSwitcherView.changeBtnSrc(R.drawable.switcher_wf);
        }
    }

}
