/*
 * Shows an image in a cropping view, lets the user rotate it, and saves the crop as a JPEG in the
 * app cache, returning its file URI to the caller as the activity result. The image comes from the
 * intent data URI or, failing that, an image_path extra. The crop frame's ratio comes from the
 * ratio_w and ratio_h extras. onCreate loads the bitmap, scales it to the screen width and creates
 * the Handler that rotate() later uses.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImageActivity extends BaseActivity {
    /* Start declaration */
    CropImageView mImageView;
    final int PICK_FROM_CAMERA = 100;
    final int PICK_FROM_FILE = 101;
    final int CROP_FROM_CAMERA = 102;
    private static final String TAG = "CorpImageActivity";
    Uri mImageUri;
    private Toast mCurrentToast;
    /**
     * Requested crop ratio, read from the ratio_w and ratio_h extras; each is 0 when its extra is
     * missing.
     */
    float ratioW, ratioH;
    /* End declaration */

    /* Start override */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_crop_photo);

        ratioW = getIntent().getFloatExtra("ratio_w", 0);
        ratioH = getIntent().getFloatExtra("ratio_h", 0);
        mImageUri = getIntent().getData();
        if (mImageUri == null) {
            String img_path = getIntent().getStringExtra("image_path");
            mImageUri = Utils.toFilePathToUri(img_path);
        }

        if (mImageUri == null) {
            APP().back(this);
        }

        thumb = ImageUtils.fileToBitmap(this, mImageUri);
        Log.i(TAG, "thumb = " + thumb);
        Log.i(TAG, "w = " + ratioW + ", h = " + ratioH);
        mImageView = (CropImageView) findViewById(R.id.cropPhotoView);

        // Both values must be greater than 1 to be used, and they are truncated to int, so 16.9
        // and 9.5 give 16:9. Anything else, such as missing extras (0), falls back to a fixed
        // 100:100 square.
        if(ratioW > 1 && ratioH > 1){
            mImageView.setFixedAspectRatio(true);
            mImageView.setAspectRatio((int) ratioW, (int) ratioH);
        }else {
            mImageView.setAspectRatio(100, 100);
            mImageView.setFixedAspectRatio(true);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        Log.i(TAG, "widthPixels = " + widthPixels + ", heightPixels = " + heightPixels);

        // Scales the bitmap to the display width so it fits the screen horizontally.
        thumb = ImageUtils.scaleWidthImage(thumb, widthPixels);
        mImageView.setImageBitmap(thumb);

        handler = new Handler();
    }
    /* End override */

    /* Start handle button click event */
    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRotate:
                rotate();
                break;
            case R.id.buttonCancel:
                APP().back(this);
                break;
            case R.id.buttonSave:
                cropImage();
                break;
            default:
                break;
        }
    }

    private void cropImage() {
        try {
            // The timestamp suffix gives each save its own file name in the cache directory.
            // mImageUri is repointed at this file and becomes the result data.
            File tempFile = new File(FileCache.getCachePath(this), "temp" + System.currentTimeMillis());
            mImageUri = Uri.parse("file://" + tempFile.getPath());
            OutputStream os = new FileOutputStream(tempFile);
            // The cropped bitmap is written as JPEG at quality 95, and the stream is closed before
            // the URI is handed back with RESULT_OK.
            mImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.flush();
            os.close();
            Log.i(TAG, "cropPhoto = " + mImageUri.getPath());
            Intent intent = new Intent();
            intent.setData(mImageUri);
            setResult(RESULT_OK, intent);
            APP().back(this);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    Bitmap thumb;
    int widthPixels, heightPixels;
    Handler handler;

    private void rotate() {

        if (mImageView != null) {
            mImageView.rotateImage(90);
            // The rotated bitmap is read back from the view's drawable, so any later scaling works
            // on the rotated image.
            thumb = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
            // Rescaling and resetting the aspect ratio happen only when both stored screen
            // dimensions are greater than 1; otherwise the rotated bitmap is simply set back on
            // the view.
            if (widthPixels > 1 && heightPixels > 1) {
                thumb = ImageUtils.scaleWidthImage(thumb, widthPixels);
                mImageView.setImageBitmap(thumb);
                // The aspect reset runs 100 ms later on the Handler created in onCreate, after the
                // new bitmap has been set.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mImageView.setAspectRatio(widthPixels, heightPixels);
                    }
                }, 100);
            } else {
                mImageView.setImageBitmap(thumb);
            }
        }
    }

    /* End handle button click event */

    @Override
    protected String trackerCategory() {
        return "Crop image";
    }
}
