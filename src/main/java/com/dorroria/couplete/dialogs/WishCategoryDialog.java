/*
 * Lets the user pick one of four wish categories from a list, reports the choice to the caller's
 * handler as a message code, then closes.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroria.couplete.R;

public class WishCategoryDialog extends Dialog {
	
	private Context ctx;
	
	public WishCategoryDialog(Context context, final Handler handler) {
		super(context, R.style.SogmaumTheme_Dialog);
		ctx = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_wish_category);
		
		ListView list = (ListView) findViewById(R.id.popup_wish_category_list);
		list.setAdapter(new CategoryAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// list order differs from the handler's message codes for items 1 and 2
				switch(position) {
				case 0: handler.sendEmptyMessage(0); break;
				case 1: handler.sendEmptyMessage(2); break;
				case 2: handler.sendEmptyMessage(1); break;
				case 3: handler.sendEmptyMessage(3); break;
				}
				WishCategoryDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Fixed four-row adapter whose rows carry no data objects, so getItem returns null, every id
	 * is 0 and the click listener works from position alone.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater li;
		
		public CategoryAdapter() {
			li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position, and its icon and label are set by the
			// switch below; a position past 3 keeps the layout's defaults.
			View v = li.inflate(R.layout.simple_listitem_with_icon, null);
			ImageView icon = (ImageView)v.findViewById(R.id.simple_listitem_with_icon_image);
			TextView text = (TextView)v.findViewById(R.id.simple_listitem_with_icon_text);
			
			switch(position){
			case 0:
				icon.setImageResource(R.drawable.ic_wish_menu_category_place);
				text.setText(ctx.getText(R.string.wish_place));
				break;
			case 1:
				icon.setImageResource(R.drawable.ic_wish_menu_category_shop);
				text.setText(ctx.getText(R.string.wish_shop));
				break;
			case 2:
				icon.setImageResource(R.drawable.ic_wish_menu_category_movie);
				text.setText(ctx.getText(R.string.wish_movie));
				break;
			case 3:
				icon.setImageResource(R.drawable.ic_wish_menu_category_affection);
				text.setText(ctx.getText(R.string.wish_affection));
				break;
			}
			return v;
		}
	}
}
