// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.usermgmt.response.model;

import org.json.JSONObject;

public class UserAccount {
    private final JSONObject response;
    private final Profile profile;

    public UserAccount(JSONObject response, Profile profile) {
        this.response = response;
        this.profile = profile;
    }

    public JSONObject getResponse() {
        return response;
    }

    public Profile getProfile() {
        return profile;
    }
}
