/*
 * Provides a dialog built on a fixed frame with a title icon, title text, an optional title
 * button, a content area and up to three buttons. The frame is inflated once in the constructor
 * and set as the dialog's only content. The platform setContentView and setTitle overrides throw,
 * so title and content go through the setDialog* methods, which fill parts of that frame. Builder
 * collects the same settings, and create applies them in a fixed order: title, icon, title button,
 * cancelable, buttons, message or content view, then dismiss listener. Every button click goes
 * through one shared listener that reports the button's id (0 to 2) as the which value.
 */
package com.melnoro.taojie.views.componet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;

/**
 * 统一街猫界面样式的Dialog
 * @ClassName: TaoDialog
 */
public class TaoDialog extends Dialog {
	/**
	 * Buttons get these ids in order, so which in the buttons listener tells which button was
	 * pressed.
	 */
	public static final int BUTTON0_ID = 0;
	public static final int BUTTON1_ID = 1;
	public static final int BUTTON2_ID = 2;

	private LayoutInflater mInflater = null;
	private Resources mResources = null;

	private LinearLayout mBaseView = null;
	private ImageView mTitleIcon = null;
	private TextView mTitleText = null;
	private Button mTitleBtn = null;
	private LinearLayout mContentContainer = null;
	private LinearLayout mButtonArea = null;

	/**
	 * Holds any caller object; set and read only through setTag and getTag.
	 */
	private Object mTag = null;

	/**
	 * @brief 对话框的按钮处理接口
	 */
	private DialogInterface.OnClickListener mButtonsListener = null;

