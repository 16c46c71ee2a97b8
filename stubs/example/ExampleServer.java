// Example server, a stand-in for the Forge server that loads this mod: it makes a server-side level,
// constructs the mod as Forge would, then posts the events that a script on standard input names,
// one command a line, and prints what came of each. The README lists the commands.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.cursedfate.network.CursedFateModVariables;
import net.mcreator.cursedfate.network.CursedFateModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.test.innatebalance.InnateBalance;
import org.test.innatebalance.events.AbilityTracker;

public final class ExampleServer {
    private final Level level = new Level(false);
    private final Map<String, Entity> entities = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // The mod is built by calling its constructor directly, whereas Forge creates the @Mod
        // class itself while loading mods.
        new InnateBalance();
        ExampleServer server = new ExampleServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                server.run(words);
            } catch (RuntimeException | ReflectiveOperationException e) {
                System.out.println("'" + line.trim() + "' failed: " + e);
            }
        }
    }

    private void run(String[] words) throws ReflectiveOperationException {
        switch (words[0]) {
            case "player" -> {
                ServerPlayer player = new ServerPlayer(level, idOf(words[1]));
                player.attachCapability(CursedFateModVariables.PLAYER_VARIABLES_CAPABILITY, new PlayerVariables());
                level.m_6907_().add(player);
                join(words, 2, player);
            }
            case "mob" -> join(words, 3, new LivingEntity(new EntityType(words[2]), level, idOf(words[1])));
            case "arrow" -> join(words, 3, new Projectile(new EntityType("minecraft:arrow"), level, idOf(words[1]), find(words[2])));
            case "set" -> {
                PlayerVariables vars = variables(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    Field field = PlayerVariables.class.getField(pair[0]);
                    Class<?> type = field.getType();
                    field.set(vars, type == double.class ? Double.valueOf(pair[1])
                            : type == boolean.class ? Boolean.valueOf(pair[1]) : pair[1]);
                }
                System.out.println(words[1] + " set " + String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    level.setGameTime(level.m_46467_() + 1);
                    for (Player player : new ArrayList<>(level.m_6907_())) {
                        // Only Phase.END is posted, whereas a Forge server posts PlayerTickEvent
                        // for each player twice a tick, once with Phase.START and once with
                        // Phase.END.
                        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                    }
                }
                System.out.println("game time " + level.m_46467_());
            }
            case "hurt" -> {
                Entity causing = words.length > 4 ? find(words[4]) : null;
                Entity direct = words.length > 5 ? find(words[5]) : causing;
                if (!(find(words[1]) instanceof LivingEntity victim)) {
                    throw new IllegalArgumentException(words[1] + " is not a living entity");
                }
                float amount = Float.parseFloat(words[2]);
                // The event is posted on its own and only the resulting amount is printed; no
                // health is taken from the victim, unlike the game, which fires LivingHurtEvent
                // while applying damage.
                LivingHurtEvent event = MinecraftForge.EVENT_BUS.post(
                        new LivingHurtEvent(victim, new DamageSource(words[3], causing, direct), amount));
                System.out.println(words[1] + " hurt: " + amount + " -> " + event.getAmount());
            }
            case "show" -> {
                PlayerVariables vars = variables(words[1]);
                System.out.println(words[1] + ": CursedEnegry=" + vars.CursedEnegry + ", synced " + vars.syncCount + " time(s)");
            }
            case "recent" -> {
                int limit = words.length > 2 ? Integer.parseInt(words[2]) : 30;
                System.out.println(words[1] + " recent moves:");
                for (AbilityTracker.RecentMoveUsage move : AbilityTracker.getRecentMoves(find(words[1]).m_20148_(), limit)) {
                    System.out.println("  " + move.technique() + " #" + move.abilityId() + " " + move.moveName() + " at " + move.gameTime());
                }
            }
            case "logout" -> {
                Player player = player(words[1]);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                level.m_6907_().remove(player);
                entities.remove(words[1]);
                System.out.println(words[1] + " logs out");
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private void join(String[] words, int position, Entity entity) {
        if (words.length >= position + 3) {
            entity.setPos(Double.parseDouble(words[position]), Double.parseDouble(words[position + 1]), Double.parseDouble(words[position + 2]));
        }
        entities.put(words[1], entity);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
        System.out.println(words[1] + " joins (" + entity.m_6095_() + ")");
    }

    private Entity find(String name) {
        Entity entity = entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("unknown name: " + name);
        }
        return entity;
    }

    private Player player(String name) {
        if (!(find(name) instanceof ServerPlayer player)) {
            throw new IllegalArgumentException(name + " is not a player");
        }
        return player;
    }

    private PlayerVariables variables(String name) {
        return player(name).getCapability(CursedFateModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElseThrow();
    }
}
