/*
 * Hosts the main tab screen after login: it starts BTService, then builds a FragmentTabHost whose
 * tabs depend on MyTool.master, set by LoginActivity from the first client. Masters get message,
 * location, control, setting and about tabs; others get message, location and about. Each tab
 * pairs a tag, an icon view and a fragment class taken at the same index from three parallel
 * lists. The back key sends the task to the background instead of closing the screen.
 */
package com.hs.homeandschool;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.hs.util.MyTool;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

	/*
	 * 布局加载器
	 */
	private LayoutInflater layoutInflater;

	/*
	 * 定义FragmentTabHost对象
	 */
	private FragmentTabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Any exception from starting the service is swallowed, so the tabs are built even if the
		// service fails to start.
		try {
			startService(new Intent(this, BTService.class));
		} catch (Exception e) {
		}

		// 定义一个数组分别存放选项卡的标题，图片，以及对应的Fragment类型数据的集合
		ArrayList<Class> fragmentArray = new ArrayList<Class>();
		ArrayList<String> mTextviewArray = new ArrayList<String>();
		ArrayList<String> mImageViewArray = new ArrayList<String>();

		// 分别为每个选项卡设置标题，图片，以及对应的Fragment类型
		if (MyTool.master) {
			fragmentArray.add(MessageFragment.class);
			fragmentArray.add(LocationFragment.class);
			fragmentArray.add(ControlFragment.class);
			fragmentArray.add(SettingFragment.class);
			fragmentArray.add(AboutFragment.class);

			mTextviewArray.add("message");
			mTextviewArray.add("location");
			mTextviewArray.add("control");
			mTextviewArray.add("setting");
			mTextviewArray.add("about");

			// Drawable ids are stored as decimal strings and turned back into ints with
			// Integer.parseInt when each tab is built.
			mImageViewArray.add(String.valueOf(R.drawable.tab_message_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_location_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_control_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_setting_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_about_btn));
		} else {
			fragmentArray.add(MessageFragment.class);
			fragmentArray.add(LocationFragment.class);
			fragmentArray.add(AboutFragment.class);

			mTextviewArray.add("message");
			mTextviewArray.add("location");
			mTextviewArray.add("about");

			mImageViewArray.add(String.valueOf(R.drawable.tab_message_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_location_btn));
			mImageViewArray.add(String.valueOf(R.drawable.tab_about_btn));
		}

		// 创建布局实例
		layoutInflater = LayoutInflater.from(this);

		// 实例化FragmentTabHost对象
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		// 对FragmentTabHost进行设置，设置内容为Fragment
		mTabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);

		// 获取选项卡数量
		int count = fragmentArray.size();

		for (int i = 0; i < count; i++) {
			// 给每个选项卡设置标题、图片、以及对应的Fragment
			View view = layoutInflater.inflate(R.layout.tab_item_view, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
			imageView.setImageResource(Integer.parseInt(mImageViewArray.get(i)));
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray.get(i))
					.setIndicator(view);
			mTabHost.addTab(tabSpec, fragmentArray.get(i), null);
		}

		mTabHost.setBackgroundColor(getResources().getColor(R.color.hsTabbarColor));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// moveTaskToBack(false) backgrounds the task only when this activity is its root;
			// returning true stops the default back handling that would finish it.
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
