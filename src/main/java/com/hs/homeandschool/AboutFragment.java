/*
 * Builds the about tab. It shows a title, a line with the app name and the installed version name,
 * and an ad banner. The banner is set up with the view and cleared when the view is destroyed.
 */
package com.hs.homeandschool;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hs.util.AdsView;
import com.hs.util.MyTool;

public class AboutFragment extends BaseFragment {

	/**
	 * Created anew in each onCreateView and released in onDestroyView, so it belongs to the
	 * current view only.
	 */
	AdsView adsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_about, null);

		TextView titleView = (TextView) rootView.findViewById(R.id.titleView);
		// A zero-length student name means none is known, so the device number is shown in its
		// place; stuName must not be null here or length() throws.
		if (MyTool.stuName.length() != 0) {
			titleView.setText(MyTool.stuName);
		} else {
			titleView.setText(MyTool.deviceNum);
		}

		// 应用名称和版本号
		TextView aboutText = (TextView) rootView.findViewById(R.id.aboutText);
		String version = "";
		try {
			// Reads the versionName of this app's own package; if the lookup throws
			// NameNotFoundException, the trace is printed and version stays empty, leaving the app
			// name followed by a space.
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		aboutText.setText(getString(R.string.app_name) + " " + version);

		adsView = new AdsView();
		adsView.initAds(getActivity(), (FrameLayout) rootView.findViewById(R.id.ads_view));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Relies on onCreateView having set adsView, which the fragment lifecycle runs before
		// onDestroyView.
		adsView.clearImageView();
	}
}
