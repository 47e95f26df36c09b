/*
 * Walks the user through a three-step identity check: a photo of themselves, a photo of an
 * official ID, then an upload of both. Each photo comes from TakePhotoActivity, which is started
 * for a result. onActivityResult stores the returned Uri, replaces the single pager page with the
 * next step's layout and marks that step's progress item. submitData decodes and scales both
 * images and posts them as JPEG multipart parts. Its callback reaches verifySuccess through the
 * handler, which hands a result back to the calling screen.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalviza.avalable.adapter.ViewPagerAdapter;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.ArrayList;
import java.util.List;

public class VerifyPageActivity extends MainActivity {

	private static final String TAG = "VerifyPageActivity";

	TextViewPlus choiceNo1;
	TextViewPlus choiceNo2;
	TextViewPlus choiceNo3;

	Button buttonSubmit;
	ViewPager mViewPager;
	ViewPagerAdapter adapter;

	/**
	 * TAKE_SELF_PHOTO and TAKE_ID_PHOTO are request codes that onActivityResult matches.
	 * VERIFY_SUCCESS is only a handler message code.
	 */
	final int TAKE_SELF_PHOTO = 101;
	final int TAKE_ID_PHOTO = 102;
	final int VERIFY_SUCCESS = 103;

	/**
	 * Each is set only from a RESULT_OK result that has a non-null Uri, and submitData needs both.
	 */
	Uri selfImageUri;
	Uri officialIdImageUri;

	boolean isReadyToSubmit;
	boolean isBack;
	boolean isSubmit;

	/**
	 * These hold the decoded, scaled copies of the two photos, built in submitData just before
	 * encoding.
	 */
	Bitmap myPhoto;
	Bitmap officialId;

	Handler handler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.verify_page);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The pager holds one page at a time; onActivityResult swaps in page2 and then page3 as
		// the steps complete.
		adapter = new ViewPagerAdapter(this, mViewPager);
		adapter.addView(this, R.layout.verify_profile_page1);
		mViewPager.setAdapter(adapter);

		choiceNo1 = (TextViewPlus) findViewById(R.id.choiceNo1);
		choiceNo2 = (TextViewPlus) findViewById(R.id.choiceNo2);
		choiceNo3 = (TextViewPlus) findViewById(R.id.choiceNo3);

		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

		// Created in onCreate, so VERIFY_SUCCESS messages sent from the service callback report
		// the success and go back on the main thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case VERIFY_SUCCESS:
					verifySuccess(true);
					break;
				}
			}
		};

	}

	private void takeSelfPhoto() {

		Intent intent = new Intent(this, TakePhotoActivity.class);
		// The self photo passes FRONT and FIX_FRONT as well as NO_CROP; NO_CROP is the only flag
		// the ID photo sends.
		intent.putExtra("FRONT", true);
		intent.putExtra("FIX_FRONT", true);
		intent.putExtra("NO_CROP", true);

		APP().nextForResult(this, intent, TAKE_SELF_PHOTO);

	}

	private void takeOfficialPhoto() {

		Intent intent = new Intent(this, TakePhotoActivity.class);
		intent.putExtra("NO_CROP", true);

		APP().nextForResult(this, intent, TAKE_ID_PHOTO);

	}

	private void submitData() {

		// If either Uri is still null, tapping submit does nothing at all.
		if (selfImageUri != null && officialIdImageUri != null) {

			showLoading();

			try {
				myPhoto = ImageUtils.getBitmap(this, selfImageUri);
				officialId = ImageUtils.getBitmap(this, officialIdImageUri);

				// Both bitmaps go through ImageUtils.scaleImage with 640 before they are
				// JPEG-encoded for upload.
				myPhoto = ImageUtils.scaleImage(myPhoto, 640.0F);
				officialId = ImageUtils.scaleImage(officialId, 640.0F);

			} catch (Exception e) {

				Log.e(TAG, e);
				alert(getString(R.string.WRONG_DATA));
				return;
			}

			if (myPhoto == null || officialId == null) {

				alert(getString(R.string.WRONG_DATA));
				return;

			}

			ServicesCallback<String> callback = new ServicesCallback<String>(
					this) {

				@Override
				public void onComplete(String result) {

					// A non-empty result is shown in an alert, and the rest runs after the user
					// taps it. An empty result goes straight to success. Either way,
					// VERIFY_SUCCESS ends in verifySuccess(true).
					if (!empty(result)) {

						alert(result, new OnClickCallback() {

							@Override
							public void onClick() {

								// The view changes are posted to the UI thread because they touch
								// widgets from inside the callback.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										choiceNo3
												.setBackgroundResource(R.drawable.match_test_bar_item_ok);

										choiceNo2.setText("");

										APP().clearTempCache(
												"CURRENT_VIEW_PROFILE");

									}
								});

								dismissLoading();
								handler.sendEmptyMessage(VERIFY_SUCCESS);

							}
						});

					} else {

						dismissLoading();
						handler.sendEmptyMessage(VERIFY_SUCCESS);

					}

				}
			};

			// The server receives two parts, image_id_card with the ID photo and image_profile
			// with the self photo.
			List<MultipartParam> params = new ArrayList<MultipartParam>();

			params.add(new MultipartParam("image_id_card", ImageUtils.getByte(
					officialId, Bitmap.CompressFormat.JPEG)));

			params.add(new MultipartParam("image_profile", ImageUtils.getByte(
					myPhoto, Bitmap.CompressFormat.JPEG)));

			APP().getServices().verifyProfile(params, callback);

		}

	}

	/**
	 * RESULT_OK is set even when success is false, as on the back button, so the caller must read
	 * the verifyProfile extra to learn the outcome.
	 */
	private void verifySuccess(boolean success) {
		Intent backIntent = new Intent();
		backIntent.putExtra("verifyProfile", success);
		setResult(RESULT_OK, backIntent);
		APP().back(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult = " + requestCode + ";" + resultCode + ";"
				+ data);

		// Cancelled or data-less results are ignored, so the current step stays on screen.
		if (resultCode == RESULT_OK && data != null) {

			switch (requestCode) {

			case TAKE_SELF_PHOTO:

				selfImageUri = data.getData();
				if (selfImageUri != null) {

					// removeAll followed by addView replaces the visible page instead of adding a
					// second one.
					adapter.removeAll();
					adapter.addView(this, R.layout.verify_profile_page2);
					choiceNo1.setBackgroundResource(R.drawable.match_test_bar_item_ok);
					choiceNo1.setText("");

				}

				break;

			case TAKE_ID_PHOTO:

				officialIdImageUri = data.getData();

				if (officialIdImageUri != null) {

					adapter.removeAll();
					adapter.addView(this, R.layout.verify_profile_page3);

					choiceNo2.setBackgroundResource(R.drawable.match_test_bar_item_ok);
					choiceNo2.setText("");

					buttonSubmit
							.setBackgroundResource(R.drawable.topbar_btn_post_d);

					// Once this is set, onKeyDown stops the back key from doing anything.
					isReadyToSubmit = true;

				}

				break;
			}

		}

	}

	@Override
	public void onButtonClick(View v) {

		switch (v.getId()) {
		case R.id.buttonBack:

			isBack = true;
			verifySuccess(false);
			break;
		case R.id.buttonSubmit:

			submitData();
			isSubmit = true;
			break;
		case R.id.selfImage:

			takeSelfPhoto();
			break;

		case R.id.officialIdImage:

			takeOfficialPhoto();
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning without calling super skips the activity's default back handling for this key
		// press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isReadyToSubmit) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String trackerCategory() {
		return "Verify profile";
	}
}
