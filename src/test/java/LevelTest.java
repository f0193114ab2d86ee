/*
 * Drives the three levels through their bosses by jumping the level clock and spawn index, then
 * checks the clear screens, the mid-boss phase, every spawn entry and high-score saving. Helpers
 * spawn an entry's enemy, ram a boss to death and walk the clear sequence, all through Phone's
 * reflective field access on the shared canvas. Each test first reaches a known screen through
 * Phone.menu or newGame, since all share one emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 关卡：Boss、中途 Boss 的共享血量、过关统计与三关通关
public class LevelTest extends OnPhone {

    /**
     * Jumps the level's clock to just before a spawn entry and waits for its enemy.
     */
    static Object spawn(int entry, int tick, int type) throws Exception {
        // patternIndex points the spawner at the entry, and a clock three ticks short lets the
        // game reach it itself: spawn(96, 1550, 11) resumes at tick 1547.
        Phone.set(canvas, "patternIndex", entry);
        Phone.set(canvas, "levelTicks", tick - 3);
        // hold refills health on each 20 ms wait so the ship survives; the test timeout ends a
        // wait for an entry that never spawns.
        while (phone.enemy(type) == null) {
            phone.hold();
        }
        return phone.enemy(type);
    }

    /**
     * Rams the weakened boss with the ship, keeping the ship alive.
     */
    static void beat(Object boss) throws Exception {
        Object player = Phone.get(canvas, "player");
        // Health 1 leaves one hit; the ship is re-placed on every wait because the boss keeps
        // moving, until the game marks it dead.
        Phone.set(boss, "health", 1);
        while (Phone.get(boss, "dead").equals(Boolean.FALSE)) {
            Phone.set(player, "posX", Phone.num(boss, "posX") + Phone.num(boss, "halfW") - 17);
            Phone.set(player, "posY", Phone.num(boss, "posY") + Phone.num(boss, "halfH") - 11);
            phone.hold();
        }
    }

    /**
     * The clear sequence: the ship flies off, the stats count up, and -7 leads to the next level
     * with score, bombs and health kept, or after the last to the title.
     */
    static void clear(int level) throws Exception {
        Object player = Phone.get(canvas, "player");
        // levelClear must already be set by the boss's death; the waits then follow the fly-off
        // and the stats count to step 20 in state 16.
        assertEquals(Boolean.TRUE, Phone.get(canvas, "levelClear"));
        Phone.waitFor(canvas, "flyingOff", Boolean.TRUE);
        Phone.waitFor(canvas, "state", 16);
        Phone.waitFor(canvas, "statsStep", 20);
        assertEquals(level, Phone.num(canvas, "level"));
        assertTrue(Phone.num(canvas, "killCount") > 0);
        // Score, bombs and health are captured before -7 so they can be compared once the next
        // level has started.
        int[] kept = {Phone.num(player, "score"), Phone.num(player, "bombs"), Phone.num(player, "health")};
        phone.press(-7);
        // After level 3 there is no next level; the caller checks the return to the title.
        if (level < 3) {
            Phone.waitFor(canvas, "state", 9);
            assertEquals(level + 1, Phone.num(canvas, "level"));
            assertArrayEquals(kept, new int[] {Phone.num(player, "score"), Phone.num(player, "bombs"), Phone.num(player, "health")});
        }
    }

    @Test(timeout = 120000)
    public void bossesClearTheLevelsAndTheLastSavesTheScore() throws Exception {
        phone.newGame();
        Object player = Phone.get(canvas, "player");
        // Entry 96 at tick 1550 is level 1's type-11 boss, as the spawn-entry test's table also
        // lists.
        Object boss = spawn(96, 1550, 11);
        assertEquals(Boolean.TRUE, Phone.get(canvas, "bossActive"));
        // Past tick 1748 the escorts' entries replay, and the boss loops its moves.
        while (Phone.num(canvas, "levelTicks") < 1700) {
            phone.hold();
        }
        // Reaching entry 97 shows the spawner moved on while the boss stays alive.
        Phone.waitFor(canvas, "patternIndex", 97);
        assertEquals(Boolean.TRUE, Phone.get(boss, "alive"));
        beat(boss);
        clear(1);
        assertTrue(Phone.num(player, "score") >= 3000);
        // Level 2's boss is entry 111, type 16; level 3's is entry 97, type 17.
        beat(spawn(111, 1800, 16));
        clear(2);
        // With the score at 45000 before the last boss, the final score is expected at highScores
        // index 1 and as record int 7, bytes 28 to 31.
        Phone.set(player, "score", 45000);
        beat(spawn(97, 2050, 17));
        clear(3);
        Phone.waitFor(canvas, "state", 3);
        int score = Phone.num(player, "score");
        assertEquals(score, ((int[]) Phone.get(canvas, "highScores"))[1]);
        assertEquals(score, Phone.saved(7));
    }

    @Test(timeout = 60000)
    public void midBossPartsShareOnePoolThatEndsThePhase() throws Exception {
        phone.newGame();
        // Play is paused with -6 while level and startLevel are changed by reflection; choose(0)
        // resumes.
        phone.press(-6);
        // startLevel moves level 1 on to 2, as the assertion confirms.
        Phone.set(canvas, "level", 1);
        phone.call("startLevel", new Object[0]);
        phone.choose(0);
        assertEquals(2, Phone.num(canvas, "level"));
        // Entry 103 brings type 15, and parts 13 and 14 must be alive with it.
        spawn(103, 1730, 15);
        assertEquals(Boolean.TRUE, Phone.get(canvas, "midBossActive"));
        assertNotNull(phone.enemy(13));
        assertNotNull(phone.enemy(14));
        // The clock rewinds past tick 1775 while the phase lasts; the ship's hits drain the pool.
        while (Phone.num(canvas, "levelTicks") < 1770) {
            phone.hold();
        }
        // Once past 1770, this waits for the clock to be carried back below it; the spawner must
        // then sit at entry 106 with the phase still on.
        while (Phone.num(canvas, "levelTicks") >= 1770) {
            phone.hold();
        }
        assertEquals(106, Phone.num(canvas, "patternIndex"));
        assertTrue(Phone.num(canvas, "bossHealth") < 540);
        assertEquals(Boolean.TRUE, Phone.get(canvas, "midBossActive"));
        // With the pool at 273 the phase ends through play; all three parts must then be dead and
        // the spawner past entry 107.
        Phone.set(canvas, "bossHealth", 273);
        while (Phone.get(canvas, "midBossActive").equals(Boolean.TRUE)) {
            phone.hold();
        }
        assertTrue(Phone.num(canvas, "patternIndex") >= 108);
        for (int type = 13; type <= 15; type++) {
            assertEquals(Boolean.TRUE, Phone.get(phone.enemy(type), "dead"));
        }
        // The level goes on to its boss.
        while (phone.enemy(16) == null) {
            phone.hold();
        }
        assertEquals(Boolean.TRUE, Phone.get(canvas, "bossActive"));
    }

    @Test(timeout = 20000)
    public void everySpawnEntryReadsItsOwnMoveRecord() throws Exception {
        // Each level is started directly with level set one below it, and entries run until a tick
        // of 3000 ends the table.
        phone.menu();
        Object[] enemies = (Object[]) Phone.get(canvas, "enemies");
        int[][] bosses = {{96, 11}, {103, 13}, {104, 14}, {105, 15}, {111, 16}, {97, 17}};
        int[] bossLevels = {1, 2, 2, 2, 2, 3};
        for (int level = 1; level <= 3; level++) {
            Phone.set(canvas, "level", level - 1);
            phone.call("startLevel", new Object[0]);
            int[] ticks = ((int[][]) Phone.get(canvas, "spawnPatterns"))[level - 1];
            short[] offsets = (short[]) Phone.get(canvas, "moveOffsets");
            for (int k = 0; ticks[k] != 3000; k++) {
                // Slot 0 is freed before each spawn, which the assertions then read; the message
                // names the failing level and entry.
                Phone.set(enemies[0], "alive", Boolean.FALSE);
                Phone.set(canvas, "patternIndex", k);
                phone.call("spawnEnemy", new Object[0]);
                assertEquals("level " + level + " entry " + k, Boolean.TRUE, Phone.get(enemies[0], "alive"));
                // Offsets must rise strictly, so no two entries share a move record.
                assertTrue(k == 0 || offsets[k] > offsets[k - 1]);
                // Where an entry is a listed boss, its type must match, e.g. level 2 entry 105
                // gives type 15.
                for (int b = 0; b < bosses.length; b++) {
                    if (bossLevels[b] == level && bosses[b][0] == k) {
                        assertEquals(bosses[b][1], Phone.num(enemies[0], "type"));
                    }
                }
            }
        }
    }

    @Test(timeout = 20000)
    public void highScoresInsertBelowEqualsAndAreSaved() throws Exception {
        phone.menu();
        int[] scores = (int[]) Phone.get(canvas, "highScores");
        System.arraycopy(new int[] {50000, 40000, 30000, 20000, 10000}, 0, scores, 0, 5);
        Object player = Phone.get(canvas, "player");
        // 35000 pushes 10000 off; a second 40000 goes below the first; 30000 ties the last entry,
        // goes below it and falls off, leaving the table unchanged.
        int[][] after = {{50000, 40000, 35000, 30000, 20000}, {50000, 40000, 40000, 35000, 30000},
            {50000, 40000, 40000, 35000, 30000}};
        int[] inserted = {35000, 40000, 30000};
        for (int i = 0; i < 3; i++) {
            Phone.set(player, "score", inserted[i]);
            phone.call("insertHighScore", new Object[0]);
            assertArrayEquals(after[i], scores);
        }
        // saveRecords writes the five scores as record ints 6 to 10, bytes 24 to 43.
        phone.call("saveRecords", new Object[0]);
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], Phone.saved(i + 6));
        }
    }
}
