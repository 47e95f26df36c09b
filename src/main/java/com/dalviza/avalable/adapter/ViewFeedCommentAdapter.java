/*
 * Feeds a list view with one post followed by either the users who liked it or its comments, and
 * wires each row's controls to the application's services. setFeedItem picks the post and the
 * mode; getCount and getItem treat position 0 as the post and map each later position p to entry p
 * - 1 of the like or comment list. getView returns one header view, built once by feedView and
 * reused, while like and comment rows are recycled through a ViewHoder tag. Like, unlike, delete
 * and report actions send requests through APP.getServices() and update the views or the cached
 * FeedItem in their callbacks.
 */
package com.dalviza.avalable.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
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
import com.dalviza.avalable.model.FeedCommentItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.FeedLikeItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.ImageFullscreenActivity;
import com.dalviza.avalable.ui.activity.n.ViewFeedActivity;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

public class ViewFeedCommentAdapter extends BaseAdapter{
	/**
	 * Host screen; supplies resources, the UI thread and the LOAD_LIKE and LOAD_COMMENT codes that
	 * are sent through handler.
	 */
	ViewFeedActivity activity;
	Handler handler;
	AvalableApplication APP;
	ImageLoader imageLoader;
	DisplayImageOptions userProfileOptions,postOptions;
	LayoutInflater inflater;
	/**
	 * Mode flag: true lists likes after the header, false lists comments; setFeedItem sets it
	 * together with feedItem.
	 */
	boolean showLike;
	FeedItem feedItem;
	/**
	 * Header view built the first time position 0 is drawn and returned unchanged afterwards;
	 * getFeedView returns null before that.
	 */
	View feedView;
	/**
	 * Labels indexed by the numeric gender of a like item; getView never shows entry 0.
	 */
	String [] gender;
	
	public ViewFeedCommentAdapter(ViewFeedActivity ctx ,Handler handler){
		activity  = ctx;
		this.handler = handler;
		APP = (AvalableApplication)activity.getApplication();
		imageLoader = ImageLoader.getInstance();
		inflater = activity.getLayoutInflater();
		userProfileOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		postOptions = DisplayImageHelper.getSample(ctx, R.drawable.post_image_bg);
		gender = ctx.getResources().getStringArray(R.array.api_profile_gender);
	}
	
	/**
	 * Replaces the post and the mode and asks the list to redraw. The cached header is not
	 * rebuilt, so it keeps the values of the post it was first built from.
	 */
	public void setFeedItem(FeedItem feed,boolean showLike){
		this.feedItem = feed;
		this.showLike = showLike;
		this.notifyDataSetChanged();
	}
	
	public View getFeedView(){return feedView;}
	
