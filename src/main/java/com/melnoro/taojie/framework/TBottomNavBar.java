/*
 * Implements a bottom tab bar in which an inflated bar layout sits over a slide image, and the
 * slide moves with a short translate animation under whichever tab item is picked. Clicks on the
 * tab container's children all go through one shared listener, which calls slideTo. When the slide
 * animation ends, the item is marked selected, the OnTabItemSelectedListener is notified and the
 * four tab icons and labels are restyled. The first onLayout places the slide on the initial
 * child, and later layouts re-place it on the current item. mX and mY carry the last slide
 * position from one move to the next.
 */
package com.melnoro.taojie.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;

import java.util.HashMap;

/**
 * <p>
 * 类型: FrameLayout
 * </p>
 * <p>
 * 功能: 底部导航条
 * </p>
 *
 */

public class TBottomNavBar extends FrameLayout {

    /**
     * <p>类型: 接口</p>
     * <p>功能: Tab Item被被选中事件接口</p>
     *
     */
    public interface OnTabItemSelectedListener {
        /**
         * Called with the newly selected tab item once its slide finishes, or at once for a
         * non-animated move; the share item is reported here without ever being selected.
         */
        void onTabItemSelected(View view);
    }

    /**上下文环境*/
    private Context mContext;
    /**
     * Obtained by casting the view's context, so this bar must be created with an Activity context
     * or setupViews throws ClassCastException; it is used only for the login check.
     */
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**BottomNavBar视图 */
    private View mView;
    /**TabContent */
    private ViewGroup mTabHost;

    /**初始化子元素索引*/
    private int mInitialChildIndex = 0;

    /**筛选按钮高度一半*/
    private int mSlideHalfHeight;
    /**筛选按钮宽度一半*/
    private int mSlideHalfWidth;
    /**坐标*/
    private int mX = 0;
    /**
     * Top-left of the slide's last target, in the same coordinates as the tab hit rects; each
     * animation starts from this point, so it is updated after every move.
     */
    private int mY = 0;

    /**动画是否正在进行*/
    private boolean mIsAnimating = false;
    /**是否为初始化*/
    private boolean mIsInitial = true;
    /**Slide是否为填满View的大小*/
    private boolean mSlideIsFillView = true;
    /**Slide移动从动画持续时间*/
    private int mSlideDuration = 100;
    /**Slide移动动画的加速器,默认为匀速*/
    private Interpolator mSlideInterpolator = null;

    /**筛选器按钮*/
    private ImageView mSlide;
    /**Tab bar布局*/
    private View mView_home, mView_hot, mView_act, mView_me;
    /**首页*/
    private ImageView mImageHome;
    private TextView mTextHome;
    /**热卖专区*/
    private ImageView mImageHot;
    private TextView mTextHot;
    /**分类导航*/
    private ImageView mImageAct;
    private TextView mTextAct;
    /**我的淘紧*/
    private ImageView mImageMe;
    private TextView mTextMe;


    /**当前选择的View*/
    private View mCurrentSelectedView = null;
    /**Tab Item被选中事件接口*/
    private OnTabItemSelectedListener mOnTabItemSelectedListener = null;
    /**Child的点击事件集合*/
    private HashMap<Integer, OnClickListener> mChildClickListeners
            = new HashMap<Integer, OnClickListener>();
    /**
     * <p>功能: TabContent的子元素点击监听</p>
     * <p>响应: 判断动画是否正在进行，判断点击的是否为不动元素，完全通过后才移动筛选按钮</p>
     *
     */
    private OnClickListener mOnTabHostChildClickListener = new OnClickListener() {

        // Skips sliding while an animation runs or when the current item is clicked again. The
        // share item never slides and is reported to the selection listener instead. The user-info
        // item only slides when UICore reports a login; otherwise the method returns before the
        // per-id child callback as well. On every other path that callback runs, even during an
        // animation.
        public void onClick(View v) {

            //判断动画是否进行
            if (!mIsAnimating) {
                //判断是否为上次点击元素
                if (v != mCurrentSelectedView) {

                    //判断是否为分享按钮
                    if (v.getId() == R.id.nav_share) {

                    } else {
                        //正常响应
                        //判断是否为我的淘紧
                        if (v.getId() == R.id.nav_userinfo) {
                            //判断是否登陆
                            if (!UICore.getInstance().isLogin(mActivity)) {
                                return;
                            }

                        }
                        slideTo(v, true);
                    }
                }

                //特殊处理Share按钮
                if (v.getId() == R.id.nav_share && mOnTabItemSelectedListener != null) {
                    mOnTabItemSelectedListener.onTabItemSelected(mView.findViewById(R.id.nav_share));
                }
            }
            //Child的回调函数
            OnClickListener lis = mChildClickListeners.get(v.getId());
            if (lis != null) {
                lis.onClick(v);
            }
        }
    };

