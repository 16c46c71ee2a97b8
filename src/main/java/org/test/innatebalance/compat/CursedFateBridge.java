/*
 * Reaches Cursed Fate's player variables through reflection alone. The capability field is looked
 * up once by class name; getPlayerVariables resolves that capability on a player to get the
 * variables object. The typed getters, the double setter and the sync call then work on that
 * object by public field or method name. Every reflective or runtime failure is swallowed and
 * becomes a default: empty, 0.0, "", false, or no change.
 */
package org.test.innatebalance.compat;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

/**
 * Reads and writes Cursed Fate's player variables by reflection only, so that this mod loads
 * without it. A reflective failure never throws into the game: it reads as missing.
 */
public final class CursedFateBridge {
    private static final String VARIABLES_CLASS = "net.mcreator.cursedfate.network.CursedFateModVariables";
    /** Looked up once; null when Cursed Fate is absent. */
    private static final Field CAPABILITY_FIELD = findCapabilityField();

    private CursedFateBridge() {
    }

    private static Field findCapabilityField() {
        try {
            // Class.forName also initialises the class; LinkageError covers a class that is
            // present but fails to load or link.
            return Class.forName(VARIABLES_CLASS).getField("PLAYER_VARIABLES_CAPABILITY");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static Optional<Object> getPlayerVariables(ServerPlayer player) {
        try {
            // The field is static, so it is read with get(null); a null value or one that is not a
            // Capability gives empty.
            if (CAPABILITY_FIELD != null && CAPABILITY_FIELD.get(null) instanceof Capability<?> capability) {
                // map(vars -> vars) widens the typed Optional to Optional<Object>; a capability
                // not attached to the player resolves to empty.
                return player.getCapability(capability).resolve().map(vars -> vars);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Read as missing.
        }
        return Optional.empty();
    }

    private static Object readField(Object vars, String name) {
        try {
            // getField finds only public fields, inherited ones included; a null vars throws
            // NullPointerException here, which is caught, so it also reads as null.
            return vars.getClass().getField(name).get(vars);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public static double getDoubleField(Object vars, String name) {
        // A missing or non-numeric field gives 0.0; an Integer 5 gives 5.0.
        return readField(vars, name) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public static String getStringField(Object vars, String name) {
        Object value = readField(vars, name);
        // A missing field gives the empty string; any other type is turned into text by toString.
        return value == null ? "" : value.toString();
    }

    public static boolean getBooleanField(Object vars, String name) {
        // Only a Boolean true gives true.
        return readField(vars, name) instanceof Boolean value && value;
    }

    public static void setDoubleField(Object vars, String name, double value) {
        try {
            // setDouble fits only a primitive double field; any other type, a missing field or a
            // final one is left unchanged.
            vars.getClass().getField(name).setDouble(vars, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Left as it is.
        }
    }

    public static void syncPlayerVariables(Object vars, ServerPlayer player) {
        try {
            // Finds a public syncPlayerVariables(Entity) method on the variables object and calls
            // it with the player, which passes as an Entity.
            vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Not synced.
        }
    }
}
