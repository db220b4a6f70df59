/*
 * Builds the control tab, which holds only a title and an ad banner. The title is the student
 * name, or the device number when the name is empty. The banner is set up with the view and its
 * images are cleared when the view is destroyed.
 */
package com.hs.homeandschool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hs.util.AdsView;
import com.hs.util.MyTool;

public class ControlFragment extends BaseFragment {

	AdsView adsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_control, null);

		TextView titleView = (TextView) rootView.findViewById(R.id.titleView);
		if (MyTool.stuName.length() != 0) {
			titleView.setText(MyTool.stuName);
		} else {
			titleView.setText(MyTool.deviceNum);
		}

		adsView = new AdsView();
		adsView.initAds(getActivity(), (FrameLayout) rootView.findViewById(R.id.ads_view));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adsView.clearImageView();
	}
}
