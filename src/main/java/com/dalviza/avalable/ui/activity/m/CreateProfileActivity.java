/*
 * Runs a sign-up form: it fills the fields from saved values, lets the user choose photos, dates
 * and list values, and sends a multipart sign-up request. onCreate delays init() by 300 ms. init()
 * reads the stored step (plain or Facebook sign-up), fills the fields, loads saved images, builds
 * the handler and posts GET_LOCATION. The location lookup returns through SET_LOCATION, which
 * fills city and country. Clicks and worker or service results are mostly turned into handler
 * messages, and every edit re-runs checkRequiredData so the submit button shows whether the form
 * can be sent. After a successful sign-up the stored step moves on and the match test screen
 * opens; otherwise finish() keeps the form for the next visit.
 */
package com.dalviza.avalable.ui.activity.m;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.location.LocationServices;
import com.dalviza.avalable.model.CheckPresence;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.EditTextPlus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fields are shared between UI callbacks, the handler and service callbacks. The handler must
 * exist before any message is posted, so onButtonClick builds it itself if init() has not run yet.
 */
public class CreateProfileActivity extends BaseActivity {
	/**
	 * Key for the stored flow step. init() reads it to choose plain or Facebook sign-up, and a
	 * successful sign-up overwrites it with ACTION_MATCH_TEST.
	 */
	public final static String ACTION = "CreateProfile_Action";
	public final static String ACTION_CREATE = "create";
	public final static String ACTION_CREATE_FB = "createFB";
	public final static String ACTION_MATCH_TEST = "matchTest";
	public final static String ACTION_MATCH_TEST_BACK = "matchTestBack";
	/**
	 * Preference flag set to true once a presence check passes; after that, Facebook presence
	 * checks leave out the Facebook id.
	 */
	private static final String CHECKED_PRESENCE_KEY = "checkPresence";

	private final String TAG = "CreateProfileActivity";
	/**
	 * Plain creation until init() reads the stored step.
	 */
	private String action = ACTION_CREATE;

	private String facebookToken;
	private String facebookId;
	private Uri facebookImage1;
	private Uri facebookImage2;
	/**
	 * Set only when the server accepts the sign-up; finish() then skips writing the form back.
	 */
	boolean isSubmit;

	/**
	 * Message codes for the handler in initHandle(); the three error codes are received there
	 * without any UI change.
	 */
	private final int SUBMIT_DATA = 101;
	private final int ERROR_USERNAME = 102;
	private final int ERROR_EMAIL = 103;
	private final int ERROR_FACEBOOK_ID = 104;
	private final int CHECK_PRESENCE = 105;
	private final int GOTO_MATCH_TEST = 106;

	/**
	 * Also handler codes. TAKE_PHOTO and TAKE_COVER double as request codes for onActivityResult,
	 * and PICK_FROM_FILE is matched there before the crop step.
	 */
	private final int GET_LOCATION = 1;
	private final int SET_LOCATION = 2;
	private final int TAKE_PHOTO = 200;
	private final int SELECT_PHOTO = 201;
	private final int TAKE_COVER = 202;
	private final int PICK_FROM_FILE = 203;

	private Handler handler;

	private ImageView avatarImage;
	private ImageView topCover;
	private EditTextPlus textUsername;
	private EditTextPlus textName;
	private EditTextPlus textEmail;
	private EditTextPlus textPhone;
	private ButtonPlus textGender;
	private ButtonPlus textDOB;
	private EditTextPlus textCity;
	private ButtonPlus textCountry;
	private ButtonPlus textRelationship;
	private ButtonPlus textLookingFor;
	private EditTextPlus textTellAbout;
	private Button buttonSubmit;

	/**
	 * A non-null profileUri is required by checkRequiredData and submitData; init() clears either
	 * URI when its file gives no bitmap.
	 */
	private Uri profileUri;
	private Uri coverUri;
	/**
	 * Image waiting to be cropped; set in onActivityResult before SELECT_PHOTO is posted.
	 */
	private Uri mImageUri;
	/**
	 * Written by the location task and read by setLocation when SET_LOCATION arrives.
	 */
	private Address address;
	/**
	 * Set from the looked-up address or from the country dialog; submitData sends it as
	 * user_country.
	 */
	private String isoCountry;

	private InputMethodManager imm;

