/*
 * Signs a user in with email and password or with Facebook. When the Facebook sign-in reports that
 * no account exists, it collects the Facebook profile and photos and signs the user up. Most steps
 * are connected through a main-thread Handler keyed by integer message codes: a button or service
 * callback posts a code, and the matching method runs next. Facebook login re-enters itself in
 * passes (authorize, fetch the user, sign in), keeping facebookUser and facebookToken in fields
 * between passes. The sign-up chain passes data through the app's stored DB strings: profile
 * picture, album id, album photos, then one multipart sign-up request, with city and country from
 * a location lookup started in onCreate.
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
import android.view.KeyEvent;
import android.view.View;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.helper.ParamsHelper;
import com.dalviza.avalable.location.LocationServices;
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
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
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

/**
 * Screen state is held in fields shared by the Handler, the UI callbacks and the service
 * callbacks. One step fills a field and a later step reads it, so the order of the message chain
 * matters.
 */
public class SigninActivity extends BaseActivity {
    private static final String TAG = "SinginActivity";
    /**
     * Bound in onCreate. Both are read by login, and the email field is also read by
     * resetPassword.
     */
    EditTextPlus textEmail;
    EditTextPlus textPassword;

    /**
     * Written by the getLocation task and read by setLocation once SET_LOCATION is dispatched.
     * Until then city and isoCountry stay null, and signupFace substitutes empty strings for them.
     */
    private Address address;
    private String city;
    private String isoCountry;
    Handler handler;
    /**
     * Kept in a field so that the dialog's own button listeners can cancel it.
     */
    Dialog loginFailAlert;

    /**
     * Message codes for handler. initHandler maps each code it lists to one step; a code with no
     * case there is ignored by the switch.
     */
    final  int LOG_IN = 1;
    final int LOG_IN_WITH_FACEBOOK = 2;
    final int ERROR_ON_FACEBOOK = 3;
    final int RESET_PASSWORD = 4;
    final int GOTO_MATCH_TEST = 5;
    final int JOIN_FACEBOOK = 6;
    private final int GET_LOCATION = 7;
    private final int SET_LOCATION = 8;
    private final int SING_UP_WITH_FACEBOOK = 9;
    private final int GET_FACEBOOK_ALBUMS_LIST = 10;
    private final int ALBUM_FACEBOOK = 11;

    /**
     * Facebook identity gathered during login or join. Whether facebookUser is null decides which
     * branch loginWithFacebook and joinWithFacebook take on each pass.
     */
    String facebookId;
    String facebookToken;
    String facebookAlbumsId;
    GraphUser facebookUser;
    FacebookServices facebookServices;

    /**
     * Rebuilt on every sign-in attempt: by login for email sign-in, and inside the task in
     * loginWithFacebook.
     */
    Map<String,String> loginParams;
    /**
     * Set to false by the first signupFace request, so repeated SING_UP_WITH_FACEBOOK messages
     * send at most one sign-up.
     */
    private boolean canSignUp = true;

    /**
     * Filled from the Facebook JSON in joinWithFacebook and copied into DB keys by
     * signUpWithFacebook. signupFace reads the DB copies through local variables, not these
     * fields.
     */
    String displayName;
    String email;
    String interested;
    String relationship;
    String religion;
    String birthDate;
    String name;
    String gender;
    String uuid;
    String password;
    String phoneNo;
    /**
     * Permission array passed to authorize by joinWithFacebook. The reLogin helpers switch it to
     * the basic set before retrying.
     */
    int fbPermission = R.array.facebook_read_permissions;
    /**
     * Counts authorize attempts and is incremented only in the not-logged-in branch. reLogin
     * retries while it is below 5; after five authorize calls the next error shows the failure
     * toast instead.
     */
    int authenCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        APP().getLocationServices().updateLocation();
        facebookServices = APP().getFacebookServices();

        textEmail = (EditTextPlus) findViewById(R.id.textEmail);
        textPassword = (EditTextPlus) findViewById(R.id.textPassword);

        // Clears the app's stored DB keys on entry, before any step of this screen writes them.
        APP().clearAllDBKey();

        APP().getLocationServices().updateLocation();

