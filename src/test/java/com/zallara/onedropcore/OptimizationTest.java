/*
 * Runs the optimization cycle against summoned entities and loaded chunks and checks what each
 * pass removes. TPS and memory thresholds are set through config and the tps command. spawn
 * summons an entity and backdates its age, optimizeNow triggers a cycle and ticks once so it runs
 * before status is read, and loadedChunks lists the world's chunks for comparison. Low TPS removes
 * aged drops and orbs; critical memory also trims mobs over per-chunk limits and unloads idle
 * chunks; batch_size caps what one pass removes.
 */
package com.zallara.onedropcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The periodic optimization check and its cleanup rules, on the loaded plug-in. */
class OptimizationTest extends ServerTestBase {

    /**
     * Takes the last non-player entity in the world list as the one just summoned; when the count
     * is above one, that is the last of the batch. Setting ticksLived gives it the age the cleanup
     * rules test.
     */
    private Entity spawn(String args, int ticksLived) {
        server.run("summon " + args);
        List<Entity> all = server.world().getEntities();
        all.removeIf(e -> e instanceof Player);
        Entity last = all.get(all.size() - 1);
        last.setTicksLived(ticksLived);
        return last;
    }

    private String optimizeNow() {
        server.run("odc optimize now");
        // The triggered cycle runs on the next tick, so one tick must pass before status can
        // report it.
        server.tick(1);
        return text(server.run("odc optimize status"));
    }

    private List<String> loadedChunks() {
        // The list is sorted as strings, so "5,0" comes after "31,0" in the expected lists below.
        return Arrays.stream(server.world().getLoadedChunks()).map(c -> c.getX() + "," + c.getZ()).sorted().toList();
    }

    @Test
    void checkRunsEveryIntervalAndClearsOldDropsOnLowTps() throws Exception {
        start("optimization.check_interval_seconds", 2);
        // An interval of 2 seconds is 40 ticks, so no cycle has run after 39 ticks and the 40th
        // tick runs the first one.
        server.tick(39);
        assertTrue(text(server.run("odc optimize status")).contains("No optimization cycle has run yet."));
        server.tick(1);
        assertTrue(text(server.run("odc optimize status")).contains("Actions: No cleanup actions taken."));
        Entity item = spawn("diamond 40 64 40", 100000);
        server.run("tps 10");
        // The next cycle falls at tick 80, 40 ticks after the first, so the item survives 39 more
        // ticks and goes on the 40th.
        server.tick(39);
        assertTrue(item.isValid());
        server.tick(1);
        assertFalse(item.isValid());
        assertTrue(text(server.run("odc optimize status")).contains("Actions: Cleaned: 1 items, 0 XP orbs, 0 mobs, 0 chunks"));
    }

    @Test
    void lowTpsClearsOnlyDropsPastTheirAgeWithoutPickupDelayAndLeavesMobs() throws Exception {
        start("optimization.max_monsters_per_chunk", 1);
        // The ages sit on either side of the limits: items older than 6000 ticks and orbs older
        // than 3600 are removed, while ones at exactly 6000 and 3600 stay.
        Entity oldItem = spawn("diamond 40 64 40", 6001);
        Entity agedItem = spawn("coal 40 64 40", 6000);
        Item delayed = (Item) spawn("emerald 40 64 40", 100000);
        // A pickup delay keeps this very old emerald from being removed.
        delayed.setPickupDelay(40);
        Entity oldOrb = spawn("experience_orb 40 64 40", 3601);
        Entity agedOrb = spawn("experience_orb 40 64 40", 3600);
        spawn("zombie 40 64 40 3", 100000);
        server.run("tps 10");
        assertTrue(optimizeNow().contains("Cleaned: 1 items, 1 XP orbs, 0 mobs, 0 chunks"));
        assertEquals(List.of(false, true, true, false, true), List.of(oldItem.isValid(), agedItem.isValid(),
                delayed.isValid(), oldOrb.isValid(), agedOrb.isValid()));
        // All three zombies remain despite the limit of 1, because low TPS alone does not trim
        // mobs.
        assertEquals(3, server.world().getEntities().stream().filter(e -> e instanceof Monster).count());
    }

