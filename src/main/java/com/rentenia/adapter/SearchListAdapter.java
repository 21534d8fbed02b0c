/*
 * Turns SearchResult items into rows of the classificationlist_item layout. The film name is
 * URL-decoded as UTF-8 into the text view. The poster comes from this adapter's
 * AsyncBitmapLoaderIV: it is shown at once when cached, and otherwise filled in later by the
 * loader's callback, with the rentenia drawable in the meantime.
 */
package com.rentenia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.JsonProxy;

import java.net.URLDecoder;
import java.util.List;

/**
 * The search results: each row the decoded film name and its poster.
 */
public class SearchListAdapter extends ArrayAdapter<JsonProxy.SearchResult> {
	/**
	 * One loader per adapter, so its memory cache lives as long as the adapter and is shared by
	 * all of its rows.
	 */
	private AsyncBitmapLoaderIV asyncLoader = new AsyncBitmapLoaderIV();

	public SearchListAdapter(Context context, int resource, List<JsonProxy.SearchResult> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.classificationlist_item, null);
		}
		final ImageView iv_classification_list = (ImageView) convertView.findViewById(R.id.iv_classification_list);
		TextView tv_classification_list = (TextView) convertView.findViewById(R.id.tv_classification_list);
		JsonProxy.SearchResult item = getItem(position);
		try {
			// URLDecoder turns "%20" and "+" into spaces, e.g. "A%20B+C" becomes "A B C"; if
			// decoding throws, the text view keeps what the recycled row last showed.
			tv_classification_list.setText(URLDecoder.decode(item.getFILMNAME(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap bitmap = asyncLoader.loadBitmap(iv_classification_list, item.getPLACARD1URL(),
				new AsyncBitmapLoaderIV.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						// Runs later, posted to the thread that called getView, once the loader
						// has fetched and decoded the image.
						iv_classification_list.setImageBitmap(bitmap);
					}
				});
		// Null means the image is still being fetched or the URL is empty, so the placeholder
		// shows until the callback replaces it.
		if (bitmap == null) {
			iv_classification_list.setImageResource(R.drawable.rentenia);
		} else {
			iv_classification_list.setImageBitmap(bitmap);
		}
		return convertView;
	}
}
