/*
 * Shows a one-to-one chat with the friend whose id comes in the "user_id" intent extra, and lets
 * the user send text and stickers. Nearly all work runs as steps posted to one Handler. onCreate
 * posts LOAD_FRIEND_PROFILE. loadFriendProfile builds the ChatLogAdapter and posts START_CHAT and
 * LOAD_COLLECTION. startChat then posts LOAD_NEW_MESSAGE. chatMessageLog backs the list view, and
 * a sent message first appears as a placeholder with id "sending" that the server reply replaces.
 * Local broadcasts received while the activity is resumed add incoming messages and read marks.
 * Sticker tabs come from the server collection, and a "recent" page is built from two
 * SharedPreferences stores.
 */
package com.dalviza.avalable.ui.activity.c;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalviza.avalable.adapter.ChatLogAdapter;
import com.dalviza.avalable.adapter.ViewPagerAdapter;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.libs.MemCache;
import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.model.StickerCollectionItem;
import com.dalviza.avalable.model.StickerItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.JSONUtils;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.EditTextPlus;
import com.dalviza.avalable.view.LinearLayoutPlus;
import com.dalviza.avalable.view.LinearLayoutPlus.KeyboardEvent;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APP(), getServices(), imageLoader, empty(), showLoading(), dismissLoading() and checkFinish()
 * are not declared in this class, so they come from MainActivity, which also routes button clicks
 * to onButtonClick.
 */
public class ChatActivity extends MainActivity {
    private static final String TAG = "ChatActivity";

    /**
     * Friend id from the intent. It is sent with every chat request, compared with the cached
     * profile's id, and forms the "NEW_MESSAGE" + friendId flag key checked in onResume.
     */
    String friendId;

    Button buttonKeyboardShow;
    Button buttonShowSticker;

    InputMethodManager imm;
    View sendMoreLayout;

    LinearLayout stickerCollectionLayout;
    ViewPager stickerViewpager;
    View sendStickerLayout;

    UserProfile friendProfile;

    PullToRefreshListView chatLogList;
    EditTextPlus textMessage;

    ChatLogAdapter chatLogAdapter;
    /**
     * Backing list of chatLogAdapter: the adapter is built over this same list object, so changing
     * it and calling notifyDataSetChanged updates the view. Duplicates are kept out with
     * contains(), so ChatMessageItem.equals decides what counts as the same message.
     */
    List<ChatMessageItem> chatMessageLog = new ArrayList<ChatMessageItem>();
    /**
     * Placeholder items currently shown in chatMessageLog while a send is in flight. Replies
     * remove them from the log with removeAll before the server's items are merged in.
     */
    List<ChatMessageItem> chatMessageSending = new ArrayList<ChatMessageItem>();

    LinearLayoutPlus contentLayout;
    Handler handler;
    /**
     * True from onPause until onResume. While it is set, handleMessage drops every message, so
     * delayed steps posted before a pause (such as the 300 ms profile load) are discarded rather
     * than deferred.
     */
    boolean endChat;

    ViewPagerAdapter stickerAdapter;

    List<StickerCollectionItem> stickerCollection;
    DisplayImageOptions stickerOptions;


    /**
     * Values for Message.what in the handler below. SHOW_STICKER_SHOP is also the request code
     * passed in openShop and checked in onActivityResult.
     */
    final int SEND_MESSAGE = 1;
    final int SEND_PHOTO = 2;
    final int SEND_SOUND = 3;
    final int START_CHAT = 4;
    final int LOAD_FRIEND_PROFILE = 5;