	/**
	 * Must match the pattern given to the date dialog, because submitData parses the DOB button
	 * text with it.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_create);

		// Until init() runs, the view fields and the handler are null; finish() checks this
		// through textName and onButtonClick through handler.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				CreateProfileActivity.this.init();

			}
		}, 300);
	}

	private void init() {
		// An empty stored step falls back to ACTION_CREATE, so a missing key means plain sign-up.
		String storedAction = APP().getDBString(ACTION);
		Log.i(TAG, TAG + ".onCreate:" + storedAction);
		if (!empty(storedAction)) {
			this.action = storedAction;
		} else {
			this.action = ACTION_CREATE;
		}

		// The temporary cache wins over stored preferences for email. Phone falls back to the
		// device's line number, and if that is empty too, setEditTextData leaves the field blank.
		String email = APP().getTempCacheString("user_email");
		if (email == null || email.isEmpty()) {
			email = APP().getDBString("user_email");
		}
		String phoneNo = APP().getTempCacheString("user_phone_no");
		if (empty(phoneNo)) {
			phoneNo = getPhoneNo();
		}

		// Refresh is requested here, before the GET_LOCATION message posted at the end of init()
		// reads the last known location.
		APP().getLocationServices().updateLocation();

		avatarImage = (ImageView) findViewById(R.id.avatarImage);
		topCover = (ImageView) findViewById(R.id.topCover);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		textUsername = (EditTextPlus) findViewById(R.id.textUsername);
		textName = (EditTextPlus) findViewById(R.id.textName);
		textEmail = (EditTextPlus) findViewById(R.id.textEmail);
		textPhone = (EditTextPlus) findViewById(R.id.textPhone);
		textGender = (ButtonPlus) findViewById(R.id.textGender);
		textDOB = (ButtonPlus) findViewById(R.id.textDOB);
		textCity = (EditTextPlus) findViewById(R.id.textCity);
		textCountry = (ButtonPlus) findViewById(R.id.textCountry);
		textRelationship = (ButtonPlus) findViewById(R.id.textRelationship);
		textLookingFor = (ButtonPlus) findViewById(R.id.textLookingFor);
		textTellAbout = (EditTextPlus) findViewById(R.id.textStatusUpdate);
		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

		// Username and email are read-only for plain sign-up; the Facebook branch below enables
		// username again.
		textUsername.setEnabled(false);
		textEmail.setEnabled(false);

		// Each listener swaps the label between its two backgrounds and re-runs checkRequiredData
		// on every edit. Username only gets one in the Facebook branch.
		initOnFocusListener(textName, R.id.labelName, R.drawable.icon_name_d, R.drawable.icon_name_u);
		initOnFocusListener(textEmail, R.id.labelEmail, R.drawable.icon_email_d, R.drawable.icon_email_u);
		initOnFocusListener(textPhone, R.id.labelPhone, R.drawable.icon_email_d, R.drawable.icon_email_u);
		initOnFocusListener(textTellAbout, R.id.labelStatusUpdate, R.drawable.icon_about_d, R.drawable.icon_about_u);
		initOnFocusListener(textCity, R.id.labelCity, R.drawable.icon_location_d, R.drawable.icon_location_u);

		// Name, gender, DOB, city, relationship, lookingFor and tellAbout come from keys that
		// finish() writes back. An empty value leaves the field and its label as they are.
		setEditTextData(R.id.textEmail, R.drawable.icon_email_d, R.id.labelEmail, email);
		setEditTextData(R.id.textPhone, R.drawable.icon_phone_d, R.id.labelPhone, phoneNo);
		setEditTextData(R.id.textName, R.drawable.icon_name_d, R.id.labelName, APP().getDBString("name"));
		setButtonData(R.id.textGender, R.drawable.icon_gender_d, R.id.labelGender, APP().getDBString("gender"));
		setButtonData(R.id.textDOB, R.drawable.icon_dob_d, R.id.labelDOB, APP().getDBString("DOB"));
		setEditTextData(R.id.textCity, R.drawable.icon_location_d, R.id.labelCity, APP().getDBString("city"));
		setButtonData(R.id.textRelationship, R.drawable.icon_relationship_d, R.id.labelRelationship, APP().getDBString("relationship"));
		setButtonData(R.id.textLookingFor, R.drawable.icon_looking_for_d, R.id.labelLookingFor, APP().getDBString("lookingFor"));
		setEditTextData(R.id.textStatusUpdate, R.drawable.icon_about_d, R.id.labelStatusUpdate, APP().getDBString("tellAbout"));

		// Plain sign-up takes the display name from the temporary cache. Facebook sign-up makes it
		// editable and overwrites the fields with the stored Facebook profile values.
		if (ACTION_CREATE.equals(action)) {
			String username = APP().getTempCacheString("user_display_name");
			setEditTextData(R.id.textUsername, R.drawable.icon_username_d, R.id.labelUsername, username);
		} else if (ACTION_CREATE_FB.equals(action)) {
			textUsername.setEnabled(true);
			initOnFocusListener(textUsername, R.id.labelUsername, R.drawable.icon_username_d, R.drawable.icon_username_u);
			facebookId = APP().getDBString("user_facebook_id");
			facebookToken = APP().getDBString("user_facebook_token");

			String name = APP().getDBString("user_full_name");
			String dob = APP().getDBString("user_birthdate");
			String relationship = APP().getDBString("user_relationship");
			String gender = APP().getDBString("user_gender");
			String looking_for = APP().getDBString("user_looking_for");
			String religion = APP().getDBString("user_religion");

			setEditTextData(R.id.textName, R.drawable.icon_name_d, R.id.labelName, name);
			setButtonData(R.id.textDOB, R.drawable.icon_dob_d, R.id.labelDOB, dob);
			// The Facebook relationship text becomes "1" for Single (case ignored) and "0" for
			// anything else, including null. checkApiData keeps the value only if an entry after
			// index 0 matches; otherwise it returns null and setButtonData leaves the button
			// unchanged.
			if ("Single".equalsIgnoreCase(relationship)) {
				relationship = "1";
			} else {
				relationship = "0";
			}
			relationship = checkApiData(R.array.api_profile_in_relationship, relationship);
			// A value that differs from an array entry only in case is replaced by the entry's own
			// spelling, so getApiData can match it later at submit.
			gender = checkApiData(R.array.api_profile_gender, gender);
			looking_for = checkApiData(R.array.api_profile_looking_for, looking_for);
			religion = checkApiData(R.array.api_profile_religion, religion);

			setButtonData(R.id.textRelationship, R.drawable.icon_relationship_d, R.id.labelRelationship, relationship);
			setButtonData(R.id.textGender, R.drawable.icon_gender_d, R.id.labelGender, gender);
			setButtonData(R.id.textLookingFor, R.drawable.icon_looking_for_d, R.id.labelLookingFor, looking_for);
			setButtonData(R.id.textReligion, R.drawable.icon_religion_d, R.id.labelReligion, religion);

			// the first stored Facebook image is the cover, the next two are extra profile images
			Set<String> facebookUserImage = APP().getDBStringSet("user_facebook_images");
			// Nothing is taken when the set is absent or empty. With a single image only the cover
			// is set and both extra images stay null.
			if (facebookUserImage != null && !facebookUserImage.isEmpty()) {
				Iterator<String> img = facebookUserImage.iterator();
				String coverPath = img.next();
				if (img.hasNext()) {
					facebookImage1 = Utils.toFilePathToUri(img.next());
				}
				if (img.hasNext()) {
					facebookImage2 = Utils.toFilePathToUri(img.next());
				}
				coverUri = Utils.toFilePathToUri(coverPath);
				// Saving the path under user_image_cover lets the cover loading below, which reads
				// that key, pick it up and decode it.
				APP().setDBString("user_image_cover", coverPath);
			}

			Log.d("tag_face", "facebookId : " + facebookId + ", name : " + name + ", dob : " + dob + ", relationship : "
					+ relationship + ", gender : " + gender + ", looking_for : " + looking_for + ", religion : " + religion);
		}

		// The saved avatar is decoded and cut to a circle. A path whose file gives no bitmap drops
		// profileUri, so checkRequiredData fails until a new photo is chosen.
		String profilePath = APP().getDBString("user_image_profile");
		profileUri = Utils.toFilePathToUri(profilePath);
		Bitmap thumb;
		if (profileUri != null) {
			thumb = ImageUtils.fileToBitmap(this, profileUri);
			if (thumb == null) {
				profileUri = null;
			} else {
				thumb = ImageUtils.toCircle(thumb);
				avatarImage.setImageBitmap(thumb);
			}
		}

		// The cover is shown uncropped and follows the same rule: an unreadable file clears
		// coverUri, and submitData then sends no cover.
		String coverPath = APP().getDBString("user_image_cover");
		coverUri = Utils.toFilePathToUri(coverPath);
		if (coverUri != null) {
			thumb = ImageUtils.fileToBitmap(this, coverUri);
			if (thumb == null) {
				coverUri = null;
			} else {
				topCover.setImageBitmap(thumb);
			}
		}

		// The handler has to be built before the first message; posting GET_LOCATION earlier would
		// hit a null handler.
		initHandle();

		handler.sendEmptyMessage(GET_LOCATION);
	}

	/**
	 * Unless a sign-up has succeeded, or init() has not bound the form yet, the current form is
	 * written back to the same keys init() reads. Leaving the screen keeps the entries for the next
	 * visit. The country is the ISO code, not the shown name.
	 */
	@Override
	public void finish() {
		if (isSubmit || textName == null) {
			super.finish();
		} else {
			String name = textName.getText().toString();
			String email = textEmail.getText().toString();
			String phone = textPhone.getText().toString();
			String gender = textGender.getText().toString();
			String DOB = textDOB.getText().toString();
			String city = textCity.getText().toString();
			String country = isoCountry;
			String relationship = textRelationship.getText().toString();
			String lookingFor = textLookingFor.getText().toString();
			String tellAbout = textTellAbout.getText().toString();

			SharedPreferences.Editor DB = APP().getDBEditor();

			DB.putString("name", name);
			DB.putString("email", email);
			DB.putString("phone", phone);
			DB.putString("gender", gender);
			DB.putString("DOB", DOB);
			DB.putString("city", city);
			DB.putString("country", country);
			DB.putString("relationship", relationship);
			DB.putString("lookingFor", lookingFor);
			DB.putString("tellAbout", tellAbout);
			// commit() writes synchronously, so the values are stored before the activity closes.
			DB.commit();
			super.finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandle() {
		// Created on the UI thread, so handleMessage runs there; worker and service callbacks
		// reach the views through it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUBMIT_DATA:
					submitData();
					break;
				case ERROR_USERNAME:
					break;
				case ERROR_EMAIL:
					break;
				case ERROR_FACEBOOK_ID:
					break;
				// Both codes open TakePhotoActivity. A cover passes the cover dimensions as ratio
				// and uses TAKE_COVER as its request code; an avatar passes a 0 by 0 ratio with
				// FRONT set and uses TAKE_PHOTO.
				case TAKE_COVER:
				case TAKE_PHOTO:
					Intent intent = new Intent(CreateProfileActivity.this, TakePhotoActivity.class);
					float w = 0;
					float h = 0;
					int code = TAKE_PHOTO;
					if (msg.what == TAKE_COVER) {
						w = getResources().getDimension(R.dimen.cover_profile_width);
						h = getResources().getDimension(R.dimen.cover_profile_height);
						code = TAKE_COVER;
					} else {
						intent.putExtra("FRONT", true);
					}
					intent.putExtra("ratio_w", w);
					intent.putExtra("ratio_h", h);
					APP().nextForResult(CreateProfileActivity.this, intent, code);
					break;
				// The crop result is requested under TAKE_PHOTO, so the cropped image comes back
				// through the avatar branch of onActivityResult. mImageUri must already be set.
				case SELECT_PHOTO:
					Intent cropIntent = new Intent(CreateProfileActivity.this, CropImageActivity.class);
					cropIntent.setData(mImageUri);
					cropIntent.putExtra("image_path", mImageUri.toString());
					APP().nextForResult(CreateProfileActivity.this, cropIntent, TAKE_PHOTO);
					break;
				case CHECK_PRESENCE:
					checkPresence();
					break;
				case GET_LOCATION:
					getLocation();
					break;
				case SET_LOCATION:
					setLocation();
					break;
				case GOTO_MATCH_TEST:
					APP().nextNotBack(CreateProfileActivity.this, new Intent(CreateProfileActivity.this, MatchTestActivity.class));
					break;
				}
			}
		};
	}

	public void onButtonClick(View v) {
		Log.i(TAG, "onButtonClick");
		if (handler == null) {
			initHandle();
		}

		// Views are dispatched by id; ids not listed here go to BaseActivity.onButtonClick.
		switch (v.getId()) {
		case R.id.buttonPhoneNoInfo:
			alert(getString(R.string.PHONE_ALERT));
			break;
		case R.id.avatarImageFont:
		case R.id.buttonSetPicture:
			handler.sendEmptyMessage(TAKE_PHOTO);
			break;
		case R.id.buttonSetCover:
			handler.sendEmptyMessage(TAKE_COVER);
			break;
		case R.id.textGender:
			showSelectDialog(R.string.GENDER, R.array.api_profile_gender, R.drawable.icon_gender_d, R.id.labelGender, v);
			break;
		case R.id.textDOB:
			// The current text presets the date dialog. For example "07/03/1990" gives d=7, m=3,
			// y=1990, while an empty text, a different shape or non-numeric parts leave all three
			// at 0.
			String date = textDOB.getText().toString();
			int d = 0;
			int m = 0;
			int y = 0;
			if (!empty(date)) {
				try {
					String[] tmp = date.split("/");
					if (tmp.length == 3) {
						d = Integer.parseInt(tmp[0]);
						m = Integer.parseInt(tmp[1]);
						y = Integer.parseInt(tmp[2]);

					}
				} catch (Exception e) {
				}
			}
			// Once the date dialog calls back, the DOB label switches to its active icon on the UI
			// thread.
			OnClickCallback callback = new OnClickCallback() {

				@Override
				public void onClick() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.labelDOB).setBackgroundResource(R.drawable.icon_dob_d);
						}
					});

				}
			};
			DialogBulder.showDateDialog(this, textDOB, d, m, y, "dd/MM/yyyy", callback);
			break;
		case R.id.textCity:
			break;
		case R.id.textCountry:
			showCountryDialog(R.string.COUNTRY, R.id.labelCountry, R.drawable.icon_location_d);
			break;
		case R.id.textRelationship:
			showSelectDialog(R.string.RELATIONSHIP, R.array.api_profile_in_relationship, R.drawable.icon_relationship_d, R.id.labelRelationship, v);
			break;
		case R.id.textLookingFor:
			showSelectDialog(R.string.LOOKINGFOR, R.array.api_profile_looking_for, R.drawable.icon_looking_for_d, R.id.labelLookingFor, v);
			break;
		case R.id.buttonBack:
			APP().back(this, PublicTimelineActivity.class);
			break;
		case R.id.buttonSubmit:
			// Submit runs only when every required field passes; submitData then runs through the
			// handler.
			if (checkRequiredData()) {
				handler.sendEmptyMessage(SUBMIT_DATA);
			}
			break;
		default:
			super.onButtonClick(v);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult = " + requestCode + ";" + resultCode + ";" + data);
		// Cancelled or empty results are ignored. Each handled branch returns on success; an
		// exception breaks out of the switch to the log line, and unknown request codes return
		// without logging.
		if (resultCode == RESULT_OK && data != null) {
			Log.i(TAG, "onActivityResult = " + requestCode);
			Exception e;
			Bitmap thumb;
			switch (requestCode) {
			case TAKE_PHOTO:
				try {
					// profileUri is assigned before decoding, so it stays set even if a later step
					// throws. The required check is re-run because the avatar is one of its
					// conditions.
					profileUri = data.getData();
					thumb = ImageUtils.fileToBitmap(this, profileUri);
					thumb = ImageUtils.toCircle(thumb);
					avatarImage.setImageBitmap(thumb);
					APP().setDBString("user_image_profile", profileUri.toString());
					checkRequiredData();
					return;
				} catch (Exception ee) {
					e = ee;
					break;
				}
			case TAKE_COVER:
				try {
					coverUri = data.getData();
					thumb = ImageUtils.fileToBitmap(this, coverUri);
					topCover.setImageBitmap(thumb);
					APP().setDBString("user_image_cover", coverUri.toString());
					return;
				} catch (Exception ee) {
					e = ee;
					break;
				}
			case PICK_FROM_FILE:
				try {
					// The picked image is only queued for cropping; the cropped result arrives
					// later as TAKE_PHOTO.
					mImageUri = data.getData();
					if (mImageUri != null) {
						handler.sendEmptyMessage(SELECT_PHOTO);
					}
					return;
				} catch (Exception ee) {
					e = ee;
					break;
				}
			default:
				return;
			}
			Log.e(TAG, e);
		}
	}

	/**
	 * Without an avatar nothing happens. The method reads the form, turns choice fields into array
	 * indexes, checks the required values again, converts the birth date, builds the multipart
	 * list and calls signUp.
	 */
	private void submitData() {
		if (profileUri != null) {
			showLoading(getString(R.string.CREATING));

			String displayName = textUsername.getText().toString();
			String name = textName.getText().toString();
			String email = textEmail.getText().toString();
			String phone = textPhone.getText().toString();
			String gender = textGender.getText().toString();
			String DOB = textDOB.getText().toString();
			String city = textCity.getText().toString();
			String country = isoCountry;
			String relationship = textRelationship.getText().toString();
			String lookingFor = textLookingFor.getText().toString();
			String tellAbout = textTellAbout.getText().toString();

			// Choice fields are sent as index strings: a gender equal to entry 2 of the array
			// becomes "2". A text with no match becomes "", and for gender or lookingFor this
			// fails the empty() check below, so nothing is sent.
			gender = getApiData(R.array.api_profile_gender, gender);
			relationship = getApiData(R.array.api_profile_in_relationship, relationship);
			lookingFor = getApiData(R.array.api_profile_looking_for, lookingFor);

			if (!empty(displayName, name, email, phone, gender, lookingFor, DOB)) {
				// birth date is sent as epoch seconds, "0" when it can't be parsed
				if (DOB != null) {
					String tmp = DOB;
					DOB = "0";
					try {
						Date d = sdf.parse(tmp);
						// sdf parses in the device's default time zone, so the value is local
						// midnight of that date; getTime() is in milliseconds, and dividing by
						// 1000 gives seconds.
						long t = d.getTime() / 1000;
						DOB = t + "";
					} catch (Exception e) {
					}
				}

				List<MultipartParam> params = new ArrayList<MultipartParam>();
				params.add(new MultipartParam("user_display_name", displayName));
				params.add(new MultipartParam("user_full_name", name));
				// The password is not a form field; it comes from the temporary cache.
				params.add(new MultipartParam("user_password", APP().getTempCacheString("user_password")));
				params.add(new MultipartParam("user_email", email));
				params.add(new MultipartParam("user_phone_no", phone));
				params.add(new MultipartParam("user_gender", gender));
				params.add(new MultipartParam("user_birthdate", DOB));
				params.add(new MultipartParam("user_city", city));
				params.add(new MultipartParam("user_country", country));
				params.add(new MultipartParam("user_relationship", relationship));
				params.add(new MultipartParam("user_looking_for", lookingFor));
				params.add(new MultipartParam("user_status_msg", tellAbout));
				params.add(new MultipartParam("user_device_uuid", Utils.getDeviceUUID(this)));
				// The avatar is always sent as JPEG bytes; the cover is added only when a cover
				// URI is set.
				params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(this, profileUri, Bitmap.CompressFormat.JPEG)));
				if (coverUri != null) {
					params.add(new MultipartParam("user_image_cover", ImageUtils.getByte(this, coverUri, Bitmap.CompressFormat.JPEG)));
				}
				// On success the profile is stored, isSubmit stops finish() from saving the form,
				// the stored step becomes ACTION_MATCH_TEST and GOTO_MATCH_TEST is posted after
				// 300 ms. On failure the base callback handles the message and the back button
				// becomes visible.
				ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this) {

					@Override
					public void onComplete(UserProfile result) {
						Log.i(TAG, "submitData :" + result);
						APP().setMyProfile(result);
						isSubmit = true;
						dismissLoading();
						APP().setDBString(ACTION, ACTION_MATCH_TEST);
						handler.sendEmptyMessageDelayed(GOTO_MATCH_TEST, 300);

					}

					@Override
					public void onFail(String msg) {
						super.onFail(msg);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);
							}
						});
					}
				};
				// Facebook sign-up adds the username again under user_display_name, plus the
				// Facebook id, token and flag "1". Up to two more stored Facebook images are added
				// under the same user_image_profile name as the avatar.
				if (ACTION_CREATE_FB.equals(action)) {
					String username = textUsername.getText().toString();
					params.add(new MultipartParam("user_display_name", username));
					params.add(new MultipartParam("user_facebook_id", facebookId));
					params.add(new MultipartParam("user_facebook_token", facebookToken));
					params.add(new MultipartParam("is_sign_up_with_facebook", "1"));

					Log.d("tag_face", "username : " + username + ", facebookId : " + facebookId);
					if (facebookImage1 != null) {
						params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(this, facebookImage1, Bitmap.CompressFormat.JPEG)));
					}
					if (facebookImage2 != null) {
						params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(this, facebookImage2, Bitmap.CompressFormat.JPEG)));
					}
				} else {
					params.add(new MultipartParam("is_sign_up_with_facebook", "0"));
				}
				showLoading();
				APP().getServices().signUp(params, callback);
			}
		}
	}

	/**
	 * Asks the server whether the account data already exists before submitting. In Facebook mode
	 * the email is always sent, and the Facebook id only until the flag is set; in plain mode the
	 * email is sent only when it differs from the stored user_email. The device UUID is always
	 * added.
	 */
	private void checkPresence() {
		if (checkRequiredData()) {
			String email = textEmail.getText().toString();
			boolean isChecked = APP().getDBBoolean(CHECKED_PRESENCE_KEY);
			Map<String, String> params = new HashMap<String, String>();
			if (ACTION_CREATE_FB.equals(action)) {
				params.put("user_email", email);
				if (!isChecked) {
					params.put("user_facebook_id", facebookId);
				}
			} else {
				if (!email.equals(APP().getDBString("user_email"))) {
					params.put("user_email", email);
				}
			}
			params.put("user_device_uuid", Utils.getDeviceUUID(this));

			if (params.isEmpty()) {
				handler.sendEmptyMessage(SUBMIT_DATA);
				APP().setDBBoolean(CHECKED_PRESENCE_KEY, true);
			} else {
				ServicesCallback<CheckPresence> callback = new ServicesCallback<CheckPresence>(this) {
					@Override
					public void onComplete(CheckPresence result) {
						// A reported username clash counts only in Facebook mode, and a Facebook
						// id clash only when facebookId is non-empty. Any clash posts its error
						// code and blocks the submit; only a clean result submits and sets the
						// flag.
						boolean isError = false;
						if (ACTION_CREATE_FB.equals(action) && result.isUsernamePresence()) {
							handler.sendEmptyMessage(ERROR_USERNAME);
							isError = true;
						}
						if (result.isEmailPresence()) {
							handler.sendEmptyMessage(ERROR_EMAIL);
							isError = true;
						}
						if (!empty(facebookId) && result.isFacebookIdPresence()) {
							handler.sendEmptyMessage(ERROR_FACEBOOK_ID);
							isError = true;
						}
						if (!isError) {
							handler.sendEmptyMessage(SUBMIT_DATA);
							APP().setDBBoolean(CHECKED_PRESENCE_KEY, true);
						}
					}
				};
				APP().getServices().checkBeforeSignUp(params, callback);
			}
		}
	}

	/**
	 * Required: avatar, username, an email that Utils.isEmail accepts, name, phone, gender,
	 * looking-for and DOB. City, country, relationship and about are optional. The button is set
	 * to its inactive look first and to its active look only when all pass, so it always reflects
	 * the latest check.
	 */
	protected boolean checkRequiredData() {
		Log.i(TAG, "checkRequiredData");
		buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post_a);
		if (profileUri != null
				&& !empty(textUsername.getText().toString())
				&& !empty(textEmail.getText().toString())
				&& Utils.isEmail(textEmail.getText().toString())
				&& !empty(textName.getText().toString())
				&& !empty(textPhone.getText().toString())
				&& !empty(textGender.getText().toString())
				&& !empty(textLookingFor.getText().toString())
				&& !empty(textDOB.getText().toString())
		) {
			Log.i(TAG, "checkRequiredData---OK");
			buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post);
			return true;
		}
		return false;
	}

	/**
	 * Locality is preferred, with the administrative area as fallback. The country shows its name
	 * while isoCountry takes the code, and empty address parts leave their fields unchanged.
	 */
	protected void setLocation() {
		if (address != null) {
			EditTextPlus textCity = (EditTextPlus) findViewById(R.id.textCity);
			if (!empty(address.getLocality())) {
				textCity.setText(address.getLocality());
				findViewById(R.id.labelCity).setBackgroundResource(R.drawable.icon_location_d);
			} else if (!empty(address.getAdminArea())) {
				textCity.setText(address.getAdminArea());
				findViewById(R.id.labelCity).setBackgroundResource(R.drawable.icon_location_d);
			}
			ButtonPlus textCountry = (ButtonPlus) findViewById(R.id.textCountry);
			if (!empty(address.getCountryName())) {
				textCountry.setText(address.getCountryName());
				isoCountry = address.getCountryCode();
				findViewById(R.id.labelCountry).setBackgroundResource(R.drawable.icon_location_d);
			}
		}
	}

	/**
	 * The lookup is handed to runTask, and the result comes back through SET_LOCATION so only the
	 * handler touches the views. With no last known location or no address, nothing changes.
	 */
	protected void getLocation() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				LocationServices services = APP().getLocationServices();
				Location location = services.getLastKnownLocation();
				if (location != null) {
					address = services.getAddress(location.getLatitude(), location.getLongitude());
					Log.i(TAG, "address = " + address);
					if (address != null) {
						handler.sendEmptyMessage(SET_LOCATION);
					}
				}
			}
		};
		APP().runTask(run);
	}

	/**
	 * The label uses the active background while the text is non-empty and the inactive one when
	 * it is cleared. Losing focus re-runs the required check as well.
	 */
	protected void initOnFocusListener(EditTextPlus view, final int labelId, final int labelActiveBgId, final int labelUnActiveBgId) {
		view.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !empty(s.toString())) {
					findViewById(labelId).setBackgroundResource(labelActiveBgId);
				} else {
					findViewById(labelId).setBackgroundResource(labelUnActiveBgId);
				}
				checkRequiredData();
			}
		});
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkRequiredData();
				}
			}
		});
	}

	/**
	 * Each item uses the entry text as both id and title, so the button shows that text, which
	 * getApiData later maps back to its index.
	 */
	protected void showSelectDialog(int titleId, int arrayId, final int labelActiveBgId, final int labelId, final View v) {
		String[] array = getResources().getStringArray(arrayId);
		PopupMenu<String> menu = new PopupMenu<String>(this);
		// the first entry of the api arrays is skipped
		for (int i = 1; i < array.length; i++) {
			String s = array[i];
			menu.add(s, s);
		}
		menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {

			@Override
			public void onItemSelected(final MenuItem<String> item) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((ButtonPlus) v).setText(item.getItemId());
						findViewById(labelId).setBackgroundResource(labelActiveBgId);
						checkRequiredData();
					}
				});
			}

		});
		menu.setHeaderTitle(getString(titleId));
		menu.show();
		// The keyboard is hidden through the username field's window token, which belongs to this
		// activity's window.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(textUsername.getWindowToken(), 0);
		}
	}

	/**
	 * One item per ISO country code: the id is the two-letter code and the title is the name in
	 * the default locale. The list from getItems is sorted by title, ignoring case.
	 */
	protected void showCountryDialog(int titleId, final int labelId, final int labelActiveBgId) {
		String[] iso = Locale.getISOCountries();
		PopupMenu<String> country = new PopupMenu<String>(this);
		for (String s : iso) {
			Locale loc = new Locale("", s);
			country.add(loc.getCountry(), loc.getDisplayCountry());
		}
		List<MenuItem<String>> items = country.getItems();
		Collections.sort(items, new Comparator<MenuItem<String>>() {
			public int compare(MenuItem<String> lhs, MenuItem<String> rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
		country.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {

			@Override
			public void onItemSelected(final MenuItem<String> item) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isoCountry = item.getItemId();
						textCountry.setText(item.getTitle());
						findViewById(labelId).setBackgroundResource(labelActiveBgId);
						checkRequiredData();
					}
				});
			}
		});
		country.setHeaderTitle(getString(titleId));
		country.show();
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(textUsername.getWindowToken(), 0);
		}
	}

	/**
	 * Returns the array's own spelling of the first entry after index 0 that matches checkData,
	 * ignoring case, or null. A null checkData matches nothing, because equalsIgnoreCase(null) is
	 * false.
	 */
	protected String checkApiData(int apiArray, String checkData) {
		String t = null;

		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++) {
			if (tmp[i].equalsIgnoreCase(checkData)) {
				t = tmp[i];
				break;
			}
		}
		return t;
	}

	/**
	 * Maps a shown text to its 1-based array index as a string: a match at index 3 gives "3". No
	 * match, or a null text, gives "".
	 */
	protected String getApiData(int apiArray, String checkData) {
		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++) {
			if (tmp[i].equalsIgnoreCase(checkData)) {
				return "" + i;
			}
		}
		return "";
	}

	/**
	 * Reverse of getApiData: index 2 gives entry 2, while index 0 or an index past the end gives
	 * null.
	 */
	protected String getApiText(int apiArray, int index) {
		String s = null;
		if (index != 0) {
			String[] tmp = getResources().getStringArray(apiArray);
			if (index < tmp.length) {
				s = tmp[index];
			}
		}
		return s;

	}

	/**
	 * Empty data leaves the field and its label as they are; errors such as a view of another type
	 * are logged instead of thrown.
	 */
	protected void setEditTextData(int fieldId, int labelBgId, int labelId, String data) {
		try {
			if (!empty(data)) {
				((EditTextPlus) findViewById(fieldId)).setText(data);
				findViewById(labelId).setBackgroundResource(labelBgId);
			}
		} catch (Exception e) {
			Log.e(TAG, "error :" + e.getMessage() + "\n" + data);
		}
	}

	/**
	 * Same as setEditTextData for buttons, but without catching errors.
	 */
	protected void setButtonData(int fieldId, int labelBgId, int labelId, String data) {
		if (!empty(data)) {
			((ButtonPlus) findViewById(fieldId)).setText(data);
			findViewById(labelId).setBackgroundResource(labelBgId);
		}
	}

	/**
	 * Line number from the telephony service, which can be null or empty on many devices.
	 */
	protected String getPhoneNo() {
		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}

	/**
	 * Fixed tracker category name for this screen.
	 */
	@Override
	protected String trackerCategory() {
		return "Update profile";
	}
}
