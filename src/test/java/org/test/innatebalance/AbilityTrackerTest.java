/*
 * Drives AbilityTracker through TestServer by setting a player's Cursed Fate variables and posting
 * ticks, then checks what it records. The checks cover the move learned into the config file, the
 * per-player list of recent moves, what logout clears, and how spent energy is rescaled. Each test
 * builds a TestServer, which deletes the config and loads it again. The tracker's memory is shared
 * across tests, so each test uses players with fresh random ids.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.mcreator.cursedfate.network.CursedFateModVariables;
import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;
import org.test.innatebalance.events.AbilityTracker.RecentMoveUsage;

class AbilityTrackerTest {
    @Test
    void innateCastIsLearnedIntoConfigAndRecentMoves() throws Exception {
        TestServer server = new TestServer(null);
        PlayerVariables vars = TestServer.innate("Shrine");
        vars.AbilityName = " Dismantle ";
        ServerPlayer player = server.player(vars);
        // Each cast ticks once, so this cast happens at game time 1, the time the expected usage
        // below records.
        server.cast(player, vars, 5);
        // Right after the first cast the file already holds the trimmed name.
        assertTrue(Files.readString(TestServer.CONFIG).contains("\"name\": \"Dismantle\""));

        // The expected list holds only the first cast: neither ability 14 nor ability 6, cast with
        // the Domain menu open, appears in it.
        server.cast(player, vars, 14);
        vars.Menu = "Domain";
        server.cast(player, vars, 6);
        // The fields are technique, ability id, move name and the game time of the cast.
        List<RecentMoveUsage> expected = List.of(new RecentMoveUsage("Shrine", 5, "Dismantle", 1));
        assertEquals(expected, AbilityTracker.getRecentMoves(player.m_20148_(), 30));

        PlayerVariables clientVars = TestServer.innate("Shrine");
        clientVars.AbilityToCast = 7;
        // A player in a level constructed with true, ticked by posting the event directly, is
        // expected to record nothing.
        ServerPlayer client = new ServerPlayer(new Level(true), UUID.randomUUID());
        client.attachCapability(CursedFateModVariables.PLAYER_VARIABLES_CAPABILITY, clientVars);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, client));
        // A player with no Cursed Fate capability attached must record nothing either.
        ServerPlayer outsider = server.player(null);
        server.tick(outsider);
        assertEquals(List.of(), AbilityTracker.getRecentMoves(client.m_20148_(), 30));
        assertEquals(List.of(), AbilityTracker.getRecentMoves(outsider.m_20148_(), 30));
    }

    @Test
    void recentMovesAreNewestFirstAndCut() throws Exception {
        TestServer server = new TestServer(null);
        PlayerVariables vars = TestServer.innate("Shrine");
        ServerPlayer player = server.player(vars);
        // 35 casts alternate ids 1 and 2 at game times 1 to 35: odd times cast 1 and even times
        // cast 2.
        for (int i = 0; i < 35; i++) {
            server.cast(player, vars, 1 + i % 2);
        }
        List<RecentMoveUsage> newest = AbilityTracker.getRecentMoves(player.m_20148_(), 2);
        // Newest first: time 35 was ability 1 and time 34 was ability 2; moves without a detected
        // name are shown as "Ability <id>".
        assertEquals(List.of(new RecentMoveUsage("Shrine", 1, "Ability 1", 35), new RecentMoveUsage("Shrine", 2, "Ability 2", 34)), newest);
        List<RecentMoveUsage> all = AbilityTracker.getRecentMoves(player.m_20148_(), 100);
        // Only the 30 newest are kept, times 35 down to 6, so the last entry is at 6.
        assertEquals(30, all.size());
        assertEquals(6, all.get(29).gameTime());
    }

    @Test
    void logoutForgetsThePlayer() throws Exception {
        TestServer server = new TestServer(null);
        PlayerVariables vars = TestServer.innate("Shrine");
        ServerPlayer player = server.player(vars);
        server.cast(player, vars, 5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertNull(AbilityTracker.getLastAbility(player.m_20148_()));
        assertEquals(List.of(), AbilityTracker.getRecentMoves(player.m_20148_(), 30));
    }

    @Test
    void spentEnergyIsScaledThreeTicksAfterTheCast() throws Exception {
        // Shrine's energy multiplier of 1.5 is applied to what a cast spends.
        TestServer server = new TestServer("{\"techniques\": {\"Shrine\": {\"cursedEnergyMultiplier\": 1.5}}}");
        PlayerVariables vars = TestServer.innate("Shrine");
        ServerPlayer player = server.player(vars);
        server.tick(player);
        vars.CursedEnegry = 80;
        server.cast(player, vars, 5);
        server.tick(player);
        server.tick(player);
        // Two ticks after the cast the energy is still untouched; the rescale is expected on the
        // third.
        assertEquals(80, vars.CursedEnegry);
        server.tick(player);
        // Energy fell from 100 to 80, so the learned cost is 20; scaled by 1.5 the spend becomes
        // 30, which leaves 100 - 30 = 70.
        assertEquals(70, vars.CursedEnegry);
        // The rescale syncs the variables exactly once.
        assertEquals(1, vars.syncCount);
        assertEquals(20, MoveConfigStore.getMoveCursedEnergyCost("Shrine", 5));
    }
}
