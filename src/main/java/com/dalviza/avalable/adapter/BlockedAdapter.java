/*
 * Binds a list of blocked users into reusable rows, each showing an avatar, a name and an unblock
 * button, with a divider under every row except the last. getView hands off to buildView, which
 * inflates a row only when none is recycled and keeps its child views in a ViewHolder tag for
 * later binds. Tapping unblock sends the row's user id through the application's services. When
 * the callback reports true, the item is removed from the same list the caller passed in, and the
 * adapter refreshes on the UI thread.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.BlockedItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.text.SimpleDateFormat;
import java.util.List;

public class BlockedAdapter extends BaseAdapter {
	Activity activity;
	AvalableApplication APP;
	
    /**
     * The caller's list is kept by reference, so each successful unblock removes the entry from
     * that list as well.
     */
    List<BlockedItem> blockedList;
    ImageLoader imageLoader;
    
    int avatarSize;
	LayoutInflater  inflater;
	SimpleDateFormat sdf;
	DisplayImageOptions options;
  
    public BlockedAdapter(Activity activity, AvalableApplication APP, 
    			List<BlockedItem> blockedList) {
    	this.activity = activity;
    	this.APP = APP;
        this.blockedList = blockedList;
        imageLoader = ImageLoader.getInstance();
        avatarSize = (int) activity.getResources().getDimension(R.dimen.avatar_size);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sdf = new SimpleDateFormat("dd/MM/yyyy", APP.getLocale());
		
		options = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
    }
 
    public int getCount() {
		return blockedList.size();
	}
 
    public BlockedItem getItem(int position) {
        return blockedList.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
	/**
	 * An exception while binding is logged and the view is returned as it stood, so the error does
	 * not propagate to the list.
	 */
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		}catch(Exception e)	{ 
			Log.e(BlockedAdapter.class.getSimpleName(), e);
		}
		return vi;
	}
		
	private View buildView(int position, View vi, ViewGroup parent) {
		ViewHolder h;
		// A null view means there is no recycled row to reuse, so the layout is inflated and its
		// children are looked up only in this case.
		if (vi == null) {
			vi = inflater.inflate(R.layout.blocked_user_item, null);
			
			h = new ViewHolder();
			h.cardAvatar = (ImageView) vi.findViewById(R.id.cardAvatar);
			h.textName = (TextViewPlus) vi.findViewById(R.id.textName);
			h.textBlockedDate = (TextViewPlus) vi.findViewById(R.id.textBlockedDate);
			h.buttonUnblock = (ButtonPlus) vi.findViewById(R.id.buttonUnblock);
			h.line = vi.findViewById(R.id.line);
			
			vi.setTag(h);
		} else {
			h = (ViewHolder) vi.getTag();
		}
		
		// The unblock callback removes this item itself, as rows removed meanwhile shift the indexes.
		final BlockedItem item = getItem(position);
		
		imageLoader.displayImage(item.getUserProfileImageUrl(), h.cardAvatar, options);
		
		h.textName.setText(item.getName());
		
		// The blocked date field is hidden on every row.
		h.textBlockedDate.setVisibility(View.GONE);
		
		// With 3 items, position 2 hides the divider and positions 0 and 1 show it. Both states
		// are set explicitly because a recycled last row may be reused in the middle of the list.
		if (position == getCount() - 1)
			h.line.setVisibility(View.GONE);
		else
			h.line.setVisibility(View.VISIBLE);
		
		// A new listener is set on each bind, so a recycled button acts on the item it shows now,
		// not the one it was first built for.
		h.buttonUnblock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
					@Override
					public void onComplete(Boolean result) {
						// Only a true result removes the row; a false result leaves the list
						// unchanged.
						if (result) {
							// The list change and notifyDataSetChanged are posted to the UI
							// thread, where the list reads the adapter.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// remove the item from array
									blockedList.remove(item);
									notifyDataSetChanged();
								}
							});
						}
					}
				};
				APP.getServices().friendUnBlockFriend(item.getUserId(), callback);
			}
		});
		
		return vi;
	}
	
	/**
	 * Holds the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	class ViewHolder {
		ImageView cardAvatar;
		TextViewPlus textName;
		TextViewPlus textBlockedDate;
		ButtonPlus buttonUnblock;
		View line;
	}
}
