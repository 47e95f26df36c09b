/*
 * Shows the released-version screen. Its button opens this app's store page, falls back to a
 * download link in the browser if that cannot be started, and then closes the screen.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalviza.avalable.ui.activity.R;

public class ReleasedNewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.released_version);
    }

    public void onButtonClick(View v) {
        try {
            // The market URI uses this app's own package name, so it points to the installed app's
            // listing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent rate = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(rate);
        } catch (Exception e) {
            // Any failure to start the market intent, such as no app handling that scheme, opens
            // the download link from the string resources instead.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.AVALABLE_DOWNLOAD)));
            startActivity(browserIntent);
        }

        // The screen finishes whichever intent was started.
        finish();
    }
}
