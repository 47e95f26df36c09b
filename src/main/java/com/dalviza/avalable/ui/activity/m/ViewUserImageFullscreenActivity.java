/*
 * Shows a user's photos full screen in a swipeable pager, read from the temp cache under
 * userPhotoList and opened at the position extra. When the caller sets canDelete, a delete button
 * sends the current page's photo id through the handler to deletePhoto. If the service confirms,
 * the screen returns isDelete and closes. A long press on any page opens a dialog to save or share
 * that photo. Both options load the full bitmap with Universal Image Loader and write it to a
 * file. The static mViewPager links the activity to the static adapter and is cleared in
 * onDestroy.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.model.PhotoItem;
import com.dalviza.avalable.services.ServicesCallback;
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
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ViewUserImageFullscreenActivity extends MainActivity {

	/**
	 * Share files are named with this prefix, and onDestroy passes the same name to
	 * FileCache.clear.
	 */
	private static final String CACHE_FILE_SHARE = "avalavle_share";
	private static final String TAG = "ImageFullscreenActivity";

	TextViewPlus message;
	/**
	 * The pager is static so that the static ImagePagerAdapter's dialog can read the current page.
	 * It is assigned only when the photo list has items and is nulled in onDestroy.
	 */
	static HackyViewPager mViewPager;
	int position;
	List<PhotoItem> photoItemList;

	Handler handler;

	/**
	 * These are handler message codes: DELETE_PHOTO carries an id, and DELETE_SUCCESS ends the
	 * screen.
	 */
	final int DELETE_PHOTO = 100;
	final int DELETE_SUCCESS = 101;

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_fullscreen);

		// The extra defaults to false, so the delete button stays hidden unless the caller asks
		// for it.
		boolean canDelete = getIntent().getBooleanExtra("canDelete", false);

		photoItemList = (List<PhotoItem>) APP().getTempCache("userPhotoList");

		position = getIntent().getIntExtra("position", 0);

		if (photoItemList != null && !photoItemList.isEmpty()) {
			message = (TextViewPlus) findViewById(R.id.message);

			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case DELETE_PHOTO:
						deletePhoto(msg.getData().getString("id"));
						break;
					case DELETE_SUCCESS:
						deleteSuccess();
						break;
					}
				}
			};

			Log.i(TAG, "canDelete :" + canDelete);
			Log.i(TAG, "position :" + position);

			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);

			if (canDelete) {
				buttonDelete.setVisibility(View.VISIBLE);

				buttonDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.i(TAG,
								"current = " + mViewPager.getCurrentItem());
						// The photo id travels in the message's data Bundle under "id", and
						// handleMessage reads it back from there.
						Message msg = handler.obtainMessage(DELETE_PHOTO);

						// The adapter maps each page index directly to a list index, so the
						// current item selects the photo being shown.
						PhotoItem item = photoItemList.get(mViewPager
								.getCurrentItem());

						msg.getData().putString("id", item.getPhotoId());

						handler.sendMessage(msg);

					}
				});

			}

			mViewPager = (HackyViewPager) findViewById(R.id.hackyViewPager);
			mViewPager.setAdapter(new ImagePagerAdapter(photoItemList, this));
			// ViewPager clamps an out-of-range position to the valid page range.
			mViewPager.setCurrentItem(position);
		} else {
			APP().back(this);
		}

	}

	/**
	 * The isDelete extra tells the caller that the photo list has changed.
	 */
	protected void deleteSuccess() {

		Intent intent = new Intent();
		intent.putExtra("isDelete", true);
		setResult(RESULT_OK, intent);

		APP().back(this);
	}

	protected void deletePhoto(String id) {

		// An empty id does nothing, and no loading indicator is shown.
		if (!empty(id)) {
			showLoading();

			ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(
					this) {

				@Override
				public void onComplete(Boolean result) {

					dismissLoading();

					// A false result only dismisses the loading indicator, and the screen stays
					// open.
					if (result) {
						handler.sendEmptyMessage(DELETE_SUCCESS);
					}

				}
			};

			getServices().deleteUserImage(id, callback);

		}

	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDone:
			APP().back(this);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		FileCache.clear(CACHE_FILE_SHARE);
		// mViewPager is null when the photo list was empty, so this call can throw; the exception
		// is swallowed.
		try {
			mViewPager.destroyDrawingCache();
		} catch (Exception e) {
		}
		mViewPager = null;
		super.onDestroy();
	}

	/**
	 * Creates one PhotoView per page from the photo's URL. The save/share dialog is built once
	 * here and shown on any page's long press.
	 */
	static class ImagePagerAdapter extends PagerAdapter {

		ImageLoader imageLoader = ImageLoader.getInstance();
		List<PhotoItem> photoItemList;
		Activity activity;
		AlertDialog dialog;

		public ImagePagerAdapter(final List<PhotoItem> photoItemList,
				Activity context) {
			this.photoItemList = photoItemList;
			this.activity = context;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			String[] saveOptions = context.getResources().getStringArray(
					R.array.save_photo);

			ArrayAdapterPlus adapter = new ArrayAdapterPlus(context, context
					.getResources().getDimension(R.dimen.normal_font));

			// Options follow the order of R.array.save_photo. Index 0 saves, index 1 shares, and
			// any other index is ignored.
			for (int i = 0; i < saveOptions.length; i++) {

				adapter.add(saveOptions[i]);

			}

			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:
								// The photo comes from the pager's current item, so the action
								// applies to the page visible when the option is tapped.
								savePhoto(photoItemList.get(
										mViewPager.getCurrentItem())
										.getPhotoUrl());
								break;
							case 1:
								sharePhoto(photoItemList.get(
										mViewPager.getCurrentItem())
										.getPhotoUrl());
								break;
							}

						}
					});

			dialog = builder.create();
		}

		@Override
		public int getCount() {
			// A null list gives a pager with zero pages.
			return photoItemList == null ? 0 : photoItemList.size();
		}

		public PhotoItem getItem(int position) {
			return photoItemList.get(position);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			imageLoader.displayImage(photoItemList.get(position).getPhotoUrl(),
					photoView);

			// The same PhotoView is added to the container and returned. This lets
			// isViewFromObject match by identity and destroyItem remove it.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					dialog.show();

					// Returning false leaves the long click unconsumed.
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
			return view == object;
		}

		private void sharePhoto(String imageUrl) {

			// loadImage fetches the bitmap and reports through these callbacks. A failure, a
			// cancel or a write error each end in a short Toast.
			ImageLoadingListener listener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					failSharePhoto();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bitmap) {
					try {
						File cache = FileCache.getCachePath(activity);

						// The timestamp keeps names distinct. For example, 12345 ms gives
						// avalavle_share12345.jpg.
						File file = new File(cache, CACHE_FILE_SHARE
								+ System.currentTimeMillis() + ".jpg");

						OutputStream os = new FileOutputStream(file);

						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

						os.close();

						Intent shareIntent = new Intent(Intent.ACTION_SEND);

						Uri photoUri = Utils.toFilePathToUri(file.getPath());
						shareIntent.setData(photoUri);

						shareIntent.setType("image/jpeg");

						// The image reaches the receiving app through EXTRA_STREAM, and the
						// chooser lets the user pick that app.
						shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

						activity.startActivity(Intent.createChooser(
								shareIntent, activity.getString(R.string.SHARE_ON)));

					} catch (Exception e) {
						Log.e(TAG, e);
						failSharePhoto();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					failSharePhoto();
				}

				// The Toast is posted through runOnUiThread so it shows on the main thread
				// whichever thread calls this.
				private void failSharePhoto() {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(
									activity,
									activity.getString(R.string.fail_share_photo),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			};

			imageLoader.loadImage(imageUrl, listener);
		}

		private void savePhoto(String imageUrl) {

			ImageLoadingListener listener = new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					failSavePhoto();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bitmap) {
					try {
						// mkdirs creates the folder when it is missing. Its false return when the
						// folder already exists is ignored.
						File path = FileCache.getAvalablePath(activity);
						path.mkdirs();

						File file = new File(path, "avalable_"
								+ System.currentTimeMillis() + ".png");

						OutputStream os = new FileOutputStream(file);

						// PNG is lossless, so the quality value of 100 has no effect here.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

						// A successful save gives no message; only failures produce a Toast.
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

							Toast.makeText(
									activity,
									activity.getString(R.string.fail_save_photo),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			};

			imageLoader.loadImage(imageUrl, listener);
		}

	}

	@Override
	protected String trackerCategory() {
		return "View image";
	}
}
