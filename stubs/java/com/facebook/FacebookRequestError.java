// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

public final class FacebookRequestError {
    public enum Category { LOGIN_RECOVERABLE, OTHER }

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Codes 102 and 190 (bad or expired token) are fixed by logging in again. */
    public Category getCategory() {
        return errorCode == 102 || errorCode == 190 ? Category.LOGIN_RECOVERABLE : Category.OTHER;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError errorCode:" + errorCode + " errorMessage:" + errorMessage + "}";
    }
}
