/*
 * Builds one cell per PhotoItem of a profile's photo list from a recycled layout that holds an
 * image area and an add-photo button. A first item whose photo id is "isME" becomes the add
 * button, which opens the gallery picker for a result under ADD_MY_PHOTO. Every other item loads
 * its URL into the image through the shared ImageLoader and opens the fullscreen viewer when
 * tapped. The viewer receives the list through the application's temp cache, together with an
 * index, and the first entry is dropped when isMe is true.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.PhotoItem;
import com.dalviza.avalable.services.AvalableServices;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.PhotoGalleryActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.m.ViewUserImageFullscreenActivity;
import com.dalviza.avalable.utils.Log;

import java.util.List;

public class ViewProfilePhotoAdapter extends BaseAdapter {
	private static final String TAG = "TimelineAdapter";
	private LayoutInflater inflater = null;
	boolean isNotSet = true;
	AvalableApplication APP;
	AvalableServices services;
	private List<PhotoItem> photoList;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Position of the most recently bound cell, readable through getLatestPosition.
	 */
	private int latestPosition;
	private ViewProfileActivity activity;
	boolean isMe;

	public ViewProfilePhotoAdapter(ViewProfileActivity activity, boolean isMe, List<PhotoItem> photoList) {
		this.APP = (AvalableApplication) activity.getApplication();
		this.isMe = isMe;
		this.activity = activity;
		services = this.APP.getServices();
		this.photoList = photoList;
		imageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built once here and reused for every displayImage call.
		options = DisplayImageHelper.getSample(activity, R.drawable.photo_post_bg);
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public PhotoItem getItem(int position) {
		return photoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static interface ItemCallback {
		void onTouch(FeedItem feeditem);
	}

	public int getLatestPosition() {
		return latestPosition;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			// If inflating fails, buildView logs the error and returns null, and that null is what
			// the list receives.
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private View buildView(final int position, View vi, final ViewGroup parent) {
		try {
			latestPosition = position;
			final ViewHolder h;
			// New cells store their holder in the view tag and recycled cells reuse it, so
			// findViewById runs only once per cell.
			if (vi == null) {
				vi = inflater.inflate(R.layout.profile_view_my_pictures_item, null);
				h = new ViewHolder();

				h.myImageView = (ImageView) vi.findViewById(R.id.myImageView);
				h.myImageLayout = vi.findViewById(R.id.myImageLayout);
				h.buttonAddImage = (Button) vi.findViewById(R.id.buttonAddImage);

				vi.setTag(h);
			} else {
				h = (ViewHolder) vi.getTag();
			}

			PhotoItem item = photoList.get(position);
			// Only position 0 is checked, so an "isME" item at any other position is shown as a
			// normal photo.
			if (position == 0 && "isME".equals(item.getPhotoId())) {
				// Both visibilities are set in each branch because a recycled cell may arrive in
				// the other state.
				h.myImageLayout.setVisibility(View.GONE);
				h.buttonAddImage.setVisibility(View.VISIBLE);

				h.buttonAddImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, PhotoGalleryActivity.class);
						intent.setAction("ACTION_MULTIPLE_PICK");
						APP.nextForResult(activity, intent, ViewProfileActivity.ADD_MY_PHOTO);
					}
				});
			} else {

				h.myImageLayout.setVisibility(View.VISIBLE);
				h.buttonAddImage.setVisibility(View.GONE);

				imageLoader.displayImage(item.getPhotoUrl(), h.myImageView, options);
				h.myImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewImage(position);
					}
				});
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private void viewImage(int position) {
		if (photoList.size() > 0) {
			Intent intent = new Intent(activity, ViewUserImageFullscreenActivity.class);
			intent.putExtra("photoType","user_images");
			intent.putExtra("canDelete", isMe);
			if(isMe){
				// When isMe is true, the first entry is treated as the add-button item and left
				// out, so the index shifts down by one: tapping position 3 opens entry 2 of the
				// sublist, which is the same photo. subList is a view backed by photoList, not a
				// copy.
				APP.setTempCache("userPhotoList", photoList.subList(1, photoList.size()));
				intent.putExtra("position", position-1);
			}else{
				// Other profiles pass the whole list with the tapped position unchanged.
				APP.setTempCache("userPhotoList", photoList);
				intent.putExtra("position", position);	
			}
			APP.nextForResult(activity, intent, activity.VIEW_FULL_IMAGE);
		}
	}

	class ViewHolder {
		ImageView myImageView;
		View myImageLayout;
		Button buttonAddImage;
	}
}
