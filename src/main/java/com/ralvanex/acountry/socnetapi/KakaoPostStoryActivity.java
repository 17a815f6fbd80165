package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * Story data and the listener live in static fields. They must be set before the activity starts,
 * and every instance shares them.
 */
public class KakaoPostStoryActivity extends Activity {
    static final String TAG = "[KakaoPostStoryActivity]";
    static String mLastMessage = "";
    static String mLink = "";
    private AlertDialog dialog;
    private Boolean postInProcess;
    static PostStoryListener mListener;

    public interface  PostStoryListener {
        void onComplete();
        void onError();
    }

    @Override
    public void onBackPressed() {
        // A back press reports onError to the listener before the default handling finishes the
        // activity.
        if(mListener != null) {
            mListener.onError();
        }
        super.onBackPressed();
    }
    public KakaoPostStoryActivity() {
        super();
        postInProcess = false;
    }

    public static void SetLastMessage(String message)
    {
        mLastMessage = message;
    }

    public static void SetLink(String link)
    {
        mLink = link;
    }

    public static void SetListener(PostStoryListener listener)
    {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void postStory() {
    }


}
