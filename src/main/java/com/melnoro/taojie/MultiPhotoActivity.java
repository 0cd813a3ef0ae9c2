/*
 * Lets the user fill one, two or three picture frames and hands their saved file paths back to the
 * caller. A layout button resizes and shows the frame containers and sets the photo count. Tapping
 * an empty frame opens a two-button popup that starts the camera or a gallery or file picker,
 * using a request code tied to that frame. onActivityResult decodes the returned image at a size
 * that depends on Wi-Fi, fixes its orientation, saves it under the publish directory and stores
 * the path in that frame's URL field, where null means empty. Confirming checks that every frame
 * up to the count has a path, returns them as img1 to img3 extras and finishes.
 */
package com.melnoro.taojie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.views.PopupMenuView;
import com.melnoro.taojie.views.PopupWindowView;

import java.io.File;

public class MultiPhotoActivity extends BaseActivity implements View.OnClickListener {

	private static final String IMAGE_TYPE = "image/*";

	/**
	 * Request codes come in adjacent pairs, camera then gallery, one pair per frame (291/292,
	 * 293/294, 295/296), so onActivityResult can tell both the frame and the source from the code
	 * alone.
	 */
	private static final int FROM_IMG1_CARMARA = 291;
	private static final int FROM_IMG1_NATIVE = 1 + FROM_IMG1_CARMARA;

	private static final int FROM_IMG2_CARMARA = 293;
	private static final int FROM_IMG2_NATIVE = 1 + FROM_IMG2_CARMARA;

	private static final int FROM_IMG3_CARMARA = 295;
	private static final int FROM_IMG3_NATIVE = 1 + FROM_IMG3_CARMARA;

	/** 图片处理的最大尺寸 */
	public static int MAX_SIZE = 400;

	/**
	 * Height-to-width ratio of the frame area. For example, a 960 px wide container gets a height
	 * of (int)(960 * 0.81675) = 784 px.
	 */
	private final float HW_PERCENTAGE = 0.81675f;
	private ImageButton mImageBtn1;
	private ImageButton mImageBtn2;
	private ImageButton mImageBtn3;

	private RelativeLayout mImage1Container;
	private RelativeLayout mImage2Container;
	private RelativeLayout mImage3Container;

	private ImageView mImage1;
	private ImageView mImage2;
	private ImageView mImage3;

	private ImageView mClose1;
	private ImageView mClose2;
	private ImageView mClose3;

	private RelativeLayout mImagesContainer;

	private int _containerWidth;
	private int _containerHeight;

	/**
	 * Outer gap around the frames and inner gap between them, both converted from dp to px once
	 * when the activity is built.
	 */
	private int _side = DensityUtil.dip2px(5f);
	private int _mid = DensityUtil.dip2px(3f);

	/**
	 * Saved file path for each frame. Null marks an empty frame; it reopens the source menu on tap
	 * and fails checkPhoto.
	 */
	private String mImg1Url = null;
	private String mImg2Url = null;
	private String mImg3Url = null;

	/**
	 * Number of frames in the current layout (1 to 3). It decides how many paths checkPhoto
	 * requires and goToPublish returns.
	 */
	private int _photoCount = 0;

	private PopupWindow mPopupWindow;
	private PopupWindowView mPopupWindowView;

	private PopupWindow bgPopupWindow;

	private Button mPhotoButton;
	private Button mNativeButton;
	private Image1Clicked mImage1Clicked;
	private Image2Clicked mImage2Clicked;
	private Image3Clicked mImage3Clicked;

