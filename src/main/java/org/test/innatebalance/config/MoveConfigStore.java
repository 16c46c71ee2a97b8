/*
 * Keeps every per-technique and per-move balance value in one static Settings tree: load reads it
 * from JSON, and saveIfDirty writes it back. ensureMove, markDamage and the update methods set a
 * dirty flag when they change something. saveIfDirty writes only while that flag is set and,
 * unless forced, only once 5 seconds have passed since the last write. For an unknown technique or
 * move, the getters fall back to 1.0 for multipliers and to -1.0 for base damage and cost. Every
 * public method is synchronized on the class, so all of this static state is read and changed
 * under one lock; nothing is written before load has set the path.
 */
package org.test.innatebalance.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the mod learns of each move and what the admin sets, kept in one JSON file that is read at
 * start and written pretty-printed so that it can be edited.
 */
public final class MoveConfigStore {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Changes made between saves are gathered into one write at most every 5000 ms.
     */
    private static final long SAVE_INTERVAL_MILLIS = 5000L;

    private static Path file;
    private static Settings settings = new Settings();
    /**
     * Set by a missing file and by any change; cleared only by a successful write.
     */
    private static boolean dirty;
    private static long lastSaveMillis;

    private MoveConfigStore() {
    }

    /**
     * A missing file gives the defaults, written at the next save; one that can't be read is
     * logged and the defaults are used.
     */
    public static synchronized void load(Path path) {
        file = path;
        // Defaults come first, so a failed or empty read still leaves a complete Settings.
        settings = new Settings();
        // A missing file starts dirty, so the next save writes the defaults out for editing.
        dirty = !Files.exists(path);
        // 0 lets the first unforced save pass the interval check, since the current time in
        // milliseconds is far beyond 5000.
        lastSaveMillis = 0L;
        if (dirty) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // Gson fills only the keys the file has. Absent fields, including those of nested
            // techniques and moves, keep their initializer defaults, and move keys such as "5" are
            // read as Integer ids.
            Settings loaded = GSON.fromJson(reader, Settings.class);
            // An empty file parses to null and keeps the defaults.
            if (loaded != null) {
                settings = loaded;
            }
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Could not read {}, using the defaults: {}", path, e.getMessage());
        }
    }

    public static synchronized void saveIfDirty() {
        saveIfDirty(false);
    }

    /**
     * Writes the file when something changed, at most once every 5 seconds unless forced.
     */
    public static synchronized void saveIfDirty(boolean force) {
        long now = System.currentTimeMillis();
        // A forced save skips only the interval check; a clean store, or one never loaded, still
        // does nothing. With the last save at 10000 ms, an unforced call at 14999 returns and one
        // at 15000 writes.
        if (!dirty || file == null || !force && now - lastSaveMillis < SAVE_INTERVAL_MILLIS) {
            return;
        }
        try {
            // The parent of the absolute path is the containing folder, created if missing.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(settings));
            // The flag and the timestamp change only after a successful write, so after a failure
            // the next call tries again.
            dirty = false;
            lastSaveMillis = now;
        } catch (IOException e) {
            LOGGER.error("Could not write {}: {}", file, e.getMessage());
        }
    }

    /**
     * Creates the technique and the move with their defaults when missing, and sets the name only
     * while it is blank, so a name once set is never replaced by a later detected one. Returns
     * whether anything changed.
     */
    public static synchronized boolean ensureMove(String technique, int abilityId, String detectedName) {
        boolean changed = false;
        Technique entry = settings.techniques.get(technique);
        if (entry == null) {
            entry = new Technique();
            settings.techniques.put(technique, entry);
            changed = true;
        }
        Move move = entry.moves.get(abilityId);
        if (move == null) {
            move = new Move();
            entry.moves.put(abilityId, move);
            changed = true;
        }
        // The stored name is trimmed, so " Dismantle " becomes "Dismantle".
        if ((move.name == null || move.name.isBlank()) && detectedName != null && !detectedName.isBlank()) {
            move.name = detectedName.trim();
            changed = true;
        }
        // |= keeps a pending change dirty when this call itself changes nothing.
        dirty |= changed;
        return changed;
    }

    /**
     * Returns true only the first time it is called for a known move; an unknown move is not
     * created here.
     */
    public static synchronized boolean markDamage(String technique, int abilityId) {
        Move move = move(technique, abilityId);
        if (move == null || move.dealsDamage) {
            return false;
        }
        move.dealsDamage = true;
        dirty = true;
        return true;
    }

    public static synchronized double getMoveBaseDamage(String technique, int abilityId) {
        // -1.0 stands both for an unknown move and for a base damage not learned yet.
        return moveValue(technique, abilityId, move -> move.baseDamage, -1.0D);
    }

    public static synchronized void updateMoveBaseDamage(String technique, int abilityId, double baseDamage) {
        updateMove(technique, abilityId, move -> move.baseDamage = baseDamage);
    }

    public static synchronized double getMoveCursedEnergyCost(String technique, int abilityId) {
        return moveValue(technique, abilityId, move -> move.cursedEnergyCost, -1.0D);
    }

    public static synchronized void updateMoveCursedEnergyCost(String technique, int abilityId, double cost) {
        updateMove(technique, abilityId, move -> move.cursedEnergyCost = cost);
    }

    public static synchronized double getTechniqueDamageMultiplier(String technique) {
        Technique entry = settings.techniques.get(technique);
        // An unknown technique scales by 1.0, which leaves values unchanged.
        return entry == null ? 1.0D : entry.damageMultiplier;
    }

    public static synchronized double getTechniqueCursedEnergyMultiplier(String technique) {
        Technique entry = settings.techniques.get(technique);
        return entry == null ? 1.0D : entry.cursedEnergyMultiplier;
    }

    public static synchronized double getGlobalCursedEnergyMultiplier() {
        return settings.globalCursedEnergyMultiplier;
    }

    public static synchronized double getMultiplier(String technique, int abilityId) {
        return moveValue(technique, abilityId, move -> move.multiplier, 1.0D);
    }

    public static synchronized double getChantMultiplier(String technique, int abilityId) {
        return moveValue(technique, abilityId, move -> move.chantMultiplier, 1.0D);
    }

    public static synchronized double getFlowMultiplier(String technique, int abilityId) {
        return moveValue(technique, abilityId, move -> move.flowMultiplier, 1.0D);
    }

    public static synchronized double getMaxOutputMultiplier(String technique, int abilityId) {
        return moveValue(technique, abilityId, move -> move.maxOutputMultiplier, 1.0D);
    }

    public static synchronized double getTraitMultiplier(String key) {
        // A key that is absent from traits gives 1.0.
        return settings.traits.getOrDefault(key, 1.0D);
    }

    private static Move move(String technique, int abilityId) {
        Technique entry = settings.techniques.get(technique);
        return entry == null ? null : entry.moves.get(abilityId);
    }

    private static double moveValue(String technique, int abilityId, ToDoubleFunction<Move> value, double fallback) {
        Move move = move(technique, abilityId);
        return move == null ? fallback : value.applyAsDouble(move);
    }

    /** Changes a known move and marks the store changed; an unknown move is left alone. */
    private static void updateMove(String technique, int abilityId, Consumer<Move> update) {
        Move move = move(technique, abilityId);
        if (move != null) {
            update.accept(move);
            dirty = true;
        }
    }

    /**
     * The field names are the JSON keys, so renaming one makes existing files lose that setting.
     */
    private static final class Settings {
        double globalCursedEnergyMultiplier = 1.0D;
        /**
         * Defaults for four trait keys, which the first save writes out so they can be edited.
         */
        Map<String, Double> traits = new TreeMap<>(Map.of(
                "six_eyes", 1.0D, "perfect_body", 1.0D, "blessed_by_the_sparks", 1.0D, "flesh_arms", 1.0D));
        Map<String, Technique> techniques = new TreeMap<>();
    }

    private static final class Technique {
        double damageMultiplier = 1.0D;
        double cursedEnergyMultiplier = 1.0D;
        /**
         * Move ids are Integer keys, written as JSON object keys such as "5".
         */
        Map<Integer, Move> moves = new TreeMap<>();
    }

    /** A base damage or cost of -1 is not learned yet. */
    private static final class Move {
        String name = "";
        double multiplier = 1.0D;
        double chantMultiplier = 1.0D;
        double flowMultiplier = 1.0D;
        double maxOutputMultiplier = 1.0D;
        double baseDamage = -1.0D;
        double cursedEnergyCost = -1.0D;
        /**
         * Stays false until markDamage sets it.
         */
        boolean dealsDamage;
    }
}
