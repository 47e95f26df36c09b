/*
 * Builds a two-layer screen: setContainer inflates a left menu and a content view and stacks them
 * in a FrameLayout with the content on top, and sliding the content right by the menu width
 * uncovers the menu. Swipes, the menu button and the back key all go through showLeftMenu and
 * hideMenu. Those two share the menuLeftShow flag and one animator listener, so the menu view is
 * hidden only after a closing slide ends. Two optional RenleLin layers, added by addNotiMenu and
 * addFriendMenu, come first: while either is open, the menu button and the back key close it
 * before touching the left menu. Menu taps arrive in onButtonClick, and the offline dates item
 * stays hidden until the service returns a banner with both an image and a link.
 */
package com.dalviza.avalable.ui.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.OfflineDatesBanner;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.AchievementActivity;
import com.dalviza.avalable.ui.activity.n.MatchesActivity;
import com.dalviza.avalable.ui.activity.n.NearbyActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.SettingActivity;
import com.dalviza.avalable.ui.activity.n.VisitorsActivity;
import com.dalviza.avalable.utils.GoogleAnalyticUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;
import com.renlelin.RenleLin;

/**
 * Base for screens with a slide-out left menu, two optional right-side sliding layers, swipe and
 * back-key handling, the promote-profile dialogs and the offline dates item. Subclasses must call
 * setContainer instead of setContentView.
 */
public abstract class MainMenuActivity extends MainActivity {

    /**
     * True while the left menu is open or sliding open; showLeftMenu flips it and hideMenu clears
     * it, and the swipe handler and the animator listener read it to decide what to do.
     */
    protected boolean menuLeftShow;
    /**
     * Menu width in pixels from R.dimen.menu_width, set in buildContainer; it is also the distance
     * the content view slides right to uncover the menu.
     */
    protected int menuLeftWidth;
    protected View containerView;
    protected View leftMenu;
    protected boolean leftMenuShow;
    protected RenleLin notiMenu;
    protected RenleLin friendMenu;
    /**
     * Gates only the swipe that opens the menu, since a closing swipe ignores it; any touch that
     * reaches the content view sets it back to true.
     */
    protected boolean enableSwipeMenu = true;

    protected OfflineDatesBanner offlineDatesBanner;

    protected LinearLayout leftMenuOfflineDatesLayout;
    protected FrameLayout leftMenuOfflineDatesLine;

