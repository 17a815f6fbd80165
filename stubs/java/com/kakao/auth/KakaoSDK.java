// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.auth;

public final class KakaoSDK {
    private static volatile KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
