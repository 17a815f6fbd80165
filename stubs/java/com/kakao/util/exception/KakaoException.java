// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    private final boolean canceledOperation;

    public KakaoException(String message, boolean canceledOperation) {
        super(message);
        this.canceledOperation = canceledOperation;
    }

    public boolean isCancledOperation() {
        return canceledOperation;
    }
}
