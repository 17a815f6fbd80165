// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.kakaostory.callback;

import com.kakao.auth.ApiResponseCallback;

public abstract class StoryResponseCallback<T> extends ApiResponseCallback<T> {
    public abstract void onNotKakaoStoryUser();
}