    final int SEND_STICKER = 7;
    final int LOAD_COLLECTION = 8;
    final int LOAD_STICKER = 9;
    final int SHOW_STICKER = 10;
    final int SHOW_STICKER_SHOP = 11;
    final int SHOW_STICKER_RECENT = 12;
    final int LOAD_NEW_MESSAGE = 13;
    final int LOAD_OLD_MESSAGE = 14;
    final int BUY_UNLIMIT_CHAT = 15;
    /**
     * Used to cancel the chat notification both on creation and on every resume.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_main);

        friendId = getIntent().getStringExtra("user_id");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any chat notification posted under PubnubService.CHAT_NOTIFICATION_ID while this
        // chat opens.
        mNotificationManager.cancel(PubnubService.CHAT_NOTIFICATION_ID);

        // Display options shared by all sticker thumbnails in loadSticker and showStickerRecent,
        // built with the R.drawable.empty resource.
        stickerOptions = DisplayImageHelper.getSample(this, R.drawable.empty);

        contentLayout = (LinearLayoutPlus) findViewById(R.id.contentLayout);

        buttonKeyboardShow = (Button) findViewById(R.id.buttonKeyboardShow);
        buttonShowSticker = (Button) findViewById(R.id.buttonShowSticker);
        sendMoreLayout = findViewById(R.id.sendMoreLayout);
        sendStickerLayout = findViewById(R.id.sendStickerLayout);

        chatLogList = (PullToRefreshListView) findViewById(R.id.chatLogList);
        textMessage = (EditTextPlus) findViewById(R.id.textMessage);
        stickerCollectionLayout = (LinearLayout) findViewById(R.id.stickerCollectionLayout);
        stickerViewpager = (ViewPager) findViewById(R.id.stickerViewpager);

        // Always-scroll transcript mode with stacking from the bottom keeps the newest message in
        // view. focusTop turns both off when older pages are put on top, and focusBottom turns
        // them back on.
        chatLogList.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatLogList.getListView().setStackFromBottom(true);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        chatLogList.getListView().setStackFromBottom(true);

        // Whenever the soft keyboard is shown, both the "more" and sticker panels are hidden and
        // both buttons get their idle backgrounds, so the keyboard and a panel never share the
        // space. The list is then pinned to the bottom again.
        contentLayout.setKeyboardEvent(new KeyboardEvent() {

            @Override
            public void onShown() {
                sendMoreLayout.setVisibility(View.GONE);
                sendStickerLayout.setVisibility(View.GONE);
                buttonKeyboardShow.setBackgroundResource(R.drawable.keyboardbar_more_btn_u);
                buttonShowSticker.setBackgroundResource(R.drawable.keyboardbar_stickers_glyph);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        focusBottom();
                    }
                });

            }

            @Override
            public void onHidden() {
            }
        });

        // Pulling the list down asks for the page of messages before the oldest one shown. The
        // field handler is assigned below this listener, but it is read only when a refresh
        // happens, after onCreate has finished.
        chatLogList.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                handler.sendEmptyMessage(LOAD_OLD_MESSAGE);
            }
        });

        // Created on the main thread in onCreate, so this Handler is bound to the main looper and
        // every step it dispatches runs on the UI thread, one at a time, in posting order.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A paused chat ignores all steps, including those still queued from before the
                // pause.
                if (endChat) {
                    return;
                }

                switch (msg.what) {

                    case START_CHAT:
                        startChat();
                        break;
                    case LOAD_FRIEND_PROFILE:
                        loadFriendProfile();
                        break;
                    case LOAD_NEW_MESSAGE:
                        loadNewMessage();
                        break;
                    case LOAD_OLD_MESSAGE:
                        loadOldMessage();
                        break;
                    case SEND_MESSAGE:
                        sendTextMessage();
                        break;

                    case LOAD_COLLECTION:
                        loadCollection();
                        break;

                    case SEND_STICKER:
                        // Sticker id and URL travel in the message's data Bundle, filled by the
                        // sticker click listeners.
                        sendSticker(msg.getData().getString("id"),msg.getData().getString("url"));
                        break;

                    case LOAD_STICKER:
                        loadSticker(msg.getData().getInt("idx"));
                        break;
                    case SHOW_STICKER_SHOP:
                        openShop();
                        break;
                    case SHOW_STICKER_RECENT:
                        showStickerRecent();
                        break;

                    case BUY_UNLIMIT_CHAT:
                        buyUnlimitChat();
                        break;
                }
            }
        };

        // Starts the chain: profile, then START_CHAT and LOAD_COLLECTION, then LOAD_NEW_MESSAGE.
        // The 300 ms delay means a pause within that time drops it through endChat.
        handler.sendEmptyMessageDelayed(LOAD_FRIEND_PROFILE, 300);
    }

    /**
     * Fetches the sticker collections and keeps the full result in stickerCollection. On the UI
     * thread it then appends tabs in this order: shop, recent, then one per collection with
     * isBuy() true. Each collection tab passes its index in the full result, not its position
     * among bought ones, because loadSticker looks it up directly in stickerCollection.
     */
    private void loadCollection() {
        ServicesCallback<List<StickerCollectionItem>> callback = new ServicesCallback<List<StickerCollectionItem>>(this) {

            @Override
            public void onComplete(final List<StickerCollectionItem> result) {
                Log.i(TAG, "loadCollection result = "+result.size());
                // Stored before the tabs exist, so any collection tab click can rely on
                // stickerCollection being set.
                stickerCollection = result;

                // add sticker tab view

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Resource dimensions come back as float pixels and are truncated to int.
                        // w and h size each tab, and wv is the width of the separator bar drawn
                        // between tabs.
                        int w = (int) getResources().getDimension(R.dimen.sticker_bar_tab_width);
                        int h = (int) getResources().getDimension(R.dimen.sticker_bar_tab_height);
                        int wv = (int) getResources().getDimension(R.dimen.sticker_bar_tab_v_width);



                        // Shop button

                        ImageView shop = new ImageView(ChatActivity.this);
                        shop.setBackgroundResource(R.drawable.chat_sticker_tab_shop_u);
                        // Clears the highlight on the current tab and on the recent tab, then
                        // highlights the shop tab. The FrameLayout is found through the view's
                        // tag, which createStickerTab set. SHOW_STICKER_SHOP then opens the shop
                        // activity.
                        shop.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if(currentTab!=null){
                                    currentTab.setBackgroundResource(android.R.color.transparent);
                                }
                                if(recentTab!=null){
                                    recentTab.setBackgroundResource(android.R.color.transparent);
                                }
                                currentTab = (FrameLayout) v.getTag();
                                currentTab.setBackgroundResource(R.drawable.chat_sticker_tab_shop_bg);
                                handler.sendEmptyMessage(SHOW_STICKER_SHOP);
                            }
                        });
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
                        param.gravity = Gravity.CENTER;
                        shop.setLayoutParams(param);
                        // Must run before any getTag() call on this view: createStickerTab is what
                        // stores the wrapper FrameLayout as the tag.
                        createStickerTab(shop,w,h,wv);

                        //recent button

