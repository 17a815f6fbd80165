// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
