/*
 * Shows the avatar from APP().getMyProfile(), and the verify button opens VerifyPageActivity.
 * Whatever that screen returns, result code and data, is forwarded to this screen's caller and the
 * screen closes. The close button closes it without setting a result.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;

public class VerifyActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_profile);
        ImageView imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
        final DisplayImageOptions options = DisplayImageHelper.getUserProfile(R.drawable.avatar_stripe_bg);
        imageLoader.displayImage(APP().getMyProfile().getProfileImageUrl(), imageAvatar,options);
    }
    
    /**
     * Every request code is handled the same way, so any screen started from here for a result
     * also closes this one.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        APP().back(this);
    }
    
    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
        case R.id.buttonClose:
            APP().back(this);
            break;
        case R.id.buttonVerify:
            APP().nextForResult(this, new Intent(this, VerifyPageActivity.class), 1);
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
        return "Verify profile";
    }
    
    
}
