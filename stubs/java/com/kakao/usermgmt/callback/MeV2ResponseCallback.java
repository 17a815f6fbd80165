// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback extends ApiResponseCallback<MeV2Response> {
    @Override
    public void onNotSignedUp() {
        onFailure(new ErrorResult(-101, "not signed up"));
    }
}
