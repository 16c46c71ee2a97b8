package org.test.innatebalance.compat;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;

/**
 * Finds the name Cursed Fate shows for a player's selected ability.
 */
public final class MoveScanner {
    private MoveScanner() {
    }

    /**
     * Only while the player's live technique and ability are the ones asked for, returns the first
     * non-blank public String field whose name ends in "Name", trimmed; otherwise null.
     */
    public static String detectMoveNameForAbility(ServerPlayer player, String technique, int abilityId) {
        Object vars = CursedFateBridge.getPlayerVariables(player).orElse(null);
        if (vars == null
                || !CursedFateBridge.getStringField(vars, "Technique").equals(technique)
                || (int) CursedFateBridge.getDoubleField(vars, "AbilityToCast") != abilityId) {
            return null;
        }

        for (Field field : vars.getClass().getFields()) {
            if (field.getType() == String.class && field.getName().endsWith("Name")) {
                String value = CursedFateBridge.getStringField(vars, field.getName()).trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        return null;
    }
}
