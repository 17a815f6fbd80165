// Stand-in for the SmartFox 2X client API (sfs2x.client.entities.variables): only the members this project calls.
package sfs2x.client.entities.variables;

public class RoomVariable {
    private final String value;

    public RoomVariable(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
