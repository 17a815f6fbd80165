// Stand-in for the Helpshift SDK 7.x (com.helpshift.support): only the members this project calls.
package com.helpshift.support;

public class ApiConfig {
    Metadata metadata;
    boolean showSearchOnNewConversation;

    public static class Builder {
        private final ApiConfig config = new ApiConfig();

        public Builder setCustomMetadata(Metadata metadata) {
            config.metadata = metadata;
            return this;
        }

        public Builder setShowSearchOnNewConversation(boolean show) {
            config.showSearchOnNewConversation = show;
            return this;
        }

        public ApiConfig build() {
            return config;
        }
    }
}
