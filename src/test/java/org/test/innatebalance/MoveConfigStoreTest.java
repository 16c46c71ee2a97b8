/*
 * Checks that a learned cost reaches the file only through a later save, here the one made at
 * logout, and that load reads it back. Also checks that a truncated JSON file gives the default
 * settings.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

import org.test.innatebalance.config.MoveConfigStore;

class MoveConfigStoreTest {
    @Test
    void learnedCostIsSavedAndReadBack() throws Exception {
        TestServer server = new TestServer(null);
        PlayerVariables vars = TestServer.innate("Shrine");
        ServerPlayer player = server.player(vars);
        server.tick(player);
        vars.CursedEnegry = 80;
        server.cast(player, vars, 5);
        // The move is written at once, with its cost still -1.0, not learned yet.
        assertTrue(Files.readString(TestServer.CONFIG).contains("\"cursedEnergyCost\": -1.0"));
        for (int i = 0; i < 3; i++) {
            server.tick(player);
        }
        // After three ticks the file still shows -1.0, so the learned cost is not on disk yet.
        assertTrue(Files.readString(TestServer.CONFIG).contains("\"cursedEnergyCost\": -1.0"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // load replaces memory with the file's contents, so reading 20 here shows that logout
        // wrote the cost.
        MoveConfigStore.load(TestServer.CONFIG);
        assertEquals(20, MoveConfigStore.getMoveCursedEnergyCost("Shrine", 5));
    }

    @Test
    void unreadableFileGivesTheDefaults() throws Exception {
        // The JSON is cut off, so parsing fails and its 2.0 is not applied.
        new TestServer("{\"globalCursedEnergyMultiplier\": 2.0, \"techniques\": ");
        assertEquals(1.0, MoveConfigStore.getGlobalCursedEnergyMultiplier());
    }
}
