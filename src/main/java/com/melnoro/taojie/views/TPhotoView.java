/*
 * Shows one photo that can be pinch-zoomed, rotated, saved to the device, shared and marked as
 * liked. setImageUrl loads the picture into the zoom view. Its callback keeps the bitmap in
 * mBitmap, and only when the download succeeded. rotateImage replaces that bitmap, and saveFile
 * writes whichever bitmap is current. A two-finger gesture on the panel rescales the view relative
 * to the scale it had when the second finger landed. The liked flag is static, so every instance
 * reads and writes the same value; each instance repaints its own button from it.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.PhotoViewActvity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.NormalAPICallBack;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.PhotoPagerAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.PopupWindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class TPhotoView extends BaseView implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * 要保存图片在手机里面的目录
	 */
	private static final String FOLDER_PATH = ImageCacheUtil.FAVOR_PHOTO_DIR;
	
	/**
	 * 缩放视图
	 */
	private TImageView mZoomImageView;
	
	private FrameLayout mImageViewContainer;
	
	/**
	 * 旋转按钮
	 */
	private ImageButton mTurnLeftImageButton, mTurnRightImageButton;
	
	/**
	 * 相片拖动器
	 */
	private PhotoPagerAdapter mRelPhotoPagerAdapter;
	
	/**
	 * 保存按钮
	 */
	private Button mSavaButton;
	
	/**
	 * 分享按钮
	 */
	private Button mShareButton;
	
	private Button mFavourButton;
	/**
	 * 当前显示的图像
	 */
	private Bitmap mBitmap;
	
	/**
	 * 缩放时候的中心点
	 */
	private int mMidX, mMidY;
	
	/**
	 * Set by saveFile before any write so the success toast can show the target path.
	 */
	private String mFilePath = "";
	
	/**
	 * 收藏的Url地址
	 */
	private String favourUrl;
	
	/**
	 * 是否收藏过
	 */
	private static boolean sIsFavour;
	
	private float mFirstDist = 0f, mSecondDist = 0f;
	
	/**
	 * Written by setupViews from the default display and later used by setImageUrl to centre the
	 * loaded picture.
	 */
	public static float screenWidth, screenHeight;
	
	/**
	 * Scale of the zoom view captured when the second finger goes down; pinch ratios multiply this
	 * base rather than the live scale.
	 */
	private float mImageScale;//图片缩放的比例
	
	private String url = "abc";//用以分享时候的图片地址
	
	public TPhotoView(Context context) {
		super(context);
		setupViews();
	}
	
	public TPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.photo_view);
		mZoomImageView = (TImageView) findViewById(R.id.zoomImageView);
		mImageViewContainer = (FrameLayout) findViewById(R.id.TPhotoViewContainer);
		View parent = findViewById(R.id.PhotoViewZoomPanel);
		mTurnLeftImageButton = (ImageButton) findViewById(R.id.leftRotateImageButton);
		mTurnRightImageButton = (ImageButton) findViewById(R.id.rightRotateImageButton);
		mSavaButton = (Button) findViewById(R.id.savePhotoButton);
		mShareButton = (Button) findViewById(R.id.sharePhotoButton);
		mFavourButton = (Button) findViewById(R.id.favourPhotoButton);
		mTurnLeftImageButton.setOnClickListener(this);
		mTurnRightImageButton.setOnClickListener(this);
		mSavaButton.setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mFavourButton.setOnClickListener(this);
		// Touches are taken on the zoom panel, not on the image view itself.
		parent.setOnTouchListener(this);
		screenWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = mActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();		
	}
	
	/**
	 * 旋转图片,原始位置为0
	 * @param angle
	 * @return 返回旋转后的图片
	 */
	public Bitmap rotateImage(int angle) {
		// Rotates what the view currently draws, taken from its drawing cache. A ±90 rotation
		// swaps width and height. The result becomes mBitmap, so a later save writes the rotated
		// picture.
		mZoomImageView.setDrawingCacheEnabled(true);//设置缓冲
        mBitmap = mZoomImageView.getDrawingCache();//从缓冲中拿出图像
		Matrix m = new Matrix();
		m.setRotate(angle);
		//通过旋转后的image对象，重新生成bitmap对象，宽高，交换
		//重新生产一个Bitmap对象
		Bitmap b = Bitmap.createBitmap(mBitmap, 0,0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
		mZoomImageView.setImageBitmap(b);
		mZoomImageView.setDrawingCacheEnabled(false);   
		mBitmap = b;
		return b;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.leftRotateImageButton:
			rotateImage(-90);
			break;
		case R.id.rightRotateImageButton:
			rotateImage(90);
			break;
		case R.id.savePhotoButton:
			try {
				saveFile(mBitmap);
				Toast.makeText(mContext, "图片已经保存到： " + mFilePath, 2000).show();
			} catch (IOException e) {
				Toast.makeText(mContext, "图片保存失败！" + e.toString(), 2000).show();
			}
			break;
		case R.id.sharePhotoButton:
			involkeShare();
			break;
		case R.id.favourPhotoButton:
			// Toggles: the current shared flag chooses between the like and unlike requests.
			involkeFavour(isFavour());
			break;
		}
	}

	/**
	 * 喜欢或取消喜欢
	 */
	private void involkeFavour(boolean isFavour) {
		// The flag and button change only inside the success callbacks, so a failed request leaves
		// the state as it was.
		if(!isFavour){
			// 请求服务器，收藏图片
			TApi.getInstance().Favour(getFavourUrl(),
					new NormalAPICallBack(mActivity, "喜欢") {
						@Override
						public void handleCallBack(JSONObject obj) {
									UICore.getInstance().makeToast(mActivity,
											"喜欢成功");
									setFavourButtonState(true);
									sIsFavour = true;
						}
					});
		}else{
			TApi.getInstance().unFavour(getFavourUrl(),
					new NormalAPICallBack(mActivity, "取消喜欢喜欢") {
						@Override
						public void handleCallBack(JSONObject obj) {
									UICore.getInstance().makeToast(mActivity,
											"取消喜欢");
									setFavourButtonState(false);
									sIsFavour = false;
						}
					});
		}
	}

	private void involkeShare() {
        new PopupWindowManager(mActivity).showWeiboShare(PhotoViewActvity.FROM_TENCENT_WEIBO, PhotoViewActvity.FROM_SINA_WEIBO);
        // The app-wide holder receives the URL last passed to setImageUrl, which the share targets
        // read afterwards.
        TApplication.getInstance().setTempSharesImageUrl(url);//把分享的内容放到这里用于分享
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int onTouchAction = event.getAction();
		switch (onTouchAction) {
		// Second finger down: the starting span and scale become the base for every following
		// move.
		case MotionEvent.ACTION_POINTER_2_DOWN:
			mFirstDist = calSpan(event);
			mImageScale = mZoomImageView.getScale();
			break;
		case MotionEvent.ACTION_MOVE:
			if(event.getPointerCount() == 2){
				mSecondDist = calSpan(event);//计算后一次的距离
				// The ratio of the current span to the starting one. For example, a start of 200
				// px and a current 300 px give 1.5, so the view zooms to 1.5 times the base scale.
				float persentage = mSecondDist / mFirstDist;
				//直接继续缩放
				Matrix scaleMatrix = new Matrix();
				scaleMatrix.postScale(persentage, persentage, mMidX, mMidY);//设置缩放
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				// The focus point is getX(1) + (getX(0) − getX(1)), which equals pointer 0's
				// position, so the zoom stays anchored under the first finger.
				mZoomImageView.zoomTo(persentage*mImageScale, event.getX(1)+x, event.getY(1)+y,false);
			}
			break;
		default:
			break;
		}
		
		// Returns true for every action, so the panel consumes all touches it receives.
		return true;
	}

	/**
	 * 根据双得点到计算二者的距离
	 * @param event
	 */
	public float calSpan(MotionEvent event) {
		//获取点下标为0的x 横坐标
		float x0 = event.getX(0);
		//获取点
		float x1 = event.getX(1);
		float y0 = event.getY(0);
		float y1 = event.getY(1);
		float xDistance = x1-x0;
		float yDistance = y1-y0;
		// Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
		return (float) Math.sqrt(xDistance*xDistance + yDistance*yDistance);
	}
	
	/**
	 * 根据图片获取中点
	 * @param bitmap
	 */
	public void setMidPoint(Bitmap bitmap){
		mMidX = bitmap.getWidth()<<1;
		mMidY = bitmap.getHeight()<<1;
	}
	
	/**
	 * 初始化图片加载器
	 * @param url
	 */
	public void setImageUrl(String url){
	    this.url = url;
		mAq.id(mZoomImageView).progress(R.id.zoomImageViewProgress).image(url, false, true, DensityUtil.getScreenWidth(), R.drawable.preset,new BitmapAjaxCallback() {

            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
            	// The spinner is hidden before the null check, so it also disappears when no
            	// bitmap arrives.
            	findViewById(R.id.zoomImageViewProgress).setVisibility(View.GONE);
            	if (bm == null)
            		return;
            	// A failed download brings the fallback picture: shown, but not kept as the photo to save.
            	mBitmap = status.getCode() == 200 ? bm : null;//包存图片
            	setMidPoint(bm);
            	mZoomImageView.setImageSize(bm.getHeight(),bm.getWidth());
            	mZoomImageView.setImageBitmap(bm);
            	mZoomImageView.centerInContainer((int)screenWidth, (int)screenHeight, bm);
            	// Pictures almost as wide as the screen are shrunk and recentred. For example, on
            	// a 720 px screen a 770 px bitmap gives 720 >= 720, so it is zoomed by 0.8.
            	if(bm.getWidth()-50 >= DensityUtil.getScreenWidth()){//如果宽度超过屏幕宽度
            	    Log.e("PHOTO TO LARGE!","handle it");
            	    mZoomImageView.zoomIn(0.8f);
            	    mZoomImageView.center(true,true);
            	}
            }
		});
	}
	
	/**
	 * 将图片保存在手机中
	 * @param bm
	 * @throws IOException
	 */
	public void saveFile(Bitmap bm) throws IOException {   
		// Nothing loaded yet (or the download failed): the failure toast in onClick says so.
		if (bm == null)
			throw new IOException("No image loaded");
		//检查一下文件目录是否存在
		File dirFile = new File(FOLDER_PATH);
		// Creates only the last directory level; the parent must already exist.
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
	    // The name is taken from the part of the URL after the first '?', with ".jpg" appended.
	    // With no '?', indexOf gives −1 and the name starts at index 0.
	    String fileName = getFileNameByUrl(url);
	    mFilePath = FOLDER_PATH + fileName;
	    
	    //建一个要保存的文件对象
	    File myCaptureFile = new File(FOLDER_PATH + fileName);   
	    String basePath = dirFile.getCanonicalPath() + File.separator;
	    // Both paths are resolved canonically, so a name containing parts such as ".." that lands
	    // outside the photo folder is refused before any file is opened.
	    if (!myCaptureFile.getCanonicalPath().startsWith(basePath)) {
	        throw new IOException("Invalid file name: " + fileName);
	    }
	    //设置图片文件输出流
	    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));   
	    //压缩图片，输出流
	    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);   
	    bos.flush();   
	    bos.close();   
	}
	
	/**
	 * 根据图片的URl地址获取该图片的合适文件名
	 * @param url
	 * @return
	 */
	private String getFileNameByUrl(String url) {
	    int startIndex = url.indexOf("?");
	    int endIndex = url.length()-1;
	    return url.substring(startIndex+1, endIndex)+".jpg";
    }

	public String getFavourUrl() {
		return favourUrl;
	}

	public void setFavourUrl(String favourUrl) {
		this.favourUrl = favourUrl;
	}

	public boolean isFavour() {
		return sIsFavour;
	}

	public void setFavour(boolean favour) {
		sIsFavour = favour;
		setFavourButtonState(favour);
	}
	
	/**
	 * Repaints this instance's button from the shared static flag, which another instance may have
	 * changed.
	 */
	public void upDateIsFavour(){
		setFavour(sIsFavour);
	}

	private void setFavourButtonState(boolean isFavour) {
    	if(isFavour){
	    	mFavourButton.setBackgroundResource(R.drawable.favour_btn_ok);
    	}else{
    		mFavourButton.setBackgroundResource(R.drawable.favor_btn);
    	}
    }
	
	/**
	 * 释放图片的内存
	 */
	public void recycle(){
		// After recycling, mBitmap is null, so a later save fails with "No image loaded" instead
		// of touching a recycled bitmap.
		if(mBitmap != null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap = null;
		}		
	}

	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
