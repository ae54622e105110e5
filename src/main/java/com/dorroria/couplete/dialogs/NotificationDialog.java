/*
 * Shows the couple's notifications in a pull-to-refresh list inside a dialog and sends a tapped
 * entry to the matching screen. The constructor builds the window and starts the first fetch.
 * refreshNoti asks the server, parses the JSON into Notification objects and installs a new
 * adapter along with the refresh and click listeners. NotiListAdapter turns each Notification into
 * a row with a type-specific message and icon, and loads remote images through the shared
 * ImageLoader. The click handler and the adapter read the same list. Taps on the routed types cast
 * the context to BaseActivity, so the dialog has to be opened from one.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Notification;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.StateIconCache;
import com.dorroria.couplete.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class NotificationDialog extends Dialog {

	/**
	 * Used for error checks, for the adapter's inflater and strings, and for the navigation casts
	 * when a row is tapped.
	 */
	private Context	mCtx;
	
	/**
	 * Assigned only inside a successful response, so it stays null until the first fetch succeeds.
	 */
	private PullToRefreshListView	notiList;
	private NotiListAdapter			notiAdapter;
	
	private ProgressBar	pb;
	
	/**
	 * Taken once here and reused by the adapter for story, comment and wish images.
	 */
	private ImageLoader	imageLoader;
	
	public NotificationDialog(Context context) {
		super(context, R.style.SogmaumTheme_Dialog);
		
		mCtx = context;

		//노티피케이션 목록 팝업 창 만들기
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before this call because Android needs window features
		// set before any content is added.
		setContentView(R.layout.popup_noti);
		
		//로딩 표시 프로그레스바 설정
		pb = (ProgressBar)findViewById(R.id.popup_notification_progress);
		
		imageLoader = ImageLoader.getInstance();
		
		//노티피케이션 목록 보이기
		refreshNoti();
	}

	/**
	 * Runs once from the constructor and again on every pull-to-refresh. Each successful response
	 * replaces the adapter and both listeners. On an error response the progress bar is hidden
	 * and the pull indicator ends, so the list keeps whatever it showed before.
	 */
	private void refreshNoti(){
		
		ServerRequestHelper.getNotifications(new ServerResponseHandler() {
			
			@Override
			public void handleResponse(Object response) {
				JSONObject res = (JSONObject)response;
				// A true result from Utils.checkError ends the handler here. The list is looked up
				// by id because the notiList field may still be null if no fetch has succeeded
				// yet.
				if(Utils.checkError(mCtx, res)){
                	pb.setVisibility(View.GONE);	//로딩바 감추기
                    ((PullToRefreshListView)findViewById(R.id.popup_notification_list)).onRefreshComplete();
                    return;
				}
				
				pb.setVisibility(View.GONE);	//로딩바 감추기
				
                //노티피케이션 데이터 추출
                final ArrayList<Notification> notiData = ServerResponseParser.parseNotifications(res);
                
                //리스트 설정
                notiList = (PullToRefreshListView)findViewById(R.id.popup_notification_list);
                // The adapter and the click listener below share this notiData list, so a row
                // position and a clicked position index the same items.
                notiAdapter = new NotiListAdapter(mCtx, notiData);
                notiList.setAdapter(notiAdapter);
                notiList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						refreshNoti();
					}
				});
                notiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos,
							long id) {
						// the pull-to-refresh header takes position 0
						Notification noti = notiData.get(pos-1);
						
						// The home message, feeling and couple-start types have no target here, so
						// tapping them only closes the dialog.
						switch(noti.getType()){
						// Schedule, wish and love letter taps switch the activity's fragment. The
						// three story types open one story using the two ids carried by the
						// notification.
						case Notification.TYPE_SCHEDULE_ADD:
							((BaseActivity)mCtx).switchContent(BaseActivity.FRAGMENT_SCHEDULE);
						    break;
						case Notification.TYPE_STORY_ADD:
						case Notification.TYPE_STORY_COMMENT_ADD:
						case Notification.TYPE_STORY_PHOTO_COMMENT_ADD:
							((BaseActivity)mCtx).showStory(noti.getId1(), noti.getId2());
							break;
						case Notification.TYPE_WISH_ADD:
							((BaseActivity)mCtx).switchContent(BaseActivity.FRAGMENT_WISHBOX);
						    break;					
						case Notification.TYPE_LOVELETTER_ADD:
							((BaseActivity)mCtx).switchContent(BaseActivity.FRAGMENT_LOVELETTER);
						    break;
						}
						
						//노티 확인 창 닫기
						NotificationDialog.this.dismiss();
					}
				});
                // Ends the pull indicator only after the new adapter and listeners are in place.
                notiList.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Keeps a reference to the list it is given, not a copy. Each row is filled from scratch on
	 * every getView call.
	 */
	private class NotiListAdapter extends BaseAdapter {
    	
    	private ArrayList<Notification>	mItems;
    	private Context mCtx;
    	
    	public NotiListAdapter(Context context, ArrayList<Notification> notiList){
    		mCtx = context;
    		mItems = notiList;
    	}
    	
    	@Override
        public int getCount() {
            // A null list gives zero rows, so no row is ever requested from it.
            return mItems != null ? mItems.size() : 0;
        }
         
        @Override
        public Object getItem(int position) {
            return mItems != null ? mItems.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is why the click handler works from the position and
            // not from this id.
            return 0;
        }
        
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
        	
            View v = convertView;
            // Inflates a new row only when the list has no recycled view to hand back.
            if(v==null){
            	LayoutInflater vi = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	v = vi.inflate(R.layout.noti_item, null);
            }
            
            ImageView icon = (ImageView)v.findViewById(R.id.popup_noti_item_image);
            TextView message = (TextView)v.findViewById(R.id.popup_noti_item_message);
            TextView time = (TextView)v.findViewById(R.id.popup_noti_item_time);
            
            // Resets the icon because a recycled row still shows the previous row's image. A
            // feeling row with no matching StateIcon keeps this placeholder.
            icon.setImageResource(R.drawable.bg_photo_none);

            final Notification noti = mItems.get(pos);
            
            // The partner is read and dereferenced for every row, so AppCache must already hold a
            // partner when the list is drawn.
            String nick = AppCache.getInstance().getPartner().nickname;
            
            switch(noti.getType()){
            case Notification.TYPE_HOME_MESSAGE:
            	// A closing double quote is appended after the notification's message text.
            	message.setText(nick+mCtx.getText(R.string.home_noti_message_sent)+noti.getMsg()+"\"");
				icon.setImageResource(R.drawable.ic_noti_message);
				icon.setScaleType(ScaleType.CENTER_INSIDE);
				break;
            
            case Notification.TYPE_SCHEDULE_ADD:
				message.setText(mCtx.getText(R.string.home_noti_schedule_new)+noti.getMsg()+"\"");
				icon.setImageResource(R.drawable.ic_noti_calendar);
				icon.setScaleType(ScaleType.CENTER_INSIDE);
            	break;
            case Notification.TYPE_STORY_ADD:	
				String noti_msg = noti.getMsg();
				// With no message, every double quote is stripped from the resource text so that
				// no unmatched quote is left. Otherwise the message is appended and closed with a
				// quote.
				if(TextUtils.isEmpty(noti_msg)){
					noti_msg = mCtx.getString(R.string.home_noti_story_new).replace("\"","");
				}else{
					noti_msg = mCtx.getString(R.string.home_noti_story_new)+noti.getMsg()+"\"";
				}
				message.setText(noti_msg);
				if(noti.getImageUrl()!=null){
					try {
						DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisc(true)
						.showStubImage(R.drawable.ic_noti_story)
						.build();
						
						// URLs beginning with "http" are decoded and loaded as they are. Any other
						// value is decoded and then passed through ImageUrlCache.getImageUrl
						// before loading.
						if(noti.getImageUrl().startsWith("http")){
							imageLoader.displayImage(URLDecoder.decode(noti.getImageUrl(), "UTF-8"), icon, options);
						}else{
							imageLoader.displayImage(ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(noti.getImageUrl(), "UTF-8")), icon, options);
						}
						
						icon.setScaleType(ScaleType.CENTER_CROP);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					icon.setImageResource(R.drawable.ic_noti_story);
					icon.setScaleType(ScaleType.CENTER_INSIDE);
				}
				break;
			case Notification.TYPE_STORY_COMMENT_ADD:
			case Notification.TYPE_STORY_PHOTO_COMMENT_ADD:
				String msg = null;
				msg = mCtx.getText(R.string.home_noti_comment_new)+noti.getMsg()+"\"";
								
				message.setText(msg);
				if(noti.getImageUrl()!=null){
					try {
						DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisc(true)
						.showStubImage(R.drawable.ic_noti_reply)
						.build();
						// Comment images always go through ImageUrlCache, with none of the "http"
						// check made in the story case.
						imageLoader.displayImage(ImageUrlCache.getInstance().getImageUrl(URLDecoder.decode(noti.getImageUrl(), "UTF-8")), icon, options);
						icon.setScaleType(ScaleType.CENTER_CROP);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					icon.setImageResource(R.drawable.ic_noti_reply);
					icon.setScaleType(ScaleType.CENTER_INSIDE);
				}
				break;
            case Notification.TYPE_HOME_FEELING:
				// The notification's message text is what is looked up in StateIconCache. If no
				// icon comes back, the row shows empty text.
				StateIcon si = StateIconCache.getInstance().getStateIcon(noti.getMsg());
				message.setText("");
				if(si!=null){
					message.setText(nick+mCtx.getText(R.string.home_noti_now_she_is)+" "+si.description);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisc(true)
					.showStubImage(R.drawable.mood0)
					.build();
					ImageLoader.getInstance().displayImage(si.iconUrl, icon, options);
					icon.setScaleType(ScaleType.CENTER_INSIDE);
				}				
				break;
			case Notification.TYPE_LOVELETTER_ADD:
				message.setText(mCtx.getText(R.string.loveletter_new));
				icon.setScaleType(ScaleType.CENTER_INSIDE);
				icon.setImageResource(R.drawable.ic_noti_letter);
				break;
			case Notification.TYPE_COUPLE_START:
				message.setText(mCtx.getText(R.string.home_noti_couple_succex));
				icon.setScaleType(ScaleType.CENTER_INSIDE);
				icon.setImageResource(R.drawable.ic_heart);
				break;
            case Notification.TYPE_WISH_ADD:            	
            	message.setText(mCtx.getText(R.string.home_noti_wish_new)+noti.getMsg()+"\"");
            	// Unlike the story and comment cases, an empty URL also falls back to the wish
            	// icon, not only a null one.
            	if(noti.getImageUrl()!=null && !noti.getImageUrl().isEmpty()){
					try {
						DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheOnDisc(true)
						.showStubImage(R.drawable.ic_noti_wish)
						.build();
						imageLoader.displayImage(URLDecoder.decode(noti.getImageUrl(), "UTF-8"), icon, options);
						icon.setScaleType(ScaleType.CENTER_CROP);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					icon.setImageResource(R.drawable.ic_noti_wish);
					icon.setScaleType(ScaleType.CENTER_INSIDE);
				}
				break;
            }
        
            // Builds a date-time pattern from the locale's short date style. It widens two-digit
            // years and appends a 24-hour time, so a short pattern such as M/d/yy becomes M/d/yyyy
            // HH:mm.
            String format = DateTimeFormat.patternForStyle("S-", Locale.getDefault());
            format = format.replace("yy", "yyyy") + " HH:mm";
            DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern(format);

			time.setText(noti.timestamp.toString(dateTimeFormat));
			
            return v;
        	
        }
    }
}
