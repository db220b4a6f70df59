/*
 * Image view for one advertisement that also stores, as plain strings, the picture address and the
 * link to open. The ad bar sets both values when it builds each page.
 */
package com.hs.homeandschool.common;

import android.content.Context;

import com.loopj.android.image.SmartImageView;

// 自己定义的imageview。用来放广告。
public class AdsItemView extends SmartImageView {
	private String pic_s = null; // 图片的网络地址
	private String url = null; // 点击广告图片需要连接的网址

	public AdsItemView(Context context) {
		super(context);
	}

	public String getPic_s() {
		return pic_s;
	}

	public void setPic_s(String pic_s) {
		this.pic_s = pic_s;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
