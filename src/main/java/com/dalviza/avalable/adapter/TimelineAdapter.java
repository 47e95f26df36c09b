/*
 * Feeds a list view with timeline posts from a caller-supplied List<FeedItem>, building each row
 * by the item's runtime type: a link banner or a general post. General rows bind text and images
 * through the shared ImageLoader, set counts and click listeners, and open detail, profile,
 * fullscreen-image or report screens. Likes are shown on the row at once and then sent to the
 * services layer, whose callback either updates the FeedItem or restores the row. Comment, like
 * and delete flows all act on the same list the caller passed in, and deleting removes an item by
 * position once the service confirms.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.OfflineDatesBanner;
import com.dalviza.avalable.services.AvalableServices;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.ImageFullscreenActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.ViewFeedActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

/**
 * Keeps the activity and the list by reference, assigned directly in the constructor, so the
 * caller's list and this adapter see the same additions and removals.
 */
public class TimelineAdapter extends BaseAdapter {
	private static final String TAG = "TimelineAdapter";
	private Activity activity;
	private List<FeedItem> cardItemList;
	private LayoutInflater inflater = null;
	ImageLoader imageLoader;
	boolean isNotSet = true;
	AvalableApplication APP;
	AvalableServices services;
	DisplayImageOptions userProfileOptions;
	public static final int COMMENT_FEED = 100;

	SharedPreferences sharePre;
	DisplayImageOptions postOptions;
	/**
	 * Position of the most recently built row, which reflects the order getView was called in
	 * rather than the last item of the list.
	 */
	private int latestPosition;

	/**
	 * The services object and both image option sets are fetched once here and reused for every
	 * row.
	 */
	public TimelineAdapter(Activity activity, AvalableApplication APP, List<FeedItem> cardItemList) {
		super();
		this.APP = APP;
		this.activity = activity;
		this.services = APP.getServices();
		this.cardItemList = cardItemList;
		imageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Avatar and post-image options differ only in their placeholder drawables as far as this
		// class uses them.
		userProfileOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		postOptions = DisplayImageHelper.getSample(activity, R.drawable.post_image_bg);
	}

	@Override
	public int getCount() {
		return cardItemList.size();
	}

	@Override
	public FeedItem getItem(int position) {
		return cardItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so after deletePost removes an item every later row's id drops by
		// one.
		return position;
	}
	
