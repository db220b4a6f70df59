/*
 * Shows one message's title, time and body, read from the launching Intent's mesTitle, mesTime and
 * mesDetail extras, under a fixed header title. The activity is its own click listener and
 * registers it only on the left header button.
 */
package com.hs.homeandschool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessDetailActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mess_detail);

		Button leftButton = (Button) findViewById(R.id.leftBtn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText("消息");

		TextView mesTitle = (TextView) findViewById(R.id.mesTitle);
		TextView mesTime = (TextView) findViewById(R.id.mesTime);
		TextView mesDetail = (TextView) findViewById(R.id.mesDetail);

		Intent intent = getIntent();
		String mesTitleStr = intent.getStringExtra("mesTitle");
		String mesTimeStr = intent.getStringExtra("mesTime");
		String mes = intent.getStringExtra("mesDetail");

		mesTitle.setText(mesTitleStr);
		mesTime.setText(mesTimeStr);
		mesDetail.setText(mes);
	}

	@Override
	public void onClick(View v) {
		// Any click ends the activity and returns to the caller; only the left header button
		// carries this listener.
		finish();
	}

}
