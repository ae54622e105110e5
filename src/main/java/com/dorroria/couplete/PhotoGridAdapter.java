/*
 * Binds a list of Photo items to grid cells, each showing one image loaded through the Universal
 * Image Loader. A cell is either the layout given to setLayoutResource, using its child with id
 * imageView, or a bare ImageView. The image view is kept in the cell's tag so recycled cells skip
 * the lookup. Cell height comes from setColumn (screen width divided by the column count) or from
 * setItemHeight, whichever ran last. Each photo URL is decoded, mapped through ImageUrlCache and
 * loaded with thumbnail options built on the first bind.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.MemorySafetyCheckProsessor;
import com.dorroria.couplete.util.ThumbnailBitmapProcessor;
import com.dorroria.couplete.util.Utils;
import com.dorroria.couplete.util.widgets.RoundedAspectRatioImageView;

import java.net.URLDecoder;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

  private Context context;
  private int column = -1;
  private int layoutResource = -1;
  
  private int itemHeight;
  
  protected DisplayImageOptions displayImageOptions;

  private List<Photo> items;

  private ViewGroup.LayoutParams layoutParams;
  private ImageLoadingListener imageLoadingListener = new LayoutUtil.AnimatedImageLoadingListener();


  private ImageLoader imageLoader;
  
  public PhotoGridAdapter(Context context) {
    this.context = context;
    this.imageLoader = ImageLoader.getInstance();
  }

  public void setColumn(int column) {
    this.column = column;
    // Row height is the screen width divided by column, so 1080 px with 3 columns gives 360 px
    // rows; column must be non-zero.
    this.layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().widthPixels / column);
  }

  public void setItems(List<Photo> items) {
    this.items = items;
    
    if(this.items != null)
      this.notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    if (items != null)
      return items.size();
    else
      return 0;
  }

  public void setLayoutResource(int layoutResource) {
    this.layoutResource = layoutResource;
  }

  @Override
  public Photo getItem(int position) {
     // Positions outside the list give null; items must be non-null here, and getView calls this
     // only after getCount() is above 0.
     if(position >= 0 && position < items.size())
       return items.get(position);
     else
       return null;
  }


  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {

      if (layoutResource != -1) {
        convertView = View.inflate(context, layoutResource, null);
        // The tag always holds the ImageView to bind, so the cast below works for both kinds of
        // cell.
        convertView.setTag(convertView.findViewById(R.id.imageView));
      } else {
        convertView = new ImageView(context);
        convertView.setTag(convertView);
      }
    }

    ImageView imageView = (ImageView) convertView.getTag();
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


    if (layoutParams != null) {
      convertView.setLayoutParams(layoutParams);
    } else if (imageView instanceof RoundedAspectRatioImageView) {
      imageView.requestLayout();
    }

    if (getCount() > 0 && position < getCount()) {

      try {

        Photo photo = getItem(position);
        String key = URLDecoder.decode(photo.url,  "UTF-8");
        String imageUrl = ImageUrlCache.getInstance().getImageUrl(key);

        // Built once and then reused, so a later setColumn does not change the thumbnail size.
        // thumbSize is the window width over column, or over 3 when no column is set: 1080 px
        // gives 360 px.
        if (displayImageOptions == null) {
	      	int thumbSize = Utils.getWindowSize(context).x / (column > 0 ?  column : 3);
	        
          displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(BaseApplication.hasLargeMemoryHeap)
          	.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new ThumbnailBitmapProcessor(thumbSize, thumbSize))
          	.postProcessor(new MemorySafetyCheckProsessor()).showImageOnLoading(R.drawable.bg_home_story_none).build();
        }

        imageLoader.displayImage(imageUrl, imageView, displayImageOptions, imageLoadingListener);

      } catch (Exception e) {
        // On any failure, such as an undecodable URL, the pending load is cancelled and the image
        // cleared, so a recycled cell does not keep showing the previous photo.
        imageLoader.cancelDisplayTask(imageView);
        imageView.setImageDrawable(null);
      }
    }
    return convertView;
  }

  public void setItemHeight(int height) {
    
    // The same height is a no-op. Otherwise the new height replaces any height set by setColumn,
    // and the grid is redrawn.
    if(height == this.itemHeight)
      return;
    
    itemHeight = height;
    this.layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
    this.notifyDataSetChanged();
    
  }
  
  public void setImageLoadingListener(ImageLoadingListener imageLoadingListener) {
    this.imageLoadingListener = imageLoadingListener;
  }

}
