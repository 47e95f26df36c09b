/*
 * Loads the signed-in user's profile from the server, fills an edit form with it, and sends the
 * edited values back as one multipart update. A single Handler steps through the work by message
 * code: LOAD_USERPROFILE fetches the profile, SET_PROFILE_DATA fills the form, and the submit
 * button posts CHECK_PRESENCE. That step then posts SUBMIT_DATA, or ERROR_EMAIL if the new e-mail
 * is taken, and a successful submit ends in BACK_PAGE. Pick-list fields hold the display text of a
 * string-array entry; getApiText turns a stored index into that text on load, and getApiData turns
 * the text back into a 1-based index on submit. Height in centimetres, the ISO country code, the
 * avatar and cover bitmaps and the Facebook id and token live in fields shared by the dialogs, the
 * photo results and submitData, and checkRequiredData re-runs after most edits to switch the
 * submit button's look.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.CheckPresence;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.social.SocialNetworkInf;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers such as APP(), empty(), alert(), showLoading(), dismissLoading() and imageLoader are not
 * declared here, so they come from MainActivity or its ancestors.
 */
public class UpdateProfileActivity extends MainActivity {
	private final String							TAG										= "UpdateProfileActivity";
	/**
	 * Every code below is a distinct "what" value for the handler; TAKE_PHOTO, TAKE_COVER and
	 * PICK_FROM_FILE are also request codes for onActivityResult, so changing one changes both
	 * paths.
	 */
	private final int								SUBMIT_DATA								= 101;
	private final int								ERROR_EMAIL								= 103;
	private final int								CHECK_PRESENCE							= 105;
	private final int								TAKE_PHOTO								= 200;
	private final int								SELECT_PHOTO							= 201;
	private final int								TAKE_COVER								= 202;
	private final int								PICK_FROM_FILE							= 203;
	private final int								LOAD_USERPROFILE						= 204;
	private final int								SET_PROFILE_DATA						= 205;
	private final int								BACK_PAGE								= 3;
	private Handler									handler;
	/**
	 * Avatar to upload: taken from the image loader's memory cache on load, or decoded from a
	 * photo or crop result later.
	 */
	private Bitmap									profileImage;
	/**
	 * Cover to upload; whenever this is non-null at submit it is sent, including a bitmap that
	 * only came from the memory cache on load.
	 */
	private Bitmap									coverImage;
	private Bitmap									imgProfileCheck;
	/**
	 * Set from a PICK_FROM_FILE result and read by the SELECT_PHOTO step, which hands it to the
	 * crop screen.
	 */
	private Uri										mImageUri;
	private ImageView								avatarImage;
	private ImageView								topCover;
	private EditTextPlus							textUsername, textName, textPhone, textEmail, textCity, textTellAbout;
	private ButtonPlus								textGender, textDOB, textCountry, textRelationship, textLookingFor,
			textJob, textSmoking, textDrinking, textReligion, textZodiac, textEducation,
			textAnnualIncome, textBloodType, textBodyType, textHeight;
	/**
	 * Height in centimetres; 0 means not set. The height dialog writes it, setProfileData fills it
	 * from the profile, and submitData sends it as a decimal string.
	 */
	private int										textHeightValue;
	private Button									buttonSubmit;
	/**
	 * The Facebook pair is filled only by the Facebook lookup in submitData. isoCountry holds a
	 * two-letter code from Locale and stays null until a profile country or a country pick sets
	 * it.
	 */
	private String									facebookId, facebookToken, isoCountry;

