/*
 * Lists visitors fetched from the service once on creation, and opens a visitor's profile when a
 * row is tapped. Without the stored "coin_is_subscription" flag, only the first LIMIT_VISITORS
 * entries reach the adapter. When the total is larger, a banner shows how many more there are, and
 * tapping it opens the shop dialog. The full list stays in mVisitors, so that count uses the
 * total.
 */
package com.dalviza.avalable.ui.activity.n;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.avalable.adapter.VisitorsAdapter;
import com.dalviza.avalable.model.Visitor;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.VisitorsUtils;

import java.util.ArrayList;
import java.util.List;

public class VisitorsActivity extends MainMenuActivity implements AdapterView.OnItemClickListener{

    /**
     * The number of rows shown without a subscription, and also the total above which the banner
     * appears.
     */
    private static final int LIMIT_VISITORS = 2;
    private ListView mVisitorsListView;

    private List<Visitor> mVisitors;
    private ArrayList<Visitor> mVisitorsLimited;
    private VisitorsAdapter visitorsAdapter;

    private FrameLayout mUnsubscriberFrameLayout;
    private TextView mAnonymousTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainer(R.layout.menu_left,
                R.layout.visitors_layout,
                R.id.buttonMenu);

        // init variables, buttons, events ...
        mVisitorsListView = (ListView) findViewById(R.id.visitorsListView);
        mVisitorsListView.setOnItemClickListener(this);

        initUnsubscriberLayout();
        //Load
        loadVisitors();
    }

    private void initUnsubscriberLayout() {
        mUnsubscriberFrameLayout = (FrameLayout) findViewById(R.id.unSubscriberFrameLayout);
        mAnonymousTextView = (TextView) findViewById(R.id.unSubscriberDetailTextView);
        mUnsubscriberFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show dialog to shop
                VisitorsUtils.showDialogToShop(VisitorsActivity.this, APP());
            }
        });
    }

    // load visitor from server
    private void loadVisitors(){
        showLoading();
        // Reset so that it holds only the result of this request.
        mVisitors = null;
        ServicesCallback<List<Visitor>> callback = new ServicesCallback<List<Visitor>>(this){

            @Override
            public void onFail(String msg) {
                dismissLoading();
                // A failure hides the spinner, then goes through the callback's own onError.
                onError();
            }

            @Override
            public void onComplete(List<Visitor> visitors) {
                dismissLoading();
                mVisitors = visitors;
                // without a subscription only the first visitors are shown
                if (!APP().getDBBoolean("coin_is_subscription")) {
                    // Example: with 5 visitors the loop adds two and stops, so the adapter gets 2
                    // rows.
                    mVisitorsLimited = new ArrayList<Visitor>();
                    for (Visitor visitor : mVisitors) {
                        mVisitorsLimited.add(visitor);
                        if (mVisitorsLimited.size() >= LIMIT_VISITORS) {
                            break;
                        }
                    }
                    visitorsAdapter = new VisitorsAdapter(VisitorsActivity.this, APP(), mVisitorsLimited);
                } else {
                    visitorsAdapter = new VisitorsAdapter(VisitorsActivity.this, APP(), mVisitors);
                }
                // The adapter is built inside the callback but attached on the UI thread, where
                // ListView changes must happen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVisitorsListView.setAdapter(visitorsAdapter);
                        if (mVisitors.size() > LIMIT_VISITORS) {
                            mUnsubscriberFrameLayout.setVisibility(View.VISIBLE);
                            // The ANONYMOUS format gets the count beyond the limit; for example, 5
                            // visitors give 3.
                            String anonymousText = String.format(getResources().getString(R.string.ANONYMOUS), mVisitors.size() - LIMIT_VISITORS);
                            mAnonymousTextView.setText(anonymousText);
                        }
                    }
                });
            }
        };
        APP().getServices().getVisitors(callback);
    }

    @Override
    protected String trackerCategory() {
        return "Visitors";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the adapter, so a position indexes only the rows actually shown,
        // limited or not.
        Visitor visitor = (Visitor) adapterView.getItemAtPosition(position);
        Intent intent = new Intent(this, ViewProfileActivity.class);
        intent.putExtra("user_id", visitor.getUserId());
        APP().nextNotFinish(this, intent);
    }
}
