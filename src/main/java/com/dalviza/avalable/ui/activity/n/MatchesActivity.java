/*
 * Shows matches as pages of nine in a ViewPager and fetches them from the services layer one page
 * at a time. The user can switch between filter lists. Every UI step goes through the handler.
 * LOAD_MATCHES calls the service, and its callback stores the result and posts SHOW_MATCHES, which
 * rebuilds the pager adapter from the cached list for the selected filter. Swiping onto pages 1 to
 * 4 posts further loads, and the filter dialog posts SHOW_MATCHES without reloading. A failure
 * with response code 1 offers the shop, and a successful return from the shop reloads.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import com.dalviza.avalable.adapter.MatchesAdapter;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.model.MatchesItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ArrayAdapterPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

@SuppressWarnings("deprecation")
public class MatchesActivity extends MainMenuActivity {
    private static final String TAG = "MatchesActivity";
    /**
     * Replaced with a new MatchesAdapter on every showMatches call; it stays null until the first
     * list has been shown, which onResume and onActivityResult check.
     */
    MatchesAdapter adapter;
    /**
     * Lists keyed by filter index; the key is the index chosen in the filter dialog, read with
     * get(filter).
     */
    private SparseArray<List<MatchesItem>> matchesList;
    private ViewPager viewPager;
    private ServicesCallback<SparseArray<List<MatchesItem>>> callback;
    /**
     * Index of the selected pager page; loadMatches requests service page currentPage + 1.
     */
    private int currentPage = 0;

    private int filter = 0;

    /**
     * Created in onCreate on the main thread, so every message below runs on the UI thread.
     */
    private Handler handler;
    private final int LOAD_MATCHES = 101, SHOW_MATCHES = 102, RESET_MATCHES = 103, BUY_MORE = 104;

    private AlertDialog dialog;
    /**
     * True when the next selection of pages 1 to 4 may trigger a load.
     */
    boolean statusPage = true;
    /**
     * Equals MAX_PAGES * MATCHES_PER_PAGE, 5 * 9 = 45; once a filter list holds this many items,
     * no further requests are sent.
     */
    private int MAX_MATCHES_SIZE = 45;
    private final int MAX_PAGES = 5, MATCHES_PER_PAGE = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContainer(R.layout.menu_left, R.layout.matches, R.id.buttonMenu);

        viewPager = (ViewPager) findViewById(R.id.viewpagerMatches);

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_MATCHES:
                        loadMatches();
                        break;
                    case SHOW_MATCHES:
                        showMatches();
                        break;
                    case RESET_MATCHES:
                        resetMatches();
                        break;
                    case BUY_MORE:
                        buyMore();
                        break;
                    default:
                        break;
                }
            }
        };

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                currentPage = page;

                // The side menu can only be swiped open from the first page.
                enableSwipeMenu = page == 0;

                // A selection that triggers a load clears the flag, and the next selection only
                // sets it again without loading. For example, selecting 1 loads, then 2 only
                // rearms the flag, then 3 loads.
                if (page == 1 && statusPage) {
                    statusPage = false;
                    handler.sendEmptyMessage(LOAD_MATCHES);
                } else if (page == 2 && statusPage) {
                    statusPage = false;
                    handler.sendEmptyMessage(LOAD_MATCHES);
                } else if (page == 3 && statusPage) {
                    statusPage = false;
                    handler.sendEmptyMessage(LOAD_MATCHES);
                } else if (page == 4 && statusPage) {
                    statusPage = false;
                    handler.sendEmptyMessage(LOAD_MATCHES);
                } else if (statusPage == false) {
                    statusPage = true;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // This local adapter feeds the filter dialog and shadows the MatchesAdapter field of the
        // same name.
        ArrayAdapterPlus adapter = new ArrayAdapterPlus(this,
                getResources().getDimension(R.dimen.normal_font));
        adapter.addAll(getResources().getStringArray(R.array.matches_filter));

        builder.setTitle(R.string.FILTER);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // Choosing the filter that is already active only closes the dialog. A new index
                // redraws from the cached lists without a network call.
                if (index != filter) {
                    filter = index;
                    handler.sendEmptyMessage(SHOW_MATCHES);
                }
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Built once here and reused whenever the filter button is pressed.
        dialog = builder.create();

        // Initial load for page 0, which requests service page 1.
        handler.sendEmptyMessage(LOAD_MATCHES);
    }

    private void loadMatches() {
        // A fresh callback is made on each load. On success, its result replaces the whole
        // SparseArray rather than being merged into it.
        callback = new ServicesCallback<SparseArray<List<MatchesItem>>>(this) {

            @Override
            public void onComplete(SparseArray<List<MatchesItem>> result) {
                matchesList = result;
                Log.i(TAG, "matchesList = " + result.size());
                handler.sendEmptyMessage(SHOW_MATCHES);
            }

            @Override
            public void onFail(String msg) {
                MatchesActivity.this.dismissLoading();
                // response code 1 offers the shop instead of the plain error
                if (getResponseCode() == 1) {
                    DialogBulder.alertShowCancel(MatchesActivity.this, null, msg, new OnClickCallback() {

                        @Override
                        public void onClick() {
                            // The shop is opened with request code BUY_MORE, so a RESULT_OK return
                            // reaches onActivityResult and reloads.
                            MatchesActivity.this.APP().nextForResult(MatchesActivity.this,
                                    new Intent(MatchesActivity.this, ShopActivity.class),
                                    BUY_MORE);
                        }
                    });
                } else {
                    super.onFail(msg);
                }
            }
        };
        // The spinner appears only if the cached list cannot fill the current page. For example,
        // currentPage 1 needs (1 + 1) * 9 = 18 items, so with 9 cached the spinner shows.
        if (matchesList == null || matchesList.get(filter) == null || (currentPage + 1) * MATCHES_PER_PAGE > matchesList.get(filter).size()) {
            showLoading();
        }
        // The request is sent only while the list for this filter holds fewer than 45 items.
        if (matchesList == null || matchesList.get(filter) == null || matchesList.get(filter).size() < MAX_MATCHES_SIZE) {
            APP().getServices().matches(currentPage + 1, callback);
        }
    }

    private void showMatches() {
        if (matchesList == null || matchesList.size() == 0) {
            dismissLoading();
            return;
        }
        List<MatchesItem> matchesItemList = matchesList.get(filter);
        if (matchesItemList == null || matchesItemList.isEmpty()) {
            dismissLoading();
            return;
        }
        // Integer division plus one page for any remainder is a ceiling. For example, 20 items
        // give 20 / 9 = 2, and 20 % 9 = 2 > 0 makes it 3 pages.
        int pages = matchesItemList.size() / MATCHES_PER_PAGE;
        Log.i(TAG, "showMatches = " + matchesItemList.size());

        if (matchesItemList.size() % MATCHES_PER_PAGE > 0) {
            pages++;
        }
        adapter = new MatchesAdapter(this, viewPager, matchesItemList);
        for (int i = 0; i < pages; i++) {
            adapter.addView(getLayoutInflater().inflate(
                    R.layout.matches_page, null));
        }
        // While fewer than five pages exist, an extra page with the heart image hidden is
        // appended. Swiping onto it selects index pages, which is at most 4, so the page listener
        // posts the next load.
        if (pages < MAX_PAGES) {
            View prepareLoadingLayout = getLayoutInflater().inflate(R.layout.loading_app, null);
            prepareLoadingLayout.findViewById(R.id.whiteHeartLoadingImageView).setVisibility(View.INVISIBLE);
            adapter.addView(prepareLoadingLayout);
        }

        viewPager.setAdapter(adapter);
        // Setting the adapter rebuilds the pager, so the current page is restored explicitly.
        viewPager.setCurrentItem(currentPage);
        dismissLoading();

    }

    private void resetMatches() {

    }

    private void buyMore() {
        // Records a tracking event with this action and label before the purchase dialog opens.
        tracker("More matches", "tap to purchase");
        final Dialog dialog = DialogBulder.create(this, R.layout.dialog_buy_more);
        TextViewPlus title = (TextViewPlus) dialog.findViewById(R.id.title);
        TextViewPlus detail = (TextViewPlus) dialog.findViewById(R.id.detail);
        TextViewPlus plus = (TextViewPlus) dialog.findViewById(R.id.purchaseCoins);
        title.setText(getString(R.string.FEATURE_MATCHES_TITLE));
        detail.setText(getString(R.string.FEATURE_MATCHES_MESSAGE_NEW));

        Button close = (Button) dialog.findViewById(R.id.buttonClosePopup);

        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Closing the dialog moves the pager back one page, away from the page that
                    // led here.
                    viewPager.setCurrentItem(currentPage - 1);
                }
            });
        }

        Button buttonPurchase = (Button) dialog.findViewById(R.id.buttonPurchase);
        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Opens the shop without finishing this activity and without a request code, so
                // this path does not trigger the reload in onActivityResult.
                APP().nextNotFinish(MatchesActivity.this, new Intent(MatchesActivity.this, ShopActivity.class));
            }
        });

        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only after a successful shop purchase started from the failure dialog, and only
        // once the pager has been filled and the user is past the first page.
        if (resultCode == RESULT_OK && requestCode == BUY_MORE && currentPage > 0 && viewPager != null && adapter != null) {
            handler.sendEmptyMessage(LOAD_MATCHES);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen moves the pager back to the first page whenever it has been
        // filled and moved.
        if (viewPager != null && adapter != null && currentPage > 0) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
            // The menu button is consumed here and never reaches the superclass handler.
            case R.id.buttonMenu:
                break;
            case R.id.buttonFilter:
                dialog.show();
                break;
            default:
                super.onButtonClick(v);
                break;
        }
    }

    @Override
    protected void onPause() {
        checkFinish();
        super.onPause();
    }

    @Override
    protected String trackerCategory() {
        return "Matches";
    }
}
