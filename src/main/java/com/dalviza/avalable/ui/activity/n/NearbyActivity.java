/*
 * Finds people near the device's last known location, lists them, and puts their profile images on
 * the map. onCreate asks the location services for an update and posts LOAD_NEARBY. The load sends
 * the location and the since timestamp to the services layer, and the callback stores the list and
 * posts SHOW_NEARBY. Showing the results fills the ListView, centres the map on the user, and
 * starts a chain that adds one image marker per person in list order, plus a separate marker for
 * the user's own profile image.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dalviza.avalable.adapter.NearbyItemAdapter;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.NearbyItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyActivity extends MainMenuActivity {
    private static final String TAG = "NearbyActivity";

    GoogleMap map;

    Handler handler;

    final int LOAD_NEARBY = 101, SHOW_NEARBY = 102;
    private List<NearbyItem> nearbyItemList;

    ListView nearbyListLayout;

    /**
     * A Unix time in seconds, set at construction and again on every resume, then sent as the
     * since parameter.
     */
    private long since = System.currentTimeMillis() / 1000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainer(R.layout.menu_left, R.layout.nearby_page, R.id.buttonMenu);

        APP().getLocationServices().updateLocation();

        nearbyListLayout = (ListView) findViewById(R.id.nearbyListLayout);
        // getMap can return null, so showNearby checks the map before adding markers.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        // Created in onCreate on the main thread, so loadNearby and showNearby run on the UI
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_NEARBY:
                        loadNearby();
                        break;
                    case SHOW_NEARBY:
                        showNearby();
                        break;
                    default:
                        break;
                }
            }
        };
        // Turns off the side menu swipe on this screen, unlike the matches screen where it is
        // allowed on page 0.
        enableSwipeMenu = false;
        handler.sendEmptyMessage(LOAD_NEARBY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        since = System.currentTimeMillis() / 1000L;
    }

    private void loadNearby() {
        showLoading();
        ServicesCallback<List<NearbyItem>> callback = new ServicesCallback<List<NearbyItem>>(this) {
            @Override
            public void onComplete(List<NearbyItem> result) {
                nearbyItemList = result;
                handler.sendEmptyMessage(SHOW_NEARBY);
            }

            @Override
            public void onFail(String msg) {
                NearbyActivity.this.dismissLoading();
                // Failures are handed to the superclass onError after the spinner is removed.
                onError();
            }
        };

        // Without a last known location no request is sent, so neither callback runs and the
        // loading indicator is dismissed here.
        Location location = APP().getLocationServices().getLastKnownLocation();
        if (location != null) {
            Map<String, String> params = new HashMap<String, String>();
            // Every value is sent as a string, and the coordinates use Double's default decimal
            // text.
            params.put("since", "" + since);
            params.put("current_lat", "" + location.getLatitude());
            params.put("current_lon", "" + location.getLongitude());
            params.put("facebook_token", "");
            APP().getServices().nearby(params, callback);
        } else {
            dismissLoading();
        }
    }

    private void showNearby() {
        // An empty or missing list only removes the spinner, which leaves the list and map
        // untouched.
        if (nearbyItemList == null || nearbyItemList.isEmpty()) {
            dismissLoading();
        } else {
            NearbyItemAdapter adapter = new NearbyItemAdapter(this, APP(), nearbyItemList);
            nearbyListLayout.setAdapter(adapter);

            if (map != null) {

                final DisplayImageOptions options = DisplayImageHelper.getUserProfile(R.drawable.avatar_stripe_bg);
                Location location = APP().getLocationServices().getLastKnownLocation();
                // The camera uses the location read now, which may differ from the one sent with
                // the request. Zoom level 15 shows street-level detail.
                final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                // The dimension is returned in pixels and truncated to int for both the view size
                // and the marker bitmap width.
                final int markerSize = (int) getResources().getDimension(R.dimen.avatar_size);

                // This ImageView is never attached to a layout; it only receives the loaded image
                // so its bitmap can be read back for a marker.
                final ImageView fakeImage = new ImageView(this);
                fakeImage.setDrawingCacheEnabled(true);
                fakeImage.setLayoutParams(new ViewGroup.LayoutParams(markerSize, markerSize));

                // Index 0 exists because the list was checked as non-empty above.
                addNearBy(0, markerSize, options);

                // marker for the user's own position
                final ImageLoadingListener listener = new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Log.i(TAG, "onLoadingStarted");
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.i(TAG, "onLoadingFailed");
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        try {
                            Log.i(TAG, "onLoadingComplete");
                            // The bitmap comes from the ImageView's drawable rather than from
                            // loadedImage, so any transformation applied by the display options is
                            // included. It is rescaled to the marker size if its width differs.
                            Bitmap tmp = ((BitmapDrawable) fakeImage.getDrawable()).getBitmap();
                            if (tmp.getWidth() != markerSize) {
                                tmp = ImageUtils.scaleImage(tmp, markerSize);
                            }
                            MarkerOptions marker = new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(tmp));
                            // Unlike the other markers, this one has no title and uses the default
                            // anchor.
                            map.addMarker(marker);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.i(TAG, "onLoadingCancelled");
                    }
                };

                UserProfile userProfile = APP().getMyProfile();
                imageLoader.displayImage(userProfile.getProfileImageUrl(), fakeImage, options, listener);
            }

            // Dismissed right after the image loads start, so markers can appear after the spinner
            // is gone.
            dismissLoading();
        }
    }

    // Loads the markers one after another, each starting the next when its image has loaded,
    // failed or been cancelled.
    private void addNearBy(final int i, final int markerSize, final DisplayImageOptions options) {
        // Recursion depth grows by one per list item, but each step starts from an image loader
        // callback rather than a direct call.
        Log.i(TAG, "add addNearBy = "+ i);
        final NearbyItem item = nearbyItemList.get(i);
        // A fresh target view is used for each person, so concurrent loads cannot overwrite each
        // other's drawable.
        final ImageView fakeImage = new ImageView(this);
        fakeImage.setDrawingCacheEnabled(true);
        fakeImage.setLayoutParams(new ViewGroup.LayoutParams(markerSize, markerSize));
        ImageLoadingListener nListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) { }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // No marker for this one; the chain goes on to the next.
                addNext();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    Log.i(TAG, "onLoadingComplete");
                    Bitmap tmp = ((BitmapDrawable) fakeImage.getDrawable()).getBitmap();
                    if (tmp.getWidth() != markerSize) {
                        tmp = ImageUtils.scaleImage(tmp, markerSize);
                    }
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(item.getLatitude(), item.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromBitmap(tmp))
                            .title(item.getName())
                            .anchor(1.5f, 1);
                    map.addMarker(markerOptions);
                } catch (Exception e) {
                }
                addNext();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                addNext();
            }

            private void addNext() {
                // The chain stops after the last index. With 3 items, i = 2 fails 2 < 2, so no
                // further call is made.
                if (i < nearbyItemList.size() - 1) {
                    addNearBy(i + 1, markerSize, options);
                }
            }
        };

        imageLoader.displayImage(item.getUserProfileImageUrl(), fakeImage, options, nListener);
    }

    public static Bitmap createDrawableFromView(Activity context, View view) {
        // The bitmap is a square of this dimension in pixels.
        int w = (int) context.getResources().getDimension(R.dimen.neay_by_area);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(w,
                w));
        // The view is measured and laid out at the full display size, but only the top-left w by w
        // area ends up in the bitmap.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onPause() {
        // checkFinish runs before the superclass pause.
        checkFinish();
        super.onPause();
    }

    @Override
    protected String trackerCategory() {
        return "Nearby";
    }

}
