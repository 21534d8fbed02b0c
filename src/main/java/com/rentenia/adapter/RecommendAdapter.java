/*
 * Feeds an expandable list whose groups are JsonProxy.RecommendContent entries and whose children
 * are the ListContent items in each group's getList(). Group rows show only the subject name.
 * Child rows use the same four show-style layouts and image sizes as RecomAdapter, chosen by
 * getChildType. On every child bind the views are found again through findViewById and a holder is
 * stored as the tag, and images go through one shared AsyncBitmapLoaderIV with the rentenia
 * drawable as fallback. The context must be an Activity, since inflation and display size both
 * cast to it.
 */
package com.rentenia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentenia.async.AsyncBitmapLoaderIV;
import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.JsonProxy;

import java.util.List;

public class RecommendAdapter extends BaseExpandableListAdapter {
	/**
	 * Cast to Activity for inflation and display size, so any other Context fails with
	 * ClassCastException on the first group or child bind.
	 */
	Context context;
	/**
	 * Groups in display order. Each group's getList() holds its children, and every count and
	 * lookup indexes straight into these lists.
	 */
	List<JsonProxy.RecommendContent> objects;
	
	/**
	 * Shared by every child row in every group.
	 */
	private AsyncBitmapLoaderIV asyncLoader = new AsyncBitmapLoaderIV();

	public RecommendAdapter(Context context, List<JsonProxy.RecommendContent> objects) {
		this.context = context;
		this.objects = objects;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// There is no bounds check, so a position outside the group's list throws
		// IndexOutOfBoundsException from List.get.
		return objects.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within a group, so the same id appears in several groups.
		return childPosition;
	}

	@Override
	    public int getChildType(int groupPosition, int childPosition) {

	    // Each element of getList() is cast to ListContent, so a group list holding any other type
	    // fails here with ClassCastException.
	    int currentType= ((JsonProxy.ListContent) objects.get(groupPosition).getList().get(childPosition)).getShowStyles();
	
	    if (currentType == 0) {
	      return 0;
	    } else if (currentType == 1) {
	        return 1;
	    } else if (currentType == 2) {
	        return 2;
	    }else if (currentType == 3) {
	        return 3;
	    }
	    // Unknown show styles fall back to type 0, the single-image list_type1 row, while
	    // RecomAdapter falls back to the text-only type.
	    return 0;
	  }
	  
	  @Override
	  public int getChildTypeCount() {
	    // Must be greater than every type getChildType returns (at most 3), because recycled child
	    // views are pooled by type.
	    return 4;
	  }
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		viewHolder0 holder0;
		viewHolder1 holder1;
		viewHolder2 holder2;
		viewHolder3 holder3;
		
		   // The type picks both the layout and the holder class. A recycled convertView comes
		   // from the same child type, so its tag holds the matching holder.
		   int itemType=getChildType(groupPosition,childPosition);
		
