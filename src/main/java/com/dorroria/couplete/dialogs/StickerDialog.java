/*
 * Shows one image in a state-icon or sticker layout and tells the caller through the handler when
 * it is tapped.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.util.ImageUrlCache;

public class StickerDialog extends Dialog {
	public StickerDialog(Context ctx, String url, boolean isSticker, final Handler handler) {
		super(ctx, R.style.SogmaumTheme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both layouts must contain the sticker_image button, which is looked up next.
		if(!isSticker) setContentView(R.layout.popup_state_icon);
		else setContentView(R.layout.popup_sticker);
		ImageButton iv = (ImageButton) findViewById(R.id.sticker_image);
		// The URL is resolved through ImageUrlCache before the null check, and the image is loaded
		// only when the given URL is not null.
		String presignedUrl = ImageUrlCache.getInstance().getImageUrl(url);
		if(url != null) ImageLoader.getInstance().displayImage(presignedUrl, iv);
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Message code 0 reports the tap to the caller before the dialog closes.
				handler.sendEmptyMessage(0);
				StickerDialog.this.dismiss();
			}
		});
	}
}
