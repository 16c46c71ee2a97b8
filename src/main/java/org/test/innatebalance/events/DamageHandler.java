/*
 * Rescales damage dealt through players' cursed-technique moves when a living entity is hurt. The
 * attacker comes from the damage source, either through projectile, ownable and reflective owner
 * links or through SummonTracker for summons. The move is taken from the summon, from the player's
 * live ability variables, or from AbilityTracker's recent last ability. The multiplier is a
 * product of config factors for the technique, the move, chant, flow, maximum output and traits.
 * It is remembered per attacker, victim and damage-source id so repeat hits reuse it, and per
 * victim so fire and lava ticks without an attacker are scaled alike. Both memories last 120 ticks
 * from their latest use.
 */
package org.test.innatebalance.events;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.test.innatebalance.compat.CursedFateBridge;
import org.test.innatebalance.compat.MoveScanner;
import org.test.innatebalance.config.MoveConfigStore;

public final class DamageHandler {
    /**
     * A last ability recorded at tick 1000 is still credited for damage up to and including tick
     * 1120, when the live variables show no ability.
     */
    private static final long ABILITY_GRACE_TICKS = 120L;
    private static final long DAMAGE_CHAIN_MEMORY_TICKS = 120L;
    private static final long DOT_MEMORY_TICKS = 120L;
    /**
     * Depth starts at 0 and only depths above 3 are rejected, so up to four entities are inspected
     * along one owner chain.
     */
    private static final int OWNER_RESOLUTION_MAX_DEPTH = 3;
    /**
     * Keyed by attacker, victim and lowercased source id; each entry holds the multiplier fixed by
     * the first scaled hit.
     */
    private static final Map<DamageChainKey, DamageChainState> DAMAGE_CHAINS = new ConcurrentHashMap<>();
    /**
     * Keyed by victim only, so a newer attacker's multiplier replaces an older one.
     */
    private static final Map<UUID, DotDamageState> DOT_DAMAGE_BY_VICTIM = new ConcurrentHashMap<>();

    private DamageHandler() {
    }

    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity victim = event.getEntity();
        // Falls back to tick 0 when the victim or its m_9236_ result is null.
        long now = victim != null && victim.m_9236_() != null ? victim.m_9236_().m_46467_() : 0L;

        Player attacker = resolveAttacker(source);
        // Only when no player is found through the source's entities is the summon owner looked up
        // by id.
        if (attacker == null && victim != null && victim.m_9236_() != null) {
            UUID summonedOwnerId = SummonTracker.resolveSummonedOwnerId(source, now);
            if (summonedOwnerId != null) {
                attacker = victim.m_9236_().m_46003_(summonedOwnerId);
            }
        }

        // Only damage with no resolvable player can reach the fire and lava fallback.
        if (attacker == null) {
            applyDotFallbackMultiplier(event, source, victim, now);
            return;
        }

        if (!(attacker instanceof ServerPlayer serverAttacker)) {
            return;
        }

        boolean trackableAbilitySource = isTrackableAbilitySource(source);

        // A live chain reuses its stored multiplier without reading config or variables and
        // refreshes both memories, so while hits through the same source keep landing within 120
        // ticks, the first hit's multiplier holds.
        if (trackableAbilitySource) {
            DamageChainState chain = resolveDamageChain(attacker.m_20148_(), victim, source, now);
            if (chain != null) {
                applyMultiplier(event, chain.multiplier());
                rememberDotDamage(victim, attacker.m_20148_(), chain.multiplier(), now);
                return;
            }
        }

