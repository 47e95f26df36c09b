/*
 * Lists sticker collections, one row per `itemList` entry, and lets the user buy one from its row.
 * Each row resets its image, loads the collection's clip art asynchronously with the shared
 * `ImageLoader`, and shows either a downloaded badge or a download button. The download button
 * shows loading, sends a tracking event, and calls `buySticker` on the application's services. On
 * success it sends empty message 2 to `handler`, and response code 102 opens the shop dialog
 * instead. `showPopup` builds a dialog that previews a collection's stickers in pages of 12 on a
 * pager, and it has its own purchase button that sends the same message 2 on success.
 */
package com.dalviza.avalable.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.StickerCollectionItem;
import com.dalviza.avalable.model.StickerItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class ShopStickerAdapter extends BaseAdapter {

    private static final String TAG = "ShopStickerAdapter";

    private ShopActivity activity;
    private List<StickerCollectionItem> itemList;
    private LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    DisplayImageOptions options;
    AvalableApplication APP;

    private int stickerWidth;
    private int stickerHeight;
    private int stickerPopUpWidth;
    private int stickerPopUpHeight;
    private int stickerCarouselWidth;
    private int stickerCarouselHeight;
    private int buttonDownloadSize;

    IabHelper mHelper;
    Handler handler;
    private int latestPosition;
    boolean isNotSet = true;


public interface ItemCallback {
        void onTouch(FeedItem item);
    }

	public ShopStickerAdapter(ShopActivity activity, AvalableApplication APP, Handler handler, List<StickerCollectionItem> itemList) {

		this.activity = activity;
		this.itemList = itemList;
        this.APP = APP;
		this.handler = handler;

        imageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Display options are built once from the sample helper with the `photo_post_bg` drawable,
        // and every image load here reuses them.
        options = DisplayImageHelper.getSample(activity, R.drawable.photo_post_bg);

        // All pixel sizes are read once from dimension resources and reused for every row and
        // popup.
        stickerWidth = (int)activity.getResources().getDimension(R.dimen.shop_sticker_width);
        stickerHeight = (int)activity.getResources().getDimension(R.dimen.shop_sticker_height);
        stickerPopUpWidth = (int)activity.getResources().getDimension(R.dimen.shop_popup_sticker_width);
        stickerPopUpHeight = (int)activity.getResources().getDimension(R.dimen.shop_popup_sticker_height);
        stickerCarouselWidth = (int)activity.getResources().getDimension(R.dimen.shop_sticker_carousel_width);
        stickerCarouselHeight = (int)activity.getResources().getDimension(R.dimen.shop_sticker_carousel_height);
        buttonDownloadSize = (int)activity.getResources().getDimension(R.dimen.shop_button_download_size);

	}

	@Override
	public int getCount() {
		// One row per collection, with no extra leading row, so list positions index `itemList`
		// directly.
		return itemList.size();
	}

	@Override
	public StickerCollectionItem getItem(int index) {
		return itemList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    public int getLatestPosition()
    {
        return latestPosition;
    }
	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
        try{
            return buildView(position, vi, parent);
        } catch(Exception ex){
            Log.e(TAG, ex);
        }
        return vi;
    }

    private View buildView(final int position, View vi, ViewGroup parent) {
        try{
            latestPosition = position;
            class ViewHolder {
                ImageView shopItemImage;
                TextViewPlus shopSubTitle;
                TextViewPlus shopTitle;
                ButtonPlus shopAction;
            }
            ViewHolder holder;

            if (vi == null) {
                vi = inflater.inflate(R.layout.shop_item, null);
                holder = new ViewHolder();
                holder.shopItemImage = (ImageView) vi.findViewById(R.id.shopItemImage);
                holder.shopSubTitle = (TextViewPlus) vi.findViewById(R.id.shopSubTitle);
                holder.shopTitle = (TextViewPlus) vi.findViewById(R.id.shopTitle);
                holder.shopAction = (ButtonPlus) vi.findViewById(R.id.shopAction);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            // Cleared to the empty drawable before the async load starts, so a recycled row does
            // not show the previous collection's art while loading.
            holder.shopItemImage.setImageResource(R.drawable.empty);

            final StickerCollectionItem sticker = getItem(position);

            String url = sticker.getClipArtURL();
            // The size is set before `displayImage` is called, so the loaded image lands in a view
            // that already has its final size.
            holder.shopItemImage.getLayoutParams().width = stickerWidth;
            holder.shopItemImage.getLayoutParams().height = stickerHeight;
            imageLoader.displayImage(url, holder.shopItemImage, this.options);

            holder.shopTitle.setText(sticker.getName());
            // A collection priced at zero or fewer coins gets the FREE_UPPER subtitle, and any
            // other price leaves the subtitle untouched here.
            if(sticker.getCoins() <= 0){
                holder.shopSubTitle.setText(activity.getString(R.string.FREE_UPPER));
            }

            // Text is cleared and the button is made square at `buttonDownloadSize`, so only the
            // background drawable marks its state.
            holder.shopAction.setText("");
            holder.shopAction.getLayoutParams().width = buttonDownloadSize;
            holder.shopAction.getLayoutParams().height = buttonDownloadSize;

            // A bought collection gets the downloaded badge, and a null listener removes any
            // purchase action left from a recycled row.
            if(sticker.isBuy()){
                holder.shopAction.setBackgroundResource(R.drawable.shop_btn_downloaded);
                holder.shopAction.setOnClickListener(null);
            }else{
                holder.shopAction.setBackgroundResource(R.drawable.shop_btn_download);

                holder.shopAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Loading is shown before the request, and both `onComplete` and `onFail`
                        // dismiss it.
                        activity.showLoading();
                        activity.shopTracker("Buy sticker","tap to purchase");


                        // `onComplete` ignores the Boolean result, so any completion counts as
                        // success and triggers the list refresh.
                        ServicesCallback<Boolean> downloadStickerCallBack = new ServicesCallback<Boolean>(activity) {
                            @Override
                            public void onComplete(Boolean result) {
                                activity.dismissLoading();
                                activity.shopTracker("Buy sticker","purchase success");

                                // refresh the sticker list
                                handler.sendEmptyMessage(2);

                            }

                            @Override
                            public void onFail(String msg) {
                                activity.dismissLoading();
                                // Code 102 sends the user to the shop dialog, and every other
                                // failure goes to the base callback's handling with the message.
                                if(getResponseCode() == 102){
                                    activity.showDialogToShop();
                                } else {
                                    super.onFail(msg);
                                }
                            }
                        };


                        // The request uses the collection id of the row's `sticker`, captured when
                        // the row was bound.
                        APP.getServices().buySticker(sticker.getCollectionId(), downloadStickerCallBack);
                    }
                });
        }
        }catch(Exception ex){
            Log.e(TAG, ex);
        }
        return  vi;
    }


    /**
     * Builds and shows a non-cancelable dialog. It has a page indicator strip, a `ViewPager` of
     * 4-column grids holding up to 12 stickers each, the collection name and coin price, a close
     * button, and a purchase button.
     */
    private void showPopup(String collectionName, List<StickerItem> stickerList, final String collectionId, int coins) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog, so it closes only from the close
        // button or after a successful purchase.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.shop_popup);

        LinearLayout stickerCarouselLayout = (LinearLayout)dialog.findViewById(R.id.stickerCarouselLayout);
        // Ceiling division by 12. For example, 25 stickers give 2 full pages plus 1 for the
        // remainder, so 3 pages, and 24 give exactly 2.
        int page  = stickerList.size()/12;
        if(stickerList.size() % 12 > 0){
            page++;
        }

        // The first indicator is always added as active, even for an empty list where `page` is 0.
        ImageView p= new ImageView(activity);
        p.setLayoutParams(new ViewGroup.LayoutParams(stickerCarouselWidth, stickerCarouselHeight));
        p.setImageResource(R.drawable.chat_sticker_carousel_active);
        stickerCarouselLayout.addView(p);

        // The pre-decrement adds `page - 1` inactive indicators. With 3 pages the loop runs twice,
        // giving 3 in total, and with 0 or 1 page it does not run.
        while(--page>0){
            p = new ImageView(activity);
            p.setLayoutParams(new ViewGroup.LayoutParams(stickerCarouselWidth, stickerCarouselHeight));
            p.setImageResource(R.drawable.chat_sticker_carousel);
            stickerCarouselLayout.addView(p);
        }

        ViewPager stickerViewPager = (ViewPager)dialog.findViewById(R.id.stickerViewPager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(activity, stickerViewPager);

        TextViewPlus stickerName = (TextViewPlus)dialog.findViewById(R.id.stickerName);
        stickerName.setText(collectionName);

        GridLayout stickerLayout = null;

        int margin = (int)activity.getResources().getDimension(R.dimen.default_inner_padding);

        for(int i=0; i<stickerList.size(); i++){

            // A new grid starts at i = 0, 12, 24 and so on, and becomes a pager page. With 4
            // columns, each full page holds 3 rows.
            if(i%12 == 0){
                stickerLayout = new GridLayout(activity);
                stickerLayout.setColumnCount(4);
                adapter.addView(stickerLayout);
            }

            StickerItem item = stickerList.get(i);

            ImageView img = new ImageView(activity);
            Space space = new Space(activity);
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.width = stickerPopUpWidth;
            param.height = stickerPopUpHeight;
            // Every preview image gets the same fixed popup size and the same
            // `default_inner_padding` margin on all four sides.
            param.setMargins(margin, margin, margin, margin);
            img.setLayoutParams(param);
            imageLoader.displayImage(item.getClipArtURL(), img, options);
            stickerLayout.addView(img);
        }
        // The adapter is attached only after every page has been added to it.
        stickerViewPager.setAdapter(adapter);

        Button closePopup = (Button)dialog.findViewById(R.id.buttonClosePopup);
        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextViewPlus purchaseText = (TextViewPlus)dialog.findViewById(R.id.purchaseCoins);
        ButtonPlus purchase = (ButtonPlus)dialog.findViewById(R.id.buttonPurchase);

        // The coin count is shown as plain digits with no formatting.
        purchaseText.setText(coins+"");
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only `onComplete` is overridden, so a failed purchase falls to
                // `ServicesCallback`'s default `onFail` and leaves the dialog open.
                ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(activity) {
                    @Override
                    public void onComplete(Boolean result) {
                        activity.shopTracker("Buy sticker","purchase success");
                        // refresh the sticker list
                        handler.sendEmptyMessage(2);
                        // The dialog closes only after the success message has been sent to
                        // `handler`.
                        dialog.cancel();
                    }
                };

                APP.getServices().buySticker(collectionId, callback);
            }
        });

        dialog.show();
    }
}
