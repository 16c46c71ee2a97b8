/*
 * Checks how DamageHandler scales LivingHurtEvent amounts after a player casts Shrine's move 5,
 * with an admin config written for each test. The tests cover the product of every configured
 * factor, and the 120-tick window in which later hits on a victim, fire and lava included, reuse
 * the first multiplier. They also cover the purge of expired entries, and hits from an arrow, an
 * ownable pet and an entity with a public getOwner counting as the player's. Each hurt call
 * returns the event's amount after all listeners have run.
 */
package org.test.innatebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import org.test.innatebalance.config.MoveConfigStore;
import org.test.innatebalance.events.DamageHandler;

public class DamageHandlerTest {
    /**
     * Move 5 is doubled and, while chanting, tripled as well; all other factors keep their default
     * of 1.0.
     */
    private static final String DOUBLED = "{\"techniques\": {\"Shrine\": {\"moves\": {\"5\": {\"multiplier\": 2.0, \"chantMultiplier\": 3.0}}}}}";
    /**
     * JUnit makes a new instance for each test, so each test gets fresh variables.
     */
    private final PlayerVariables vars = TestServer.innate("Shrine");
    private TestServer server;
    private ServerPlayer player;

    /** Starts with the config, and the player casts Shrine's move 5 at game time 1. */
    private void castMoveFive(String config) throws IOException {
        server = new TestServer(config);
        player = server.player(vars);
        server.cast(player, vars, 5);
    }

    @Test
    void abilityHitIsScaledByEveryConfiguredFactor() throws Exception {
        castMoveFive("""
                {"traits": {"six_eyes": 2.0, "perfect_body": 7.0},
                 "techniques": {"Shrine": {"damageMultiplier": 1.5, "moves": {"5": {
                   "multiplier": 2.0, "chantMultiplier": 1.25, "flowMultiplier": 0.5, "maxOutputMultiplier": 3.0}}}}}
                """);
        vars.Chant = vars.Flow = vars.MaximumOutput = vars.SixEyes = true;
        // 10 × technique 1.5 × move 2.0 × chant 1.25 × flow 0.5 × max output 3.0 × six_eyes 2.0 =
        // 112.5; perfect_body's 7.0 is not in the product, because that trait is not set.
        assertEquals(112.5F, server.hurt("cursedfate:slash", player, 10));
        // A source id outside the cursedfate namespace stays unscaled, even from the same player.
        assertEquals(10, server.hurt("player", player, 10));

        // Changing the selection does not end the move: at 120 ticks after the cast the hit still
        // counts as move 5.
        vars.AbilityToCast = 0;
        vars.AbilityName = "Cleave";
        server.level.setGameTime(1 + 120);
        assertEquals(112.5F, server.hurt("cursedfate:slash", player, 10));
        // At 121 ticks after the cast the hit is no longer scaled.
        server.level.setGameTime(1 + 121);
        assertEquals(10, server.hurt("cursedfate:slash", player, 10));
        MoveConfigStore.saveIfDirty(true);
        String saved = Files.readString(TestServer.CONFIG);
        // The learned base damage is the unscaled 10, and the name "Cleave", set after the cast,
        // is never stored.
        assertTrue(saved.contains("\"baseDamage\": 10.0") && saved.contains("\"dealsDamage\": true") && !saved.contains("Cleave"), saved);
    }

    @Test
    void repeatHitReusesTheFirstMultiplierFor120Ticks() throws Exception {
        castMoveFive(DOUBLED);
        LivingEntity victim = server.mob("minecraft:zombie");
        // 2.0 × 10 = 20.
        assertEquals(20, server.hurt(victim, "cursedfate:slash", player, 10));
        vars.Chant = true;
        server.level.setGameTime(1 + 120);
        // 120 ticks after the first hit on this victim, the first multiplier of 2.0 is reused,
        // although the chant would now make it 6.0.
        assertEquals(20, server.hurt(victim, "cursedfate:slash", player, 10));
        server.level.setGameTime(1 + 120 + 121);
        // 121 ticks after the previous hit the remembered multiplier has lapsed, and a fresh one,
        // 2.0 × chant 3.0 = 6.0, gives 60.
        assertEquals(60, server.hurt(victim, "cursedfate:slash", player, 10));
        // A later hit on another victim drops every expired entry.
        server.level.setGameTime(1_000_000);
        server.hurt("cursedfate:slash", player, 10);
        for (String memory : new String[] {"DAMAGE_CHAINS", "DOT_DAMAGE_BY_VICTIM"}) {
            // The private maps are read by reflection, so renaming either field breaks this test.
            Field field = DamageHandler.class.getDeclaredField(memory);
            field.setAccessible(true);
            // Only the entry for the hit just made is left in each map.
            assertEquals(1, ((Map<?, ?>) field.get(null)).size(), memory);
        }
    }

    @Test
    void fireOnARecentlyHitVictimKeepsTheMultiplier() throws Exception {
        castMoveFive(DOUBLED);
        LivingEntity victim = server.mob("minecraft:zombie");
        server.hurt(victim, "cursedfate:slash", player, 10);
        // Fall damage is not boosted, even on a victim hit moments before.
        assertEquals(5, server.hurt(victim, "fall", null, 5));
        server.level.setGameTime(1 + 120);
        // Lava 120 ticks after the hit still gets ×2: 5 becomes 10.
        assertEquals(10, server.hurt(victim, "lava", null, 5));
        server.level.setGameTime(1 + 120 + 121);
        // Past the window, fire damage is plain again.
        assertEquals(5, server.hurt(victim, "onFire", null, 5));
    }

    @Test
    void ownedEntitiesHitAsTheirPlayer() throws Exception {
        castMoveFive(DOUBLED);
        Entity arrow = new Projectile(new EntityType("minecraft:arrow"), server.level, UUID.randomUUID(), player);
        // Each causing entity is credited to the player: the arrow, which was given the player
        // when built, the pet through its owner id, and the familiar through getOwner.
        assertEquals(20, server.hurt("cursedfate:slash", arrow, 10));
        assertEquals(20, server.hurt("cursedfate:slash", new Pet(server.level, player.m_20148_()), 10));
        assertEquals(20, server.hurt("cursedfate:slash", new Familiar(server.level, player), 10));
    }

    /**
     * Gives its owner only as a UUID.
     */
    static class Pet extends LivingEntity implements OwnableEntity {
        private final UUID ownerId;

        Pet(Level level, UUID ownerId) {
            super(new EntityType("minecraft:wolf"), level, UUID.randomUUID());
            this.ownerId = ownerId;
        }

        @Override
        public UUID m_21805_() {
            return ownerId;
        }
    }

    /** Neither a projectile nor ownable: its owner is found by its public getOwner(). */
    public static class Familiar extends LivingEntity {
        private final Entity owner;

        Familiar(Level level, Entity owner) {
            super(new EntityType("minecraft:allay"), level, UUID.randomUUID());
            this.owner = owner;
        }

        public Entity getOwner() {
            return owner;
        }
    }
}
