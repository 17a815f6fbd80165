// Stand-in for the Helpshift SDK 7.x (com.helpshift.exceptions): only the members this project calls.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