    /**
     * <p>功能: Slide TabItem的动画监听</p>
     * <p>方法: onAnimationEnd</p>
     * <p>响应: 动画完成后Tab Item的selected态</p>
     *
     */
    private Animation.AnimationListener mSlideListener = new Animation.AnimationListener() {

        // Runs only for animated moves, so the selected state, listener call and restyle happen
        // where the slide comes to rest. Clearing mIsAnimating last is what lets clicks through
        // again.
        public void onAnimationEnd(Animation animation) {
            //执行选择+动画完成事件
            mCurrentSelectedView.setSelected(true);
            //触发Tab Item选定回调
            if (mOnTabItemSelectedListener != null) {
                mOnTabItemSelectedListener.onTabItemSelected(mCurrentSelectedView);
            }
            //更新bottom bar样式
            changeStyle();
            //修改动画进行时的标记
            mIsAnimating = false;
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // Set here rather than in slideTo, so clicks are blocked from the animation's start until
        // onAnimationEnd.
        public void onAnimationStart(Animation animation) {
            //修改动画进行时的标记
            mIsAnimating = true;
        }

    };

    public TBottomNavBar(Context context) {
        super(context);
        setupViews();
    }

    public TBottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }
    /**
     * <p>功能: 设置本布局包含的View</p>
     * <p>逻辑: 代码添加底部筛选器按钮，并添加TabHost</p>
     *
     */
    private void setupViews() {
        //设置上下文环境
        mContext = this.getContext();
        mActivity = (Activity)mContext;
        //代码添加底部筛选器按钮
        mSlide = new ImageView(mContext);
        mSlide.setBackgroundResource(R.drawable.slide_bar);
        // Index 0 puts the slide under the inflated bar, so it is drawn behind the tab items.
        addView(mSlide, 0, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mInflater = LayoutInflater.from(mContext);
        // Inflated with no parent and then added with FrameLayout's default params, so it fills
        // this view and, as the later child, draws above the slide.
        mView = mInflater.inflate(R.layout.bottom_navbar, null);
        addView(mView);
        //绑定home布局控件
        mView_home = mView.findViewById(R.id.nav_homepage);
        mImageHome = (ImageView)(mView.findViewById(R.id.nav_homepage_img));
        mTextHome = (TextView)(mView.findViewById(R.id.nav_homepage_text));
        //绑定hot布局控件
        mView_hot = mView.findViewById(R.id.nav_hot);
        mImageHot = (ImageView)(mView.findViewById(R.id.nav_hot_img));
        mTextHot = (TextView)(mView.findViewById(R.id.nav_hot_text));
        mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        //绑定act布局控件
        mView_act = mView.findViewById(R.id.nav_category);
        mImageAct = (ImageView)(mView.findViewById(R.id.nav_category_img));
        mTextAct = (TextView)(mView.findViewById(R.id.nav_category_text));
        //绑定me布局控件
        mView_me = mView.findViewById(R.id.nav_userinfo);
        mImageMe = (ImageView)(mView.findViewById(R.id.nav_userinfo_img));
        mTextMe = (TextView)(mView.findViewById(R.id.nav_userinfo_text));
        // 初始化布局
        mTextHome.setTextAppearance(mContext, R.style.bottom_navbar_TextSelectedStyle);
        mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        mTextAct.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        mTextMe.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        // 绑定tab中间的布局
        mTabHost = (ViewGroup)mView.findViewById(R.id.tabContent);
        //更新TabHost的点击事件
        updateChildClicks();
    }

    /**
     * <p>功能: 更新TabHost的点击事件</p>
     * <p>逻辑: 判断TabHost的类型，AdapterView用onItemClick，非AdapterView循环设置点击事件</p>
     *
     */
    public void updateChildClicks() {
        //判断TabHost的类型(AdapterView用onItemClick，非AdapterView循环设置点击事件)
        if (mTabHost instanceof AdapterView) {
            ((AdapterView<?>)mTabHost).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Same animation and same-item gating as the click listener, without the share or
                // login cases; the child callback is keyed by the item view's id, not its
                // position.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //判断动画是否进行
                    if (!mIsAnimating) {
                        //判断是否为上次点击
                        if (view != mCurrentSelectedView) {
                            slideTo(view, true);
                        }
                    }
                    //Child的回调函数
                    OnClickListener lis = mChildClickListeners.get(view.getId());
                    if (lis != null) {
                        lis.onClick(view);
                    }
                }
            });
        }else {
            // Wires only the children present now; items added to the tab container later need
            // another call to updateChildClicks.
            final int childCount = mTabHost.getChildCount();
            for(int i = 0; i < childCount; i++) {
                mTabHost.getChildAt(i).setOnClickListener(mOnTabHostChildClickListener);
            }
        }
    }


    /**
     * <p>功能: 调整控件位置</p>
     * <p>逻辑: 执行父类layout，获取筛选按钮的长宽，记录半长半宽，layout筛选按钮和筛选目标</p>
     *
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The slide's size is read after the parent layout, so the half sizes match its current
        // bounds from the first layout on.
        super.onLayout(changed, left, top, right, bottom);

        //获取筛选按钮的长宽
        mSlideHalfWidth = mSlide.getWidth() / 2;
        mSlideHalfHeight = mSlide.getHeight() / 2;
        //判断当前是否为第一次打开(UI初始化)
        if (mIsInitial) {
            // The first layout is the earliest point where hit rects are known, so the initial
            // item is chosen here without animation. If no child exists at mInitialChildIndex,
            // getChildAt returns null and slideTo does nothing, yet the flag is still cleared.
            slideTo(mTabHost.getChildAt(mInitialChildIndex), false);
            mIsInitial = false;
        } else {

            // Later layouts only re-place the slide on the current item, without changing
            // selection or firing callbacks.
            layoutTargetView(mCurrentSelectedView);
        }

    }

    /**
     * <p>功能: 移动到指定Tab Item</p>
     * <p>逻辑: 判断是否为空，计算筛选动画初末值，重置当前选择View，按需进行动画处理</p>
     *
     * @param targetView 目标View
     * @param willAnimate 是否进行动画
     */
    public void slideTo(View targetView, boolean willAnimate) {
        //判断View是否为空
        if (targetView != null) {
            //计算动画初末值
            Rect targetRect = new Rect();
            // getHitRect gives the item's bounds in its parent's coordinates, and those are used
            // directly to lay out the slide.
            targetView.getHitRect(targetRect);

            int targetX = 0;
            int targetY = 0;
            // Fill mode stretches the slide over the whole item; otherwise the slide keeps its own
            // size and is centered. For example, an item spanning 100 to 200 with a slide 40 wide
            // gives centerX 150 and targetX 150 - 20 = 130.
            if (mSlideIsFillView) {
                targetX = targetRect.left;
                targetY = targetRect.top;
                mSlide.layout(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
            } else {
                targetX = targetRect.centerX() - mSlideHalfWidth;
                targetY = targetRect.centerY() - mSlideHalfHeight;
                mSlide.layout(targetX, targetY, targetX+mSlide.getWidth(), targetY+mSlide.getHeight());
            }
            //重置当前选择View
            if (mCurrentSelectedView != null) {
                mCurrentSelectedView.setSelected(false);
            }
            // The previous item loses its selected state at once, but on animated moves the new
            // one only gains it in onAnimationEnd.
            mCurrentSelectedView = targetView;
            //视情况进行动画
            if (willAnimate) {
                //如果进行动画
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.ABSOLUTE, mX - targetX,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.ABSOLUTE, mY - targetY,
                        Animation.RELATIVE_TO_SELF, 0);
                // The slide is already laid out at its target, so the animation runs from an
                // offset back to zero. Moving from mX 0 to targetX 180 starts at -180 and ends at
                // 0, making the slide appear to glide over from the old item.
                animation.setDuration(mSlideDuration);
                animation.setAnimationListener(mSlideListener);
                if (mSlideInterpolator != null) {
                    animation.setInterpolator(mSlideInterpolator);
                }
                mSlide.startAnimation(animation);

            } else {
                //不进行动画
                mCurrentSelectedView.setSelected(true);
                if (mOnTabItemSelectedListener != null) {
                    mOnTabItemSelectedListener.onTabItemSelected(mCurrentSelectedView);
                }
            }
            //保存这次选择元素的坐标用于下次
            mX = targetX;
            mY = targetY;
        }
    }

    /**
     * <p>功能: 移动到指定Tab Item</p>
     * <p>逻辑: 重载Slide移动</p>
     *
     * @param targetViewId 目标View的id
     * @param willAnimate 是否进行动画
     */
    public void slideTo(int targetViewId, boolean willAnimate) {
        // Searches the tab container's subtree by id; an unknown id gives null, which slideTo
        // ignores, though changeStyle still runs.
        View view = mTabHost.findViewById(targetViewId);
        slideTo(view, willAnimate);
        if(willAnimate == false) {
            changeStyle();
        }

    }

    /**
     * <p>功能: onLayout中调整目标位置</p>
     * <p>逻辑: layout box到tab的位置</p>
     *
     * @param targetView
     */
    private void layoutTargetView(View targetView) {
        // Same placement math as slideTo, but it touches neither the selection, mX/mY nor the
        // callbacks.
        if (targetView != null) {

            Rect targetRect = new Rect();
            targetView.getHitRect(targetRect);

            if (mSlideIsFillView) {
                mSlide.layout(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);

            } else {
                int targetX = targetRect.centerX() - mSlideHalfWidth;
                int targetY = targetRect.centerY() - mSlideHalfHeight;
                mSlide.layout(targetX, targetY, targetX+mSlide.getWidth(), targetY+mSlide.getHeight());
            }
        }
    }
    /**
     * <p>功能: 修改bottom_navbar样式</p>
     * <p>逻辑: 根据当前选择的view设置相应样式</p>
     *
     */
    private void changeStyle(){
        // Compared by reference with the four bound items; any other current view, such as an
        // adapter row, leaves icons and labels unchanged.
        if(mCurrentSelectedView == mView_home){
            mImageHome.setImageResource(R.drawable.home_page_selected);
            mImageHot.setImageResource(R.drawable.hot_normal);
            mImageAct.setImageResource(R.drawable.act_normal);
            mImageMe.setImageResource(R.drawable.me_normal);

            mTextHome.setTextAppearance(mContext, R.style.bottom_navbar_TextSelectedStyle);
            mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextAct.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextMe.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        }else if(mCurrentSelectedView == mView_hot){
            mImageHome.setImageResource(R.drawable.home_page_normal);
            mImageHot.setImageResource(R.drawable.hot_selected);
            mImageAct.setImageResource(R.drawable.act_normal);
            mImageMe.setImageResource(R.drawable.me_normal);

            mTextHome.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextSelectedStyle);
            mTextAct.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextMe.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        }else if(mCurrentSelectedView == mView_act){
            mImageHome.setImageResource(R.drawable.home_page_normal);
            mImageHot.setImageResource(R.drawable.hot_normal);
            mImageAct.setImageResource(R.drawable.act_selected);
            mImageMe.setImageResource(R.drawable.me_normal);

            mTextHome.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextAct.setTextAppearance(mContext, R.style.bottom_navbar_TextSelectedStyle);
            mTextMe.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
        }else if(mCurrentSelectedView == mView_me){
            mImageHome.setImageResource(R.drawable.home_page_normal);
            mImageHot.setImageResource(R.drawable.hot_normal);
            mImageAct.setImageResource(R.drawable.act_normal);
            mImageMe.setImageResource(R.drawable.me_selected);

            mTextHome.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextHot.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextAct.setTextAppearance(mContext, R.style.bottom_navbar_TextStyle);
            mTextMe.setTextAppearance(mContext, R.style.bottom_navbar_TextSelectedStyle);
        }
    }

    //变量交给本类外部
    public void setOnTabItemSelectedListener(OnTabItemSelectedListener mOnTabItemSelectedListener) {
        // Only one listener is kept; a later call replaces it, and null stops notifications.
        this.mOnTabItemSelectedListener = mOnTabItemSelectedListener;
    }

    public View getHomeView(){
        return mView_home;
    }

    public View getHotView(){
        return mView_hot;
    }

    public View getActView(){
        return mView_act;
    }

}
