/*
 * Shows a loading layout as a separate overlay window, added straight to the window manager, and
 * removes it again. The constructor gets the window manager, builds the layout parameters and then
 * inflates the layout. showLoadingView and closeLoadingView rebuild any of these that are null
 * before using them. The overlay is centred and sized to its content.
 */
package com.hs.homeandschool.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.hs.homeandschool.R;

public class LoadingView {
	Context context = null;

	View contentView = null; // 要显示的布局

	WindowManager windowManager = null;// 和这次显示的布局绑定在一起的manager

	WindowManager.LayoutParams windowManagerParams = null; // 要显示布局的参数

	public LoadingView(Context c) {
		this.context = c;
		init();
	}

	private void init() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initParams();
		initContentView();
	}

	private void initContentView() {
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_layout, null);
	}

	private void initParams() {
		windowManagerParams = new WindowManager.LayoutParams();
		windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// These two flags keep the overlay from taking focus or touches, so input still reaches
		// the window underneath while it is shown.
		windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowManagerParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		windowManagerParams.format = PixelFormat.RGBA_8888;
		windowManagerParams.gravity = Gravity.CENTER;
		windowManagerParams.x = 0;
		windowManagerParams.y = 0;
		windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	public void showLoadingView() {
		if (windowManager == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		if (windowManagerParams == null) {
			initParams();
		}
		if (contentView == null) {
			initContentView();
		}
		try {
			// Removing first stops repeated shows from adding the same view twice; the exception
			// thrown when the view is not attached is ignored.
			windowManager.removeView(contentView);
		} catch (Exception e) {

		}
		try {
			windowManager.addView(contentView, windowManagerParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void closeLoadingView() {
		if (windowManager == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		if (contentView != null) {
			try {
				// The exception is ignored when the view was never added, so close can be called
				// whether or not the overlay is showing.
				windowManager.removeView(contentView);
			} catch (Exception e) {

			}
		}
	}
}
