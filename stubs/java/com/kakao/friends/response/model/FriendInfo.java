// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.friends.response.model;

public class FriendInfo {
    private final long id;
    private final long serviceUserId;
    private final String uuid;
    private final String nickname;
    private final String thumbnailImage;
    private final boolean appRegistered;
    private final boolean allowedMsg;

    public FriendInfo(long id, long serviceUserId, String uuid, String nickname, String thumbnailImage, boolean appRegistered, boolean allowedMsg) {
        this.id = id;
        this.serviceUserId = serviceUserId;
        this.uuid = uuid;
        this.nickname = nickname;
        this.thumbnailImage = thumbnailImage;
        this.appRegistered = appRegistered;
        this.allowedMsg = allowedMsg;
    }

    public long getId() {
        return id;
    }

    public long getServiceUserId() {
        return serviceUserId;
    }

    public String getUUID() {
        return uuid;
    }

    /** The id messages are addressed to. */
    public String getTargetId() {
        return uuid;
    }

    public String getType() {
        return "KAKAO_TALK";
    }

    public String getProfileNickname() {
        return nickname;
    }

    public String getProfileThumbnailImage() {
        return thumbnailImage;
    }

    public boolean isAppRegistered() {
        return appRegistered;
    }

    public boolean isAllowedMsg() {
        return allowedMsg;
    }

    @Override
    public String toString() {
        return "FriendInfo{id=" + id + ", nickname=" + nickname + ", appRegistered=" + appRegistered + "}";
    }
}
