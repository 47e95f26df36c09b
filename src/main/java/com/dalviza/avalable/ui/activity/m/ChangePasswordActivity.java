/*
 * Lets the user type a new password and sends it to the services layer. A loading indicator is
 * shown when the request starts, and a ServicesCallback receives the service's reply. A non-empty
 * reply is shown in an alert, and tapping it leaves the screen; an empty reply leaves at once.
 * Both reply paths hide the loading indicator before going back.
 */
package com.dalviza.avalable.ui.activity.m;

import android.os.Bundle;
import android.view.View;

import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.EditTextPlus;

public class ChangePasswordActivity extends BaseActivity {
    /* Start override */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_change_password);

        textPassword = (EditTextPlus) findViewById(R.id.textPassword);
    }
    EditTextPlus textPassword;

    /* Start handle button click event */
    private void submitChangePassword() {
        String password = textPassword.getText().toString();

        // An empty password does nothing: no request is sent, no loading indicator appears and the
        // user gets no message.
        if (!empty(password)) {
            ServicesCallback<String> callback = new ServicesCallback<String>(this) {

                @Override
                public void onComplete(String t) {
                    // t is the message returned by the service. When it is empty the screen closes
                    // without an alert; otherwise closing waits until the user taps the alert.
                    if (!empty(t)) {
                        alert(t, new OnClickCallback() {

                            @Override
                            public void onClick() {
                                backPage();
                            }
                        });
                    } else {
                        backPage();
                    }
                }

                // Posts to the UI thread, so hiding the loading view and navigating back both run
                // there, whichever thread delivers onComplete.
                private void backPage() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoading();
                            APP().back(ChangePasswordActivity.this);
                        }
                    });
                }
            };
            // The loading indicator is shown before the request starts and is hidden only in
            // backPage.
            showLoading();
            getServices().changePassword(password, callback);
        }
    }

    @Override
    protected void onPause() {
        checkFinish();
        super.onPause();
    }

    @Override
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSubmit:
                submitChangePassword();
                break;
            case R.id.buttonBack:
                APP().back(this);
                break;
            default:
                break;
        }
    }
    /* End handle button click event */

    @Override
    protected String trackerCategory() {
        return "Change password";
    }
    /* End override */
}
