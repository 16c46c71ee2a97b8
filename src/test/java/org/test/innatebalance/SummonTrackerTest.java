/*
 * Checks that a summon joining within 32 blocks of a player with a tracked cast hits as that
 * cast's move, even after a newer cast, and that a summon beyond 32 blocks is not credited.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SummonTrackerTest {
    @Test
    void summonHitsAsTheMoveThatSummonedIt() throws Exception {
        TestServer server = new TestServer("{\"techniques\": {\"Shrine\": {\"moves\": {\"5\": {\"multiplier\": 2.0}}}}}");
        PlayerVariables vars = TestServer.innate("Shrine");
        ServerPlayer player = server.player(vars);
        server.cast(player, vars, 5);
        var dog = server.join(server.mob("cursedfate:divine_dog"), 31);
        // 31 blocks is inside the 32-block radius and 33 is outside it.
        var farDog = server.join(server.mob("cursedfate:divine_dog"), 33);
        server.cast(player, vars, 6);
        // Move 5's ×2 still applies, although the player has since cast move 6.
        assertEquals(20, server.hurt("mob", dog, 10));
        assertEquals(10, server.hurt("mob", farDog, 10));
    }
}
