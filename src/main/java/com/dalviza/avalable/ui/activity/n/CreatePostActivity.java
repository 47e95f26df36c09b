/*
 * Screen for composing a feed post with optional text, one attached photo, a privacy level, a
 * location, a promoted flag and optional cross-posting to Facebook and Twitter. Button clicks and
 * service callbacks drive a main-thread Handler whose message codes pick each step. submitPost is
 * the hub: it first works through the pending share flags, and each share hands control back
 * through SUBMIT_POST; only after that does it upload the multipart form. The photo moves through
 * takePhotoUri and attachPicture: setImage decodes the URI and shows a thumbnail, and
 * saveShareFile writes a scaled JPEG into the cache so the Twitter share can attach a file. A
 * POSTING_FEED flag in the app store marks a post in progress and is removed on destroy.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.location.LocationCallback;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.social.SocialNetworkInf;
import com.dalviza.avalable.twitter.TwitterServices;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.CropImageActivity;
import com.dalviza.avalable.ui.activity.m.PhotoGalleryActivity;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.LinearLayoutPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CreatePostActivity extends MainActivity {
	private static final String TAG = "CreatePostActivity";

	/**
	 * Codes shared by the Handler's message switch and the activity request codes; BUY_COIN serves
	 * as both a message and the shop request code, while SELECT_PHOTO and CROP_IMAGE are used only
	 * as request codes.
	 */
	final int SUBMIT_POST = 110;
	final int SELECT_PHOTO = 111;
	final int TAKE_PHOTO = 112;
	final int CROP_IMAGE = 113;
	final int SHARE_FACEBOOK = 114;
	final int SHARE_TWITTER = 115;
	final int LOGIN_TWITTER = 117;
	final int LOGIN_FACEBOOK = 118;
	final int BACK_PAGE = 119;
	final int CHECK_PROMOTE_POST = 120;
	final int SET_STAR_ACTIVE = 121;
	final int BUY_COIN = 122;

	/**
	 * Full-size decoded photo that is uploaded and posted to Facebook; null means there is no
	 * attachment.
	 */
	Bitmap attachPicture;
	InputMethodManager imm;
	EditTextPlus postContent;
	Button buttonAudience, buttonPromote;
	LinearLayoutPlus contentLayout;
	View sharePublicLayout, shareFriendLayout, shareOnlyMeLayout;
	View shearePublicSelect, sheareFriendSelect, sheareOnlyMeSelect;

	final String POSTING_FEED = "POSTING_FEED";

	ImageView attachPhoto, cardAvatar;
	View attachPhotoLayout, audienceLayout;
	/**
	 * URI of the attached photo; after saveShareFile it points at the JPEG copy in the cache,
	 * which shareTwitter attaches as a file.
	 */
	Uri takePhotoUri;
	/**
	 * Null or empty while location is off, "u" while a fix is awaited, "c" after the user turns it
	 * off, and otherwise "latitude,longitude" text that is sent as feed_location.
	 */
	String shareLocation;
	Handler handler;

	int maxImageSize, maxImageFile;

	public static final String CACHE_FILE_SHARE = "share_photo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timeline_create_feed);

		postContent = (EditTextPlus) findViewById(R.id.postContent);
		buttonAudience = (Button) findViewById(R.id.buttonAudience);
		contentLayout = (LinearLayoutPlus) findViewById(R.id.contentLayout);

		sharePublicLayout = findViewById(R.id.sharePublicLayout);
		shareFriendLayout = findViewById(R.id.shareFriendLayout);
		shareOnlyMeLayout = findViewById(R.id.shareOnlyMeLayout);
		shearePublicSelect = findViewById(R.id.shearePublicSelect);
		sheareFriendSelect = findViewById(R.id.sheareFriendSelect);
		sheareOnlyMeSelect = findViewById(R.id.sheareOnlyMeSelect);

		attachPhotoLayout = findViewById(R.id.attachPhotoLayout);
		attachPhoto = (ImageView) findViewById(R.id.attachPhoto);

		buttonPromote = (Button) findViewById(R.id.buttonPromote);

		// Both limits are parsed from string resources, so a non-numeric resource value makes
		// Integer.valueOf throw during onCreate.
		maxImageSize = Integer.valueOf(getString(R.string.max_upload_image_size));
		maxImageFile = Integer.valueOf(getString(R.string.max_upload_image_file_size));

		// Callers can preselect cross-posting through these extras; the buttons are drawn in their
		// active state to match.
		shareFacebook = getIntent().getBooleanExtra("shareFacebook", false);
		shareTwitter = getIntent().getBooleanExtra("shareTwitter", false);

		if (shareFacebook) {
			findViewById(R.id.buttonShareFacebook).setBackgroundResource(R.drawable.share_facebook_d);
		}
		if (shareTwitter) {
			findViewById(R.id.buttonShareTwitter).setBackgroundResource(R.drawable.share_twitter_d);
		}

		// Returning false leaves the touch unconsumed, so the view's own touch handling still runs
		// after the privacy is set.
		sharePublicLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSharePrivacy(PRIVACY_PUBLIC);
				return false;
			}
		});
		shareFriendLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSharePrivacy(PRIVACY_FRIEND);
				return false;
			}
		});
		shareOnlyMeLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSharePrivacy(PRIVACY_ONLYME);
				return false;
			}
		});

		audienceLayout = findViewById(R.id.audienceLayout);
		audienceLayout.setVisibility(View.GONE);
		// The audience picker and the keyboard take turns: showing the keyboard hides the picker,
		// and hiding it reveals the picker and puts the close glyph on buttonAudience.
		contentLayout.setKeyboardEvent(new LinearLayoutPlus.KeyboardEvent() {

			@Override
			public void onShown() {
				audienceLayout.setVisibility(View.GONE);
				buttonAudience.setBackgroundResource(R.drawable.posting_bar_glyph_audience);
			}

			@Override
			public void onHidden() {
				audienceLayout.setVisibility(View.VISIBLE);
				buttonAudience.setBackgroundResource(R.drawable.posting_bar_glyph_audience_close);
			}
		});

		cardAvatar = (ImageView) findViewById(R.id.cardAvatar);

		int width = (int) getResources().getDimension(R.dimen.avatar_size);
		imageLoader.displayImage(APP().getMyProfile().getProfileImageUrl(), cardAvatar,
				DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading));

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// A photo URI passed in the launch intent becomes the attachment at once.
		takePhotoUri = getIntent().getData();

		if (takePhotoUri != null)
			setImage();

		// Created in onCreate on the main thread, so handleMessage runs there; callbacks hand off
		// each next step through these codes, and delayed sends space the steps apart.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUBMIT_POST:
					submitPost();
					break;
				case SHARE_FACEBOOK:
					shareFacebook();
					break;
				case SHARE_TWITTER:
					shareTwitter();
					break;
				case LOGIN_TWITTER:
					loginTwitter();
					break;
				case LOGIN_FACEBOOK:
					loginFacebook();
					break;
				case BACK_PAGE:
					backPage();
					break;
				case CHECK_PROMOTE_POST:
					checkCoin();
					break;
				case SET_STAR_ACTIVE:
					setStarActive();
					break;
				case BUY_COIN:
					buyCoin();
					break;
				}
			}
		};
	}

	/**
	 * Privacy codes sent as the privacy form field; public is the default.
	 */
	final String PRIVACY_PUBLIC = "1";
	final String PRIVACY_FRIEND = "2";
	final String PRIVACY_ONLYME = "3";
	String PRIVACY = PRIVACY_PUBLIC;

	/**
	 * Records the level and shows the check mark of the matching row only; any other value still
	 * updates PRIVACY but leaves the marks unchanged.
	 */
	private void setSharePrivacy(final String privacy) {
		PRIVACY = privacy;
		if (privacy.equals(PRIVACY_PUBLIC)) {
			shearePublicSelect.setVisibility(View.VISIBLE);
			sheareFriendSelect.setVisibility(View.GONE);
			sheareOnlyMeSelect.setVisibility(View.GONE);
		} else if (privacy.equals(PRIVACY_FRIEND)) {
			shearePublicSelect.setVisibility(View.GONE);
			sheareFriendSelect.setVisibility(View.VISIBLE);
			sheareOnlyMeSelect.setVisibility(View.GONE);
		} else if (privacy.equals(PRIVACY_ONLYME)) {
			shearePublicSelect.setVisibility(View.GONE);
			sheareFriendSelect.setVisibility(View.GONE);
			sheareOnlyMeSelect.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once per step of the posting flow: the Post button calls it, and SUBMIT_POST calls it
	 * again after every share attempt.
	 */
	private void submitPost() {
		// Set before any other check, so onActivityResult shows the loading indicator when a login
		// screen returns in the middle of the flow; onDestroy removes it.
		APP().setDBBoolean(POSTING_FEED, true);
		showLoading();

		String content = postContent.getText().toString();

		// With neither text nor a photo there is nothing to post, so the flow stops without
		// contacting any service.
		if (empty(content) && attachPicture == null) {
			dismissLoading();
			return;
		}
		if (attachPicture != null) {
			// Each check uses the dimensions left by the step before, so a photo wider and taller
			// than 600 may be scaled twice; the result replaces attachPicture for both sharing and
			// upload.
			int maxSize = 600;
			if (attachPicture.getWidth() > maxSize) {
				attachPicture = ImageUtils.scaleWidthImage(attachPicture, maxSize);
			}

			if (attachPicture.getHeight() > maxSize) {
				attachPicture = ImageUtils.scaleHeightImage(attachPicture, maxSize);
			}
		}

		// The share flags act as a queue of pending steps. Each share, done or failed, clears its
		// flag and sends SUBMIT_POST again, so the next pass moves on to Twitter and finally to the
		// upload.
		if (shareFacebook) {
			handler.sendEmptyMessage(SHARE_FACEBOOK);
			return;
		} else if (shareTwitter) {
			// Twitter is reached only once shareFacebook is false, so it always waits for the
			// Facebook step to end.
			handler.sendEmptyMessageDelayed(SHARE_TWITTER, 300);
			return;
		}

		// On success the server result is stored under MY_POST and the screen closes through
		// BACK_PAGE.
		ServicesCallback<String> createFeedCallback = new ServicesCallback<String>(this) {
			@Override
			public void onComplete(String result) {
				Log.d(TAG, "MY_POST =" + result);
				APP().setDBString("MY_POST", result);
				handler.sendEmptyMessage(BACK_PAGE);
			}

		};

		List<MultipartParam> params = new ArrayList<MultipartParam>();
		if (attachPicture != null) {
			// The photo goes up as JPEG bytes from ImageUtils.getByte.
			params.add(new MultipartParam("feed_image", ImageUtils.getByte(attachPicture, Bitmap.CompressFormat.JPEG)));
		}

		if (!empty(content))
			params.add(new MultipartParam("content", content));

		// Empty values and the two marker values are never sent, so a post made before the first
		// location fix carries no location.
		if (!empty(shareLocation) && !"c".equals(shareLocation) && !"u".equals(shareLocation))
			params.add(new MultipartParam("feed_location", shareLocation));

		params.add(new MultipartParam("privacy", PRIVACY));
		params.add(new MultipartParam("featured_post", featuredPost ? "1" : "0"));
		// These report whether each share actually succeeded, not whether it was requested.
		params.add(new MultipartParam("share_facebook", shareFacebookOK ? "1" : "0"));
		params.add(new MultipartParam("share_twitter", shareTwitterOK ? "1" : "0"));
		params.add(new MultipartParam("platform", "2"));

		APP().getServices().createFeed(params, createFeedCallback);
	}

	/**
	 * Reached through SET_STAR_ACTIVE from the server callback in checkCoin.
	 */
	private void setStarActive() {
		buttonPromote.setBackgroundResource(R.drawable.posting_bar_glyph_promoted);
	}

	/**
	 * A stored subscription flag promotes the post at once without a server call; otherwise the
	 * server decides, and a failure shows a dialog offering the shop.
	 */
	private void checkCoin() {
		if (APP().getDBBoolean("coin_is_subscription")) {
			buttonPromote.setBackgroundResource(R.drawable.posting_bar_glyph_promoted);
			featuredPost = true;
		} else {
			showLoading();
			// On success the glyph change is routed through the Handler, while featuredPost is set
			// here directly.
			ServicesCallback<Boolean> featuredPostCallback = new ServicesCallback<Boolean>(this) {
				@Override
				public void onComplete(Boolean result) {
					dismissLoading();
					handler.sendEmptyMessage(SET_STAR_ACTIVE);
					featuredPost = true;
				}

				@Override
				public void onFail(String msg) {
					dismissLoading();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Built inside runOnUiThread because the dialog creates and changes
							// views.
							final Dialog dialog = DialogBulder.create(CreatePostActivity.this,
									R.layout.dialog_buy_more);
							TextViewPlus title = (TextViewPlus) dialog.findViewById(R.id.title);
							TextViewPlus detail = (TextViewPlus) dialog.findViewById(R.id.detail);
							title.setText(getString(R.string.FEATURE_SUBSCRIBER_TITLE));
							detail.setText(getString(R.string.FEATURE_SUBSCRIBER_MESSAGE));
							Button close = (Button) dialog.findViewById(R.id.buttonClosePopup);
							if (close != null) {
								close.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										dialog.cancel();
									}
								});
							}
							Button buttonPurchase = (Button) dialog.findViewById(R.id.buttonPurchase);
							buttonPurchase.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									APP().nextNotFinish(CreatePostActivity.this,
											new Intent(CreatePostActivity.this, ShopActivity.class));
									dialog.cancel();
								}
							});
							dialog.show();
						}
					});
				}
			};
			tracker("Featured post", "tap to purchase");
			getServices().checkCoinFeaturedPost(featuredPostCallback);
		}
	}

	/**
	 * Opens the shop and expects a result under BUY_COIN; onActivityResult has no case for that
	 * code beyond reloading the current photo.
	 */
	private void buyCoin() {
		Intent nextActivity = new Intent(this, ShopActivity.class);
		APP().nextForResult(this, nextActivity, BUY_COIN);
	}

	boolean featuredPost = false;
	boolean shareFacebook = false;
	boolean shareTwitter = false;
	boolean shareFacebookOK = false;
	boolean shareTwitterOK = false;

	/**
	 * Marks Facebook sharing as wanted once a session exists, logging in first when needed; a
	 * cancelled, failed or erroring login shows a toast, clears the flag and restores the plain
	 * button.
	 */
	private void loginFacebook() {
		if (APP().getFacebookServices().isLogedIn()) {
			dismissLoading();
			shareFacebook = true;
			findViewById(R.id.buttonShareFacebook).setBackgroundResource(R.drawable.share_facebook_d);
		} else {
			SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {

				@Override
				public void onCompleted(GraphUser user, String accessToken, Response response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							shareFacebook = true;
							findViewById(R.id.buttonShareFacebook)
									.setBackgroundResource(R.drawable.share_facebook_d);
						}
					});
				}

				@Override
				public void onCancel() {
					cancelShare();
				}

				@Override
				public void onFail() {
					cancelShare();
				}

				@Override
				public void onError() {
					cancelShare();
				}

				private void cancelShare() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.fail_login_facebook));
							shareFacebook = false;
							findViewById(R.id.buttonShareFacebook).setBackgroundResource(R.drawable.share_facebook);
						}
					});
				}
			};
			APP().getFacebookServices().authorize(this, R.array.facebook_read_permissions, callback);
		}
	}

	/**
	 * Authorizes Twitter with the dialog returned by showLoading. Success turns the share on and
	 * sends SHARE_TWITTER, so the tweet goes out. An error or missing authentication shows a
	 * failure toast and resumes the post through SUBMIT_POST.
	 */
	private void loginTwitter() {
		Log.i(TAG, "loginTwitter");
		TwitterServices.TwitterCallback callback = new TwitterServices.TwitterCallback() {
			@Override
			public void onComplete(String value) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						shareTwitter = true;
						findViewById(R.id.buttonShareTwitter).setBackgroundResource(R.drawable.share_twitter_d);
					}
				});
				handler.sendEmptyMessage(SHARE_TWITTER);
			}

			@Override
			public void onError(String value) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						shareTwitter = false;
						findViewById(R.id.buttonShareTwitter).setBackgroundResource(R.drawable.share_twitter);
					}
				});
				submitPost(false);
			}

			@Override
			public void noAuthentication() {
				submitPost(false);
			}

			private void submitPost(boolean success) {
				dismissLoading();
				if (!success)
					showToast(getString(R.string.fail_post_twitter));
				handler.sendEmptyMessage(SUBMIT_POST);
			}
		};
		APP().getTwitterServices().authorize(this, callback, showLoading());
	}

	/**
	 * Counts Facebook onReload retries for the lifetime of the screen; nothing resets it.
	 */
	int reloadShareFacebook;

	/**
	 * Does nothing when the flag is off. Without a Facebook session it logs in and retries after
	 * 500 ms; with a session it posts to the wall. Every outcome other than a retry clears
	 * shareFacebook and sends SUBMIT_POST, so submitPost can move on.
	 */
	private void shareFacebook() {
		if (shareFacebook) {
			showLoading();
			if (!APP().getFacebookServices().isLogedIn()) {
				SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {
					@Override
					public void onCompleted(GraphUser user, String accessToken, Response response) {
						handler.sendEmptyMessageDelayed(SHARE_FACEBOOK, 500);
					}

					@Override
					public void onCancel() {
						submitPost(false);
					}

					@Override
					public void onError() {
						submitPost(false);
					}

					@Override
					public void onFail() {
						submitPost(false);
					}

					private void submitPost(boolean success) {
						if (!success) {
							shareFacebook = false;
							showToast(getString(R.string.fail_post_facebook));
						}
						handler.sendEmptyMessage(SUBMIT_POST);
					}

				};

				APP().getFacebookServices().authorize(this, R.array.facebook_read_permissions, callback);
			} else {
				String content = postContent.getText().toString();
				SocialNetworkInf.Callback callback = new SocialNetworkInf.Callback() {
					@Override
					public void onCompleted() {
						shareFacebook = false;
						shareFacebookOK = true;
						submitPost(true);
					}

					@Override
					public void onCancel() {
						submitPost(false);
					}

					@Override
					public void onError() {
						submitPost(false);
					}

					@Override
					public void onException(JSONException e, String data) {
						submitPost(false);
					}

					private void submitPost(boolean success) {
						shareFacebook = false;
						if (!success) {
							showToast(getString(R.string.fail_post_facebook));
						}
						handler.sendEmptyMessage(SUBMIT_POST);
					}

					@Override
					public void onReload() {
						// The post-increment allows three retries, at counts 0, 1 and 2, each 500
						// ms apart; the fourth reload gives up and continues the post without
						// Facebook.
						if (reloadShareFacebook++ < 3) {
							handler.sendEmptyMessageDelayed(SHARE_FACEBOOK, 500);
						} else {
							submitPost(false);
						}
					}
				};

				// The app's promotional line follows a dashed separator, or stands alone when
				// there is no text.
				String post = getString(R.string.AVALABLE_FACEBOOK_POST);
				if (empty(content)) {
					content = post;
				} else {
					content = content + "\n-------" + post;
				}
				APP().getFacebookServices().postWall(this, APP().getMyProfile().getUsername(), content,
						attachPicture, callback);
			}

		}
	}

	/**
	 * Tweets the text, with the photo file if any, when a token exists, and otherwise goes to
	 * loginTwitter; a success or error clears shareTwitter and sends SUBMIT_POST after 500 ms.
	 */
	private void shareTwitter() {
		if (shareTwitter) {
			showLoading();
			if (APP().getTwitterServices().hasAccessToken()) {
				String content = postContent.getText().toString();
				TwitterServices.TwitterCallback callback = new TwitterServices.TwitterCallback() {
					@Override
					public void onComplete(String value) {
						shareTwitter = false;
						shareTwitterOK = true;
						submitPost(true);
					}

					@Override
					public void onError(String value) {
						submitPost(false);
					}

					@Override
					public void noAuthentication() {
						// A missing authorization sends the flow to loginTwitter, which resumes
						// with SHARE_TWITTER on success.
						dismissLoading();
						handler.sendEmptyMessage(LOGIN_TWITTER);
					}

					private void submitPost(boolean success) {
						shareTwitter = false;
						dismissLoading();
						if (!success)
							showToast(getString(R.string.fail_post_twitter));
						handler.sendEmptyMessageDelayed(SUBMIT_POST, 500);
					}
				};

				String post = getString(R.string.AVALABLE_TWITTER_POST);
				if (empty(content)) {
					content = post;
				} else if ((content + post).length() + 1 > 140) {
					int idx = (content + post).length() + 1 - 140;
					content = content.substring(0, content.length() - idx) + " " + post;
				} else {
					content = content + " " + post;
				}
				File attachFile = null;
				// The file is the cached JPEG written by saveShareFile, not the bitmap that
				// submitPost scaled.
				if (takePhotoUri != null)
					attachFile = new File(takePhotoUri.getPath());

				APP().getTwitterServices().tweets(content, attachFile, callback);
			} else {
				handler.sendEmptyMessage(LOGIN_TWITTER);
			}
		}
	}

	/**
	 * Facebook request codes go to the Facebook service first. Other OK results reload the
	 * attachment through setImage; for a photo pick or crop, the new URI first comes from the
	 * IMAGE_PART path extra, or else from the intent data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult : requestCode=" + requestCode + ":resultCode=" + resultCode);
		// Returns from other screens in the middle of the flow, such as a login, keep the loading
		// indicator up.
		if (APP().getDBBoolean(POSTING_FEED)) {
			showLoading();
		}
		super.onActivityResult(requestCode, resultCode, data);

		if (APP().getFacebookServices().isResult(requestCode)) {
			APP().getFacebookServices().authorizeCallback(this, requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case SELECT_PHOTO:
			case CROP_IMAGE:
				try {
					String path = data.getStringExtra("IMAGE_PART");
					if (!empty(path))
						takePhotoUri = Utils.toFilePathToUri(path);
					else
						takePhotoUri = data.getData();
				} catch (Exception e) {
					Log.e(TAG, e);
				}

			}

			// Any other OK result, BUY_COIN included, also reaches here and reloads the current
			// takePhotoUri if one is set.
			setImage();

			Log.i(TAG, "attachPicture = " + attachPicture);
		}
	}

	/**
	 * Writes attachPicture, scaled through ImageUtils.scaleImage with 600, as a quality-100 JPEG.
	 * A source outside the cache directory gets a new timestamped share_photo file, while a file
	 * already in the cache is overwritten in place; errors are only logged.
	 */
	private void saveShareFile() {
		try {
			Log.i(TAG, "attachPicture1 = " + attachPicture.getWidth() + ":" + attachPicture.getHeight());
			attachPicture = ImageUtils.scaleImage(attachPicture, 600.0F);
			Log.i(TAG, "attachPicture2 = " + attachPicture.getWidth() + ":" + attachPicture.getHeight());

			File temp;
			// Files outside the cache directory get a fresh copy inside it
			if (takePhotoUri.getPath().indexOf(FileCache.getCachePath(this).getPath()) == -1) {
				temp = new File(FileCache.getCachePath(this), CACHE_FILE_SHARE + System.currentTimeMillis() + ".jpg");
				// takePhotoUri is repointed so that shareTwitter attaches this scaled JPEG rather
				// than the picked source file.
				takePhotoUri = Utils.toFilePathToUri(temp.getPath());
			} else {
				temp = new File(takePhotoUri.getPath());
			}

			Log.i(TAG, "saveShareFile = " + temp.getPath());

			OutputStream os = new FileOutputStream(temp);
			attachPicture.compress(Bitmap.CompressFormat.JPEG, 100, os);

			os.flush();
			os.close();
		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Decodes the full photo into attachPicture and shows a center-cropped thumbnail sized by
	 * share_picture_size. A decode failure is only logged, and saveShareFile still runs
	 * afterwards.
	 */
	private void setImage() {
		if (takePhotoUri != null) {
			try {
				InputStream in = getContentResolver().openInputStream(takePhotoUri);
				attachPicture = BitmapFactory.decodeStream(in);
				in.close();

				Bitmap bitmap = ImageUtils.scaleImage(attachPicture,
						(int) getResources().getDimension(R.dimen.share_picture_size));

				bitmap = ImageUtils.centerCrop(bitmap);

				attachPhoto.setImageBitmap(bitmap);
				attachPhotoLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.e(TAG, e);
			}

			saveShareFile();
		}
	}

	/**
	 * Opens the cropper on the current photo, passing the URI both as data and as the image_path
	 * extra; the result comes back as CROP_IMAGE.
	 */
	private void toCropImage() {
		Log.i(TAG, "toCropImage = " + takePhotoUri);

		if (takePhotoUri != null) {
			dismissLoading();
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.setData(takePhotoUri);
			intent.putExtra("image_path", takePhotoUri.toString());
			APP().nextForResult(this, intent, CROP_IMAGE);
		}
	}

	@Override
	protected void onDestroy() {
		// Deletes the cached share copies and the posting marker, so a later screen does not see a
		// stale marker.
		FileCache.clear(CACHE_FILE_SHARE);
		APP().removeDBKey(POSTING_FEED);
		super.onDestroy();
	}

	private void backPage() {
		dismissLoading();
		Intent intent = new Intent();

		// RESULT_OK tells the caller a post was created.
		setResult(RESULT_OK, intent);
		APP().back(this);
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.buttonBack:
				APP().back(this);
				break;
			case R.id.attachPhoto:
				toCropImage();
				break;
			case R.id.buttonRemoveAttachPhoto:
				// Clearing both fields means neither submitPost nor shareTwitter sends a photo.
				takePhotoUri = null;
				attachPicture = null;
				attachPhoto.setImageResource(R.drawable.empty);
				attachPhotoLayout.setVisibility(View.GONE);
				break;
			case R.id.buttonShareTwitter:
				// Toggling only sets the flag; the share runs when the post is submitted, and any
				// needed login happens then.
				if (!shareTwitter) {
					v.setBackgroundResource(R.drawable.share_twitter_d);
					shareTwitter = true;
				} else {
					v.setBackgroundResource(R.drawable.share_twitter);
					shareTwitter = false;
				}
				break;
			case R.id.buttonShareFacebook:
				if (!shareFacebook) {
					v.setBackgroundResource(R.drawable.share_facebook_d);
					shareFacebook = true;
				} else {
					v.setBackgroundResource(R.drawable.share_facebook);
					shareFacebook = false;
				}
				break;
			case R.id.buttonPromote:
				// Turning promotion on goes through the coin check; turning it off is only a local
				// change.
				if (!featuredPost) {
					checkCoin();
				} else {
					v.setBackgroundResource(R.drawable.posting_bar_glyph_promote);
					featuredPost = false;
				}
				break;
			case R.id.buttonSelectPicture:
				Intent intent = new Intent(this, PhotoGalleryActivity.class);
				// Opens the app's gallery in pick mode with NO_TAKE set; the chosen path comes
				// back under SELECT_PHOTO.
				intent.setAction("ACTION_PICK");
				intent.putExtra("NO_TAKE", true);
				APP().nextForResult(this, intent, SELECT_PHOTO);
				break;
			case R.id.buttonLocation:
				// Turns location on when it is off or was cancelled. "u" is set before the
				// request, and the callback writes coordinates only while the value is still empty
				// or "u". So only the first fix is kept, and a fix that arrives after the user
				// switched location off ("c") is ignored.
				if(empty(shareLocation) || "c".equals(shareLocation)){
					shareLocation = "u";
					v.setBackgroundResource(R.drawable.posting_bar_glyph_location_d);
					APP().getLocationServices().updateLocation(new LocationCallback() {
						
						@Override
						public void onUpdate(Location location) {
							if(empty(shareLocation) || "u".equals(shareLocation))
								shareLocation = location.getLatitude()+","+location.getLongitude();
						}
					});
				}else{
					shareLocation = "c";
					v.setBackgroundResource(R.drawable.posting_bar_glyph_location);
					APP().getLocationServices().stopMyLocation();
				}
				break;
			case R.id.buttonAudience:
				// The button only moves the keyboard; the layout's keyboard events then show or
				// hide the audience picker.
				if (audienceLayout.getVisibility() == View.GONE) {
					imm.hideSoftInputFromWindow(postContent.getWindowToken(), 0);
				} else {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					postContent.requestFocus();
				}
				break;
			case R.id.buttonPost:
				submitPost();
				break;
			default:
				super.onButtonClick(v);
		}
	}

	@Override
	protected void onPause() {
		// The loading indicator is dismissed whenever the screen pauses, including while another
		// screen of the posting flow is in front.
		dismissLoading();
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Create post";
	}
}
