/*
 * Binds a list of JsonProxy.ListContent items to rows in one of four layouts, picked per item by
 * its show style. getItemViewType turns the style into a row type. getView inflates the matching
 * layout when no view is reused, keeps its child views in a holder stored as the view's tag, and
 * on each bind sets title, source and zan count. Image rows are sized from the current display
 * size on every bind. Their pictures come through one shared AsyncBitmapLoaderIV, and the rentenia
 * drawable is shown whenever the loader returns no bitmap.
 */
package com.rentenia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.JsonProxy;

import java.util.List;

public class RecomAdapter extends BaseAdapter {
	/**
	 * Cast to Activity in getView for the inflater and the window manager, so any other Context
	 * fails with ClassCastException on the first bind.
	 */
	Context context;
	/**
	 * Kept by reference from the constructor, so getCount, getItem and getView see the caller's
	 * list as it is at the time of each call.
	 */
	List<JsonProxy.ListContent> objects;

	/**
	 * One loader for every row, so all image requests from this adapter go through the same
	 * instance.
	 */
	private AsyncBitmapLoaderIV asyncLoader = new AsyncBitmapLoaderIV();

	public RecomAdapter(Context context, List<JsonProxy.ListContent> objects) {
		this.context = context;
		this.objects = objects;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it follows the slot, not the item, when the list
		// changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Show styles 0 to 3 map to the row type with the same number, and the type picks the
		// layout in getView: 0 uses list_type1, 1 uses list_type3, 2 uses list_type4 and 3 uses
		// list_type2.
		int currentType = objects.get(position).getShowStyles();
		if (currentType == 0) {
			return 0;
		}
		else if (currentType == 1) {
			return 1;
		}
		else if (currentType == 2) {
			return 2;
		}
		else if (currentType == 3) {
			return 3;
		}
		// unknown styles fall back to the text-only layout
		return 2;
	}
	@Override
	public int getViewTypeCount() {
		// Must be greater than every type getItemViewType returns (at most 3), because the list
		// keeps its recycled views in separate pools indexed by type.
		return 4;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder0 holder0;
		viewHolder1 holder1;
		viewHolder2 holder2;
		viewHolder3 holder3;
		// The list hands back a convertView of this same type, so the tag cast in each case meets
		// the holder class that case created.
		int itemType = getItemViewType(position);
		final JsonProxy.ListContent item = objects.get(position);
		// Display size is read on every bind and drives the image sizes below. On a 1080x1920
		// display the case 0 image becomes 360 wide and 213 high.
		int height=((Activity) context).getWindowManager()
				.getDefaultDisplay()
				.getHeight();
		int width=((Activity) context).getWindowManager()
				.getDefaultDisplay()
				.getWidth();
		switch (itemType) {
			case 0: {
					if (convertView == null) {
							// Inflated with no parent. Its child views are looked up once here and
							// kept in the holder set as the tag, so a recycled row skips
							// findViewById.
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type1,
									null);
							holder0 = new viewHolder0();

							holder0.tv_type1 = (TextView) convertView.findViewById(R.id.tv_type1);
							holder0.iv_type1 = (ImageView) convertView.findViewById(R.id.iv_type1);
							holder0.tv_source1 = (TextView) convertView.findViewById(R.id.tv_source1);
							holder0.tv_zancount1 = (TextView) convertView.findViewById(R.id.tv_zancount1);							
							convertView.setTag(holder0);
							
						} 
						else {
							holder0 = (viewHolder0) convertView.getTag();
						}
					
					// The existing params object is changed in place and set again so the view
					// lays out at the new size: height is a ninth of the display height and width
					// a third of the display width.
					ViewGroup.LayoutParams para = holder0.iv_type1.getLayoutParams();

					para.height = height/9;
					para.width = width/3;
				  
					holder0.iv_type1.setLayoutParams(para);
					

					final ImageView ivType1 = holder0.iv_type1;
					// The callback sets the bitmap on the ImageView captured here at bind time,
					// not on the view the loader passes in.
					Bitmap bmpName = asyncLoader.loadBitmap(
							holder0.iv_type1, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									ivType1.setImageBitmap(bitmap);
								}
							});
		
