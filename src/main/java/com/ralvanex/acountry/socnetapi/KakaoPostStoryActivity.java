/*
 * Posts a link story to KakaoStory as soon as the screen is created. It uses a message, link and
 * listener that callers stage beforehand through the static setters. Every response path of the
 * story callback leads into onPostEnded, which reports success or failure to the listener and
 * finishes the screen. A back press instead reports failure at once. The postInProcess flag blocks
 * a second request while one is pending.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.ralvanex.acountry.Logger;

public class KakaoPostStoryActivity extends Activity {
    static final String TAG = "[KakaoPostStoryActivity]";
    /**
     * Static, so these must be set before the activity is launched and are shared by every
     * instance; they are not cleared after a post, so a later post reuses them unless the setters
     * are called again.
     */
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
        // A back press while the request is still pending reports an error right away; when the
        // answer arrives later, onPostEnded sees the screen finishing and stays silent.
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
        postStory();
    }

    /** Posts the staged message with its link as a Kakao story; the answer gives the one result. */
    public void postStory() {
        // postStory is public, so this flag keeps a repeated call from sending a second request
        // before the first one answers.
        if (postInProcess)
            return;
        postInProcess = true;

        KakaoStoryService.getInstance().requestPostLink(new StoryResponseCallback<MyStoryInfo>() {
            @Override
            public void onNotKakaoStoryUser() {
                Logger.error(TAG + " postStory error onNotKakaoStoryUser");
                onPostEnded(false);
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.error(TAG + " postStory error onFailure: " + errorResult);
                onPostEnded(false);
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Logger.error(TAG + " postStory error onSessionClosed: " + errorResult);
                onPostEnded(false);
            }

            @Override
            public void onNotSignedUp() {
                Logger.error(TAG + " postStory error onNotSignedUp");
                onPostEnded(false);
            }

            @Override
            public void onSuccess(MyStoryInfo myStoryInfo) {
                Logger.info(TAG + " postStory complete: " + myStoryInfo);
                onPostEnded(true);
            }
        }, mLink, mLastMessage);
    }

    private void onPostEnded(boolean posted) {
        postInProcess = false;
        // A back press has already reported onError and finished the screen.
        if (isFinishing())
            return;
        if (mListener != null) {
            if (posted)
                mListener.onComplete();
            else
                mListener.onError();
        }
        finish();
    }


}
