// Stand-in for the SmartFox 2X client API (sfs2x.client.entities): only the members this project calls.
package sfs2x.client.entities;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
