/*
 * Builds one list screen that switches between two adapters, plus two buttons that spend coins
 * directly on the server. onCreate wires a main-thread Handler, starts billing setup, settles
 * viewedProfile and only then draws the coin buttons and loads the first list. The adapters post
 * buy and reload messages back through the handler. A buy runs the billing flow, then
 * validatePurchase, then wakeup. The coin buttons call the server, patch the cached profile in
 * their callbacks and redraw the buttons through showCoinFeatures. billingReady, viewedProfile and
 * shopListView are shared by these paths.
 */
package com.dalviza.avalable.ui.activity.c;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.adapter.ShopCoinsAdapter;
import com.dalviza.avalable.adapter.ShopStickerAdapter;
import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.billing.util.IabResult;
import com.dalviza.avalable.billing.util.Purchase;
import com.dalviza.avalable.model.CoinsItem;
import com.dalviza.avalable.model.StickerCollectionItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

/**
 * The store: subscription packs (ShopCoinsAdapter) and sticker collections (ShopStickerAdapter).
 * Packs are bought through the billing helper, and a purchase that completes is validated by the
 * server. Coins buy unlimited messages, and the mutual friends of the profile being viewed (the
 * upsell dialogs of the chat and the profile lead here). The "sticker" extra opens the sticker
 * list first; a "backPage" extra shows a back button in place of the menu button.
 */
public class ShopActivity extends MainMenuActivity {

	/**
	 * Read by ShopCoinsAdapter to open the invite screen.
	 */
	public AvalableApplication APP;

	/**
	 * The adapters post to this handler: 1113 buys the product in "id" ("label" is its price
	 * text), 2 reloads the sticker list after a collection was bought.
	 */
	Handler handler;
	/**
	 * The message codes must match the what values the adapters put on their messages; any other
	 * code falls through to default and is ignored.
	 */
	final int RELOAD_STICKER = 2;
	final int BUY_PRODUCT = 1113;

	/**
	 * Created in onCreate and disposed in onDestroy, so it lives exactly as long as the activity.
	 */
	IabHelper mHelper;
	/**
	 * Stays false until setup reports success, so a buy tapped before setup finishes, or after it
	 * fails, only shows the fail alert.
	 */
	boolean billingReady = false;

	/**
	 * A single ListView holds either list; each load sets a new adapter and drops the old one.
	 */
	ListView shopListView;

	/**
	 * The profile the user was viewing (ViewProfileActivity leaves it in the temp cache) while it
	 * shares friends with the user that the user can't see yet; else null.
	 */
	UserProfile viewedProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContainer(R.layout.menu_left, R.layout.shop, R.id.buttonMenu);
		APP = APP();

		shopListView = (ListView) findViewById(R.id.shopListView);

		// The extra's value is read only to see whether empty() reports it empty.
		if (!empty(getIntent().getStringExtra("backPage"))) {
			findViewById(R.id.buttonMenu).setVisibility(View.GONE);
			findViewById(R.id.buttonBack).setVisibility(View.VISIBLE);
		}

