/*
 * Mod entry point: the constructor loads the move config from innatebalance-moves.json in Forge's
 * config folder, then registers four static listeners on the Forge event bus, for player ticks,
 * player logouts, living hurt and entity join.
 */
package org.test.innatebalance;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.AbilityTracker;
import org.test.innatebalance.events.DamageHandler;
import org.test.innatebalance.events.SummonTracker;

/**
 * The class Forge constructs: loads the config and registers the handlers.
 */
@Mod(InnateBalance.MOD_ID)
public final class InnateBalance {
    public static final String MOD_ID = "innatebalance";

    public InnateBalance() {
        // The config is loaded before any listener is registered, so the first event a handler
        // sees already reads the file's settings.
        MoveConfigStore.load(FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json"));
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerTick);
        MinecraftForge.EVENT_BUS.addListener(AbilityTracker::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(DamageHandler::onLivingHurt);
        MinecraftForge.EVENT_BUS.addListener(SummonTracker::onEntityJoin);
    }
}
