// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

import org.json.JSONObject;

public class MeV2Response {
    private final long id;
    private final String nickname;
    private final String thumbnailImagePath;
    private final UserAccount kakaoAccount;
    private final JSONObject forPartners;

    public MeV2Response(long id, String nickname, String thumbnailImagePath, UserAccount kakaoAccount, JSONObject forPartners) {
        this.id = id;
        this.nickname = nickname;
        this.thumbnailImagePath = thumbnailImagePath;
        this.kakaoAccount = kakaoAccount;
        this.forPartners = forPartners;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    public UserAccount getKakaoAccount() {
        return kakaoAccount;
    }

    public JSONObject forPartners() {
        return forPartners;
    }

    @Override
    public String toString() {
        return "MeV2Response{id=" + id + ", nickname=" + nickname + ", forPartners=" + forPartners + "}";
    }
}
