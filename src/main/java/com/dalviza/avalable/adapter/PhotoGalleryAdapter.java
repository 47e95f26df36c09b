/*
 * Shows a grid of pictures on the device and lets the user pick some of them. addAll fills
 * photoList, buildView turns each entry into a cell that the ImageLoader fills from the file path,
 * and changeSelection records taps in selectedList. getSelected hands out a copy of the selection,
 * and setMultiplePick decides whether buildView draws check marks.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.model.PhotoGalleryItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the photo grid of one album. In multiple pick mode a tap toggles the photo's
 * selection and a check mark shows on every selected photo.
 */
public class PhotoGalleryAdapter extends BaseAdapter {
	List<PhotoGalleryItem> photoList;
	/**
	 * Selected photos in the order they were tapped.
	 */
	ArrayList<PhotoGalleryItem> selectedList;
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	/**
	 * Only buildView reads this flag; changeSelection does not.
	 */
	boolean isActionMultiplePick;

	public PhotoGalleryAdapter(Context context, ImageLoader imageLoader) {
		photoList = new ArrayList<PhotoGalleryItem>();
		selectedList = new ArrayList<PhotoGalleryItem>();
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public PhotoGalleryItem getItem(int position) {
		return photoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a copy, so the caller can change it without touching the adapter's selection.
	 */
	public ArrayList<PhotoGalleryItem> getSelected() {
		return new ArrayList<PhotoGalleryItem>(selectedList);
	}

	/**
	 * The photos replace the current ones, and the view is refreshed.
	 */
	public void addAll(List<PhotoGalleryItem> files) {
		// A null argument throws after the clear, so the grid ends empty and is still refreshed
		// below.
		try {
			this.photoList.clear();
			this.photoList.addAll(files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Empties the grid and the selection. The caller refreshes the view.
	 */
	public void clear() {
		photoList.clear();
		selectedList.clear();
	}

	/**
	 * Toggles the selection of the photo at position and updates the check mark of its row view v.
	 */
	public void changeSelection(View v, int position) {
		// contains and remove compare by identity, since PhotoGalleryItem keeps Object's equals.
		// The first tap adds the item and the next tap removes it.
		PhotoGalleryItem item = photoList.get(position);
		boolean selected = !selectedList.contains(item);
		if (selected)
			selectedList.add(item);
		else
			selectedList.remove(item);
		item.setSelected(selected);
		// v must be a cell built by buildView, whose tag holds the ViewHolder. The mark is set
		// here without checking the pick mode.
		ViewHolder v_h = (ViewHolder) v.getTag();
		v_h.imgQueueMultiSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		// If building fails, the error is logged and the view that was passed in, possibly null,
		// is returned unchanged.
		try {
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e("PhotoGalleryAdapter", e);
		}
		return vi;
	}

	/**
	 * Keeps the cell's two image views in its tag, so a recycled cell skips findViewById.
	 */
	class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
	}

	private View buildView(int position, View vi, ViewGroup parent) {
		ViewHolder v_h;
		if (vi == null) {
			vi = inflater.inflate(R.layout.gallery_item, null);
			v_h = new ViewHolder();
			v_h.imgQueue = (ImageView) vi.findViewById(R.id.imgQueue);
			v_h.imgQueueMultiSelected = (ImageView) vi.findViewById(R.id.imgQueueMultiSelected);
			vi.setTag(v_h);
		} else {
			v_h = (ViewHolder) vi.getTag();
		}
		PhotoGalleryItem item = photoList.get(position);
		// The placeholder is set first so a recycled cell never shows the previous photo.
		v_h.imgQueue.setImageResource(R.drawable.photo_post_bg);
		// The file scheme makes the loader read the picture from local storage by its path.
		imageLoader.displayImage("file://" + item.getSdcardPath(), v_h.imgQueue);
		// Set on every bind, so a recycled cell loses a mark that belonged to another photo.
		v_h.imgQueueMultiSelected.setVisibility(isActionMultiplePick && selectedList.contains(item)
				? View.VISIBLE : View.GONE);
		return vi;
	}
}
