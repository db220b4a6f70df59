package com.hs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hs.homeandschool.R;
import com.hs.homeandschool.common.AdsItemView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a looping ad banner inside a given FrameLayout: a ViewPager of ad images taken from
 * MyTool.adsArray, with a row of dots beneath it. initAds must be called first; it builds the
 * pages, dots, adapter, page listener and handler. The page list has a blank view at each end.
 * Selecting a blank page jumps to the nearest real ad, and auto-advance wraps from the last ad
 * back to page 1. Touching an ad pauses the 6-second auto-switch, every adapter update restarts
 * it, and clearImageView stops it and drops both view lists.
 */
public class AdsView {

	private FrameLayout mAdsHeaderLayout = null; // 放置广告布局的FrameLayout
	private PagerAdapter pagerAdapter = null; // 放广告的PagerAdapter
	private LinearLayout pointLayout = null; // read pager ads linearlayout
											// contains 小圆点
	private Context context; // 上下文环境
	private ViewPager pager = null; // read pager ads viewpager refence
	private ArrayList<View> pageViews = new ArrayList<View>(); // 广告ad views
	private ArrayList<SmartImageView> imageViews = new ArrayList<SmartImageView>(); // 广告下面的圆点视图数组
	/**
	 * Index into pageViews. Real ads sit at positions 1 to adsArray.length(), because positions 0
	 * and the last position are blank.
	 */
	private int mAdsCurrentPage = 1; // 广告条现在滚到的广告位置
	private Handler switchAdsHandler; // 广告栏切换广告的handler
	private JSONArray adsArray = null; // 广告的jsonarray

	/**
	 * 广告滚动需要的参数设置
	 * 
	 * @param c
	 *            上下文环境
	 * @param frameLayout
	 *            需要放位置的父视图
	 */
	public void initAds( Context c , FrameLayout frameLayout )
	{
		this.context = c;
		this.mAdsHeaderLayout = frameLayout;
		// The shared array reference is taken once here, so a later reassignment of
		// MyTool.adsArray is not picked up.
		adsArray = MyTool.adsArray;
		createAdsView();
	}