	/**
	 * Target file for the running camera capture. It is kept in the instance state, and the camera
	 * branch of setBitmapByData reads it rather than cameraPath.
	 */
	private File cameraFile;
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A camera result may reach a new instance, made after the system dropped this one.
		if (savedInstanceState != null)
			cameraFile = (File) savedInstanceState.getSerializable("camera_file");
		// Runs after cameraFile is restored, so a result that arrives later still finds the
		// capture file.
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// cameraPath is not saved here; only the File survives recreation.
		outState.putSerializable("camera_file", cameraFile);
	}

	private void setupViews() {
		setBodyContentView(R.layout.multi_photo_activity, true);
		setTopTitle("发布宝贝照片");
		mToptitleView.showRefreshButton();
		mToptitleView.getRightSideButton().setText("确定");
		mToptitleView.getRightSideButton().setOnClickListener(this);

		mImage1 = (ImageView) findViewById(R.id.img1);
		mImage2 = (ImageView) findViewById(R.id.img2);
		mImage3 = (ImageView) findViewById(R.id.img3);

		mImage1Container = (RelativeLayout) findViewById(R.id.img1_container);
		mImage2Container = (RelativeLayout) findViewById(R.id.img2_container);
		mImage3Container = (RelativeLayout) findViewById(R.id.img3_container);

		mImageBtn1 = (ImageButton) findViewById(R.id.btn1);
		mImageBtn2 = (ImageButton) findViewById(R.id.btn2);
		mImageBtn3 = (ImageButton) findViewById(R.id.btn3);

		mClose1 = (ImageView) findViewById(R.id.img1close);
		mClose2 = (ImageView) findViewById(R.id.img2close);
		mClose3 = (ImageView) findViewById(R.id.img3close);

		mImagesContainer = (RelativeLayout) findViewById(R.id.multi_img_container);

		mImageBtn1.setOnClickListener(this);
		mImageBtn2.setOnClickListener(this);
		mImageBtn3.setOnClickListener(this);

		mImage1.setOnClickListener(this);
		mImage2.setOnClickListener(this);
		mImage3.setOnClickListener(this);

		mClose1.setOnClickListener(this);
		mClose2.setOnClickListener(this);
		mClose3.setOnClickListener(this);

		// initContainer must run before onFirstLoading: it sizes the frames and sets the single
		// layout that frame 1 is filled into.
		initContainer();
		mImage1Clicked = new Image1Clicked();
		mImage2Clicked = new Image2Clicked();
		mImage3Clicked = new Image3Clicked();

		//first loading 
		Intent i = getIntent();
		// The starting intent's data URI becomes the first frame's picture.
		onFirstLoading(i);
	}

	private void initContainer() {
		// Container width is the screen width minus 20 dp on each side; the height then follows
		// from HW_PERCENTAGE.
		_containerWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(20f) * 2;
		_containerHeight = (int) (_containerWidth * HW_PERCENTAGE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_containerWidth, _containerHeight);
		mImagesContainer.setLayoutParams(params);
		mImagesContainer.setPadding(0, 0, 0, DensityUtil.dip2px(1f));
		int left = DensityUtil.dip2px(20f);
		// The margins go onto the params object already handed to the container, so they apply at
		// its next layout.
		params.setMargins(left, left, 0, 0);
		// Starts in the one-photo layout with a count of 1, matching what onFirstLoading fills.
		adptSingle();
		setPhotoCount(1);
	}

	/**
	 * 一张照片
	 */
	private void adptSingle() {
		// Hides all three containers first, so switching down from more frames leaves no stale
		// container visible.
		resetImages();
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.setMargins(_side, _side, _side, _side);
		mImage1Container.setLayoutParams(params1);
		mImage1Container.setVisibility(View.VISIBLE);
	}

	/**
	 * 二张照片
	 */
	private void adptDouble() {
		resetImages();
		// Two columns share the width inside the outer gaps. With a 960 px width and a 15 px side
		// gap, each is (960 - 30) / 2 = 465 px, and the second starts at 15 + 465 + 9 = 489 px if
		// the mid gap is 9 px.
		int layoutWidth = (_containerWidth - _side * 2) / 2;
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.setMargins(_side, _side, _side, _side);
		mImage1Container.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.setMargins(_side + layoutWidth + _mid, _side, _side, _side);
		mImage2Container.setLayoutParams(params2);

		mImage1Container.setVisibility(View.VISIBLE);
		mImage2Container.setVisibility(View.VISIBLE);
	}

	/**
	 * 三张照片
	 */
	private void adptTriple() {
		resetImages();
		// Frame 1 fills the left column at full height, and frames 2 and 3 stack in the right
		// column. With a height of 784 px, a 15 px side gap and a 9 px mid gap, each right frame
		// is (784 - 30 - 9) / 2 = 372 px tall, and frame 3 starts at 15 + 372 + 9 = 396 px.
		int layoutWidth = (_containerWidth - _side * 2) / 2;
		int layoutheight = (_containerHeight - _side * 2 - _mid) / 2;
		int marginLeft = _side + layoutWidth + _mid;
		int marginTop = _side + layoutheight + _mid;

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(layoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.setMargins(_side, _side, 0, _side);
		mImage1Container.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(layoutWidth, layoutheight);
		params2.setMargins(marginLeft, _side, _side, 0);
		mImage2Container.setLayoutParams(params2);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(layoutWidth, layoutheight);
		params3.setMargins(marginLeft, marginTop, _side, _side);
		mImage3Container.setLayoutParams(params3);

		mImage1Container.setVisibility(View.VISIBLE);
		mImage2Container.setVisibility(View.VISIBLE);
		mImage3Container.setVisibility(View.VISIBLE);
	}

	private void resetImages() {
		mImage1Container.setVisibility(View.GONE);
		mImage2Container.setVisibility(View.GONE);
		mImage3Container.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Layout buttons switch the frame arrangement and the count. Saved paths of frames that
		// get hidden are kept but not returned.
		if (v == mImageBtn1) {
			adptSingle();
			setBtnClickedStyle(mImageBtn1, R.drawable.single_pic_btn_pressed);
			setPhotoCount(1);
		} else if (v == mImageBtn2) {
			adptDouble();
			setBtnClickedStyle(mImageBtn2, R.drawable.double_pic_btn_pressed);
			setPhotoCount(2);
		} else if (v == mImageBtn3) {
			adptTriple();
			setBtnClickedStyle(mImageBtn3, R.drawable.triple_pic_btn_pressed);
			setPhotoCount(3);
		} else if (v == mImage1) {
			// A filled frame ignores taps until its close icon clears the path.
			if (mImg1Url == null) {
				showPopupMenu(mImage1);
			}
		} else if (v == mImage2) {
			if (mImg2Url == null) {
				showPopupMenu(mImage2);
			}
		} else if (v == mImage3) {
			if (mImg3Url == null) {
				showPopupMenu(mImage3);
			}
		} else if (v == mClose1) {
			deleteImage(1);
		} else if (v == mClose2) {
			deleteImage(2);
		} else if (v == mClose3) {
			deleteImage(3);
		} else if (v == mToptitleView.getRightSideButton()) {
			goToPublish();
		}
	}

	/**
	 * 设置选中图片显示的资源
	 */
	private void setBtnClickedStyle(ImageButton imageButton, int srcRes) {
		// All three buttons go back to their normal selector drawables before the chosen one is
		// marked, so only one shows as selected.
		mImageBtn1.setBackgroundResource(android.R.color.transparent);
		mImageBtn1.setImageDrawable(getResources().getDrawable(R.drawable.sing_pic_btn_selector));

		mImageBtn2.setBackgroundResource(android.R.color.transparent);
		mImageBtn2.setImageDrawable(getResources().getDrawable(R.drawable.double_pic_btn_selector));

		mImageBtn3.setBackgroundResource(android.R.color.transparent);
		mImageBtn3.setImageDrawable(getResources().getDrawable(R.drawable.triple_pic_btn_selector));

		imageButton.setBackgroundResource(R.drawable.multi_choosen);
		imageButton.setImageResource(srcRes);
	}

	private void showPopupMenu(View v) {
		// Two popups are stacked over the window: a full-screen tinted background and the menu
		// itself. The menu is built only if the background actually showed.
		View parent = getWindow().getDecorView();
		View transView = new View(this);
		transView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

		if (bgPopupWindow.isShowing()) {
			mPopupWindowView = new PopupWindowView(this);
			PopupMenuView menuView = (PopupMenuView) mPopupWindowView.findViewById(R.id.authenticate_menu_view);
			menuView.setTittleText("上传照片");
			menuView.configureView();
			LinearLayout container = menuView.getContainer();
			// The buttons are created anew on each opening. The listeners compare the clicked view
			// with these fields, so the fields must hold the buttons of the menu on screen.
			mPhotoButton = new Button(this);
			mNativeButton = new Button(this);
			mPhotoButton.setText(R.string.useCamera);
			mNativeButton.setText(R.string.useNative);
			LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(49f));
			paramsUp.setMargins(0, 0, 0, DensityUtil.dip2px(4f));
			LinearLayout.LayoutParams paramsDown = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(49f));
			mPhotoButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mNativeButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mPhotoButton.setTextAppearance(this, R.style.PopupTextStyle);
			mNativeButton.setTextAppearance(this, R.style.PopupTextStyle);

			mPhotoButton.setLayoutParams(paramsUp);
			mNativeButton.setLayoutParams(paramsDown);
			// Both buttons share one listener for the tapped frame, which then picks camera or
			// gallery by comparing button identity.
			if (v == mImage1) {
				mPhotoButton.setOnClickListener(mImage1Clicked);
				mNativeButton.setOnClickListener(mImage1Clicked);
			} else if (v == mImage2) {
				mPhotoButton.setOnClickListener(mImage2Clicked);
				mNativeButton.setOnClickListener(mImage2Clicked);
			} else if (v == mImage3) {
				mPhotoButton.setOnClickListener(mImage3Clicked);
				mNativeButton.setOnClickListener(mImage3Clicked);
			}
			container.addView(mPhotoButton);
			container.addView(mNativeButton);
			mPopupWindow = new PopupWindow(mPopupWindowView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			// Both windows are given to the menu views so either popup can be closed together with
			// the other.
			menuView.setPopupWindow(bgPopupWindow, mPopupWindow);
			mPopupWindowView.setPopupWindow(bgPopupWindow, mPopupWindow);
			mPopupWindow.update();
		}
	}

	private void openCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraPath = ImageCacheUtil.getPublishFile().getPath();
		// The capture file is named after the current time in milliseconds inside the publish
		// directory. Passing it as EXTRA_OUTPUT makes the camera write the image to that file.
		cameraFile = new File(cameraPath + "/" + System.currentTimeMillis());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, requestCode);
	}

	private void openPhotos(int requestCode) {
		// Fallback chain: each helper returns true only when no app handled its intent. The
		// gallery picker is tried first, then a chooser for any image content, and if both fail a
		// message is shown.
		if (openPhotosNormal(requestCode)) {
			if (openPhotosBrowser(requestCode)) {
				openPhotosFinal();
			}
		}
	}

	private boolean openPhotosNormal(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
		try {
			startActivityForResult(intent, requestCode);
			// false means the picker launched, so the next fallback is skipped.
			return false;
		} catch (ActivityNotFoundException e) {
			return true;
		}
	}

	private boolean openPhotosBrowser(int requestCode) {
		Toast.makeText(this, "没有相册软件，运行文件浏览器", 1500).show();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_TYPE);
		Intent wrapperIntent = Intent.createChooser(intent, null);
		try {
			startActivityForResult(wrapperIntent, requestCode);
			return false;
		} catch (ActivityNotFoundException ee) {
			return true;
		}
	}

	private boolean openPhotosFinal() {
		Toast.makeText(this, "您的系统没有文件浏览器或则相册支持,请安装！", 1500).show();
		// The return value is not read by openPhotos.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each case acts only on RESULT_OK, so a cancelled pick or capture leaves the frame as it
		// was. The saved name gets the current milliseconds, so every save produces a new file
		// name.
		switch (requestCode) {
		case FROM_IMG1_CARMARA:
			if (resultCode == RESULT_OK) {
				mImg1Url = setBitmapByData(cameraPath, mImage1, "publish_img1"
						+ System.currentTimeMillis());
				showDeleteIcon(1);
			}
			break;
		case FROM_IMG1_NATIVE:
			if (resultCode == RESULT_OK) {
				// Gallery results carry the picked image's URI in the intent data.
				Uri uri = data.getData();
				mImg1Url = setBitmapByData(uri, mImage1, "publish_img1"
						+ System.currentTimeMillis());
				showDeleteIcon(1);
			}
			break;
		case FROM_IMG2_CARMARA:
			if (resultCode == RESULT_OK) {
				mImg2Url = setBitmapByData(cameraPath, mImage2, "publish_img2"
						+ System.currentTimeMillis());
				showDeleteIcon(2);
			}
			break;
		case FROM_IMG2_NATIVE:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				mImg2Url = setBitmapByData(uri, mImage2, "publish_img2"
						+ System.currentTimeMillis());
				showDeleteIcon(2);
			}
			break;
		case FROM_IMG3_CARMARA:
			if (resultCode == RESULT_OK) {
				mImg3Url = setBitmapByData(cameraPath, mImage3, "publish_img3"
						+ System.currentTimeMillis());
				showDeleteIcon(3);
			}
			break;
		case FROM_IMG3_NATIVE:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				mImg3Url = setBitmapByData(uri, mImage3, "publish_img3"
						+ System.currentTimeMillis());
				showDeleteIcon(3);
			}
			break;
		}
		// Called after every case, including unknown request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将图片放大缩小至合适大小，并返回路径
	 * @param uri
	 * @param whichView
	 * @param imageName
	 * @return 保存后的路径
	 */
	private String setBitmapByData(Uri uri, ImageView whichView, String imageName) {
		// A loaded photo is cropped to fill the frame, while deleteImage switches back to CENTER
		// for the placeholder.
		whichView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bitmap = decodeUri2Bitmap(uri);
		// The file path resolved from the URI is passed to the orientation step together with the
		// decoded bitmap.
		String path = ImageCacheUtil.getPathByUri(this, uri);
		bitmap = ImageCacheUtil.autoFixOrientation(bitmap, whichView, null, path);
		// The return value is the saved path that ends up in the frame's URL field. The Wi-Fi flag
		// is passed to the save as well.
		return ImageCacheUtil.saveFile(bitmap, ImageCacheUtil.PUBLISH_DIR, imageName,
				UICore.getInstance().isWifiNetwrok(this));
	}
	
	/**
	 * 将图片放大缩小至合适大小，并返回路径
	 * @param camerPath
	 * @param whichView
	 * @param savePath
	 * @return 保存后的路径
	 */
	private String setBitmapByData(String camerPath, ImageView whichView, String savePath) {
		whichView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The camerPath argument is not used. The capture is read from cameraFile, which survives
		// recreation while cameraPath does not.
		Bitmap bm = ImageCacheUtil.getResizedImage(cameraFile.getPath(), null, null,
				getMaxSize(), false,0);
		bm = ImageCacheUtil.autoFixOrientation(bm, whichView, null, cameraFile.getPath());
		return ImageCacheUtil
				.saveFile(bm, ImageCacheUtil.PUBLISH_DIR, savePath, UICore.getInstance()
						.isWifiNetwrok(this));
	}

	/**
	 * 返回解码后的bitmap
	 * @param uri
	 */
	public Bitmap decodeUri2Bitmap(Uri uri) {
		// Decodes straight from the URI, limited to the current getMaxSize value.
		return ImageCacheUtil.getResizedImage(null, null, uri, getMaxSize(),
				false,0);
	}

	private void deleteImage(int imgId) {
		switch (imgId) {
		case 1:
			// Clearing the path makes the frame tappable again and makes checkPhoto reject it
			// until refilled.
			mImg1Url = null;
			mImage1.setScaleType(ImageView.ScaleType.CENTER);
			mImage1.setImageResource(R.drawable.img_add_img);
			mClose1.setVisibility(View.GONE);
			break;
		case 2:
			mImg2Url = null;
			mImage2.setScaleType(ImageView.ScaleType.CENTER);
			mImage2.setImageResource(R.drawable.img_add_img);
			mClose2.setVisibility(View.GONE);
			break;
		case 3:
			mImg3Url = null;
			mImage3.setScaleType(ImageView.ScaleType.CENTER);
			mImage3.setImageResource(R.drawable.img_add_img);
			mClose3.setVisibility(View.GONE);
			break;
		}
	}

	private void showDeleteIcon(int imgId) {
		switch (imgId) {
		case 1:
			mClose1.setVisibility(View.VISIBLE);
			break;
		case 2:
			mClose2.setVisibility(View.VISIBLE);
			break;
		case 3:
			mClose3.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 用启动时传入的图片填充第一个图框
	 * @param i
	 */
	private void onFirstLoading(Intent i) {
		Uri uri = i.getData();
		// Uses the same decode-and-save path as a gallery pick, then shows frame 1's close icon.
		mImg1Url = setBitmapByData(uri, mImage1, " publish_img1"
				+ System.currentTimeMillis());
		showDeleteIcon(1);
	}

	private void goToPublish() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// Only the first _photoCount paths are put in the result. With a count of 2, only img1 and
		// img2 are set, even if frame 3 still holds a path.
		if (checkPhoto(_photoCount)) {
			if (_photoCount == 3) {
				b.putString("img1", mImg1Url);
				b.putString("img2", mImg2Url);
				b.putString("img3", mImg3Url);
			}
			if (_photoCount == 2) {
				b.putString("img1", mImg1Url);
				b.putString("img2", mImg2Url);
			}
			if (_photoCount == 1) {
				b.putString("img1", mImg1Url);
			}
			i.putExtras(b);
			setResult(RESULT_OK, i);
			// Finishes only when the check passes; otherwise the toast from checkPhoto is shown
			// and the screen stays open.
			finish();
		}
	}

	private void setPhotoCount(int count) {
		_photoCount = count;
	}

	private boolean checkPhoto(int count) {
		// Frames are checked in order and the first empty one is reported. For example, with a
		// count of 2, frame 1 filled and frame 2 empty, the message names frame 2 and the method
		// returns false.
		if (mImg1Url == null) {
			Toast.makeText(this, "请为第1个图框选择图片", 2000).show();
			return false;
		} else if (count > 1 && mImg2Url == null) {
			Toast.makeText(this, "请为第2个图框选择图片", 2000).show();
			return false;
		} else if (count > 2 && mImg3Url == null) {
			Toast.makeText(this, "请为第3个图框选择图片", 2000).show();
			return false;
		}
		return true;
	}

	/**
	 * Handles the two menu buttons for frame 1: it launches the chosen source with frame 1's
	 * request code and then closes both popups. Image2Clicked and Image3Clicked do the same for
	 * their frames.
	 */
	private class Image1Clicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mPhotoButton) {
				openCamera(FROM_IMG1_CARMARA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (v == mNativeButton) {
				openPhotos(FROM_IMG1_NATIVE);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	private class Image2Clicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mPhotoButton) {
				openCamera(FROM_IMG2_CARMARA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (v == mNativeButton) {
				openPhotos(FROM_IMG2_NATIVE);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	private class Image3Clicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mPhotoButton) {
				openCamera(FROM_IMG3_CARMARA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (v == mNativeButton) {
				openPhotos(FROM_IMG3_NATIVE);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	public int getMaxSize() {
		// Re-evaluated on each call, so the decode size follows the network state at the moment an
		// image is loaded.
		if(UICore.getInstance().isWifiNetwrok(this)){
			MAX_SIZE = 600;
		}else {
			MAX_SIZE = 400;
		}
		Log.e("critical value", ""+MAX_SIZE);
		return MAX_SIZE;
	}
}
