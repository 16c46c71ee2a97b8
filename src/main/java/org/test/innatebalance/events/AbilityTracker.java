/*
 * Watches each server player's cursed-energy variables at the end of every tick and detects when a
 * new innate ability starts casting. Each new cast is stored as the last ability, added to a
 * bounded history of recent moves, and registered in the move config store. A snapshot of the
 * player's energy from before the cast is also queued. Three ticks later the real energy drop is
 * compared with a configured cost, scaled by technique and global multipliers, and the player's
 * energy is rewritten to match. All state is kept per player in concurrent maps keyed by UUID and
 * is cleared on logout; DamageHandler reads the last ability through getLastAbility.
 */
package org.test.innatebalance.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class AbilityTracker {
    private static final String CE_FIELD = "CursedEnegry";
    private static final String CE_MAX_FIELD = "CursedEnegryMax";
    /**
     * A queued energy check runs once gameTime reaches the detection tick plus this delay, so a
     * cast seen at tick 1000 is settled at tick 1003 or later.
     */
    private static final long CE_CAPTURE_TICKS = 3L;
    /**
     * A last ability recorded at tick 1000 survives through tick 1200 and is removed on the first
     * processed tick after that, since the test is recordedTick + 200 < gameTime.
     */
    private static final long LAST_ABILITY_MEMORY_TICKS = 200L;
    private static final int MAX_RECENT_MOVES = 30;
    /**
     * Ability ids 14 through 19 inclusive count as mastery abilities and are excluded from
     * tracking and energy rebalancing here.
     */
    private static final int CE_MASTERY_FIRST_ABILITY = 14;
    private static final int CE_MASTERY_LAST_ABILITY = 19;

    /**
     * LAST_ABILITY holds the latest trackable cast with its tick, ACTIVE_ABILITY the ability seen
     * on the previous tick so a cast is detected only on change, PENDING_CE the queued energy
     * check, LAST_SEEN_CE the energy read at the end of the previous tick, and RECENT_MOVES the
     * bounded history.
     */
    private static final Map<UUID, AbilityState> LAST_ABILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveAbilityState> ACTIVE_ABILITY = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingCursedEnergyAdjustment> PENDING_CE = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> LAST_SEEN_CE = new ConcurrentHashMap<>();
    private static final Map<UUID, Deque<RecentMoveUsage>> RECENT_MOVES = new ConcurrentHashMap<>();

    private AbilityTracker() {
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns early when the f_46443_ flag is set or the phase is not END, so each tick is
        // handled once per player.
        if (event.player.m_9236_().f_46443_ || event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        CursedFateBridge.getPlayerVariables(player).ifPresent(vars -> {
            UUID playerId = player.m_20148_();
            long gameTime = player.m_9236_().m_46467_();
            // Uses the energy stored at the end of the previous tick as the pre-cast baseline; on
            // a player's first processed tick it falls back to the current value, so no spend can
            // be seen yet.
            double previousEnergy = LAST_SEEN_CE.getOrDefault(
                    playerId,
                    CursedFateBridge.getDoubleField(vars, CE_FIELD)
            );

            double ability = CursedFateBridge.getDoubleField(vars, "AbilityToCast");
            // The id truncates, so 3.7 becomes 3, while the > 0 checks use the raw double; a value
            // of 0.5 therefore counts as casting with id 0.
            int abilityId = (int) ability;
            String technique = CursedFateBridge.getStringField(vars, "Technique");
            String menu = CursedFateBridge.getStringField(vars, "Menu");

            // Because && binds tighter than ||, a queued check is dropped either when a non-innate
            // or mastery ability is being cast or whenever SimpleDomainTry is set on its own.
            if (ability > 0 && !isTrackableInnateAbility(menu, abilityId) || CursedFateBridge.getBooleanField(vars, "SimpleDomainTry")) {
                PENDING_CE.remove(playerId);
            }

            // Runs before this tick's detection, so a check queued below always waits at least the
            // capture delay.
            applyPendingCursedEnergyAdjustment(player, vars, gameTime);

            if (ability <= 0) {
                ACTIVE_ABILITY.remove(playerId);
            } else {
                ActiveAbilityState current = new ActiveAbilityState(abilityId, technique, menu);
                ActiveAbilityState previousActive = ACTIVE_ABILITY.put(playerId, current);
                // Record equality compares id, technique and menu, so holding the same ability
                // across ticks is recorded once, and switching any of the three counts as a new
                // cast.
                boolean changedAbility = previousActive == null || !previousActive.equals(current);

                if (changedAbility && !isTrackableInnateAbility(menu, abilityId)) {
                    PENDING_CE.remove(playerId);
                }

                // A blank technique leaves the cast unrecorded and queues no energy check.
                if (changedAbility && isTrackableInnateAbility(menu, abilityId) && !technique.isBlank()) {
                    LAST_ABILITY.put(playerId, new AbilityState(abilityId, technique, gameTime));
                    String detectedName = MoveScanner.detectMoveNameForAbility(player, technique, abilityId);
                    boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
                    if (changed) {
                        MoveConfigStore.saveIfDirty();
                    }
                    String historyMoveName = detectedName != null && !detectedName.isBlank()
                            ? detectedName
                            : "Ability " + abilityId;
                    recordRecentMove(playerId, technique, abilityId, historyMoveName, gameTime);
                    queueCursedEnergyAdjustment(playerId, technique, abilityId, previousEnergy, gameTime);
                }
            }

            AbilityState lastAbility = LAST_ABILITY.get(playerId);
            if (lastAbility != null && lastAbility.gameTime() + LAST_ABILITY_MEMORY_TICKS < gameTime) {
                LAST_ABILITY.remove(playerId);
            }

            // Stored last so the next tick's baseline already includes any energy adjustment
            // written above.
            LAST_SEEN_CE.put(playerId, CursedFateBridge.getDoubleField(vars, CE_FIELD));
        });
    }

    public static boolean isInnateMenu(String menu) {
        // Null gives false; surrounding spaces and case are ignored, so " INNATE " matches.
        return menu != null && menu.trim().equalsIgnoreCase("Innate");
    }

    public static boolean isCursedEnergyMasteryAbility(int abilityId) {
        return abilityId >= CE_MASTERY_FIRST_ABILITY && abilityId <= CE_MASTERY_LAST_ABILITY;
    }

    private static boolean isTrackableInnateAbility(String menu, int abilityId) {
        return isInnateMenu(menu) && !isCursedEnergyMasteryAbility(abilityId);
    }

    /**
     * Clears every per-player map and forces a config save, so a returning player starts with no
     * baseline, pending check or history.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        ACTIVE_ABILITY.remove(playerId);
        LAST_ABILITY.remove(playerId);
        PENDING_CE.remove(playerId);
        LAST_SEEN_CE.remove(playerId);
        RECENT_MOVES.remove(playerId);
        MoveConfigStore.saveIfDirty(true);
    }

    public static AbilityState getLastAbility(UUID playerId) {
        return LAST_ABILITY.get(playerId);
    }

    /**
     * Returns up to limit entries newest first, copied under the deque's lock; a history of five
     * moves with limit 3 yields the last three added, latest first. A null id, non-positive limit
     * or no history gives an empty immutable list.
     */
    public static List<RecentMoveUsage> getRecentMoves(UUID playerId, int limit) {
        if (playerId == null || limit <= 0) {
            return List.of();
        }

        Deque<RecentMoveUsage> history = RECENT_MOVES.get(playerId);
        if (history == null || history.isEmpty()) {
            return List.of();
        }

        List<RecentMoveUsage> result = new ArrayList<>();
        synchronized (history) {
            int max = Math.min(limit, history.size());
            Iterator<RecentMoveUsage> it = history.descendingIterator();
            while (it.hasNext() && result.size() < max) {
                result.add(it.next());
            }
        }
        return result;
    }

    /**
     * Creates the deque on first use and appends and trims under the same lock getRecentMoves
     * reads with; past 30 entries the oldest are dropped. Null techniques become empty and blank
     * names become "Unknown Move".
     */
    private static void recordRecentMove(UUID playerId, String technique, int abilityId, String moveName, long gameTime) {
        Deque<RecentMoveUsage> history = RECENT_MOVES.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        String safeTechnique = technique == null ? "" : technique.trim();
        String safeMoveName = moveName == null || moveName.isBlank() ? "Unknown Move" : moveName.trim();

        synchronized (history) {
            history.addLast(new RecentMoveUsage(safeTechnique, abilityId, safeMoveName, gameTime));
            while (history.size() > MAX_RECENT_MOVES) {
                history.removeFirst();
            }
        }
    }

    /**
     * Replaces any earlier pending check for the player, and a negative baseline is clamped to 0.
     */
    private static void queueCursedEnergyAdjustment(UUID playerId, String technique, int abilityId, double previousEnergy, long gameTime) {
        PENDING_CE.put(
                playerId,
                new PendingCursedEnergyAdjustment(technique, abilityId, Math.max(0.0D, previousEnergy), gameTime + CE_CAPTURE_TICKS)
        );
    }

    private static void applyPendingCursedEnergyAdjustment(ServerPlayer player, Object vars, long gameTime) {
        UUID playerId = player.m_20148_();
        PendingCursedEnergyAdjustment pending = PENDING_CE.get(playerId);
        if (pending == null || gameTime < pending.applyAtTick()) {
            return;
        }

        // Removed before use so each queued check runs at most once, even when it ends up changing
        // nothing.
        PENDING_CE.remove(playerId);

        double currentEnergy = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        double observedSpent = Math.max(0.0D, pending.startEnergy() - currentEnergy);

        double overrideCost = MoveConfigStore.getMoveCursedEnergyCost(pending.technique(), pending.abilityId());
        // When the stored cost is negative, the observed spend is the base cost and, if above
        // 0.01, is written back so later casts of this move use it.
        if (overrideCost < 0.0D && observedSpent > 0.01D) {
            MoveConfigStore.updateMoveCursedEnergyCost(pending.technique(), pending.abilityId(), observedSpent);
            MoveConfigStore.saveIfDirty();
        }

        double baseCost = overrideCost >= 0.0D ? overrideCost : observedSpent;
        double techniqueMultiplier = MoveConfigStore.getTechniqueCursedEnergyMultiplier(pending.technique());
        double globalMultiplier = MoveConfigStore.getGlobalCursedEnergyMultiplier();
        // Example: start 100 and current 80 give observedSpent 20; with no stored cost and
        // multipliers 1.5 and 1.0, desiredSpent is 30, delta is 10, and energy is set to 70.
        double desiredSpent = Math.max(0.0D, baseCost * techniqueMultiplier * globalMultiplier);

        double delta = desiredSpent - observedSpent;
        // Differences of 0.01 or less are ignored, which also avoids a write and sync when the
        // multipliers are 1.
        if (Math.abs(delta) <= 0.01D) {
            return;
        }

        double maxEnergy = CursedFateBridge.getDoubleField(vars, CE_MAX_FIELD);
        double targetEnergy = currentEnergy - delta;
        targetEnergy = Math.max(0.0D, targetEnergy);
        // A zero or negative max applies only the 0 floor, so energy can be raised without an
        // upper bound.
        if (maxEnergy > 0.0D) {
            targetEnergy = Math.min(targetEnergy, maxEnergy);
        }

        if (Math.abs(targetEnergy - currentEnergy) <= 0.01D) {
            return;
        }

        // The value is written and then synced, so the new energy reaches the player.
        CursedFateBridge.setDoubleField(vars, CE_FIELD, targetEnergy);
        CursedFateBridge.syncPlayerVariables(vars, player);
    }

    /**
     * gameTime is the tick on which the cast was detected.
     */
    public record AbilityState(int abilityId, String technique, long gameTime) {
    }

    private record ActiveAbilityState(int abilityId, String technique, String menu) {
    }

    public record RecentMoveUsage(String technique, int abilityId, String moveName, long gameTime) {
    }

    /**
     * startEnergy is the pre-cast baseline, and applyAtTick is the detection tick plus
     * CE_CAPTURE_TICKS.
     */
    private record PendingCursedEnergyAdjustment(String technique, int abilityId, double startEnergy, long applyAtTick) {
    }
}
