// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook.share.model;

/**
 * Immutable request content made by Builder; the Filters enum in this stub has only APP_USERS,
 * while the SDK's also has APP_NON_USERS.
 */
public final class GameRequestContent {
    public enum Filters { APP_USERS }

    private final String message;
    private final String to;
    private final String data;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        to = builder.to;
        data = builder.data;
        filters = builder.filters;
    }

    public String getMessage() {
        return message;
    }

    public String getTo() {
        return to;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private String message;
        private String to;
        private String data;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
