// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.kakaotalk.response;

import java.util.List;

public class MessageSendResponse {
    private final List<String> successfulReceiverUuids;

    public MessageSendResponse(List<String> successfulReceiverUuids) {
        this.successfulReceiverUuids = successfulReceiverUuids;
    }

    @Override
    public String toString() {
        return "MessageSendResponse{successfulReceiverUuids=" + successfulReceiverUuids + "}";
    }
}
