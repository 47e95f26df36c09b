/*
 * Runs the public feed screen: a pull-to-refresh card list with a collapsible strip of featured
 * profiles above it, a filter dialog, and two side menus, one for friends and one for
 * notifications. Most loads start by sending a code to the Handler built in initHandler, whose
 * handleMessage runs on the main thread and dispatches to loadTimeline, loadFeaturedProfile,
 * showNotification, loadMyFriend, updateCachePost and showMyFriend. Service callbacks hand their
 * results back through that Handler or through runOnUiThread. A finished timeline load queues the
 * featured-profile load. A finished post creation queues updateCachePost, whose locally inserted
 * card is matched against server data on the next timeline merge. Fields carry the shared state
 * between these paths: cardList, the paging pair startPage and startSince, the FILTER and
 * FEED_GENDER choices, and the notification list.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.adapter.FriendAdapter;
import com.dalviza.avalable.adapter.NotificationAdapter;
import com.dalviza.avalable.adapter.TimelineAdapter;
import com.dalviza.avalable.adapter.ViewPagerAdapter;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.location.LocationCallback;
import com.dalviza.avalable.model.FeaturedProfileItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.FriendItem;
import com.dalviza.avalable.model.NotificationItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.JSONUtils;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.PhotoGalleryActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.TextViewPlus;
import com.renlelin.RenleLinListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PublicTimelineActivity extends MainMenuActivity {
	private static final String TAG = "PublicTimelineActivity";
	private ViewPager viewpagerFeaturedProfile;

	private List<FeedItem> cardList;

	/**
	 * Next page number a pull-up asks for. PULL_DOWN resets it to 1, and loadTimeline raises it
	 * only when a response for the current paging window holds feed items.
	 */
	private int startPage = 1;
	/**
	 * Paging window anchor in Unix seconds, sent as the "since" parameter. loadTimeline compares a
	 * response's own since value with it to tell whether the response still belongs to the current
	 * window.
	 */
	private long startSince = System.currentTimeMillis() / 1000;
	/**
	 * One set of codes serves two uses: Handler message codes dispatched in initHandler, and
	 * request codes for nextForResult and onActivityResult. Codes must stay distinct within each
	 * use, or a message or result would reach the wrong branch.
	 */
	private final int PULL_DOWN = 1, PULL_UP = 2,
			ON_REFRESH_COMPLETE = 6, SELECT_PHOTO = 110, TAKE_PHOTO = 111,
			CREATE_POST = 112, LOAD_FEATURED_PROFILE = 113,
			SHOW_FEATURED_PROFILE = 114, CHECK_NOTIFICATION = 115,
			SHOW_NOTIFICATION_NEW = 116,
			SHOW_NOTIFICATION_OLD = 117, LOAD_MY_FRIEND = 118,
			UPDATE_CACHE_POST = 119, SHOW_MY_FRIEND = 121, FIRST_SIGNIN = 122;
	/**
	 * Filter values sent unchanged as the "filter" request parameter. FILTER_NEARBY also makes
	 * loadTimeline attach the current coordinates.
	 */
	private final String FILTER_MOST_RECENT = "recent", FILTER_POPULAR = "popular", FILTER_NEARBY = "nearby";
	/**
	 * Gender choices sent as the numeric "feed_gender" parameter and used by setFromTextColor to
	 * pick which dialog button is highlighted.
	 */
	private final int FEED_GENDER_ALL = 0, FEED_GENDER_MALE = 1,
			FEED_GENDER_FEMALE = 2;

	FriendAdapter faveritesAdapter;
	FriendAdapter friendAdapter;
	private TimelineAdapter timelineAdapter;
	DisplayImageOptions userProfileOptions;

	private View listCardLayout;
	private View buttonPostLayout;
	private View featuredProfileLayout;

	private Animation removeAnime, showAnime;
	private Handler handler;
	private PullToRefreshListView listCardFeed;

	private TextViewPlus textNotificationCounts;
	private Uri takePhotoUri;
	private boolean isButtonPostTranslation;
	Button showFilter;
	Button buttonFriendShowMore;
	private String FILTER = FILTER_MOST_RECENT;
	private int FEED_GENDER = FEED_GENDER_ALL;

	/**
	 * Featured cards from the latest timeline response. Their count is where updateCachePost
	 * inserts a new local post and where a merge puts cached posts back.
	 */
	private List<FeedItem> featuredList;
	private List<FeaturedProfileItem> featuredProfileList;
	/**
	 * Posts created on this device and shown before the server returns them. loadTimeline either
	 * swaps them for the server copies or re-adds them, and then empties this list.
	 */
	private List<FeedItem> cachePostList = new ArrayList<FeedItem>();

	/**
	 * Current vertical offset of the featured strip and card list: 0 means expanded, -translationY
	 * means collapsed, and the initial -1 matches neither, so the first scroll in either direction
	 * animates.
	 */
	private int currentTranslationY = -1;

	NotificationAdapter notificationAdapter;
	View notificationView;
	PullToRefreshListView notiView;
	MediaPlayer soundNoti;

	InputMethodManager imm;

	/**
	 * Registered in onResume and unregistered in onPause for local broadcasts with the action
	 * "NEW_NOTIFICAION". It only queues CHECK_NOTIFICATION, so the actual fetch runs on the main
	 * thread through the Handler.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("PUBNUB", "on notificationReceiver");
			handler.sendEmptyMessage(CHECK_NOTIFICATION);
		}
	};

	/**
	 * Greys all three gender buttons and then highlights the one matching FEED_GENDER. If
	 * FEED_GENDER holds any other value, all three stay grey.
	 */
	private void setFromTextColor(ButtonPlus everone, ButtonPlus fromGuys,
			ButtonPlus fromGirls) {
		int colorSelect = getResources().getColor(R.color.normal_font);
		int colorUnselect = getResources().getColor(R.color.text_gray);
		everone.setTextColor(colorUnselect);
		fromGuys.setTextColor(colorUnselect);
		fromGirls.setTextColor(colorUnselect);
		if (FEED_GENDER == FEED_GENDER_ALL) {
			everone.setTextColor(colorSelect);
		} else if (FEED_GENDER == FEED_GENDER_MALE)
			fromGuys.setTextColor(colorSelect);
		else if (FEED_GENDER == FEED_GENDER_FEMALE)
			fromGirls.setTextColor(colorSelect);
	}

	/**
	 * Same reset-then-highlight pattern as setFromTextColor, keyed on FILTER. If FILTER holds an
	 * unknown value, no button is highlighted.
	 */
	private void setFilterTextColor(ButtonPlus mostRecent, ButtonPlus popular,
			ButtonPlus nearby) {
		int colorSelect = getResources().getColor(R.color.normal_font);
		int colorUnselect = getResources().getColor(R.color.text_gray);
		mostRecent.setTextColor(colorUnselect);
		popular.setTextColor(colorUnselect);
		nearby.setTextColor(colorUnselect);
		if (FILTER.equals(FILTER_MOST_RECENT))
			mostRecent.setTextColor(colorSelect);
		else if (FILTER.equals(FILTER_POPULAR))
			popular.setTextColor(colorSelect);
		else if (FILTER.equals(FILTER_NEARBY))
			nearby.setTextColor(colorSelect);
	}

	/**
	 * Wires the views, restores the notification badge from storage, sets up the scroll, refresh
	 * and filter listeners, and then starts the first timeline load. initHandler must run before
	 * any listener can post to handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContainer(R.layout.menu_left, R.layout.timeline,
				R.id.buttonHome);

		addFriendMenu((FrameLayout) containerView);
		addNotiMenu((FrameLayout) containerView.findViewById(R.id.contentView));
		initHandler();
		userProfileOptions = DisplayImageHelper
				.getUserProfile(R.drawable.avatar_bg_loading);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		textNotificationCounts = (TextViewPlus) containerView
				.findViewById(R.id.textNotificationCounts);

		// translation value for FeaturedProfile Layout
		final int translationY = (int) getResources().getDimension(
				R.dimen.featured_profile_layout_height);

		APP().clearTempCache("CURRENT_VIEW_PROFILE");

		featuredProfileLayout = containerView
				.findViewById(R.id.featuredProfileLayout);
		viewpagerFeaturedProfile = (ViewPager) containerView
				.findViewById(R.id.viewpagerFeaturedProfile);

		listCardFeed = (PullToRefreshListView) containerView
				.findViewById(R.id.listCardFeed);
		// BOTH lets the list fire pull-down (reload from page 1) and pull-up (next page)
		// refreshes.
		listCardFeed.setMode(PullToRefreshBase.Mode.BOTH);

		listCardLayout = containerView.findViewById(R.id.listCardLayout);
		buttonPostLayout = containerView.findViewById(R.id.buttonPostLayout);

		// The card layout is pinned to the full screen height with bottom padding equal to the
		// collapse distance, so shifting it up by translationY when the featured strip hides does
		// not leave the list short.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams paramFull = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, metrics.heightPixels);
		listCardLayout.setLayoutParams(paramFull);
		listCardLayout.setPadding(0, 0, 0, translationY);

		listCardFeed.setScrollContainer(false);

		APP().firstActive = false;

		// The stored badge text is written by showNotification as a number or "99". An empty
		// string or "0" hides the badge.
		String checkNoti = APP().getDBString("check_count_noti", null);

		if (checkNoti != null && !"".equals(checkNoti) && !"0".equals(checkNoti)) {
			int noti = Integer.parseInt(checkNoti);
			int width;
			String text;
			// Counts above 10 get the wider badge, and anything above 99 is shown as "99".
			// Examples: 7 gives the narrow badge with "7"; 10 also gives the narrow one, since the
			// test is strictly greater; 150 gives the wide one with "99".
			if (noti > 10) {
				width = (int) getResources().getDimension(
						R.dimen.notification_top2_width);
				if (noti > 99)
					text = "99";
				else
					text = "" + noti;
			} else {
				width = (int) getResources().getDimension(
						R.dimen.notification_top1_width);
				text = "" + noti;
			}
			textNotificationCounts.setVisibility(View.VISIBLE);
			textNotificationCounts.setText(text);
			textNotificationCounts.getLayoutParams().width = width;
		} else {
			textNotificationCounts.setVisibility(View.GONE);
			textNotificationCounts.setText("");
		}

		// The fade-out hides the post button only when the animation ends. The fade-in below makes
		// it visible as soon as it starts.
		removeAnime = AnimationUtils.loadAnimation(this, R.anim.alpha_remove);
		removeAnime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				buttonPostLayout.setVisibility(View.GONE);
			}
		});

		showAnime = AnimationUtils.loadAnimation(this, R.anim.alpha);
		showAnime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				buttonPostLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// Both pull gestures are routed through the Handler, so paging state is changed only on
		// the main thread.
		listCardFeed
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						handler.sendEmptyMessage(PULL_DOWN);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						handler.sendEmptyMessage(PULL_UP);
					}
				});

		// Scroll callbacks collapse or expand the featured strip and hide the post button while
		// the list moves.
		listCardFeed
				.setOnViewScrollListener(new PullToRefreshBase.OnViewScrollListener() {

					@Override
					public void onScrollUP() {
						// Collapse slides the strip and the card layout up by the same distance
						// together. Checking currentTranslationY first avoids restarting the
						// animation on every scroll event.
						if (featuredProfileLayout.getVisibility() != View.GONE) {
							if (currentTranslationY != -translationY) {

								featuredProfileLayout.animate().cancel();
								featuredProfileLayout.animate().translationY(
										-translationY);

								listCardLayout.animate().cancel();
								listCardLayout.animate().translationY(
										-translationY);
								currentTranslationY = -translationY;

							}
						}
					}

					@Override
					public void onScrollDown() {
						if (featuredProfileLayout.getVisibility() != View.GONE) {
							// Expansion happens only near the top of the feed: getLatestPosition
							// below 3, for example while row 0, 1 or 2 is the latest shown. It
							// also needs an adapter, which exists only after the first non-empty
							// load.
							if (currentTranslationY != 0
									&& timelineAdapter != null
									&& timelineAdapter.getLatestPosition() < 3) {
								featuredProfileLayout.animate().cancel();
								featuredProfileLayout.animate().translationY(0);

								listCardLayout.animate().cancel();
								listCardLayout.animate().translationY(0);
								currentTranslationY = 0;
							}
						}
					}

					@Override
					public void onStop() {
						// The flag makes the fade-in run once per stop. onScrolling sets it the
						// first time the list moves, so the button is hidden only once per scroll.
						if (isButtonPostTranslation) {
							buttonPostLayout.animate().cancel();
							buttonPostLayout.startAnimation(showAnime);
							isButtonPostTranslation = false;
						}
					}

					@Override
					public void onScrolling() {
						if (!isButtonPostTranslation) {
							buttonPostLayout.animate().cancel();
							buttonPostLayout.setVisibility(View.GONE);
							isButtonPostTranslation = true;
						}
					}

					@Override
					public void onSwipeLeft() {
					}

					@Override
					public void onSwipeRight() {
					}

				});

		showFilter = (Button) containerView.findViewById(R.id.showFilter);
		// One dialog instance is built here and reused, so its six buttons and their colours keep
		// state between openings.
		final Dialog filterDialog = DialogBulder.create(this,
				R.layout.dialog_timeline_filter);
		filterDialog.setCancelable(true);
		filterDialog.setCanceledOnTouchOutside(true);

		final ButtonPlus mostRecent = (ButtonPlus) filterDialog
				.findViewById(R.id.mostRecent);
		final ButtonPlus popular = (ButtonPlus) filterDialog
				.findViewById(R.id.popular);
		final ButtonPlus nearby = (ButtonPlus) filterDialog
				.findViewById(R.id.nearby);

		final ButtonPlus everone = (ButtonPlus) filterDialog
				.findViewById(R.id.everone);
		final ButtonPlus fromGuys = (ButtonPlus) filterDialog
				.findViewById(R.id.fromGuys);
		final ButtonPlus fromGirls = (ButtonPlus) filterDialog
				.findViewById(R.id.fromGirls);
		setFilterTextColor(mostRecent, popular, nearby);
		setFromTextColor(everone, fromGuys, fromGirls);
		showFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the strip is hidden entirely or not collapsed, the button opens the filter
				// dialog. When the strip is collapsed, the click instead scrolls to the top and
				// expands the strip, and the dialog is not shown.
				if (featuredProfileLayout.getVisibility() == View.GONE
						| currentTranslationY != -translationY)
					filterDialog.show();

				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listCardFeed.getListView().smoothScrollToPosition(0);
							featuredProfileLayout.animate().cancel();
							featuredProfileLayout.animate().translationY(0);

							listCardLayout.animate().cancel();
							listCardLayout.animate().translationY(0);
							currentTranslationY = 0;
						}
					});

				}
			}
		});
		// Each filter and gender button reloads only when its choice changes: it shows loading,
		// recolours the buttons and sends PULL_DOWN, which restarts paging at page 1 with the new
		// parameters. The dialog closes either way.
		mostRecent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FILTER != FILTER_MOST_RECENT) {
					FILTER = FILTER_MOST_RECENT;
					showLoading();
					setFilterTextColor(mostRecent, popular, nearby);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});
		popular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FILTER != FILTER_POPULAR) {
					FILTER = FILTER_POPULAR;
					showLoading();
					setFilterTextColor(mostRecent, popular, nearby);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});
		nearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FILTER != FILTER_NEARBY) {
					FILTER = FILTER_NEARBY;
					showLoading();
					setFilterTextColor(mostRecent, popular, nearby);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});
		everone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FEED_GENDER != FEED_GENDER_ALL) {
					FEED_GENDER = FEED_GENDER_ALL;
					showLoading();
					setFromTextColor(everone, fromGuys, fromGirls);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});
		fromGuys.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FEED_GENDER != FEED_GENDER_MALE) {
					FEED_GENDER = FEED_GENDER_MALE;
					showLoading();
					setFromTextColor(everone, fromGuys, fromGirls);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});
		fromGirls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FEED_GENDER != FEED_GENDER_FEMALE) {
					FEED_GENDER = FEED_GENDER_FEMALE;
					showLoading();
					setFromTextColor(everone, fromGuys, fromGirls);
					handler.sendEmptyMessage(PULL_DOWN);
				}
				filterDialog.cancel();
			}
		});

		tracker("View public timeline");
		showLoading();
		// Initial load goes through the same PULL_DOWN path as a manual refresh.
		handler.sendEmptyMessage(PULL_DOWN);

		// User first sign in
		SharedPreferences settings = APP().getSharedPreferences("check_update_profile",
				Context.MODE_PRIVATE);
		String user_id = settings.getString("user_id", null);
		// A missing key reads as true, which takes the loadNotificationFromCache branch. Only a
		// stored false for this user id seeds a single local welcome notification, sets the badge
		// to "1", builds the notification menu and plays the default notification sound; any
		// exception from the sound is ignored.
		Boolean firstTimeNormalUser = settings.getBoolean(user_id, true);
		if (!firstTimeNormalUser) {
			textNotificationCounts.setVisibility(View.VISIBLE);
			textNotificationCounts.setText("1");

			NotificationItem item = new NotificationItem();
			item.setContentId("1");
			item.setMessage(getString(R.string.DETAIL_NOTI_FIRST_APP));
			item.setUserImg("http://a2.mzstatic.com/us/r30/Purple/v4/de/be/06/debe06ac-f1d9-2eef-2f7f-e47b6be2e9d1/mzl.bmigtjik.175x175-75.jpg");
			item.setNotificationType(8);
			notificationList.add(item);

			notificationAdapter = new NotificationAdapter(this, APP(),
					notificationList);
			notificationView = getLayoutInflater().inflate(
					R.layout.menu_right_notification, null);
			notiView = (PullToRefreshListView) notificationView
					.findViewById(R.id.notificationRightMenu);
			notiView.setMode(PullToRefreshBase.Mode.BOTH);
			notiView.setAdapter(notificationAdapter);
			Log.i("TestAppNoti", "set notificationView2 " + notiMenu);
			notiMenu.addView(notificationView);

			try {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(
						getApplicationContext(), notification);
				if (!r.isPlaying())
					r.play();
			} catch (Exception e) {
			}

		}else{
			// Normal path: the first notification fetch also builds the notification menu and its
			// listeners.
			loadNotificationFromCache();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start opens a new paging window anchor without resetting startPage. Responses still
		// in flight for the old anchor no longer advance the page counter.
		startSince = System.currentTimeMillis() / 1000;
	}

	/**
	 * The Handler is created on the main thread in onCreate, so every case below runs on the UI
	 * thread no matter which thread sent the message.
	 */
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PULL_DOWN:
					Log.i(TAG, "PULL_DOWN");
					// Pull-down always asks for page 1 as of now, in seconds, and starts a new paging
					// window there, so the next pull-up asks for page 2.
					startPage = 1;
					startSince = System.currentTimeMillis() / 1000;
					loadTimeline(1, startSince, true);
					break;
				case PULL_UP:
					Log.i(TAG, "PULL_UP");
					// Pull-up reuses the current window's anchor so later pages are cut from the
					// same point in time as page 1.
					loadTimeline(startPage, startSince, false);
					break;
				case ON_REFRESH_COMPLETE:
					onRefreshComplete();
					break;
				case LOAD_FEATURED_PROFILE:
					loadFeaturedProfile();
					break;
				case SHOW_FEATURED_PROFILE:
					showFeaturedProfile();
					break;
				case CHECK_NOTIFICATION:
					showNotification(true, false);
					break;

				case SHOW_NOTIFICATION_NEW:
					showNotification(true, true);
					break;
				case SHOW_NOTIFICATION_OLD:
					showNotification(false, true);
					break;
				case LOAD_MY_FRIEND:
					loadMyFriend();
					break;
				case UPDATE_CACHE_POST:
					updateCachePost();
					break;
				case SHOW_MY_FRIEND:
					// The "search" flag tells showMyFriend to hide the favourites block while
					// search results are shown.
					showMyFriend(msg.getData().getBoolean("search", false));
					break;
				}
			}
		};
	}

	List<FriendItem> faveritesList;
	List<FriendItem> friendList;
	View friendView;
	ListView faveritesListView;
	ListView friendListView;
	View faveritesLayout;
	TextViewPlus friendText;

	EditTextPlus editTextSearch;
	ButtonPlus buttonSearchCancel;

	/**
	 * Opens the friend menu and fetches favourites and friends. The menu view and its listeners
	 * are built once, on the first call. Later calls refill the same lists so the existing
	 * adapters see the new data.
	 */
	private void loadMyFriend() {
		ServicesCallback<List<FriendItem>[]> callback = new ServicesCallback<List<FriendItem>[]>(
				this) {
			@Override
			public void onTimeout() {
			}

			@Override
			public void onFail(String msg) {

			}

			@Override
			public void onError() {
			}

			// result[0] holds favourites and result[1] friends. On the first response an adapter
			// is created only for a non-empty list; after that the list is cleared and refilled in
			// place.
			@Override
			public void onComplete(List<FriendItem>[] result) {
				if (faveritesAdapter == null) {
					faveritesList = result[0];
					if (faveritesList != null && !faveritesList.isEmpty()) {
						faveritesAdapter = new FriendAdapter(
								PublicTimelineActivity.this, APP(),
								faveritesList);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								faveritesListView.setAdapter(faveritesAdapter);
							}
						});
					}
				} else {
					faveritesList.clear();
					faveritesList.addAll(result[0]);
				}

				if (friendAdapter == null) {
					friendList = result[1];
					if (friendList != null && !friendList.isEmpty()) {
						friendAdapter = new FriendAdapter(
								PublicTimelineActivity.this, APP(), friendList);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								friendListView.setAdapter(friendAdapter);
							}
						});
					}
				} else {
					friendList.clear();
					friendList.addAll(result[1]);
				}

				// The 300 ms delay queues the display after the runOnUiThread tasks that attach
				// any new adapters.
				handler.sendEmptyMessageDelayed(SHOW_MY_FRIEND, 300);
			}
		};

		// friendView doubles as the marker that the menu and its listeners already exist, so they
		// are attached only once.
		if (friendView == null) {
			friendView = getLayoutInflater().inflate(
					R.layout.menu_right_friend, null);
			friendListView = (ListView) friendView
					.findViewById(R.id.friendListView);
			faveritesLayout = friendView.findViewById(R.id.faveritesLayout);
			faveritesListView = (ListView) friendView
					.findViewById(R.id.faveritesListView);
			friendMenu.addView(friendView);

			editTextSearch = (EditTextPlus) friendView
					.findViewById(R.id.editTextSearch);
			buttonSearchCancel = (ButtonPlus) friendView
					.findViewById(R.id.buttonSearchCancel);

			friendText = (TextViewPlus) friendView
					.findViewById(R.id.friendText);

			buttonFriendShowMore = (Button) friendView
					.findViewById(R.id.buttonFriendShowMore);

			buttonFriendShowMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					APP().nextNotFinish(PublicTimelineActivity.this,
							new Intent(PublicTimelineActivity.this,
									InviteFriendActivity.class));

				}

			});
			editTextSearch.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-up event on the "enter" button
					if ((keyCode == KeyEvent.KEYCODE_ENTER)
							&& (event.getAction() == KeyEvent.ACTION_UP)) {
						String keyword = editTextSearch.getText().toString()
								.trim();
						// Enter with fewer than 2 characters empties the shown friend list instead
						// of searching. With 2 or more it hides the keyboard and runs search,
						// which the text watcher below may also have started for the same text.
						if (empty(keyword) || keyword.length() < 2) {
							if (friendList != null) {
								friendList.clear();
								handler.sendEmptyMessage(SHOW_MY_FRIEND);
							}
							return false;
						}
						imm.hideSoftInputFromWindow(
								editTextSearch.getWindowToken(), 0);
						editTextSearch.clearFocus();
						search(keyword);
					}
					return false;
				}
			});
			buttonSearchCancel
					.setOnClickListener(new ButtonPlus.OnClickListener() {
						@Override
						public void onClick(View v) {
							imm.hideSoftInputFromWindow(
									editTextSearch.getWindowToken(), 0);
							editTextSearch.setText("");
							editTextSearch.clearFocus();
							handler.sendEmptyMessage(LOAD_MY_FRIEND);
						}
					});
			editTextSearch
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								buttonFriendShowMore.setVisibility(View.GONE);
								buttonSearchCancel.setVisibility(View.VISIBLE);
							} else {
								buttonSearchCancel.setVisibility(View.GONE);
								buttonFriendShowMore.setVisibility(View.VISIBLE);
							}
						}
					});
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String keyword = editTextSearch.getText().toString().trim();
					// Searches on every change once the trimmed text has at least 2 characters.
					// Shorter text clears friendList and redraws, so deleting back to one
					// character leaves an empty list.
					if (keyword.length() > 1) {
						search(keyword);
					} else {
						if (friendList != null) {
							friendList.clear();
							handler.sendEmptyMessage(SHOW_MY_FRIEND);
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			editTextSearch.addTextChangedListener(watcher);

			// On open the cancel button is swapped back for the show-more button. On close the
			// keyboard is hidden.
			friendMenu.setRenleLinListener(new RenleLinListener() {
				@Override
				public void onOpen() {
					if (buttonSearchCancel != null) {
						buttonSearchCancel.setVisibility(View.GONE);
						buttonFriendShowMore.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onClose() {
					if (imm.isActive())
						imm.hideSoftInputFromWindow(
								editTextSearch.getWindowToken(), 0);
				}
			});
		}
		if (notiMenu != null)
			notiMenu.closeLayer(true);

		// Clearing the search text here fires the text watcher, which empties friendList until the
		// pending load refills it.
		if (!friendMenu.isOpened()) {
			friendMenu.openLayer(true);
			editTextSearch.setText("");
		}
		friendText.setText(R.string.LOADING);
		getServices().loadMyFriends(callback);
	}

	/**
	 * Search results reuse friendList: a non-empty result replaces its contents, while an empty or
	 * null result leaves the previous contents shown.
	 */
	private void search(String keyword) {
		ServicesCallback<List<FriendItem>> callback = new ServicesCallback<List<FriendItem>>(
				this) {
			@Override
			public void onComplete(List<FriendItem> result) {
				Log.i(TAG, "search : " + (result == null ? "null" : result.size()));

				if (result != null && !result.isEmpty()) {
					if (friendList == null) {
						friendList = result;
					} else {
						friendList.clear();
						friendList.addAll(result);
					}
				}
				Message msg = handler.obtainMessage(SHOW_MY_FRIEND);
				msg.getData().putBoolean("search", true);
				handler.sendMessage(msg);
			}
		};
		friendText.setText(R.string.LOADING);
		getServices().searchUser(keyword, callback);
	}

	/**
	 * Called from the Handler. With search true the favourites block is hidden; otherwise it is
	 * shown only when a favourites adapter exists.
	 */
	protected void showMyFriend(boolean search) {
		if (search) {
			faveritesLayout.setVisibility(View.GONE);
		} else if (faveritesAdapter != null) {
			faveritesLayout.setVisibility(View.VISIBLE);
			faveritesAdapter.notifyDataSetChanged();
		}
		// Without an adapter, an empty list shows the no-friend layout, and a non-empty one gets a
		// new adapter. The header shows the count, for example 12 friends as "(12)" after the
		// FRIEND label.
		if (friendAdapter == null) {
			if (friendList == null || friendList.isEmpty()) {
				Log.i(TAG, "no friend");
				friendText.setText(R.string.FRIEND);
				friendView.findViewById(R.id.noFriendLayout).setVisibility(
						View.VISIBLE);
				friendListView.setVisibility(View.GONE);

			} else {
				friendText.setText(getString(R.string.FRIEND) + " ("
						+ friendList.size() + ")");
				friendAdapter = new FriendAdapter(PublicTimelineActivity.this,
						APP(), friendList);
				friendListView.setAdapter(friendAdapter);
				friendListView.setVisibility(View.VISIBLE);
			}

		} else {
			// With an adapter the list is always shown, even when empty, whose header then reads
			// "(0)".
			friendText.setText(getString(R.string.FRIEND) + " ("
					+ friendList.size() + ")");
			friendView.findViewById(R.id.noFriendLayout).setVisibility(
					View.GONE);
			friendListView.setVisibility(View.VISIBLE);
			friendAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the request from page, since, filter and gender, and merges the response into
	 * cardList. page and since are captured so that a delayed location retry and the page-counter
	 * check use the values of this call.
	 */
	private void loadTimeline(final int page, final long since,
			final boolean isPullDown) {
		buttonPostLayout.setVisibility(View.GONE);

		ServicesCallback<Object[]> callback = new ServicesCallback<Object[]>(
				this) {
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(final Object[] result) {
				// The card list backs the list view, so it is changed on the UI thread only.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					runOnUiThread(new Runnable() {
						public void run() {
							onComplete(result);
						}
					});
					return;
				}
				// result[0] holds featured cards and result[1] feed cards. A null or empty result
				// changes nothing but still ends the refresh below.
				if (result != null && result.length > 0) {
					featuredList = (List<FeedItem>) result[0];
					List<FeedItem> feedList = (List<FeedItem>) result[1];

					// The first load builds the list as featured cards followed by feed cards and
					// drops any locally cached posts.
					if (cardList == null) {
						cardList = new ArrayList<FeedItem>();
						cardList.addAll(featuredList);
						cardList.addAll(feedList);
						setOfflineDatesBanner();
						cachePostList.clear();
					} else {
						// A pull-down empties the list and rebuilds it from the feed. Walking
						// backwards and inserting at 0 keeps the server order while skipping
						// duplicates. Example: feed [A, B, A] gives [A, B].
						if (isPullDown) { // Pull to refresh add to top
							int idx = 0;
							cardList.clear();
							for (int i = feedList.size() - 1; i >= 0; i--) {
								if (!cardList.contains(feedList.get(i)))
									cardList.add(idx, feedList.get(i));
							}
						} else { // Pull up add to bottom
							// A pull-up appends new feed cards at the bottom, skipping any already
							// present, so overlapping pages do not duplicate cards.
							for (int i = 0; i < feedList.size(); i++) {
								if (!cardList.contains(feedList.get(i)))
									cardList.add(feedList.get(i));
							}
						}

						// Featured cards go back on top in their server order. Going backwards
						// with add(0) turns [F1, F2] into F1, F2, then the rest, and ones already
						// present are skipped.
						for (int i = featuredList.size() - 1; i >= 0; i--) {
							if (!cardList.contains(featuredList.get(i)))
								cardList.add(0, featuredList.get(i));
						}

						if (!cachePostList.isEmpty()) {
							// When the server feed holds every cached post, each cached card is
							// replaced in place by the server copy at the same list position.
							if (feedList.containsAll(cachePostList)) {
								// clear cache if contain on server
								for (int i = 0; i < cachePostList.size(); i++) {
									FeedItem cacheItem = cachePostList.get(i);
									int idx1 = feedList.indexOf(cacheItem);
									int idx2 = cardList.indexOf(cacheItem);
									cardList.remove(idx2);
									cardList.add(idx2, feedList.get(idx1));
								}
								Log.i("TestApp", "cachePostList :: clear");
							} else {
								// Otherwise, if any cached post is missing from the card list, all
								// cached posts are inserted right after the featured block, for
								// example at index 2 when there are 2 featured cards.
								if (!cardList.containsAll(cachePostList))// add
																			// cache
																			// ตรงท็อปที่ทับกับ
																			// feature
									cardList.addAll(featuredList.size(),
											cachePostList);
							}
							// The cache is emptied after either branch, so a local post is
							// reconciled on only one merge.
							cachePostList.clear();
						}
						setOfflineDatesBanner();
					}
					// Only a non-empty response for the current paging window moves the page
					// counter. A pull-down opens the window at page 1, so the next pull-up asks for
					// page 2; a pull-up with page 2 that returns items makes the next one ask for 3.
					if (startSince == since && !feedList.isEmpty())
						startPage++;
				}

				// An empty card list only ends the refresh. Otherwise the adapter is created once
				// and then notified, and each successful load queues a featured-profile reload.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (cardList == null || cardList.isEmpty()) {
							onRefreshComplete();
						} else {
							if (timelineAdapter == null) {
								timelineAdapter = new TimelineAdapter(
										PublicTimelineActivity.this, APP(),
										cardList);
								listCardFeed.setAdapter(timelineAdapter);
							} else {
								timelineAdapter.notifyDataSetChanged();
							}
							onRefreshComplete();
							handler.sendEmptyMessage(LOAD_FEATURED_PROFILE);
						}
					}
				});

			}

			// Every failure path ends the pull and dismisses loading through the Handler, so the
			// list never stays stuck refreshing.
			@Override
			public void onFail(String msg) {
				handler.sendEmptyMessage(ON_REFRESH_COMPLETE);
			}

			@Override
			public void onTimeout() {
				handler.sendEmptyMessage(ON_REFRESH_COMPLETE);
				super.onTimeout();
			}

			@Override
			public void onError() {
				handler.sendEmptyMessage(ON_REFRESH_COMPLETE);
				super.onError();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "" + page);
		params.put("since", "" + since);
		// For the nearby filter without a last known location, no request is sent now. A location
		// update is requested, and its callback reruns this method with the same page, since and
		// direction.
		if (FILTER_NEARBY.equals(FILTER)) {
			Location loc = APP().getLocationServices()
					.getLastKnownLocation();
			if (loc == null) {
				LocationCallback locCallback = new LocationCallback() {
					@Override
					public void onUpdate(Location location) {
						loadTimeline(page, since, isPullDown);
					}
				};
				APP().getLocationServices()
						.updateLocation(locCallback);
				return;
			}
			params.put("current_lat", "" + loc.getLatitude());
			params.put("current_lon", "" + loc.getLongitude());
		}
		params.put("filter", FILTER);
		params.put("feed_gender", "" + FEED_GENDER);
		getServices().publicTimeline(params, callback);
	}

	/**
	 * The current featuredProfileList is passed with the request. On success the user's own
	 * profile is put at index 0 and SHOW_FEATURED_PROFILE is queued. Every failure hides the
	 * featured strip.
	 */
	private void loadFeaturedProfile() {
		Log.i(TAG, "loadFeaturedProfile");
		ServicesCallback<List<FeaturedProfileItem>> callback = new ServicesCallback<List<FeaturedProfileItem>>(
				this) {
			@Override
			public void onComplete(List<FeaturedProfileItem> result) {
				featuredProfileList = result;
				UserProfile me = APP().getMyProfile();
				FeaturedProfileItem item = new FeaturedProfileItem();
				item.setUserId(me.getUserId());
				item.setCity(me.getCity());
				item.setGender(me.getGender());
				item.setFeaturedMe(true);
				item.setFeaturedProfile(true);
				item.setCountry(me.getCountry());
				item.setUserProfileImageUrl(me.getProfileImageUrl());

				// Prepending the user's own card makes it the first tile of the first pager page.
				// The featuredMe flag drives the promote badge and click handling in
				// showFeaturedProfile.
				featuredProfileList.add(0, item);
				handler.sendEmptyMessage(SHOW_FEATURED_PROFILE);
			}

			@Override
			public void onFail(String msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						featuredProfileLayout.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onError() {
				onFail("");
			}

			@Override
			public void onTimeout() {
				onFail("");
			}
		};
		APP().getServices().featuredProfile(featuredProfileList, callback);
	}

	/**
	 * Builds a new pager adapter on every call from the current featuredProfileList, four tiles
	 * per page, capped at the MAX_SHOW_FEATURED_PROFILE resource value.
	 */
	private void showFeaturedProfile() {
		Log.i(TAG, "showFeaturedProfile");

		if (featuredProfileList != null && !featuredProfileList.isEmpty()) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout featuredItemListLayout = null;
			ViewPagerAdapter adapter = new ViewPagerAdapter(this,
					viewpagerFeaturedProfile);

			final DisplayImageOptions options = DisplayImageHelper
					.getUserProfile(R.drawable.avatar_stripe_bg);

			int maxShow = Integer.parseInt(getString(R.string.MAX_SHOW_FEATURED_PROFILE));
			for (int i = 0; i < maxShow && i < featuredProfileList.size(); i++) {
				final FeaturedProfileItem item = featuredProfileList.get(i);
				// A new page is inflated at every fourth item, so index 0 always creates one and
				// featuredItemListLayout is set before the first addView. Example: 10 items give
				// pages holding 4, 4 and 2 tiles.
				if (i % 4 == 0) {
					View featuredView = inflater.inflate(
							R.layout.timeline_featured_profile, null);
					featuredItemListLayout = (LinearLayout) featuredView
							.findViewById(R.id.featuredItemListLayout);
					adapter.addView(featuredView);
				}

				View itemView = inflater.inflate(
						R.layout.timeline_featured_profile_item, null);

				TextView score = (TextView) itemView
						.findViewById(R.id.featuredProfileScore);
				ImageView profileAvatar = (ImageView) itemView
						.findViewById(R.id.featuredProfileAvatar);
				imageLoader.displayImage(item.getUserProfileImageUrl(),
						profileAvatar, options);

				// The user's own tile shows either a promoted badge or a promote badge and
				// background, depending on the stored CURRENT_USER_USE_FEATURED flag. Its click
				// leads to the promote dialog or to the shop, depending on coin_is_subscription.
				if (item.isFeaturedMe()) {
					ImageView font = (ImageView) itemView
							.findViewById(R.id.featuredFont);
					if (APP().getDBBoolean(
							"CURRENT_USER_USE_FEATURED")) {
						score.setBackgroundResource(R.drawable.icon_matching_badge_promoted);

					} else {
						font.setBackgroundResource(R.drawable.matching_promote_bg);
						score.setBackgroundResource(R.drawable.matching_badge_promote);

					}
					font.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (APP().getDBBoolean("coin_is_subscription")) {
								showConfirmDialogPromoteProfile();
							} else {
								// redirect to credit store page
								showPromoteProfileDialogToShop();
							}
						}
					});
				} else if (item.isFeaturedProfile()) {
					score.setBackgroundResource(R.drawable.icon_matching_badge_promoted);
				} else {
					score.setText(item.getScore() + "%");
				}

				// Only other users' avatars open their profile, so tapping the user's own tile
				// does nothing here.
				if (!item.getUserId()
						.equals(APP().getMyProfile().getUserId())) {
					profileAvatar
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											PublicTimelineActivity.this,
											ViewProfileActivity.class);
									intent.putExtra("user_id", item.getUserId());
									APP().nextNotFinish(
											PublicTimelineActivity.this, intent);
								}
							});
				}

				featuredItemListLayout.addView(itemView);
			}
			viewpagerFeaturedProfile.setAdapter(adapter);
			viewpagerFeaturedProfile
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int page) {
							// The side-menu swipe is allowed only on the first page, so horizontal
							// swipes on later pages move the pager instead of opening a menu.
							enableSwipeMenu = page == 0;
						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});
		}

	}
	/**
	 * Backs the notification adapter. showNotification reorders it in place, and
	 * loadNotificationFromCache may replace the field with a response list.
	 */
	List<NotificationItem> notificationList = new ArrayList<NotificationItem>();

	/**
	 * Fetches notifications with an empty direction and no id, fills the list, and builds the
	 * notification menu once with its open, close and pull listeners. Then it schedules a
	 * CHECK_NOTIFICATION.
	 */
	private void loadNotificationFromCache(){
		Log.i("TestAppNoti", "loadNotificationFromCache");
		ServicesCallback<List<NotificationItem>> callback = new ServicesCallback<List<NotificationItem>>(this) {
			
			@Override
			public void onComplete(final List<NotificationItem> result) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							notificationList.clear();
							notificationList.addAll(result);

							// When no adapter exists yet, the field is re-pointed at result
							// itself, so the adapter and later merges share that list object.
							if (notificationAdapter == null) {
								notificationList = result;
								notificationAdapter = new NotificationAdapter(PublicTimelineActivity.this, APP(), notificationList);
							}
							if (notificationView == null) {
								notificationView = getLayoutInflater().inflate(R.layout.menu_right_notification, null);
								notiView = (PullToRefreshListView) notificationView.findViewById(R.id.notificationRightMenu);
								notiView.setMode(PullToRefreshBase.Mode.BOTH);
								notiView.setAdapter(notificationAdapter);
								Log.i("TestAppNoti", "set notificationView2 " + notiMenu);
								notiMenu.addView(notificationView);
								notiMenu.setRenleLinListener(new RenleLinListener() {
									boolean updateUnread = false;
									@Override
									public void onOpened() {
										runOnUiThread(new Runnable() {
											public void run() {
												int noti = APP().getDBInt("NOTIFICATION_COUNT");
												if (noti > 0)
													handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															APP().getServices().clearBadge();
														}
													}, 500);
											}
										});
									}
									
									@Override
									public void onClosed() {
										if (updateUnread) {
											if (notificationAdapter != null)
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														notificationAdapter.notifyDataSetChanged();
													}
												});
										}
									}
								});
								notiView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
									
									@Override
									public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
										handler.sendEmptyMessage(SHOW_NOTIFICATION_NEW);
									}
									
									@Override
									public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
										handler.sendEmptyMessage(SHOW_NOTIFICATION_OLD);
									}
								});
							} else {
								notificationAdapter.notifyDataSetChanged();
								notiView.onRefreshComplete();
							}
							// An empty result sets the NEW_NOTIFICAION flag and checks at once, so
							// showNotification really fetches. A non-empty result waits 1500 ms,
							// and the check fetches only if the flag has been set elsewhere.
							if (result.isEmpty()) {
								APP().setDBBoolean("NEW_NOTIFICAION", true);
								handler.sendEmptyMessage(CHECK_NOTIFICATION);
							} else {
								handler.sendEmptyMessageDelayed(CHECK_NOTIFICATION, 1500);
							}
						} catch (Exception e) {
							Log.e(TAG, e);
						}
					}
				});
			}
		};
		getServices().getNotification("", null, callback);
		
	}
	/**
	 * isNew picks the direction: true asks for newer items than the first shown, false for items
	 * after the last. showMenu true opens the notification menu and clears the badge; false only
	 * refreshes the badge count while the menu is closed.
	 */
	private void showNotification(final boolean isNew, final boolean showMenu) {
		Log.i("TestAppNoti", "showNotification:isNew="+isNew+":showMenu="+showMenu);

		ServicesCallback<List<NotificationItem>> callback = new ServicesCallback<List<NotificationItem>>(
				this) {

			@Override
			public void onFail(String msg) {
				// A failed fetch retries through CHECK_NOTIFICATION after 5 seconds. That retry
				// fetches again only while the NEW_NOTIFICAION flag is set.
				handler.sendEmptyMessageDelayed(CHECK_NOTIFICATION, 5000);
			}

			@Override
			public void onComplete(List<NotificationItem> result) {
				Log.i("TestAppNoti", "showNotification:onComplete :" + (result == null?"null" :result.size()));

				// An empty or null result ends the callback here, so neither the list nor the
				// badge is updated; only a pull still running is ended.
				if (result == null || result.isEmpty()) {
					if (notiView != null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notiView.onRefreshComplete();
							}
						});
					return;
				}
				// The first non-empty result becomes the list. Later results are merged: each item
				// already present moves to the front, and new ones are inserted there. The list is
				// then sorted by createdAt.
				if (notificationAdapter == null) {
					notificationList = result;
					notificationAdapter = new NotificationAdapter(
							PublicTimelineActivity.this, APP(),
							notificationList);
				} else {
					for (int i = 0; i < result.size(); i++) {
						NotificationItem item = result.get(i);
						if (notificationList.contains(item)) {
							int idx = notificationList.indexOf(item);
							notificationList.remove(idx);
							notificationList.add(0, item);
						} else {
							notificationList.add(0, item);
						}
					}
					
					Collections.sort(notificationList, new Comparator<NotificationItem>() {
						@Override
						public int compare(NotificationItem
								lhs, NotificationItem rhs) {
							int ret = 0;
							try {
								// Sorts newest first. If comparing two dates throws, for example
								// on a missing date, the pair counts as equal and keeps its
								// relative order.
								ret = rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
							} catch (Exception e) {
							}
							return ret;
						}
					});
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The menu view is built on the first non-empty result if
							// loadNotificationFromCache has not built it yet. Otherwise the
							// adapter is refreshed and any running pull is ended.
							if (notificationView == null) {
								Log.i("TestApp", "notificationView == null");
								notificationView = getLayoutInflater().inflate(
										R.layout.menu_right_notification, null);
								notiView = (PullToRefreshListView) notificationView
										.findViewById(R.id.notificationRightMenu);
								notiView.setMode(PullToRefreshBase.Mode.BOTH);
								notiView.setAdapter(notificationAdapter);
								Log.i("TestAppNoti", "set notificationView1 ");
								notiMenu.addView(notificationView);
								notiMenu.setRenleLinListener(new RenleLinListener() {
									boolean updateUnread = false;
									@Override
									public void onOpened() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int noti = APP().getDBInt("NOTIFICATION_COUNT");
												if (noti > 0)
													handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															APP().getServices().clearBadge();
														}
													}, 500);
											}
										});
									}

									@Override
									public void onClosed() {
										if (updateUnread) {
											if (notificationAdapter != null)
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														notificationAdapter.notifyDataSetChanged();
													}
												});
										}
									}
								});

								notiView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
									
									@Override
									public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
										handler.sendEmptyMessage(SHOW_NOTIFICATION_NEW);
									}
									
									@Override
									public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
										handler.sendEmptyMessage(SHOW_NOTIFICATION_OLD);
									}
								});
							} else {
								Log.i("TestApp",
										"notificationView == notificationAdapter.notifyDataSetChanged");
								notificationAdapter.notifyDataSetChanged();
								notiView.onRefreshComplete();
							}
							
							// With the menu being shown, the badge was already hidden before the
							// request. Otherwise the badge is updated from the stored
							// NOTIFICATION_COUNT while the menu is closed, and its text is saved
							// for onCreate to restore.
							if (showMenu) {

							} else if (notiMenu != null
									&& !notiMenu.isOpened()) {
								int noti = APP().getDBInt(
										"NOTIFICATION_COUNT");
								if (noti > 0) {
									int width;
									String text;
									// Same sizing as in onCreate: over 10 uses the wide badge and
									// over 99 is capped at "99". Example: 42 gives the wide badge
									// with "42".
									if (noti > 10) {
										width = (int) getResources()
												.getDimension(
														R.dimen.notification_top2_width);
										if (noti > 99)
											text = "99";
										else
											text = "" + noti;
									} else {
										width = (int) getResources()
												.getDimension(
														R.dimen.notification_top1_width);
										text = "" + noti;
									}
									textNotificationCounts
											.setVisibility(View.VISIBLE);
									textNotificationCounts.setText(text);
									textNotificationCounts.getLayoutParams().width = width;

									APP().setDBString("check_count_noti", text);
								} else {
									textNotificationCounts
											.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							Log.e(TAG, e);
						}
					}
				});
			}
		};

		// Showing the menu closes the friend menu first, so only one side menu is open at a time.
		// It also clears the badge and its stored text.
		if (showMenu) {
			if (friendMenu != null)
				friendMenu.closeLayer(true);
			if (notiMenu != null && !notiMenu.isOpened())
				notiMenu.openLayer(true);

			textNotificationCounts.setVisibility(View.GONE);
			APP().setDBString(getString(R.string.CHECK_COUNT_NOTI), "");
		}
		NotificationItem item;
		String latestId = null;
		// latestId comes from the first item for newer fetches and the last item for older ones.
		// It stays null while the list is empty, which makes the request unanchored.
		if (notificationAdapter != null && notificationAdapter.getCount() > 0) {
			if (isNew)
				item = notificationAdapter.getItem(0);
			else
				item = notificationAdapter.getItem(notificationAdapter
						.getCount() - 1);
			latestId = item.getId();
		}
		// Newer items are fetched only when the NEW_NOTIFICAION flag is set, and the flag is
		// removed before the call so one signal triggers one fetch. Older items are always
		// fetched. Otherwise any pull in progress is just ended.
		if (isNew && APP().getDBBoolean("NEW_NOTIFICAION")) {
			APP().removeDBKey("NEW_NOTIFICAION");
			getServices().getNotification("", latestId, callback);
		} else if (!isNew) {
			getServices().getNotification("after", latestId, callback);
		} else if(notiView != null) notiView.onRefreshComplete();

	}

	/**
	 * Shared end of every timeline load, successful or not: it stops the pull animation, shows the
	 * post button and dismisses the loading view.
	 */
	public void onRefreshComplete() {
		listCardFeed.onRefreshComplete();
		buttonPostLayout.setVisibility(View.VISIBLE);
		dismissLoading();
	}

	// ________ ON CLICK _____________
	@Override
	public void onButtonClick(View v) {
		// Write-post and image buttons start the create flow for a result. The notification button
		// opens the notification menu with a new fetch, and the friend button loads the friend
		// menu; any other id goes to the base class.
		switch (v.getId()) {
		case R.id.buttonWritePost:
			Intent writePost = new Intent(this, CreatePostActivity.class);
			APP().nextForResult(this, writePost, CREATE_POST);
			break;
		case R.id.buttonPostImage:
			Intent intent = new Intent(this,
					PhotoGalleryActivity.class);
			intent.setAction("ACTION_PICK");
			APP().nextForResult(this, intent, SELECT_PHOTO);
			break;
		case R.id.buttonShowNotification:
			showNotification(true, true);
			break;
		case R.id.buttonShowFriend:
			loadMyFriend();
			break;
		default:
			super.onButtonClick(v);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the offline banner and redraws, so a banner change made while paused appears.
		// This runs only after a first load has created the list and adapter.
		if (cardList != null && timelineAdapter != null) {
			setOfflineDatesBanner();
			timelineAdapter.notifyDataSetChanged();
		}
		try {
			// Clears this app's pending status-bar notifications for both ids while the screen is
			// in front. Any exception is ignored.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(PubnubService.NOTIFICATION_ID);
			mNotificationManager.cancel(PubnubService.CHAT_NOTIFICATION_ID);
		} catch (Exception e) {
		}
		try {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(this);
			// Pairs with the unregister in onPause. The receiver listens only while the activity
			// is resumed.
			broadcastManager.registerReceiver(notificationReceiver,
					new IntentFilter("NEW_NOTIFICAION"));
		} catch (Exception e) {
		}
	}

	/**
	 * Frees decoded images held in memory before leaving, then stops listening for notification
	 * broadcasts.
	 */
	@Override
	protected void onPause() {
		ImageLoader.getInstance().clearMemoryCache();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		broadcastManager.unregisterReceiver(notificationReceiver);
		checkFinish();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Results belonging to the Facebook login flow are handed over and handled nowhere
			// else. Only RESULT_OK results reach any branch.
			if (APP().getFacebookServices().isResult(requestCode)) {
				APP().getFacebookServices().authorizeCallback(this, requestCode, resultCode,
						data);
				return;
			}

			switch (requestCode) {
			// A picked photo comes either as a file path in the "IMAGE_PART" extra or as the
			// result's data URI. With neither, or if reading them throws, and no earlier URI,
			// nothing else happens.
			case SELECT_PHOTO:
				try {
					String path = data.getStringExtra("IMAGE_PART");
					if (!empty(path))
						takePhotoUri = Utils.toFilePathToUri(path);
					else
						takePhotoUri = data.getData();
				} catch (Exception e) {
					Log.e(TAG, e);
				}
				if (takePhotoUri == null)
					return;
			// SELECT_PHOTO falls through here on purpose: both cases open the post editor with
			// takePhotoUri attached and wait for CREATE_POST.
			case TAKE_PHOTO:
				Intent writePost = new Intent(this, CreatePostActivity.class);
				writePost.setData(takePhotoUri);
				APP().nextForResult(this, writePost, CREATE_POST);
				break;
			// A finished post is read back from storage by updateCachePost and shown at once,
			// before the server feed includes it.
			case CREATE_POST:
				handler.sendEmptyMessage(UPDATE_CACHE_POST);
				break;
			}
		}
	}

	/**
	 * Parses the post saved under MY_POST, adds it to cachePostList and inserts it just below the
	 * featured cards, stamped with the current time. Example: 3 featured cards give index 3. Any
	 * exception is swallowed, and the key is removed either way, so each saved post is consumed
	 * once.
	 */
	private void updateCachePost() {
		// Get post from session
		String json = APP().getDBString("MY_POST");
		if (!empty(json)) {
			try {
				FeedItem item = new JSONUtils().toFeedItem(new JSONObject(json));
				if (item != null) {
					cachePostList.add(item);
					// get position tobe cache
					int idx = 0;
					if (featuredList != null)
						idx = featuredList.size();
					item.setCreatedAt(new Date());
					cardList.add(idx, item);
					timelineAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			APP().removeDBKey("MY_POST");
		}
	}

	/**
	 * After finishing, the notification menu's views are removed and the field is set to null.
	 * Code that checks notiMenu for null then skips it.
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			if(notiMenu != null){
				notiMenu.removeAllViews();
				notiMenu.invalidate();
				notiMenu = null;
			}
		}catch (Exception e) {}
	}

	@Override
	protected String trackerCategory() {
		return "Timeline";
	}

	/**
	 * Removes every copy of the banner and puts one at index 0, so repeated calls keep exactly one
	 * banner at the top. A pull-down merge clears the list, and the banner is restored by the call
	 * that follows.
	 */
	@Override
	protected void setOfflineDatesBanner() {
		super.setOfflineDatesBanner();
		if (offlineDatesBanner != null && cardList != null) {
			while (cardList.contains(offlineDatesBanner))
				cardList.remove(offlineDatesBanner);
			cardList.add(0, offlineDatesBanner);
		}
	}
}