		// Created on the UI thread in onCreate, so the messages are handled there and buy() may
		// launch the purchase UI directly.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BUY_PRODUCT:
					buy(msg.getData().getString("id"), msg.getData().getString("label"));
					break;
				case RELOAD_STICKER:
					// Marks the result for the caller as soon as a collection is bought, even
					// though the screen stays open.
					setResult(RESULT_OK);
					loadStickers();
					break;
				default:
					break;
				}
			}
		};

		mHelper = new IabHelper(this);
		// Setup finishes asynchronously; until the listener runs, billingReady keeps its false
		// default.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				billingReady = !result.isFailure();
			}
		});

		viewedProfile = (UserProfile) APP.getTempCache("CURRENT_VIEW_PROFILE");
		// The profile is dropped when it is the user's own, when it has no mutual friends, or when
		// its flag is already "1". For example, a profile with 3 mutual friends and flag "0" is
		// kept and the mutual button shows.
		if (viewedProfile != null && (viewedProfile.getUserId().equals(APP.getMyProfile().getUserId())
				|| viewedProfile.getFacebookMutualFriendsCount() < 1 || "1".equals(viewedProfile.getIsViewMutualFriend()))) {
			viewedProfile = null;
		}
		// Has to run after viewedProfile is settled, because the mutual button's visibility and
		// text come from it.
		showCoinFeatures();
		// Without the extra the default false applies, so the packs are listed first.
		if (getIntent().getBooleanExtra("sticker", false)) {
			loadStickers();
		} else {
			loadCoins();
		}
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonShopCoins:
			loadCoins();
			break;
		case R.id.buttonShopSticker:
			loadStickers();
			break;
		case R.id.buttonUnlimitedMessage:
			buyUnlimitedMessage();
			break;
		case R.id.buttonMutualFriends:
			buyMutualFriends();
			break;
		case R.id.buttonBack:
			APP().back(this);
			break;
		default:
			super.onButtonClick(v);
			break;
		}
	}

	private void loadCoins() {
		showLoading();
		ServicesCallback<List<CoinsItem>> callback = new ServicesCallback<List<CoinsItem>>(this) {
			@Override
			public void onComplete(final List<CoinsItem> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						// Each new adapter gets the shared handler, which is how taps in the list
						// reach buy() or the sticker reload.
						shopListView.setAdapter(new ShopCoinsAdapter(ShopActivity.this, handler, result));
					}
				});
			}
		};
		getServices().loadCoins(callback);
	}

	private void loadStickers() {
		showLoading();
		ServicesCallback<List<StickerCollectionItem>> callback = new ServicesCallback<List<StickerCollectionItem>>(this) {
			@Override
			public void onComplete(final List<StickerCollectionItem> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						shopListView.setAdapter(new ShopStickerAdapter(ShopActivity.this, APP, handler, result));
					}
				});
			}
		};
		getServices().loadStickerCollection(callback);
	}

	private void buy(String productId, String price) {
		// Logs the price label before the billing check, so taps that end in the fail alert are
		// tracked too.
		shopTracker("Buy coins", price);
		if (!billingReady) {
			alert(getString(R.string.fail));
			return;
		}
		mHelper.launchPurchaseFlow(this, productId, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// Only a successful purchase reaches the server; a failure is tracked and its
				// message is shown as a toast.
				if (result.isFailure()) {
					shopTracker("Buy coins", "purchase fail");
					showToast(result.getMessage());
				} else {
					validatePurchase(purchase);
				}
			}
		});
	}

	/**
	 * The server checks the purchase and credits it; wakeup then refreshes the subscription flag
	 * and prices that the other screens read.
	 */
	private void validatePurchase(Purchase purchase) {
		showLoading();
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				// The Boolean result is not read, so every completion is tracked as a success and
				// sets RESULT_OK.
				dismissLoading();
				shopTracker("Buy coins", "purchase success");
				setResult(RESULT_OK);
				getServices().wakeup();
			}
		};
		getServices().validateInAppPurchase(purchase.getOriginalJson(), purchase.getSignature(), callback);
	}

	/**
	 * Offers, at the prices wakeup stored, unlimited messages unless the user has them, and the
	 * mutual friends of the profile being viewed until they are bought.
	 */
	private void showCoinFeatures() {
		Button unlimited = (Button) findViewById(R.id.buttonUnlimitedMessage);
		// The price is read from the stored int that wakeup keeps up to date and formatted into
		// the button text.
		unlimited.setText(getString(R.string.BUY_UNLIMITED_MESSAGE, APP.getDBInt("PRICE_UNLIMITED_MESSAGE")));
		// Hidden once the cached profile has unlimited messages. buyUnlimitedMessage sets that
		// flag, so the redraw in its callback hides this button.
		unlimited.setVisibility(APP.getMyProfile().isUnlimitedMessage() ? View.GONE : View.VISIBLE);

		Button mutual = (Button) findViewById(R.id.buttonMutualFriends);
		// Visible only while viewedProfile is set, which is what keeps buyMutualFriends from
		// running with no profile.
		mutual.setVisibility(viewedProfile == null ? View.GONE : View.VISIBLE);
		if (viewedProfile != null) {
			mutual.setText(getString(R.string.BUY_MUTUAL_FRIENDS, viewedProfile.getUsername(),
					APP.getDBInt("PRICE_FACEBOOK_MUTAUL_FRIENDS")));
		}
	}

	private void buyUnlimitedMessage() {
		shopTracker("Unlimited messages", "tap to purchase");
		showLoading();
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				// The cached profile is updated before the UI runnable, so showCoinFeatures sees
				// the new flag and hides the button.
				APP.getMyProfile().setUnlimitedMessage(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						shopTracker("Unlimited messages", "purchase success");
						showCoinFeatures();
					}
				});
			}
		};
		getServices().buyUnlimitedMessage(callback);
	}

	/**
	 * Once paid, the profile opens its mutual friends to the profile screen that holds it.
	 */
	private void buyMutualFriends() {
		// A local copy, because the success runnable clears viewedProfile while the callback still
		// needs this profile.
		final UserProfile friend = viewedProfile;
		shopTracker("Mutual friends", "tap to purchase");
		showLoading();
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				// With the flag at "1", the check in onCreate drops this profile the next time the
				// shop opens.
				friend.setIsViewMutualFriend("1");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						// Clearing it makes showCoinFeatures hide the mutual button.
						viewedProfile = null;
						shopTracker("Mutual friends", "purchase success");
						showCoinFeatures();
					}
				});
			}
		};
		getServices().paidViewFacebookMutualFriends(friend.getUserId(), callback);
	}

	public void shopTracker(String action, String label) {
		tracker(action, label);
	}

	/**
	 * Not enough coins for a collection: offers the subscription packs. Safe from a background
	 * thread.
	 */
	public void showDialogToShop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = DialogBulder.create(ShopActivity.this, R.layout.dialog_buy_more);
				TextViewPlus title = (TextViewPlus) dialog.findViewById(R.id.title);
				TextViewPlus detail = (TextViewPlus) dialog.findViewById(R.id.detail);
				title.setText(getString(R.string.FEATURE_SUBSCRIBER_TITLE));
				detail.setText(getString(R.string.FEATURE_SUBSCRIBER_MESSAGE));

				Button buttonPurchase = (Button) dialog.findViewById(R.id.buttonPurchase);
				buttonPurchase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is closed first, then the list switches to the packs.
						dialog.cancel();
						loadCoins();
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the billing helper before the activity is torn down.
		mHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Shop";
	}
}
