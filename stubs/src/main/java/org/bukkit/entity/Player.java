// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** A player of the stand-in server: an op has every permission, any other player none. */
public final class Player implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Server server;
    private final String name;
    private final boolean op;
    private boolean sneaking;
    private boolean online = true;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }

    /**
     * Always the offline-mode id derived from the name; an online-mode server uses the account's
     * id.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public boolean hasPermission(String permission) { return op; }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    public void sendActionBar(String message) { server.print("[" + name + " action bar] " + message); }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public PlayerInventory getInventory() { return inventory; }
}