	public int getLatestPosition() {
		return latestPosition;
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private View buildView(final int position, View vi, ViewGroup parent) {
		try {
			// Recorded before the list lookup, so it is updated even when the lookup throws.
			latestPosition = position;
			final FeedItem item = cardItemList.get(position);
			// OfflineDatesBanner items get the banner layout; every other FeedItem gets the full
			// post layout.
			if (item instanceof OfflineDatesBanner) {
				vi = getOfflineDatesBannerFeedView(position, (OfflineDatesBanner) item, vi, parent);
			} else {
				vi = getGeneralFeedView(position, item, vi, parent);
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private View getGeneralFeedView(final int position, final FeedItem item, View vi, ViewGroup parent) {
		try {
			// A new row is inflated on every call and the passed-in view is replaced; inflating
			// with a null parent means the root's layout params are not generated against the
			// list.
			vi = inflater.inflate(R.layout.timeline_item, null);
			ViewHolder holder = new ViewHolder();
			holder.cardAvatar = (ImageView) vi.findViewById(R.id.cardAvatar);
			holder.ownerName = (ButtonPlus) vi.findViewById(R.id.cardName);
			holder.cardPosted = (TextViewPlus) vi.findViewById(R.id.cardPosted);
			holder.likeCount = (ButtonPlus) vi.findViewById(R.id.likeCount);
			holder.commentCount = (ButtonPlus) vi.findViewById(R.id.commentCount);
			holder.promotedPost = (ImageView) vi.findViewById(R.id.promotedPost);
			holder.postImage = (ImageView) vi.findViewById(R.id.postImage);
			holder.buttonLike = (ButtonPlus) vi.findViewById(R.id.buttonLike);
			holder.buttonComment = (ButtonPlus) vi.findViewById(R.id.buttonComment);
			holder.postImageLayout = vi.findViewById(R.id.postImageLayout);
			holder.messageLayout = (FrameLayout) vi.findViewById(R.id.messageLayout);
			holder.message = (ButtonPlus) vi.findViewById(R.id.message);
			holder.topMessageLine = vi.findViewById(R.id.topMessageLine);
			holder.buttonReport = (Button) vi.findViewById(R.id.buttonReport);
			holder.line = vi.findViewById(R.id.line);
			holder.imageVertify=(ImageView)vi.findViewById(R.id.imageVertify);
			
			vi.setTag(holder);
			
			final View.OnClickListener viewComment = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads a per-user flag stored under the saved user id; a missing flag
					// defaults to true, so commenting is blocked only when the flag was explicitly
					// stored as false, in which case a dialog pointing to the profile is shown.
					SharedPreferences prefs = APP.getSharedPreferences("check_update_profile", Context.MODE_PRIVATE);
					String userId = prefs.getString("user_id", null);
					Boolean status = prefs.getBoolean(userId, true);
					
					if(status){
						comment(item);
					}else{
						DialogBulder.dialogGotoProfile(activity, APP);
					}
				}
			};
			
			final View.OnClickListener viewLike = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					like(item);
				}
			};

			// Empty content hides the whole message block and clears the text.
			if (Utils.empty(item.getContent())) {
				holder.messageLayout.setVisibility(View.GONE);
				holder.message.setText("");
			} else {
				holder.messageLayout.setVisibility(View.VISIBLE);
				holder.message.setText(item.getContent());
				// Long posts are cut to 15 lines with a trailing ellipsis; tapping the text opens
				// the same detail screen as the comment button.
				holder.message.setMaxLines(15);
				holder.message.setEllipsize(TextUtils.TruncateAt.END);
				holder.message.setOnClickListener(viewComment);
			}

			imageLoader.displayImage(item.getOwnerProfileImg(), holder.cardAvatar, userProfileOptions);
			// Without a photo the image block is hidden and the top message line is shown in its
			// place; with a photo the reverse holds.
			if (Utils.empty(item.getFeedPhotoUrl())) {
				holder.postImageLayout.setVisibility(View.GONE);
				holder.topMessageLine.setVisibility(View.VISIBLE);
			} else {
				holder.topMessageLine.setVisibility(View.GONE);
				final String imageURL = item.getFeedPhotoUrl();
				final String content = item.getContent();
				holder.postImageLayout.setVisibility(View.VISIBLE);
				imageLoader.displayImage(imageURL, holder.postImage, postOptions);
				holder.postImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ImageFullscreenActivity.class);
						intent.putExtra("imageURL", imageURL);
						// The content extra is only added when non-empty, so the fullscreen screen
						// receives no "content" key for image-only posts.
						if (!Utils.empty(content)) {
							intent.putExtra("content", content);
						}

						APP.nextNotFinish(activity, intent);
					}
				});
			}

			// Featured posts show the promoted label instead of the posting time.
			if (item.isFeaturedPost()) {
				holder.promotedPost.setVisibility(View.VISIBLE);
				holder.cardPosted.setText(activity.getString(R.string.PROMOTED_POST));
			} else {
				holder.promotedPost.setVisibility(View.GONE);
				holder.cardPosted.setText(APP.toPostFeedTime(item.getCreatedAt()));
			}

			holder.ownerName.setText(item.getOwnerName());
			if(item.isVerifiedProfile()){
				holder.imageVertify.setVisibility(View.VISIBLE);
			}else{
				holder.imageVertify.setVisibility(View.GONE);
			}
			
			// The plural format is chosen only for counts above 1, so 0 and 1 use the singular
			// resource; for example 0 gives LIKE_COUNT with 0 and 2 gives LIKES_COUNT with 2.
			holder.likeCount.setText(activity.getString(item.getLikeCount() > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT,
					item.getLikeCount()));
			holder.commentCount.setText(activity.getString(item.getCommentCount() > 1 ? R.string.COMMENTS_COUNT : R.string.COMMENT_COUNT,
					item.getCommentCount()));
			holder.commentCount.setOnClickListener(viewComment);
			holder.likeCount.setOnClickListener(viewLike);

			// The current user's own avatar and name get no profile listener, so tapping them does
			// nothing.
			if (!APP.getMyProfile().getUserId().equals(item.getOwnerId()) ) {
				View.OnClickListener viewProfile = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						viewProfile(item.getOwnerId());
					}
				};

				holder.cardAvatar.setOnClickListener(viewProfile);
				holder.ownerName.setOnClickListener(viewProfile);
			} else {
				holder.cardAvatar.setOnClickListener(null);
				holder.ownerName.setOnClickListener(null);
			}

			// Render like
			if (item.isMyLike()) {
				holder.buttonLike.setBackgroundResource(R.drawable.button_like_ok);
				holder.buttonLike.setOnClickListener(unlikeClickEvent(item, holder.likeCount, holder.buttonLike));
			} else {
				holder.buttonLike.setBackgroundResource(R.drawable.button_like);
				holder.buttonLike.setOnClickListener(likeClickEvent(item, holder.likeCount, holder.buttonLike));
			}

			// Render comment
			if (item.isMyComment()) {
				holder.buttonComment.setBackgroundResource(R.drawable.button_comment_d);
			} else {
				holder.buttonComment.setBackgroundResource(R.drawable.button_comment);
			}
			holder.buttonComment.setOnClickListener(viewComment);

			holder.buttonReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup always holds exactly one entry: delete for the user's own post,
					// report for anyone else's; the "DEL"/"REPORT" id is how the selection handler
					// tells them apart.
					int iconSize = (int) activity.getResources().getDimension(R.dimen.menu_popup_icon_size);
					final MenuItem<FeedItem> menuItem = new MenuItem<FeedItem>();
					if (APP.getMyProfile().getUserId().equals(item.getOwnerId())) {
						menuItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_block));
						menuItem.setItemId("DEL");
						menuItem.setTitle(activity.getString(R.string.DELETE_POST));
						menuItem.setIconSize(iconSize);
					} else {
						menuItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_report));
						menuItem.setItemId("REPORT");
						menuItem.setTitle(activity.getString(R.string.REPORT_MARK_AS_SPAM));
						menuItem.setIconSize(iconSize);
					}

					menuItem.setObj(item);

					// onClick already runs on the UI thread, so runOnUiThread executes this
					// Runnable immediately.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final PopupMenu<FeedItem> menu = new PopupMenu<FeedItem>(activity);
							menu.add(menuItem);
							menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<FeedItem>() {
								@Override
								public void onItemSelected(final MenuItem<FeedItem> item) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											FeedItem feed = item.getObj();
											if ("DEL".equals(item.getItemId())) {
												// Uses the position captured when this row was
												// built, which deletePost then uses to remove from
												// the list.
												deletePost(feed.getFeedId(), position);
											} else {
												reportPost(feed.getFeedId(), feed.getOwnerName(), position);
											}

											menu.dismiss();
										}
									});
								}
							});

							menu.show();
						}
					});
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e);
		}

		return vi;
	}
	
	private View getOfflineDatesBannerFeedView(final int position, final OfflineDatesBanner item, View vi, ViewGroup parent) {
		try {
			vi = inflater.inflate(R.layout.timeline_offline_banner_item, null);
			ViewHolder holder = new ViewHolder();
			holder.offlineDatesImage = (ImageView) vi.findViewById(R.id.offlineDatesImage);
			holder.offlineDatesImageLayout = vi.findViewById(R.id.offlineDatesImageLayout);
			vi.setTag(holder);
			
			// The banner image and its target link are captured for the click handler below.
			final String imageURL = item.getOfflineBanner();
			final String imageLinkUrl = item.getOfflineLink();
			holder.offlineDatesImageLayout.setVisibility(View.VISIBLE);
			imageLoader.displayImage(imageURL, holder.offlineDatesImage, postOptions);
			holder.offlineDatesImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the banner hands the link to any app that can view the parsed URI.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLinkUrl));
					activity.startActivity(browserIntent);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private void reportPost(String feedId, String ownerName, int pos) {
		// The report body is filled from the feed id, the post owner's name and the current user's
		// username.
		String body = activity.getString(R.string.REPORT_POST, feedId + "", ownerName, APP.getMyProfile().getUsername());
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.avalable_email) });
		email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.REPORT_MARK_AS_SPAM));
		email.putExtra(Intent.EXTRA_TEXT, body);
		// The message/rfc822 type asks for email-capable apps, and the chooser lets the user pick
		// one.
		email.setType("message/rfc822");
		activity.startActivity(Intent.createChooser(email, activity.getString(R.string.CONTACT_US)));
	}

	/**
	 * Removal happens only after the service reports success; the UI refresh is posted to the UI
	 * thread because notifyDataSetChanged must run there.
	 */
	private void deletePost(String feedId, final int pos) {
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
			@Override
			public void onComplete(Boolean result) {
				if (result) {
					// Removes from the caller's list as well, since it is the same list object.
					cardItemList.remove(pos);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		};

		APP.getServices().deleteFeed(feedId, callback);

	}

	/**
	 * Likes are applied to the row before the request: for a count of 1 the text shows LIKES_COUNT
	 * with 2 at once, the button turns liked and is disabled until the callback attaches a new
	 * listener.
	 */
	private View.OnClickListener likeClickEvent(final FeedItem feedItem, final ButtonPlus textLikeCount, final ButtonPlus buttonLike) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
					@Override
					public void onComplete(Boolean result) {
						// The FeedItem is only changed on success, so the model count stays at its
						// old value until the server agrees; the row text already shows the new
						// count.
						if (result) {
							feedItem.setMyLike(true);

							feedItem.setLikeCount(feedItem.getLikeCount() + 1);

							buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount, buttonLike));
						}
					}

					@Override
					public void onFail(final String msg) {
						// An empty server message falls back to the generic fail_like text.
						final String s = Utils.empty(msg) ? activity.getString(R.string.fail_like) : msg;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The loading indicator is dismissed only when the host is the
								// public timeline screen.
								if (activity instanceof PublicTimelineActivity) {
									((PublicTimelineActivity) activity).dismissLoading();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(activity.getString(R.string.fail));
								builder.setMessage(s).setCancelable(false).setPositiveButton(activity.getString(R.string.ok), null);
								builder.create().show();

								// Rolls the row back from the unchanged model, e.g. a count of 1
								// shows LIKE_COUNT with 1 again, and reattaches the like listener.
								textLikeCount.setText(activity.getString(feedItem.getLikeCount() > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT,
										feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like);
								buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount, buttonLike));
							}
						});

					}
				};
				
				// Same profile gate as commenting; when blocked, the row is left untouched and no
				// request is sent.
				SharedPreferences prefs = APP.getSharedPreferences("check_update_profile", Context.MODE_PRIVATE);
				String userId = prefs.getString("user_id", null);
				Boolean status = prefs.getBoolean(userId, true);
				
				if(status){				
					textLikeCount.setText(activity.getString(feedItem.getLikeCount() + 1 > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT,
							feedItem.getLikeCount() + 1));
					buttonLike.setBackgroundResource(R.drawable.button_like_ok);
					buttonLike.setOnClickListener(null);
					services.likeFeed(feedItem.getFeedId(), callback);
				}else{
					DialogBulder.dialogGotoProfile(activity, APP);
				}
			}
		};
	}

	/**
	 * Mirror of likeClickEvent: for a count of 2 the row shows LIKE_COUNT with 1 at once and the
	 * button reverts, with the request sent through likeFeed.
	 */
	private View.OnClickListener unlikeClickEvent(final FeedItem feedItem, final ButtonPlus textLikeCount, final ButtonPlus buttonLike) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
					@Override
					public void onComplete(Boolean result) {
						if (result) {
							feedItem.setMyLike(false);

							// The model count is decremented only after the service confirms.
							feedItem.setLikeCount(feedItem.getLikeCount() - 1);

							buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount, buttonLike));
						}
					}

					@Override
					public void onFail(final String msg) {
						final String s = Utils.empty(msg) ? activity.getString(R.string.fail_like) : msg;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (activity instanceof PublicTimelineActivity) {
									((PublicTimelineActivity) activity).dismissLoading();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(activity.getString(R.string.fail));
								builder.setMessage(s).setCancelable(false).setPositiveButton(activity.getString(R.string.ok), null);
								builder.create().show();

								// On failure the row is restored to the liked state from the
								// unchanged model count and the unlike listener is reattached.
								textLikeCount.setText(activity.getString(feedItem.getLikeCount() > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT,
										feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like_ok);
								buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount, buttonLike));
							}
						});

					}
				};

				textLikeCount.setText(activity.getString(feedItem.getLikeCount() - 1 > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT,
						feedItem.getLikeCount() - 1));
				buttonLike.setBackgroundResource(R.drawable.button_like);
				buttonLike.setOnClickListener(null);
				services.likeFeed(feedItem.getFeedId(), callback);
			}
		};
	}

	/**
	 * One-method callback receiving the touched FeedItem.
	 */
	public interface ItemCallback {
		void onTouch(FeedItem item);
	}

	/**
	 * Opens the profile screen for the given owner id passed as the "user_id" extra.
	 */
	private void viewProfile(String userId) {
		Intent intent = new Intent(activity, ViewProfileActivity.class);
		intent.putExtra("user_id", userId);
		APP.nextNotFinish(activity, intent);
	}

	/**
	 * The item travels to the detail screen through the application temp cache under "FeedItem"
	 * rather than as an intent extra.
	 */
	private void comment(FeedItem item) {
		final Intent intent = new Intent(activity, ViewFeedActivity.class);
		APP.setTempCache("FeedItem", item);
		
		APP.nextNotFinish(activity, intent);
	}

	private void like(FeedItem item) {
		final Intent intent = new Intent(activity, ViewFeedActivity.class);
		// Identical to comment() except for the showLike flag on the intent.
		intent.putExtra("showLike", true);
		APP.setTempCache("FeedItem", item);
		APP.nextNotFinish(activity, intent);
	}

	/**
	 * One holder type serves both row kinds; each builder fills only the fields its layout
	 * contains and leaves the rest null.
	 */
	class ViewHolder {
		ImageView cardAvatar, promotedPost, postImage;
		ButtonPlus ownerName, likeCount, commentCount, message;
		TextViewPlus cardPosted;
		ButtonPlus buttonLike, buttonComment;
		View postImageLayout;
		FrameLayout messageLayout;
		View topMessageLine;
		View line;
		Button buttonReport;
		//Offline Dates Banner
		View offlineDatesImageLayout;
		ImageView offlineDatesImage;
		ImageView imageVertify;
	}


}
