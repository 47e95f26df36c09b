/*
 * Shows shared interests as rows of an image and a name, with no tap handling bound on the rows.
 * The constructor takes the application object from the activity and builds sample image options
 * with post_image_bg as placeholder. getView hands each row to buildView, which reuses the
 * ViewHolder of a recycled row and rebinds the image and name from the item at that position. The
 * item list is stored as given, so changes must be followed by a refresh.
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
import com.dalviza.avalable.model.MatchInterestItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class ShareInterestAdapter extends BaseAdapter {
	Activity activity;
	AvalableApplication APP;
	List<MatchInterestItem> matchInterestItems;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	LayoutInflater inflater;

	public ShareInterestAdapter(Activity activity,
			List<MatchInterestItem> matchInterestItems) {
		this.activity = activity;
		// The activity's application must be an AvalableApplication, or this cast throws in the
		// constructor.
		APP = (AvalableApplication) activity.getApplication();

		this.matchInterestItems = matchInterestItems;
		imageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = DisplayImageHelper.getSample(activity,
				R.drawable.post_image_bg);
	}

	@Override
	public int getCount() {
		return matchInterestItems.size();
	}

	@Override
	public MatchInterestItem getItem(int position) {
		return matchInterestItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			// Errors while building a row are logged rather than thrown, and the view passed in is
			// returned as it is.
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e("ShareFriendAdapter", e);
		}
		return vi;
	}

	private View buildView(int position, View vi, ViewGroup parent) {
		ViewHolder v_h;
		if (vi == null) {
			vi = inflater.inflate(R.layout.profile_share_interest_item, null);
			v_h = new ViewHolder();
			// The interest image sits in the layout's view with id avatar.
			v_h.image = (ImageView) vi.findViewById(R.id.avatar);
			v_h.textName = (TextViewPlus) vi.findViewById(R.id.name);
			vi.setTag(v_h);
		} else {
			v_h = (ViewHolder) vi.getTag();
		}
		MatchInterestItem item = getItem(position);
		// The interest's image address loads into the reused view, with the post_image_bg
		// placeholder until it arrives.
		imageLoader.displayImage(item.getImage(), v_h.image, options);
		v_h.textName.setText(item.getName());

		return vi;
	}

	class ViewHolder {
		ImageView image;
		TextViewPlus textName;
	}

}