	@Override
	public int getCount() {
		// A null post gives an empty list; otherwise there is one header row plus one row per like
		// or comment, and a null list counts as zero. Example: showLike false with 3 comments
		// gives 4 rows.
		int count = 0;
		if(feedItem == null){
			count = 0;
		}else if(showLike){
			count = 1;
			if(feedItem.getLikeList() != null){
				count += feedItem.getLikeList().size();
			}
		}else{
			count = 1;
			if(feedItem.getCommentList() != null){
				count += feedItem.getCommentList().size();				
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the post itself and position p reads list index p - 1; with a null list
		// getCount returns 1, so p never exceeds 0.
		if(position == 0){
			return feedItem;
		}else{
			if(showLike){
				return feedItem.getLikeList().get(position - 1);				
			}else{
				return feedItem.getCommentList().get(position - 1);
			}
		}
	}

	@Override
	public long getItemId(int position) { return position;	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The header ignores convertView and returns the cached feed view.
		if(position == 0){
			convertView = feedView();
		}else{
			
			ViewHoder holder = null;
			
			// A recycled view may be the header, which this code never tags; its null tag leads to
			// a fresh inflate, so the header is never reused as a row.
			if(convertView != null){
				holder = (ViewHoder)convertView.getTag();
			}
			if(holder == null || convertView == null){
				holder = new ViewHoder();
				convertView = inflater.inflate(R.layout.timeline_comment_item, null);
				holder.ownerName = (ButtonPlus) convertView.findViewById(R.id.textOwnerName); //card name
				holder.commentDate = (TextViewPlus) convertView.findViewById(R.id.textCommentDate);
				holder.commentContent = (TextViewPlus) convertView.findViewById(R.id.textCommentContent);
				holder.textLike = (TextViewPlus) convertView.findViewById(R.id.textLike);
				holder.ownerProfileImage = (ImageView) convertView.findViewById(R.id.cardAvatar);
				holder.buttonDelete = (Button) convertView.findViewById(R.id.buttonDelete);
				convertView.setTag(holder);
			}
			
			// Set by whichever branch below runs, then used for the profile click and the avatar
			// load.
			String uid = null;
			String imageURL = null;
			boolean isMe = false;
			
			if(showLike){
				holder.textLike.setVisibility(View.VISIBLE);
				holder.commentContent.setVisibility(View.GONE);
				// A like has nothing to delete.
				holder.buttonDelete.setVisibility(View.GONE);
				final FeedLikeItem item = (FeedLikeItem)getItem(position);
				// Age stays empty when there is no birth date, so the text then starts directly
				// with the gender.
				String age = "";
				if(item.getBirthdate() != null){
					// milliseconds per day
					int datediff = (int)((System.currentTimeMillis() - item.getBirthdate().getTime()) / 86400000L);
					// Whole years are days divided by 365, ignoring leap days; e.g. 10,000 days
					// gives 27 and the prefix "27, ".
					age = (datediff / 365)+", ";
				}

				String g = "";
				// Code 0 and codes outside the array both leave the gender blank.
				if(item.getGender()>0 && item.getGender() < gender.length){
					g = gender[item.getGender()];
				}
				
				// A missing city is shown as a question mark.
				String city = Utils.empty(item.getCity())? "?" : item.getCity();
				uid = item.getUserId();
				imageURL = item.getUserProfileImageUrl();
				
				holder.ownerName.setText(item.getName());
				holder.textLike.setText(age+activity.getString(R.string.GENDER_FROM_CITY,g,city));
				holder.commentDate.setText(APP.toPostCommentTime(item.getCreatedAt()));
				
				// Marks the row as the viewer's own, which turns off the profile click below.
				isMe = APP.getMyProfile().getUserId().equals(item.getUserId());
				
			}else{
				holder.textLike.setVisibility(View.GONE);
				holder.commentContent.setVisibility(View.VISIBLE);
				final FeedCommentItem item = (FeedCommentItem)getItem(position);
				holder.ownerName.setText(item.getOwnerName());
				holder.commentContent.setText(item.getContent());
				holder.commentDate.setText(APP.toPostCommentTime(item.getCreatedAt()));
				
				uid = item.getOwnerId();
				imageURL = item.getOwnerProfileImg();
				
				isMe = APP.getMyProfile().getUserId().equals(item.getOwnerId());
				
				// The delete control shows for the comment's author and for the post's owner;
				// every other row hides it, including recycled views that showed it before.
				if (isMe || feedItem.getOwnerId().equals(APP.getMyProfile().getUserId())) {
					holder.buttonDelete.setVisibility(View.VISIBLE);
					holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Builds a one-entry menu whose item id is the comment id and whose
							// payload is the feed id.
							int size = (int) activity.getResources().getDimension(R.dimen.menu_popup_icon_size);
                            final MenuItem<String> mItem = new MenuItem<String>();
                            mItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_block));
                            mItem.setItemId(item.getCommentId());
                            mItem.setObj(feedItem.getFeedId());
                            mItem.setTitle(activity.getString(R.string.DELETE));
                            mItem.setIconSize(size);

                            activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									final PopupMenu<String> popup = new PopupMenu<String>(activity);
									popup.add(mItem);
									popup.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
										@Override
										public void onItemSelected(MenuItem<String> selectedItem) 
										{
											
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													// deleteComment later removes this comment itself, as
													// comments removed meanwhile shift the indexes.
													deleteComment(item, feedItem.getFeedId(), item.getCommentId());
													popup.dismiss();
												}
											});
										}
									});
									
									popup.show();
								}
							});
						}
					});
				}else{
					holder.buttonDelete.setVisibility(View.GONE);
				}
			}
			
			// Rows of other users open that user's profile from the avatar and the name; the
			// viewer's own rows open nothing, even in a view recycled from another user's row.
			if(!isMe){
				final String fUID = uid;
				View.OnClickListener onClick = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						viewProfile(fUID);
					}
				};
				holder.ownerProfileImage.setOnClickListener(onClick);
				holder.ownerName.setOnClickListener(onClick);
			}else{
				holder.ownerProfileImage.setOnClickListener(null);
				holder.ownerName.setOnClickListener(null);
			}
			
			// Runs on each bind, replacing the image request of the row this view showed before.
			imageLoader.displayImage(imageURL, holder.ownerProfileImage, userProfileOptions);

		}
		return convertView;
	}
	/**
	 * The comment is removed from the local list only after the server returns true, and the
	 * removal runs on the UI thread. A failure leaves the list unchanged.
	 */
	private void deleteComment(final FeedCommentItem comment, String fid, String cid){
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
			
			@Override
			public void onFail(String msg) {}
			
			@Override
			public void onComplete(Boolean result) {
				if(result){
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// List.remove(Object) drops the first entry equal to the comment, so
							// its current position need not be known.
							feedItem.getCommentList().remove(comment);
							notifyDataSetChanged();
						}
					});
				}
			}
		};
		APP.getServices().deleteFeedComment(fid, cid, callback);
	}
	
	private View feedView(){
		if(feedView != null){
			return feedView;
		}else{
			// Built from feedItem on the first call only; afterwards the null check above returns
			// this same view, so the post's fields are read only here.
			feedView = inflater.inflate(R.layout.timeline_item, null);
			feedView.findViewById(R.id.underLine).setVisibility(View.VISIBLE);
			final ImageView cardAvatar = (ImageView) feedView.findViewById(R.id.cardAvatar);
			final ButtonPlus cardName = (ButtonPlus) feedView.findViewById(R.id.cardName);
			final TextViewPlus cardPosted = (TextViewPlus) feedView.findViewById(R.id.cardPosted);
			final ButtonPlus textLike = (ButtonPlus) feedView.findViewById(R.id.likeCount);
			final ButtonPlus textComment = (ButtonPlus) feedView.findViewById(R.id.commentCount);
			final ImageView promoted = (ImageView) feedView.findViewById(R.id.promotedPost);
			final ImageView postImage = (ImageView)feedView.findViewById(R.id.postImage);
			
			final ButtonPlus buttonLike = (ButtonPlus)feedView.findViewById(R.id.buttonLike);
			final ButtonPlus buttonComment = (ButtonPlus)feedView.findViewById(R.id.buttonComment);
			final View layoutPostImage = feedView.findViewById(R.id.postImageLayout);
			final FrameLayout messageLayout = (FrameLayout)feedView.findViewById(R.id.messageLayout);
			final ButtonPlus message = (ButtonPlus)feedView.findViewById(R.id.message);
			final View topMessageLine = feedView.findViewById(R.id.topMessageLine);
			
			Button buttonReport = (Button)feedView.findViewById(R.id.buttonReport);
			
			// Empty post text hides the message area; otherwise the text goes through Utils.toHTML
			// and Html.fromHtml, and all link kinds are made clickable.
			if(Utils.empty(feedItem.getContent())){
				messageLayout.setVisibility(View.GONE);
			}else{
				messageLayout.setVisibility(View.VISIBLE);
				message.setText(Html.fromHtml(Utils.toHTML(feedItem.getContent(),"#000000",false,true,null)));
				message.setAutoLinkMask(Linkify.ALL);
			}
			// Without an owner image URL the avatar keeps whatever the layout shows.
			if(!Utils.empty(feedItem.getOwnerProfileImg())){
				imageLoader.displayImage(feedItem.getOwnerProfileImg(), cardAvatar,userProfileOptions);	
			}
			
			// Without a photo the image block is hidden and the top message line is shown; with
			// one, the line is hidden and the image loads with postOptions.
			if(Utils.empty(feedItem.getFeedPhotoUrl())){
				layoutPostImage.setVisibility(View.GONE);
				topMessageLine.setVisibility(View.VISIBLE);
			}else{
				topMessageLine.setVisibility(View.GONE);
				// URL and text are captured now, so a tap opens the full-screen viewer with the
				// values from when the header was built; content is added only when it is not
				// empty.
				final String imageURL = feedItem.getFeedPhotoUrl();
				final String content = feedItem.getContent();
				layoutPostImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(imageURL, postImage, postOptions);
				postImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,ImageFullscreenActivity.class);
						intent.putExtra("imageURL", imageURL);
						if(!Utils.empty(content)){
							intent.putExtra("content", content);
						}
						APP.nextNotFinish(activity, intent);
					}
				});
			}
			// A featured post shows the promoted marker and label in place of its posting time.
			if(feedItem.isFeaturedPost()){
				promoted.setVisibility(View.VISIBLE);
				cardPosted.setText(activity.getString(R.string.PROMOTED_POST));
			}else{
				promoted.setVisibility(View.GONE);
				cardPosted.setText(APP.toPostFeedTime(feedItem.getCreatedAt()));
			}
			
			// message codes handled by the activity's handler: 3 opens the like list, 2 the comments
			View.OnClickListener viewLike = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(activity.LOAD_LIKE);
				}
			};
			
			View.OnClickListener comment = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(activity.LOAD_COMMENT);
				}
			};
			
			cardName.setText(feedItem.getOwnerName());
			
			// Uses the singular resource for counts 0 and 1 and the plural above 1; e.g. 1 like
			// uses LIKE_COUNT, 2 likes use LIKES_COUNT.
			textLike.setText(activity.getString(feedItem.getLikeCount()>1?
					R.string.LIKES_COUNT : R.string.LIKE_COUNT,feedItem.getLikeCount()));
			textComment.setText(activity.getString(feedItem.getCommentCount()>1?
					R.string.COMMENTS_COUNT : R.string.COMMENT_COUNT,feedItem.getCommentCount()));
			
			textLike.setOnClickListener(viewLike);
			textComment.setOnClickListener(comment);

			// Avatar and name both open the post owner's profile, even when the viewer owns the
			// post, unlike on comment rows.
			View.OnClickListener avatarClick = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					viewProfile(feedItem.getOwnerId());
				}
			};
			
			cardAvatar.setOnClickListener(avatarClick);
			cardName.setOnClickListener(avatarClick);

			
			// The first listener matches the current like state; each handler later swaps in the
			// opposite one.
			if(feedItem.isMyLike()){
				buttonLike.setBackgroundResource(R.drawable.button_like_ok);
				buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLike,buttonLike));	
			}else{
				buttonLike.setBackgroundResource(R.drawable.button_like);
				buttonLike.setOnClickListener(likeClickEvent(feedItem, textLike,buttonLike));
			}
			
			// Only the background shows whether the viewer has commented; no click handler is set
			// here.
			if(feedItem.isMyComment()){
				buttonComment.setBackgroundResource(R.drawable.button_comment_d);
			}else{
				buttonComment.setBackgroundResource(R.drawable.button_comment);
			}
			
			buttonReport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int size = (int) activity.getResources().getDimension(R.dimen.menu_popup_icon_size);
                    final MenuItem<String> mItem = new MenuItem<String>();
                    // Owners get a delete entry and other viewers a report entry; the item id DEL
                    // or REPORT picks the action when it is selected.
                    if (APP.getMyProfile().getUserId().equals(feedItem.getOwnerId())) {
                        mItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_block));
                        mItem.setItemId("DEL");
                        mItem.setTitle(activity.getString(R.string.DELETE_POST));
                        mItem.setIconSize(size);
                    } else {
                        mItem.setIcon(activity.getResources().getDrawable(R.drawable.icon_report));
                        mItem.setItemId("REPORT");
                        mItem.setTitle(activity.getString(R.string.REPORT_MARK_AS_SPAM));
                        mItem.setIconSize(size);
                    }
                    mItem.setObj(feedItem.getFeedId());
					
                    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final PopupMenu<String> popup = new PopupMenu<String>(activity);
							popup.add(mItem);
							popup.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
								@Override
								public void onItemSelected(final MenuItem<String> item) 
								{
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Any id other than DEL reports the post; the feed id
											// travels in the item's payload.
											if ("DEL".equals(item.getItemId())) {
												deletePost(item.getObj());
											}else{
												reportPost(item.getObj());
											}
											popup.dismiss();
										}
									});
								}
							});
							
							popup.show();
						}
					});
				}
			});
			
			return feedView;
		}
	}
	
	/**
	 * Sends the report; a result changes nothing on screen, and onFail is left to
	 * ServicesCallback.
	 */
	private void reportPost(String fid){
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
			
			@Override
			public void onComplete(Boolean result) {
				if(result){
					
				}
			}
		};
		APP.getServices().reportPost(fid, callback);
	}
	
	/**
	 * Once the server confirms the deletion, the activity is handed to APP.back on the UI thread,
	 * as the post shown here no longer exists; otherwise the screen stays as it is.
	 */
	private void deletePost(String fid){
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
			
			@Override
			public void onComplete(Boolean result) {
				if(result){
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							APP.back(activity);
						}
					});
				}
			}
		};
		APP.getServices().deleteFeed(fid, callback);
	}
	
	/**
	 * Optimistic like: the count text and background change at once, and the listener is cleared
	 * so further taps do nothing while the request runs. The model (myLike, likeCount) changes
	 * only on a true result, which also sets the unlike listener; on failure a dialog appears and
	 * the text, background and like listener are restored from the unchanged model. Example: 4
	 * likes show 5 at once and go back to 4 on failure.
	 */
	private View.OnClickListener likeClickEvent(final FeedItem feedItem,final ButtonPlus textLikeCount, final ButtonPlus buttonLike){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
					@Override
					public void onComplete(Boolean result) {
						if(result){
							feedItem.setMyLike(true);
							feedItem.setLikeCount(feedItem.getLikeCount()+1);
							buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount,buttonLike));
						}
					}
					@Override
					public void onFail(final String msg) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Any loading indicator the activity shows is closed before the
								// dialog opens.
								activity.dismissLoading();
								AlertDialog.Builder dialogBox = new AlertDialog.Builder(activity);
								String message = msg;
								// An empty server message falls back to the generic like-failure
								// text.
								if(Utils.empty(message)){
									message = activity.getString(R.string.fail_like);
								}
								dialogBox.setTitle(activity.getString(R.string.fail));
								dialogBox.setMessage(message).setCancelable(false)
								.setPositiveButton(activity.getString(R.string.ok), null);
								dialogBox.create().show();
								textLikeCount.setText(activity.getString(feedItem.getLikeCount()>1?
										R.string.LIKES_COUNT : R.string.LIKE_COUNT,feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like);
								buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount,buttonLike));
							}
						});
					}
				};
				textLikeCount.setText(activity.getString(feedItem.getLikeCount()+1>1?
						R.string.LIKES_COUNT : R.string.LIKE_COUNT,feedItem.getLikeCount()+1));
				buttonLike.setBackgroundResource(R.drawable.button_like_ok);
				buttonLike.setOnClickListener(null);
				
				APP.getServices().likeFeed(feedItem.getFeedId(), callback);
			}
		};
	}
	
	/**
	 * Works like likeClickEvent but takes one like away: e.g. 2 likes show 1 at once, with the
	 * singular resource because 1 is not above 1. The model lowers its count only on a true
	 * result, and a failure restores the liked background and the unlike listener.
	 */
	private View.OnClickListener unlikeClickEvent(final FeedItem feedItem, final ButtonPlus textLikeCount, final ButtonPlus buttonLike){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
					@Override
					public void onComplete(Boolean result) {
						if(result){
							feedItem.setMyLike(false);
							feedItem.setLikeCount(feedItem.getLikeCount()-1);
							buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount,buttonLike));
						}
					}
					@Override
					public void onFail(final String msg) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.dismissLoading();
								AlertDialog.Builder dialogBox = new AlertDialog.Builder(activity);
								String message = msg;
								if(Utils.empty(message)){
									message = activity.getString(R.string.fail_like);
								}
								dialogBox.setTitle(activity.getString(R.string.fail));
								dialogBox.setMessage(message).setCancelable(false)
								.setPositiveButton(activity.getString(R.string.ok), null);
								dialogBox.create().show();
								textLikeCount.setText(activity.getString(feedItem.getLikeCount()>1?
										R.string.LIKES_COUNT : R.string.LIKE_COUNT,feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like_ok);
								buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount,buttonLike));
							}
						});
					}
				};
				textLikeCount.setText(activity.getString(feedItem.getLikeCount()-1>1?
						R.string.LIKES_COUNT : R.string.LIKE_COUNT,feedItem.getLikeCount()-1));
				buttonLike.setBackgroundResource(R.drawable.button_like);
				buttonLike.setOnClickListener(null);
				
				APP.getServices().likeFeed(feedItem.getFeedId(), callback);
			}
		};
	}
	
	/**
	 * Opens the profile screen for the given user id, sent as the user_id extra, through
	 * APP.nextNotFinish.
	 */
	private void viewProfile(String uid){
		Intent intent = new Intent(activity,ViewProfileActivity.class);
		intent.putExtra("user_id", uid);
		APP.nextNotFinish(activity, intent);
	}
	
	
	/**
	 * Row views looked up once per inflated like or comment layout and kept in the view's tag, so
	 * recycled rows skip findViewById.
	 */
	class ViewHoder{
		ButtonPlus ownerName;
		TextViewPlus commentDate;
		TextViewPlus commentContent;
		TextViewPlus textLike;
		Button buttonDelete;
		ImageView ownerProfileImage;
	}
}