	/**
	 * 创建广告条
	 */
	@SuppressWarnings("deprecation")
	private void createAdsView() {
		pagerAdapter = new AdsPagerView();
		// The given layout must contain both of these ids.
		pager = (ViewPager) mAdsHeaderLayout.findViewById(R.id.vp_contain);
		pointLayout = (LinearLayout) mAdsHeaderLayout.findViewById(R.id.iv_image);
		initAdBar();
		pager.setAdapter(pagerAdapter);
		// Starts on position 1, the first real ad, not the leading blank page.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {

				if (adsArray != null && adsArray.length() != 0) {

					draw_Point(position);
					// The dot list has one entry per page, so imageViews.size() - 1 is the
					// trailing blank. With 3 ads there are 5 pages: selecting 0 jumps to 1, and
					// selecting 4 jumps to 3.
					if (position != imageViews.size() - 1 && position != 0) {
						mAdsCurrentPage = position;
					} else {
						if (position == 0) {
							pager.setCurrentItem(position + 1);

							// draw_Point has just whitened the hidden dot of the blank page, so
							// the dot of the page being jumped to is whitened by hand.
							imageViews.get(1).setBackgroundResource(
									R.drawable.circle_white);

						} else {
							pager.setCurrentItem(position - 1);

							imageViews.get(position - 1).setBackgroundResource(
									R.drawable.circle_white);

						}
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		switchAdsHandler = new Handler();
	}

	/**
	 * 初始化广告条 initialize ad bar data
	 */
	public void initAdBar() {

		// With no ads, no pages or dots are made and the adapter reports a count of 0.
		if (adsArray != null && adsArray.length() != 0) {

			initAdsView();
			Init_Point();
		}
	}

	/**
	 * 根据广告数组创建广告视图，首尾各加一个空白视图
	 */
	private void initAdsView() {
		if (adsArray != null && adsArray.length() > 0) {// 广告条

			// The leading blank page lets a swipe past the first ad land on something before the
			// jump back.
			View firstview = new View(context);
			pageViews.add(firstview);

			try {
				for (int i = 0; i < adsArray.length(); i++) {
					JSONObject item = adsArray.getJSONObject(i);
					Log.d(MyTool.TAG , "ads: " + item.toString(2));
					// The picture address is the server base, a "/" and the relative picurl. The
					// image is loaded only when the result starts with "http".
					final String pic_s = MyTool.SWBaseURL + "/"
							+ item.getString("picurl");
					final String url = item.getString("trueurl");
					Log.d(MyTool.TAG, "-------pic url   " + pic_s + "\nurl"
									+ url);

					AdsItemView iv = new AdsItemView(context);
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (url.indexOf("http://") != -1 || url.indexOf("https://") != -1) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								context.startActivity(i);
							}

						}
					});
					iv.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							// Touching down pauses auto-switching and a released or cancelled touch
							// restarts it.
							switch (event.getAction()) {

							case MotionEvent.ACTION_DOWN:

								stopSwitchingAds();
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								startSwitchingAds();
								break;
							default:
								break;
							}

							// Returning false leaves the touch unconsumed, so the click listener
							// still fires.
							return false;
						}
					});
					iv.setPic_s(pic_s);
					iv.setUrl(url);
					if (pic_s.startsWith("http")) {
						iv.setImageUrl(pic_s,R.color.transparent);
					}

					pageViews.add(iv);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// The trailing blank is added even after a parse exception has ended the loop early,
			// so the list still has a blank at each end.
			View lastview = new View(context);
			pageViews.add(lastview);

		}
	}

	/**
	 * 绘制广告下面的小圆点 Draw ads pagerview point picture
	 */
	private void Init_Point() 
	{
		// Old dots are cleared first so that repeated calls do not pile up duplicates.
		imageViews.removeAll(imageViews);
		pointLayout.removeAllViews();
		// Dots match pages one to one, including the hidden dots of the two blank pages.
		for (int i = 0; i < pageViews.size(); i++) {
			SmartImageView imageView = new SmartImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(5, 5));
			imageView.setBackgroundResource(R.drawable.circle_grey);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 20;
			layoutParams.rightMargin = 20;
			pointLayout.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}

			// Dot 1 starts white because the pager starts on position 1.
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.circle_white);
			}
			imageViews.add(imageView);
		}
	}


	/**
	 * 清空广告视图和圆点视图
	 */
	public void clearImageView() {

		stopSwitchingAds();
		if (pageViews != null) {
			pageViews.removeAll(pageViews);
		}
		// Once the list is null, the adapter's getCount returns 0 and its instantiate and destroy
		// calls return early.
		pageViews = null;
		if (imageViews != null) {
			imageViews.removeAll(imageViews);
		}
		imageViews = null;

	}

	/**
	 * draw current view point picture
	 */
	public void draw_Point(int index) {

		// Starts at 1 because dot 0 belongs to the hidden leading blank.
		for (int i = 1; i < imageViews.size(); i++) {
			if (index == i) {
				imageViews.get(i).setBackgroundResource(R.drawable.circle_white);
			} else {
				imageViews.get(i).setBackgroundResource(R.drawable.circle_grey);
			}
		}
	}

	class AdsPagerView extends PagerAdapter
	{
		@Override
		public void finishUpdate(ViewGroup container) {
			// The pager calls this after each update, so every page change restarts the 6-second
			// countdown.
			startSwitchingAds();
		}

		@Override
		public int getCount() {
			return pageViews == null ? 0 : pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object arg1) {
			return v == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page rather than
			// keep the old ones.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			if (pageViews == null) {
				return;
			}
			if (position >= pageViews.size()) {
				return;
			}
			View v = pageViews.get(position);
			((ViewPager) container).removeView(v);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			if (pageViews == null) {
				return null;
			}
			if (position >= pageViews.size()) {
				return null;
			}
			View v = pageViews.get(position);
			((ViewPager) container).addView(v);
			return pageViews.get(position);
		}
	}

	/**
	 * 停止广告条的自动滚动
	 */
	private void stopSwitchingAds() {

		switchAdsHandler.removeCallbacks(switchAdsRunnable);
	}

	/**
	 * 开始恢复广告的自动刷新
	 */
	private void startSwitchingAds() {

		// Removing before posting keeps at most one pending switch in the queue.
		switchAdsHandler.removeCallbacks(switchAdsRunnable);
		switchAdsHandler.postDelayed(switchAdsRunnable,
				6000);
	}

	/**
	 * 广告条自动滚动到下一页
	 */
	Runnable switchAdsRunnable = new Runnable() {
		public void run() {
			if (adsArray == null || adsArray.length() == 0) {
				return;
			}
			mAdsCurrentPage++;

			// Wraps without visiting the trailing blank. With 3 ads, page 3 becomes 4, which is
			// greater than 3, so it resets to 1.
			if (adsArray.length() > 0
					&& mAdsCurrentPage > adsArray.length()) {
				mAdsCurrentPage = 1;
			}
			pager.setCurrentItem(mAdsCurrentPage, true);
			// Reschedules itself, so auto-switching keeps going until stopSwitchingAds removes it.
			startSwitchingAds();
		}
	};
}