        // The handler must exist before the first message is sent. The location lookup starts at
        // once, so it has the most time to finish before sign-up reads city and country.
        initHandler();
        handler.sendEmptyMessage(GET_LOCATION);
    }

    private void initHandler() {
        // Created on the main thread with no looper argument, so it dispatches on that thread's
        // looper. Callbacks post codes here, so each step runs on the main thread whichever thread
        // posted it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case LOG_IN:
                        login();
                        break;
                    case LOG_IN_WITH_FACEBOOK:
                        loginWithFacebook();
                        break;
                    case RESET_PASSWORD:
                        resetPassword();
                        break;
                    case GOTO_MATCH_TEST :
                        APP().nextNotBack(SigninActivity.this, new Intent( SigninActivity.this, MatchTestActivity.class));
                        break;
                    case GET_LOCATION:
                        getLocation();
                        break;
                    case SET_LOCATION:
                        setLocation();
                        break;
                    case SING_UP_WITH_FACEBOOK:
                        signupFace();
                        break;
                    case GET_FACEBOOK_ALBUMS_LIST:
                        getFacebookAlbumsList();
                        break;
                    case ALBUM_FACEBOOK :
                        getFacebookAlbums();
                        break;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        showLoading();
        APP().getFacebookServices().authorizeCallback(this, requestCode, resultCode, data);
    }

    @Override
    public void onButtonClick(View v) {
        Log.i("TestApp","onButtonClick");
        switch (v.getId()){
            case R.id.buttonLoginWithFacebook :
                handler.sendEmptyMessage(LOG_IN_WITH_FACEBOOK);
                break;
            case R.id.buttonLogin :
                handler.sendEmptyMessage(LOG_IN);
                break;
            case R.id.buttonTerms :
                openWebView(getString(R.string.TERMS_OF_SERVICE),getString(R.string.avalable_terms));
                break;
            case R.id.buttonPrivacy :
                openWebView(getString(R.string.PRIVACY_POLICY),getString(R.string.avalable_privacy));
                break;
        }
    }

    /**
     * Validates the two fields, then signs in with email and password. Loading is shown before
     * validation, so each failing branch has to dismiss it itself.
     */
    private void login(){
        showLoading();

        String email = textEmail.getText().toString().trim().toLowerCase();
        String password = textPassword.getText().toString().trim();

        // The email is checked first. If both fields are bad, only the username error icon shows,
        // and the password is not examined.
        if(empty(email) || !Utils.isEmail(email)){
            showError(R.id.imageUsernameError);
            dismissLoading();
        }else if(empty(password)){
            showError(R.id.imagePasswordError);
            dismissLoading();
        }else{
            // Once the input passes, both icons are hidden, which clears errors left from an
            // earlier attempt.
            clearError(R.id.imageUsernameError,R.id.imagePasswordError);
            ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this){
                @Override
                public void onFail(final String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            loginFailAlert =  DialogBulder.getAlert(SigninActivity.this, null, msg, new OnClickCallback() {
                                @Override
                                public void onClick() {
                                    loginFailAlert.cancel();
                                    handler.sendEmptyMessage(RESET_PASSWORD);
                                }
                            });
                            ButtonPlus ok = (ButtonPlus) loginFailAlert.findViewById(R.id.alertOK);
                            ok.setText(R.string.FORGOT);
                            ButtonPlus cancel = (ButtonPlus) loginFailAlert.findViewById(R.id.alertCancel);
                            cancel.setVisibility(View.VISIBLE);
                            cancel.setText(R.string.TRY_AGAIN);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    textPassword.setText("");
                                    loginFailAlert.cancel();
                                }
                            });
                            loginFailAlert.show();
                        }
                    });
                }
                @Override
                public void onComplete(UserProfile result) {
                    APP().setMyProfile(result);
                    gotoTimeline();
                }
            };

            loginParams = new HashMap<String,String>();
            loginParams.put("user_email", email);
            loginParams.put("user_password", password);
            loginParams.put("user_device_uuid",Utils.getDeviceUUID(this));
            // Marks this as an email sign-in; the Facebook path sends '1'.
            loginParams.put("is_sign_in_with_facebook","0");
            // The map returned by getUserCountryParams replaces loginParams, and that returned map
            // is the one sent.
            loginParams = ParamsHelper.getHelper(APP()).getUserCountryParams(loginParams);

            getServices().signIn(loginParams,callback);
        }
    }

    /**
     * Requests a reset for the current email text, trimmed and lower-cased as in login, without
     * validating it again. It is reached from the failed-login dialog, after that email already
     * passed the check. The reply text is shown as an alert.
     */
    private void resetPassword(){
        showLoading();
        ServicesCallback<String> callback = new ServicesCallback<String>(this){
            @Override
            public void onComplete(String result) {
                alert(result);
            }
        };
        getServices().resetPassword(textEmail.getText().toString().trim().toLowerCase(), callback);
    }

    /**
     * A missing view is skipped, so an id absent from the layout does nothing.
     */
    private void showError(int id){
        View v = findViewById(id);
        if(v != null){
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each given icon is set to GONE, so it takes no layout space; unknown ids are skipped.
     */
    private void clearError(int... id){
        for(int i : id){
            View v = findViewById(i);
            if(v != null){
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs in passes driven by the fields. If not logged in, it authorizes. If logged in without
     * facebookUser, it fetches the user info. With facebookUser set, it signs in. The login
     * callback stores the user and token and posts LOG_IN_WITH_FACEBOOK after 400 ms, so the next
     * pass takes the later branch.
     */
    private void loginWithFacebook(){
        showLoading();
        final FacebookServices facebookServices = APP().getFacebookServices();
        SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {

            @Override
            public void onCompleted(GraphUser user, String token, Response response) {
                facebookUser = user;
                facebookToken = token;
                handler.sendEmptyMessageDelayed(LOG_IN_WITH_FACEBOOK,400);
            }

            @Override
            public void onError() {
                Log.i("SinginActivity","joinWithFacebook-onError");
                reLogin();
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onFail() {
                Log.i("SinginActivity","joinWithFacebook-onFail");
            }

            // While authenCount is below 5, sets the basic permissions and posts
            // LOG_IN_WITH_FACEBOOK again after 2000 ms. Otherwise it stops with the failure toast.
            private void reLogin() {
                if(authenCount < 5){
                    fbPermission = R.array.facebook_basic_permissions;
                    handler.sendEmptyMessageDelayed(LOG_IN_WITH_FACEBOOK,2000);
                }else{
                    dismissLoading();
                    showToast(getString(R.string.fail_login_facebook));
                }
            }
        };

        // Loading is dismissed before authorize; onActivityResult shows it again when the result
        // comes back.
        if(!facebookServices.isLogedIn()){
            dismissLoading();
            authenCount++;
            facebookServices.authorize(this, R.array.facebook_read_permissions, callback);
        }else if(facebookUser == null){
            facebookServices.getUserInfo(callback);
        } else{
            ServicesCallback<UserProfile> servicesCallback = new ServicesCallback<UserProfile>(this){

                @Override
                public void onFail(String msg) {
                    // "103": no account yet for this Facebook user, so sign up instead
                    if(msg.equals("103")){
                        gotoPage();
                    }else{
                        // Any other failure shows the server's message, or a generic message when
                        // that is empty.
                        alert(getString(R.string.fail), empty(msg) ? getString(R.string.fail_login_msg): msg);
                        dismissLoading();
                    }

                }

                @Override
                public void onComplete(UserProfile result) {
                    // The Facebook id and token are saved to the DB only after a successful
                    // sign-in.
                    APP().setDBString("user_facebook_id", facebookUser.getId());
                    APP().setDBString("user_facebook_token",facebookToken);
                    APP().setMyProfile(result);
                    gotoTimeline();
                }
            };
            Map<String,String> params = new HashMap<String,String>();
            params.put("user_facebook_id",facebookUser.getId());
            ParamsHelper.getHelper(APP()).getUserCountryParams(params);

            showLoading();
            // The request is built and sent inside a task run by APP().runTask. loginParams is
            // rebuilt, so values from an earlier email attempt do not carry over.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    loginParams = new HashMap<String,String>();
                    loginParams.put("user_facebook_id",facebookUser.getId());
                    loginParams.put("user_facebook_token", facebookToken);
                    loginParams.put("user_facebook_id",facebookUser.getId());
                    loginParams.put("user_facebook_token",facebookToken);
                    loginParams = ParamsHelper.getHelper(APP()).getUserCountryParams(loginParams);
                    loginParams.put("user_device_uuid",Utils.getDeviceUUID(SigninActivity.this));
                    loginParams.put("is_sign_in_with_facebook","1");
                    getServices().signIn(loginParams,servicesCallback);
                }
            };
            APP().runTask(run);
        }

    }

    /**
     * Starts PubnubService, then chooses the next screen from the stored profile. No profile image
     * goes to ReCreateProfileActivity. Matching answers containing a comma go to
     * PublicTimelineActivity after a wakeup call. Anything else goes to MatchTestActivity. For
     * example, answers '2,4' lead to the timeline, while '' or '3' lead to the match test. The two
     * branches that skip the timeline clear the activity stack first.
     */
    private void gotoTimeline(){
        Intent serviceIntent = new Intent(this, PubnubService.class);
        startService(serviceIntent);
        if(empty(APP().getMyProfile().getProfileImageUrl())){
            Intent intent = new Intent(this,ReCreateProfileActivity.class);
            APP().clearStack();
            APP().nextNotBack(this, intent);
        }else if(!empty(APP().getMyProfile().getMatchingAnswers())&&APP().getMyProfile().getMatchingAnswers().indexOf(",")>=0){
            // The flag is set here and again in the wakeup callback, so it is set even when that
            // callback never completes.
            APP().setDBBoolean("NEW_NOTIFICAION",true);
            ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
                @Override
                public void onComplete(Boolean result)
                {
                    // The dismissal and navigation are posted with runOnUiThread, so they run on
                    // the main thread whichever thread delivers the wakeup reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            APP().setDBBoolean("NEW_NOTIFICAION",true);
                            Intent intent = new Intent(SigninActivity.this,PublicTimelineActivity.class);
                            APP().nextNotBack(SigninActivity.this, intent);

                        }
                    });
                }
            };
            APP().getServices().wakeup(callback);
        }else{
            Intent intent = new Intent(this,MatchTestActivity.class);
            APP().clearStack();
            APP().nextNotBack(this, intent);
        }
    }

    protected boolean checkRequiredData() {
        UserProfile profile = APP().getMyProfile();
        return !empty(profile.getUsername()) && !empty(profile.getName()) && profile.getGender() != 0 && profile.getLookingFor() != 0 && profile.getBirthdate() != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                APP().back(SigninActivity.this,WalkthroughActivity.class);
                break;
            default:
                super.onKeyDown(keyCode, event);
                break;
        }
        return false;
    }

    @Override
    protected String trackerCategory() {
        return "Sing in";
    }


    private void openWebView(String title, String url) {
        Intent web = new Intent(SigninActivity.this, SettingWebViewActivity.class);
        web.putExtra("title", title);
        web.putExtra("url", url);
        APP().nextNotFinish(SigninActivity.this, web);

    }

    /**
     * Reached when the Facebook sign-in fails with '103'. At that point the sign-in branch has
     * already required a logged-in user with facebookUser set, so joinWithFacebook goes straight
     * to reading the profile.
     */
    private void gotoPage() {
        joinWithFacebook();
    }
    /**
     * Follows the same three-branch pattern as loginWithFacebook but authorizes with fbPermission.
     * With facebookUser available, it reads the name, email, relationship, interest, religion,
     * birthday, id and gender from the user's JSON and starts the sign-up chain.
     */
    public void joinWithFacebook() {
        showLoading();
        SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {
            @Override
            public void onCompleted(GraphUser user, String token, Response response) {

                facebookUser = user;
                facebookToken = token;
                handler.sendEmptyMessageDelayed(JOIN_FACEBOOK, 400);
            }

            @Override
            public void onError() {
                Log.i("SinginActivity", "joinWithFacebook-onError");
                reLogin();
            }

            @Override
            public void onCancel() {
                dismissLoading();
            }

            @Override
            public void onFail() {
                Log.i("SinginActivity", "joinWithFacebook-onFail");
                reLogin();
            }

            private void reLogin() {
                if (authenCount < 5) {
                    fbPermission = R.array.facebook_basic_permissions;
                    handler.sendEmptyMessageDelayed(JOIN_FACEBOOK, 2000);
                } else {
                    dismissLoading();
                    showToast(getString(R.string.fail_login_facebook));
                }
            }

        };

        if (!facebookServices.isLogedIn()) {
            Log.i("SinginActivity", "joinWithFacebook-authorize");
            authenCount++;
            facebookServices.authorize(this, fbPermission, callback);
        } else if(facebookUser == null){
            Log.i("SinginActivity", "joinWithFacebook-getInfo");
            facebookServices.getUserInfo(callback);
        } else{

            try {
                Log.i("SinginActivity", "joinWithFacebook-getData");
                name = facebookUser.getName();
                // An empty full name is rebuilt from the first and last names; for example,
                // 'First' and 'Last' give 'First Last'.
                if(empty(name)){
                    name = facebookUser.getFirstName()+" "+facebookUser.getLastName();
                }
                JSONUtils JSON = new JSONUtils();
                JSONObject json = facebookUser.getInnerJSONObject();
                Log.i("SinginActivity", "joinWithFacebook-getData="+json);

                email = JSON.getString(json, "email");
                relationship = JSON.getString(json, "relationship_status");
                // Only the first interested_in entry is kept. A missing or empty array leaves
                // interested unchanged.
                if(json.has("interested_in")){
                    JSONArray interestedArray = json.getJSONArray("interested_in");
                    if(interestedArray != null && interestedArray.length() > 0) interested = interestedArray.getString(0);
                }
                religion = JSON.getString(json, "religion");
                String birthdayFB = JSON.getString(json, "birthday");
                if(!empty(birthdayFB)){
                    // Facebook gives MM/dd/yyyy; stored as dd/MM/yyyy
                    String[] tmp = birthdayFB.split("/");
                    // A birthday without exactly three parts, such as '03/25', leaves birthDate
                    // unchanged, while '03/25/1990' becomes '25/03/1990'.
                    if(tmp.length == 3){
                        birthDate = tmp[1]+"/"+tmp[0]+"/"+tmp[2];
                    }
                }
                facebookId = facebookUser.getId();
                gender = JSON.getString(json, "gender");

                signUpWithFacebook();

            } catch (JSONException je) {
                // A JSON error here shows WRONG_DATA and stops the chain before
                // signUpWithFacebook.
                Log.e("SinginActivity", je);
                alert(getString(R.string.WRONG_DATA));
            }
        }
    }

    /**
     * Saves the collected fields under DB keys that signupFace reads back, marks the profile
     * action as createFB, then starts the photo steps with getImageProfile.
     */
    private void signUpWithFacebook(){
        showLoading();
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

        getImageProfile();

    }

    /**
     * Looks up the album id. On success it stores the id and moves on to fetching the album
     * photos. On error or failure it goes straight to sign-up, so a missing album does not block
     * the chain.
     */
    private void getFacebookAlbums() {
        SocialNetworkInf.GetPhotoAlbumsCallback callback = new SocialNetworkInf.GetPhotoAlbumsCallback() {
            @Override
            public void onError() {
                handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
            }

            @Override
            public void onFail() {
                handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
            }

            @Override
            public void onCompleted(String albumsId) {
                facebookAlbumsId = albumsId;
                handler.sendEmptyMessage(GET_FACEBOOK_ALBUMS_LIST);
            }
        };
        facebookServices.getPhotoAlbumsIdList(callback);
    }

    /**
     * Fetches the user's profile picture. On success the local path is stored under
     * user_image_profile; both outcomes continue to the album step.
     */
    private void getImageProfile() {
        SocialNetworkInf.GetImageProfile callback = new SocialNetworkInf.GetImageProfile() {
            @Override
            public void onFail(String msg) {
                handler.sendEmptyMessage(ALBUM_FACEBOOK);

            }

            @Override
            public void onCompleted(String profilePhotoLocalPath) {
                APP().setDBString("user_image_profile",profilePhotoLocalPath);
                handler.sendEmptyMessage(ALBUM_FACEBOOK);
            }
        };
        facebookServices.getImageProfileUser(facebookUser.getId(),callback);
    }

    /**
     * Fetches photos from the album found in getFacebookAlbums. On success it overwrites
     * user_image_profile and stores the photo paths as a set. On error it skips them. Either way
     * it proceeds to sign-up.
     */
    private void getFacebookAlbumsList() {
        SocialNetworkInf.GetPhotoListCallback callback = new SocialNetworkInf.GetPhotoListCallback() {
            @Override
            public void onError() {
                handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
            }

            @Override
            public void onCompletedGetPhoto(String profilePhotoLocalPath,Set<String> photoLocalPathList) {
                APP().setDBString("user_image_profile",profilePhotoLocalPath);
                APP().setDBStringSet("user_facebook_images", photoLocalPathList);
                handler.sendEmptyMessage(SING_UP_WITH_FACEBOOK);
            }
        };
        facebookServices.getPhotoAlbumsList(facebookUser.getId(), facebookAlbumsId, callback);
    }

    /**
     * Builds the multipart sign-up from the DB values saved earlier, the location fields and the
     * downloaded images, then sends it at most once.
     */
    private void signupFace(){

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        Intent serviceIntent = new Intent(SigninActivity.this, PubnubService.class);
        startService(serviceIntent);

        // A stored path that cannot be decoded into a bitmap is treated as no image by setting its
        // URI to null.
        Uri profileUri = Utils.toFilePathToUri(APP().getDBString("user_image_profile"));
        if (profileUri != null) {
            Bitmap thumb = ImageUtils.fileToBitmap(SigninActivity.this, profileUri);
            if (thumb == null) { profileUri = null; }
            else ImageUtils.toCircle(thumb);
        }

        Uri coverUri = Utils.toFilePathToUri(APP().getDBString("user_image_cover"));
        if (coverUri != null && ImageUtils.fileToBitmap(SigninActivity.this, coverUri) == null) {
            coverUri = null ;
        }

        // Location may not have resolved yet, so missing values become empty strings rather than
        // null.
        String country = "";
        if(isoCountry != null){
            country = isoCountry;
        }
        if(city == null){
            city = "";
        }

        String name = APP().getDBString("user_full_name");
        String DOB = APP().getDBString("user_birthdate");
        String relationship = APP().getDBString("user_relationship");
        String gender = APP().getDBString("user_gender");
        APP().getDBString("user_looking_for");
        APP().getDBString("user_religion");
        String email = APP().getDBString("user_email");

        if (DOB != null) {
            // dd/MM/yyyy to epoch seconds, "0" when unparsable
            String tmp = DOB;
            DOB = "0";
            try {
                // getTime gives milliseconds since the epoch for midnight in the default time
                // zone, and dividing by 1000 gives seconds. For example, '01/01/2000' in a UTC
                // zone gives 946684800.
                long t = sdf.parse(tmp).getTime() / 1000;
                DOB = t + "";
            } catch (Exception ignore) {
            }
        }

        // getApiData gives the position of the Facebook gender in api_profile_gender. When it is
        // not found, 'male' in any case maps to '1' and anything else to '2'.
        String gender_new = getApiData(R.array.api_profile_gender,gender);
        if(gender_new.equals("")){
            if(gender.equalsIgnoreCase("Male")){
                gender_new = "1";
            }else{
                gender_new = "2";
            }
        }
        // Looking-for is set to the other gender code: gender '1' gives '2', and anything else
        // gives '1'.
        String lookingFor_new = "1";
        if(gender_new.equals("1")){
            lookingFor_new = "2";
        }
        getApiData(R.array.api_profile_in_relationship, relationship);
        List<MultipartParam> params = new ArrayList<MultipartParam>();
        params.add(new MultipartParam("user_display_name",name));
        params.add(new MultipartParam("user_full_name",name));
        params.add(new MultipartParam("user_password",APP().getTempCacheString("user_password")));
        params.add(new MultipartParam("user_email",email));
        params.add(new MultipartParam("user_gender",gender_new));
        params.add(new MultipartParam("user_birthdate",DOB));
        params.add(new MultipartParam("user_city",city));
        params.add(new MultipartParam("user_country",country));
        params.add(new MultipartParam("user_relationship","1"));
        params.add(new MultipartParam("user_looking_for",lookingFor_new));
        params.add(new MultipartParam("user_device_uuid",Utils.getDeviceUUID(SigninActivity.this)));
        params.add(new MultipartParam("user_image_profile",ImageUtils.getByte(SigninActivity.this, profileUri, Bitmap.CompressFormat.JPEG)));

        if (coverUri != null ) {
            params.add(new MultipartParam("user_image_cover", ImageUtils.getByte(SigninActivity.this, coverUri, Bitmap.CompressFormat.JPEG)));
        }
        ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this){
            @Override
            public void onFail(String msg) {
                super.onFail(msg);
            }

            @Override
            public void onComplete(UserProfile result) {
                Log.i(TAG,"submitData :"+result);
                APP().setMyProfile(result);
                APP().setDBString("CreateProfile_Action", "matchTest");
                handler.sendEmptyMessageDelayed(GOTO_MATCH_TEST,300);
                dismissLoading();
            }
        };

        Uri facebookImage1 = null;
        Uri facebookImage2 = null;
        Set<String> facebookUserImage = APP().getDBStringSet("user_facebook_images");
        if(facebookUserImage != null && !facebookUserImage.isEmpty()){
            // first image becomes the cover, the next two are sent as extra images
            Iterator<String> img = facebookUserImage.iterator();
            // Which image counts as first follows the set's iteration order.
            String coverPath2 = img.next();

            if(img.hasNext()){
                facebookImage1 = Utils.toFilePathToUri(img.next());
            }
            if(img.hasNext()){
                facebookImage2 = Utils.toFilePathToUri(img.next());
            }
            coverUri = Utils.toFilePathToUri(coverPath2);
            APP().setDBString("user_image_cover",coverPath2);
        }

        // The Facebook id and token come from the fields set during the Facebook flow, not from
        // the DB.
        params.add(new MultipartParam("user_facebook_id",facebookId));
        params.add(new MultipartParam("user_facebook_token",facebookToken));
        params.add(new MultipartParam("is_sign_up_with_facebook", "1"));
        Log.d("tag_face", " facebookId : " + facebookId);

        if(facebookImage1 != null){
            params.add(new MultipartParam("user_images", ImageUtils.getByte(SigninActivity.this, facebookImage1, Bitmap.CompressFormat.JPEG)));
        }
        if(facebookImage2 != null){
            params.add(new MultipartParam("user_images", ImageUtils.getByte(SigninActivity.this, facebookImage2, Bitmap.CompressFormat.JPEG)));
        }

        // sign up only once
        if (canSignUp) {
            // Nothing in this class sets the flag back to true, so a later call builds the params
            // but sends nothing.
            canSignUp = false;
            showLoading();
            APP().getServices().signUp(params, callback);
        }
    }

    /**
     * Uses the locality for city and falls back to the admin area; for example, an address with no
     * locality but admin area 'Ontario' gives city 'Ontario'. The country code is taken only when
     * a country name is present.
     */
    protected void setLocation() {
        if(address != null){
            if(!empty(address.getLocality()))city = address.getLocality();
            else if(!empty(address.getAdminArea()))city = address.getAdminArea();
            if(!empty(address.getCountryName()))isoCountry = address.getCountryCode();
        }
    }

    /**
     * Inside APP().runTask, reads the last known location, reverse-geocodes it into address, then
     * posts SET_LOCATION so setLocation fills city and country. With no last known location or no
     * address, nothing is posted and the fields stay null.
     */
    protected void getLocation() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                LocationServices services = APP().getLocationServices();
                Location location = services.getLastKnownLocation();
                if(location != null){
                    address = services.getAddress(location.getLatitude(), location.getLongitude());
                    Log.i("SinginActivity","address = "+address);
                    if(address != null){
                        handler.sendEmptyMessage(SET_LOCATION);
                    }
                }
            }
        };
        APP().runTask(run);
    }

    // Returns the index (from 1) of checkData in the array as a string, or "" if absent
    protected String getApiData(int apiArray,String checkData){
        String[] tmp = getResources().getStringArray(apiArray);
        // Index 0 is never matched. For example, with entries 'Select', 'Male' and 'Female', a
        // check of 'female' returns '2' and a check of 'Select' returns ''.
        for(int i=1;i<tmp.length;i++){
            if(tmp[i].equalsIgnoreCase(checkData)){
                return i+"";
            }
        }
        return "";
    }
}