    /**
     * Avatar image options with a loading placeholder, created in onCreate and shared by the left
     * menu and both promote dialogs, so those must run after onCreate.
     */
    DisplayImageOptions userProfileOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfileOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
    }

    /**
     * Refreshes name and avatar in the left menu. It does nothing before setContainer has inflated
     * the menu, and any exception, such as from a missing profile, is only logged.
     */
    protected void refreshLeftMenuProfile(Activity activity) {

        try {
            if (leftMenu != null) {
                ButtonPlus leftMenuProfileName = (ButtonPlus) leftMenu.findViewById(R.id.leftMenuProfileName);
                leftMenuProfileName.setText(APP().getMyProfile().getUsername());
                ImageView leftMenuAvatar = (ImageView) leftMenu.findViewById(R.id.leftMenuAvatar);

                imageLoader.displayImage(APP().getMyProfile().getProfileImageUrl(), leftMenuAvatar, userProfileOptions);
            }
        } catch (Exception e) {
            Log.e("err", e);
        }

    }

    /**
     * Pointer positions saved on ACTION_DOWN and ACTION_UP and compared to detect a swipe.
     */
    float x1, x2;
    float y1, y2;

    // A mostly horizontal swipe opens (to the right) or closes (to the left) the left menu
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the down and up points are compared, so the path between them does not matter. For
        // example, down at (100, 200) and up at (180, 220) is 80 px right and 20 px vertical,
        // which passes both the 50 px and the 40 px limits, so the menu opens if swiping is
        // enabled and it is closed; up at (30, 210) is 70 px left and closes it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();
                if (x1 < x2) {
                    if (x2 - x1 > 50 && Math.abs(y1 - y2) < 40) {
                        if (this.enableSwipeMenu) {
                            if (!menuLeftShow) {
                                showLeftMenu();
                            }
                        }
                    }

                } else if (x1 > x2) {
                    if (x1 - x2 > 50 && Math.abs(y1 - y2) < 40) {
                        hideMenu();
                    }
                }

                break;
        }
        // The event always goes on to normal dispatch, so a swipe does not stop clicks or
        // scrolling in the views below.
        return super.dispatchTouchEvent(event);

    }

    protected void setContainer(int idLayoutMenu, int idLayoutContainer, int idMenuButton) {
        // Inflated without a parent; buildContainer later sets its size and adds it to the frame.
        leftMenu = getLayoutInflater().inflate(idLayoutMenu, null);
        leftMenuOfflineDatesLayout = (LinearLayout) leftMenu.findViewById(R.id.leftMenuOfflineDatesLayout);
        leftMenuOfflineDatesLine = (FrameLayout) leftMenu.findViewById(R.id.leftMenuOfflineDatesLine);
        containerView = getLayoutInflater().inflate(idLayoutContainer, null);
        // Returns false so the touch still reaches the content view's own handling; the listener
        // only re-enables swiping.
        containerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                enableSwipeMenu = true;
                return false;
            }
        });

        FrameLayout container = buildContainer(idMenuButton);
        setContentView(container);
        // The menu starts closed and GONE and becomes visible only in showLeftMenu.
        this.menuLeftShow = false;
        this.enableSwipeMenu = true;
        leftMenu.setVisibility(View.GONE);
        // Must come after the menu is inflated, because it first hides the offline dates views
        // found above.
        loadOfflineBanner();
    }

    private FrameLayout buildContainer(int idMenuButton) {
        // getDimension returns pixels as a float and the cast truncates, so 270.6 becomes 270.
        menuLeftWidth = (int) getResources().getDimension(R.dimen.menu_width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(menuLeftWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        leftMenu.setLayoutParams(params);
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Order matters: the menu is added first, so the content view draws over it and the menu
        // shows only where the content has slid away.
        container.addView(leftMenu);
        container.addView(containerView);
        // The menu button id must exist in the content layout, or the next call throws.
        Button leftToggle = (Button) containerView.findViewById(idMenuButton);
        leftToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLeftMenu();

            }

        });
        return container;
    }

    /**
     * Toggle for the menu button and the right swipe. An open notification layer is closed first,
     * then an open friend layer, and only when neither is open does the left menu open or close,
     * after which menuLeftShow is flipped.
     */
    protected void showLeftMenu() {
        if (notiMenu != null && notiMenu.isOpened()) {
            notiMenu.closeLayer(true);
        } else if (friendMenu != null && friendMenu.isOpened()) {
            friendMenu.closeLayer(true);
        } else if (leftMenu != null) {
            if (menuLeftShow) {
                // Closing slide: the listener hides the menu view once the content is back at
                // offset zero.
                containerView.animate().translationX(0).setListener(leftMenuAnimatorListener);

            } else {
                leftMenu.setVisibility(View.VISIBLE);
                // Refreshed on every opening, so the name and avatar follow the current profile.
                refreshLeftMenuProfile(MainMenuActivity.this);
                this.leftMenuShow = true;

                containerView.animate().setListener(null).translationX(menuLeftWidth);

            }
            menuLeftShow = !menuLeftShow;
        }

    }

    /**
     * Set on each closing slide: at its end, hides the menu if the latest state is closed. An
     * opening slide clears it first, so a closing slide it cuts short hides nothing.
     */
    Animator.AnimatorListener leftMenuAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!menuLeftShow) {
                leftMenu.setVisibility(View.GONE);
            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Closes only the left menu and returns true if it was open, which tells the back key handler
     * that the press was used. The running slide is cancelled first, so the closing slide starts
     * from the current offset.
     */
    protected boolean hideMenu() {
        boolean isClose = false;
        if (this.menuLeftShow) {
            menuLeftShow = false;

            containerView.animate().cancel();
            containerView.animate().translationX(0).setListener(leftMenuAnimatorListener);

            leftMenuShow = false;
            isClose = true;

        }
        Log.i("TestApp", "isClose = " + isClose);
        return isClose;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press closes one thing, in the order left menu, notification layer, friend
        // layer; only when all are closed does the press reach the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideMenu()) {
            } else if (notiMenu != null && notiMenu.isOpened()) {
                notiMenu.closeLayer(true);
            } else if (friendMenu != null && friendMenu.isOpened()) {
                friendMenu.closeLayer(true);
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Creates a full-size notification layer in the parent and keeps it in notiMenu, which
     * showLeftMenu and the back key check; calling this again replaces the reference with a new
     * layer.
     */
    public void addNotiMenu(FrameLayout parent) {
        Log.i("TestApp", "addNotiMenu");
        notiMenu = new RenleLin(this);

        FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        notiMenu.setLayoutParams(lParam);
        notiMenu.setShadowWidthRes(R.dimen.right_menu_shadow_width);
        notiMenu.setShadowDrawable(R.drawable.shadow);
        notiMenu.setStickTo(-1);
        parent.addView(notiMenu, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Works like addNotiMenu but fills friendMenu and uses its own shadow width.
     */
    public void addFriendMenu(FrameLayout parent) {
        Log.i("TestApp", "addFriendMenu");
        friendMenu = new RenleLin(this);

        FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        friendMenu.setLayoutParams(lParam);
        friendMenu.setShadowWidthRes(R.dimen.right_friend_menu_shadow_width);
        friendMenu.setShadowDrawable(R.drawable.shadow);
        friendMenu.setStickTo(-1);
        parent.addView(friendMenu, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Used when the stored coin_is_subscription flag is set: shows the user's avatar and cover,
     * and its OK button calls promoteProfile and then closes the dialog.
     */
    protected void showConfirmDialogPromoteProfile() {
        final Dialog promote = DialogBulder.create(this, R.layout.profile_promote);
        tracker("Featured profile", "tap to purchase");

        ImageView avatar = (ImageView) promote.findViewById(R.id.avatarImage);
        imageLoader.displayImage(APP().getMyProfile().getProfileImageUrl(), avatar, userProfileOptions);

        ImageView topCover = (ImageView) promote.findViewById(R.id.topCover);
        imageLoader.displayImage(APP().getMyProfile().getCoverImageUrl(), topCover, DisplayImageHelper.getSample(this, R.drawable.empty));
        TextViewPlus detail = (TextViewPlus) promote.findViewById(R.id.detail);
        detail.setText(R.string.FEATURE_PROFILE_MESSAGE);

        final TextViewPlus purchaseText = (TextViewPlus) promote.findViewById(R.id.purchaseText);
        purchaseText.setText(R.string.OK);
        Button buttonPurchase = (Button) promote.findViewById(R.id.buttonPurchase);
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                promoteProfile();
                promote.cancel();
            }
        });
        promote.show();

    }

    /**
     * Same layout, but the button opens the shop over this screen instead of spending; this dialog
     * is also shown when the server rejects a promotion with code 102.
     */
    protected void showPromoteProfileDialogToShop() {
        GoogleAnalyticUtils.trackActivityOpened(MainMenuActivity.this, getClass().getSimpleName(), "ACTION_OPEN_DIALOG", "PROMOTE_PROFILE");
        final Dialog promote = DialogBulder.create(this, R.layout.profile_promote);
        tracker("Featured profile", "tap to purchase");

        ImageView avatar = (ImageView) promote.findViewById(R.id.avatarImage);
        imageLoader.displayImage(APP().getMyProfile().getProfileImageUrl(), avatar, userProfileOptions);

        ImageView topCover = (ImageView) promote.findViewById(R.id.topCover);
        imageLoader.displayImage(APP().getMyProfile().getCoverImageUrl(), topCover, DisplayImageHelper.getSample(this, R.drawable.empty));

        TextViewPlus detail = (TextViewPlus) promote.findViewById(R.id.detail);
        detail.setText(getString(R.string.FEATURE_PROFILE_MESSAGE));

        Button buttonPurchase = (Button) promote.findViewById(R.id.buttonPurchase);
        final Activity activity = this;
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APP().nextNotFinish(activity, new Intent(activity, ShopActivity.class));
                promote.cancel();
            }
        });
        promote.show();
    }

    /**
     * Requests the featured profile. Success needs no action here, and failures other than 102
     * fall back to the callback's default handling.
     */
    public void promoteProfile() {
        ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {

            @Override
            public void onComplete(Boolean result) {
            }

            @Override
            public void onFail(String msg) {
                // 102: not enough coins, offer the shop instead
                if (getResponseCode() == 102) {
                    // Posted with runOnUiThread so the dialog is built on the UI thread, whichever
                    // thread delivers the failure.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showPromoteProfileDialogToShop();
                        }
                    });
                } else {
                    super.onFail(msg);
                }

            }
        };
        getServices().useFeaturedProfile(callback);
    }

    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.leftMenuPromoteProfile:
                // The stored flag picks the dialog: when set, the user confirms and spends; when
                // unset, the user is sent to the shop.
                if (APP().getDBBoolean("coin_is_subscription")) {
                    showConfirmDialogPromoteProfile();
                } else {
                    showPromoteProfileDialogToShop();
                }
                break;
            case R.id.leftMenuInviteFriend:
                APP().nextNotFinish(this, new Intent(this, InviteFriendActivity.class));
                break;
            case R.id.leftMenuProfileName:
                // Clears the activity stack, then passes a timeline intent and the own-profile
                // intent to next, so the profile opens with the timeline beneath it.
                APP().clearStack();
                Intent intent = new Intent(this, ViewProfileActivity.class);
                intent.putExtra("user_id", APP().getMyProfile().getUserId());
                APP().next(this, new Intent(this, PublicTimelineActivity.class), intent);
                break;
            case R.id.leftMenuMatches:
                // The entries below follow one pattern: if this screen is already the target, only
                // the menu closes; otherwise the stack is cleared and the target opens over the
                // timeline.
                if (!(this instanceof MatchesActivity)) {
                    APP().clearStack();

                    APP().next(this, new Intent(this, PublicTimelineActivity.class), new Intent(this, MatchesActivity.class));
                } else {
                    hideMenu();
                }

                break;
            case R.id.leftMenuNearby:
                if (!(this instanceof NearbyActivity)) {
                    APP().clearStack();
                    APP().next(this, new Intent(this, PublicTimelineActivity.class), new Intent(this, NearbyActivity.class));
                } else {
                    hideMenu();
                }
                break;
            case R.id.leftMenuTimeline:
                if (!(this instanceof PublicTimelineActivity)) {
                    APP().clearStack();
                    // The timeline itself is started alone through nextNotBack.
                    APP().nextNotBack(this, new Intent(this, PublicTimelineActivity.class));

                } else {
                    hideMenu();
                }
                break;
            case R.id.leftMenuVisitorsButton:
                if (!(this instanceof VisitorsActivity)) {
                    APP().clearStack();

                    APP().next(this, new Intent(this, PublicTimelineActivity.class), new Intent(this, VisitorsActivity.class));
                } else {
                    hideMenu();
                }
                break;
            case R.id.leftMenuGames:
                if (!(this instanceof AchievementActivity)) {
                    APP().clearStack();
                    APP().next(this, new Intent(this, PublicTimelineActivity.class), new Intent(this, AchievementActivity.class));
                } else {
                    hideMenu();
                }
                break;

            case R.id.leftMenuStore:
                if (!(this instanceof ShopActivity)) {
                    // The store opens over the current screen without clearing the stack.
                    APP().nextNotFinish(this, new Intent(this, ShopActivity.class));
                } else {
                    hideMenu();
                }

                break;
            case R.id.leftMenuSetting:
                if (!(this instanceof SettingActivity)) {
                    APP().clearStack();
                    APP().next(this, new Intent(this, PublicTimelineActivity.class), new Intent(this, SettingActivity.class));

                } else {
                    hideMenu();
                }
                break;
                
            case R.id.leftMenuOfflineDates:
                // The link is read from stored data, not from offlineDatesBanner; if no link is
                // stored, the lookup gives an empty string and the tap does nothing.
                String bannerLinkUrl = APP().getDBString("OFFLINE_DATES_BANNER_LINK_URL", "");
                if (!bannerLinkUrl.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLinkUrl));
                    startActivity(browserIntent);
                }
                break;
            default:
                super.onButtonClick(v);
                break;
        }
    }

    private void loadOfflineBanner() {
        // Hidden first, so the item stays out of view unless this load returns a usable banner.
        HideLeftMenuOfflineDates();
        ServicesCallback<OfflineDatesBanner> callback = new ServicesCallback<OfflineDatesBanner>(this) {

            @Override
            public void onComplete(OfflineDatesBanner result) {

                String bannerImageUrl = result.getOfflineBanner();
                String bannerLinkUrl = result.getOfflineLink();

                // Both URLs must be non-empty; otherwise the item stays hidden and any banner
                // stored earlier is kept unchanged.
                if (!bannerImageUrl.isEmpty() && !bannerLinkUrl.isEmpty()) {   
                    // The first result is stored as it is; later results update that same object,
                    // so other references to it see the new URLs.
                    if (offlineDatesBanner == null) {
                        offlineDatesBanner = result;
                    } else {
                        offlineDatesBanner.setOfflineBanner(bannerImageUrl);
                        offlineDatesBanner.setOfflineLink(bannerLinkUrl);                        
                    } 
                    setOfflineDatesBanner();
                }

            }
        };
        getServices().getOfflineDatesBanner(callback);
    }
    
    /**
     * Needs setContainer to have run first, or these views are null.
     */
    public void ShowLeftMenuOfflineDates() {
        leftMenuOfflineDatesLayout.setVisibility(View.VISIBLE);
        leftMenuOfflineDatesLine.setVisibility(View.VISIBLE);
    }

    public void HideLeftMenuOfflineDates() {
        leftMenuOfflineDatesLayout.setVisibility(View.GONE);
        leftMenuOfflineDatesLine.setVisibility(View.GONE);  
    }

    /**
     * Only ever shows the item, once a banner has been stored; hiding is left to
     * HideLeftMenuOfflineDates.
     */
    protected void setOfflineDatesBanner() {

        if (offlineDatesBanner != null) {
            ShowLeftMenuOfflineDates();          
        }

    }

}
