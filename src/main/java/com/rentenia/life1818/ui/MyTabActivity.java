/*
 * Hosts four tab activities, Recommend, Download, Rentenia app and Personal, and switches among
 * them with four radio buttons. Each switch and the initial selection report an event through
 * CountCode with a name for the tab and the uid stored in the "user" preferences. The result
 * callbacks are empty, so reporting never changes what the screen shows.
 */
package com.rentenia.life1818.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;

public class MyTabActivity extends TabActivity {

	private TabHost tabhost;
	private RadioButton[] radioButton = new RadioButton[4];
	/**
	 * The ids follow the same order as radioButton, so index 0 is the Recommend button that is
	 * checked at start.
	 */
	private int[] radioButtonId = { R.id.tab_item_1, R.id.tab_item_3,
			R.id.tab_item_4, R.id.tab_item_5 };
	SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mytab);
		sharedPreferences = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		tabhostInit();
	}

	public void tabhostInit() {
		tabhost = this.getTabHost();
		tabhost.addTab(tabhost.newTabSpec("RecommendTabActivity")
				.setIndicator("RecommendTabActivity")
				.setContent(new Intent(this, RecommendTabActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("DownloadTabActivity")
				.setIndicator("DownloadTabActivity")
				.setContent(new Intent(this, DownloadTabActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("RenteniaAppActivity")
				.setIndicator("RenteniaAppActivity")
				.setContent(new Intent(this, RenteniaAppActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("PersonalActivity")
				.setIndicator("PersonalActivity")
				.setContent(new Intent(this, PersonalActivity.class)));
		// Each button is looked up by its id and given the shared listener, which works out the
		// tab from the view id.
		for (int i = 0; i < radioButton.length; i++) {
			radioButton[i] = (RadioButton) findViewById(radioButtonId[i]);
			radioButton[i].setOnClickListener(onClickListener);
		}
		tabhost.setCurrentTabByTag("RecommendTabActivity");
		radioButton[0].setChecked(true);
		// An "index" event is also sent once at setup, because the Recommend tab is shown without
		// any click.
		APIResult.AResult.CountCode(6,
				"index", 0, sharedPreferences.getInt("uid", 0), "index",
				new APIResult.CallbackHandler() {

					@Override
					public void getResult(APIResult.CallBackResult result) {
					}
				});
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Each branch pairs a tab tag with an event name: index, download, find or me; uid 0
			// is sent when none is stored.
			if (id == R.id.tab_item_1) {
				tabhost.setCurrentTabByTag("RecommendTabActivity");
				APIResult.AResult.CountCode(
						6,
						"index",
						0,
						sharedPreferences.getInt("uid", 0),
						"index",
						new APIResult.CallbackHandler() {
							@Override
							public void getResult(APIResult.CallBackResult result) {
							}
						});
			} else if (id == R.id.tab_item_3) {
				tabhost.setCurrentTabByTag("DownloadTabActivity");
				APIResult.AResult.CountCode(
						6,
						"download",
						0,
						sharedPreferences.getInt("uid", 0),
						"download",
						new APIResult.CallbackHandler() {

							@Override
							public void getResult(APIResult.CallBackResult result) {
							}
						});
			} else if (id == R.id.tab_item_4) {
				tabhost.setCurrentTabByTag("RenteniaAppActivity");
				APIResult.AResult.CountCode(6, "find", 0,
						sharedPreferences.getInt("uid", 0), "find",
						new APIResult.CallbackHandler() {

							@Override
							public void getResult(APIResult.CallBackResult result) {

							}
						});
			} else if (id == R.id.tab_item_5) {
				tabhost.setCurrentTabByTag("PersonalActivity");
				APIResult.AResult.CountCode(6, "me", 0,
						sharedPreferences.getInt("uid", 0), "me",
						new APIResult.CallbackHandler() {

							@Override
							public void getResult(APIResult.CallBackResult result) {

							}
						});
			}
		}
	};

}
