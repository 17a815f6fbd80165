// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.kakaostory;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.network.LocalServer;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoStoryService {
    private static final KakaoStoryService instance = new KakaoStoryService();

    public static KakaoStoryService getInstance() {
        return instance;
    }

    /** Posts a story of the text with the link to the local user's KakaoStory, on the main thread. */
    public void requestPostLink(final StoryResponseCallback<MyStoryInfo> callback, final String linkUrl, final String content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onDidStart();
            if (!Session.getCurrentSession().isOpened()) {
                callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                callback.onDidEnd();
                return;
            }
            String id = LocalServer.USER_ID + "." + (LocalServer.stories().size() + 1);
            try {
                LocalServer.stories().add(new JSONObject().put("id", id).put("content", content).put("link", linkUrl));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onSuccess(new MyStoryInfo(id));
            callback.onDidEnd();
        });
    }
}
