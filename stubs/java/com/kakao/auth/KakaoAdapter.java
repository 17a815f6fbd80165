// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
