/*
 * Lets a signed-in user reload, edit and resubmit their profile. onCreate binds the views, records
 * a CreateProfile_Action flag and queues GET_LOCATION and LOAD_USERPROFILE on a main-thread
 * Handler, and every later step is posted to that Handler as a message. The fetched profile fills
 * the fields and images, and each edit reruns checkRequiredData, which sets the submit button's
 * background and decides whether submitting may go ahead. Submitting runs CHECK_PRESENCE, which
 * asks the server only when the email changed, then SUBMIT_DATA, which uploads a multipart form
 * and on success goes to the timeline or the match test. The steps share profileImage, coverImage,
 * isoCountry, facebookId and address.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Context;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.libs.DisplayImageHelper;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReCreateProfileActivity extends BaseActivity {
	private final String TAG = "CreateProfileActivity";
	/**
	 * Message codes for the handler; TAKE_PHOTO and TAKE_COVER are also the request codes of the
	 * activities started for images, so onActivityResult can tell which image came back.
	 */
	private final int SUBMIT_DATA = 101;
	private final int ERROR_EMAIL = 103;
	private final int CHECK_PRESENCE = 105;

	private final int GET_LOCATION = 1;
	private final int SET_LOCATION = 2;

	/**
	 * The crop started by SELECT_PHOTO also reports under TAKE_PHOTO, so a picked and cropped file
	 * is handled like a new avatar photo.
	 */
	private final int TAKE_PHOTO = 200;
	private final int SELECT_PHOTO = 201;
	private final int TAKE_COVER = 202;
	private final int PICK_FROM_FILE = 203;
	private final int LOAD_USERPROFILE = 204;
	private final int SET_PROFILE_DATA = 205;
	private final int GOTO_MATCH_TEST = 106;
	private final int GOTO_TIMELINE = 107;

	/**
	 * Taken from the loaded profile and sent as both user_facebook_id and user_facebook_token on
	 * submit.
	 */
	private String facebookId;

	/**
	 * Full-size avatar bitmap that checkRequiredData and submitData both require; it comes from
	 * the image cache, the image loading listener or a photo result.
	 */
	private Bitmap profileImage;
	/**
	 * Optional cover bitmap, uploaded only when non-null.
	 */
	private Bitmap coverImage;
	/**
	 * Written inside the task started by getLocation and read by setLocation once SET_LOCATION
	 * reaches the handler.
	 */
	private Address address;
	/**
	 * Country code sent as user_country; the country button shows a display name, so this field,
	 * not the button text, is what gets submitted.
	 */
	private String isoCountry;
	private InputMethodManager imm;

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

	private ImageView avatarImage;
	private ImageView topCover;

	private Uri mImageUri;
	private Handler handler;

	/**
	 * Pixel sizes read in onCreate; cover_width is the width a chosen cover is scaled to for
	 * display.
	 */
	int cover_width;
	int cover_height;
	int avatar_size;

	/**
	 * Set to true once updateProfile reports completion.
	 */
	boolean isSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_create);
		Log.i(TAG, "ReCreateProfileActivity.onCreate");

		// getDimension returns pixels as a float and the cast truncates, so 150.7 becomes 150.
		cover_width = (int) getResources().getDimension(R.dimen.cover_profile_width);
		cover_height = (int) getResources().getDimension(R.dimen.cover_profile_height);
		avatar_size = (int) getResources().getDimension(R.dimen.create_profile_avatar_size);

		// Asks for a location refresh before GET_LOCATION reads the last known location.
		APP().getLocationServices().updateLocation();

		avatarImage = (ImageView) findViewById(R.id.avatarImage);
		topCover = (ImageView) findViewById(R.id.topCover);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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

		// Reads the profile held before loadUserProfile replaces it, storing "createFB" when it
		// has a Facebook id and "create" otherwise.
		if (!empty(APP().getMyProfile().getFacebookId())) {
			APP().setDBString("CreateProfile_Action", "createFB");
		} else {
			APP().setDBString("CreateProfile_Action", "create");
		}

		// The handler must exist before these sends; the two messages run in this order after
		// onCreate returns.
		initHandle();
		handler.sendEmptyMessage(GET_LOCATION);
		handler.sendEmptyMessage(LOAD_USERPROFILE);
	}

	private void initHandle() {
		// A Handler built without a Looper binds to the creating thread, here the main thread, so
		// the service callbacks and the location task post messages here to touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_LOCATION:
					getLocation();
					break;

				case SET_LOCATION:
					setLocation();
					break;

				case TAKE_PHOTO:
				case TAKE_COVER:
					// A cover request passes the cover dimensions as ratio_w and ratio_h, while an
					// avatar request passes 0 and 0 plus the FRONT flag.
					Intent intent = new Intent(ReCreateProfileActivity.this, TakePhotoActivity.class);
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
					APP().nextForResult(ReCreateProfileActivity.this, intent, code);
					break;

				case SELECT_PHOTO:
					// Needs mImageUri, which the PICK_FROM_FILE result sets just before posting
					// this message.
					Intent cropIntent = new Intent(ReCreateProfileActivity.this, CropImageActivity.class);
					cropIntent.setData(mImageUri);
					cropIntent.putExtra("image_path", mImageUri.toString());
					APP().nextForResult(ReCreateProfileActivity.this, cropIntent, TAKE_PHOTO);

					break;

				case SUBMIT_DATA:
					submitData();
					break;

				case CHECK_PRESENCE:
					checkPresence();
					break;

				case ERROR_EMAIL:
					alert(getString(R.string.fail), getString(R.string.fail_email_already));
					break;

				case LOAD_USERPROFILE:
					loadUserProfile();
					break;

				case SET_PROFILE_DATA:
					setProfileData();
					break;

				case GOTO_TIMELINE:
					gotoTimeline();
					break;

				case GOTO_MATCH_TEST:
					// Stores "matchTest" as the action, then opens MatchTestActivity without a way
					// back.
					dismissLoading();
					APP().setDBString("CreateProfile_Action", "matchTest");
					APP().nextNotBack(ReCreateProfileActivity.this, new Intent(ReCreateProfileActivity.this, MatchTestActivity.class));
					break;
				}
			}

		};
	}

	private void loadUserProfile() {

		// Dismissed in setProfileData after the fetched profile is shown.
		showLoading();
		ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this) {

			@Override
			public void onComplete(UserProfile result) {
				APP().setMyProfile(result);
				handler.sendEmptyMessage(SET_PROFILE_DATA);
			}
		};
		// Fetches the profile for the user_id held in local storage; on completion it becomes the
		// app's current profile and SET_PROFILE_DATA fills the form.
		APP().getServices().getUserProfile(APP().getDBString("user_id"), callback);

	}

	private void setProfileData() {
		UserProfile profile = APP().getMyProfile();
		facebookId = profile.getFacebookId();

		// Listeners are attached before the text is set, so each setText below fires
		// afterTextChanged, updating label icons and rerunning checkRequiredData.
		initOnFocusListener(textName, R.id.labelName, R.drawable.icon_name_d, R.drawable.icon_name_u);
		initOnFocusListener(textEmail, R.id.labelEmail, R.drawable.icon_email_d, R.drawable.icon_email_u);
		initOnFocusListener(textPhone, R.id.labelPhone, R.drawable.icon_email_d, R.drawable.icon_email_u);
		initOnFocusListener(textTellAbout, R.id.labelStatusUpdate, R.drawable.icon_about_d, R.drawable.icon_about_u);
		initOnFocusListener(textCity, R.id.labelCity, R.drawable.icon_location_d, R.drawable.icon_location_u);

		setEditTextData(R.id.textUsername, R.drawable.icon_username_d, R.id.labelUsername, profile.getUsername());
		setEditTextData(R.id.textEmail, R.drawable.icon_email_d, R.id.labelEmail, profile.getEmail());
		setEditTextData(R.id.textPhone, R.drawable.icon_phone_d, R.id.labelPhone, profile.getPhoneNo());
		setEditTextData(R.id.textName, R.drawable.icon_name_d, R.id.labelName, profile.getName());

		if (profile.getCountry() != null) {
			// Shows the country's display name and keeps its code in isoCountry for submitting.
			setButtonData(R.id.textCountry, R.drawable.icon_location_d, R.id.labelCountry, profile.getCountry().getDisplayCountry());
			isoCountry = profile.getCountry().getCountry();
		}

		// getApiText gives null for index 0 or one past the array, and setButtonData ignores empty
		// text, so such a value leaves the button blank.
		setButtonData(R.id.textGender, R.drawable.icon_gender_d, R.id.labelGender, getApiText(R.array.api_profile_gender, profile.getGender()));

		if (profile.getBirthdate() != null) {
			// Formats as dd/MM/yyyy, so 5 March 1990 shows as "05/03/1990", the same pattern the
			// DOB click handler splits on "/".
			setButtonData(R.id.textDOB, R.drawable.icon_dob_d, R.id.labelDOB, sdf.format(profile.getBirthdate()));
		}

		setEditTextData(R.id.textCity, R.drawable.icon_location_d, R.id.labelCity, profile.getCity());

		setButtonData(R.id.textRelationship, R.drawable.icon_relationship_d, R.id.labelRelationship, getApiText(
				R.array.api_profile_in_relationship, profile.getRelationship()));
		setButtonData(R.id.textLookingFor, R.drawable.icon_looking_for_d, R.id.labelLookingFor, getApiText(R.array.api_profile_looking_for,
				profile.getLookingFor()));
		setEditTextData(R.id.textStatusUpdate, R.drawable.icon_about_d, R.id.labelStatusUpdate, profile.getStatusUpdate());

		DisplayImageOptions avatarOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_stripe_bg);
		DisplayImageOptions coverOptions = DisplayImageHelper.getSample(this, R.drawable.settings_top_bg);

		// displayImage loads asynchronously, so the cache lookup right after it finds the cover
		// only when it was already cached; otherwise coverImage stays null and no cover is
		// uploaded.
		if (!empty(profile.getCoverImageUrl())) {
			imageLoader.displayImage(profile.getCoverImageUrl(), topCover, coverOptions);
			List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(profile.getCoverImageUrl(), imageLoader.getMemoryCache());
			coverImage = cached.isEmpty() ? null : cached.get(0);
		}

		if (!empty(profile.getProfileImageUrl())) {
			// checkRequiredData requires profileImage. The avatar is taken from the memory cache
			// now, or once it has loaded unless a new photo was taken meanwhile.
			imageLoader.displayImage(profile.getProfileImageUrl(), avatarImage, avatarOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, imageLoader.getMemoryCache());
					if (profileImage == null && !cached.isEmpty()) {
						profileImage = cached.get(0);
						checkRequiredData();
					}
				}
			});
			List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(profile.getProfileImageUrl(), imageLoader.getMemoryCache());
			profileImage = cached.isEmpty() ? null : cached.get(0);
		}

		// Runs the check once more so the submit button shows the right state for the loaded data.
		dismissLoading();
		checkRequiredData();
	}

	@Override
	public void onButtonClick(View v) {
		Log.i(TAG, "onButtonClick");
		switch (v.getId()) {
		case R.id.textPassword:
			// Opens password change while keeping this screen underneath.
			APP().nextNotFinish(this, new Intent(this, ChangePasswordActivity.class));
			break;

		case R.id.buttonPhoneNoInfo:
			alert(getString(R.string.PHONE_ALERT));
			break;

		case R.id.avatarImageFont:
		// Both the avatar image and its button start an avatar photo.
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
			// A stored date such as "05/03/1990" gives d=5, m=3, y=1990; text that does not split
			// into three numbers leaves all three at 0 for the dialog.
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

			// After a date is picked, the DOB label switches to its active icon on the UI thread.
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
			APP().back(this);
			break;

		case R.id.buttonSubmit:
			// Only a complete form proceeds; checkPresence runs the same check again before
			// contacting the server.
			if (checkRequiredData()) {
				handler.sendEmptyMessage(CHECK_PRESENCE);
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

		// Cancelled results and results without data are ignored.
		if (resultCode == RESULT_OK && data != null) {
			Log.i(TAG, "onActivityResult = " + requestCode);

			switch (requestCode) {
			case TAKE_PHOTO:
				try {
					// The full bitmap is kept for upload while a circular copy is shown.
					profileImage = ImageUtils.fileToBitmap(this, data.getData());
					Bitmap thumb = ImageUtils.toCircle(profileImage);
					avatarImage.setImageBitmap(thumb);
					checkRequiredData();

				} catch (Exception e) {
					Log.e(TAG, e);
				}

				break;

			case TAKE_COVER:
				try {
					coverImage = ImageUtils.fileToBitmap(this, data.getData());
					// The cover is scaled to cover_width only for display; the full bitmap is what
					// gets uploaded.
					Bitmap thumb = ImageUtils.scaleImage(coverImage, cover_width);
					topCover.setImageBitmap(thumb);
				} catch (Exception e) {
					Log.e(TAG, e);
				}

				break;

			case PICK_FROM_FILE:
				try {
					// The chosen file's Uri is cropped next through SELECT_PHOTO.
					mImageUri = data.getData();

					if (mImageUri != null) {
						handler.sendEmptyMessage(SELECT_PHOTO);
					}
				} catch (Exception e) {
					Log.e(TAG, e);
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shared by setProfileData for display and submitData for parsing, always with the dd/MM/yyyy
	 * pattern in the default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	/**
	 * Returns without doing anything when profileImage is null or any required value is empty, so
	 * no request is sent.
	 */
	private void submitData() {
		if (profileImage != null) {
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

			// Turns the shown text into its index in the API array; text matching element 2 sends
			// "2", and no match sends "", which makes a gender or looking-for value count as empty
			// below.
			gender = getApiData(R.array.api_profile_gender, gender);
			relationship = getApiData(R.array.api_profile_in_relationship, relationship);
			lookingFor = getApiData(R.array.api_profile_looking_for, lookingFor);

			// City, country, relationship and status text are not required and go out even when
			// empty.
			if (!empty(name, email, phone, gender, lookingFor, DOB)) {

				// Birthdate is sent as seconds since the epoch, "0" if it can't be parsed
				if (DOB != null) {
					String tmp = DOB;
					DOB = "0";
					try {
						Date d = sdf.parse(tmp);
						// Parsing uses the default time zone; in a UTC zone "02/01/1970" is
						// 86400000 ms, sent as "86400".
						long t = d.getTime() / 1000;
						DOB = t + "";

					} catch (Exception e) {
					}
				}

				List<MultipartParam> params = new ArrayList<MultipartParam>();
				params.add(new MultipartParam("user_display_name", displayName));
				params.add(new MultipartParam("user_full_name", name));

				params.add(new MultipartParam("user_email", email));
				params.add(new MultipartParam("user_phone_no", phone));
				params.add(new MultipartParam("user_gender", gender));
				params.add(new MultipartParam("user_birthdate", DOB));
				params.add(new MultipartParam("user_city", city));
				params.add(new MultipartParam("user_country", country));
				params.add(new MultipartParam("user_relationship", relationship));
				params.add(new MultipartParam("user_looking_for", lookingFor));
				params.add(new MultipartParam("user_status_msg", tellAbout));
				params.add(new MultipartParam("user_facebook_id", facebookId));
				params.add(new MultipartParam("user_facebook_token", facebookId));
				// The avatar is always sent, compressed to JPEG bytes.
				params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(profileImage, Bitmap.CompressFormat.JPEG)));

				if (coverImage != null) {
					params.add(new MultipartParam("user_image_cover", ImageUtils.getByte(coverImage, Bitmap.CompressFormat.JPEG)));
				}

				ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this) {

					@Override
					public void onComplete(UserProfile result) {
						Log.i(TAG, "submitData :" + result);
						APP().setMyProfile(result);
						isSubmit = true;
						// Answers containing a comma, such as "1,3", lead to the timeline; a
						// single answer such as "2" or none leads to the match test, both after
						// 300 ms.
						if (!empty(result.getMatchingAnswers()) && result.getMatchingAnswers().indexOf(",") != -1) {

							handler.sendEmptyMessageDelayed(GOTO_TIMELINE, 300);
						} else {
							handler.sendEmptyMessageDelayed(GOTO_MATCH_TEST, 300);
						}

					}
				};

				APP().getServices().updateProfile(params, callback);
			}
		}

	}

	/**
	 * An unchanged email skips the server check and submits straight away; a changed one is
	 * checked first and an email already in use only shows an alert.
	 */
	private void checkPresence() {
		if (checkRequiredData()) {
			String email = textEmail.getText().toString();
			if (!email.equals(APP().getMyProfile().getEmail())) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_email", email);
				params.put("user_device_uuid", Utils.getDeviceUUID(this));
				// The check is always sent as a non-Facebook sign-up.
				params.put("is_sign_up_with_facebook", "0");

				ServicesCallback<CheckPresence> callback = new ServicesCallback<CheckPresence>(this) {

					@Override
					public void onComplete(CheckPresence result) {
						if (result.isEmailPresence()) {
							handler.sendEmptyMessage(ERROR_EMAIL);
						} else {
							handler.sendEmptyMessage(SUBMIT_DATA);
						}
					}
				};

				APP().getServices().checkBeforeSignUp(params, callback);
			} else {
				handler.sendEmptyMessage(SUBMIT_DATA);
			}
		}
	}

	/**
	 * Always resets the submit button to its inactive background first and sets the active one
	 * only when every check passes, so each call leaves the button in step with the form.
	 */
	protected boolean checkRequiredData() {
		boolean result = false;

		buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post_a);

		// Requires an avatar, a username, a valid email, a name, a phone number, a gender, a
		// looking-for value and a birthdate.
		if (profileImage != null && !empty(textUsername.getText().toString()) && !empty(textEmail.getText().toString())
				&& Utils.isEmail(textEmail.getText().toString()) && !empty(textName.getText().toString())
				&& !empty(textPhone.getText().toString()) && !empty(textGender.getText().toString())
				&& !empty(textLookingFor.getText().toString()) && !empty(textDOB.getText().toString())) {
			result = true;
			buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post);
		}

		return result;
	}

	/**
	 * Fills city and country from the looked-up address; whichever of SET_LOCATION and
	 * SET_PROFILE_DATA runs last decides what those fields show.
	 */
	protected void setLocation() {
		if (address != null) {

			EditTextPlus textCity = (EditTextPlus) findViewById(R.id.textCity);

			// Prefers the locality and falls back to the admin area; when both are empty the city
			// is left as it was.
			if (!empty(address.getLocality())) {
				textCity.setText(address.getLocality());
				findViewById(R.id.labelCity).setBackgroundResource(R.drawable.icon_location_d);
			} else {
				if (!empty(address.getAdminArea())) {
					textCity.setText(address.getAdminArea());
					findViewById(R.id.labelCity).setBackgroundResource(R.drawable.icon_location_d);
				}
			}

			ButtonPlus textCountry = (ButtonPlus) findViewById(R.id.textCountry);

			if (!empty(address.getCountryName())) {
				textCountry.setText(address.getCountryName());
				// The country code is stored together with its name so the submitted value matches
				// what is shown.
				isoCountry = address.getCountryCode();
				findViewById(R.id.labelCountry).setBackgroundResource(R.drawable.icon_location_d);

			}

		}
	}

	protected void getLocation() {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Runs inside the task passed to APP().runTask; SET_LOCATION is posted only when
				// both a location and an address were found.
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
	 * Keeps a label icon in step with its field, active when it has text and inactive when empty,
	 * and rechecks the form on each text change and on focus loss.
	 */
	protected void initOnFocusListener(final EditTextPlus view, final int labelId, final int labelActiveBgId, final int labelUnActiveBgId) {

		view.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || empty(s.toString())) {
					findViewById(labelId).setBackgroundResource(labelUnActiveBgId);
				} else {
					findViewById(labelId).setBackgroundResource(labelActiveBgId);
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
	 * Builds a menu from entries 1 onward of the array, skipping entry 0 just as getApiData and
	 * getApiText do, with each string as both id and title.
	 */
	protected void showSelectDialog(final int titleId, int arrayId, final int labelActiveBgId, final int labelId, final View v) {
		String[] array = getResources().getStringArray(arrayId);

		PopupMenu<String> menu = new PopupMenu<String>(this);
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

		// Hides the soft keyboard, if active, using the username field's window token.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(textUsername.getWindowToken(), 0);
		}

	}

	/**
	 * Offers one entry per ISO country code, titled with its display name in the default locale
	 * and sorted by title ignoring case.
	 */
	protected void showCountryDialog(final int titleId, final int labelId, final int labelActiveBgId) {
		PopupMenu<String> country = new PopupMenu<String>(this);

		String[] iso = Locale.getISOCountries();

		for (String s : iso) {
			Locale loc = new Locale("", s);
			country.add(loc.getCountry(), loc.getDisplayCountry());
		}

		List<MenuItem<String>> items = country.getItems();
		Collections.sort(items, new Comparator<MenuItem<String>>() {

			@Override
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
						// Stores the code as the value to submit and shows the name.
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
	 * Returns the array entry equal to checkData ignoring case, spelled as in the array, or null
	 * when none matches; entry 0 is never considered.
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
	 * Returns the matching entry's index as text, e.g. "3", or "" when nothing from entry 1 on
	 * matches.
	 */
	protected String getApiData(int apiArray, String checkData) {
		String t = "";
		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++) {
			if (tmp[i].equalsIgnoreCase(checkData)) {
				t = i + "";
				break;
			}
		}

		return t;
	}

	/**
	 * Reverse of getApiData: index 2 returns entry 2, while index 0 or an index at or past the
	 * array length returns null.
	 */
	protected String getApiText(int apiArray, int index) {
		String t = null;
		if (index != 0) {
			String[] tmp = getResources().getStringArray(apiArray);
			if (index < tmp.length) {
				t = tmp[index];
			}
		}
		return t;
	}

	/**
	 * Empty data leaves the field and its label untouched; any exception while setting it is
	 * logged with the data.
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
	 * Like setEditTextData but for button fields and without catching exceptions.
	 */
	protected void setButtonData(int fieldId, int labelBgId, int labelId, String data) {
		if (!empty(data)) {
			((ButtonPlus) findViewById(fieldId)).setText(data);
			findViewById(labelId).setBackgroundResource(labelBgId);
		}
	}

	/**
	 * Clears all locally stored keys except user_id and token, which are read first so they can be
	 * restored, and sets NEW_NOTIFICAION; after the wakeup call completes it clears the activity
	 * stack and opens the public timeline.
	 */
	private void gotoTimeline() {
		String userId = APP().getDBString("user_id");
		String token = APP().getDBString("token");

		APP().clearAllDBKey();

		APP().setDBString("user_id", userId);
		APP().setDBString("token", token);
		APP().setDBBoolean("NEW_NOTIFICAION", true);

		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {

			@Override
			public void onComplete(Boolean result) {
				// The switch to the timeline is posted to the UI thread because it dismisses the
				// loading view and starts an activity.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoading();
						Intent intent = new Intent(ReCreateProfileActivity.this, PublicTimelineActivity.class);
						APP().clearStack();
						APP().nextNotBack(ReCreateProfileActivity.this, intent);
					}
				});
			}
		};

		APP().getServices().wakeup(callback);
	}

	// The back key is disabled on this screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected String getPhoneNo() {
		TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getLine1Number();
	}

	@Override
	protected String trackerCategory() {
		return "reCreate profile";
	}

}