        CursedFateBridge.getPlayerVariables(serverAttacker).ifPresent(vars -> {
            AbilityTracker.AbilityState summonedMove = SummonTracker.resolveSummonedMove(source, serverAttacker);
            // Damage from a source that is neither a tracked ability source nor a known summon is
            // left unchanged.
            if (!trackableAbilitySource && summonedMove == null) {
                return;
            }

            ResolvedMoveContext resolved = resolveMoveContext(serverAttacker, vars, summonedMove, trackableAbilitySource);

            if (resolved == null || resolved.abilityId() <= 0 || resolved.technique().isBlank()) {
                return;
            }

            String technique = resolved.technique();
            int abilityId = resolved.abilityId();
            double observedDamage = Math.max(0.0D, event.getAmount());

            String detectedName = MoveScanner.detectMoveNameForAbility(serverAttacker, technique, abilityId);
            boolean changed = MoveConfigStore.ensureMove(technique, abilityId, detectedName);
            // markDamage also reports whether it changed the store, and both changes share one
            // save below.
            if (MoveConfigStore.markDamage(technique, abilityId)) {
                changed = true;
            }

            // As with energy cost, a negative stored base damage is replaced by the first observed
            // amount above 0.01.
            if (MoveConfigStore.getMoveBaseDamage(technique, abilityId) < 0.0D && observedDamage > 0.01D) {
                MoveConfigStore.updateMoveBaseDamage(technique, abilityId, observedDamage);
                changed = true;
            }

            if (changed) {
                MoveConfigStore.saveIfDirty();
            }

            // The factors multiply: technique 1.2, move 1.5 and chant 1.1 give 1.98, so 10 damage
            // becomes about 19.8.
            double multiplier = MoveConfigStore.getTechniqueDamageMultiplier(technique);
            multiplier *= MoveConfigStore.getMultiplier(technique, abilityId);
            boolean chant = CursedFateBridge.getBooleanField(vars, "Chant");
            boolean flow = CursedFateBridge.getBooleanField(vars, "Flow");
            boolean maxOutput = CursedFateBridge.getBooleanField(vars, "MaximumOutputEnabled")
                    || CursedFateBridge.getBooleanField(vars, "MaximumOutput");

            if (chant) {
                multiplier *= MoveConfigStore.getChantMultiplier(technique, abilityId);
            }

            if (flow) {
                multiplier *= MoveConfigStore.getFlowMultiplier(technique, abilityId);
            }

            if (maxOutput) {
                multiplier *= MoveConfigStore.getMaxOutputMultiplier(technique, abilityId);
            }

            if (CursedFateBridge.getBooleanField(vars, "SixEyes")) {
                multiplier *= MoveConfigStore.getTraitMultiplier("six_eyes");
            }

            if (CursedFateBridge.getBooleanField(vars, "PerfectBody")) {
                multiplier *= MoveConfigStore.getTraitMultiplier("perfect_body");
            }

            if (CursedFateBridge.getBooleanField(vars, "BlessedByTheSparks")) {
                multiplier *= MoveConfigStore.getTraitMultiplier("blessed_by_the_sparks");
            }

            if (CursedFateBridge.getBooleanField(vars, "FleshArms")) {
                multiplier *= MoveConfigStore.getTraitMultiplier("flesh_arms");
            }

            applyMultiplier(event, multiplier);
            // Summon-only hits from untracked sources skip the chain memory and are stored only
            // for the fire and lava fallback.
            if (trackableAbilitySource && victim != null) {
                rememberDamageChain(serverAttacker.m_20148_(), victim, source, technique, abilityId, multiplier, now);
            }
            rememberDotDamage(victim, serverAttacker.m_20148_(), multiplier, now);
        });
    }

    /**
     * A summon's recorded move wins; otherwise, only for tracked sources, the live cast is used,
     * and failing that AbilityTracker's last ability within the grace window.
     */
    private static ResolvedMoveContext resolveMoveContext(
            ServerPlayer attacker,
            Object vars,
            AbilityTracker.AbilityState summonState,
            boolean allowLiveFallback
    ) {
        if (summonState != null && summonState.abilityId() > 0 && !summonState.technique().isBlank()) {
            return new ResolvedMoveContext(summonState.technique(), summonState.abilityId());
        }

        if (!allowLiveFallback) {
            return null;
        }

        String liveTechnique = CursedFateBridge.getStringField(vars, "Technique");
        String liveMenu = CursedFateBridge.getStringField(vars, "Menu");
        int liveAbilityId = (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast");

        // A mastery id blocks every live and last-ability fallback, even when an earlier innate
        // move is still remembered.
        if (AbilityTracker.isCursedEnergyMasteryAbility(liveAbilityId)) {
            return null;
        }

        if (liveAbilityId > 0 && !AbilityTracker.isInnateMenu(liveMenu)) {
            return null;
        }

        if (liveAbilityId > 0 && !liveTechnique.isBlank()) {
            return new ResolvedMoveContext(liveTechnique, liveAbilityId);
        }

        // With no usable live ability, a non-blank non-innate menu blocks the fallback, while a
        // blank menu allows it.
        if (!liveMenu.isBlank() && !AbilityTracker.isInnateMenu(liveMenu)) {
            return null;
        }

        AbilityTracker.AbilityState last = AbilityTracker.getLastAbility(attacker.m_20148_());
        if (last != null && last.gameTime() + ABILITY_GRACE_TICKS >= attacker.m_9236_().m_46467_()) {
            return new ResolvedMoveContext(last.technique(), last.abilityId());
        }

        return null;
    }

    private static Player resolveAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        Player causing = resolvePlayerFromEntity(source.m_7639_(), 0);
        if (causing != null) {
            return causing;
        }

        return resolvePlayerFromEntity(source.m_7640_(), 0);
    }

    /**
     * Checks, in order, a player, a projectile owner, an ownable owner or owner id, a reflective
     * getOwner, and a reflective getOwnerUUID, with each owner lookup recursing one level deeper.
     */
    private static Player resolvePlayerFromEntity(Entity entity, int depth) {
        if (entity == null || depth > OWNER_RESOLUTION_MAX_DEPTH) {
            return null;
        }

        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        if (entity instanceof OwnableEntity ownableEntity) {
            Entity owner = ownableEntity.m_269323_();
            Player ownerPlayer = resolvePlayerFromEntity(owner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }

            // When the owner entity yields no player, this returns the lookup result for the
            // stored id directly, possibly null, without trying the reflective steps.
            UUID ownerId = ownableEntity.m_21805_();
            if (ownerId != null && entity.m_9236_() != null) {
                return entity.m_9236_().m_46003_(ownerId);
            }
        }

        Entity reflectedOwner = resolveOwnerEntity(entity);
        if (reflectedOwner != null) {
            Player ownerPlayer = resolvePlayerFromEntity(reflectedOwner, depth + 1);
            if (ownerPlayer != null) {
                return ownerPlayer;
            }
        }

        UUID ownerId = resolveOwnerUuid(entity);
        if (ownerId != null && entity.m_9236_() != null) {
            return entity.m_9236_().m_46003_(ownerId);
        }

        return null;
    }

    private static Entity resolveOwnerEntity(Entity entity) {
        try {
            // getMethod finds only public methods; a missing or failing method gives null, as does
            // a non-Entity result.
            Method method = entity.getClass().getMethod("getOwner");
            Object owner = method.invoke(entity);
            return owner instanceof Entity ownerEntity ? ownerEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static UUID resolveOwnerUuid(Entity entity) {
        try {
            Method method = entity.getClass().getMethod("getOwnerUUID");
            Object ownerId = method.invoke(entity);
            return ownerId instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void applyMultiplier(LivingHurtEvent event, double multiplier) {
        // Null events, NaN or infinite multipliers, and exactly 1.0 leave the amount untouched;
        // the product is cast back to float.
        if (event == null || !Double.isFinite(multiplier) || multiplier == 1.0D) {
            return;
        }

        event.setAmount((float) (event.getAmount() * multiplier));
    }

    private static DamageChainState resolveDamageChain(UUID attackerId, Entity victim, DamageSource source, long now) {
        if (attackerId == null || victim == null || source == null) {
            return null;
        }

        DamageChainKey key = new DamageChainKey(attackerId, victim.m_20148_(), sourceKey(source));
        DamageChainState state = DAMAGE_CHAINS.get(key);

        if (state == null) {
            return null;
        }

        // An entry expires once now is past expiresAtTick and is removed as soon as it is seen.
        if (state.expiresAtTick() < now) {
            DAMAGE_CHAINS.remove(key);
            return null;
        }

        // The returned state is the old one, and its stored copy gets a fresh 120-tick window from
        // now.
        DAMAGE_CHAINS.put(key, new DamageChainState(state.technique(), state.abilityId(), state.multiplier(), now + DAMAGE_CHAIN_MEMORY_TICKS));
        return state;
    }

    private static void rememberDamageChain(
            UUID attackerId,
            Entity victim,
            DamageSource source,
            String technique,
            int abilityId,
            double multiplier,
            long now
    ) {
        if (attackerId == null || victim == null || source == null || technique == null || technique.isBlank()
                || abilityId <= 0 || !Double.isFinite(multiplier)) {
            return;
        }

        // Expired entries from every key are swept on each write, which keeps the map from growing
        // without bound.
        DAMAGE_CHAINS.values().removeIf(state -> state.expiresAtTick() < now);
        DamageChainKey key = new DamageChainKey(attackerId, victim.m_20148_(), sourceKey(source));
        DAMAGE_CHAINS.put(key, new DamageChainState(technique, abilityId, multiplier, now + DAMAGE_CHAIN_MEMORY_TICKS));
    }

    private static void rememberDotDamage(Entity victim, UUID attackerId, double multiplier, long now) {
        if (victim == null || attackerId == null || !Double.isFinite(multiplier)) {
            return;
        }

        // Same sweep as for chains, run on every remember.
        DOT_DAMAGE_BY_VICTIM.values().removeIf(state -> state.expiresAtTick() < now);
        DOT_DAMAGE_BY_VICTIM.put(victim.m_20148_(), new DotDamageState(attackerId, multiplier, now + DOT_MEMORY_TICKS));
    }

    private static void applyDotFallbackMultiplier(LivingHurtEvent event, DamageSource source, Entity victim, long now) {
        // Only sources whose lowercased id contains onfire, infire or lava use the victim's
        // remembered multiplier.
        if (event == null || source == null || victim == null || !isLikelyDotSource(source)) {
            return;
        }

        DotDamageState state = DOT_DAMAGE_BY_VICTIM.get(victim.m_20148_());
        if (state == null) {
            return;
        }

        if (state.expiresAtTick() < now) {
            DOT_DAMAGE_BY_VICTIM.remove(victim.m_20148_());
            return;
        }

        applyMultiplier(event, state.multiplier());
        // Each scaled fire or lava tick extends the memory, so a burn that keeps hitting stays
        // scaled.
        DOT_DAMAGE_BY_VICTIM.put(victim.m_20148_(), new DotDamageState(state.attackerId(), state.multiplier(), now + DOT_MEMORY_TICKS));
    }

    private static boolean isLikelyDotSource(DamageSource source) {
        String key = sourceKey(source);
        return key.contains("onfire") || key.contains("infire") || key.contains("lava");
    }

    private static boolean isTrackableAbilitySource(DamageSource source) {
        String key = sourceKey(source);
        // Matches substrings of the lowercased source id first, then the entity type strings of
        // both source entities.
        if (key.contains("cursedfate") || key.contains("craftkaisen") || key.contains("innate")) {
            return true;
        }

        return hasCursedFateNamespace(source.m_7639_()) || hasCursedFateNamespace(source.m_7640_());
    }

    static boolean hasCursedFateNamespace(Entity entity) {
        if (entity == null) {
            return false;
        }

        // Matches on the lowercased string form of the entity's m_6095_ result.
        String id = entity.m_6095_().toString().toLowerCase(Locale.ROOT);
        return id.contains("cursedfate") || id.contains("craftkaisen");
    }

    private static String sourceKey(DamageSource source) {
        if (source == null) {
            return "unknown";
        }

        String raw = source.m_19385_();
        // Null or blank ids become "unknown", so all such sources share one chain key per attacker
        // and victim.
        if (raw == null || raw.isBlank()) {
            return "unknown";
        }

        return raw.toLowerCase(Locale.ROOT);
    }

    private record ResolvedMoveContext(String technique, int abilityId) {
    }

    private record DamageChainKey(UUID attackerId, UUID victimId, String sourceKey) {
    }

    private record DamageChainState(String technique, int abilityId, double multiplier, long expiresAtTick) {
    }

    private record DotDamageState(UUID attackerId, double multiplier, long expiresAtTick) {
    }
}
