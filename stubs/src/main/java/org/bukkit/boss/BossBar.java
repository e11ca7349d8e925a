// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.boss;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.entity.Player;

public final class BossBar {
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        // A real server refuses a value outside 0..1 in the same way.
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void addPlayer(Player player) { players.add(player); }

    public void removeAll() { players.clear(); }

    /**
     * Bukkit's getPlayers returns a List; this stub gives an unmodifiable Set.
     */
    public Set<Player> getPlayers() { return Set.copyOf(players); }
}
