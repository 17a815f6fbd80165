// Stand-in for the SmartFox 2X client API (sfs2x.client.entities): only the members this project calls.
package sfs2x.client.entities;

import java.util.List;

import sfs2x.client.entities.variables.BuddyVariable;

public class Buddy {
    private final List<BuddyVariable> variables;

    public Buddy(List<BuddyVariable> variables) {
        this.variables = variables;
    }

    public List<BuddyVariable> getVariables() {
        return variables;
    }
}
