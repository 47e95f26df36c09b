/*
 * Lets the user pick images from the media store, grouped into albums by folder name, and returns
 * them as file paths, or takes a new photo with the system camera and returns its uri.
 * getGalleryPhotos builds albumList once at startup. Tapping an album reaches showPhoto through
 * the handler, which hides the album layout and fills the photo grid. The intent action selects
 * the mode: single pick returns one path string at once, and multiple pick returns a path array
 * when OK is pressed. Any image larger than 640 pixels on a side is scaled, saved as JPEG in the
 * file cache, and returned under its new path instead.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalviza.avalable.adapter.PhotoGalleryAdapter;
import com.dalviza.avalable.adapter.PhotoGalleryAlbumAdapter;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.model.PhotoGalleryAlbumItem;
import com.dalviza.avalable.model.PhotoGalleryItem;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoGalleryActivity extends BaseActivity {
    /**
     * Result extra key: single pick stores one String under it, multiple pick a String array.
     * TakePhotoActivity reads it with getStringExtra.
     */
    public static final String IMAGE_PART = "IMAGE_PART";
    /**
     * Bundle key under which takePhotoUri survives recreation.
     */
    public static final String IMAGE_URI = "IMAGE_URI";
    
    /**
     * Handler message that opens an album; its data bundle carries the album's albumList position
     * under "index".
     */
    public static final int SHOW_PHOTO = 1;
    /**
     * Serves as both a handler message that starts the camera and the request code checked in
     * onActivityResult.
     */
    final int TAKE_PHOTO =2;
    
    Button btnGalleryOk;
    LinearLayout albumLayout;
    LinearLayout photoLayout;
    
    
    
    GridView gridGallery;
    PhotoGalleryAdapter photoAdapter;
    Handler handler;
    PhotoGalleryAlbumAdapter albumAdapter;
    
    ListView albumListView;
    List<PhotoGalleryAlbumItem> albumList;
    Uri takePhotoUri;
    /**
     * Only "ACTION_MULTIPLE_PICK" turns on multiple selection; any other action, including null,
     * gives single pick.
     */
    String action; 
    /**
     * Screen height in pixels. slideDown moves the album layout down by this distance.
     */
    int screenHeight;
    /**
     * The saved camera uri is restored before init, so a camera result that arrives after
     * recreation can still be returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gallery_album);
        albumListView = (ListView) findViewById(R.id.albumListView);
        albumLayout = (LinearLayout) findViewById(R.id.albumLayout);
        photoLayout = (LinearLayout) findViewById(R.id.photoLayout);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        action = getIntent().getAction();
        if (savedInstanceState != null) {
            takePhotoUri = savedInstanceState.getParcelable(IMAGE_URI);
        }
        init();
    }

    /** Keeps the camera app's output uri when the system recreates this screen meanwhile. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(IMAGE_URI, takePhotoUri);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the image loader's memory cache, which both adapters were given.
        imageLoader.clearMemoryCache();
    }
    
    /**
     * The handler must exist before the album adapter is built, because that adapter receives it.
     */
    private void init(){
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case SHOW_PHOTO:
                    showPhoto(msg.getData().getInt("index"));
                    break;
                case TAKE_PHOTO:
                    takePhoto();
                    break;     
                }
            }
        };

        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);
        albumAdapter = new PhotoGalleryAlbumAdapter(this, imageLoader,handler);
        photoAdapter = new PhotoGalleryAdapter(this, imageLoader);
        // Calling equals on the literal keeps a null action from throwing.
        if ("ACTION_MULTIPLE_PICK".equals(action)) {
            gridGallery.setOnItemClickListener(mItemMulClickListener);
            photoAdapter.setMultiplePick(true);
        } else {
            gridGallery.setOnItemClickListener(mItemSingleClickListener);
            photoAdapter.setMultiplePick(false);
        }
        gridGallery.setAdapter(photoAdapter);
        albumListView.setAdapter(albumAdapter);
        
        btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);
        btnGalleryOk.setOnClickListener(mOkClickListener);
        
        // The media store query runs synchronously on the UI thread during onCreate.
        albumList = getGalleryPhotos();
        albumAdapter.addAll(albumList);
    }
    
    /**
     * index must be a valid albumList position. The grid is cleared first, so the previous album's
     * photos don't show while the background task runs. Items are added back on the UI thread.
     */
    protected void showPhoto( final int index) {
            imageLoader.clearMemoryCache();
            slideDown(albumLayout);
            photoAdapter.clear();
            photoAdapter.notifyDataSetChanged();
            Runnable run = new Runnable() {
                public void run() {
                    // These are the album's own item objects, so clearing their flags also drops
                    // any earlier selection made in this album.
                    final List<PhotoGalleryItem> list = albumList.get(index).getPhotoGalleryList();
                    for(PhotoGalleryItem item : list){
                        item.setSelected(false);
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            photoAdapter.addAll(list);
                        }
                    });
                }
            };
            APP().runTask(run);
    }

    View.OnClickListener mOkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With nothing selected, an empty array is returned.
            ArrayList<PhotoGalleryItem> selected = photoAdapter.getSelected();
            String[] allPath = new String[selected.size()];
            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = selected.get(i).getSdcardPath();
            }
            if(allPath != null){
                // For each image: decode it; only if width or height exceeds 640, scale the width,
                // then recheck the height on the already scaled bitmap, save it as JPEG and use
                // the cache path. A 500x500 image keeps its original path. A 600x800 image skips
                // the width step and gets only the height step.
                final int maxSize = 640;
                String[] newPath = new String[allPath.length];
                File cache = FileCache.getCachePath(PhotoGalleryActivity.this);
                for (int i = 0; i < newPath.length; i++) {
                    String path = allPath[i];
                    Bitmap tmp = ImageUtils.getBitmap(PhotoGalleryActivity.this, Utils.toFilePathToUri(path));
                    if(tmp.getWidth() > maxSize || tmp.getHeight() > maxSize){
                        if (tmp.getWidth() > maxSize) {
                            tmp = ImageUtils.scaleWidthImage(tmp, maxSize);
                        }
                        if (tmp.getHeight() > maxSize) {
                            tmp = ImageUtils.scaleHeightImage(tmp, maxSize);
                        }
                        // The cache file is named "temp" plus the current millis, with no
                        // extension.
                        File f = new File(cache, "temp" + System.currentTimeMillis());
                        FileCache.saveToFile(tmp, f, Bitmap.CompressFormat.JPEG);
                        path = f.getPath();
                    }
                    newPath[i] = path;
                }
                allPath = newPath;
            }
            Intent data = new Intent().putExtra(IMAGE_PART, allPath);
            setResult(RESULT_OK, data);
            APP().back(PhotoGalleryActivity.this);
        }
    };

    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            photoAdapter.changeSelection(v, position);
        }
    };
    /**
     * Returns a single path string rather than an array. An empty path is returned unchanged,
     * without decoding.
     */
    AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            PhotoGalleryItem item = photoAdapter.getItem(position);
            String path = item.getSdcardPath();
            if(!empty(path)){
                int maxSize = 640;
                File cache = FileCache.getCachePath(PhotoGalleryActivity.this);
                Bitmap tmp = ImageUtils.getBitmap(PhotoGalleryActivity.this, Utils.toFilePathToUri(path));
                if(tmp.getWidth() > maxSize || tmp.getHeight() > maxSize){
                    if (tmp.getWidth() > maxSize) {
                        tmp = ImageUtils.scaleWidthImage(tmp, maxSize);
                    }
                    if (tmp.getHeight() > maxSize) {
                        tmp = ImageUtils.scaleHeightImage(tmp, maxSize);
                    }
                    File f = new File(cache, "temp" + System.currentTimeMillis());
                    FileCache.saveToFile(tmp, f, Bitmap.CompressFormat.JPEG);
                    path = f.getPath();
                }
            }
            Intent data = new Intent().putExtra(IMAGE_PART, path);
            setResult(RESULT_OK, data);
            APP().back(PhotoGalleryActivity.this);
        }
    };

    /**
     * Groups every external image by the second-to-last path segment. For example,
     * "/sdcard/DCIM/Camera/a.jpg" splits into [..., "Camera", "a.jpg"] and lands in album
     * "Camera", so same-named folders under different parents share one album. Photos keep the
     * query's ascending _ID order; album order is the HashMap's iteration order, reversed. An
     * exception is logged, and the albums found so far are returned.
     */
    private List<PhotoGalleryAlbumItem> getGalleryPhotos() {
        Map<String, PhotoGalleryAlbumItem> tmp = new HashMap<String, PhotoGalleryAlbumItem>();
        try {
            final String[] columns = { MediaStore.Images.Media.DATA, BaseColumns._ID };
            final String orderBy = BaseColumns._ID;
            Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
            if (imagecursor != null && imagecursor.getCount() > 0) {
                while (imagecursor.moveToNext()) {
                    int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path = imagecursor.getString(dataColumnIndex);
                    String[] p = path.split("/");
                    // A path containing no "/" splits into one element and is skipped.
                    if (p.length >= 2) {
                        String albumName = p[p.length - 2];
                        PhotoGalleryAlbumItem album;
                        if (tmp.containsKey(albumName)) {
                            album = tmp.get(albumName);
                        } else {
                            album = new PhotoGalleryAlbumItem();
                            album.setPhotoGalleryList(new ArrayList<PhotoGalleryItem>());
                            album.setAlbumName(albumName);
                            tmp.put(albumName, album);
                        }
                        PhotoGalleryItem item = new PhotoGalleryItem();
                        item.setSdcardPath(path);
                        album.getPhotoGalleryList().add(item);
                    }
                }
            }
            if (imagecursor != null) {
                imagecursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("TestApp", "albumList1 = " + tmp.size());
        List<PhotoGalleryAlbumItem> albumList = new ArrayList<PhotoGalleryAlbumItem>();
        albumList.addAll(tmp.values());
        Collections.reverse(albumList);
        Log.i("TestApp", "albumList1 = " + albumList.size());
        return albumList;
    }
    
    /**
     * Moves the album list below the bottom edge to reveal the photo grid. Cancelling first stops
     * a running slide, so the two animations don't overlap.
     */
    public void slideDown(LinearLayout view) {
        view.animate().cancel();
        view.animate().translationY(screenHeight);
    }

    /**
     * Brings the album list back over the grid; the close button calls it.
     */
    public void slideToMain(View view) {
        view.animate().cancel();
        view.animate().translationY(0);
    }

    
    /**
     * The camera result goes back as the intent's data uri, not under IMAGE_PART.
     * TakePhotoActivity falls back to getData when the path extra is empty. A non-OK result leaves
     * this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case TAKE_PHOTO:
                Intent take = new Intent();
                take.setData(takePhotoUri);
                setResult(RESULT_OK, take);
                APP().back(this);
                break;
            }
        }
    }
    
    /**
     * The camera app writes to "share_photo<millis>.jpg" in the cache. The uri is kept in a field,
     * and in the saved state, so onActivityResult can return it.
     */
    private void takePhoto(){
        File temp = new File(FileCache.getCachePath(this), "share_photo" + System.currentTimeMillis() + ".jpg");
        takePhotoUri = Uri.fromFile(temp);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected String trackerCategory() {
        return "Image gallery";
    }

    /**
     * Cancel closes the screen without setting a result.
     */
    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
        case R.id.buttonCancel:
            APP().back(this);
            break;
        case R.id.buttonTakePhoto:
            takePhoto();
            break;
        case R.id.buttonClose:
            slideToMain(albumLayout);
            break;
        }
    }
}
