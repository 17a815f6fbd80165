// Stand-in for the Helpshift SDK 7.x (com.helpshift): only the members this project calls.
package com.helpshift;

/**
 * Builder fills one config object, starting with in-app notifications on and both icons 0, and
 * build returns that same object.
 */
public class InstallConfig {
    boolean enableInAppNotification = true;
    int notificationIcon;
    int largeNotificationIcon;

    public static class Builder {
        private final InstallConfig config = new InstallConfig();

        public Builder setEnableInAppNotification(boolean enable) {
            config.enableInAppNotification = enable;
            return this;
        }

        public Builder setNotificationIcon(int icon) {
            config.notificationIcon = icon;
            return this;
        }

        public Builder setLargeNotificationIcon(int icon) {
            config.largeNotificationIcon = icon;
            return this;
        }

        public InstallConfig build() {
            return config;
        }
    }
}
