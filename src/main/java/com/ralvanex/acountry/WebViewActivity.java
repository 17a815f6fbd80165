/*
 * Shows the HTML string passed in the intent's "data" extra in a WebView, in sensor-driven
 * landscape. The layout and view IDs are looked up by name at run time. Tapping the header's left
 * group closes the activity.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class WebViewActivity extends Activity {

    public static final String DATA_ID = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API level 9, so older devices keep
        // the default orientation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(getID("help_dialog_layout", "layout"));

        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra(DATA_ID);
            if (data != null) {
                WebView wv = (WebView) findViewById(getID("help_dlg_web_view", "id"));
                // JavaScript is enabled before the data loads, so scripts in the passed HTML run.
                wv.getSettings().setJavaScriptEnabled(true);
                wv.loadData(data, "text/html", null);
                Logger.info("[WebViewActivity] set activity data: " + data);
            } else {
                Logger.error("[WebViewActivity] help ulr is null");
            }
        }

        // The null check also covers a missing resource name, because getID then returns 0 and
        // findViewById(0) finds no view.
        RelativeLayout header_left_group_layout = (RelativeLayout) findViewById(getID("header_left_group", "id"));
        if (header_left_group_layout == null) {
            Logger.error("[HelpActivity] can't get header_right_group");
        } else {
            Logger.info("[HelpActivity] header_left_group_layout != null");
            header_left_group_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("[HelpActivity] header_left_group onClick");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Resolves a resource name of the given type, such as "layout" or "id", in the app's own
     * package. getIdentifier returns 0 when no resource matches.
     */
    private int getID(String idString, String type) {
        Resources resources = getResources();
        Context appContext = getApplicationContext();
        return resources.getIdentifier(idString, type, appContext.getPackageName());
    }
}
