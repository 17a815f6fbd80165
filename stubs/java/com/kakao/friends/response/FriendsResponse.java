// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.friends.response;

import com.kakao.friends.response.model.FriendInfo;

import java.util.List;

public class FriendsResponse {
    private final List<FriendInfo> friendInfoList;

    public FriendsResponse(List<FriendInfo> friendInfoList) {
        this.friendInfoList = friendInfoList;
    }

    public List<FriendInfo> getFriendInfoList() {
        return friendInfoList;
    }

    @Override
    public String toString() {
        return "FriendsResponse{friends=" + friendInfoList + "}";
    }
}
