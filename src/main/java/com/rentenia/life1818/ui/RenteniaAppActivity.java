/*
 * Fetches a list of apps, shows one name per row through HotSearchAdapter, and opens the tapped
 * app's link with an ACTION_VIEW intent so the system picks the app that handles it. The link
 * travels in the videourl field because this answer is parsed by the same code as hot searches.
 */
package com.rentenia.life1818.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentenia.adapter.HotSearchAdapter;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;

import java.util.List;

/**
 * 发现页：自家推荐软件，点击打开其链接
 */
public class RenteniaAppActivity extends SquareDanceActivity {
	ListView lv_app;
	List<JsonProxy.FocusPicture> listApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		lv_app = (ListView) findViewById(R.id.lv_app);
		APIResult.AResult.getRenteniaApp(new APIResult.CallbackHandler() {
			@Override
			public void getResult(APIResult.CallBackResult result) {
				listApp = JsonProxy.JsongetRenteniaApp(result.value);
				lv_app.setAdapter(new HotSearchAdapter(RenteniaAppActivity.this, 0, listApp));
			}
		});
		lv_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read at click time; rows exist only after the callback has set listApp and the
				// adapter.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listApp.get(position).videourl)));
			}
		});
	}
}
