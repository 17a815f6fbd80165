// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.friends;

import com.kakao.friends.request.FriendsRequest;

/** Where the next page starts; FriendsService moves it on after each page. */
public class FriendContext {
    final FriendsRequest.FriendFilter filter;
    final boolean descending;
    final int limit;
    int offset;
    boolean hasNext = true;

    private FriendContext(FriendsRequest.FriendFilter filter, boolean descending, int offset, int limit) {
        this.filter = filter;
        this.descending = descending;
        this.offset = offset;
        this.limit = limit;
    }

    /** The only type and order are KakaoTalk friends by nickname; order is "asc" or "desc". */
    public static FriendContext createContext(FriendsRequest.FriendType type, FriendsRequest.FriendFilter filter, FriendsRequest.FriendOrder friendOrder,
                                              boolean secureResource, int offset, int limit, String order) {
        return new FriendContext(filter, "desc".equals(order), offset, limit);
    }

    public boolean hasNext() {
        return hasNext;
    }
}