	/**
	 * One pattern serves three places: showing the birthdate, the date dialog's format and parsing
	 * the button text back in submitData, so they must stay in step.
	 */
	SimpleDateFormat								sdf										= new SimpleDateFormat(
																									"dd/MM/yyyy",
																									Locale.getDefault());
	private InputMethodManager	imm;
	boolean										isSubmit;
	boolean										scrolledToTop;
	ScrollView									profileScrollView;
	/**
	 * Pixel sizes for the current screen density, truncated to int; cover_width is the target
	 * width when scaling a new cover for display.
	 */
	int											cover_width, cover_height, avatar_size;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_update);
		Log.i(TAG, "UpdateProfileActivity.onCreate");

		// getDimension converts the dimension resource to pixels for this device's density.
		cover_width = (int) getResources().getDimension(R.dimen.cover_profile_width);
		cover_height = (int) getResources().getDimension(R.dimen.cover_profile_height);
		avatar_size = (int) getResources().getDimension(R.dimen.create_profile_avatar_size);
		APP().getLocationServices().updateLocation();
		avatarImage = (ImageView) findViewById(R.id.avatarImage);
		topCover = (ImageView) findViewById(R.id.topCover);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		profileScrollView = (ScrollView) findViewById(R.id.profileScrollView);
		// Text Field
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
		textHeight = (ButtonPlus) findViewById(R.id.textHeight);
		textBodyType = (ButtonPlus) findViewById(R.id.textBodyType);
		textSmoking = (ButtonPlus) findViewById(R.id.textSmoking);
		textDrinking = (ButtonPlus) findViewById(R.id.textDrinking);
		textReligion = (ButtonPlus) findViewById(R.id.textReligion);
		textZodiac = (ButtonPlus) findViewById(R.id.textZodiac);
		textBloodType = (ButtonPlus) findViewById(R.id.textBloodType);
		textEducation = (ButtonPlus) findViewById(R.id.textEducation);
		textJob = (ButtonPlus) findViewById(R.id.textJob);
		textAnnualIncome = (ButtonPlus) findViewById(R.id.textAnnualIncome);
		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
		
		// The changePasswordLayout row made visible below holds the textPassword view, whose click
		// opens ChangePasswordActivity.
		findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);
		// Fires only once: scrolledToTop is never reset here, so later edits leave the scroll position
		// alone.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// scroll back to the top the first time the status text is edited
				if (!scrolledToTop) {
					scrolledToTop = true;
					profileScrollView.scrollTo(0, 0);
				}
			}
		};
		textTellAbout.addTextChangedListener(watcher);
		findViewById(R.id.changePasswordLayout).setVisibility(View.VISIBLE);
		// The handler must exist before the next line posts to it, and before any listener or
		// callback that sends messages.
		initHandle();
		// Posting the load, rather than calling it, runs it on the main looper after onCreate has
		// returned.
		handler.sendEmptyMessage(LOAD_USERPROFILE);
	}

	/**
	 * Dispatches the screen's steps by message code. PICK_FROM_FILE has no case here, so messages
	 * with that code are dropped.
	 */
	private void initHandle() {
		// A no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so service callbacks that send messages get their UI work run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent intent;
				switch (msg.what) {
					case CHECK_PRESENCE:
						checkPresence();
						break;
					case SUBMIT_DATA:
						submitData();
						break;
					case ERROR_EMAIL:
						alert(getString(R.string.fail), getString(R.string.fail_email_already));
						break;
					// The back target comes from the application object; the own profile is cached
					// under CURRENT_VIEW_PROFILE and its user id is passed, so the next screen
					// shows the current data.
					case BACK_PAGE:
						dismissLoading();
						Intent backIntent = APP().getBack();
						backIntent.putExtra("user_id",
								APP().getMyProfile().getUserId());
						APP().setTempCache("CURRENT_VIEW_PROFILE",
								APP().getMyProfile());
						startActivity(backIntent);
						finish();
						overridePendingTransition(R.anim.fadeout,
								R.anim.fadein);
						break;
					case TAKE_PHOTO:
					case TAKE_COVER:
						intent = new Intent(UpdateProfileActivity.this,
								TakePhotoActivity.class);
						// For the avatar the ratio stays 0 by 0 and the front camera is requested;
						// for the cover the ratio is the cover's width and height in pixels. The
						// request code equals the message code, so the result comes back to the
						// matching branch of onActivityResult.
						float r_w = 0, r_h = 0;
						int action = TAKE_PHOTO;
						if (msg.what == TAKE_COVER) {
							r_w = getResources().getDimension(R.dimen.cover_profile_width);
							r_h = getResources().getDimension(R.dimen.cover_profile_height);
							action = TAKE_COVER;
						} else {
							intent.putExtra("FRONT", true);
						}
						intent.putExtra("ratio_w", r_w);
						intent.putExtra("ratio_h", r_h);
						APP().nextForResult(UpdateProfileActivity.this, intent,
								action);
						break;
					// The crop result is requested with TAKE_PHOTO, so a cropped picked file is
					// handled exactly like a camera avatar.
					case SELECT_PHOTO:
						intent = new Intent(UpdateProfileActivity.this,
								CropImageActivity.class);
						intent.setData(mImageUri);
						intent.putExtra("image_path", mImageUri.toString());
						APP().nextForResult(UpdateProfileActivity.this, intent,
								TAKE_PHOTO);

						break;
					case LOAD_USERPROFILE:
						loadUserProfile();
						break;
					case SET_PROFILE_DATA:
						setProfileData();
						break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true) so the default finish does not run; it takes the same BACK_PAGE
		// route as the on-screen back button.
		boolean ret;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handler.sendEmptyMessage(BACK_PAGE);
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	/**
	 * The loading indicator shown here is dismissed at the end of setProfileData. The user id is
	 * read from the app's local store.
	 */
	private void loadUserProfile() {
		showLoading();
		ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(
				this) {

			@Override
			public void onComplete(UserProfile result) {
				// Stored before posting SET_PROFILE_DATA, because setProfileData reads the profile
				// back from APP().getMyProfile().
				APP().setMyProfile(result);
				handler.sendEmptyMessage(SET_PROFILE_DATA);
			}
		};
		APP().getServices().getUserProfile(APP().getDBString("user_id"),
				callback);
	}

	private void setProfileData() {
		UserProfile profile = APP().getMyProfile();
		// Listeners are attached before the fields are filled, so each setText below already fires
		// afterTextChanged, which sets the label background and re-runs checkRequiredData.
		// textUsername gets no listener, so its edits alone don't refresh the submit button.
		initOnFocusListener(textName, R.id.labelName, R.drawable.icon_name_d,
				R.drawable.icon_name_u);
		initOnFocusListener(textEmail, R.id.labelEmail, R.drawable.icon_email_d,
				R.drawable.icon_email_u);
		initOnFocusListener(textPhone, R.id.labelPhone, R.drawable.icon_email_d,
				R.drawable.icon_email_u);
		initOnFocusListener(textTellAbout, R.id.labelStatusUpdate,
				R.drawable.icon_about_d, R.drawable.icon_about_u);
		initOnFocusListener(textCity, R.id.labelCity, R.drawable.icon_location_d,
				R.drawable.icon_location_u);
		setEditTextData(R.id.textUsername, R.drawable.icon_username_d,
				R.id.labelUsername, profile.getUsername());
		setEditTextData(R.id.textEmail, R.drawable.icon_email_d, R.id.labelEmail,
				profile.getEmail());
		setEditTextData(R.id.textPhone, R.drawable.icon_phone_d, R.id.labelPhone,
				profile.getPhoneNo());
		setEditTextData(R.id.textName, R.drawable.icon_name_d, R.id.labelName,
				profile.getName());
		// getApiText returns null for index 0 or an index past the array end, and setButtonData
		// then leaves the button and its label untouched.
		setButtonData(R.id.textGender, R.drawable.icon_gender_d, R.id.labelGender,
				getApiText(R.array.api_profile_gender, profile.getGender()));
		// For example, a birthdate of 7 March 1990 shows as "07/03/1990".
		if (profile.getBirthdate() != null) {
			setButtonData(R.id.textDOB, R.drawable.icon_dob_d, R.id.labelDOB,
					sdf.format(profile.getBirthdate()));
		}
		setEditTextData(R.id.textCity, R.drawable.icon_location_d, R.id.labelCity,
				profile.getCity());

		if (profile.getCountry() != null) {
			setButtonData(R.id.textCountry, R.drawable.icon_location_d,
					R.id.labelCountry, profile.getCountry().getDisplayCountry());
			// Locale.getCountry gives the ISO code kept for submit, while the button shows the
			// display name in the device language.
			isoCountry = profile.getCountry().getCountry();
		}
		setButtonData(R.id.textRelationship, R.drawable.icon_relationship_d,
				R.id.labelRelationship,
				getApiText(R.array.api_profile_in_relationship,
						profile.getRelationship()));
		setButtonData(R.id.textLookingFor, R.drawable.icon_looking_for_d,
				R.id.labelLookingFor, getApiText(
						R.array.api_profile_looking_for, profile.getLookingFor()));
		setEditTextData(R.id.textStatusUpdate, R.drawable.icon_about_d,
				R.id.labelStatusUpdate, profile.getStatusUpdate());

		// Worked example for 175 cm: 175 / 30.48 = 5.74 gives 5 ft; 175 / 2.54 = 68.90, minus 60
		// gives 8 in after truncation, so the button reads 5' 8" (175 followed by the CM string).
		textHeightValue = profile.getHeight();
		if (textHeightValue > 0) {
			int c = textHeightValue;
			int ft = (int) (c / 30.48);
			int in = (int) ((c / 2.54) - (ft * 12));
			String h = ft + "' " + in + "\"" + " (" + c + getString(R.string.CM)
					+ ")";
			setButtonData(R.id.textHeight, R.drawable.icon_height_d,
					R.id.labelHeight, h);
		}
		setButtonData(R.id.textBodyType, R.drawable.icon_body_d, R.id.labelBodyType,
				getApiText(R.array.api_profile_body_type, profile.getBodyType()));
		setButtonData(R.id.textSmoking, R.drawable.icon_smoking_d,
				R.id.labelSmoking,
				getApiText(R.array.api_profile_smoking, profile.getSmoking()));
		setButtonData(R.id.textDrinking, R.drawable.icon_drinking_d,
				R.id.labelDrinking,
				getApiText(R.array.api_profile_drinking, profile.getDrinking()));
		setButtonData(R.id.textReligion, R.drawable.icon_religion_d,
				R.id.labelReligion,
				getApiText(R.array.api_profile_religion, profile.getReligion()));
		setButtonData(R.id.textZodiac, R.drawable.icon_zodiac_d, R.id.labelZodiac,
				getApiText(R.array.api_profile_zodian_sign,
						profile.getZodiacSign()));
		setButtonData(R.id.textBloodType, R.drawable.icon_blood_type_d,
				R.id.labelBloodType,
				getApiText(R.array.api_profile_blood_type, profile.getBloodType()));
		setButtonData(R.id.textEducation, R.drawable.icon_education_d,
				R.id.labelEducation,
				getApiText(R.array.api_profile_education, profile.getEducation()));
		setButtonData(R.id.textJob, R.drawable.icon_job_d, R.id.labelJob,
				getApiText(R.array.api_profile_job, profile.getJob()));
		setButtonData(R.id.textAnnualIncome, R.drawable.icon_income_d,
				R.id.labelAnnualIncome,
				getApiText(R.array.api_profile_annual_income,
						profile.getAnnualIncome()));

		DisplayImageOptions avatarOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_stripe_bg);
		DisplayImageOptions coverOptions = DisplayImageHelper.getSample(this, R.drawable.settings_top_bg);
		// A profile without a cover or avatar URL keeps the placeholder from the layout, and the
		// bitmap field stays null.
		if (!empty(profile.getCoverImageUrl())) {
			imageLoader.displayImage(profile.getCoverImageUrl(),
					topCover, coverOptions);
			// The lookup finds a bitmap only if the image is already in the loader's memory cache;
			// otherwise the field stays null, because displayImage may finish later.
			List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(profile.getCoverImageUrl(), imageLoader.getMemoryCache());
			coverImage = cached.isEmpty() ? null : cached.get(0);
		}
		if (!empty(profile.getProfileImageUrl())) {
			imageLoader.displayImage(profile.getProfileImageUrl(),
					avatarImage, avatarOptions);
			List<Bitmap> cached = MemoryCacheUtil.findCachedBitmapsForImageUri(profile.getProfileImageUrl(), imageLoader.getMemoryCache());
			profileImage = cached.isEmpty() ? null : cached.get(0);
			// kept to detect whether the avatar was changed before submitting
			imgProfileCheck = profileImage;
		}
		// checkRequiredData here sets the submit button's look from the loaded values.
		dismissLoading();
		checkRequiredData();
	}

	@Override
	public void onButtonClick(View v) {
		// Clicks on ids not matched below fall through to MainActivity.onButtonClick.
		Log.i(TAG, "onButtonClick");
		switch (v.getId()) {
			case R.id.textPassword:
				APP().nextNotFinish(this,
						new Intent(this, ChangePasswordActivity.class));
				break;
			case R.id.buttonPhoneNoInfo:
				alert(getString(R.string.PHONE_ALERT));
				break;
			case R.id.avatarImageFont:
				// Tapping the avatar and the set-picture button both start the same front-camera
				// photo flow.
				handler.sendEmptyMessage(TAKE_PHOTO);
				break;
			case R.id.buttonSetPicture:
				handler.sendEmptyMessage(TAKE_PHOTO);
				break;
			case R.id.buttonSetCover:
				handler.sendEmptyMessage(TAKE_COVER);
				break;
			case R.id.textGender:
				showSelectDialog(R.string.GENDER, R.array.api_profile_gender,
						R.drawable.icon_gender_d, R.id.labelGender, v);
				break;

			case R.id.textDOB:
				// Worked example: "07/03/1990" gives d=7, m=3, y=1990. Empty text, a wrong part
				// count or a bad number leaves the remaining parts at 0; the exception is
				// swallowed so the dialog still opens.
				String date = textDOB.getText().toString();

				int d = 0, m = 0, y = 0;
				if (!empty(date)) {
					try {
						String tmp[] = date.split("/");
						if (tmp.length == 3) {
							d = Integer.parseInt(tmp[0]);
							m = Integer.parseInt(tmp[1]);
							y = Integer.parseInt(tmp[2]);
						}
					} catch (Exception e) {
					}

				}

				// The callback only switches the DOB label to its active icon, on the UI thread;
				// the dialog itself writes the chosen date into textDOB.
				OnClickCallback callback = new OnClickCallback() {
					@Override
					public void onClick() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.labelDOB)
										.setBackgroundResource(R.drawable.icon_dob_d);
							}
						});

					}
				};
				DialogBulder.showDateDialog(this, textDOB, d, m, y, "dd/MM/yyyy", callback);
				break;
			case R.id.textCity:

				break;
			case R.id.textCountry:
				showCountryDialog(R.string.COUNTRY, R.id.labelCountry,
						R.drawable.icon_location_d);
				break;
			case R.id.textRelationship:
				showSelectDialog(R.string.RELATIONSHIP,
						R.array.api_profile_in_relationship,
						R.drawable.icon_relationship_d, R.id.labelRelationship, v);
				break;
			case R.id.textLookingFor:
				showSelectDialog(R.string.LOOKINGFOR,
						R.array.api_profile_looking_for,
						R.drawable.icon_looking_for_d, R.id.labelLookingFor, v);
				break;
			case R.id.buttonBack:
				handler.sendEmptyMessage(BACK_PAGE);
				break;
			case R.id.textHeight:
				showInputHeightDialog();
				break;
			case R.id.textBodyType:
				showSelectDialog(R.string.BODYTYPE, R.array.api_profile_body_type,
						R.drawable.icon_body_d, R.id.labelBodyType, v);
				break;
			case R.id.textSmoking:
				showSelectDialog(R.string.SMOKING, R.array.api_profile_smoking,
						R.drawable.icon_smoking_d, R.id.labelSmoking, v);
				break;
			case R.id.textDrinking:
				showSelectDialog(R.string.DRINKING, R.array.api_profile_drinking,
						R.drawable.icon_drinking_d, R.id.labelDrinking, v);
				break;
			case R.id.textReligion:
				showSelectDialog(R.string.RELIGION, R.array.api_profile_religion,
						R.drawable.icon_religion_d, R.id.labelReligion, v);
				break;
			case R.id.textZodiac:
				showSelectDialog(R.string.ZODIACSIGN,
						R.array.api_profile_zodian_sign,
						R.drawable.icon_zodiac_d, R.id.labelZodiac, v);
				break;
			case R.id.textBloodType:
				showSelectDialog(R.string.BLOOD_TYPE,
						R.array.api_profile_blood_type,
						R.drawable.icon_blood_type_d, R.id.labelBloodType, v);
				break;
			case R.id.textEducation:
				showSelectDialog(R.string.EDUCATION, R.array.api_profile_education,
						R.drawable.icon_education_d, R.id.labelEducation, v);
				break;
			case R.id.textJob:
				showSelectDialog(R.string.JOB, R.array.api_profile_job,
						R.drawable.icon_job_d, R.id.labelJob, v);
				break;
			case R.id.textAnnualIncome:
				showSelectDialog(R.string.ANNUAL_INCOME,
						R.array.api_profile_annual_income,
						R.drawable.icon_income_d, R.id.labelAnnualIncome, v);
				break;
			case R.id.buttonSubmit:
				// The button's look already shows validity; the tap is ignored unless the check
				// passes, and checkPresence runs the check again.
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
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult = " + requestCode + ";" + resultCode + ";" + data);
		if (resultCode == RESULT_OK && data != null) {
			Log.i(TAG, "onActivityResult = " + requestCode);
			try {
				switch (requestCode) {
					case TAKE_PHOTO:
						// The full bitmap is kept for upload, while only a circular copy is shown;
						// checkRequiredData re-runs afterwards.
						profileImage = ImageUtils.fileToBitmap(this,
								data.getData());
						Bitmap thumb = ImageUtils.toCircle(profileImage);
						avatarImage.setImageBitmap(thumb);
						checkRequiredData();
						break;
					case TAKE_COVER:
						coverImage = ImageUtils.fileToBitmap(this,
								data.getData());
						// The cover preview is scaled to cover_width pixels, but the full bitmap
						// is what gets uploaded.
						thumb = ImageUtils.scaleImage(coverImage, cover_width);
						topCover.setImageBitmap(thumb);
						break;
					case PICK_FROM_FILE:
						mImageUri = data.getData();
						if (mImageUri != null) {
							handler.sendEmptyMessage(SELECT_PHOTO);
						}
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}
	}

	/**
	 * Once true, it stays true for the life of this activity, so later submits go straight to
	 * building the request.
	 */
	boolean	skipFB	= false;

	/**
	 * Runs in two passes when Facebook is logged in: the first only fetches the Facebook id and
	 * token, then re-posts SUBMIT_DATA, and the second builds and sends the form.
	 */
	private void submitData() {
		showLoading(getString(R.string.UPDATING));
		// when logged in to Facebook, fetch the Facebook id and token first, then submit again
		if (!skipFB
				&& APP().getFacebookServices().isLogedIn()) {
			APP().getFacebookServices().getUserInfo(
					new SocialNetworkInf.LoginCallback() {

						@Override
						public void onError() {
							onFail();
						}

						@Override
						public void onCompleted(GraphUser user,
								String token, Response response) {
							if (user != null
									&& !empty(user.getId())) {
								facebookId = user.getId();
								facebookToken = token;
							}
							// Success also ends in onFail, so every outcome of the lookup (error,
							// cancel, completion) sets skipFB and re-posts SUBMIT_DATA.
							onFail();
						}

						@Override
						public void onCancel() {
							onFail();
						}

						@Override
						public void onFail() {
							skipFB = true;
							handler.sendEmptyMessage(SUBMIT_DATA);
						}
					});
		} else {
			// Pick-list buttons hold display text at this point; the getApiData calls below turn
			// that text into index strings.
			String userName = textUsername.getText().toString();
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
			// An unset height is sent as "0".
			String height = "" + textHeightValue;
			String bodyType = textBodyType.getText().toString();
			String smoking = textSmoking.getText().toString();
			String drinking = textDrinking.getText().toString();
			String religion = textReligion.getText().toString();
			String zodiac = textZodiac.getText().toString();
			String bloodType = textBloodType.getText().toString();
			String education = textEducation.getText().toString();
			String job = textJob.getText().toString();
			String annualIncome = textAnnualIncome.getText().toString();
			// getApiData maps the shown label to its array position as a string: the third real
			// entry (index 3) gives "3". A label with no match, such as an empty button, gives "".
			gender = getApiData(R.array.api_profile_gender,
					gender);
			relationship = getApiData(
					R.array.api_profile_in_relationship,
					relationship);
			lookingFor = getApiData(
					R.array.api_profile_looking_for,
					lookingFor);
			bodyType = getApiData(R.array.api_profile_body_type,
					bodyType);
			smoking = getApiData(R.array.api_profile_smoking,
					smoking);
			drinking = getApiData(R.array.api_profile_drinking,
					drinking);
			religion = getApiData(R.array.api_profile_religion,
					religion);
			zodiac = getApiData(R.array.api_profile_zodian_sign,
					zodiac);
			bloodType = getApiData(
					R.array.api_profile_blood_type, bloodType);
			education = getApiData(
					R.array.api_profile_education,
					education);
			job = getApiData(R.array.api_profile_job, job);
			annualIncome = getApiData(
					R.array.api_profile_annual_income,
					annualIncome);
			if (!empty(name, email, phone, gender, lookingFor, DOB, height)) {
				// birthdate is sent as seconds since the epoch
				if (DOB != null) {
					String tmp = DOB;
					DOB = "0";
					try {
						long t = sdf.parse(tmp).getTime();
						DOB = (t / 1000) + "";
					} catch (Exception e) {
					}
				}

				List<MultipartParam> params = new ArrayList<MultipartParam>();

				params.add(new MultipartParam("user_display_name", userName));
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
				params.add(new MultipartParam("user_height", height));
				params.add(new MultipartParam("user_body_type", bodyType));
				params.add(new MultipartParam("user_smoking", smoking));
				params.add(new MultipartParam("user_drinking", drinking));
				params.add(new MultipartParam("user_religion", religion));
				params.add(new MultipartParam("user_zodiac_sign", zodiac));
				params.add(new MultipartParam("user_blood_type", bloodType));
				params.add(new MultipartParam("user_education", education));
				params.add(new MultipartParam("user_job", job));
				params.add(new MultipartParam("user_annual_income", annualIncome));

				// The device UUID goes with every update, and the Facebook pair only when the
				// first pass found both values.
				params.add(new MultipartParam("user_device_uuid",
						Utils.getDeviceUUID(UpdateProfileActivity.this)));

				if (!empty(facebookId, facebookToken)) {
					params.add(new MultipartParam("user_facebook_id",
							facebookId));
					params.add(new MultipartParam("user_facebook_token",
							facebookToken));
				}

				byte[] img_new;
				byte[] img_old;
				// Both bitmaps are encoded as JPEG only to compare their byte lengths; a null
				// bitmap's result is treated as no previous image by the condition below.
				img_new = ImageUtils.getByte(profileImage, Bitmap.CompressFormat.JPEG);
				img_old = ImageUtils.getByte(imgProfileCheck, Bitmap.CompressFormat.JPEG);
				// The avatar is uploaded when no previous one was cached, or when the byte lengths
				// of the two JPEG encodings differ. A changed image that encodes to the same length
				// is not sent.
				if (profileImage != null && img_new != null && (img_old == null || img_old.length != img_new.length)) {
					params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(profileImage, Bitmap.CompressFormat.JPEG)));
				}

				if (coverImage != null) {
					params.add(new MultipartParam("user_image_cover", ImageUtils.getByte(coverImage, Bitmap.CompressFormat.JPEG)));
				}
				// On success the returned profile replaces the stored one and the cached viewed
				// profile is cleared. BACK_PAGE, 300 ms later, dismisses the loading indicator and
				// caches the new profile again.
				ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(
						this) {

					@Override
					public void onComplete(UserProfile result) {
						Log.i(TAG, "submitData :" + result);
						APP().setMyProfile(result);
						isSubmit = true;
						APP().clearTempCache("CURRENT_VIEW_PROFILE");
						handler.sendEmptyMessageDelayed(BACK_PAGE, 300);
					}
				};
				APP().getServices().updateProfile(params, callback);
			}
		}
	}

	/**
	 * Gatekeeper for the submit flow: it re-validates the form, then asks the server whether the
	 * e-mail is free before allowing SUBMIT_DATA.
	 */
	private void checkPresence() {
		if (checkRequiredData()) {

			String email = textEmail.getText().toString();
			// only check the e-mail with the server when it was changed
			if (!email.equals(APP().getMyProfile().getEmail())) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("user_email", email);
				params.put("user_device_uuid", Utils.getDeviceUUID(UpdateProfileActivity.this));
				params.put("is_sign_up_with_facebook", "0");

				ServicesCallback<CheckPresence> callback = new ServicesCallback<CheckPresence>(
						this) {

					@Override
					public void onComplete(CheckPresence result) {
						// A taken e-mail ends the flow with an alert and nothing is submitted.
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
	 * Every call first resets the submit button to its inactive background, then switches it to
	 * active only if all checks pass; so it is both a validator and a UI update. The required
	 * fields are username, a well-formed e-mail, name, phone, gender, looking-for and date of
	 * birth.
	 */
	protected boolean checkRequiredData() {
		boolean isValid = false;
		buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post_a);
		if (!empty(textUsername.getText().toString())
				&& !empty(textEmail.getText().toString())
				&& Utils.isEmail(textEmail.getText().toString())
				&& !empty(textName.getText().toString())
				&& !empty(textPhone.getText().toString())
				&& !empty(textGender.getText().toString())
				&& !empty(textLookingFor.getText().toString())
				&& !empty(textDOB.getText().toString())) {
			buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post);
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Attaches two listeners: after each text change the label shows the active background when
	 * the text is non-empty and the inactive one when it is empty; losing focus re-runs the
	 * required-field check too.
	 */
	protected void initOnFocusListener(EditTextPlus view,
			final int labelId,
			final int labelActiveBgId,
			final int labelUnActiveBgId) {
		view.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !empty(s.toString())) {
					findViewById(labelId).setBackgroundResource(
							labelActiveBgId);
				} else {
					findViewById(labelId).setBackgroundResource(
							labelUnActiveBgId);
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
	 * Entry 0 of the array is left out, which matches getApiText and getApiData treating position
	 * 0 as "not set". Each item uses its text as both id and title, and the chosen text is written
	 * into the tapped button v, which submitData later maps back to an index.
	 */
	protected void showSelectDialog(int titleId,
			int arrayId,
			final int labelActiveBgId,
			final int labelId,
			final View v) {
		String[] tmp = getResources().getStringArray(arrayId);
		PopupMenu<String> menu = new PopupMenu<String>(this);
		// index 0 of the array is skipped
		for (int i = 1; i < tmp.length; i++) {
			String s = tmp[i];
			menu.add(s, s);
		}
		menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {

			@Override
			public void onItemSelected(final MenuItem<String> item) {
				// runOnUiThread runs the block at once when already on the main thread and posts
				// it otherwise.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((ButtonPlus) v).setText(item.getItemId());
						findViewById(labelId).setBackgroundResource(
								labelActiveBgId);
						checkRequiredData();
					}
				});
			}
		});
		menu.setHeaderTitle(getString(titleId));
		menu.show();
		// Any open soft keyboard is hidden so it doesn't cover the menu.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(textUsername.getWindowToken(), 0);
		}
	}

	/**
	 * Builds one item per ISO country from Locale, with the two-letter code as the id and the
	 * device-language name as the title, and sorts the item list by title ignoring case. Choosing
	 * an item stores the code in isoCountry for submit and shows the name on the button.
	 */
	protected void showCountryDialog(int titleId,
			final int labelId,
			final int labelActiveBgId) {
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
						isoCountry = item.getItemId();
						textCountry.setText(item.getTitle());
						findViewById(labelId).setBackgroundResource(
								labelActiveBgId);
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
	 * The dialog opens in centimetre mode with the inches column hidden and a range of 110 to 250.
	 * NumberPicker clamps setValue to that range, so a stored height of 100 would show as 110. A
	 * height not set yet starts at 150.
	 */
	private void showInputHeightDialog() {
		final Dialog dialog = DialogBulder.create(this,
				R.layout.profile_height_dialog);
		final NumberPicker numberCM, numberIn;
		numberCM = (NumberPicker) dialog.findViewById(R.id.numberCM);
		numberIn = (NumberPicker) dialog.findViewById(R.id.numberIn);
		final TextViewPlus textTextCM = (TextViewPlus) dialog
				.findViewById(R.id.textTextCM);
		final View layoutIn = dialog.findViewById(R.id.layoutIn);
		final CheckBox checkBoxCm = (CheckBox) dialog
				.findViewById(R.id.checkBoxCm);
		final CheckBox checkBoxFt = (CheckBox) dialog
				.findViewById(R.id.checkBoxFt);
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		layoutIn.setVisibility(View.GONE);
		numberCM.setMinValue(110);
		numberCM.setMaxValue(250);
		numberIn.setMinValue(0);
		numberIn.setMaxValue(12);
		if (textHeightValue > 0) {
			numberCM.setValue(textHeightValue);
		} else {
			numberCM.setValue(150);
		}
		// numberCM holds centimetres in cm mode and feet in ft mode
		checkBoxCm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Converts feet and inches back to whole centimetres, e.g. 5 ft 9 in = 69 in,
					// times 2.54 = 175.26, giving 175. The range is reset before setValue because
					// the picker clamps to its current range of 3 to 8.
					int ft = numberCM.getValue();
					int in = numberIn.getValue();

					double n = (ft * 12) + in;
					int cm = (int) (n * 2.54);

					numberCM.setMinValue(110);
					numberCM.setMaxValue(250);
					numberCM.setValue(cm);

					numberIn.setMinValue(0);

					// Each checkbox unchecks the other, which fires the other listener with
					// isChecked false, and that does nothing.
					checkBoxFt.setChecked(false);
					textTextCM.setText(getString(R.string.CM));
					layoutIn.setVisibility(View.GONE);
				}
			}
		});

		checkBoxFt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Example: 180 cm gives 180 / 30.48 = 5.9, so 5 ft, and 180 / 2.54 = 70.87
					// minus 60, so 10 in. The 3 to 8 range is set before setValue(ft), or a value
					// like 5 would be clamped up to 110.
					int cm = numberCM.getValue();
					int ft = (int) (cm / 30.48);
					int in = (int) ((cm / 2.54) - (ft * 12));

					numberCM.setMinValue(3);
					numberCM.setMaxValue(8);
					numberIn.setMinValue(0);
					numberCM.setValue(ft);
					numberIn.setValue(in);
					checkBoxCm.setChecked(false);
					textTextCM.setText(getString(R.string.FT));
					layoutIn.setVisibility(View.VISIBLE);
				}
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Values are read from whichever mode box is checked; if neither is checked, both
				// stay 0 and the failure alert below is shown.
				int cm = 0, ft = 0, in = 0;
				if (checkBoxCm.isChecked()) {
					cm = numberCM.getValue();

				} else if (checkBoxFt.isChecked()) {
					ft = numberCM.getValue();
					in = numberIn.getValue();
				}
				boolean isSet = false;
				Log.i(TAG, "cm = " + cm);
				Log.i(TAG, "in = " + in);
				if (cm > 0) {
					double a = cm;
					int feet = (int) ((a) / 30.48);
					int inches = (int) (((a) / 2.54) - (feet * 12));
					// Only heights strictly between 80 and 230 cm are stored. For example, 240
					// from the cm picker is rejected, and 8 ft 0 in = 243.84 cm is rejected on the
					// feet path.
					if (a > 80 && a < 230) {
						final int shownInches = inches;
						final int shownFeet = feet;
						final int shownCm = cm;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								textHeight.setText(shownFeet + "' " + shownInches + "\"" + " (" + shownCm
										+ getString(R.string.CM) + ")");
								findViewById(R.id.labelHeight)
										.setBackgroundResource(
												R.drawable.icon_height_d);
								checkRequiredData();
							}
						});
						isSet = true;
						textHeightValue = cm;
						checkRequiredData();
					}
				} else if (ft > 0) {
					// Feet and inches are converted to truncated centimetres, e.g. 6 ft 2 in = 74
					// in = 187.96 gives 187 stored, and the label shows the feet and inches as
					// picked.
					double n = (ft * 12) + in;
					int a = (int) (n * 2.54);
					if (a > 80 && a < 230) {
						final int shownInches = in;
						final int shownFeet = ft;
						final int shownCm = a;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								textHeight.setText(shownFeet + "' " + shownInches + "\""
										+ " (" + shownCm + getString(R.string.CM)
										+ ")");
								findViewById(R.id.labelHeight)
										.setBackgroundResource(
												R.drawable.icon_height_d);
								checkRequiredData();
							}
						});
						isSet = true;
						textHeightValue = a;
						checkRequiredData();
					}
				}
				// The alert is posted 500 ms later, so it appears after the dialog has been
				// dismissed below.
				if (!isSet) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							alert(getString(R.string.fail));
						}
					}, 500);
				}
				imm.hideSoftInputFromWindow(numberCM.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Finds the entry matching checkData ignoring case, from index 1 on, and returns the array's
	 * own spelling, or null if none matches.
	 */
	protected String checkApiData(int apiArray, String checkData) {
		String ret = null;
		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++) {
			if (tmp[i].equalsIgnoreCase(checkData)) {
				ret = tmp[i];
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the 1-based array position of the first case-insensitive match as a string, or ""
	 * when nothing matches; index 0 is never returned.
	 */
	protected String getApiData(int apiArray, String checkData) {
		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++) {
			if (tmp[i].equalsIgnoreCase(checkData)) {
				return i + "";
			}
		}
		return "";
	}

	/**
	 * Reverse of getApiData: index 0 means not set, and both it and an index at or past the array
	 * length give null.
	 */
	protected String getApiText(int apiArray, int index) {
		String ret = null;
		if (index != 0) {
			String[] tmp = getResources().getStringArray(apiArray);
			if (index < tmp.length) {
				ret = tmp[index];
			}
		}
		return ret;
	}

	/**
	 * Empty data leaves both the field and its label as they were. A failure, such as an id that
	 * isn't an EditTextPlus, is logged together with the data and not rethrown.
	 */
	protected void setEditTextData(int fieldId,
			int labelBgId,
			int labelId,
			String data) {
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
	 * Same as setEditTextData for pick-list buttons, without the catch.
	 */
	protected void setButtonData(int fieldId,
			int labelBgId,
			int labelId,
			String data) {
		if (!empty(data)) {
			((ButtonPlus) findViewById(fieldId)).setText(data);
			findViewById(labelId).setBackgroundResource(labelBgId);
		}
	}

	protected String getPhoneNo() {
		// Returns "" only when the telephony service is unavailable; otherwise it returns whatever
		// getLine1Number gives, which can itself be null or empty.
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr != null ? tMgr.getLine1Number() : "";
	}

	/**
	 * Names this screen for the base class's tracking hook.
	 */
	@Override
	protected String trackerCategory() {
		return "Update profile";
	}

	/**
	 * Uses the last known GPS fix and falls back to the network provider's last fix when GPS has
	 * none; only the latitude is returned, as a decimal string.
	 */
	private String getLatitude() {
		// Get the location manager
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		return String.valueOf(latitude);
	}

	/**
	 * Same provider fallback as getLatitude, returning only the longitude as a decimal string.
	 */
	private String getLongitude() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		return String.valueOf(longitude);
	}

}
