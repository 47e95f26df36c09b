/*
 * Shows one feed post with either its comment list or its like list in a single ListView, and lets
 * the user post a comment or toggle a like. The post comes from the app's temporary cache under
 * "FeedItem", or is fetched by the "feed_id" extra when that cache is empty; with neither, the
 * screen backs out. Each load and send step is queued as a Message on one Handler, so service
 * callbacks hand work back by message code instead of calling the load methods directly. The
 * shared item field keeps fetched comments and likes, so switching between the two lists reuses
 * them instead of fetching again.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.dalviza.avalable.adapter.ViewFeedCommentAdapter;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.model.FeedCommentItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.FeedLikeItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFeedActivity extends MainActivity {

	public static final String TAG = "ViewFeedActivity";

	/**
	 * Message codes read by handleMessage; each must stay distinct, because the switch picks the
	 * action by msg.what alone.
	 */
	public final int LOAD_FEED = 1, LOAD_COMMENT = 2, LOAD_LIKE = 3, SEND_COMMENT = 4, SEND_COMMENT_FAIL = 5;

	TextViewPlus titleBarText;
	ListView feedLayout;
	Handler handler;
	EditTextPlus textPostComment;
	ViewFeedCommentAdapter commentAdapter;
	InputMethodManager imm;
	View addCommentLayout;
	/**
	 * The post being shown. The load and send methods read it, so it must be set before their
	 * messages are handled; onCreate ensures this by posting LOAD_FEED first whenever it is null.
	 */
	FeedItem item;
	String feedId;
	/**
	 * Set from the "showLike" extra; it chooses whether the screen opens on likes or comments,
	 * both directly in onCreate and after loadFeed finishes.
	 */
	boolean showLike = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline_comment);

		feedId = getIntent().getStringExtra("feed_id");
		item = (FeedItem) APP().getTempCache("FeedItem");
		// Backing out needs both sources to be missing: a cached item alone is enough, and an id
		// alone leads to a fetch.
		if (item == null && (empty(feedId))) {
			APP().back(this);
		} else {

			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			addCommentLayout = findViewById(R.id.addCommentLayout);
			textPostComment = (EditTextPlus) findViewById(R.id.textPostComment);
			titleBarText = (TextViewPlus) findViewById(R.id.titleBarText);
			showLike = getIntent().getBooleanExtra("showLike", false);

			feedLayout = (ListView) findViewById(R.id.feedLayout);
			// initHandler must run before the adapter is built, because the adapter receives the
			// handler and would otherwise get null.
			initHandler();
			commentAdapter = new ViewFeedCommentAdapter(this, handler);
			feedLayout.setAdapter(commentAdapter);

			// Without a cached item the post is fetched first, and loadFeed then posts LOAD_LIKE
			// or LOAD_COMMENT itself.
			if (item == null) {
				handler.sendEmptyMessage(LOAD_FEED);
			} else {
				if (showLike) {
					handler.sendEmptyMessage(LOAD_LIKE);
				} else {
					handler.sendEmptyMessage(LOAD_COMMENT);
				}
			}
		}
	}

	private void initHandler() {
		// The handler is created in onCreate on the UI thread, so every message, including those
		// sent from service callbacks, runs its action on that thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_FEED:
					loadFeed();
					break;
				case LOAD_COMMENT:
					loadCommentItem();
					break;
				case LOAD_LIKE:
					loadLikeItem();
					break;
				case SEND_COMMENT:
					sendComment();
					break;
				case SEND_COMMENT_FAIL:
					sendCommentFail();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Fetches the post by feedId, stores it in item, then chains to the like or comment list by
	 * message. Error and timeout both go to onFail, whose alert leaves the screen when confirmed.
	 */
	private void loadFeed() {
		ServicesCallback<FeedItem> callback = new ServicesCallback<FeedItem>(this) {
			@Override
			public void onComplete(FeedItem result) {
				item = result;
				if (showLike) {
					handler.sendEmptyMessage(LOAD_LIKE);
				} else {
					handler.sendEmptyMessage(LOAD_COMMENT);
				}
			}

			@Override
			public void onError() {
				onFail(getString(R.string.WRONG_SERVER));
			}

			@Override
			public void onTimeout() {
				onFail(getString(R.string.WRONG_SERVER));
			}

			@Override
			public void onFail(String msg) {
				alert(null, msg, new OnClickCallback() {

					@Override
					public void onClick() {
						APP().back(ViewFeedActivity.this);
					}
				});
			}
		};
		getServices().getFeed(feedId, callback);
	}

	/**
	 * Fetches comments only when the item has none cached; otherwise it renders at once. An empty
	 * server result is stored as well, so the next call fetches again.
	 */
	private void loadCommentItem() {
		Log.i(TAG, "loadCommentItem");
		titleBarText.setText(R.string.COMMENTS);
		if (item.getCommentList() == null || item.getCommentList().isEmpty()) {

			showLoading();

			ServicesCallback<List<FeedCommentItem>> callback = new ServicesCallback<List<FeedCommentItem>>(this) {

				@Override
				public void onComplete(List<FeedCommentItem> result) {
					item.setCommentList(result);
					// View work is posted with runOnUiThread so it happens on the UI thread,
					// whichever thread delivers the result.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							commentAdapter.setFeedItem(item, false);
							dismissLoading();
							addCommentLayout.setVisibility(View.VISIBLE);
							// The 500 ms delay lets the list take the new rows before it scrolls
							// to the last one, count minus 1 (for example, 6 rows select position
							// 5).
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									feedLayout.setSelection(commentAdapter.getCount() - 1);
								}
							}, 500);
						}
					});
				}

				@Override
				public void onError() {
					// A failed comment fetch is fatal for this screen: the alert's button leaves
					// it.
					alert(null, getString(R.string.WRONG_SERVER), new OnClickCallback() {

						@Override
						public void onClick() {
							APP().back(ViewFeedActivity.this);
						}
					});
				}
			};
			getServices().getFeedComment(item.getFeedId(), callback);
		} else {
			commentAdapter.setFeedItem(item, false);
			dismissLoading();
			addCommentLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					feedLayout.setSelection(commentAdapter.getCount() - 1);
				}
			}, 500);
		}
	}

	/**
	 * Like-list counterpart of loadCommentItem. The comment input is hidden because likes carry no
	 * text, and fetch failures fall through to the inherited onError.
	 */
	private void loadLikeItem() {
		Log.i(TAG, "loadLikeItem");
		titleBarText.setText(R.string.LIKES);
		addCommentLayout.setVisibility(View.GONE);
		if (item.getLikeList() == null || item.getLikeList().isEmpty()) {

			showLoading();

			ServicesCallback<List<FeedLikeItem>> callback = new ServicesCallback<List<FeedLikeItem>>(this) {

				@Override
				public void onComplete(List<FeedLikeItem> result) {
					item.setLikeList(result);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							commentAdapter.setFeedItem(item, true);
							dismissLoading();
						}
					});
				}

				@Override
				public void onError() {
					super.onError();
				}
			};
			getServices().getLikeFeed(item.getFeedId(), callback);
		} else {
			commentAdapter.setFeedItem(item, true);
			dismissLoading();
		}
	}

	/**
	 * The input is read and cleared before sending, so the box empties even when the text is blank
	 * and nothing is sent. The keyboard is hidden in every case.
	 */
	private void sendComment() {
		String content = textPostComment.getText().toString();
		textPostComment.setText("");
		if (!empty(content)) {
			ServicesCallback<List<FeedCommentItem>> callback = new ServicesCallback<List<FeedCommentItem>>(this) {

				@Override
				public void onComplete(List<FeedCommentItem> result) {
					// A null result counts as a failed post, and SEND_COMMENT_FAIL rewrites the
					// counter and button from the item's stored state.
					if (result == null) {
						handler.sendEmptyMessage(SEND_COMMENT_FAIL);
					} else {
						if (item.getCommentList() == null) {
							item.setCommentList(result);
						} else {
							// Merges the returned comments without duplicates, using
							// FeedCommentItem equality through contains, then sorts by ascending
							// createdAt. This puts the newest comment last, where loadCommentItem
							// scrolls.
							for (FeedCommentItem c : result) {
								if (!item.getCommentList().contains(c)) {
									item.getCommentList().add(c);
								}
							}
							Comparator<FeedCommentItem> comparator = new Comparator<FeedCommentItem>() {

								@Override
								public int compare(FeedCommentItem c1, FeedCommentItem c2) {
									return c1.getCreatedAt().compareTo(c2.getCreatedAt());
								}
							};
							Collections.sort(item.getCommentList(), comparator);
						}
						// Rendering goes through LOAD_COMMENT; because the list is now non-empty,
						// it draws from the cache without fetching again.
						handler.sendEmptyMessage(LOAD_COMMENT);
					}
				}

				@Override
				public void onFail(String msg) {
					// The UI is reset first, then the base class reports the failure.
					handler.sendEmptyMessage(SEND_COMMENT_FAIL);
					super.onFail(msg);
				}

				@Override
				public void onTimeout() {
					handler.sendEmptyMessage(SEND_COMMENT_FAIL);
					super.onTimeout();
				}

			};
			Map<String, String> params = new HashMap<String, String>();
			params.put("feed_id", item.getFeedId());
			params.put("content", content);
			APP().getServices().createFeedComment(params, callback);
		}
		imm.hideSoftInputFromWindow(textPostComment.getWindowToken(), 0);
	}

	/**
	 * Rewrites the header's comment counter from the item's stored count, using the plural string
	 * only above 1 (0 or 1 give COMMENT_COUNT, 2 gives COMMENTS_COUNT). It restores the plain
	 * comment button when the user has no comment on the post. It does nothing while the adapter
	 * has no header view.
	 */
	private void sendCommentFail() {
		if (commentAdapter != null && commentAdapter.getFeedView() != null) {
			ButtonPlus commentCount = (ButtonPlus) commentAdapter.getFeedView().findViewById(R.id.commentCount);
			commentCount.setText(getString(item.getCommentCount() > 1 ? R.string.COMMENTS_COUNT : R.string.COMMENT_COUNT, item.getCommentCount()));
			if (!item.isMyComment()) {
				commentAdapter.getFeedView().findViewById(R.id.buttonComment).setBackgroundResource(R.drawable.button_comment);
			}
		}
	}

	/**
	 * Binds the header's like, comment and counter buttons to the item's state. The like button
	 * gets the listener matching the current like flag, and tapping a counter switches the list by
	 * message. Exceptions during binding are logged and swallowed.
	 */
	private void initButton() {
		Log.i(TAG, "initButton 1");
		if (commentAdapter != null && commentAdapter.getFeedView() != null) {
			try {
				Log.i(TAG, "initButton 2");
				View feedView = commentAdapter.getFeedView();
				ButtonPlus buttonLike = (ButtonPlus) feedView.findViewById(R.id.buttonLike);
				ButtonPlus buttonComment = (ButtonPlus) feedView.findViewById(R.id.buttonComment);
				ButtonPlus likeCount = (ButtonPlus) feedView.findViewById(R.id.likeCount);
				ButtonPlus commentCount = (ButtonPlus) feedView.findViewById(R.id.commentCount);

				if (item.isMyLike()) {
					buttonLike.setBackgroundResource(R.drawable.button_like_ok);
					buttonLike.setOnClickListener(unlikeClickEvent(item, likeCount, buttonLike));
				} else {
					buttonLike.setBackgroundResource(R.drawable.button_like);
					buttonLike.setOnClickListener(likeClickEvent(item, likeCount, buttonLike));
				}
				Log.i(TAG, "initButton 3");
				if (item.isMyComment()) {
					buttonComment.setBackgroundResource(R.drawable.button_comment_d);
				} else {
					buttonComment.setBackgroundResource(R.drawable.button_comment);
				}

				Log.i(TAG, "initButton 3");
				if (likeCount != null) {
					likeCount.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(LOAD_LIKE);
						}
					});
				}

				Log.i(TAG, "initButton 4");
				if (commentCount != null) {
					commentCount.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(LOAD_COMMENT);
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}
	}

	/**
	 * Builds a like listener that updates the UI before the server answers. It shows count+1 with
	 * the liked background and removes the listener, so repeat taps do nothing meanwhile. On
	 * success the item's flag and count change and the unlike listener is attached. On failure an
	 * alert shows, and the old count, background and like listener come back.
	 */
	private View.OnClickListener likeClickEvent(final FeedItem feedItem, final ButtonPlus textLikeCount, final ButtonPlus buttonLike) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(ViewFeedActivity.this) {

					@Override
					public void onComplete(Boolean result) {
						// When the result is false, the button keeps the null listener set below
						// and stays inert.
						if (result) {
							feedItem.setMyLike(true);
							feedItem.setLikeCount(feedItem.getLikeCount() + 1);
							buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount, buttonLike));
						}
					}

					@Override
					public void onFail(String msg) {
						if (Utils.empty(msg)) {
							msg = getString(R.string.fail_like);
						}
						final String s = msg;
						runOnUiThread(new Runnable() {

							public void run() {
								dismissLoading();
								AlertDialog.Builder builder = new AlertDialog.Builder(ViewFeedActivity.this);
								builder.setTitle(getString(R.string.fail));
								builder.setMessage(s).setCancelable(false).setPositiveButton(getString(R.string.ok), null);
								AlertDialog alert = builder.create();
								alert.show();
								textLikeCount.setText(getString(feedItem.getLikeCount() > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT, feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like);
								buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount, buttonLike));
							}
						});
					}
				};
				// Example: a post with 0 likes shows LIKE_COUNT with 1, and one with 1 like shows
				// LIKES_COUNT with 2.
				textLikeCount.setText(getString(feedItem.getLikeCount() + 1 > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT, feedItem.getLikeCount() + 1));
				buttonLike.setBackgroundResource(R.drawable.button_like_ok);
				buttonLike.setOnClickListener(null);
				getServices().likeFeed(feedItem.getFeedId(), callback);
			}
		};
	}

	/**
	 * Counterpart of likeClickEvent for removing a like. It shows count-1 and the plain background
	 * at once. On success it clears the flag, decrements the count and attaches the like listener;
	 * on failure it restores the liked state.
	 */
	private View.OnClickListener unlikeClickEvent(final FeedItem feedItem, final ButtonPlus textLikeCount, final ButtonPlus buttonLike) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(ViewFeedActivity.this) {

					@Override
					public void onComplete(Boolean result) {
						if (result) {
							feedItem.setMyLike(false);
							feedItem.setLikeCount(feedItem.getLikeCount() - 1);
							buttonLike.setOnClickListener(likeClickEvent(feedItem, textLikeCount, buttonLike));
						}
					}

					@Override
					public void onFail(String msg) {
						if (Utils.empty(msg)) {
							msg = getString(R.string.fail_like);
						}
						final String s = msg;
						runOnUiThread(new Runnable() {

							public void run() {
								dismissLoading();
								AlertDialog.Builder builder = new AlertDialog.Builder(ViewFeedActivity.this);
								builder.setTitle(getString(R.string.fail));
								builder.setMessage(s).setCancelable(false).setPositiveButton(getString(R.string.ok), null);
								AlertDialog alert = builder.create();
								alert.show();
								textLikeCount.setText(getString(feedItem.getLikeCount() > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT, feedItem.getLikeCount()));
								buttonLike.setBackgroundResource(R.drawable.button_like_ok);
								buttonLike.setOnClickListener(unlikeClickEvent(feedItem, textLikeCount, buttonLike));
							}
						});
					}
				};
				// Example: 2 likes show LIKE_COUNT with 1, and 3 likes show LIKES_COUNT with 2.
				textLikeCount.setText(getString(feedItem.getLikeCount() - 1 > 1 ? R.string.LIKES_COUNT : R.string.LIKE_COUNT, feedItem.getLikeCount() - 1));
				buttonLike.setBackgroundResource(R.drawable.button_like);
				buttonLike.setOnClickListener(null);
				getServices().likeFeed(feedItem.getFeedId(), callback);
			}
		};
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			APP().back(this, PublicTimelineActivity.class);
			break;
		case R.id.buttonPostComment:
			handler.sendEmptyMessage(SEND_COMMENT);
			break;
		}
		super.onButtonClick(v);
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "View post";
	}

}