					// A null return means the loader has no bitmap for this call, so the
					// placeholder is shown. Either branch also replaces any image a recycled row
					// was still showing.
					if (bmpName == null) {
						holder0.iv_type1.setImageResource(R.drawable.rentenia);
					}
					else {
						holder0.iv_type1.setImageBitmap(bmpName);
					}
					
					holder0.tv_type1.setText(item.getTitle());
					holder0.tv_source1.setText(item.getSource());
					// Appending an empty string turns the count into text. Passing the int alone
					// would select setText(int), which reads it as a string resource id.
					holder0.tv_zancount1.setText(item.getZanCount()+"");
					break;
			}

			case 1: {
					if (convertView == null) {
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type3,
									null);
							holder1 = new viewHolder1();
							holder1.rl_type3_2 = (RelativeLayout) convertView.findViewById(R.id.rl_type3_2);
							holder1.tv_type3 = (TextView) convertView.findViewById(R.id.tv_type3);
							holder1.iv_type3 = (ImageView) convertView.findViewById(R.id.iv_type3);
							holder1.iv_type3_2 = (ImageView) convertView.findViewById(R.id.iv_type3_2);
							holder1.iv_type3_3 = (ImageView) convertView.findViewById(R.id.iv_type3_3);
							holder1.tv_source3 = (TextView) convertView.findViewById(R.id.tv_source3);
							holder1.tv_zancount3 = (TextView) convertView.findViewById(R.id.tv_zancount3);
							convertView.setTag(holder1);
							
						} else  {
							holder1 = (viewHolder1) convertView.getTag();
						}
						
					// All three images get the same size, a tenth of the display height by 3/10 of
					// the width. On 1080x1920 that is 192 high and 324 wide, so the three widths
					// add up to 9/10 of the display width.
					ViewGroup.LayoutParams para = holder1.iv_type3.getLayoutParams();
					para.height = height/10;
					para.width = width*3/10;
					holder1.iv_type3.setLayoutParams(para);

					ViewGroup.LayoutParams para2 = holder1.iv_type3_2.getLayoutParams();
					para2.height = height/10;
					para2.width = width*3/10;
					holder1.iv_type3_2.setLayoutParams(para2);

					ViewGroup.LayoutParams para3 = holder1.iv_type3_3.getLayoutParams();
					para3.height = height/10;
					para3.width = width*3/10;
					holder1.iv_type3_3.setLayoutParams(para3);
						
					final ImageView ivType3 = holder1.iv_type3;
					final ImageView ivType3_2 = holder1.iv_type3_2;
					final ImageView ivType3_3 = holder1.iv_type3_3;

					// Each image is loaded from its own URL (getImgURL, getImgURL2, getImgURL3)
					// and falls back to the placeholder on its own, so one missing picture leaves
					// the others as they are.
					Bitmap bmpName = asyncLoader.loadBitmap(
							holder1.iv_type3, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									ivType3.setImageBitmap(bitmap);
								}
							});
		
					if (bmpName == null) {
						holder1.iv_type3.setImageResource(R.drawable.rentenia);
					}
					else {
						holder1.iv_type3.setImageBitmap(bmpName);
					}
					
					Bitmap bmpName2 = asyncLoader.loadBitmap(
							holder1.iv_type3_2, item.getImgURL2(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									ivType3_2.setImageBitmap(bitmap);
								}
							});

					if (bmpName2 == null) {
						holder1.iv_type3_2.setImageResource(R.drawable.rentenia);
					}
					else {
						holder1.iv_type3_2.setImageBitmap(bmpName2);
					}
					Bitmap bmpName3 = asyncLoader.loadBitmap(
							holder1.iv_type3_3, item.getImgURL3(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									ivType3_3.setImageBitmap(bitmap);
								}
							});
		
					if (bmpName3 == null) {
						holder1.iv_type3_3.setImageResource(R.drawable.rentenia);
					}
					else {
						holder1.iv_type3_3.setImageBitmap(bmpName3);
					}
					
					holder1.tv_type3.setText(item.getTitle());
					holder1.tv_source3.setText(item.getSource());
					holder1.tv_zancount3.setText(item.getZanCount()+"");
					break;
				
			}
			case 2: {
					if (convertView == null) {
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type4,
									null);
							holder2 = new viewHolder2();
							holder2.tv_type4 = (TextView) convertView.findViewById(R.id.tv_type4);
							holder2.tv_source4 = (TextView) convertView.findViewById(R.id.tv_source4);
							holder2.tv_zancount4 = (TextView) convertView.findViewById(R.id.tv_zancount4);
							convertView.setTag(holder2);
							
						} 
						else {
							holder2 = (viewHolder2) convertView.getTag();
						}
					// Type 2 rows carry text only, so no sizing or image loading is done for them.
					holder2.tv_type4.setText(item.getTitle());
					holder2.tv_source4.setText(item.getSource());
					holder2.tv_zancount4.setText(item.getZanCount()+"");
					break;
			}

			case 3: {
					if (convertView == null) {
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type2,
									null);

							holder3 = new viewHolder3();
							holder3.rl_type2_2 = (RelativeLayout) convertView.findViewById(R.id.rl_type2_2);
							holder3.tv_type2 = (TextView) convertView.findViewById(R.id.tv_type2);
							holder3.iv_type2 = (ImageView) convertView.findViewById(R.id.iv_type2);
							holder3.tv_source2 = (TextView) convertView.findViewById(R.id.tv_source2);
							holder3.tv_zancount2 = (TextView) convertView.findViewById(R.id.tv_zancount2);
							convertView.setTag(holder3);
							
						} 
						else {
							holder3 = (viewHolder3) convertView.getTag();
						}
					
					ViewGroup.LayoutParams para = holder3.iv_type2.getLayoutParams();

					// Only the height is set, to a third of the display height (640 on a 1920-high
					// display). The width keeps what the layout gave it.
					para.height =  height/3;

					holder3.iv_type2.setLayoutParams(para);

					final ImageView ivType2 = holder3.iv_type2;
					Bitmap bmpName = asyncLoader.loadBitmap(
							holder3.iv_type2, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									ivType2.setImageBitmap(bitmap);
								}
							});
		
					if (bmpName == null) {
						holder3.iv_type2.setImageResource(R.drawable.rentenia);
					}
					else {
						holder3.iv_type2.setImageBitmap(bmpName);
					}
					
					holder3.tv_type2.setText(item.getTitle());
					holder3.tv_source2.setText(item.getSource());
					holder3.tv_zancount2.setText(item.getZanCount()+"");
					break;
			}
			// Not reached while getItemViewType returns only 0 to 3. If it were, convertView would
			// be returned untouched and could be null.
			default: {
				break;
			}
		}

		return convertView;

	}

	/**
	 * Holder for list_type1 rows: title, one image, source and zan count.
	 */
	class viewHolder0 {
		TextView tv_type1;
		ImageView iv_type1;
		TextView tv_source1;
		TextView tv_zancount1;
	}

	/**
	 * Holder for list_type3 rows with three equally sized images.
	 */
	class viewHolder1 {
		RelativeLayout rl_type3_2;// 图片区
		ImageView iv_type3, iv_type3_2, iv_type3_3;
		TextView tv_type3;
		TextView tv_source3;
		TextView tv_zancount3;
	}

	/**
	 * Holder for text-only list_type4 rows.
	 */
	class viewHolder2 {
		TextView tv_type4;
		TextView tv_source4;
		TextView tv_zancount4;
	}

	/**
	 * Holder for list_type2 rows, whose single image is a third of the display height.
	 */
	class viewHolder3 {
		RelativeLayout rl_type2_2;// 图片区
		ImageView iv_type2;
		TextView tv_type2;
		TextView tv_source2;
		TextView tv_zancount2;
	}

}
