// Stand-in for Minecraft's Level: its side, its game time and the players in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class Level {
    public final boolean f_46443_;
    private final List<Player> players = new ArrayList<>();
    /**
     * Changes only through setGameTime and starts at zero, whereas Minecraft's game time advances
     * each tick.
     */
    private long gameTime;

    public Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public List<Player> m_6907_() {
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
