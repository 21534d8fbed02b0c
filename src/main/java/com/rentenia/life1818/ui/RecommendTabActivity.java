/*
 * Requests the recommendation topics through APIResult and, in the callback, parses them with
 * JsonProxy into groups of ListContent items and shows every group expanded. A tapped child opens
 * VideoPlayActivity with an empty videourl, so the player asks the portal for the address by id.
 */
package com.rentenia.life1818.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.rentenia.adapter.RecommendAdapter;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.APIResult;
import com.rentenia.life1818.utils.JsonProxy;

import java.util.List;

/**
 * 推荐页：各专题及其视频，搜索按钮打开搜索页
 */
public class RecommendTabActivity extends SquareDanceActivity {
	ExpandableListView elv_recommend;
	List<JsonProxy.RecommendContent> listRecommend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		elv_recommend = (ExpandableListView) findViewById(R.id.elv_recommend);
		((Button) findViewById(R.id.btn_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RecommendTabActivity.this, SearchActivity.class));
			}
		});
		APIResult.AResult.getRecommend(1, 0, new APIResult.CallbackHandler() {
			@Override
			public void getResult(APIResult.CallBackResult result) {
				listRecommend = JsonProxy.JsongetRecommend(result.value);
				elv_recommend.setAdapter(new RecommendAdapter(RecommendTabActivity.this, listRecommend));
				// Groups of an ExpandableListView start collapsed, so each is expanded after the
				// adapter is set; an empty or failed answer gives an empty list and no groups.
				for (int i = 0; i < listRecommend.size(); i++) {
					elv_recommend.expandGroup(i);
				}
			}
		});
		elv_recommend.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// getList returns a raw List, so each element is cast; a child can be clicked only
				// after the callback has set listRecommend, because the adapter exists only from
				// then on.
				JsonProxy.ListContent item = (JsonProxy.ListContent) listRecommend.get(groupPosition).getList().get(childPosition);
				startActivity(VideoPlayActivity.playIntent(RecommendTabActivity.this, item.getId(), item.getTitle(), item.getImgURL(), ""));
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
