// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables): only the members this project calls.
package sfs2x.client.entities.variables;

public class BuddyVariable {
    private final String name;
    private final Object value;

    public BuddyVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