	/**
	 * Used by setSingleDismissButton so that its one button just closes the dialog.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Forwards a click with the button's view id as which; if no listener is set, the click does
	 * nothing.
	 */
	private View.OnClickListener handleBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mButtonsListener != null) {
				mButtonsListener.onClick(TaoDialog.this, v.getId());
			}
		}
	};

	/**
	 * Protected, so outside this package and its subclasses dialogs come from Builder;
	 * super.setContentView is called directly because this class's own overrides throw.
	 */
	protected TaoDialog(Context context) {
		super(context, R.style.taojieDialogStyle);
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
		mBaseView = (LinearLayout)mInflater.inflate(R.layout.padqzone_dialog_base, null);

		mTitleIcon = (ImageView)mBaseView.findViewById(R.id.padQzoneDialog_titleIcon);
		mTitleText = (TextView)mBaseView.findViewById(R.id.padQzoneDialog_titleText);
		mTitleBtn = (Button)mBaseView.findViewById(R.id.padQzoneDialog_titleBtn);
		mContentContainer = (LinearLayout)mBaseView.findViewById(R.id.padQzoneDialog_contentView);
		super.setContentView(mBaseView);
	}

	@Override
	public void setContentView(View view) {
		// Throws so the frame built in the constructor cannot be swapped out; use
		// setDialogContentView instead.
		throw new UnsupportedOperationException("this method is not support");
	}

	@Override
	public void setContentView(int layoutResID) {
		throw new UnsupportedOperationException("this method is not support");
	}

	@Override
	public void setTitle(int resId) {
		throw new UnsupportedOperationException("this method is not support");
	}

	@Override
	public void setTitle(CharSequence title) {
		throw new UnsupportedOperationException("this method is not support");
	}

	/**
	 * 设置标题框icon
	 */
	public void setDialogTitleIcon(int iconType) {
		// Type 1 gives the error icon, 2 the success icon and any other the default; -1 also hides
		// the icon with INVISIBLE, which keeps its space.
		mTitleIcon.setImageResource(getIconRes(iconType));
        if (iconType==-1) {
        	mTitleIcon.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * 设置标题框文字
	 */
	public void setDialogTitle(CharSequence charseq) {
		// A null title leaves the current text unchanged.
		if (charseq != null) {
			mTitleText.setText(charseq);
		}
	}

	/**
	 * 设置标题框的按钮
	 */
	public void setDialogTitleBtn(CharSequence btnText, View.OnClickListener listener) {
		// A null or empty text hides the button with GONE, freeing its space; the listener is
		// attached only when the button is shown.
		if (btnText == null || btnText.length() == 0) {
			mTitleBtn.setVisibility(View.GONE);
		} else {
			mTitleBtn.setVisibility(View.VISIBLE);
			mTitleBtn.setText(btnText);
			mTitleBtn.setOnClickListener(listener);
		}
	}

	/**
	 * 设置标题框的按钮
	 */
	public void setDialogTitleBtn(int btnTextResId, View.OnClickListener listener) {
		// Resource id 0 hides the button instead of looking up a string.
		if (btnTextResId == 0) {
			mTitleBtn.setVisibility(View.GONE);
		} else {
			mTitleBtn.setVisibility(View.VISIBLE);
			mTitleBtn.setText(mResources.getString(btnTextResId));
			mTitleBtn.setOnClickListener(listener);
		}
	}

	/**
	 * @brief 设置对话框的文本信息
	 * @param msg : 文本信息
	 */
	public void setDialogMessage(CharSequence msg) {
	    if (msg != null) {
	        // If the content area already holds a view with the message id, only its text changes;
	        // otherwise a new message view is inflated and replaces everything in the content
	        // area.
	        View textView = mContentContainer.findViewById(R.id.padqq_dialog_messageText);
	        if (textView == null) {
	            textView = mInflater.inflate(R.layout.taojie_dialog_message, null);
	            ((TextView)textView).setMaxWidth(410);
	            setDialogContentView(textView, null);
	        }
	        ((TextView)textView).setText(msg);
	    }
	}

	/**
	 * 设置对话框的内容
	 */
	public void setDialogContentView(View view, LinearLayout.LayoutParams params) {
		// A null view changes nothing, so the old content stays.
		if (view == null) {
			return;
		}
		// The content area holds one view at a time.
		mContentContainer.removeAllViews();
		// With params, the view is added to fill the area and the frame is set again as the dialog
		// content with those params; without them, the view is added as is.
		if (params != null) {
			mContentContainer.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			super.setContentView(mBaseView, params);
		} else {
			mContentContainer.addView(view);
		}
	}

	/**
	 * @brief 设置对话框只有一个确认按钮
	 * @param charseq : 按钮显示文本信息
	 */
	public void setSingleDismissButton(CharSequence charseq) {
		setDialogButtons(new CharSequence[]{charseq}, dismissListener);
	}

	/**
	 * 设置对话框按钮
	 *
	 * @param buttonsText
	 *            按钮名字
	 */
	public void setDialogButtons(CharSequence[] buttonsText,
			DialogInterface.OnClickListener listener) {
		// A null or empty array returns early and leaves any existing buttons and listener in
		// place.
		if (buttonsText == null) {
			return;
		}

		int count = buttonsText.length;
		if (count <= 0) {
			return;
		}

		LinearLayout buttonsArea = (LinearLayout)mInflater.inflate(R.layout.padqzone_dialog_button_area, null);
		// Set only after the input checks pass, replacing any earlier listener.
		mButtonsListener = listener;
		// Only the first three texts get buttons, and extras are ignored. Because inflate with a
		// root attaches the layout and returns that root, findViewById searches the whole row.
		// Renaming each button right away stops the next search from finding an earlier one.
		for (int btnId = 0; btnId < 3 && btnId < count; btnId++) {
			LinearLayout btnLayout = (LinearLayout)mInflater.inflate(
				R.layout.padqzone_dialog_button, buttonsArea);
			Button btn = (Button)btnLayout.findViewById(R.id.btnId);
			btn.setId(BUTTON0_ID + btnId);
			btn.setText(buttonsText[btnId]);
			btn.setTextSize(17);
			btn.setOnClickListener(handleBtnClickListener);
		}

		// Replaces the previous button row instead of stacking a second one; the new row is added
		// at the bottom of the frame.
		if (mButtonArea != null) {
			mBaseView.removeView(mButtonArea);
		}
		mButtonArea = buttonsArea;
		mBaseView.addView(buttonsArea);
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * Static, so it maps a type to an icon without needing a dialog; for example, 2 gives the
	 * success icon, while 0 and -1 both give the default.
	 */
	public static int getIconRes(int iconType) {
    	int iconRes = 0;
    	switch (iconType) {
    	case 1:
    		iconRes = R.drawable.taojie_dialog_err_icon;
    		break;
    	case 2:
    		iconRes = R.drawable.taojie_dialog_suc_icon;
    		break;
    	default:
    		iconRes = R.drawable.taojie_dialog_default_icon;
    		break;
    	}
    	return iconRes;
    }

	/**
	 * Holds settings until create builds the dialog; each create call builds a new one from the
	 * current values.
	 */
	public static class Builder {
		private Activity mContext = null;
        /**
         * @brief 对话框的标题图标
         */
		private int iconType = 0;

        /**
         * @brief 对话框的标题
         */
		private CharSequence title = null;

		/**
		 * @brief 标题按钮
		 */
		private CharSequence titleBtnText = null;
		/**
		 * Kept even after the title text is cleared by a 0 id; create still passes it on, but the
		 * button stays hidden.
		 */
		private View.OnClickListener titleBtnListener = null;

		/**
		 * @brief 对话框的内容视图
		 */
		private View contentView = null;
		/**
		 * Passed to setDialogContentView; null keeps the view's own layout.
		 */
		private LinearLayout.LayoutParams params = null;

		/**
		 * Attached in create only when not null.
		 */
		private OnDismissListener onDismissListener = null;

		/**
		 * @brief 对话框的按钮名称
		 */
		private CharSequence[] buttonsText = null;

		/**
		 * @brief 对话框的按钮处理接口
		 */
		private DialogInterface.OnClickListener btnsListener = null;

		/**
		 * @brief 对话框的消息
		 */
		private CharSequence message = null;

		/**
		 * @brief 控制对话框是否可以被取消
		 */
		private boolean cancellable = true;

		/**
		 * When true, create ignores btnsListener and gives the single button the closing listener.
		 */
		private boolean singleDismissButton = false;

		private LayoutInflater mInflater = null;
		private Resources mResources = null;

		/**
		 * @brief 创建对话框
		 * @param context : 服务上下文
		 */
		public Builder(Activity context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResources = context.getResources();
		}

		/**
		 * 设置标题框icon。
		 * iconType
         *     1: 错误图标
         *     2: 成功图标
         *     其他: 默认图标
		 */
		public Builder setTitleIcon(int type) {
		    this.iconType = type;
			return this;
		}

		/**
		 * @brief 设置对话框标题
		 * @param title : 标题名称
		 */
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		/**
		 * 设置对话框标题框上的按钮
		 *
		 * @param titleBtnText
		 *            按钮上的文字说明
		 * @param titleBtnListener
		 *            按钮响应事件
		 */
		public void setDialogTitleBtn(CharSequence titleBtnText,
				View.OnClickListener titleBtnListener) {
			// Returns void, unlike most setters here, so it cannot be chained.
			this.titleBtnText = titleBtnText;
			this.titleBtnListener = titleBtnListener;
		}

		/**
		 * 设置对话框标题框上的按钮
		 *
		 * @param titleBtnTextId
		 *            按钮上的文字说明
		 * @param titleBtnListener
		 *            按钮响应事件
		 */
		public void setDialogTitleBtn(int titleBtnTextId,
				View.OnClickListener titleBtnListener) {
			// Id 0 clears the text, which hides the title button in create, and leaves the
			// listener as it was.
			if (titleBtnTextId == 0) {
				this.titleBtnText = null;
			} else {
				this.titleBtnText = mResources.getString(titleBtnTextId);
				this.titleBtnListener = titleBtnListener;
			}
		}

		/**
		 * 设置对话框取消事件
		 *
		 * @param onDismissListener
		 */
		public void setOnDissmissListener(OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
		}

		/**
		 * @brief 设置对话框标题
		 * @param titleId : 标题ID
		 */
		public Builder setTitle(int titleId) {
			return setTitle(mResources.getString(titleId));
		}

		/**
		 * @brief 设置对话框消息
		 * @param messageText : 文本信息
		 */
		public Builder setMessage(CharSequence messageText) {
			// Message and content view exclude each other; setting one clears the other.
			contentView = null;
			message = messageText;
			return this;
		}

		/**
		 * @brief 设置对话框消息
		 * @param messageId : 消息ID
		 */
		public Builder setMessage(int messageId) {
			return setMessage(mResources.getString(messageId));
		}

		/**
		 * @brief 设置对话框的显示内容
		 * @param content : 内容视图
		 */
		public Builder setContentView(View content, LinearLayout.LayoutParams params) {
			message = null;
			contentView = content;
			this.params = params;
			return this;
		}

		public Builder setContentView(int contentId, LinearLayout.LayoutParams params) {
			return setContentView(mInflater.inflate(contentId, null), params);
		}

		/**
		 * 设置对话框按钮
		 *
		 * @param buttonsText
		 *            按钮名字
		 * @param listener
		 *            按钮事件
		 */
		public Builder setDialogButtons(CharSequence[] buttonsText,
				DialogInterface.OnClickListener listener) {
			singleDismissButton = false;
			this.buttonsText = buttonsText;
			this.btnsListener = listener;
			return this;
		}

		/**
		 * 设置对话框按钮
		 *
		 * @param buttonsTextId
		 *            按钮名字ID数组
		 * @param listener
		 *            按钮事件
		 */
		public Builder setDialogButtons(int[] buttonsTextId,
				DialogInterface.OnClickListener listener) {
			// Resolves every id to a string before storing; a null array throws here, while the
			// CharSequence overload accepts one.
			int nbBtns = buttonsTextId.length;
			String[] btnsText = new String[nbBtns];
			for (int i = 0; i < nbBtns; i++) {
				btnsText[i] = mResources.getString(buttonsTextId[i]);
			}
			return setDialogButtons(btnsText, listener);
		}

		/**
		 * @brief 设置对话框只有一个返回按钮
		 * @param buttons 返回按钮文字
		 */
		public Builder setSingleDismissButton(CharSequence buttons) {
			// Replaces any earlier buttons, so the dialog ends up with exactly one.
			buttonsText = new CharSequence[1];
			buttonsText[0] = buttons;
			singleDismissButton = true;
			return this;
		}

		/**
		 * @brief 设置对话框只有一个返回按钮
		 * @param buttonsId 返回按钮文字资源ID
		 */
		public Builder setSingleDismissButton(int buttonsId) {
			return setSingleDismissButton(mResources.getString(buttonsId));
		}

		/**
		 * @brief 设置对话框是否可以点击返回键取消对话框
		 * @param cancellable : false:不能因点击返回键而取消对话框.true:可以因点击返回键而取消对话框
		 */
		public Builder setCancellable(boolean cancellable) {
			this.cancellable = cancellable;
			return this;
		}

		/**
		 * @brief 设置好所有参数后，通过create方法创建出一个对话框
		 */
		public TaoDialog create() {
			// The dialog is built with the stored Activity as its context.
			TaoDialog dialog = new TaoDialog(mContext);
			dialog.setDialogTitle(title);
			dialog.setDialogTitleIcon(iconType);
			dialog.setDialogTitleBtn(titleBtnText, titleBtnListener);
			dialog.setCancelable(cancellable);
			// Reads buttonsText[0], which setSingleDismissButton always fills whenever it sets the
			// flag.
			if (singleDismissButton) {
				dialog.setSingleDismissButton(buttonsText[0]);
			} else {
				dialog.setDialogButtons(buttonsText, btnsListener);
			}
			// A message takes priority; its view is built here with a 410 max width and replaces
			// the content area.
			if (message != null) {
			    TextView msgView = (TextView)mInflater.inflate(R.layout.taojie_dialog_message, null);
			    msgView.setMaxWidth(410);
			    msgView.setText(message);
				dialog.setDialogContentView(msgView, null);
			} else {
			    // A null content view leaves the content area empty.
			    dialog.setDialogContentView(contentView, params);
			}
			if (onDismissListener!=null) {
				dialog.setOnDismissListener(onDismissListener);
			}
			return dialog;
		}

		/**
		 * @brief 设置好所有参数后，通过show方法直接将创建好的对话框显示出来
		 */
		public void show() {
			// Builds a new dialog on every call, so calling show twice opens two dialogs.
			create().show();
		}
	}
}
