/*
 * Builds the action sheet for an item and handles every tap on it, choosing which buttons appear
 * by whether the given user number is the current user's. The host must call setOnCancelClicked
 * with its popup windows before any button is tapped, because onClick dismisses both stored
 * windows. setAccuseHref and setEditHref supply the links that reporting, editing and deleting
 * later send on. Closing paths dismiss the main window first and then the background one.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melnoro.taojie.PublishActivity;
import com.melnoro.taojie.PublishActivity2;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.PopupWindowManager;
import com.melnoro.taojie.views.componet.TaoDialog;

public class ReportPopupWindowView extends BaseView {
    private Button mEditButton;
    private Button mDeleteButton;
    private Button mTreatButton;
    private Button mShareWithWeibo;
    private Button mCancelButton;
    private View mBackgroundView;
    private View mRelView;
    /**
     * Only the two-argument constructor sets this, and it does so before setupViews, so the owner
     * check sees it; the other constructors leave it null.
     */
    private String user_no;
    private PopupWindow mBgPopupWindow;
    private PopupWindow mPopupWindow;
    /**
     * Sent along with the report reason; set through setAccuseHref.
     */
    private String accuseHref;
    private String editHref;
    /**
     * Passed to the publish screen as the fromtype extra, and changed only together with editHref.
     */
    private int fromType = FROM_DETAIL;
    public static final int FROM_DETAIL = 0;
    public static final int FROM_DYNAMIC = 1;

    public ReportPopupWindowView(Context context, String userNo) {
        super(context);
        setContentView(R.layout.report_popup);
        user_no = userNo;
        setupViews();
    }

    public ReportPopupWindowView(Context context) {
        super(context);
        setContentView(R.layout.report_popup);
        setupViews();
    }

    public ReportPopupWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView(R.layout.report_popup);
        setupViews();
    }

    
    private void setupViews() {
        mEditButton = (Button) findViewById(R.id.report_edit);
        mDeleteButton = (Button) findViewById(R.id.report_delete);
        mTreatButton = (Button) findViewById(R.id.report_treat_button);
        mShareWithWeibo = (Button) findViewById(R.id.share_with_weibo);
        mCancelButton = (Button) findViewById(R.id.report_cancel_button);
        mBackgroundView = findViewById(R.id.report_bg_click_view);
        mEditButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mTreatButton.setOnClickListener(this);
        mShareWithWeibo.setOnClickListener(this);
        mBackgroundView.setOnClickListener(this);

        // The owner gets edit and delete, while anyone else gets the report button instead; share
        // is visible in both branches.
        if (UICore.getInstance().isSelf2(mContext, user_no)) {
            mEditButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
            mTreatButton.setVisibility(View.GONE);
            mShareWithWeibo.setVisibility(View.VISIBLE);
        } else {
            mEditButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mTreatButton.setVisibility(View.VISIBLE);
            mShareWithWeibo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cancel button only gets a listener here. Until one of these overloads is called, tapping
     * it does nothing. Without a background window, the main one stands in for it: a second
     * dismiss of a closed window does nothing.
     */
    public void setOnCancelClicked(PopupWindow popupWindow) {
        mCancelButton.setOnClickListener(this);
        this.mBgPopupWindow = popupWindow;
        this.mPopupWindow = popupWindow;
    }
    
    /**
     * For a sheet with a separate background window behind it, so each closing tap shuts both.
     */
    public void setOnCancelClicked(PopupWindow bgpopupWindow ,PopupWindow popupWindow) {
        mCancelButton.setOnClickListener(this);
        this.mBgPopupWindow = bgpopupWindow;
        this.mPopupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The base handler runs for every tap before the switch acts on the id.
        super.onClick(v);
        switch (id) {
            // The share window is opened before this popup closes, and the popups close whether or
            // not the login check in shareWithWeibo passed.
            case R.id.share_with_weibo:
                shareWithWeibo();
                mPopupWindow.dismiss();
                mBgPopupWindow.dismiss();
                break;
            case R.id.report_edit:
                // Both popups close before the publish screen is launched.
                mPopupWindow.dismiss();
                mBgPopupWindow.dismiss();
                gotoPublishActivity();
                break;
            case R.id.report_delete:
                // The popups close first and a confirmation dialog follows; only its second button
                // sends the delete request for editHref, and the first just closes the dialog.
                mPopupWindow.dismiss();
                mBgPopupWindow.dismiss();
                UICore.getInstance().showJieMallDialog(mActivity,
                        "街猫提醒", "是否删除商品?",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case TaoDialog.BUTTON0_ID:
                                        dialog.dismiss();
                                        break;
                                    case TaoDialog.BUTTON1_ID:
                                        dialog.dismiss();
                                        TApi.getInstance().deleteStore(editHref);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                break;
            case R.id.report_treat_button:
                // Reporting needs a login; when the check fails nothing is sent and both popups
                // stay open.
                if(UICore.getInstance().isLogin(mActivity)){
                        // The report reason is whatever text the report button currently shows.
                        String reason = mTreatButton.getText().toString();
                        TApi.getInstance().upLoadAccusation(reason, accuseHref);
                        mPopupWindow.dismiss();
                        mBgPopupWindow.dismiss();
                }
                break;
            case R.id.report_cancel_button:
                mPopupWindow.dismiss();
                mBgPopupWindow.dismiss();
                break;
            case R.id.report_bg_click_view:
                mPopupWindow.dismiss();
                mBgPopupWindow.dismiss();
                break;
            default:
                break;
        }
    }
    
    private void shareWithWeibo() {
        // Nothing is shown unless the login check passes.
        if(UICore.getInstance().isLogin(mActivity)){
            PopupWindowManager manager = new PopupWindowManager(mActivity);
            manager.showWeiboShare(187, 188);
        }
    }

    private void gotoPublishActivity() {
        Intent intent = new Intent();
        // The publish screen gets the edit link and the fromType value as the edithref and
        // fromtype extras.
        intent.putExtra("edithref", editHref);
        intent.putExtra("fromtype", fromType);
        UserInfo userInfo = UICore.getInstance().getUserInfo();
        // Users of type B are sent to PublishActivity, and every other type goes to
        // PublishActivity2.
        if (userInfo.getType().equals("B")) {
            intent.setClass(mContext, PublishActivity.class);
        } else {
            intent.setClass(mContext, PublishActivity2.class);
        }
        mContext.startActivity(intent);
    }

    public String getAccuseHref() {
        return accuseHref;
    }

    public void setAccuseHref(String href) {
        this.accuseHref = href;
    }

    public String getEditHref() {
        return editHref;
    }
    
    public int getFromType() {
        return fromType;
    }

    /**
     * The edit link and its fromType are set as a pair, so fromType stays FROM_DETAIL until this
     * is called.
     */
    public void setEditHref(String editHref, int fromType) {
        this.editHref = editHref;
        this.fromType = fromType;
    }

}
