/*
 * Shows one search result row built from a JSON object and opens that entry's timeline when the
 * row is tapped. setData fills the portrait, business badge, nickname and number, and keeps the
 * portrait URL, nickname, number and links array in fields. onClick later reads those fields, so
 * setData must run before the row can be tapped.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultItemView extends BaseView{

    private ImageView mHeaderImageView;
    private String headerUrl;
    private TextView mNickTextView;
    private String nick;
    private TextView mJiemallNoTextView;
    private String jiemallNo;
    private ImageView mIsBImageView;
    private JSONArray mLinks;
    
    public SearchResultItemView(Context context) {
        super(context);
        setupViews();
    }

    public SearchResultItemView(Context context, AttributeSet attr) {
        super(context, attr);
        setupViews();
    }
    
    private void setupViews() {
        this.setContentView(R.layout.search_result_item_view);
        mHeaderImageView = (ImageView) findViewById(R.id.header);
        mIsBImageView = (ImageView) findViewById(R.id.bussniss_img);
        mNickTextView = (TextView) findViewById(R.id.nickname_txt);
        mJiemallNoTextView = (TextView) findViewById(R.id.jiemall_no);
        
        // The whole row is the click target, not a single child view.
        this.setOnClickListener(this);
    }
    
    
    
    public void setData(JSONObject data) {
        headerUrl = JSONUtil.getString(data, "portrait");
        ajaxImage(mHeaderImageView, headerUrl);
        String type = JSONUtil.getString(data, "type");
        // The badge appears only when type is exactly B; any other value hides it.
        if(type.equals("B")) {
            mIsBImageView.setVisibility(View.VISIBLE);
        } else {
            mIsBImageView.setVisibility(View.GONE);
        }
        nick = JSONUtil.getString(data, "nick");
        mNickTextView.setText(nick);
        jiemallNo = JSONUtil.getString(data, "user_no");
        mJiemallNoTextView.setText("街猫号: " + jiemallNo);
        // The links array is kept so a tap can look up the entry whose rel is timeline.
        mLinks = JSONUtil.getJsonArrays(data, "links");
    }
    
    
    
    
    @Override
    public void onClick(View v) {//跳转到用户个人时间轴
        // The timeline link is resolved at tap time from the stored links, then passed on with the
        // cached nickname, portrait URL and number.
        String timeLineUrl = JSONUtil.getHrefByRel(mLinks, "timeline");
        UICore.getInstance().skipToTimeline(mActivity, timeLineUrl, nick, headerUrl, jiemallNo);
        super.onClick(v);
    }

   
}
