// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR;

    public boolean isRightClick() { return this == RIGHT_CLICK_AIR; }
}
