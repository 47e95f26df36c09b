/*
 * Shows a user's profile, either someone else's or the signed-in user's own, under four tabs:
 * profile info, compared match answers, timeline posts and photos. Every load or show step goes
 * through one main-thread Handler by message code. Each loadX method highlights its tab, sets
 * lockTab and calls a service; the service callback stores the result in a field and sends the
 * matching SHOW message. The show step then fills the content frame that resetTab emptied and
 * clears lockTab. From the profile view, the same handler also drives the friend, follow, report,
 * block and photo-upload actions, all keyed by userId and the cached friendProfile.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalviza.avalable.adapter.TimelineAdapter;
import com.dalviza.avalable.adapter.ViewProfilePhotoAdapter;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.MatchingAnswer;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.model.PhotoItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.n.ImageFullscreenActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.utils.GoogleAnalyticUtils;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ArrayAdapterPlus;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.JellyBeanSpanFixTextView;
import com.dalviza.avalable.view.LinearLayoutPlus;
import com.dalviza.avalable.view.ObservableScrollView;
import com.dalviza.avalable.view.TextViewPlus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives ObservableScrollView callbacks so it can pin the tab bar once the page scrolls past it,
 * and can load further timeline pages when scrolling up stops.
 */
public class ViewProfileActivity extends MainActivity implements
        ObservableScrollView.Callbacks {
	
    /**
     * Log tag for every Log call in this activity.
     */
    private final String TAG = "ViewProfileActivity";
    
	/**
	 * Codes 100 to 213 are Handler message codes dispatched in initHandle. LOAD_PROFILE is also
	 * checked as a request code in onActivityResult.
	 */
	final int LOAD_PROFILE = 100;
	final int SHOW_PROFILE = 101;
    final int COMPARE_MATCH_QUESTIONS = 103;
    final int SHOW_COMPARE_MATCH_QUESTIONS = 104;
    final int LOAD_TIMELINE = 105;
    final int SHOW_TIMELINE = 106;
    final int LOAD_PHOTO = 107;
    final int SHOW_PHOTO = 108;
    final int ADD_FRIEND_SUCCESS = 202;
    final int WATTING_FRIEND_REQ = 203;
    final int ACCEPT_FRIEND = 204;
    final int REPORT = 205;
    final int REPORT_USER = 206;
    final int BLOCK_USER = 207;
    final int EDIT_PROFILE = 208;
    final int UPLOAD_MY_PHOTO = 209;
    final int ADD_FAVORITE = 210;
    final int UN_FRIEND = 211;
    final int ADD_FRIEND = 212;
    final int REMOVE_FAVORITE = 213;
    
    /**
     * Request codes matched in onActivityResult: VIEW_FULL_IMAGE for a full-screen image result,
     * and ADD_MY_PHOTO for the gallery result carrying picked image paths.
     */
    public final int VIEW_FULL_IMAGE = 300;
    public static final int ADD_MY_PHOTO = 301;
    
    /**
     * True when the loaded profile's user id equals the signed-in user's id. It decides between
     * owner controls (edit, verify, add photo) and visitor controls (chat, follow, friend,
     * report).
     */
    private boolean isME;
    /**
     * Set while a timeline page request is in flight, so onScrollUp does not send a second
     * LOAD_TIMELINE; cleared by showTimeline or by the callback's failure paths.
     */
    boolean isLoadingTimeline;
    /**
     * Guards goToChat against opening chat twice; it is reset in onResume.
     */
    private boolean openChat = false;
    
    /**
     * Id of the profile being viewed, taken from the "user_id" intent extra. Every service call
     * here is keyed by it.
     */
    String userId;
    UserProfile myProfile;
    /**
     * Profile being viewed; null until loadProfile takes it from the temp cache or the service.
     * Later loadProfile calls reuse it without refetching.
     */
    UserProfile friendProfile;
    LayoutInflater inflater;
    
    Handler handler;
	ImageView topCover;
	ImageView avatarImage;
	ImageView imageAddFriend;
	TextViewPlus textPromote;
	TextViewPlus ownerName;
	TextViewPlus ownerAddress;
	ImageView verifyImage;
	LinearLayoutPlus profileTopInfoLayout;
	ButtonPlus buttonAddFriend;
	Button buttonChat;
	Button buttonFollow;
	View addFriendLayout;
	
	Button tabProfileInfo;
	Button tabProfileQuestions;
	Button tabProfilePost;
	Button tabProfilePhoto;
	
	FrameLayout content;
	
	View shareLayout;
	View info;
	View matchQuestions;
	GridView photoView;
	/**
	 * Last scrollY reported by a scroll callback; onScrollUp compares against it to detect a
	 * repeated position.
	 */
	int currentScrollY;
    private FrameLayout mStickyView;
    private ObservableScrollView mObservableScrollView;
    private View mPlaceholderView;

	TimelineAdapter timelineAdapter;
	ViewProfilePhotoAdapter photoAdapter;
	
	/**
	 * Timeline paging state. startPage is the next page to request. startSince is a Unix time in
	 * seconds that anchors the paging, and it is reset whenever the posts tab is reopened.
	 */
	int startPage = 1;
	long startSince = System.currentTimeMillis() / 1000;
	
	ListView timelineFeed;
	List<FeedItem> timelineList;
	List<PhotoItem> photoList;
	
	List<MatchingAnswer> listMatchingAnswers;
	
	/**
	 * Resource id of the highlighted tab, or -1 after resetTab. Load methods compare against it so
	 * they reset and restyle the tabs only when switching.
	 */
	int currentTab = -1;
	/**
	 * While true, tab clicks are ignored. It starts true so no tab works before the first profile
	 * is shown.
	 */
	boolean lockTab = true;
	
    /**
     * JPEG payloads built on a background task from picked images and then sent by uploadMyPhoto;
     * cleared before each new batch.
     */
    List<MultipartParam> myImageList = new ArrayList<MultipartParam>();
    
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: views are bound and the handler is created before LOAD_PROFILE is
		// sent, because loadProfile uses both.
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.profile_view_main);
		dismissMainContent();

        // The extra is read and then removed from the intent, so it is consumed once.
        userId = this.getIntent().getStringExtra("user_id");
        Log.i(TAG, "getUserId = " + userId);
        this.getIntent().removeExtra("user_id");
        
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        topCover = (ImageView) findViewById(R.id.topCover);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);
        verifyImage = (ImageView) findViewById(R.id.verifyImage);
        textPromote = (TextViewPlus) findViewById(R.id.textPromote);
        ownerName = (TextViewPlus) findViewById(R.id.ownerName);
        ownerAddress = (TextViewPlus) findViewById(R.id.ownerAddress);
		content = (FrameLayout) findViewById(R.id.content);
		profileTopInfoLayout = (LinearLayoutPlus) findViewById(R.id.profileTopInfoLayout);
		buttonChat = (Button)findViewById(R.id.buttonChat);
		buttonAddFriend = (ButtonPlus)findViewById(R.id.buttonAddFriend);
		imageAddFriend = (ImageView)findViewById(R.id.imageAddFriend);
		buttonFollow = (Button)findViewById(R.id.buttonFollow);
		addFriendLayout = findViewById(R.id.addFriendLayout);
		
		// The tab buttons are inflated separately and placed inside the sticky frame, not in the
		// scrolling content, so they can be translated to stay visible.
		View tab = inflater.inflate(R.layout.profile_view_tab, null);
		tabProfileInfo = (Button)tab.findViewById(R.id.tabProfileInfo);
		tabProfileQuestions = (Button)tab.findViewById(R.id.tabProfileQuestions);
		tabProfilePost = (Button)tab.findViewById(R.id.tabProfilePost);
		tabProfilePhoto = (Button)tab.findViewById(R.id.tabProfileImage);

        // Setup the sticky view placeholder and callbacks.
        mStickyView = (FrameLayout) findViewById(R.id.sticky);
        mPlaceholderView = findViewById(R.id.placeholder);
        mStickyView.addView(tab);
        
        mObservableScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        mObservableScrollView.setCallbacks(this);

        // Re-position the sticky view whenever the layout changes.
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onScrollChanged(mObservableScrollView.getScrollY());
                    }
                }
        );
        
        // A double tap on the top info area toggles following: REMOVE_FAVORITE if the viewed
        // profile is already followed, otherwise ADD_FAVORITE. Returning false leaves the event
        // unconsumed.
        profileTopInfoLayout.setDoubleTouchListener(this, new LinearLayoutPlus.DoubleTouchListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
	             if (friendProfile.isFollow()) {
	                    handler.sendEmptyMessage(REMOVE_FAVORITE);
	                 } else {
	                    handler.sendEmptyMessage(ADD_FAVORITE);
	                 }
			    return false;
			 }
		});

		initHandle();
		
        // myProfile supplies the signed-in user's avatar for the match-question rows.
        myProfile = APP().getMyProfile();
		handler.sendEmptyMessage(LOAD_PROFILE);
	}
	
	/**
	 * Creates the Handler on the calling thread, here the main thread from onCreate, so every
	 * dispatched step runs on the UI thread even when a service callback sends the message.
	 */
	protected void initHandle(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case LOAD_PROFILE:
					loadProfile();
					break;
				case SHOW_PROFILE:
					showProfile();
					break;
                case COMPARE_MATCH_QUESTIONS:
                    loadCompareMatchQuestion();
                    break;
                case SHOW_COMPARE_MATCH_QUESTIONS:
                    showCompareMatchQuestion();
                    break;
                case LOAD_TIMELINE:
                    loadTimeline(startPage, startSince);
                    break;
                case SHOW_TIMELINE:
                    showTimeline();
                    break;
                case LOAD_PHOTO:
                    loadUserImage();
                    break;
                case REPORT:
					report();
					break;
                case BLOCK_USER:
                    blockUser();
                    break;
                case REPORT_USER:
                    reportUser();
                    break;
                case SHOW_PHOTO:
                    showPhoto();
                    break;
                case UPLOAD_MY_PHOTO:
                    uploadMyPhoto();
                    break;
                case ADD_FAVORITE:
                    addFollow();
                    break;
                case UN_FRIEND:
                    unFriend();
                    break;
                case ADD_FRIEND_SUCCESS:
                    setAddFriendButton();
                break;
                // Only the label changes here; addFriend itself removes the click listener and
                // updates the status.
                case WATTING_FRIEND_REQ:
                    buttonAddFriend.setText(R.string.FRIEND_REQUEST_SENT);
                break;
                case ACCEPT_FRIEND:
                    acceptFriendsRequest();
                break;
                case ADD_FRIEND:
                    addFriend();
                    break;
                case REMOVE_FAVORITE:
                    removeFollow();
                    break;
				default:
					break;
				}
			}
		};
	}
	
    @Override
	public void onButtonClick(View v) {
        Log.i(TAG, "onButtonClick");
		switch (v.getId()) {
            case R.id.buttonChat:
                // Reads the "user_id" string stored in the "check_update_profile" preferences,
                // then a boolean stored under that id, defaulting to true. Only an explicit false
                // shows the go-to-profile dialog instead of opening chat. This local userId
                // shadows the field.
                SharedPreferences prefs = getSharedPreferences("check_update_profile", MODE_PRIVATE);
                String userId = prefs.getString("user_id", null);
                Boolean status = prefs.getBoolean(userId, true);
                if (!status) {
                    DialogBulder.dialogGotoProfile(this, APP());
                } else {
                    goToChat();
                }
                break;
            case R.id.buttonBack:
                    // If the app-level back navigation does not handle this screen, falls back to
                    // the public timeline and finishes this activity.
                    if (!APP().back(ViewProfileActivity.this)) {
                        Intent back = new Intent(ViewProfileActivity.this, PublicTimelineActivity.class);
                        startActivity(back);
                        finish();
                        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                    }
                break;
			case R.id.buttonAddFriend:
				if (friendProfile != null) {
					// On the owner's own profile the button is the verify button. It opens
					// VerifyActivity only for verified status 1, the state labelled
					// VERIFY_PROFILE; other statuses do nothing on click.
					if (isME) {
						if (friendProfile.getVerifiedProfile() == 1) {
							APP().nextNotFinish(this,
                                    new Intent(this, VerifyActivity.class));
						} 
					} else {
						// Friend status 1 sends a friend request. Status 3, an incoming request,
						// shows a two-item list where "accept" sends ACCEPT_FRIEND and "not now"
						// cancels. Statuses 2 and 4 do nothing here.
						switch (friendProfile.getFriendStatus()) {
						case 1:
							addFriend();
							break;
						case 3:
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							ArrayAdapterPlus adapter = new ArrayAdapterPlus(this, getResources().getDimension(R.dimen.normal_font));
							adapter.add(getString(R.string.ACCEPT));
							adapter.add(getString(R.string.NOT_NOW));
							
							builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
								    case 0:
								        handler.sendEmptyMessage(ACCEPT_FRIEND);
									break;
								    case 1:
									dialog.cancel();
									break;
									}
								}
							});
							builder.create().show();
							break;
                        }
					}
				}
				break;
			case R.id.tabProfileInfo:
                if (!lockTab && currentTab != R.id.tabProfileInfo)
                    handler.sendEmptyMessage(LOAD_PROFILE);
				break;
			case R.id.tabProfileQuestions:
                if (!lockTab
                        && currentTab != R.id.tabProfileQuestions)
                    handler.sendEmptyMessage(COMPARE_MATCH_QUESTIONS);
				break;
			case R.id.tabProfilePost:
                // Reopening the posts tab throws away the list view, adapter and items and
                // restarts paging at page 1 from the current time in seconds. showTimeline then
                // builds everything fresh.
                if (!lockTab && currentTab != R.id.tabProfilePost) {
                    if (timelineFeed != null) {
                        timelineFeed.clearChoices();
                        timelineFeed = null;
                        timelineAdapter = null;
                    }

                    if (timelineList != null) {
                        timelineList.clear();
                        timelineList = null;
                    }

                    startPage = 1;
                    startSince = System.currentTimeMillis() / 1000;
                    handler.sendEmptyMessage(LOAD_TIMELINE);
                }
				break;
			case R.id.tabProfileImage:
                if (!lockTab && currentTab != R.id.tabProfileImage) {
                    // The message is only queued, so the photo view and list below are cleared
                    // before loadUserImage runs on a later pass of the main looper.
                    handler.sendEmptyMessage(LOAD_PHOTO);
                    if (photoView != null) {
                        photoView.clearChoices();
                        photoView = null;
                        photoAdapter = null;
                    }
                    if (photoList != null) {
                        photoList.clear();
                        photoList = null;
                    }
                }
				break;
			case R.id.buttonReport:
                report();
				break;
            case R.id.buttonEdit:
                APP().next(this, new Intent(this, UpdateProfileActivity.class));
                break;
            }
        }
	
	/**
	 * Sends a friend request for userId. On success the button shows the request-sent label, loses
	 * its click listener so it cannot be resent, and the status becomes 2 to match.
	 */
	private void addFriend() {
		
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {

			@Override
			public void onComplete(Boolean result) {
				dismissLoading();
				if (result) {
					handler.sendEmptyMessage(WATTING_FRIEND_REQ);
					buttonAddFriend.setOnClickListener(null);
					if (friendProfile != null) {
						friendProfile.setFriendStatus(2);
					}
				}
			}
		};
		showLoading();
		APP().getServices().friendRequest(userId, callback);
	}
	
	/**
	 * Removes the friendship. On success it restores the add-friend look on the UI thread and
	 * installs a listener that sends ADD_FRIEND, then sets the status to 1 so the report menu
	 * stops offering unfriend.
	 */
	private void unFriend() {
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				dismissLoading();
				if (result) {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							buttonAddFriend.setText(getString(R.string.ADD_AS_FRIEND));
							buttonAddFriend.setTextColor(getResources().getColor(android.R.color.white));
							imageAddFriend.setImageResource(R.drawable.icon_add_friend_none);
							addFriendLayout.setBackgroundResource(R.drawable.profile_btn_stretchable);
							buttonAddFriend.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									handler.sendEmptyMessage(ADD_FRIEND);
								}
							});
							
						}
					});
					
					if (friendProfile != null) {
						friendProfile.setFriendStatus(1);
					}
				}
			}
		};
		showLoading();
		APP().getServices().friendUnFriend(userId, callback);
	}

	/**
	 * Accepts an incoming request. The status becomes 4 (friend) and ADD_FRIEND_SUCCESS restyles
	 * the button green.
	 */
	private void acceptFriendsRequest() {
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				dismissLoading();
				if (result) {
					friendProfile.setFriendStatus(4);
					handler.sendEmptyMessage(ADD_FRIEND_SUCCESS);
					
				}
			}
		};
        showLoading();
		APP().getServices().friendAccept(userId, callback);
	}
	

    /**
     * Follows the viewed user, not allowed on one's own profile. On success the follow indicator
     * is shown and the cached profile is marked as followed, so the next double tap unfollows.
     */
    private void addFollow() {
        if (!isME) {
            showLoading();
            getServices().addFollow(userId, new ServicesCallback<Boolean>(this) {
                @Override
                public void onComplete(Boolean result) {
                    dismissLoading();
                    if (result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonFollow.setVisibility(View.VISIBLE);
                                friendProfile.setFollow(true);
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Mirror of addFollow: hides the follow indicator and clears the follow flag, so the next
     * double tap follows again.
     */
    private void removeFollow() {
        if (!isME) {
            showLoading();
            getServices().removeFollow(userId, new ServicesCallback<Boolean>(this) {
                @Override
                public void onComplete(Boolean result) {
                    dismissLoading();
                    if (result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	buttonFollow.setVisibility(View.GONE);
                                friendProfile.setFollow(false);
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Green "friend" styling, used for friend status 4 and after accepting a request.
     */
    private void setAddFriendButton() {
    	 addFriendLayout.setBackgroundResource(R.drawable.profile_btn_stretchable_green);
         imageAddFriend.setImageResource(R.drawable.icon_add_friend_active);
         buttonAddFriend.setTextColor(getResources().getColor(R.color.font_green));
         buttonAddFriend.setText(R.string.FRIEND);
         buttonAddFriend.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Label for the owner's verify button. Status 1, and any status not listed, use
	 * VERIFY_PROFILE; 3 and 4 show the waiting label. Status 2 is handled by showProfile before
	 * this is called.
	 */
	private void setVerifyButton(int verifiedProfile) {
		buttonAddFriend.setVisibility(View.VISIBLE);
		int textId = R.string.VERIFY_PROFILE;
		switch (verifiedProfile) {
		case 1:
			textId = R.string.VERIFY_PROFILE;
			break;
		
		case 3:
		case 4:
			textId = R.string.WAITING_VERIFY_MY_PROFILE;
			break;
		
		}
		buttonAddFriend.setText(textId);
	}
	
	/**
	 * Shows the info tab, reusing friendProfile when it is already set, else the temp-cached
	 * profile when its id matches userId, else fetching from the service. The friend and chat
	 * buttons stay hidden until showProfile decides what this viewer may see.
	 */
	private void loadProfile() {
		Log.d(TAG, "loadProfile");

        if (currentTab != R.id.tabProfileInfo) {
            resetTab();
            tabProfileInfo.setBackgroundResource(R.drawable.profile_tabs_profile_d);
            currentTab = R.id.tabProfileInfo;
        }
		
		addFriendLayout.setVisibility(View.GONE);
		buttonChat.setVisibility(View.GONE);
		
        lockTab = true;
		// An empty userId cannot be loaded; the error alert's callback navigates back.
		if(empty(userId)){
			OnClickCallback callback = new OnClickCallback() {
				@Override
				public void onClick() {
					APP().back(ViewProfileActivity.this);
				}
			};
			systemErrorAlert(callback);
		}else{
			if (friendProfile != null) {
				handler.sendEmptyMessage(SHOW_PROFILE);
			} else {

				// The cache entry is used only when its user id equals userId; any other cached
				// profile is dropped and a fresh fetch replaces it below.
				friendProfile = (UserProfile)APP().getTempCache("CURRENT_VIEW_PROFILE");
				Log.i(TAG, "friendProfile id = " + (friendProfile == null ? "null" : friendProfile.getUserId()));
				Log.i(TAG, "userId id = " + userId);
				if (friendProfile != null && friendProfile.getUserId().equals(userId)) {
					isME = (friendProfile.getUserId().equals(APP().getMyProfile().getUserId()));
					handler.sendEmptyMessage(SHOW_PROFILE);
					
				} else {
					friendProfile = null;
					ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(this) {
                        @Override
                        public void onComplete(UserProfile result) {
                            // The fetched profile is cached under the same key, so reopening this
                            // user's profile can skip the network call, and a view-profile
                            // analytics event is recorded.
                            friendProfile = result;
				            APP().setTempCache("CURRENT_VIEW_PROFILE", friendProfile);
                            isME = (friendProfile.getUserId().equals(APP().getMyProfile().getUserId()));
                            handler.sendEmptyMessage(SHOW_PROFILE);
                            GoogleAnalyticUtils.trackViewProfileEvent(ViewProfileActivity.this, friendProfile.getUserId(),
                                    friendProfile.getUsername());
                        }
                        @Override
                        public void onTimeout() {
                            super.onTimeout();
                            // On timeout or error the tabs are unlocked again, since showProfile,
                            // which normally clears the lock, will not run.
                            lockTab = false;
                        }
                        @Override
                        public void onError() {
                            super.onError();
                            lockTab = false;
                        }
					};
                    showLoading();
					APP().getServices().getUserProfile(userId, callback);
				}
			}
		}
	}
	
	/**
	 * Renders the info tab from friendProfile. The info view is inflated once and re-added to
	 * content each time. It sets header, visitor or owner controls, shared friends and interests,
	 * friend status and profile fields, then unlocks the tabs and reveals the main content.
	 */
	private void showProfile(){
		if (friendProfile != null) {
			if (info == null) {
                info = inflater.inflate(R.layout.profile_view_info, null);
			}
            addFriendLayout.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);
			content.addView(info);
			Log.i(TAG, "isFollow = " + friendProfile.isFollow());
			if (!isME) {
				// Visitors see the match score as a percentage, e.g. getMatchesScore() of 87 shows
				// "87%", and see the verified badge only for verified status 2.
				textPromote.setText(friendProfile.getMatchesScore() + "%");
				textPromote.setVisibility(View.VISIBLE);
				buttonChat.setVisibility(View.VISIBLE);
				if (friendProfile.getVerifiedProfile() == 2){
					verifyImage.setVisibility(View.VISIBLE);
				}
				if (friendProfile.isFollow()) {
					buttonFollow.setVisibility(View.VISIBLE);
                }
            } else {
				if (friendProfile.getVerifiedProfile() == 2) {
					addFriendLayout.setBackgroundResource(0);
					imageAddFriend.setImageResource(R.drawable.icon_ellipse);
                }
				buttonChat.setVisibility(View.GONE);
				buttonFollow.setVisibility(View.GONE);
            }

			ownerName.setText(friendProfile.getUsername());
			// Builds "city, country", dropping the comma when one part is missing, e.g. "Lyon,
			// France", "Lyon" or "France".
			String address = "";
			if(!empty(friendProfile.getCity())){
                address = friendProfile.getCity();
            }
			if (friendProfile.getCountry() != null) {
                address += empty(address) ? "" : ", ";
                address += friendProfile.getCountry().getDisplayCountry();
            }
			if(friendProfile.getBirthdate() != null){
				// Age in whole years from elapsed milliseconds converted to days and divided by
				// 365, ignoring leap days. For example, 10,000 days gives 27 and the text "27 /
				// Lyon, France".
				int diffDays = (int) ((System.currentTimeMillis() - friendProfile.getBirthdate().getTime()) / (24 * 60 * 60 * 1000));
				int diffYear = diffDays / 365;
                address = diffYear + " / " + address;
			}
			ownerAddress.setText(address);

			if (!empty(friendProfile.getProfileImageUrl())) {
                DisplayImageOptions options = DisplayImageHelper
						.getUserProfile(R.drawable.avatar_stripe_bg);
				imageLoader.displayImage(friendProfile.getProfileImageUrl(),
						avatarImage, options);
				
				// Tapping the avatar opens the image full screen. The listener is attached only
				// when an avatar URL exists.
				avatarImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ViewProfileActivity.this, ImageFullscreenActivity.class);
			            intent.putExtra("imageURL", friendProfile.getProfileImageUrl());
                        APP().nextNotFinish(ViewProfileActivity.this, intent);
					}
				});
			}
			if (!empty(friendProfile.getCoverImageUrl())) {
                DisplayImageOptions options = DisplayImageHelper
						.getBlur(R.drawable.settings_top_bg);
				imageLoader.displayImage(friendProfile.getCoverImageUrl(),
						topCover, options);
			}
			
			Log.d(TAG, "Friend UserId = " + friendProfile.getUserId());
			Log.d(TAG, "My UserId = " + APP().getMyProfile().getUserId());
			
			View buttonEdit = findViewById(R.id.buttonEdit);
			View buttonReport = findViewById(R.id.buttonReport);
            // The owner sees edit instead of report and never the shared section. Verified status
            // 2 shows the verification date as dd/MM/yyyy, or hides the button area if no date is
            // known; other statuses go through setVerifyButton.
            if (isME) {
                info.findViewById(R.id.shareLayout).setVisibility(View.GONE);
                buttonEdit.setVisibility(View.VISIBLE);
                buttonReport.setVisibility(View.GONE);
                if (friendProfile.getVerifiedProfile() == 2) {
                    if (friendProfile.getVerifiedProfileSince() != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                                APP().getLocale());
                        buttonAddFriend.setText(getString(R.string.VERIFY_SINCE_DATE,
                                sdf.format(friendProfile.getVerifiedProfileSince())));
                    } else {
                        addFriendLayout.setVisibility(View.GONE);
                    }
                } else {
                    setVerifyButton(friendProfile.getVerifiedProfile());
                }
            } else {
                buttonEdit.setVisibility(View.GONE);
                buttonReport.setVisibility(View.VISIBLE);
				// The shared section appears only if there is at least one mutual friend or shared
				// interest. When only one kind is present, the other row is hidden and the
				// remaining row takes the input_full background.
				if (friendProfile.getFacebookMutualFriendsCount() < 1 && friendProfile.getMatchInterestCount() < 1) {
					info.findViewById(R.id.shareLayout).setVisibility(View.GONE);
                } else {
					View shareFriendLayout = info.findViewById(R.id.shareFriendLayout);
					View shareInterests = info.findViewById(R.id.shareInterests);
					
                    if (friendProfile.getFacebookMutualFriendsCount() > 0) {
                        if (friendProfile.getMatchInterestCount() < 1) {
                            shareFriendLayout
                                    .setBackgroundResource(R.drawable.input_full);
                            shareInterests.setVisibility(View.GONE);
                        }

                        ButtonPlus buttonShareFriend = (ButtonPlus) info.findViewById(R.id.buttonShareFriend);
                        buttonShareFriend.setText(getString(R.string.SHARED_FRIENDS_NUMBER,
                                Integer.valueOf(friendProfile.getFacebookMutualFriendsCount())));
                        buttonShareFriend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	runOnUiThread( new Runnable() {
    								
    								@Override
    								public void run() {
    									// Mutual friends are listed only when
    									// getIsViewMutualFriend() is "1"; otherwise a dialog
    									// explains the feature and its purchase button opens the
    									// shop.
    									if (friendProfile.getIsViewMutualFriend().equals("1")) {
    										APP().setTempCache("FRIEND_LIST",friendProfile.getFacebookMutualFriendsList());
    										APP().nextNotFinish(ViewProfileActivity.this, new Intent(ViewProfileActivity.this,ViewShareFriendActivity.class));
    									} else {
    										final Dialog dialog = DialogBulder.create(ViewProfileActivity.this, R.layout.dialog_buy_more);
    											
    										final TextViewPlus title = (TextViewPlus)dialog.findViewById(R.id.title);
    										final TextViewPlus detail = (TextViewPlus)dialog.findViewById(R.id.detail);
    										final Button buttonPurchase = (Button) dialog.findViewById(R.id.buttonPurchase);
    										
    										title.setText(getString(R.string.FEATURE_MUTUAL_FRIENDS_TITLE));
    										detail.setText(getString(R.string.FEATURE_MUTUAL_FRIENDS_MESSAGE));
    										buttonPurchase.setOnClickListener(new View.OnClickListener() {
    											@Override
    											public void onClick(View v) {
    												dialog.cancel();
    												runOnUiThread( new Runnable() {
    													@Override
    													public void run() {
    														APP().nextNotFinish(ViewProfileActivity.this, new Intent(ViewProfileActivity.this,ShopActivity.class));
    													}
    												});
    											}
    										});
    										dialog.show();
    									}
    								}
    							});
                            }
                        });
                    } else {
                        shareFriendLayout.setVisibility(View.GONE);
                    }
					
                    if (friendProfile.getMatchInterestCount() > 0) {
                        if (friendProfile.getFacebookMutualFriendsCount() < 1) {
                            shareInterests.setBackgroundResource(R.drawable.input_full);
                            shareFriendLayout.setVisibility(View.GONE);
                        }

                        ButtonPlus buttonShareInterest = (ButtonPlus)info.findViewById(R.id.buttonShareInterest);
                        buttonShareInterest.setText(getString(R.string.SHARED_INTERESTS_NUMBER,
                                Integer.valueOf(friendProfile.getMatchInterestCount())));
                        buttonShareInterest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The interest list is handed to the next screen through the app
                                // temp cache under "INTERESTS_LIST", the same way mutual friends
                                // use "FRIEND_LIST".
                                APP().setTempCache("INTERESTS_LIST", friendProfile.getMatchInterestList());
                                APP().nextNotFinish(ViewProfileActivity.this,
                                        new Intent(ViewProfileActivity.this, ViewShareFriendActivity.class));
                            }
                        });
                    }
				}

				Log.d(TAG, "FriendStatus = " + friendProfile.getFriendStatus());
                // Status 2 shows request sent, 3 prompts a response and 4 shows the friend
                // styling. Status 1 keeps the label from the layout.
                switch (friendProfile.getFriendStatus()) {
                case 2:
                    buttonAddFriend.setText(R.string.FRIEND_REQUEST_SENT);
                break;
                case 3:
                    buttonAddFriend.setText(R.string.RESPOND_TO_FRIEND_REQUEST);
                break;
                case 4:
                    setAddFriendButton();
                break;
                }
                
			}
			if (empty(friendProfile.getStatusUpdate())) {
				findViewById(R.id.statusLayout);
			} else {
				JellyBeanSpanFixTextView text = (JellyBeanSpanFixTextView) findViewById(R.id.textStatusUpdate);
				text.setText(friendProfile.getStatusUpdate());
			}
            info.findViewById(R.id.labelShareFriend).setBackgroundResource(
                    R.drawable.icon_profile_share_friend_d);
            info.findViewById(R.id.labelShareInterest).setBackgroundResource(
					R.drawable.icon_profile_share_interests_d);
			
            // Height is stored in centimetres and shown in feet and inches too. For 180 cm, feet =
            // (int)(180/30.48) = 5 and inches = (int)(70.87 − 60) = 10, giving 5' 10" (180 plus
            // the CM string).
            int heightCm = friendProfile.getHeight();
            if (heightCm > 0) {
                int feet = (int) (heightCm / 30.48);
                int inches = (int) ((heightCm / 2.54) - (feet * 12));
                String h = feet + "' " + inches + "\" (" + heightCm + getString(R.string.CM) + ")" ;
                setButtonData(info, R.id.textHeight, h);
            }
			
            setButtonData(info, R.id.textFollow, "" + friendProfile.getFollowCount());

			// Each coded profile field is mapped to its label through getApiText; code 0 or an
			// out-of-range code gives null, and setButtonData then leaves that field as the layout
			// had it.
			setButtonData(info, R.id.textRelationship,
                    getApiText(R.array.api_profile_in_relationship, friendProfile.getRelationship()));

			setButtonData(info, R.id.textBodyType, getApiText(
                    R.array.api_profile_body_type, friendProfile.getBodyType()));

			setButtonData(info, R.id.textSmoking, getApiText(
                    R.array.api_profile_smoking, friendProfile.getSmoking()));

			setButtonData(info, R.id.textDrinking, getApiText(
                    R.array.api_profile_drinking, friendProfile.getDrinking()));

			setButtonData(info, R.id.textReligion, getApiText(
                    R.array.api_profile_religion, friendProfile.getReligion()));

			setButtonData(info, R.id.textZodiac, getApiText(
                    R.array.api_profile_zodian_sign, friendProfile.getZodiacSign()));

			setButtonData(info, R.id.textBloodType, getApiText(
                    R.array.api_profile_blood_type, friendProfile.getBloodType()));

			setButtonData(info, R.id.textEducation, getApiText(
                    R.array.api_profile_education, friendProfile.getEducation()));

			setButtonData(info, R.id.textJob, getApiText(
                    R.array.api_profile_job, friendProfile.getJob()));

			setButtonData(info, R.id.textAnnualIncome, getApiText(
                    R.array.api_profile_annual_income, friendProfile.getAnnualIncome()));
			
			// Only now may the user switch tabs.
			lockTab = false;
			dismissLoading();
			showMainContent();
		}
	}
	
	/**
	 * Highlights the match-questions tab, locks tabs and requests the answer comparison for
	 * userId. Success stores the list and sends SHOW_COMPARE_MATCH_QUESTIONS; error or failure
	 * unlocks the tabs.
	 */
	private void loadCompareMatchQuestion(){
		Log.i(TAG, "loadCompareMatchQuestion");
		lockTab = true;

        if (currentTab != R.id.tabProfileQuestions) {
            resetTab();
            tabProfileQuestions.setBackgroundResource(R.drawable.profile_tabs_match_test_d);
            currentTab = R.id.tabProfileQuestions;
        }

		ServicesCallback<List<MatchingAnswer>> callback = new ServicesCallback<List<MatchingAnswer>> (this) {

			@Override
			public void onComplete(List<MatchingAnswer> result) {
				listMatchingAnswers = result;
				handler.sendEmptyMessage(SHOW_COMPARE_MATCH_QUESTIONS);
			}

			@Override
			public void onError() {
				super.onError();

				lockTab = false;
			}

			@Override
			public void onFail(String msg) {
				super.onFail(msg);
				lockTab = false;
			}
		};
		
		showLoading();
		APP().getServices().compareMatchingAnswer(userId, callback);
	}

	/**
	 * Builds one padded vertical layout of question rows and adds it to content. A null result
	 * only unlocks the tabs and shows nothing.
	 */
	private void showCompareMatchQuestion(){
		Log.i(TAG, "showCompareMatchQuestion");
		if (listMatchingAnswers == null) {
			lockTab = false;
			return;
		}
		int p = (int) this.getResources().getDimension(R.dimen.default_padding);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		layout.setPadding(p, p, p, p);
        DisplayImageOptions options = DisplayImageHelper
				.getUserProfile(R.drawable.avatar_stripe_bg);

        // On one's own profile each row shows the question with the owner's answer and the owner's
        // avatar; the two-person avatar views are hidden.
        if (isME) {
            for (MatchingAnswer answer : listMatchingAnswers) {
                View view = inflater.inflate(R.layout.profile_view_question_match, null);
                ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
                ImageView friendImage = (ImageView) view.findViewById(R.id.friendImage);
                ImageView myProfileImage = (ImageView) view.findViewById(R.id.myProfileImage);
                profileImage.setVisibility(View.GONE);
                friendImage.setVisibility(View.GONE);
                myProfileImage.setVisibility(View.VISIBLE);

                TextViewPlus textQuestion = (TextViewPlus) view.findViewById(R.id.textQuestions);
                TextViewPlus textFriendAnswer = (TextViewPlus) view.findViewById(R.id.textFriendAnswer);
                imageLoader.displayImage(myProfile.getProfileImageUrl(), myProfileImage, options);
                textQuestion.setText(answer.getQuestion());
                textFriendAnswer.setText(answer.getMyAnswer());

                layout.addView(view);
            }
        } else {
            for (MatchingAnswer answer : listMatchingAnswers) {
                String myAnswer = answer.getMyAnswer();
                String friendAnswer = answer.getFriendAnswer();
                // When the two answers are equal, a single-answer "match" row is used. Otherwise
                // the "notmatch" row shows both answers, each beside the matching person's avatar.
                if (myAnswer.equals(friendAnswer)) {
                    View view = inflater.inflate(R.layout.profile_view_question_match, null);
                    ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
                    ImageView friendImage = (ImageView) view.findViewById(R.id.friendImage);

                    TextViewPlus textQuestion = (TextViewPlus) view.findViewById(R.id.textQuestions);
                    TextViewPlus textFriendAnswer = (TextViewPlus) view.findViewById(R.id.textFriendAnswer);

                    imageLoader.displayImage(friendProfile.getProfileImageUrl(), friendImage, options);
                    imageLoader.displayImage(myProfile.getProfileImageUrl(), profileImage, options);
                    textQuestion.setText(answer.getQuestion());
                    textFriendAnswer.setText(friendAnswer);

                    layout.addView(view);
                } else {
                    View view = inflater.inflate(R.layout.profile_view_question_notmatch, null);
                    ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
                    ImageView friendImage = (ImageView) view.findViewById(R.id.friendImage);

                    TextViewPlus textQuestion = (TextViewPlus) view.findViewById(R.id.textQuestions);
                    TextViewPlus textFriendAnswer = (TextViewPlus) view.findViewById(R.id.textFriendAnswer);
                    TextViewPlus textMyAnswer = (TextViewPlus) view.findViewById(R.id.textMyAnswer);

                    imageLoader.displayImage(friendProfile.getProfileImageUrl(), friendImage, options);
                    imageLoader.displayImage(myProfile.getProfileImageUrl(), profileImage, options);

                    textQuestion.setText(answer.getQuestion());
                    textFriendAnswer.setText(friendAnswer);
                    textMyAnswer.setText(myAnswer);

                    layout.addView(view);
                }
            }
        }
		dismissLoading();
		content.addView(layout);
		lockTab = false;
	}

	/**
	 * Requests one page of userId's timeline with the given page and since values. Success merges
	 * the items into timelineList and sends SHOW_TIMELINE; failure clears both lock flags.
	 */
	private void loadTimeline(final int page, final long since) {
		Log.i(TAG, "loadTimeline");
		if (currentTab != R.id.tabProfilePost) {
			resetTab();
			tabProfilePost.setBackgroundResource(R.drawable.profile_tabs_posts_d);
			currentTab = R.id.tabProfilePost;
        }
        lockTab = true;

		ServicesCallback<List<FeedItem>> callback = new ServicesCallback<List<FeedItem>>(this) {

            @Override
            public void onComplete(List<FeedItem> result) {
                if (result != null && !result.isEmpty()) {
                    if (timelineList == null) {
                        timelineList = result;
                    } else {
                        // Later pages are appended in order, skipping items already present by
                        // equals(). Page 1 is prepended walking backwards to keep server order:
                        // list [C,D] with result [A,B,C] becomes [B,C,D] then [A,B,C,D].
                        if (page > 1) {
                            for (int i = 0; i < result.size(); i++) {
                                if (!timelineList.contains(result.get(i))) {
                                    timelineList.add(result.get(i));
                                }
                            }
                        } else {
                            for (int i = result.size() - 1; i >= 0; i--) {
                                if (!timelineList.contains(result.get(i))) {
                                    timelineList.add(0, result.get(i));
                                }
                            }
                        }
                    }

                    // The page counter advances only if startSince still equals the value this
                    // request used, so a response arriving after the tab was reset does not shift
                    // the new paging.
                    if (startSince == since) { 
                        startPage++;
                    }
                }
                Log.i(TAG, "page = " + page);
                Log.i(TAG, "result = " + result);
                Log.i(TAG, "cardList = " + timelineList);
                handler.sendEmptyMessage(SHOW_TIMELINE);
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                lockTab = false;
                isLoadingTimeline = false;
            }

            @Override
            public void onError() {
                super.onError();
                lockTab = false;
                isLoadingTimeline = false;
            }
        };

        isLoadingTimeline = true;
        showLoading();
		Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + page);
        params.put("since", "" + since);
        params.put("owner_timeline_id", userId);
        APP().getServices().userTimeline(params, callback);
    }

	/**
	 * Creates the list view and adapter on the first call and afterwards only notifies the adapter
	 * of merged items. It resizes the list to fit its rows and clears both lock flags even when
	 * timelineList is null.
	 */
	private void showTimeline(){
		dismissLoading();
		if(timelineList != null){ 
			Log.i(TAG, "showTimeline=" + timelineList.size());
			if (timelineFeed == null) {
                timelineFeed = (ListView)getLayoutInflater().inflate(R.layout.profile_view_my_timeline, null);
                content.addView(timelineFeed);
            }
			
			if(timelineAdapter == null){
				timelineAdapter = new TimelineAdapter(this, APP(), timelineList);
				timelineFeed.setAdapter(timelineAdapter);
			}else{
				timelineAdapter.notifyDataSetChanged();
			}
			setListViewHeightBasedOnChildren();
		}
		isLoadingTimeline = false;
		lockTab = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult = " + requestCode + ";" + resultCode + ";" + data);
		// Only OK results that carry data are handled; cancelled or data-less results are ignored
		// and not passed to the superclass.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case LOAD_PROFILE:
				startPage = 1;
				startSince = System.currentTimeMillis() / 1000;
				break;
			// When the full-screen viewer reports that an image was deleted, the content is
			// cleared and the photos are reloaded.
			case VIEW_FULL_IMAGE:
                boolean isDelete = data.getBooleanExtra("isDelete", false);
				if (isDelete) {
                    this.resetTab();
                    handler.sendEmptyMessage(LOAD_PHOTO);
                }
				break;
            case ADD_MY_PHOTO:
                final String[] imagePaths = data.getStringArrayExtra(PhotoGalleryActivity.IMAGE_PART);
                if (imagePaths != null && imagePaths.length > 0) {
                    showLoading();
                    myImageList.clear();
                    // Decoding and scaling run on a background task. Each image wider than 640 px
                    // is scaled by width, then the result is checked again against 640 px height,
                    // and is stored as a JPEG "user_images" part; UPLOAD_MY_PHOTO follows when all
                    // are ready.
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            int maxSize = 640;
                            for(String filePath : imagePaths) {
                                Bitmap tmp = ImageUtils.getBitmap(ViewProfileActivity.this,Utils.toFilePathToUri(filePath));
                                if (tmp.getWidth() > maxSize) {
                                    tmp = ImageUtils.scaleWidthImage(tmp, maxSize);
                                }
                                if (tmp.getHeight() > maxSize) {
                                    tmp = ImageUtils.scaleHeightImage(tmp, maxSize);
                                }
                                myImageList.add(new MultipartParam("user_images", ImageUtils.getByte(tmp, Bitmap.CompressFormat.JPEG)));
                            }
                            handler.sendEmptyMessage(UPLOAD_MY_PHOTO);
                        }
                    };
                    APP().runTask(run);
                }
            break;
			default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    
    /**
     * Uploads myImageList. On completion the info tab is marked current, so the following
     * LOAD_PHOTO sees a different tab, resets the content and reselects the photos tab before
     * reloading.
     */
    private void uploadMyPhoto() {
        ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {

            @Override
            public void onComplete(Boolean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetTab();
                        tabProfileInfo.setBackgroundResource(R.drawable.profile_tabs_profile_d);
                        currentTab = R.id.tabProfileInfo;
                    }
                });
                handler.sendEmptyMessage(LOAD_PHOTO);
            }
        };

        showLoading();
        getServices().addMyUserImage(myImageList, callback);
    }
    
    /**
     * Highlights the photos tab, locks tabs and fetches userId's photos. Success stores the list
     * and shows it after a 500 ms delay; error or failure unlocks the tabs.
     */
    private void loadUserImage(){

        if (currentTab != R.id.tabProfileImage) {
            resetTab();
            tabProfilePhoto.setBackgroundResource(R.drawable.profile_tabs_photos_d);
            currentTab = R.id.tabProfileImage;
        }
        lockTab = true;

        ServicesCallback<List<PhotoItem>> callback = new ServicesCallback<List<PhotoItem>>(this) {

            @Override
            public void onComplete(List<PhotoItem> result) {
                photoList = result;
                Log.i(TAG,"loadPhoto +" +result);
                handler.sendEmptyMessageDelayed(SHOW_PHOTO, 500);
            }

            @Override
            public void onError() {
                super.onError();

                lockTab = false;
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                lockTab = false;
            }

        };

        showLoading();
        APP().getServices().getUserImage(userId, callback);
    }
    
    /**
     * For the owner, a PhotoItem with photo id "isME" is inserted at position 0 ahead of the real
     * photos, and the adapter receives the isME flag with the combined list.
     */
    private void showPhoto() {

        dismissLoading();
        Log.i(TAG,"showPhoto +" +photoList);

        if (photoList != null) {
            if (photoView == null) {
                photoView = (GridView) getLayoutInflater().inflate(R.layout.profile_view_my_pictures, null);
            }

            if (isME) {
                PhotoItem addImage = new PhotoItem();
                addImage.setPhotoId("isME");
                photoList.add(0, addImage);
            }
            photoAdapter = new ViewProfilePhotoAdapter(this, isME, photoList);
            photoView.setAdapter(photoAdapter);
            
		    content.addView(photoView);
        }
        lockTab = false;
    }
	
	/**
	 * If the previous screen was opened from chat, finishing returns to it instead of stacking a
	 * second chat. Otherwise the back intent is pushed and chat opens with this userId.
	 */
	private void goToChat() {
        if (!openChat) {
            openChat = true;

            Log.i(TAG, "goToChat");
            Intent backIntent = APP().getBack();

            if (backIntent != null && backIntent.getBooleanExtra("fromChatActivity", false)) {
                Log.i(TAG, "goToChat = finish");
                this.finish();
            } else {
                APP().push(backIntent);
                Log.i(TAG, "goToChat = new");

                Intent chatIntent = new Intent(ViewProfileActivity.this, ChatActivity.class);
                chatIntent.putExtra("user_id", userId);
                APP().next(ViewProfileActivity.this, chatIntent);
            }
        }
	}
	
	/**
	 * Popup with report and block entries, plus unfriend only for friend status 4. Each choice is
	 * routed by its item id string to a handler message.
	 */
	private void report() {
		int iconSize = (int)this.getResources().getDimension(R.dimen.menu_popup_icon_size);
        MenuItem<String> reportItem = new MenuItem<String>();
        reportItem.setIcon(this.getResources().getDrawable(R.drawable.icon_report));
        reportItem.setItemId("report");
        reportItem.setTitle(getString(R.string.REPORT_MARK_AS_SPAM));
        reportItem.setIconSize(iconSize);
        
        MenuItem<String> blockItem = new MenuItem<String>();
        blockItem.setIcon(this.getResources().getDrawable(R.drawable.icon_block));
        blockItem.setItemId("block");
        blockItem.setTitle(getString(R.string.BLOCK_THIS_USER));
        blockItem.setIconSize(iconSize);
        
        PopupMenu<String> menu = new PopupMenu<String>(this);
		menu.add(reportItem);
		if (friendProfile != null && friendProfile.getFriendStatus() == 4) {
			MenuItem<String> unfriendItem = new MenuItem<String>();
			unfriendItem.setIcon(this.getResources().getDrawable(R.drawable.icon_unfriend));
			unfriendItem.setItemId("unfriend");
			unfriendItem.setTitle(getString(R.string.UN_FRIEND));
			unfriendItem.setIconSize(iconSize);
			menu.add(unfriendItem);
		}
		menu.add(blockItem);
        menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MenuItem<String> item) {
                if ("report".equals(item.getItemId())) {
                    handler.sendEmptyMessage(REPORT_USER);
                } else if ("unfriend".equals(item.getItemId())) {
                    handler.sendEmptyMessage(UN_FRIEND);
                } else if ("block".equals(item.getItemId())) {
                    handler.sendEmptyMessage(BLOCK_USER);
                }
            }
        });

		menu.show();
	}

    /**
     * Opens an email chooser for a message/rfc822 report to the app's address, with a body filled
     * from the viewed user's name and the reporter's username. It is skipped on one's own profile.
     */
    private void reportUser() {
        if (!isME) {
            String body = getString(R.string.REPORT_USER, 
                    friendProfile.getName(), APP().getMyProfile().getUsername());
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.avalable_email)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.REPORT_MARK_AS_SPAM));
            email.putExtra(Intent.EXTRA_TEXT, body);
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, getString(R.string.CONTACT_US)));
        }
    }
    
    /**
     * Asks the service to block userId; the result is not acted on here.
     */
    private void blockUser() {
        if (!isME) {
            ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
                @Override
                public void onComplete(Boolean result) {
                }
            };
            getServices().friendBlockFriend(userId, callback);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables goToChat once the user is back on this screen.
		openChat = false;
	}
	
	/**
	 * Maps a numeric API code to the label at that index of a string-array resource. Index 0 means
	 * unset and returns null, as does any index at or past the array end; e.g. with 5 labels, 3
	 * gives the fourth label and 5 gives null.
	 */
	protected String getApiText(int apiArray, int index){
		String s = null;
		if(index != 0){
			String[] tmp = this.getResources().getStringArray(apiArray);
			if(index < tmp.length){
				s = tmp[index];
			}
		}
		return s;
	}
	
	/**
	 * Empty or null data leaves the view's existing text untouched.
	 */
	protected void setTextData(View v, int fieldId, String data){
		if(!empty(data)){
			((TextViewPlus)v.findViewById(fieldId)).setText(data);
		}
	}
	
	protected void setButtonData(View v, int fieldId, String data){
		if(!empty(data)){
			((ButtonPlus)v.findViewById(fieldId)).setText(data);
		}
	}
    
    /**
     * Empties the content frame and draws every tab unselected. Callers then highlight the new tab
     * and set currentTab.
     */
    private void resetTab() {
        content.removeAllViews();
        currentTab = -1;

        tabProfileInfo.setBackgroundResource(R.drawable.profile_tabs_profile);
        tabProfileQuestions.setBackgroundResource(R.drawable.profile_tabs_match_test);
        tabProfilePost.setBackgroundResource(R.drawable.profile_tabs_posts);
        tabProfilePhoto.setBackgroundResource(R.drawable.profile_tabs_photos);
    }

    /**
     * Sticky Header
     */
    @Override
    public void onScrollChanged(int scrollY) {
        // Keeps the tab bar at the placeholder's position until the scroll passes it, then moves
        // it with the scroll. With placeholder top 400, scrollY 100 gives 400 and scrollY 600
        // gives 600, pinning it to the visible top.
        mStickyView.setTranslationY(Math.max(mPlaceholderView.getTop(), scrollY));
    }

    @Override
    public void onDownMotionEvent() {}

    @Override
    public void onUpOrCancelMotionEvent() {}

    @Override
    public void onScrollUp(int scrollY) {
        // On the posts tab, with no load running, a scroll-up report whose scrollY matches the
        // last recorded one requests the next page. Any other report just records the position.
        if (currentTab == R.id.tabProfilePost && !isLoadingTimeline  && currentScrollY == scrollY) {
            isLoadingTimeline = true;
            handler.sendEmptyMessage(LOAD_TIMELINE);
        } else {
            currentScrollY = scrollY;
        }
    }

    @Override
    public void onScrollDown(int scrollY) {
        currentScrollY = scrollY;
    }
    
	/**
	 * Sets the list's height to the sum of its measured rows plus the dividers between them, so
	 * every row is laid out at once. For example, 3 rows of 120 px with 2 px dividers give 360 + 4
	 * = 364.
	 */
	public void setListViewHeightBasedOnChildren() {
		if (timelineAdapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < timelineAdapter.getCount(); i++) {
				View listItem = timelineAdapter.getView(i, null, timelineFeed);
				// measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
				// natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = timelineFeed.getLayoutParams();
			params.height = totalHeight + (timelineFeed.getDividerHeight() * (timelineAdapter.getCount() - 1));
			timelineFeed.setLayoutParams(params);
			Log.i("height of listItem:", String.valueOf(totalHeight));
		}
	}

	@Override
	protected String trackerCategory() {
		// Fixed category label this screen returns for the inherited trackerCategory hook.
		return "View profile";
	}
}
