package org.test.innatebalance.events;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Remembers which player's cast a Cursed Fate summon came from, so that its hits count as that
 * player's and as that move, even when the game gives the summon no owner.
 */
public final class SummonTracker {
    private static final double SUMMON_RADIUS = 32.0D;
    private static final long SUMMON_MEMORY_TICKS = 1200L;
    private static final Map<UUID, SummonRecord> SUMMONS = new ConcurrentHashMap<>();

    private SummonTracker() {
    }

    /**
     * A Cursed Fate entity that is not a player is taken as summoned by the nearest player within
     * 32 blocks that has a tracked cast.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        Level level = event.getLevel();
        if (level.f_46443_ || entity instanceof Player || !DamageHandler.hasCursedFateNamespace(entity)) {
            return;
        }

        long now = level.m_46467_();
        SUMMONS.values().removeIf(summon -> summon.expiresAtTick() < now);

        double nearestDistance = SUMMON_RADIUS * SUMMON_RADIUS;
        SummonRecord nearest = null;
        for (Player player : level.m_6907_()) {
            AbilityTracker.AbilityState cast = AbilityTracker.getLastAbility(player.m_20148_());
            double distance = player.m_20280_(entity);
            if (cast != null && distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = new SummonRecord(player.m_20148_(), cast, now + SUMMON_MEMORY_TICKS);
            }
        }
        if (nearest != null) {
            SUMMONS.put(entity.m_20148_(), nearest);
        }
    }

    public static UUID resolveSummonedOwnerId(DamageSource source, long gameTime) {
        SummonRecord summon = findSummon(source, gameTime);
        return summon == null ? null : summon.ownerId();
    }

    public static AbilityTracker.AbilityState resolveSummonedMove(DamageSource source, ServerPlayer attacker) {
        SummonRecord summon = findSummon(source, attacker.m_9236_().m_46467_());
        return summon != null && summon.ownerId().equals(attacker.m_20148_()) ? summon.move() : null;
    }

    /** The causing entity's unexpired record, else the direct entity's. */
    private static SummonRecord findSummon(DamageSource source, long gameTime) {
        if (source == null) {
            return null;
        }
        for (Entity entity : new Entity[] {source.m_7639_(), source.m_7640_()}) {
            SummonRecord summon = entity == null ? null : SUMMONS.get(entity.m_20148_());
            if (summon != null && summon.expiresAtTick() >= gameTime) {
                return summon;
            }
        }
        return null;
    }

    private record SummonRecord(UUID ownerId, AbilityTracker.AbilityState move, long expiresAtTick) {
    }
}
