/*
 * Personal screen with two entries that open the play-record and share-record screens. After
 * starting each screen it reports a CountCode event, "playhistory" or "sharehistory" under the
 * "me" label, with the stored uid.
 */
package com.rentenia.life1818.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;

public class PersonalActivity extends SquareDanceActivity {
	Context context;
	private LinearLayout ll_play_recode;
	private LinearLayout ll_share_recode;
	Intent intent;
	SharedPreferences sharedPreferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		context=this;
		// The two listeners reuse one Intent; setClass replaces its target on each click.
		intent=new Intent();
		sharedPreferences=getSharedPreferences("user", Context.MODE_PRIVATE);
		ll_play_recode = (LinearLayout) this.findViewById(R.id.ll_play_recode);
		ll_share_recode = (LinearLayout) this.findViewById(R.id.ll_share_recode);
		ll_play_recode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent.setClass(context, PlayRecordActivity.class);
				startActivity(intent);
				// The event is sent after startActivity, and its result is ignored; uid 0 is sent
				// when no uid is stored.
				APIResult.AResult.CountCode(6, "playhistory", 0, sharedPreferences.getInt("uid", 0), "me", new APIResult.CallbackHandler() {
					
					@Override
					public void getResult(APIResult.CallBackResult result) {
						
					}
				});
			}
		});
		ll_share_recode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent.setClass(context, ShareRecordActivity.class);
				startActivity(intent);
				APIResult.AResult.CountCode(6, "sharehistory", 0, sharedPreferences.getInt("uid", 0), "me", new APIResult.CallbackHandler() {
					
					@Override
					public void getResult(APIResult.CallBackResult result) {
						
					}
				});
			}
		});
	}
	
}