                        ImageView recent = new ImageView(ChatActivity.this);
                        recent.setBackgroundResource(R.drawable.chat_sticker_tab_recent);
                        recent.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if(currentTab!=null){
                                    currentTab.setBackgroundResource(android.R.color.transparent);
                                }
                                // The recent tab records itself as recentTab, so later shop clicks
                                // and showStickerRecent can find and re-highlight it.
                                currentTab = (FrameLayout) v.getTag();
                                recentTab = currentTab;
                                currentTab.setBackgroundResource(R.drawable.chat_sticker_tab_shop_bg);
                                handler.sendEmptyMessage(SHOW_STICKER_RECENT);
                            }
                        });
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(w, h);
                        param1.gravity = Gravity.CENTER;
                        recent.setLayoutParams(param1);
                        createStickerTab(recent,w,h,wv);

                        // The recent tab starts selected. recent.getTag() is already the wrapper
                        // because createStickerTab ran on the line above.
                        recentTab = currentTab = (FrameLayout) recent.getTag();
                        recentTab.setBackgroundResource(R.drawable.chat_sticker_tab_shop_bg);



                        // my collection button

                        for (int i = 0; i < result.size(); i++) {
                            final StickerCollectionItem item = result.get(i);
                            if (item.isBuy()) {
                                final int idx = i;
                                ImageView view = new ImageView(ChatActivity.this);
                                view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if(currentTab!=null){
                                            currentTab.setBackgroundResource(android.R.color.transparent);
                                        }
                                        currentTab = (FrameLayout) v.getTag();
                                        currentTab.setBackgroundResource(R.drawable.chat_sticker_tab_shop_bg);
                                        // getData() on a fresh message creates its Bundle, so the
                                        // index can be put straight in and read back in
                                        // handleMessage.
                                        Message msg = handler.obtainMessage(LOAD_STICKER);
                                        msg.getData().putInt("idx", idx);
                                        handler.sendMessage(msg);
                                    }
                                });
                                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(w, h);
                                param2.gravity = Gravity.CENTER;
                                view.setLayoutParams(param2);
                                // The tab icon is loaded from the collection's clip-art URL with
                                // the loader's default options, not stickerOptions.
                                imageLoader.displayImage(item.getClipArtURL(), view);
                                createStickerTab(view,w,h,wv);
                            }

                        }

                    }
                });

            }
        };

        // Only starts the request; everything above runs later in the callback.
        getServices().loadStickerCollection(callback);
    }

    /**
     * Wraps the icon in a FrameLayout of the same size, so the wrapper's background serves as the
     * selection highlight behind the icon. The icon's tag points back to its wrapper. A vertical
     * bar of width wv follows each tab, so the strip alternates tab, bar, tab, bar.
     */
    private void createStickerTab(ImageView view,int w, int h,int wv) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
        param.gravity = Gravity.CENTER;
        FrameLayout bg = new FrameLayout(ChatActivity.this);
        bg.setLayoutParams(param);
        bg.addView(view);
        view.setTag(bg);
        stickerCollectionLayout.addView(bg);

        ImageView bar = new ImageView(ChatActivity.this);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(wv, h);
        param1.gravity = Gravity.BOTTOM;
        bar.setLayoutParams(param1);
        bar.setImageResource(R.drawable.chat_vertical_bar);
        stickerCollectionLayout.addView(bar);
    }
    /**
     * currentTab is the wrapper whose background shows the selection; recentTab is the recent
     * tab's wrapper. Both are set in loadCollection, and both are null until it runs.
     */
    FrameLayout currentTab,recentTab;

    /**
     * Both stores are keyed by sticker id. STICKER_RESENT holds the sticker URL, and STICKER_COUNT
     * holds an int count of sends. getRecentList removes keys from both together.
     */
    private SharedPreferences STICKER_RESENT;
    private SharedPreferences STICKER_COUNT;
    /**
     * Lazy getters: each store is opened once on first use as a private preferences file of the
     * same name. The fields stay null until then, so code reads them only through these methods.
     */
    private SharedPreferences STICKER_RESENT(){
        if(STICKER_RESENT==null)
            STICKER_RESENT = getSharedPreferences("STICKER_RESENT",Context.MODE_PRIVATE);
        return STICKER_RESENT;
    }
    private SharedPreferences STICKER_COUNT(){
        if(STICKER_COUNT==null)
            STICKER_COUNT = getSharedPreferences("STICKER_COUNT",Context.MODE_PRIVATE);
        return STICKER_COUNT;
    }
    /**
     * Fills the sticker pager with the recent stickers. The single ViewPagerAdapter is created
     * once and emptied on later calls. Stickers are laid out in pages of 8 (2 rows by 4 columns)
     * in the order from getRecentList. Any exception is logged and the pager is left as built so
     * far.
     */
    private void showStickerRecent() {
        try{
            if (stickerAdapter == null) {
                stickerAdapter = new ViewPagerAdapter(ChatActivity.this, stickerViewpager);
            } else {
                stickerAdapter.removeAll();
            }



            Log.i(TAG,"showStickerRecent");
            // currentTab's highlight is cleared first and recentTab is highlighted after it. When
            // both point to the same wrapper, it therefore ends up highlighted. currentTab itself
            // is not reassigned here.
            if(currentTab!=null){
                currentTab.setBackgroundResource(android.R.color.transparent);
            }
            if(recentTab!=null){
                recentTab.setBackgroundResource(R.drawable.chat_sticker_tab_shop_bg);
            }

            // Already sorted by use count and cut to at most 40 entries, which fit on 5 pages of
            // 8.
            List<Entry<String , ?>> list = getRecentList();

            Log.i(TAG,"showStickerRecent : "+list.size());

            GridLayout layout = null;

            int stickerSize = (int) getResources().getDimension(R.dimen.sticker_size);

            int padding = (int) getResources().getDimension(R.dimen.default_padding);
            int margins = (int) getResources().getDimension(R.dimen.default_inner_padding);
            for (int i = 0; i < list.size(); i++) {
                // A new page starts at every multiple of 8. For example, 19 stickers give pages at
                // i = 0, 8 and 16 holding 8, 8 and 3. Index 0 always creates the first page, so
                // layout is set before the first addView.
                if(i%8==0){
                    layout = new GridLayout(ChatActivity.this);
                    layout.setRowCount(2);
                    layout.setColumnCount(4);
                    layout.setPadding(padding, padding, padding, padding);
                    stickerAdapter.addView(layout);
                }

                final Entry<String ,?> sticker = list.get(i);
                ImageView view = new ImageView(ChatActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(stickerSize, stickerSize);
                params.setMargins(margins, margins, margins, margins);
                view.setLayoutParams(params);
                final String id = sticker.getKey();
                // Only the key comes from the count store; the URL is read from STICKER_RESENT
                // under the same id. getString returns null if that store has no entry for it.
                final String url = STICKER_RESENT().getString(id, null);
                Log.i(TAG,"showStickerRecent  id : "+id);
                Log.i(TAG,"showStickerRecent url : "+url);
                imageLoader.displayImage(url, view, stickerOptions);
                layout.addView(view);
                // Tapping a recent sticker sends it again through SEND_STICKER with the same id
                // and URL, which also raises its count.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(SEND_STICKER);
                        msg.getData().putString("id", id);
                        msg.getData().putString("url", url);
                        handler.sendMessage(msg);

                    }
                });
            }
            // The adapter is attached after all pages are added, so the pager sees the full set at
            // once.
            stickerViewpager.setAdapter(stickerAdapter);
        }catch(Exception e){
            Log.e(TAG, e);
        }

    }
    /**
     * Returns STICKER_COUNT entries sorted by count, highest first. Values are compared through
     * toString() parsed as Long, with rhs compared to lhs to get descending order. If parsing
     * fails, the comparator returns 0 and treats the pair as equal. Collections.sort is stable, so
     * ties keep their order from getAll().
     */
    private List<Entry<String,?>> getRecentList() {
        Map<String, ?> count = STICKER_COUNT().getAll();
        List<Entry<String, ?>> list = new ArrayList<Entry<String, ?>>(count.entrySet());

        // most used stickers first
        Collections.sort(list, new Comparator<Entry<String, ?>>() {
            @Override
            public int compare(Entry<String, ?> lhs, Entry<String, ?> rhs) {
                int i = 0;
                try{
                    i= Long.valueOf(rhs.getValue().toString()).compareTo(Long.valueOf(lhs.getValue().toString()));
                }catch(Exception e){}
                return i;
            }
        });

        // keep only the 40 most used stickers
        if(list.size()>40){
            // nlist is a view of the first 40 entries, taken before list is reassigned to the
            // tail. For 45 entries, the tail holds entries 40 to 44: those 5 keys are removed from
            // both stores and the first 40 are returned.
            List<Entry<String, ?>> nlist = list.subList(0, 40);
            list = list.subList(40, list.size());
            Editor sResent = STICKER_RESENT().edit();
            Editor sCount = STICKER_COUNT().edit();
            for (Entry<String, ?> entry : list) {
                sResent.remove(entry.getKey());
                sCount.remove(entry.getKey());
            }
            // commit() writes each store synchronously before the trimmed list is returned, so
            // both stores drop the same keys.
            sResent.commit();
            sCount.commit();
            list = nlist;
        }
        return list;
    }

    /**
     * Fills the pager with the stickers of collection idx in stickerCollection, in the same 2 by 4
     * pages as the recent view; for example, 10 stickers give pages of 8 and 2. It relies on
     * loadCollection having stored stickerCollection, which holds because the tabs that post
     * LOAD_STICKER are only created after that.
     */
    private void loadSticker(int idx) {
        GridLayout layout = null;

        int stickerSize = (int) getResources().getDimension(R.dimen.sticker_size);

        int padding = (int) getResources().getDimension(R.dimen.default_padding);
        int margins = (int) getResources().getDimension(R.dimen.default_inner_padding);

        if (stickerAdapter == null) {
            stickerAdapter = new ViewPagerAdapter(ChatActivity.this, stickerViewpager);
        } else {
            stickerAdapter.removeAll();
        }

        List<StickerItem> stickerList = stickerCollection.get(idx).getStickerList();

        for (int i = 0; i < stickerList.size(); i++) {
            if(i%8==0){
                layout = new GridLayout(ChatActivity.this);
                layout.setRowCount(2);
                layout.setColumnCount(4);
                layout.setPadding(padding, padding, padding, padding);
                stickerAdapter.addView(layout);
            }

            final StickerItem item = stickerList.get(i);
            ImageView view = new ImageView(ChatActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(stickerSize, stickerSize);
            params.setMargins(margins, margins, margins, margins);
            view.setLayoutParams(params);
            imageLoader.displayImage(item.getClipArtURL(), view, stickerOptions);
            layout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage(SEND_STICKER);
                    // The sticker's own id and clip-art URL are what sendSticker posts and records
                    // in the recent stores.
                    msg.getData().putString("id", item.getStickerId());
                    msg.getData().putString("url", item.getClipArtURL());
                    handler.sendMessage(msg);

                }
            });
        }
        stickerViewpager.setAdapter(stickerAdapter);
    }

    /**
     * Sends the typed text if it is not empty. A placeholder item is added to the log at once so
     * the message shows before the server answers. The request then goes out and the input is
     * cleared. Exceptions anywhere in the setup are logged and nothing is sent past that point.
     */
    private void sendTextMessage() {
        Log.i(TAG, "==sendTextMessage==");

        try{
            String message = textMessage.getText().toString();
            if(!empty(message)){
                ServicesCallback<List<ChatMessageItem>> callback = 
                        new ServicesCallback<List<ChatMessageItem>>(ChatActivity.this) {

                    @Override
                    public void onComplete(final List<ChatMessageItem> result) {
                        // The chat log backs the list view, so it is changed on the UI thread only.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onComplete(result);
                                }
                            });
                            return;
                        }
                        // An empty or null reply leaves the placeholder in place. Otherwise every
                        // placeholder in chatMessageSending leaves the log, and the server's items
                        // are merged in.
                        if(result!=null && !result.isEmpty()){
                            // removeAll returns true only if it removed something, so the sending
                            // list is cleared only when its items were actually in the log.
                            if(chatMessageLog.removeAll(chatMessageSending)){
                                chatMessageSending.clear();
                            }

                            // With an empty log, the reply is added as a whole. Otherwise each
                            // item is added only if equals() finds no match already shown.
                            if(chatMessageLog.isEmpty()){
                                chatMessageLog.addAll(result);
                            }else{
                                for (ChatMessageItem item : result) {
                                    if(!chatMessageLog.contains(item))
                                        chatMessageLog.add(item);
                                }
                            }
                            notifyChatLog(false);
                        }
                    }

                    // On failure, all placeholders are dropped and the list is redrawn. When
                    // getResponseCode() returns 102, the purchase dialog is opened through
                    // BUY_UNLIMIT_CHAT.
                    @Override
                    public void onFail(final String msg) {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onFail(msg);
                                }
                            });
                            return;
                        }
                        chatMessageLog.removeAll(chatMessageSending);
                        chatMessageSending.clear();
                        notifyChatLog(false);
                        if(getResponseCode()==102){
                            handler.sendEmptyMessage(BUY_UNLIMIT_CHAT);
                        }
                    }
                };

                Map<String, String> params = new HashMap<String, String>();
                params.put("friend_id", friendId);
                params.put("message", message);
                params.put("message_type", "1");
                // false + "" gives the string "false". The flag is therefore "false" for a user
                // with unlimited messages and "true" otherwise.
                params.put("is_free_message", APP().getMyProfile().isUnlimitedMessage()?(false+""):(true+""));

                // Placeholder shown until the reply: id "sending", owned by the current user, with
                // message type 1. sendSticker uses type 2.
                ChatMessageItem item = new ChatMessageItem();
                item.setMessageId("sending");
                item.setOwnerId(APP().getMyProfile().getUserId());
                item.setMessage(message);
                item.setMessageType(1);

                chatMessageLog.add(item);
                chatMessageSending.add(item);
                notifyChatLog(false);

                getServices().sendChat(friendId, params, callback);
                // The text was already copied into message and params, so clearing the field here
                // does not change what was sent.
                textMessage.setText("");
            }
        }catch(Exception e){
            Log.e(TAG, e);
        }

    }
    /**
     * Pins the list to the bottom so new rows scroll into view. focusTop below undoes this, so
     * that prepending older messages does not jump to the end.
     */
    private void focusBottom() {
        chatLogList.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatLogList.getListView().setStackFromBottom(true);
    }
    private void focusTop() {
        chatLogList.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatLogList.getListView().setStackFromBottom(false);
    }

    /**
     * Posts the redraw to the UI thread. The posted runnable picks the scroll mode, then notifies
     * the adapter. Exceptions are swallowed, so a call made while chatLogAdapter is still null
     * does nothing.
     */
    protected void notifyChatLog(final boolean focusTop) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try{
                    if(focusTop)
                        focusTop();
                    else
                        focusBottom();
                    chatLogAdapter.notifyDataSetChanged();
                }catch(Exception e){
                    
                }
                
            }
        });
    }

    /**
     * Sends a sticker as message type 2, with its URL as the message text plus owner_id and
     * stickerId. As with text, a "sending" placeholder is shown first. Before the request, the
     * sticker's use count is raised and its URL saved, which feeds getRecentList.
     */
    private void sendSticker(final String stickerId, final String stickerURL) {
        Log.i(TAG, "==sendSticker==");
        try{
            ServicesCallback<List<ChatMessageItem>> callback = new ServicesCallback<List<ChatMessageItem>>(this) {

                @Override
                public void onComplete(final List<ChatMessageItem> result) {
                    // The chat log backs the list view, so it is changed on the UI thread only.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onComplete(result);
                            }
                        });
                        return;
                    }
                    if(result!=null && !result.isEmpty()){
                        if(chatMessageLog.removeAll(chatMessageSending)){
                            chatMessageSending.clear();
                        }

                        if(chatMessageLog.isEmpty()){
                            chatMessageLog.addAll(result);
                        }else{
                            for (ChatMessageItem item : result) {
                                if(!chatMessageLog.contains(item))
                                    chatMessageLog.add(item);
                            }
                        }
                        notifyChatLog(false);
                    }
                }

                // The failure text is shown in a dialog. If getResponseCode() is 102 when the user
                // taps it, the purchase dialog follows.
                @Override
                public void onFail(String msg) {
                    DialogBulder.alertShowCancel(ChatActivity.this, null, msg, new OnClickCallback() {

                        @Override
                        public void onClick() {
                            if(getResponseCode()==102){
                                handler.sendEmptyMessage(BUY_UNLIMIT_CHAT);
                            }
                        }
                    });
                }
            };

            Map<String, String> params = new HashMap<String, String>();
            params.put("owner_id", APP().getMyProfile().getUserId());
            params.put("friend_id", friendId);
            params.put("message", stickerURL);
            params.put("message_type", "2");
            params.put("is_free_message", APP().getMyProfile().isUnlimitedMessage()?(false+""):(true+""));
            params.put("stickerId", stickerId);

            ChatMessageItem item = new ChatMessageItem();
            item.setMessageId("sending");
            item.setOwnerId(APP().getMyProfile().getUserId());
            item.setMessage(stickerURL);
            item.setMessageType(2);

            chatMessageLog.add(item);
            chatMessageSending.add(item);
            notifyChatLog(false);

            // A sticker sent for the first time reads 0 and is stored as 1; a sticker with 3 sends
            // becomes 4.
            int count = STICKER_COUNT().getInt(stickerId, 0);
            Editor edit = STICKER_COUNT().edit();
            edit.putInt(stickerId, (count+1));
            edit.commit();
            edit = STICKER_RESENT().edit();
            edit.putString(stickerId, stickerURL);
            edit.commit();
            // The recent-sticker stores are updated before the request goes out, so a sticker
            // counts as used even if the send then fails.
            getServices().sendChat(friendId, params, callback);
        }catch(Exception e){
            Log.e(TAG, e);
        }
    }

    /**
     * Shows the subscriber dialog on the UI thread. The close button is optional in the layout and
     * is null-checked. The purchase button opens ShopActivity without finishing this chat, then
     * dismisses the dialog.
     */
    private void buyUnlimitChat() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Dialog dialog = DialogBulder.create(ChatActivity.this,R.layout.dialog_buy_more);
                TextViewPlus title = (TextViewPlus) dialog.findViewById(R.id.title);
                TextViewPlus detail = (TextViewPlus) dialog.findViewById(R.id.detail);
                title.setText(getString(R.string.FEATURE_SUBSCRIBER_TITLE));
                detail.setText(getString(R.string.FEATURE_SUBSCRIBER_MESSAGE));

                Button close = (Button) dialog.findViewById(R.id.buttonClosePopup);
                if (close != null) {
                    close.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.cancel();
                        }
                    });
                }

                Button buttonPurchase = (Button) dialog.findViewById(R.id.buttonPurchase);
                buttonPurchase.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        APP().nextNotFinish(ChatActivity.this, new Intent(ChatActivity.this,ShopActivity.class));
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * buttonKeyboardShow and buttonShowSticker behave the same. If the sticker panel is hidden,
     * the keyboard is hidden, and 100 ms later the "more" panel is closed and the sticker panel
     * opens on the recent page. If the sticker panel is already shown, the keyboard is forced up
     * and the text field focused; the keyboard listener then hides the panels.
     */
    @Override
    public void onButtonClick(View v) {
        switch(v.getId()){
            case R.id.buttonKeyboardShow:
            	if(sendStickerLayout.getVisibility() == View.GONE){
                    imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if(sendMoreLayout.getVisibility() == View.VISIBLE){
                                sendMoreLayout.setVisibility(View.GONE);
                                buttonKeyboardShow.setBackgroundResource(R.drawable.keyboardbar_more_btn_u);
                            }
                            
                            buttonShowSticker.setBackgroundResource(R.drawable.keyboardbar_stickers_glyph_d);
                            sendStickerLayout.setVisibility(View.VISIBLE);
                            
                            // Each opening of the panel rebuilds the recent page, so counts from
                            // stickers sent since the last opening are reflected.
                            handler.sendEmptyMessage(SHOW_STICKER_RECENT);
                        }
                    }, 100);// delay in millis.
                }else{
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                    textMessage.requestFocus();
                }

                break;

            case R.id.buttonShowSticker:
            	if(sendStickerLayout.getVisibility() == View.GONE){
                    imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if(sendMoreLayout.getVisibility() == View.VISIBLE){
                                sendMoreLayout.setVisibility(View.GONE);
                                buttonKeyboardShow.setBackgroundResource(R.drawable.keyboardbar_more_btn_u);
                            }
                            
                            buttonShowSticker.setBackgroundResource(R.drawable.keyboardbar_stickers_glyph_d);
                            sendStickerLayout.setVisibility(View.VISIBLE);
                            
                            handler.sendEmptyMessage(SHOW_STICKER_RECENT);
                        }
                    }, 100);// delay in millis.
                }else{
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                    textMessage.requestFocus();
                }
                break;

            case R.id.buttonSendMessage:
                // Text sending goes through the handler, so it is dropped while endChat is set.
                handler.sendEmptyMessage(SEND_MESSAGE);
                break;


            case R.id.buttonBack:
            	// Handled by APP().backFromChat with this chat's friend id, the same call used for
            	// the hardware back key.
            	APP().backFromChat(this,friendId);
            	break;

            case R.id.buttonViewProfile:
                // Marks this activity's own intent, then caches the profile under
                // CURRENT_VIEW_PROFILE. That is the key loadFriendProfile reads, so returning from
                // the profile screen can reuse it when the user ids match.
                getIntent().putExtra("fromChatActivity", true);
                APP().setTempCache("CURRENT_VIEW_PROFILE", friendProfile);

            	final Intent intent = new Intent(this,ViewProfileActivity.class);
            	intent.putExtra("user_id",friendId);
                APP().nextNotFinish(this, intent);
                break;


            default:
                break;
        }
    }
    /**
     * Gets the friend profile from the cache, or from the server when not cached.
     */
    private void loadFriendProfile(){

        // The cached profile is reused only when its user id equals friendId. A profile cached for
        // another user falls through to the server request.
        friendProfile = (UserProfile) APP().getTempCache("CURRENT_VIEW_PROFILE");
        if(friendProfile!=null && friendProfile.getUserId().equals(friendId)){
            chatLogAdapter = new ChatLogAdapter(ChatActivity.this, chatMessageLog, APP().getMyProfile(), friendProfile);
            chatLogList.setAdapter(chatLogAdapter);
            handler.sendEmptyMessage(START_CHAT);
            handler.sendEmptyMessage(LOAD_COLLECTION);
            return;
        }

        // Drops a profile cached for another user, so friendProfile stays null until the server
        // answers.
        friendProfile = null;
        showLoading();

        ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(ChatActivity.this) {

            @Override
            public void onComplete(UserProfile result) {
                // The adapter is set through runOnUiThread before the two messages are posted. If
                // the callback runs off the main thread, the runnable is queued ahead of them on
                // the main looper. On the main thread it runs at once. Either way, startChat finds
                // the adapter in place.
                friendProfile = result;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        chatLogAdapter = new ChatLogAdapter(ChatActivity.this, chatMessageLog, APP().getMyProfile(), friendProfile);
                        chatLogList.setAdapter(chatLogAdapter);
                    }
                });
                handler.sendEmptyMessage(START_CHAT);
                handler.sendEmptyMessage(LOAD_COLLECTION);
            }

            @Override
            public void onError() {
                alert(getString(R.string.WRONG_SERVER));
            }

            @Override
            public void onTimeout() {
                alert(getString(R.string.WRONG_SERVER));
            }

            @Override
            public void onFail(String msg) {
                alert(empty(msg)?getString(R.string.WRONG_SERVER):msg);
            }

            private void alert(String msg) {

            }
        };

        getServices().getUserProfile(friendId, callback);
    }
    /**
     * Starts the chat once the friend profile is available.
     */
    private void startChat(){
        // Needs friendProfile set, since its username becomes the title. Both lists are cleared,
        // so the following load starts from an empty adapter; with count 0, loadNewMessage then
        // sends an empty latest id.
        dismissLoading();
        TextViewPlus title = (TextViewPlus) findViewById(R.id.titleBarText);
        title.setText(friendProfile.getUsername());

        chatMessageLog.clear();
        chatMessageSending.clear();

        handler.sendEmptyMessage(LOAD_NEW_MESSAGE);
    }

    /**
     * Handles "NEW_MESSAGE_EVENT" broadcasts carrying a JSON string under "CHAT_MESSAGE". A
     * payload with a "read_at" date is a read receipt for the ids in its "message_id" array. Any
     * other payload is parsed as one chat message and appended if it has an id and is not already
     * in the log.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    	JSONUtils JSON = new JSONUtils();
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String messageJSON = intent.getStringExtra("CHAT_MESSAGE");
            if(!empty(messageJSON)){
            	try {
            		JSONObject json = new JSONObject(messageJSON);
            		
            		Date readAt = null;
            		if(json.has("read_at")){
                    	readAt = JSON.getDate(json,"read_at");
                    }
            		 
                    if(readAt!=null)// mark as read
                    {
                    	JSONArray msgIdArray = json.getJSONArray("message_id");
                    	for(int i=0;i<msgIdArray.length();i++){
                    		
                    		String msgId = msgIdArray.getString(i);
                    		// Every log item whose id matches is marked read with the payload's
                    		// date, so a repeated id is handled the same as a single one.
                    		for (ChatMessageItem item : chatMessageLog ) {
                    			if(item.getMessageId().equals(msgId)){
                    				item.setReadAt(readAt);
                    				item.setReadFalg(true);
                    			}
                    		}
                    	}
                    	if(chatLogAdapter!=null){
                			runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                	chatLogAdapter.notifyDataSetChanged();
                                }
                            });
                		}
                    }else{
                    	ChatMessageItem msg = JSON.toChatMessageItem(json);
                    	// Messages with an empty id and ones already shown, by equals(), are
                    	// skipped, so a message that also comes back in a load reply appears once.
                    	if(!empty(msg.getMessageId()) && !chatMessageLog.contains(msg)){
                    		chatMessageLog.add(msg);
                    		runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                	// If no adapter exists yet, one is created over chatMessageLog
                                	// and attached; otherwise the existing one is just notified.
                                	if(chatLogAdapter==null){
                                		ChatActivity.this.chatLogAdapter = new ChatLogAdapter(ChatActivity.this, chatMessageLog, APP().getMyProfile(), friendProfile);
                
                                        chatLogList.setAdapter(ChatActivity.this.chatLogAdapter);
                                	}else{
                                		ChatActivity.this.chatLogAdapter.notifyDataSetChanged();
                					}
                					}
                				});
                    	}
                    }
                } catch (Exception e) {
                	Log.e(TAG, e);
                } 
            }
        }
    };
    /**
     * Handles "READ_MESSAGE_EVENT". The long "read_at" extra defaults to -1, and only values above
     * 1 with a non-empty log are used. The value is multiplied by 1000 for the Date constructor,
     * which takes milliseconds; for example, 60 becomes Date(60000). It is applied to the last
     * item in the log.
     */
    private BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            final long readAt = intent.getLongExtra("read_at",-1);
            Log.i("PUBNUB", "readReceiver = "+readAt);
            if(readAt>1 && chatMessageLog.size()>0){
            	runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    	ChatMessageItem item = chatMessageLog.get(chatMessageLog.size()-1);
                    	item.setReadAt(new Date(readAt*1000));

                    	notifyChatLog(false);
                    }
                });
            }
        }
    };

    /**
     * Runs on first start and on every return. endChat is cleared before any step is posted, or
     * the handler would drop them. Both receivers are registered here and unregistered in onPause.
     * A stored "NEW_MESSAGE" + friendId flag (for friend "42", key "NEW_MESSAGE42") schedules a
     * load after 500 ms and is then removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        endChat = false;
        // Register messageReceiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("NEW_MESSAGE_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(readReceiver,
                new IntentFilter("READ_MESSAGE_EVENT"));
        
        if(APP().getDBBoolean("NEW_MESSAGE"+friendId)){
        	Log.i(TAG, "onResume:LOAD_NEW_MESSAGE-== friendId:="+friendId+"::"+APP().getDBBoolean("NEW_MESSAGE"+friendId));
        	handler.sendEmptyMessageDelayed(LOAD_NEW_MESSAGE,500);
        	APP().removeDBKey("NEW_MESSAGE"+friendId);
        }
        
        // friendProfile is null on the first resume, so the first load then comes through
        // startChat instead. If both this and the flagged load run, contains() keeps their items
        // from being added twice.
        if(friendProfile!=null){
	        handler.sendEmptyMessage(LOAD_NEW_MESSAGE);
	    }

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(PubnubService.CHAT_NOTIFICATION_ID);
    }

    /**
     * endChat is set first, so any step still queued or delayed is dropped. The chat join is left,
     * both receivers are unregistered to match onResume, the shared MemCache is emptied,
     * checkFinish runs, and only then super.onPause.
     */
    @Override
    protected void onPause() {
        endChat = true;
        APP().getServices().leaveChatJoin();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver);

        MemCache.getCache().clear();

        checkFinish();

        super.onPause();
    }

    /**
     * Loads messages newer than the last one shown.
     */
    private void loadNewMessage(){
        
        Log.i(TAG, "loadNewMessage");
        ServicesCallback<List<ChatMessageItem>> chatCallback = 
                new ServicesCallback<List<ChatMessageItem>>(this) {

            @Override
            public void onComplete(final List<ChatMessageItem> result) {
                // The chat log backs the list view, so it is changed on the UI thread only.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onComplete(result);
                        }
                    });
                    return;
                }
                if(result!=null && !result.isEmpty()){
                	Log.i(TAG, "loadNewMessage :"+result.size());
                    // Same merge as for a send: placeholders out, then only items not already
                    // shown are appended at the end.
                    if(chatMessageLog.removeAll(chatMessageSending)){
                        chatMessageSending.clear();
                    }

                    if(chatMessageLog.isEmpty()){
                        chatMessageLog.addAll(result);
                    }else{
                        for (ChatMessageItem item : result) {
                            if(!chatMessageLog.contains(item))
                                chatMessageLog.add(item);
                        }
                    }

                    // Already on the main thread at this point, so this runnable runs at once.
                    // notifyChatLog(false) pins the view to the bottom for the new items.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            notifyChatLog(false);
                            dismissLoading();
                        }
                    });
                }

            }
        };

        // The cursor is the id of the adapter's last item, or "" when there is no adapter or it is
        // empty. A missing adapter is created here, so the reply has a list to show in.
        String latestId = "";
        if (chatLogAdapter == null) {
            chatLogAdapter = new ChatLogAdapter(ChatActivity.this, chatMessageLog, APP().getMyProfile(), friendProfile);
            chatLogList.setAdapter(chatLogAdapter);
        }else if (chatLogAdapter.getCount() > 0) {
            latestId = chatLogAdapter.getItem(chatLogAdapter.getCount() - 1).getMessageId();
        }

        getServices().joinNewChat(latestId, friendId , chatCallback);
    }
    /**
     * Loads messages older than the first one shown and puts them at the top.
     */
    private void loadOldMessage(){
        // Uses the id of the first shown item as the cursor, or "" if nothing is shown. The page
        // that comes back is put above the current messages.
        Log.i(TAG, "loadOldMessage");
        ServicesCallback<List<ChatMessageItem>> chatCallback = 
                new ServicesCallback<List<ChatMessageItem>>(this) {

            @Override
            public void onComplete(final List<ChatMessageItem> result) {
                // The chat log backs the list view, so it is changed on the UI thread only.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onComplete(result);
                        }
                    });
                    return;
                }
                if(result!=null && !result.isEmpty()){
                    if(chatMessageLog.isEmpty()){
                        chatMessageLog.addAll(result);
                    }else{
                        // The page comes oldest first. It is put in at index 0 from its last item
                        // back, so it keeps its order above the messages shown.
                        for (int i = result.size() - 1; i >= 0; i--) {
                            // For example, a log [C, D] and a result [A, B]: B goes in at 0,
                            // giving [B, C, D], then A, giving [A, B, C, D].
                            ChatMessageItem item = result.get(i);
                            if(!chatMessageLog.contains(item))
                                chatMessageLog.add(0, item);
                        }
                    }

                    // Both branches end the same way, so the pull-to-refresh indicator stops
                    // whether or not a page came back.
                    finish();
                }else{
                    finish();
                }
            }

            // This private finish() belongs to the callback object, so the unqualified calls above
            // resolve to it and not to Activity.finish; the activity stays open.
            // notifyChatLog(true) switches off bottom stacking so the prepended rows do not scroll
            // the list to the end.
            private void finish(){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        notifyChatLog(true);
                        chatLogList.onRefreshComplete();
                        dismissLoading();
                    }
                });
            }
        };
        String latestId = "";
        if (chatLogAdapter != null && chatLogAdapter.getCount() > 0) {
            latestId = chatLogAdapter.getItem(0).getMessageId();
        }

        getServices().joinOldChat(latestId, friendId , chatCallback);
    }


    /**
     * Opens the shop in sticker mode with "chat" as its back page. The result returns to
     * onActivityResult under request code SHOW_STICKER_SHOP.
     */
    private void openShop(){
        Intent intent = new Intent(this, ShopActivity.class);
        intent.putExtra("sticker", true);
        intent.putExtra("backPage", "chat");
        APP().nextForResult(this, intent,SHOW_STICKER_SHOP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A collection bought in the shop gets its tab: the tabs are built again as on opening.
        if (requestCode == SHOW_STICKER_SHOP && resultCode == RESULT_OK) {
            // loadCollection appends tabs, so the strip is emptied first, or every tab would
            // appear twice. currentTab and recentTab are set again by the reload.
            stickerCollectionLayout.removeAllViews();
            handler.sendEmptyMessage(LOAD_COLLECTION);
        }
    }

    /**
     * Category name given through the inherited trackerCategory hook.
     */
    @Override
    protected String trackerCategory() {
        return "Chat";
    }

    /**
     * With a panel open, the back key closes both panels and resets both buttons, then returns
     * without calling super, so the activity's own back handling is skipped for that press. With
     * no panel open, APP().backFromChat runs and the key then goes on to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(sendMoreLayout.getVisibility() == View.VISIBLE||sendStickerLayout.getVisibility() == View.VISIBLE){
                	sendMoreLayout.setVisibility(View.GONE);
                	sendStickerLayout.setVisibility(View.GONE);
                    buttonKeyboardShow.setBackgroundResource(R.drawable.keyboardbar_more_btn_u);
                    buttonShowSticker.setBackgroundResource(R.drawable.keyboardbar_stickers_glyph);
                    return false;
                }
                APP().backFromChat(this,friendId);
            	break;
        }

        return super.onKeyDown(keyCode, event);
    }
}
