// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
