/*
 * Shows a swipeable fullscreen gallery of the images passed as one comma-separated URL extra, with
 * an optional caption. Long-pressing any page opens a dialog that can save the current image as a
 * PNG or share it as a JPEG through a chooser. The activity keeps the pager in a static field, and
 * the static adapter's dialog reads that field to find the current page. The same ImageLoader
 * instance both displays each page and loads the bitmap again for saving or sharing. onDestroy
 * clears the temporary share files and nulls the pager field.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ArrayAdapterPlus;
import com.dalviza.avalable.view.HackyViewPager;
import com.dalviza.avalable.view.TextViewPlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoView;

public class ImageFullscreenActivity extends MainActivity {

	private static final String TAG = "ImageFullscreenActivity";

	/**
	 * Prefix for temporary share files: sharePhoto names each file with it plus the current
	 * millis, and onDestroy passes it to FileCache.clear.
	 */
	private static final String CACHE_FILE_SHARE = "avalavle_share";

	/**
	 * Static so the static adapter's dialog listener can ask which page is shown; it is set in
	 * onCreate and nulled in onDestroy.
	 */
	static HackyViewPager mViewPager;

	String[] imageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_fullscreen);

		String imageURL = getIntent().getExtras().getString("imageURL");
		String content = getIntent().getExtras().getString("content");
		// Defaults to 0 and indexes the split URL list, so with "a,b,c" and position 2 the pager
		// opens on c.
		int position = getIntent().getIntExtra("position", 0);

		// With no URL there is nothing to page through, so the activity goes back at once and
		// mViewPager stays unset.
		if (Utils.empty(imageURL)) {
			APP().back(ImageFullscreenActivity.this);
		} else {
			if (!Utils.empty(content)) {
				TextViewPlus message = (TextViewPlus) findViewById(R.id.message);
				message.setText(content);
				message.setVisibility(View.VISIBLE);
			}

			mViewPager = (HackyViewPager) findViewById(R.id.hackyViewPager);
			// Example: "u1,u2" gives two pages, and String.split drops a trailing empty piece, so
			// "u1,u2," also gives two.
			imageUrl = imageURL.split(",");
			mViewPager.setAdapter(new ImagePagerAdapter(imageUrl, ImageFullscreenActivity.this));
			mViewPager.setCurrentItem(position);
		}
	}

	@Override
	public void onButtonClick(View v) {
		((AvalableApplication) getApplication()).back(ImageFullscreenActivity.this);
	}

	@Override
	protected void onDestroy() {
		// If onCreate went back early, mViewPager is null, so the call below throws and the empty
		// catch swallows it.
		FileCache.clear(CACHE_FILE_SHARE); // clear cache tmp
		try {
			mViewPager.destroyDrawingCache();
		} catch (Exception e) {
		}
		mViewPager = null;
		super.onDestroy();
	}

	@Override
	protected String trackerCategory() {
		return "View image";
	}

	static class ImagePagerAdapter extends PagerAdapter {

		ImageLoader imageLoader = ImageLoader.getInstance();

		String[] imageUrl;
		Activity activity;

		/**
		 * Built once in the constructor and shared by every page's long-click listener.
		 */
		AlertDialog dialog;

		public ImagePagerAdapter(final String[] imageUrl, Activity context) {
			this.imageUrl = imageUrl;
			this.activity = context;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The click handler acts by index, so array item 0 must be save and item 1 share; any
			// further items do nothing.
			String[] options = context.getResources().getStringArray(R.array.save_photo);

			ArrayAdapterPlus adapter = new ArrayAdapterPlus(context, context.getResources().getDimension(R.dimen.normal_font));
			for (int i = 0; i < options.length; i++) {
				adapter.add(options[i]);
			}
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // save
						// Reads the page showing when the option is tapped, not the page that was
						// long-pressed when the dialog was built.
						savePhoto(imageUrl[mViewPager.getCurrentItem()]);
						break;
					case 1: // share
						sharePhoto(imageUrl[mViewPager.getCurrentItem()]);
						break;
					}
				}
			});
			dialog = builder.create();
		}

		@Override
		public int getCount() {
			return imageUrl.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// The loader fills the view asynchronously, so the page appears before its bitmap
			// does.
			imageLoader.displayImage(imageUrl[position], photoView);

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					dialog.show();
					// Returning false leaves the long click unconsumed for other handlers.
					return false;
				}
			});

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the key, so identity is the whole
			// test.
			return view == object;
		}

		/**
		 * Fetches the bitmap through the loader, writes it at full JPEG quality into the cache
		 * directory and passes its Uri to a share chooser; a load failure, a cancel or any write
		 * error shows a toast instead.
		 */
		private void sharePhoto(final String imageUrl) {

			ImageLoadingListener listener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					failSharePhoto();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					try {
						File cache = FileCache.getCachePath(activity);
						File file = new File(cache, CACHE_FILE_SHARE + System.currentTimeMillis() + ".jpg");
						OutputStream os = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						os.close();

						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						Uri photoUri = Utils.toFilePathToUri(file.getPath());
						shareIntent.setData(photoUri);
						shareIntent.setType("image/jpeg");
						shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
						activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.SHARE_ON)));
					} catch (Exception e) {
						Log.e(TAG, e);
						failSharePhoto();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					failSharePhoto();
				}

				private void failSharePhoto() {
					// The loader callbacks are not guaranteed to run on the main thread, so the
					// toast is posted through runOnUiThread.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.fail_share_photo), Toast.LENGTH_SHORT).show();
						}
					});
				}
			};

			imageLoader.loadImage(imageUrl, listener);
		}

		/**
		 * Follows the same steps as sharePhoto but writes a PNG to the directory from
		 * FileCache.getAvalablePath and shows nothing on success.
		 */
		private void savePhoto(String imageUrl) {
			ImageLoadingListener listener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					failSavePhoto();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					try {
						File path = FileCache.getAvalablePath(activity);
						// Creates any missing folders; its false result when the folder already
						// exists is ignored.
						path.mkdirs();
						File file = new File(path, "avalable_" + System.currentTimeMillis() + ".png");
						OutputStream os = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.close();
					} catch (Exception e) {
						Log.e(TAG, e);
						failSavePhoto();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					failSavePhoto();
				}

				private void failSavePhoto() {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.fail_save_photo), Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
			imageLoader.loadImage(imageUrl, listener);
		}
	}

}
