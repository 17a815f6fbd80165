// Stand-in for the Helpshift SDK 7.x (com.helpshift): only the members this project calls.
package com.helpshift;

public class HelpshiftUser {
    private final String identifier;
    private final String email;

    HelpshiftUser(String identifier, String email) {
        this.identifier = identifier;
        this.email = email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEmail() {
        return email;
    }
}
