/*
 * Runs the sign-up screen. It takes a user through an email form or through Facebook into account
 * creation, and falls back to sign-in when the server answers a presence check with "103". Almost
 * every step is queued as a message on one Handler, so server and Facebook callbacks post a code
 * instead of calling the next step, and handleMessage dispatches it. Activity fields carry state
 * between steps: form values, the Facebook user and token, authenCount, fbPermission,
 * facebookAlbumsId and the geocoded city and country. The Facebook path writes profile values into
 * the app's DB store, and signupFace reads them back from there to build the multipart sign-up
 * request.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.helper.ParamsHelper;
import com.dalviza.avalable.location.LocationServices;
import com.dalviza.avalable.model.CheckPresence;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.JSONUtils;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.social.FacebookServices;
import com.dalviza.avalable.social.SocialNetworkInf;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.SettingWebViewActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.EditTextPlus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity
{
	private final String TAG = "CreateAccountActivity"; 
	/**
	 * Codes for msg.what in the handler built by initHandler; each value is distinct, so one
	 * switch can route every stage of both flows.
	 */
	private final int CREATE_NEXT = 1;
	private final int JOIN_FACEBOOK = 2;
	private final int ERROR_USERNAME = 3;
	private final int ERROR_EMAIL = 4;
	private final int ERROR_USERNAME_EMAIL = 5;
	private final int ERROR_FACEBOOK_ID = 6;
	private final int ERROR_FACEBOOK_ID_EMAIL = 7;
	private final int ERROR_ON_FACEBOOK = 8;
	private final int SING_UP = 9;
	private final int SING_UP_WITH_FACEBOOK = 10;
	private final int GET_FACEBOOK_ALBUMS = 11;
	private final int GET_FACEBOOK_ALBUMS_LIST = 12;
	private final int GOTO_MATCH_TEST = 13;
	private final int GET_LOCATION = 14;
	private final int SET_LOCATION = 15;
	final int LOG_IN_WITH_FACEBOOK = 16;
	final int LOG_IN = 17;
	final int CHECK_EMAIL_SIGNUP = 18;

	String displayName;
	String email;
	String password;
	String phoneNo;
	String facebookId, facebookToken;

	GraphUser facebookUser;
	FacebookServices facebookServices;

	/**
	 * Counts Facebook authorize calls since the join button was last pressed; reLogin stops
	 * retrying once it reaches 5.
	 */
	int authenCount;
	private boolean canSignUp = true;

	private EditTextPlus textUsername, textEmail, textPassword, textPhone;

	InputMethodManager imm;
	String uuid;
	Dialog alert1;

	String name, birthDate, relationship, gender, interested, religion;
	// User Location
	private Address address;
	Handler handler;
	Map<String, String> loginParams;
	private String city;
	private String isoCountry;

	/**
	 * Permission set passed to authorize in joinWithFacebook; starts as the read set, is switched
	 * to the basic set after a login error and stays there for later retries.
	 */
	int fbPermission = R.array.facebook_read_permissions;
	/**
	 * Album id returned by getFacebookAlbums and consumed by getFacebookAlbumsList on the next
	 * message.
	 */
	String facebookAlbumsId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);

		facebookServices = APP().getFacebookServices();

		textUsername = (EditTextPlus) findViewById(R.id.textUsername);
		textEmail = (EditTextPlus) findViewById(R.id.textEmail);
		textPassword = (EditTextPlus) findViewById(R.id.textPassword);
		textPhone = (EditTextPlus) findViewById(R.id.textPhone);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		uuid = tManager.getDeviceId();
		// Clears every DB key at start so values left by an earlier run, such as
		// user_facebook_images or user_image_cover read in signupFace, cannot carry into this
		// sign-up.
		APP().clearAllDBKey();

		// Prefills the phone field with the number the telephony service reports; an empty result
		// leaves the field untouched.
		String phoneNo = tManager.getLine1Number();
		if (!empty(phoneNo))
		{
			textPhone.setText(phoneNo);
		}

		// Focusing a field hides its error icon, so a marker from the last validation or presence
		// check disappears once the user starts correcting it.
		textUsername.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					clearError(R.id.imageUsernameError);
				}
			}
		});

		textEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					clearError(R.id.imageEmailError);
				}
			}
		});
		// The handler must exist before the first message is sent; the location lookup starts at
		// once so city and country can be known before signupFace needs them.
		initHandler();
		handler.sendEmptyMessage(GET_LOCATION);
	}

	private void initHandler()
	{
		// Constructed on the main thread in onCreate, so the Handler binds to the main looper and
		// every step below runs on the UI thread, including steps posted from network or Facebook
		// callbacks.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case CREATE_NEXT:
					createNext();
					break;
				case JOIN_FACEBOOK:
					joinWithFacebook();
					break;
				case ERROR_USERNAME:
					showError(R.id.imageUsernameError);
					break;
				case ERROR_EMAIL:
					showError(R.id.imageEmailError);
					alert(getString(R.string.fail), getString(R.string.fail_email_already));
					break;
				case ERROR_USERNAME_EMAIL:
					showError(R.id.imageUsernameError);
					showError(R.id.imageEmailError);
					alert(getString(R.string.fail), getString(R.string.fail_username_and_email_already));
					break;
				case ERROR_FACEBOOK_ID:
					alert(getString(R.string.fail), getString(R.string.fail_facebook_already));
					break;
				case ERROR_FACEBOOK_ID_EMAIL:
					showError(R.id.imageEmailError);
					alert(getString(R.string.fail), getString(R.string.fail_facebook_email_already));
					break;
				case SING_UP:
					singUp();
					break;
				case SING_UP_WITH_FACEBOOK:
					signUpWithFacebook();
					break;
				case GET_FACEBOOK_ALBUMS:
					getFacebookAlbums();
					break;
				case GET_FACEBOOK_ALBUMS_LIST:
					getFacebookAlbumsList();
					break;
				case GOTO_MATCH_TEST:
					APP().nextNotBack(CreateAccountActivity.this, new Intent(CreateAccountActivity.this, MatchTestActivity.class));
					break;
				case GET_LOCATION:
					getLocation();
					break;
				case SET_LOCATION:
					setLocation();
					break;
				case LOG_IN_WITH_FACEBOOK:
					loginWithFacebook();
					break;
				case LOG_IN:
					login();
					break;
				// The email and password travel in the message bundle filled by createNext and are
				// passed on as arguments.
				case CHECK_EMAIL_SIGNUP:
					String e = msg.getData().getString("email");
					String p = msg.getData().getString("password");
					checkEmailBeforSignUp(e,p);
					break;
				}
			}
		};
	}

	@Override
	public void onButtonClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonJoinWithFacebook:
			// Resets the retry budget so each press of the join button allows up to 5 authorize
			// attempts again.
			authenCount = 0;
			handler.sendEmptyMessage(JOIN_FACEBOOK);
			break;
		case R.id.buttonPhoneNoInfo:
			alert(getString(R.string.PHONE_ALERT));
			break;
		case R.id.buttonNext:
			handler.sendEmptyMessage(CREATE_NEXT);
			break;
		case R.id.buttonTerms:
			openWebView(getString(R.string.TERMS_OF_SERVICE), getString(R.string.avalable_terms));
			break;
		case R.id.buttonPrivacy:
			openWebView(getString(R.string.PRIVACY_POLICY), getString(R.string.avalable_privacy));
			break;
		}
	}

	private void openWebView(String title, String url)
	{
		Intent web = new Intent(this, SettingWebViewActivity.class);
		web.putExtra("title", title);
		web.putExtra("url", url);
		APP().nextNotFinish(this, web);
	}

	private void createNext()
	{
		// All values are trimmed and the email is lowercased before the checks and the request.
		displayName = textUsername.getText().toString().trim();
		email = textEmail.getText().toString().toLowerCase().trim();
		password = textPassword.getText().toString().trim();
		phoneNo = textPhone.getText().toString().trim();

		View usernameError = findViewById(R.id.imageUsernameError);
		View emailError = findViewById(R.id.imageEmailError);
		View passwordError = findViewById(R.id.imagePasswordError);
		usernameError.setVisibility(View.GONE);
		emailError.setVisibility(View.GONE);
		passwordError.setVisibility(View.GONE);
		// Every check runs even after one fails, so all invalid fields get their icons and toasts
		// at once; the phone number is not validated.
		boolean isNext = true;
		// Usernames shorter than 4 characters after trimming are rejected, e.g. " abc " fails and
		// "abcd" passes.
		if (empty(displayName) || displayName.length() < 4)
		{
			usernameError.setVisibility(View.VISIBLE);
			showToast(getString(R.string.fail_username_invalid));
			isNext = false;
		}

		if (empty(email) || !Utils.isEmail(email))
		{
			emailError.setVisibility(View.VISIBLE);
			showToast(getString(R.string.fail_email_invalid));
			isNext = false;
		}

		if (empty(password))
		{
			passwordError.setVisibility(View.VISIBLE);
			showToast(getString(R.string.fail_password_invalid));
			isNext = false;
		}

		if (isNext)
		{
			// The values go through the handler rather than a direct call, keeping the server
			// check on the same message queue as the other steps.
			Message msg = handler.obtainMessage(CHECK_EMAIL_SIGNUP);
			msg.getData().putString("email", email);
			msg.getData().putString("password",password);
			handler.sendMessage(msg);
		}

	}

	private void singUp()
	{
		showLoading();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_display_name", displayName);
		params.put("user_email", email);
		params.put("user_password", password);
		params.put("user_phone_no", phoneNo);
		params.put("user_device_uuid", uuid);
		ParamsHelper.getHelper(APP()).getUserCountryParams(params);

		// user_password is read back from this temp cache by signupFace when a Facebook sign-up is
		// sent.
		APP().setTempCache("user_display_name", displayName);
		APP().setTempCache("user_email", email);
		APP().setTempCache("user_password", password);
		APP().setTempCache("user_phone_no", phoneNo);
		APP().setTempCache("user_device_uuid", uuid);
		APP().setDBString("user_email", email);

		gotoCreateProfile();
	}

	private void signUpWithFacebook()
	{
		// Writes the Facebook profile into the DB store because signupFace reads every value back
		// from there rather than from these fields; facebookUser must already be set, as it is
		// when the album steps that post SING_UP_WITH_FACEBOOK run.
		APP().setDBString("CreateProfile_Action", "createFB");
		APP().setDBString("user_full_name", name);
		APP().setDBString("user_birthdate", birthDate);
		APP().setDBString("user_relationship", relationship);
		APP().setDBString("user_gender", gender);
		APP().setDBString("user_looking_for", interested);
		APP().setDBString("user_religion", religion);
		APP().setDBString("user_email", email);
		APP().setDBString("user_facebook_id", facebookUser.getId());
		APP().setDBString("user_facebook_token", facebookToken);
		
		// Location Update
		APP().getLocationServices().updateLocation();		
		// for get profile Image
		getImageProfile();
	}

	/**
	 * Fetches the profile photo; success stores its local path as user_image_profile, and both
	 * success and failure continue to signupFace, so a missing photo never stops sign-up.
	 */
	private void getImageProfile()
	{
		SocialNetworkInf.GetImageProfile callback = new SocialNetworkInf.GetImageProfile()
		{

			@Override
			public void onFail(String msg)
			{
				signupFace();
			}

			@Override
			public void onCompleted(String profilePhotoLocalPath)
			{
				APP().setDBString("user_image_profile", profilePhotoLocalPath);
				signupFace();
			}
		};
		facebookServices.getImageProfileUser(facebookUser.getId(), callback);
	}

	/**
	 * Starts PubnubService, then opens CreateProfileActivity through APP().nextNotBack.
	 */
	protected void gotoCreateProfile()
	{
		Intent serviceIntent = new Intent(this, PubnubService.class);
		startService(serviceIntent);
		Intent intent = new Intent(this, CreateProfileActivity.class);
		APP().nextNotBack(this, intent);
	}

	/**
	 * Asks the server whether the email or Facebook id is already taken. When both are non-empty
	 * the Facebook block runs second, so is_sign_up_with_facebook ends as "1" with user_platform
	 * "2"; with only an email it stays "0".
	 */
	private void checkFacebookPresence(String email, String facebookId)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (!empty(email))
		{
			params.put("user_email", email);
			params.put("is_sign_up_with_facebook", "0");
		}
		if (!empty(facebookId))
		{
			params.put("user_facebook_id", facebookId);
			params.put("is_sign_up_with_facebook", "1");
			params.put("user_platform", "2");
		}

		ServicesCallback<CheckPresence> callback = new ServicesCallback<CheckPresence>(this)
		{

			@Override
			public void onFail(String msg)
			{
				// A "103" reply switches to Facebook sign-in after 400 ms instead of an alert; any
				// other failure shows the message, or a fixed text when it is empty.
				if (msg.equals("103"))
				{
					handler.sendEmptyMessageDelayed(LOG_IN_WITH_FACEBOOK, 400);
				}
				else
				{
					alert(getString(R.string.fail), empty(msg) ? "Error check data!" : msg);
					dismissLoading();
				}
			}

			@Override
			public void onComplete(CheckPresence result)
			{
				// With facebookUser null, username and email presence pick the error and a free
				// pair leads to SING_UP. Otherwise an email clash blocks sign-up, while a free
				// email moves on to album fetching after 500 ms.
				if (facebookUser == null)
				{
					if (result.isUsernamePresence() && result.isEmailPresence())
					{
						handler.sendEmptyMessage(ERROR_USERNAME_EMAIL);
					}
					else if (result.isUsernamePresence())
					{
						handler.sendEmptyMessage(ERROR_USERNAME);
					}
					else if (result.isEmailPresence())
					{
						handler.sendEmptyMessage(ERROR_EMAIL);
					}
					else
					{
						handler.sendEmptyMessage(SING_UP);
					}
				}
				else
				{
					if (result.isFacebookIdPresence() && result.isEmailPresence())
					{
						handler.sendEmptyMessage(ERROR_FACEBOOK_ID_EMAIL);
					}					
					else if (result.isEmailPresence())
					{
						handler.sendEmptyMessage(ERROR_EMAIL);
					}
					else
					{
						handler.sendEmptyMessageDelayed(GET_FACEBOOK_ALBUMS, 500);
					}
				}

			}
		};
		showLoading();
		APP().getServices().checkBeforeSignUp(params, callback);
	}

	/**
	 * Same server check as checkFacebookPresence, always as an email sign-up with the password
	 * included; success goes straight to SING_UP without inspecting which fields are present.
	 */
	private void checkEmailBeforSignUp(String email,String password)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_email", email);
		params.put("user_password", password);
		params.put("is_sign_up_with_facebook", "0");
		params.put("user_platform", "2");
	

		ServicesCallback<CheckPresence> callback = new ServicesCallback<CheckPresence>(this)
		{

			@Override
			public void onFail(String msg)
			{
				// "103" turns the attempt into a plain login after 400 ms, which rereads the email
				// and password fields.
				if (msg.equals("103"))
				{
					handler.sendEmptyMessageDelayed(LOG_IN, 400);
				}
				else
				{
					alert(getString(R.string.fail), empty(msg) ? "Error check data!" : msg);
					dismissLoading();
				}
			}

			@Override
			public void onComplete(CheckPresence result)
			{
				
				handler.sendEmptyMessage(SING_UP);
			}
		};
		showLoading();
		APP().getServices().checkBeforeSignUp(params, callback);
	}
	/**
	 * Signs in with the current form values; each validation failure shows an icon, hides the
	 * loading indicator and returns before any request is made.
	 */
	private void login()
	{
		showLoading();
		String email = textEmail.getText().toString().trim().toLowerCase();
		String password = textPassword.getText().toString().trim();
		// check email
		if (empty(email) || !Utils.isEmail(email))
		{
			showError(R.id.imageUsernameError);
			dismissLoading();
			return;
		}

		// check password
		if (empty(password))
		{
			showError(R.id.imagePasswordError);
			dismissLoading();
			return;
		}

		clearError(R.id.imageUsernameError, R.id.imagePasswordError);

		ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this)
		{
			@Override
			public void onFail(String msg)
			{
				alert(msg);
				dismissLoading();
			}

			@Override
			public void onComplete(UserProfile result)
			{
				// The profile is stored first because gotoTimeline decides the next screen from
				// APP().getMyProfile().
				APP().setMyProfile(result);
				gotoTimeline();
				dismissLoading();
			}
		};
		loginParams = new HashMap<String, String>();
		loginParams.put("user_email", email);
		loginParams.put("user_password", password);
		loginParams.put("user_device_uuid", Utils.getDeviceUUID(CreateAccountActivity.this));
		loginParams.put("is_sign_in_with_facebook", "0");
		loginParams = ParamsHelper.getHelper(APP()).getUserCountryParams(loginParams);
		getServices().signIn(loginParams, callback);
	}

	/**
	 * First step of importing Facebook photos: an album id moves on to GET_FACEBOOK_ALBUMS_LIST,
	 * an error skips the import and goes straight to SING_UP_WITH_FACEBOOK.
	 */
	private void getFacebookAlbums()
	{
		SocialNetworkInf.GetPhotoAlbumsCallback callback = new SocialNetworkInf.GetPhotoAlbumsCallback()
		{
			@Override
			public void onError()
			{
				handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
			}

			@Override
			public void onFail()
			{
				onFail();
			}

			@Override
			public void onCompleted(String albumsId)
			{
				facebookAlbumsId = albumsId;
				handler.sendEmptyMessage(GET_FACEBOOK_ALBUMS_LIST);
			}
		};
		facebookServices.getPhotoAlbumsIdList(callback);
	}

	/**
	 * Downloads photos from the album found in getFacebookAlbums; success stores the profile photo
	 * path and the set of photo paths, and both outcomes continue to SING_UP_WITH_FACEBOOK.
	 */
	private void getFacebookAlbumsList()
	{
		SocialNetworkInf.GetPhotoListCallback callback = new SocialNetworkInf.GetPhotoListCallback()
		{
			@Override
			public void onError()
			{
				handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
			}

			@Override
			public void onCompletedGetPhoto(String profilePhotoLocalPath, Set<String> photoLocalPathList)
			{
				APP().setDBString("user_image_profile", profilePhotoLocalPath);
				APP().setDBStringSet("user_facebook_images", photoLocalPathList);
				handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
			}
		};
		facebookServices.getPhotoAlbumsList(facebookUser.getId(), facebookAlbumsId, callback);
	}

	/**
	 * Runs in up to three passes, each re-posted as JOIN_FACEBOOK: without a session it
	 * authorizes, with a session but no user it fetches user info, and once facebookUser is set it
	 * reads the profile and calls checkFacebookPresence. onCompleted stores the user and token and
	 * posts the next pass after 400 ms.
	 */
	private void joinWithFacebook()
	{
		showLoading();
		SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback()
		{
			@Override
			public void onCompleted(GraphUser user, String token, Response response)
			{
				facebookUser = user;
				facebookToken = token;
				handler.sendEmptyMessageDelayed(JOIN_FACEBOOK, 400);
			}

			@Override
			public void onError()
			{
				Log.i(TAG, "joinWithFacebook-onError");
				reLogin();
			}

			@Override
			public void onCancel()
			{
				dismissLoading();
			}

			@Override
			public void onFail()
			{
				Log.i(TAG, "joinWithFacebook-onFail");
			}

			// While authenCount is below 5, retries with the basic permission set after 2 seconds;
			// at 5 it hides the loading indicator and shows the failure toast. authenCount grows
			// only on authorize calls.
			private void reLogin()
			{
				if (authenCount < 5)
				{
					fbPermission = R.array.facebook_basic_permissions;
					handler.sendEmptyMessageDelayed(JOIN_FACEBOOK, 2000);
				}
				else
				{
					dismissLoading();
					showToast(getString(R.string.fail_login_facebook));
				}
			}
		};

		if (!facebookServices.isLogedIn())
		{
			Log.i(TAG, "joinWithFacebook-authorize");
			authenCount++;
			facebookServices.authorize(this, fbPermission, callback);

		}
		else if (facebookUser == null)
		{
			Log.i(TAG, "joinWithFacebook-getInfo");
			facebookServices.getUserInfo(callback);
		}
		else
		{
			try
			{
				Log.i(TAG, "joinWithFacebook-getData");
				name = facebookUser.getName();
				// Falls back to first plus last name when the full name is empty.
				if (empty(name))
				{
					name = facebookUser.getFirstName() + " " + facebookUser.getLastName();
				}

				JSONUtils JSON = new JSONUtils();
				JSONObject json = facebookUser.getInnerJSONObject();
				Log.i(TAG, "joinWithFacebook-getData=" + json);
				email = JSON.getString(json, "email");
				relationship = JSON.getString(json, "relationship_status");

				// Only the first entry of interested_in is kept; a missing or empty array leaves
				// interested unchanged.
				if (json.has("interested_in"))
				{
					JSONArray interestedArray = json.getJSONArray("interested_in");
					if (interestedArray != null && interestedArray.length() > 0)
					{
						interested = interestedArray.getString(0);
					}
				}
				religion = JSON.getString(json, "religion");

				String birthdayFB = JSON.getString(json, "birthday");
				if (!empty(birthdayFB))
				{
					// Swaps the first two slash-separated parts so signupFace can parse the date
					// as dd/MM/yyyy, e.g. "03/14/1990" becomes "14/03/1990"; a value without
					// exactly three parts leaves birthDate unchanged.
					String[] tmp = birthdayFB.split("/");
					if (tmp.length == 3)
					{
						birthDate = tmp[1] + "/" + tmp[0] + "/" + tmp[2];
					}
				}

				facebookId = facebookUser.getId();
				gender = JSON.getString(json, "gender");
				checkFacebookPresence(email, facebookId);
			}
			catch (JSONException je)
			{
				// A JSONException, such as from reading interested_in, is only logged, so
				// checkFacebookPresence is not called and the loading indicator stays shown.
				Log.e(TAG, je);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is handed to the Facebook service so a pending authorize call can
		// deliver its LoginCallback.
		showLoading();
		APP().getFacebookServices().authorizeCallback(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back goes to WalkthroughActivity, other keys get the default handling, and the method
		// returns false in every case.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			APP().back(this, WalkthroughActivity.class);
			break;
		default:
			super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected String trackerCategory()
	{
		return "Sing up";
	}

	private void showError(int id)
	{
		// A missing view is ignored here, as in clearError.
		View v = findViewById(id);
		if (v != null)
		{
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Accepts any number of view ids; with none it does nothing.
	 */
	private void clearError(int... id)
	{
		for (int i : id)
		{
			View v = findViewById(i);
			if (v != null)
			{
				v.setVisibility(View.GONE);
			}
		}
	}

	//
	// SIGN UP WITH FACEBOOK
	//
	private void signupFace()
	{
		// Matches the day/month/year string built in joinWithFacebook.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		Intent serviceIntent = new Intent(this, PubnubService.class);
		startService(serviceIntent);

		// A profile image that cannot be decoded into a Bitmap is dropped by setting its Uri to
		// null.
		Uri profileUri = Utils.toFilePathToUri(APP().getDBString("user_image_profile"));
		if (profileUri != null)
		{
			Bitmap thumb = ImageUtils.fileToBitmap(this, profileUri);
			if (thumb == null)
			{
				profileUri = null;
			}
			else
			{
				thumb = ImageUtils.toCircle(thumb);
			}
		}
		// The cover Uri likewise becomes null when its file cannot be decoded, and the cover part
		// is then left out of the request.
		Uri coverUri = Utils.toFilePathToUri(APP().getDBString("user_image_cover"));

		if (coverUri != null)
		{
			Bitmap thumb = ImageUtils.fileToBitmap(this, coverUri);
			if (thumb == null)
			{
				coverUri = null;
			}
		}

		// Location fields that setLocation never filled are sent as empty strings.
		String country = "";
		if (isoCountry != null)
		{
			country = isoCountry;
		}
		if (city == null)
		{
			city = "";
		}
		
		String name = APP().getDBString("user_full_name");
		String DOB = APP().getDBString("user_birthdate");
		String relationship = APP().getDBString("user_relationship");
		String gender = APP().getDBString("user_gender");
		String lookingFor = APP().getDBString("user_looking_for");
		String religion = APP().getDBString("user_religion");
		String email = APP().getDBString("user_email");

		// Converts the birthdate to seconds since the epoch: "14/03/1990" parses to local midnight
		// and its millisecond time is divided by 1000. A string that fails to parse is sent as
		// "0"; a null birthdate stays null.
		if (DOB != null)
		{
			String tmp = DOB;
			DOB = "0";
			try
			{
				long t = sdf.parse(tmp).getTime() / 1000;
				DOB = t + "";
			}
			catch (Exception e)
			{

			}
		}

		// getApiData returns the matching index as a string; with no match, "Male" in any case
		// maps to "1" and anything else to "2".
		String gender_new = getApiData(R.array.api_profile_gender, gender);
		if (gender_new.equals(""))
		{
			if (gender.equalsIgnoreCase("Male"))
			{
				gender_new = "1";
			}
			else
			{
				gender_new = "2";

			}

		}

		String lookingFor_new = lookingFor;
		lookingFor_new = "1";
		// The looking-for value follows the gender code: "1" gives "2", any other code gives "1".
		if (gender_new.equals("1"))
		{
			lookingFor_new = "2";
		}

		relationship = getApiData(R.array.api_profile_in_relationship, relationship);
		relationship = "1";
		
		ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(CreateAccountActivity.this)
		{
			@Override
			public void onComplete(UserProfile result)
			{
				Log.i(TAG, "submitData :" + result);
				APP().setMyProfile(result);
				dismissLoading();

				// change action
				APP().setDBString("CreateProfile_Action", "matchTest");
				handler.sendEmptyMessageDelayed(GOTO_MATCH_TEST, 300);
			}

			@Override
			public void onFail(String msg)
			{
				super.onFail(msg);
			}
		};


		// user_display_name and user_full_name both carry the Facebook name read back from the DB
		// store.
		List<MultipartParam> params = new ArrayList<MultipartParam>();
		params.add(new MultipartParam("user_display_name", name));

		params.add(new MultipartParam("user_full_name", name));
		params.add(new MultipartParam("user_password", APP().getTempCacheString("user_password")));

		params.add(new MultipartParam("user_email", email));

		params.add(new MultipartParam("user_gender", gender_new));
		params.add(new MultipartParam("user_birthdate", DOB));
		params.add(new MultipartParam("user_city", city));
		params.add(new MultipartParam("user_country", country));
		params.add(new MultipartParam("user_relationship", relationship));
		params.add(new MultipartParam("user_looking_for", lookingFor_new));
		params.add(new MultipartParam("user_device_uuid", Utils.getDeviceUUID(CreateAccountActivity.this)));
		params.add(new MultipartParam("user_image_profile", ImageUtils.getByte(CreateAccountActivity.this, profileUri, Bitmap.CompressFormat.JPEG)));
		if (coverUri != null)
		{
			params.add(new MultipartParam("user_image_cover", ImageUtils.getByte(CreateAccountActivity.this, coverUri, Bitmap.CompressFormat.JPEG)));
		}

		// If sign up with FaceBook
		Set<String> facebookUserImage = APP().getDBStringSet("user_facebook_images");
		Uri facebookImage1 = null;
		Uri facebookImage2 = null;
		Uri coverPath = null;
		// Takes paths from the stored Facebook image set in its iteration order: the first is
		// saved as user_image_cover, and up to two more become user_images parts, so the set's
		// order decides which photo becomes the cover.
		if (facebookUserImage != null && !facebookUserImage.isEmpty())
		{
			Iterator<String> img = facebookUserImage.iterator();
			String coverPath2 = img.next();
			if (img.hasNext())
			{
				facebookImage1 = Utils.toFilePathToUri(img.next());
			}
			if (img.hasNext())
			{
				facebookImage2 = Utils.toFilePathToUri(img.next());
			}
			coverPath = Utils.toFilePathToUri(coverPath2);
			APP().setDBString("user_image_cover", coverPath2);
		}

		String username = textUsername.getText().toString();
		params.add(new MultipartParam("user_facebook_id", facebookId));
		params.add(new MultipartParam("user_facebook_token", facebookToken));
		params.add(new MultipartParam("is_sign_up_with_facebook", "1"));
		Log.d("tag_face", "username : " + username + ", facebookId : " + facebookId);

		// images
		if (facebookImage1 != null)
		{
			params.add(new MultipartParam("user_images", ImageUtils.getByte(CreateAccountActivity.this, facebookImage1, Bitmap.CompressFormat.JPEG)));
		}
		if (facebookImage2 != null)
		{
			params.add(new MultipartParam("user_images", ImageUtils.getByte(CreateAccountActivity.this, facebookImage2, Bitmap.CompressFormat.JPEG)));
		}
		
		// canSignUp allows only one signUp request per activity instance. Later calls build the
		// parameters but never send them, even after a failed attempt.
		if(canSignUp)
		{
			canSignUp = false;
			showLoading();
			APP().getServices().signUp(params,callback);
		}
	}

	/**
	 * Prefers the locality for the city and falls back to the admin area; when both are empty,
	 * city keeps its earlier value.
	 */
	protected void setLocation()
	{
		if (address != null)
		{

			if (!empty(address.getLocality()))
			{
				city = address.getLocality();
			}
			else if (!empty(address.getAdminArea()))
			{
				city = address.getAdminArea();
			}

			if (!empty(address.getCountryName()))
			{
				isoCountry = address.getCountryCode();
			}

		}
	}

	/**
	 * The lookup is handed to APP().runTask; the address field is written there and read only
	 * after SET_LOCATION arrives through the handler. With no last known location or no geocoded
	 * address, nothing is posted.
	 */
	protected void getLocation()
	{
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				LocationServices services = APP().getLocationServices();
				Location location = services.getLastKnownLocation();
				if (location != null)
				{
					address = services.getAddress(location.getLatitude(), location.getLongitude());
					Log.i(TAG, "address = " + address);
					if (address != null)
					{
						handler.sendEmptyMessage(SET_LOCATION);
					}
				}
			}
		};
		APP().runTask(run);
	}

	/**
	 * Case-insensitive search starting at index 1, so entry 0 never matches; a match at position 2
	 * returns "2", and no match returns "".
	 */
	protected String getApiData(int apiArray, String checkData)
	{
		String[] tmp = getResources().getStringArray(apiArray);
		for (int i = 1; i < tmp.length; i++)
		{
			if (tmp[i].equalsIgnoreCase(checkData))
			{
				return i + "";
			}
		}
		return "";
	}

	/**
	 * Follows the same passes as joinWithFacebook: authorize, fetch user info, then, once
	 * facebookUser is set, sign in with the Facebook id and token through APP().runTask. Each
	 * completed Facebook step re-posts LOG_IN_WITH_FACEBOOK after 400 ms.
	 */
	private void loginWithFacebook()
	{
		showLoading();

		FacebookServices facebookServices = APP().getFacebookServices();
		SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback()
		{

			@Override
			public void onCompleted(GraphUser user, String token, Response response)
			{
				facebookUser = user;
				facebookToken = token;
				handler.sendEmptyMessageDelayed(LOG_IN_WITH_FACEBOOK , 400);
			}

			@Override
			public void onError()
			{
				Log.i(TAG, "joinWithFacebook-onError");
				reLogin();
			}

			@Override
			public void onCancel()
			{
				dismissLoading();
			}

			@Override
			public void onFail()
			{
				Log.i(TAG, "joinWithFacebook-onFail");
			}

			// Same retry rule as in joinWithFacebook but re-posting LOG_IN_WITH_FACEBOOK;
			// authenCount keeps counting across both flows until the join button resets it.
			private void reLogin()
			{
				if (authenCount < 5)
				{
					fbPermission = R.array.facebook_basic_permissions;
					handler.sendEmptyMessageDelayed(LOG_IN_WITH_FACEBOOK, 2000);
				}
				else
				{
					dismissLoading();
					showToast(getString(R.string.fail_login_facebook));
				}
			}
		};
		// The shared Facebook session is used. Authorization here always asks for the read
		// permission set, regardless of fbPermission.
		if (!facebookServices.isLogedIn())
		{
			dismissLoading();
			authenCount++;
			facebookServices.authorize(this, R.array.facebook_read_permissions, callback); // permission

		}
		else if (facebookUser == null)
		{
			facebookServices.getUserInfo(callback);
		}
		else
		{

			ServicesCallback<UserProfile> servicesCallback = new ServicesCallback<UserProfile>(this)
			{
				@Override
				public void onFail(String msg)
				{
					// A "103" failure is passed over here: no alert is shown and the loading
					// indicator stays up.
					if (!msg.equals("103"))
					{
						alert(getString(R.string.fail), empty(msg) ? getString(R.string.fail_login_msg) : msg);
						dismissLoading();
					}
				}

				@Override
				public void onComplete(UserProfile result)
				{
					// The Facebook id and token are saved only after the server accepts the
					// sign-in.
					APP().setDBString("user_facebook_id", facebookUser.getId());
					APP().setDBString("user_facebook_token", facebookToken);
					APP().setMyProfile(result);
					gotoTimeline();
				}
			};
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_facebook_id", facebookUser.getId());
			ParamsHelper.getHelper(APP()).getUserCountryParams(params);
			showLoading();
			Runnable run = new Runnable() 
			{

				@Override
				public void run()
				{
					loginParams = new HashMap<String, String>();
					loginParams.put("user_facebook_id", facebookUser.getId());
					loginParams.put("user_facebook_token", facebookToken);
					loginParams.put("user_facebook_id", facebookUser.getId());
					loginParams.put("user_facebook_token", facebookToken);
					loginParams = ParamsHelper.getHelper(APP()).getUserCountryParams(loginParams);
					loginParams.put("user_device_uuid", Utils.getDeviceUUID(CreateAccountActivity.this));
					loginParams.put("is_sign_in_with_facebook", "1");
					getServices().signIn(loginParams, servicesCallback);
				}
			};
			APP().runTask(run);
		}
	}

	/**
	 * Picks the screen after login from the stored profile. No profile image URL leads to
	 * ReCreateProfileActivity. Answers containing a comma, e.g. "1,3", lead to
	 * PublicTimelineActivity after the wakeup call. Anything else, such as "4" or an empty value,
	 * leads to MatchTestActivity.
	 */
	private void gotoTimeline()
	{
		Intent serviceIntent = new Intent(this, PubnubService.class);
		startService(serviceIntent);
		if (empty(APP().getMyProfile().getProfileImageUrl()))
		{
			Intent intent = new Intent(this, ReCreateProfileActivity.class);
			APP().clearStack();
			APP().nextNotBack(this, intent);
			return;
		}

		if (!empty(APP().getMyProfile().getMatchingAnswers()) && APP().getMyProfile().getMatchingAnswers().indexOf(",") >= 0)
		{

			APP().setDBBoolean("NEW_NOTIFICAION", true);

			ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(CreateAccountActivity.this)
			{
				@Override
				public void onComplete(Boolean result)
				{
					// The screen change is posted with runOnUiThread so it runs on the UI thread
					// whatever thread delivers the wakeup result.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							dismissLoading();
							APP().setDBBoolean("NEW_NOTIFICAION", true);
							Intent intent = new Intent(CreateAccountActivity.this, PublicTimelineActivity.class);
							APP().nextNotBack(CreateAccountActivity.this, intent);

						}
					});
				}
			};
			APP().getServices().wakeup(callback);
		}
		else
		{
			Intent intent = new Intent(this, MatchTestActivity.class);
			APP().clearStack();
			APP().nextNotBack(this, intent);
		}
	}
}