		final JsonProxy.ListContent item = (JsonProxy.ListContent) objects.get(groupPosition).getList().get(childPosition);
		// Display size is read on each bind. On 1080x1920 the case 0 image is 360x213, each case 1
		// image is 324x192, and the case 3 image is 640 high.
		int height=((Activity) context).getWindowManager()
				.getDefaultDisplay()
				.getHeight();
		int width=((Activity) context).getWindowManager()
				.getDefaultDisplay()
				.getWidth();
		switch (itemType) {
			case 0: {
					if (convertView == null) {
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type1,
									null);
							holder0 = new viewHolder0();
						} 
						else  {
							holder0 = (viewHolder0) convertView.getTag();
						}
					// A holder is created only for a new view, but these lookups and the setTag
					// below run on every bind, new or recycled.
					holder0.tv_type1 = (TextView) convertView.findViewById(R.id.tv_type1);
					holder0.iv_type1 = (ImageView) convertView.findViewById(R.id.iv_type1);
					holder0.tv_source1 = (TextView) convertView.findViewById(R.id.tv_source1);
					holder0.tv_zancount1 = (TextView) convertView.findViewById(R.id.tv_zancount1);
					convertView.setTag(holder0);
					
					ViewGroup.LayoutParams para = holder0.iv_type1.getLayoutParams();

					para.height = height/9;
					para.width = width/3;
				  
					holder0.iv_type1.setLayoutParams(para);
					
					Bitmap bmpName = asyncLoader.loadBitmap(
							holder0.iv_type1, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									// The callback sets the bitmap on the ImageView the loader
									// passes in, not on a view captured at bind time.
									imageView.setImageBitmap(bitmap);
								}
							});
		
					// Null means the loader returned no bitmap for this call, so the rentenia
					// drawable is shown. This also replaces an image left on a recycled row.
					if (bmpName == null) {
						holder0.iv_type1.setImageResource(R.drawable.rentenia);
					}
					else {
						holder0.iv_type1.setImageBitmap(bmpName);
					}
					
					holder0.tv_type1.setText(item.getTitle());
					holder0.tv_source1.setText(item.getSource());
					// Concatenation keeps the count out of setText(int), which would read it as a
					// resource id.
					holder0.tv_zancount1.setText(item.getZanCount()+"");
					break;
			}

			case 1: {
					if (convertView == null) {
						convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type3,
								null);
						holder1 = new viewHolder1();
					} else {
						holder1 = (viewHolder1) convertView.getTag();
					}
					
					holder1.rl_type3_2 = (RelativeLayout) convertView.findViewById(R.id.rl_type3_2);
					holder1.tv_type3 = (TextView) convertView.findViewById(R.id.tv_type3);
					holder1.iv_type3 = (ImageView) convertView.findViewById(R.id.iv_type3);
					holder1.iv_type3_2 = (ImageView) convertView.findViewById(R.id.iv_type3_2);
					holder1.iv_type3_3 = (ImageView) convertView.findViewById(R.id.iv_type3_3);
					holder1.tv_source3 = (TextView) convertView.findViewById(R.id.tv_source3);
					holder1.tv_zancount3 = (TextView) convertView.findViewById(R.id.tv_zancount3);
					convertView.setTag(holder1);
						
					// Same sizing as RecomAdapter: each of the three images is a tenth of the
					// display height high and 3/10 of its width wide.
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
					
					// Each image loads from its own URL and falls back to the placeholder on its
					// own.
					Bitmap bmpName = asyncLoader.loadBitmap(
							holder1.iv_type3, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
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
									imageView.setImageBitmap(bitmap);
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
									imageView.setImageBitmap(bitmap);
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
					holder1.tv_zancount3.setText(item.getZanCount() + "");
					break;
				
			}
			
			case 2: {
					if (convertView == null) {
							convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type4,
									null);
							holder2 = new viewHolder2();

						} 
						else {
							holder2 = (viewHolder2) convertView.getTag();
						}
					// Type 2 rows are text only, so there is no sizing or image loading.
					holder2.tv_type4 = (TextView) convertView.findViewById(R.id.tv_type4);
					holder2.tv_source4 = (TextView) convertView.findViewById(R.id.tv_source4);
					holder2.tv_zancount4 = (TextView) convertView.findViewById(R.id.tv_zancount4);
					convertView.setTag(holder2);
					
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
						} 
						else  {
							holder3 = (viewHolder3) convertView.getTag();
						}
					holder3.rl_type2_2 = (RelativeLayout) convertView.findViewById(R.id.rl_type2_2);
					holder3.tv_type2 = (TextView) convertView.findViewById(R.id.tv_type2);
					holder3.iv_type2 = (ImageView) convertView.findViewById(R.id.iv_type2);
					holder3.tv_source2 = (TextView) convertView.findViewById(R.id.tv_source2);
					holder3.tv_zancount2 = (TextView) convertView.findViewById(R.id.tv_zancount2);
					convertView.setTag(holder3);
					
					ViewGroup.LayoutParams para = holder3.iv_type2.getLayoutParams();

					// Only the height changes, to a third of the display height. The width stays
					// as the layout set it.
					para.height =  height/3;

					holder3.iv_type2.setLayoutParams(para);
					

					Bitmap bmpName = asyncLoader.loadBitmap(
							holder3.iv_type2, item.getImgURL(), new AsyncBitmapLoaderIV.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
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
			// Not reached while getChildType returns only 0 to 3. If it were, convertView would
			// pass through unchanged and could be null.
			default: {
				break;
			}
		}

		
	
	// Returns the reused or newly inflated view. It is null only when the default case runs with
	// no convertView.
	return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the size of the group's own list, so an empty list gives a group with
		// no children.
		return objects.get(groupPosition).getList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return objects.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return objects.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions, like child ids.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView tv_type;
		RelativeLayout rl_type;
	    
		if (convertView == null) {
			// Group rows keep no holder, so both views are looked up on every bind.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_type, null);
		} 
		tv_type = (TextView) convertView.findViewById(R.id.tv_type);
		rl_type = (RelativeLayout) convertView.findViewById(R.id.rl_type);

		final JsonProxy.RecommendContent item = objects.get(groupPosition);
		tv_type.setText(item.getSubjectName());
		// The rl_type area is hidden on every group row, leaving only the subject name visible.
		rl_type.setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Reported false. Child ids are positions that repeat across groups, and group ids are
		// positions too.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row is selectable, so child clicks reach the list's child click listener.
		return true;
	}
	
	/**
	 * Holder for list_type1 child rows. Its fields are reassigned on every bind.
	 */
	class viewHolder0 {
		TextView tv_type1;
		ImageView iv_type1;
		TextView tv_source1;
		TextView tv_zancount1;
	}
	
	/**
	 * Holder for list_type3 child rows with three images. Its fields are reassigned on every bind.
	 */
	class viewHolder1 {
		RelativeLayout rl_type3_2;// 图片区
		ImageView iv_type3, iv_type3_2, iv_type3_3 ;
		TextView tv_type3;
		TextView tv_source3;
		TextView tv_zancount3;
	}
	
	/**
	 * Holder for text-only list_type4 child rows.
	 */
	class viewHolder2 {
		TextView tv_type4;
		TextView tv_source4;
		TextView tv_zancount4;
	}
	
	/**
	 * Holder for list_type2 child rows, whose one image is a third of the display height.
	 */
	class viewHolder3 {
		RelativeLayout rl_type2_2;// 图片区
		ImageView iv_type2;
		TextView tv_type2;
		TextView tv_source2;
		TextView tv_zancount2;
	}

}
