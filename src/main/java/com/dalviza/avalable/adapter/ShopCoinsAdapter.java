/*
 * Renders the rows of a shop list and turns taps into either an invite screen or a purchase
 * request. Row 0 is a fixed invite-friends row, and rows 1 and 2 show the `itemList` entry one
 * index lower. `buildView` fills a row and caches its child views in a holder kept in the row's
 * tag, and `getView` wraps that work. Tapping row 0 starts `InviteFriendActivity` through
 * `activity.APP`. Tapping any other row sends message 1113 to the shared `handler`, carrying the
 * product id and price of entry `position - 1`.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.model.CoinsItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class ShopCoinsAdapter extends BaseAdapter {

    private static final String TAG = "ShopCoinsAdapter";

    static final String SKU_PREMIUM = "premium";

    private ShopActivity activity;
    private List<CoinsItem> itemList;
    private LayoutInflater inflater = null;
    private int coinSize;
    private int buttonBuyWidth;
    private int buttonBuyHeight;
    private int buttonReBuyHeight;
    IabHelper mHelper;
    Handler handler;
    private int latestPosition;
    boolean isNotSet = true;
    boolean inviteFriend = true;


	public interface ItemCallback {
        void onTouch(FeedItem item);
    }

	public ShopCoinsAdapter(ShopActivity activity, Handler handler, List<CoinsItem> itemList) {

		this.activity = activity;
		this.itemList = itemList;
		this.handler = handler;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        coinSize = (int)activity.getResources().getDimension(R.dimen.shop_coin_size);
        buttonBuyWidth = (int)activity.getResources().getDimension(R.dimen.shop_button_width);
        buttonBuyHeight = (int)activity.getResources().getDimension(R.dimen.shop_button_height);
        buttonReBuyHeight  = (int)activity.getResources().getDimension(R.dimen.shop_re_button_height);

	}

	@Override
	public int getCount() {
		// One more row than there are products, because row 0 is the invite row, so 2 products
		// give 3 rows.
		return itemList.size() + 1;
	}

	@Override
	public CoinsItem getItem(int index) {
		// Indexes `itemList` directly with no offset, so callers that pass a list position must
		// subtract one first.
		return itemList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Holds the position most recently passed to `buildView`, whether or not that build succeeded.
     */
    public int getLatestPosition()
    {
        return latestPosition;
    }
	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
        try{
            // Any exception is logged and the incoming view is returned as it is, which may be
            // null when nothing was recycled.
            return buildView(position, vi, parent);
        } catch(Exception ex){
            Log.e(TAG, ex);
        }
        return vi;
    }

    private View buildView(final int position, View vi, ViewGroup parent) {
        try{
            // Set before anything else, so it still records a position whose build later throws.
            latestPosition = position;
            class ViewHolder {

                ImageView shopItemImage;
                ImageView shopItemImageBg;
                TextViewPlus shopSubTitle;
                TextViewPlus shopTitle;
                ButtonPlus shopAction;
                View promoteLayout;

            }

            ViewHolder holder;

            // A fresh row is inflated only when the list has no view to recycle. Otherwise the
            // holder comes back from the tag, which holds only for views first built here.
            if (vi == null) {

                vi = inflater.inflate(R.layout.shop_item, null);

                holder = new ViewHolder();
                holder.shopItemImageBg = (ImageView) vi.findViewById(R.id.shopItemImageBg);
                holder.shopItemImage = (ImageView) vi.findViewById(R.id.shopItemImage);
                holder.shopSubTitle = (TextViewPlus) vi.findViewById(R.id.shopSubTitle);
                holder.shopTitle = (TextViewPlus) vi.findViewById(R.id.shopTitle);
                holder.shopAction = (ButtonPlus) vi.findViewById(R.id.shopAction);
                holder.promoteLayout = vi.findViewById(R.id.promoteLayout);
                vi.setTag(holder);

            } else {

                holder = (ViewHolder) vi.getTag();
            }

            // Set promote layout background to default
            holder.promoteLayout.setBackgroundResource(0);

            // Hide promote layout image
            holder.shopItemImageBg.setVisibility(View.GONE);


            // `month` defaults to the singular string, and only row 2 switches it to the plural.
            String month = activity.getString(R.string.MONTH);
            String titleTxt;
            String details;
            int coinIcon;
            int shopActionBg;
            // This default is replaced in every branch below, so each row ends up with
            // `buttonReBuyHeight`.
            int buttonSize = buttonBuyHeight;
            int coinTxtColor;

            coinTxtColor = activity.getResources().getColor(R.color.profile_view);

            // Rows 0, 1 and 2 have their own branch, and every later row falls into `default` with
            // fixed invite text.
            switch (position)
            {
                case 0:

                    titleTxt = activity.getString(R.string.TITLE_LIST_SHOP_INVITE_FRIEND);
                    coinIcon = R.drawable.add_friends_btn_facebook;
                    details  = activity.getString(R.string.SUBTITLE_LIST_SHOP_INVITE_FRIEND);
                    shopActionBg = R.drawable.shop_button;
                    buttonSize  = buttonReBuyHeight;
                    holder.shopSubTitle.setText(details);
                    holder.shopAction.setText(activity.getString(R.string.PRICE_INVITE_FRIEND));
                    break;
                case 1:
                    month = activity.getString(R.string.MONTH);
                    titleTxt = "1 "+month;
                    coinIcon = R.drawable.shop_icon_3_coins;
                    shopActionBg = R.drawable.shop_button;
                    buttonSize  = buttonReBuyHeight;
                    // Row 1 reads `itemList[0]` and row 2 reads `itemList[1]`, one less than the
                    // row number.
                    holder.shopSubTitle.setText(getItem(position - 1).getDescription());
                    holder.shopAction.setText(getItem(position - 1).getPrice());
                    break;
                case 2:
                    month = activity.getString(R.string.MONTHS);
                    titleTxt = "12 "+month;
                    coinIcon = R.drawable.shop_icon_ingot;
                    shopActionBg = R.drawable.shop_button;
                    buttonSize  = buttonReBuyHeight;
                    holder.shopSubTitle.setText(getItem(position - 1).getDescription());
                    holder.shopAction.setText(getItem(position - 1).getPrice());
                    break;
                default:
                    titleTxt = "Recieve Premium Service for 1 Day";
                    coinIcon = R.drawable.shop_icon_ingot;
                    shopActionBg = R.drawable.shop_button;
                    buttonSize  = buttonReBuyHeight;
                    details  = "When you invite 50 friends";
                    holder.shopSubTitle.setText(details);
                    holder.shopAction.setText("Invite friends");
                    holder.shopTitle.setTextSize(11);
                    break;
            }

            // Icon size and button size are set again on each bind, so a recycled row never keeps
            // another row's layout values.
            holder.shopItemImage.setImageResource(coinIcon);
            holder.shopItemImage.getLayoutParams().width = coinSize;
            holder.shopItemImage.getLayoutParams().height = coinSize;

            String pricePostfix = "/" + "\n" + month;

            holder.shopTitle.setText(titleTxt);
            holder.shopAction.setTextColor(coinTxtColor);
            holder.shopAction.getLayoutParams().width = buttonBuyWidth;
            holder.shopAction.getLayoutParams().height = buttonSize;

            holder.shopAction.setBackgroundResource(shopActionBg);
            // A new listener replaces the old one on every bind and captures this call's
            // `position`, so a recycled view acts for its current row.
            holder.shopAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                                   if(position == 0){
                                       Intent intent = new Intent(activity, InviteFriendActivity.class);
                                       activity.APP.nextNotFinish(activity,intent);
                                   }else{
                                   android.util.Log.i(TAG,"OnClickListener");
                                   // purchase request for the selected product
                                   Message m = handler.obtainMessage(1113);
                                   // The bundle carries the product id under "id" and the price
                                   // under "label", both taken from entry `position - 1`. For
                                   // example, a tap on row 2 sends `itemList[1]`.
                                   m.getData().putString("id", ShopCoinsAdapter.this.getItem(position - 1).getProductId());
                                   m.getData().putString("label", ShopCoinsAdapter.this.getItem(position - 1).getPrice());
                                   handler.sendMessage(m);
                                   }
                }
            });

        }catch(Exception ex){
            Log.e(TAG, ex);
        }
        return  vi;
    }
}
