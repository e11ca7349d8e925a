// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.boss;

public enum BarColor { PURPLE }
