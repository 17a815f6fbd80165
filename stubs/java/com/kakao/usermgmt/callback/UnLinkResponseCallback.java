// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;

public abstract class UnLinkResponseCallback extends ApiResponseCallback<Long> {
}
