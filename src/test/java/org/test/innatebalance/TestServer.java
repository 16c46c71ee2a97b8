package org.test.innatebalance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.mcreator.cursedfate.network.CursedFateModVariables;
import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.test.innatebalance.config.MoveConfigStore;

/** Plays the server's part for the tests: the mod is constructed once, as Forge does. */
final class TestServer {
    static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("innatebalance-moves.json");
    private static boolean started;
    final Level level = new Level(false);

    /** Writes the admin's config (none when null) and starts the mod; later calls reload it as a restart would. */
    TestServer(String config) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            Files.writeString(CONFIG, config);
        }
        if (started) {
            MoveConfigStore.load(CONFIG);
        } else {
            new InnateBalance();
            started = true;
        }
    }

    /** A player of the given technique with the Innate menu open and 100 of 200 energy. */
    static PlayerVariables innate(String technique) {
        PlayerVariables vars = new PlayerVariables();
        vars.Technique = technique;
        vars.Menu = "Innate";
        vars.CursedEnegry = 100;
        vars.CursedEnegryMax = 200;
        return vars;
    }

    ServerPlayer player(PlayerVariables vars) {
        ServerPlayer player = new ServerPlayer(level, UUID.randomUUID());
        if (vars != null) {
            player.attachCapability(CursedFateModVariables.PLAYER_VARIABLES_CAPABILITY, vars);
        }
        level.m_6907_().add(player);
        return player;
    }

    void tick(Player player) {
        level.setGameTime(level.m_46467_() + 1);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /** Selects the ability and ticks, so that the cast is seen. */
    void cast(ServerPlayer player, PlayerVariables vars, int abilityId) {
        vars.AbilityToCast = abilityId;
        tick(player);
    }

    <T extends Entity> T join(T entity, double x) {
        entity.setPos(x, 0, 0);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
        return entity;
    }

    LivingEntity mob(String type) {
        return new LivingEntity(new EntityType(type), level, UUID.randomUUID());
    }

    /** Hurts a new zombie, so that no earlier hit is remembered for it. */
    float hurt(String sourceId, Entity causing, float amount) {
        return hurt(mob("minecraft:zombie"), sourceId, causing, amount);
    }

    float hurt(LivingEntity victim, String sourceId, Entity causing, float amount) {
        DamageSource source = new DamageSource(sourceId, causing, causing);
        return MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(victim, source, amount)).getAmount();
    }
}
