// Stand-in for the Helpshift SDK 7.x (com.helpshift.delegate): only the members this project calls.
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
}
