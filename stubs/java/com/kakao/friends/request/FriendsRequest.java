// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.friends.request;

public class FriendsRequest {
    public enum FriendType { KAKAO_TALK }

    public enum FriendFilter { INVITABLE, REGISTERED }

    public enum FriendOrder { NICKNAME }
}
