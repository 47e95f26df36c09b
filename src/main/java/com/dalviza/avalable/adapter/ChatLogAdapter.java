/*
 * Renders a two-party chat log as list rows. Each message goes to either the send side or the
 * received side, depending on whether its owner id matches the sending profile. buildView first
 * hides the date header, both sides and the send status, because row views are recycled. It then
 * adds a date header where the day changes and a status under the last sent message, and calls
 * setMessage to fill the chosen side. Stickers load through loadSticker: still images go through
 * the shared image loader, and GIFs go through a background task that checks the memory cache,
 * then the file cache, then the network. A GIF task applies its decoded movie only if the view's
 * tag still holds the same URL.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Movie;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.libs.MemCache;
import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.AvalableServices;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.GifMovieView;
import com.dalviza.avalable.view.JellyBeanSpanFixTextView;
import com.dalviza.avalable.view.TextViewPlus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class ChatLogAdapter extends BaseAdapter {
	private static final String TAG = ChatLogAdapter.class.getSimpleName();
	
	/**
	 * Messages in display order; position 0 always gets a date header when it has a send time.
	 */
	List<ChatMessageItem> chatMessageLog;
	private ImageLoader imageLoader;
	DisplayImageOptions userOptions;
	DisplayImageOptions stickerOptions;
	
	private LayoutInflater inflater = null;
	private Activity activity;
	AvalableServices services;
	AvalableApplication APP;
	/**
	 * Raw GIF bytes keyed by sticker URL, checked before the file cache and the network.
	 */
	MemCache memCache = MemCache.getCache();
	
	UserProfile sendProfile;
	UserProfile receivedProfile;
	
	int fontSize;
	int stickerSize;
	DBHelper dbHelper;
	/**
	 * One Calendar is reused across binds; every read below is preceded by a setTime call for the
	 * message being compared.
	 */
	Calendar cal;
	SimpleDateFormat sdf, timeFormat;
	Comparator<ChatMessageItem> comparator;
	
	int dateIndex;
	FileCache fileCache;
  
    public ChatLogAdapter(Activity activity, List<ChatMessageItem> chatMessageLog, 
    						UserProfile sendProfile, UserProfile receivedProfile) {
    	APP = (AvalableApplication) activity.getApplication();	
    	this.activity = activity; 
    	this.services = APP.getServices();
        this.chatMessageLog = chatMessageLog;
        
        imageLoader = ImageLoader.getInstance();
		userOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		stickerOptions = DisplayImageHelper.getSample(activity, R.drawable.empty);
		
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sendProfile = sendProfile;
        this.receivedProfile = receivedProfile;
        fontSize = (int) activity.getResources().getDimension(R.dimen.input_full_height) / 2;
        stickerSize = (int) activity.getResources().getDimension(R.dimen.sticker_size);
		dbHelper = DBHelper.getDBHelper(activity);
    	cal = Calendar.getInstance(APP.getLocale());
    	
    	// Uses the device's date format setting when one is set. Otherwise it falls back to the
    	// default date format from Android's DateFormat for this context.
    	String dateFormat = Settings.System.getString(activity.getContentResolver(), Settings.System.DATE_FORMAT);
    	
    	if (Utils.empty(dateFormat))
    		sdf = (SimpleDateFormat) DateFormat.getDateFormat(activity);
    	else
    		sdf = new SimpleDateFormat(dateFormat, APP.getLocale());
    	
    	 // 12-hour time with an AM/PM marker, used in the seen status, e.g. "03:45 PM".
    	 timeFormat = new SimpleDateFormat("hh:mm a", APP.getLocale());
		fileCache = new FileCache(activity);
    }

	public int getCount() {
		return chatMessageLog.size();
	}
 
    public ChatMessageItem getItem(int position) {
        return chatMessageLog.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The position most recently bound, set at the start of each buildView.
     */
    private int latestPosition;
    
    public int getLatestPosition() {
    	return latestPosition;
    }
    
    public interface ItemCallback {
    	void onTouch(FeedItem item);
    }
	
	/**
	 * Exceptions are logged and the view is returned as it stood, so the list does not receive the
	 * error.
	 */
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		}catch(Exception e)	{ 
			Log.e(ChatLogAdapter.class.getSimpleName(), e);
		}
		return vi;
	}
	
	class ViewHolder {
		View sendLayout;
		View sendMessageLayout;
		JellyBeanSpanFixTextView sendMessage;
		ImageView sendPngSticker;
		GifMovieView sendGifSticker;
		View sendImageLayout;
		
		ImageView receivedAvatar;
		View receivedLayout;
		View receivedMessageLayout;
		JellyBeanSpanFixTextView receivedMessage;
		ImageView receivedPngSticker;
		GifMovieView receivedGifSticker;
		
		View chatDateView;
		TextViewPlus chatDate;
		TextViewPlus sendStatus;
		
		View receivedImageLayout;
	}
	
	/**
	 * Every visibility and text set below is applied on each bind, because a recycled row still
	 * holds whatever the previous message showed.
	 */
	private View buildView(int position, View vi, ViewGroup parent) {
		try {
			latestPosition = position;
			
			ViewHolder h;
			if (vi == null) {
				vi = inflater.inflate(R.layout.chat_item, null);
				
				h = new ViewHolder();
				
				h.sendLayout = vi.findViewById(R.id.sendLayout);
				h.sendMessageLayout = vi.findViewById(R.id.sendMessageLayout);
				h.sendMessage = (JellyBeanSpanFixTextView) vi.findViewById(R.id.sendMessage);
				h.sendPngSticker = (ImageView) vi.findViewById(R.id.sendPngSticker);
				h.sendGifSticker = (GifMovieView) vi.findViewById(R.id.sendGifSticker);
				h.sendImageLayout = vi.findViewById(R.id.sendImageLayout);
				
				h.receivedAvatar = (ImageView) vi.findViewById(R.id.receivedAvatar);
				h.receivedLayout = vi.findViewById(R.id.receivedLayout);
				h.receivedMessageLayout = vi.findViewById(R.id.receivedMessageLayout);
				h.receivedMessage = (JellyBeanSpanFixTextView) vi.findViewById(R.id.receivedMessage);
				h.receivedPngSticker = (ImageView) vi.findViewById(R.id.receivedPngSticker);
				h.receivedGifSticker = (GifMovieView) vi.findViewById(R.id.receivedGifSticker);
				
				h.chatDateView = vi.findViewById(R.id.chatDateView);
				h.sendStatus = (TextViewPlus) vi.findViewById(R.id.sendStatus);
				
				h.chatDate = (TextViewPlus) vi.findViewById(R.id.chatDate);
				h.receivedImageLayout = vi.findViewById(R.id.receivedImageLayout);
				
				h.sendMessage.setBackgroundColor(Color.TRANSPARENT);
				vi.setTag(h);
			} else {
				h = (ViewHolder) vi.getTag();
			}
			
			// The header starts hidden on each bind, and the branches below reveal it only where a
			// new day begins.
			h.chatDateView.setVisibility(View.GONE);
			ChatMessageItem item = getItem(position);
			
			if (position == 0) {
				if (item.getSendAt() != null) {
					h.chatDateView.setVisibility(View.VISIBLE);
					h.chatDate.setText(sdf.format(item.getSendAt()));
					cal.setTime(item.getSendAt());
					dateIndex = position;
				}
			}else {
				// Later rows show a header only when their day of month differs from the previous
				// message's day of month. An unconfirmed previous message has no day to compare.
				if (item.getSendAt() != null && position - 1 >= 0 && getItem(position - 1).getSendAt() != null) {
					ChatMessageItem previousItem = getItem(position - 1);
	
					cal.setTime(item.getSendAt());
					int day = cal.get(Calendar.DAY_OF_MONTH);
					
					cal.setTime(previousItem.getSendAt());
					int previousDay = cal.get(Calendar.DAY_OF_MONTH);
					
					// For example, if the previous message falls on the 14th and this one on the
					// 15th, the header shows this message's date. Two messages on the 14th show no
					// header between them.
					if (day != previousDay) {
						h.chatDateView.setVisibility(View.VISIBLE);
						h.chatDate.setText(sdf.format(item.getSendAt()));
					}
				}
			}
			
			// Binding the last row clears the stored NOTIFICATION_COUNT key through the
			// application.
			if (position == getCount() - 1)
				APP.removeDBKey("NOTIFICATION_COUNT");
			
			// Both sides and the status start hidden; setMessage then reveals exactly one side.
			h.sendLayout.setVisibility(View.GONE);
			h.receivedLayout.setVisibility(View.GONE);
			h.sendStatus.setVisibility(View.GONE);
			
			h.sendGifSticker.invalidate();
			h.receivedGifSticker.invalidate();
			
			// Messages owned by the sending profile's user go to the send side; all others go to
			// the received side with the other profile's avatar.
			if (item.getOwnerId().equals(sendProfile.getUserId())) {
				setMessage(h.sendMessage, h.sendMessageLayout, h.sendImageLayout, h.sendPngSticker, 
						h.sendGifSticker, h.sendLayout, item);
				
				// The hidden side's text is cleared so it holds nothing from a message bound
				// earlier.
				h.receivedMessage.setText("");
				
				// A null send time shows the SENDING status on any sent row, not only the last.
				if (item.getSendAt() == null) {
					h.sendStatus.setVisibility(View.VISIBLE);
					h.sendStatus.setText(activity.getString(R.string.SENDING));
				} else {
					// Only the last row, when sent and timed, shows a status. It reads SENT while
					// readAt is null, and SEEN plus the read time otherwise, e.g. "<SEEN> - 03:45
					// PM".
					if (position == getCount() - 1) {
						h.sendStatus.setVisibility(View.VISIBLE);
						
						if (item.getReadAt() == null)
							h.sendStatus.setText(activity.getString(R.string.SENT));
						else
							h.sendStatus.setText(activity.getString(R.string.SEEN) + " - " + timeFormat.format(item.getReadAt()));
					} else
						h.sendStatus.setVisibility(View.GONE);
						
				}
			} else {
				// Every received row shows the same receivedProfile image. A row view therefore
				// loads it once and marks its tag, and later binds of that view skip the load.
				if (h.receivedAvatar.getTag() == null) {
					imageLoader.displayImage(receivedProfile.getProfileImageUrl(), h.receivedAvatar, userOptions);
					h.receivedAvatar.setTag("loaded");
				}
				
				h.sendMessage.setText("");
				setMessage(h.receivedMessage, h.receivedMessageLayout, h.receivedImageLayout,
						h.receivedPngSticker, h.receivedGifSticker, h.receivedLayout, item);
			}
		}catch(Exception e)	{ 
			Log.e(ChatLogAdapter.class.getSimpleName(), e);
		}
		
		return vi;
	}
	
	/**
	 * Shows the given side's container and hides its text, image area and both sticker views. It
	 * then reveals the part matching the message type: type 1 sets the message as text, and type 2
	 * treats the message string as the sticker URL. Any other type leaves the empty container
	 * visible.
	 */
	private void setMessage(JellyBeanSpanFixTextView text, View textLayout, View imageLayout,
						ImageView pngView, GifMovieView gifView, View layout, ChatMessageItem item) {
		layout.setVisibility(View.VISIBLE);
		textLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		pngView.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		// Clearing the tag makes a GIF task still pending for this view's previous URL discard its
		// result.
		gifView.setTag(null);
		
		switch(item.getMessageType()) {
		// text message
		case 1: {
			textLayout.setVisibility(View.VISIBLE);
			text.setText(item.getMessage());
			break;
		}
		// sticker
		case 2: {
			imageLayout.setVisibility(View.VISIBLE);
			loadSticker(pngView, gifView, item.getMessage());
			break;
		}
		}
	}
	
	/**
	 * Any URL without ".gif" anywhere in it is loaded as a still image by the image loader.
	 * Otherwise the GIF bytes are fetched and decoded on a task run through APP.runTask.
	 */
	private void loadSticker(ImageView pngView, final GifMovieView gifView, final String clipArtURL) {
		if (clipArtURL.indexOf(".gif") == -1)
		{
			pngView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(clipArtURL, pngView, stickerOptions);
		}
		else
		{
			gifView.setVisibility(View.VISIBLE);
			// The tag tells the late task whether the view, if recycled meanwhile, still shows this URL.
			gifView.setTag(clipArtURL);
			Runnable run = new Runnable() {
				public void run() {
					try {
						byte[] gif = memCache.getByteArray(clipArtURL);
						Log.i("ChatTest", " from memCache :" + ((gif == null) ? null : gif.length));
						
						// On a memory-cache miss, the bytes come from the file cache or the
						// network. Either way they are then added to the memory cache, so the next
						// bind of this sticker skips disk and network.
						if (gif == null) {
							File f = fileCache.getCacheFileName(clipArtURL);
							
							// A missing cache file, or no file name for it, leads to a download
							// with a 15 second connect timeout and a 30 second read timeout,
							// following redirects. The bytes are then written to the file cache.
							if (f == null || (f != null && f.exists() == false)) {
								URL imageUrl = new URL(clipArtURL);
								HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
								conn.setConnectTimeout(15000);
								conn.setReadTimeout(30000);
								conn.setInstanceFollowRedirects(true);
								
								InputStream is = conn.getInputStream();
								gif = readBytes(is);
								is.close();
								Log.i("ChatTest", " from web :" + ((gif == null) ? null : gif.length));
								
								FileCache.saveToFile(gif, clipArtURL);
							}
							else {
								if (f.exists()) {
									FileInputStream in = new FileInputStream(f);
									gif = readBytes(in);
									in.close();
									Log.i("ChatTest", " from file :" + ((gif == null) ? null : gif.length));
								}
							}
							
							if (gif != null)
								memCache.add(clipArtURL, gif);
						}
						
						if (gif != null) {
							// Decoding runs inside the task; only setMovie and the visibility
							// change run on the UI thread.
							final Movie gifMovie = Movie.decodeByteArray(gif, 0, gif.length);
							
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!clipArtURL.equals(gifView.getTag()))
										return;
									gifView.setVisibility(View.VISIBLE);
									gifView.setMovie(gifMovie);
								}
							});
						}
					} catch (Exception e) {
						Log.e(TAG, e);
					}
				}
			};
			
			APP.runTask(run);
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and returns all of it; e.g. a 2500-byte
	 * stream might arrive as reads of 1024, 1024 and 452, then -1. It does not close the stream,
	 * so the callers above close it.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	  int bufferSize = 1024;
	  byte[] buffer = new byte[bufferSize];

	  int len = 0;
	  while ((len = inputStream.read(buffer)) != -1) {
	    byteBuffer.write(buffer, 0, len);
	  }
	  
	  return byteBuffer.toByteArray();
	}
}
