/*
 * Binds a list of wishes to grid cells for an AdapterView, inflating the cell layout only when no
 * view is recycled and keeping its child views in a holder stored as the view's tag. For each
 * position it fills the title, the done stamp, a category badge, a thumbnail from the shared image
 * loader and a description line chosen by the adapter mode and the wish's count. The mode also
 * picks memory-only or memory-and-disk image caching and whether cells animate when first shown.
 * Callers share the wish list itself through getItems, and removeItem and addItems change it and
 * refresh the view.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorroria.couplete.models.Wish;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.LazyImageView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class WishItemAdapter extends BaseAdapter {

	/**
	 * Values for the type argument: list mode never animates cells, add mode caches images in
	 * memory only, and now mode shows elapsed time when a wish has a date.
	 */
	public static final int WISH_LIST_VIEW = 0;
	public static final int WISH_ADD_VIEW = 1;
	public static final int WISH_NOW_VIEW = 2;

	private Context ctx;
	private ArrayList<Wish> wishlist;
	/**
	 * Set again on every bind to one of the two option sets below, so it only holds the most
	 * recent choice.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions optionsMemCache;
	private DisplayImageOptions optionsDiscCache;
	private ImageLoader imageLoader;
	private int type;

	/**
	 * lastPos is the last position bound and endPos the highest bound so far; getView uses both to
	 * decide which cells animate.
	 */
	int lastPos = 0;
	int endPos = 0;

	private LayoutInflater li;

	/**
	 * 
	 * 기억해둘 뷰들
	 * 
	 */
	private ArrayList<WeakReference<View>> viewReferences;
	
	public WishItemAdapter(Context ctx, int type, ArrayList<Wish> wishlist) {
		
		this.ctx = ctx;
		this.type = type;
		this.wishlist = wishlist;
		this.viewReferences = new ArrayList<WeakReference<View>>();
		imageLoader = ImageLoader.getInstance();

		this.li = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		optionsMemCache = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.ic_chat_sticker_loading)
				.showImageForEmptyUri(R.drawable.bg_wish_detail_placeholder)
				.postProcessor(new MemorySafetyCheckProsessor()).build();
		
		// Copies every setting of the memory options and adds disk caching.
		optionsDiscCache = new DisplayImageOptions.Builder()
				.cloneFrom(optionsMemCache)
				.cacheOnDisk(true)
				.build();
	}
	
	/**
	 * pos must lie in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
	 */
	public void removeItem(int pos){
		wishlist.remove(pos);
		notifyDataSetChanged();
	}
	
	/**
	 * A null list is ignored without a refresh; duplicates are appended as they are.
	 */
	public void addItems(ArrayList<Wish> wishiList) {
		if (wishiList != null) {
			this.wishlist.addAll(wishiList);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the field itself, so callers who change it must call notifyDataSetChanged
	 * themselves.
	 */
	public ArrayList<Wish> getItems(){
		return wishlist;
	}

	@Override
	public int getCount() {
		return wishlist != null ? wishlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing.
		return wishlist != null && position < wishlist.size() ? wishlist
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup par) {
		WishViewHoler holder;
		if (v == null) {
			v = li.inflate(R.layout.wishbox_griditem, null);
			
			holder = new WishViewHoler();
			holder.icon = (LazyImageView) v.findViewById(R.id.wishbox_griditem_image);
			holder.title = (TextView) v.findViewById(R.id.wishbox_griditem_title);
			holder.description = (TextView) v.findViewById(R.id.wishbox_griditem_description);
			holder.done = (ImageView) v.findViewById(R.id.wishbox_griditem_stamp);
			holder.categoryIcon = (ImageView) v.findViewById(R.id.wishbox_griditem_category);
			
			v.setTag(holder);
			// One entry per inflated view. Weak references let views be collected even while
			// they are listed.
			viewReferences.add(new WeakReference<View>(v));
		} else {
			holder = (WishViewHoler)v.getTag();
		}
		
		final Wish wish = (Wish)getItem(pos);
		if (wish != null) {
			holder.title.setText(wish.title);
			
			if(wish.isDone){
				holder.done.setVisibility(View.VISIBLE);
			}else{
				holder.done.setVisibility(View.INVISIBLE);
			}
			
			if (type == WISH_ADD_VIEW) {
				options = optionsMemCache;
			} else {
				options = optionsDiscCache;
			}
			
			// Types 0 to 7 each have a badge; any other value falls back to the badge of type 3.
			switch (wish.type) {
			case 0:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_place);
				break;
			case 1:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_movie);
				break;
			case 2:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_shop);
				break;
			case 3:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_affection);
				break;
			case 4:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_food);
				break;
			case 5:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_fest);
				break;
			case 6:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_trip);
				break;
			case 7:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_arts);
				break;
			default:
				holder.categoryIcon.setImageResource(R.drawable.img_wish_badge_category_affection);
				break;
			}

			String url = wish.imgThumb;
			// Both http and https addresses pass straight to the loader; a null url sets the
			// placeholder directly, without the loader.
			if (url != null && url.startsWith("http")) {
				imageLoader.displayImage(url, holder.icon, options);
				
			} else if(url!=null){
				// relative paths are resolved to a full URL first
				url = ImageUrlCache.getInstance().getImageUrl(url);
				imageLoader.displayImage(url, holder.icon, options);
			}else{
				holder.icon.setImageResource(R.drawable.bg_wish_detail_placeholder);
			}
			

			// Description priority: elapsed time with a clock icon in now mode, then plain text
			// when count is 0, otherwise the doubled count with a heart icon.
			if( type == WISH_NOW_VIEW && wish.date != null ){
				holder.description.setText(Utils.getAgoString(ctx, wish.date));
				holder.description.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(
						R.drawable.ic_wish_time), null, null, null);

			}else if(wish.count == 0){
				holder.description.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
				
				// A description is shown as it is in either of the first two branches; a null one
				// falls to a prompt for types 0 to 2 and a generic prompt for the rest.
				if(wish.description != null && !wish.description.isEmpty() && !wish.description.startsWith(ctx.getText(R.string.wish_starts_with).toString()) ){
					holder.description.setText(wish.description);
					
				}else if( wish.description != null && wish.description.startsWith(ctx.getText(R.string.wish_starts_with).toString())){
					holder.description.setText(wish.description);
					
				}else{
					switch (wish.type) {
					case 0:
						holder.description.setText(ctx.getText(R.string.wish_when_go));
						break;
					case 1:
						holder.description.setText(ctx.getText(R.string.wish_when_watch));
						break;
					case 2:
						holder.description.setText(ctx.getText(R.string.wish_when_buy));
						break;
					default:
						holder.description.setText(ctx.getText(R.string.wish_when_do));
						break;
					}
				}
			}else{
				holder.description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wish_heart_normal, 0, 0, 0);
				holder.description.setVisibility(View.VISIBLE);
				
				DecimalFormat df = new DecimalFormat("#,###");
				// The count is doubled, then grouped by thousands: a count of 1234 gives 2468,
				// shown as "2,468" followed by the suffix string.
				String formatNum = df.format(wish.count*2);
				holder.description.setText(formatNum + ctx.getText(R.string.wish_add_count).toString());
			}
			

			if (type != WISH_LIST_VIEW ) {

				// animate only items scrolled into view beyond the furthest position seen
				if(lastPos == pos || pos>lastPos && pos>endPos){
					Animation animation = AnimationUtils.loadAnimation(ctx,
							R.anim.list_up);
					v.startAnimation(animation);	
				}
								
				lastPos = pos;

				if(endPos< pos){
					endPos = pos;
				}
			}

		}

		return v;
	}
	
	/**
	 * Returns the live list; an entry's get() gives null once its view is collected, and entries
	 * are never removed here.
	 */
	public ArrayList<WeakReference<View>> getViewReferences(){
		return viewReferences;
	}
	
	/**
	 * Filled once when a cell is inflated and reused through the view's tag on each later bind.
	 */
	private static class WishViewHoler {

		public ImageView icon;
		public TextView title;
		public TextView description;
		public ImageView done;
		public ImageView categoryIcon;
				
	}
}
