// Stand-in for Cursed Fate's player variables (that mod can't be had here): the fields this mod
// reads, under that mod's own names and spelling. A sync, which sends them to the client in the
// real mod, is only counted.
package net.mcreator.cursedfate.network;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;

public class CursedFateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>();

    public static class PlayerVariables {
        public double CursedEnegry;
        public double CursedEnegryMax;
        public double AbilityToCast;
        public String Technique = "";
        public String Menu = "";
        public String AbilityName = "";
        public boolean SimpleDomainTry;
        public boolean Chant;
        public boolean Flow;
        public boolean MaximumOutputEnabled;
        public boolean MaximumOutput;
        public boolean SixEyes;
        public boolean PerfectBody;
        public boolean BlessedByTheSparks;
        public boolean FleshArms;
        public int syncCount;

        public void syncPlayerVariables(Entity entity) {
            syncCount++;
        }
    }
}