    @Test
    void criticalMemoryRemovesMobsPastChunkLimitsButSparesProtectedOnes() throws Exception {
        // A critical threshold of 0 percent puts any memory use over it, so the mob and chunk
        // rules run.
        start("optimization.critical_memory_percent", 0,
                "optimization.max_monsters_per_chunk", 2, "optimization.max_animals_per_chunk", 1);
        Entity zombie = spawn("zombie 40 64 40 3", 0);
        Entity named = spawn("zombie 40 64 40 name=Bob", 0);
        Entity cow = spawn("cow 40 64 40 2", 0);
        Entity wolf = spawn("wolf 40 64 40 tamed", 0);
        Entity horse = spawn("horse 40 64 40", 0);
        horse.addPassenger(spawn("villager 40 64 40", 0));
        // Two mobs go: one zombie over the limit of 2 and one cow over the limit of 1. The named
        // zombie, the tamed wolf and the horse carrying a villager are spared, and the ones
        // removed are the last of their batches, as spawn returned them.
        assertTrue(optimizeNow().contains("Cleaned: 0 items, 0 XP orbs, 2 mobs, 0 chunks"));
        assertEquals(List.of(false, true, false, true, true), List.of(zombie.isValid(), named.isValid(),
                cow.isValid(), wolf.isValid(), horse.isValid()));
        // Nine entities were summoned and two removed, leaving seven.
        assertEquals(7, server.world().getEntities().size(), "2 zombies, Bob, cow, wolf, horse, villager");
    }

    @Test
    void criticalMemoryUnloadsOnlyIdleChunks() throws Exception {
        start("optimization.critical_memory_percent", 0);
        server.run("join Steve");
        // Block x 88 lies in chunk 5 and x 100 in chunk 6; z 200 and -200 lie in chunks 12 and -13
        // (the coordinate divided by 16, rounded down).
        for (String at : List.of("88 64 0", "100 64 0", "200 64 200", "200 64 -200")) server.run("setblock " + at + " STONE");
        server.world().setChunkForceLoaded(12, -13, true);
        spawn("villager 300 64 0", 0);
        spawn("armor_stand 400 64 0", 0);
        spawn("cow 500 64 0 name=Daisy", 0);
        assertTrue(optimizeNow().contains("0 mobs, 2 chunks"));
        // Only chunks 6,0 and 12,12 unload. Chunk 5,0 stays, the force-loaded 12,-13 stays, and
        // the chunks holding the villager, armor stand and named cow (18, 25 and 31) stay.
        assertEquals(List.of("0,0", "12,-13", "18,0", "25,0", "31,0", "5,0"), loadedChunks());
    }

    @Test
    void batchSizeCapsEachPass() throws Exception {
        start("optimization.critical_memory_percent", 0, "optimization.batch_size", 4,
                "optimization.max_monsters_per_chunk", 0);
        server.run("join Steve");
        for (String kind : List.of("diamond", "experience_orb", "zombie")) spawn(kind + " 40 64 40 6", 0);
        // Makes every drop old enough for the age rule, while the limit of 0 puts all zombies over
        // it.
        server.world().getEntities().forEach(e -> e.setTicksLived(100000));
        server.run("setblock 200 64 200 STONE");
        server.run("setblock 300 64 0 STONE");
        server.run("tps 10");
        // A batch size of 4 caps each kind per pass, so the six of each go as 4, then 2. The two
        // chunks set up at 12,12 and 18,0 unload one per pass.
        assertTrue(optimizeNow().contains("Cleaned: 4 items, 4 XP orbs, 4 mobs, 1 chunks"));
        assertTrue(optimizeNow().contains("Cleaned: 2 items, 2 XP orbs, 2 mobs, 1 chunks"));
        assertEquals(List.of("0,0", "2,2"), loadedChunks());
    }
}
