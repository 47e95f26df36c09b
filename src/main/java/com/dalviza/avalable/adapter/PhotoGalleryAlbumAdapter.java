/*
 * Lists local photo albums as rows showing a thumbnail and a name. The adapter owns its list, and
 * addAll replaces the whole of it. Each thumbnail is the album's first photo, loaded from its
 * sdcard path through the ImageLoader passed in. A tap on the thumbnail or the name opens nothing
 * itself. It sends a SHOW_PHOTO message with the album's position to the handler given by
 * PhotoGalleryActivity.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.model.PhotoGalleryAlbumItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.PhotoGalleryActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;

import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryAlbumAdapter extends BaseAdapter {
	List<PhotoGalleryAlbumItem> albumList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	Handler handler;
	PhotoGalleryActivity activity;

	public PhotoGalleryAlbumAdapter(PhotoGalleryActivity activity, ImageLoader imageLoader,
			Handler handler) {

		// The adapter's own list, so addAll can clear and refill it without touching the caller's
		// list.
		albumList = new ArrayList<PhotoGalleryAlbumItem>();
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return albumList.size();
	}

	@Override
	public PhotoGalleryAlbumItem getItem(int position) {
		return albumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e("PhotoGalleryAlbumAdapter", e);

		}
		return vi;

	}

	class ViewHolder {
		ImageView albumThum;
		ButtonPlus textName;
	}

	private View buildView(final int position, View vi, ViewGroup parent) {
		ViewHolder v_h;
		if (vi == null) {
			vi = inflater.inflate(R.layout.gallery_album_item, null);
			v_h = new ViewHolder();
			v_h.albumThum = (ImageView) vi.findViewById(R.id.albumThum);
			v_h.textName = (ButtonPlus) vi.findViewById(R.id.textName);

			vi.setTag(v_h);
		} else {
			v_h = (ViewHolder) vi.getTag();
		}
		PhotoGalleryAlbumItem album = albumList.get(position);
		// The placeholder is set first, so a recycled row never keeps the last album's image while
		// the new one loads, and an empty album keeps the placeholder.
		v_h.albumThum.setImageResource(R.drawable.photo_post_bg);
		v_h.textName.setText(album.getAlbumName());

		if (!album.getPhotoGalleryList().isEmpty())
			imageLoader.displayImage("file://"
					+ album.getPhotoGalleryList().get(0).getSdcardPath(),
					v_h.albumThum);

		View.OnClickListener showImg = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = handler
						.obtainMessage(PhotoGalleryActivity.SHOW_PHOTO);
				// The index is the position at bind time, so it matches albumList only while the
				// list is unchanged.
				msg.getData().putInt("index", position);
				handler.sendMessage(msg);
			}
		};
		v_h.albumThum.setOnClickListener(showImg);
		v_h.textName.setOnClickListener(showImg);

		return vi;
	}

	public void addAll(List<PhotoGalleryAlbumItem> albumList) {
		try {
			// The list is cleared before copying; if the copy throws, say on a null argument, the
			// error is printed, the list stays empty and the view is still refreshed.
			this.albumList.clear();
			this.albumList.addAll(albumList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

}
