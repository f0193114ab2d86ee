/*
 * Plays level 1 in the emulator and checks the running game: scrolling, spawning, scoring and
 * movement, each pickup kind, the bomb, the pause menu and damage up to game over. Helpers read
 * the player, count live sprites in a pool and drop a pickup on the ship while paused. Each test
 * starts with newGame and moves sprites or sets fields by reflection, with hold or short sleeps
 * giving the game thread time between checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// 游戏中：射击得分、道具、保险、暂停菜单、受伤与游戏结束
public class PlayTest extends OnPhone {

    static Object player() throws Exception {
        return Phone.get(canvas, "player");
    }

    /**
     * Counts alive flags in the first count slots; callers pass 24 enemies, 25 pickups or bullets
     * and 52 enemy shots.
     */
    static int alive(String pool, int count) throws Exception {
        Object[] sprites = (Object[]) Phone.get(canvas, pool);
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (Phone.get(sprites[i], "alive").equals(Boolean.TRUE)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Drops a pickup onto the ship while the game is paused, then resumes.
     */
    static void drop(int type) throws Exception {
        phone.press(-6);
        Object player = player();
        // The pickup appears 10 to the right of the ship while paused, so the ship meets it soon
        // after choose(0) resumes.
        phone.call("spawnPickup", new Object[] {type, Phone.num(player, "posX") + 10, Phone.num(player, "posY")});
        phone.choose(0);
    }

    @Test(timeout = 30000)
    public void playScrollsSpawnsFiresAndScores() throws Exception {
        phone.newGame();
        Object player = player();
        assertEquals(1, Phone.num(canvas, "level"));
        // After the first kill, scrolling, spawning and score must all have happened, with either
        // a counted star drop or a live pickup.
        while (Phone.num(canvas, "killCount") == 0) {
            phone.hold();
        }
        // Bullets from the ship killed an enemy spawned by the tick table, for score and a drop.
        assertTrue(Phone.num(canvas, "scrollTicks") > 0);
        assertTrue(Phone.num(canvas, "totalEnemies") > 0);
        assertTrue(Phone.num(player, "score") > 0);
        assertTrue(Phone.num(canvas, "starsDropped") + alive("pickups", 25) > 0);
        while (alive("projectiles", 52) == 0) {
            phone.hold();
        }
        // Enemies follow their move records.
        Object[] enemies = (Object[]) Phone.get(canvas, "enemies");
        int[] ys = new int[24];
        // Samples posY of all 24 slots, waits 200 ms and repeats until a live enemy not yet dead
        // has moved.
        for (int moved = 0; moved == 0; ) {
            for (int i = 0; i < 24; i++) {
                ys[i] = Phone.num(enemies[i], "posY");
            }
            Thread.sleep(200);
            for (int i = 0; i < 24; i++) {
                if (Phone.get(enemies[i], "alive").equals(Boolean.TRUE) && Phone.get(enemies[i], "dead").equals(Boolean.FALSE)
                        && Phone.num(enemies[i], "posY") != ys[i]) {
                    moved++;
                }
            }
        }
        // A press moves the ship at once, a held key keeps it moving, a release stops it.
        int x = Phone.num(player, "posX");
        // press sleeps 150 ms, so the key is held about 550 ms; the move must exceed 12 in steps
        // of 4, e.g. 28, and stop within the next 300 ms.
        phone.press(-4);
        Thread.sleep(400);
        phone.release(-4);
        x = Phone.num(player, "posX") - x;
        assertTrue("moved " + x, x > 12 && x % 4 == 0);
        x = Phone.num(player, "posX");
        Thread.sleep(300);
        assertEquals(x, Phone.num(player, "posX"));
        // No fire key was pressed, yet player bullets must be alive.
        assertTrue(alive("playerBullets", 25) > 0);
    }

    @Test(timeout = 30000)
    public void pickupsAddHealthStarsShotsAndBombs() throws Exception {
        phone.newGame();
        Object player = player();
        // Health pickups, type 3: 10 becomes 17, while 15 becomes 21 rather than 22, so health
        // caps at 21.
        Phone.set(player, "health", 10);
        drop(3);
        Phone.waitFor(player, "health", 17);
        Phone.set(player, "health", 15);
        drop(3);
        Phone.waitFor(player, "health", 21);
        int score = Phone.num(player, "score");
        // A star, type 0, adds 50 to the score and counts once.
        drop(0);
        Phone.waitFor(canvas, "starsCollected", 1);
        assertEquals(score + 50, Phone.num(player, "score"));
        // Type 2 raises the tier 0 to 3 to 6; a third leaves it at 6.
        drop(2);
        Phone.waitFor(player, "pattern", 3);
        drop(2);
        Phone.waitFor(player, "pattern", 6);
        drop(2);
        Thread.sleep(300);
        assertEquals(6, Phone.num(player, "pattern"));
        // The top tier fires five bullets a volley, then times out to three.
        Object[] bullets = (Object[]) Phone.get(canvas, "playerBullets");
        boolean five = false;
        // Spins until a live bullet has slotIndex 4, the fifth of a volley.
        while (!five) {
            for (int i = 0; i < 25; i++) {
                five |= Phone.get(bullets[i], "alive").equals(Boolean.TRUE) && Phone.num(bullets[i], "slotIndex") == 4;
            }
        }
        // fireTimer at 3 runs the top tier out, after which it falls back to 3.
        Phone.set(canvas, "fireTimer", 3);
        Phone.waitFor(player, "pattern", 3);
        // A bomb pickup at 3 leaves 3; after KEY_NUM0 (48) spends one, the next brings it back to
        // 3.
        drop(1);
        Thread.sleep(300);
        assertEquals(3, Phone.num(player, "bombs"));
        phone.press(48);
        drop(1);
        Phone.waitFor(player, "bombs", 3);
    }

    @Test(timeout = 30000)
    public void bombClearsEnemiesAndShotsButOnlyHurtsTheBoss() throws Exception {
        phone.newGame();
        Object player = player();
        // Once enemies and shots are live, KEY_NUM0 spends a bomb, taking the count from 3 to 2.
        while (alive("enemies", 24) == 0 || alive("projectiles", 52) == 0) {
            phone.hold();
        }
        phone.press(48);
        assertEquals(2, Phone.num(player, "bombs"));
        Phone.waitFor(canvas, "bombing", Boolean.FALSE);
        Object[] enemies = (Object[]) Phone.get(canvas, "enemies");
        // When bombing ends, every live enemy below type 11 must be dead, no shot left and kills
        // counted.
        for (int i = 0; i < 24; i++) {
            int type = Phone.num(enemies[i], "type");
            if (Phone.get(enemies[i], "alive").equals(Boolean.TRUE) && type < 11) {
                assertEquals(Boolean.TRUE, Phone.get(enemies[i], "dead"));
            }
        }
        assertEquals(0, alive("projectiles", 52));
        assertTrue(Phone.num(canvas, "killCount") > 0);
        // Entry 96 with the clock at 1545 brings the type-11 boss; a bomb must take at least 20
        // health without killing it or ending bossActive.
        Phone.set(canvas, "patternIndex", 96);
        Phone.set(canvas, "levelTicks", 1545);
        while (phone.enemy(11) == null) {
            phone.hold();
        }
        Object boss = phone.enemy(11);
        int health = Phone.num(boss, "health");
        phone.press(48);
        Phone.waitFor(canvas, "bombing", Boolean.FALSE);
        assertTrue(Phone.num(boss, "health") <= health - 20);
        assertFalse(((Boolean) Phone.get(boss, "dead")).booleanValue());
        assertEquals(Boolean.TRUE, Phone.get(canvas, "bossActive"));
    }

    @Test(timeout = 30000)
    public void pauseMenuHoldsPlayAndLeadsToItsScreens() throws Exception {
        phone.newGame();
        phone.press(-6);
        assertEquals(15, phone.state());
        // levelTicks must not change over 300 ms while paused.
        int ticks = Phone.num(canvas, "levelTicks");
        Thread.sleep(300);
        assertEquals(ticks, Phone.num(canvas, "levelTicks"));
        // Pause items 1 to 3 open states 5, 7 and 6; -7, 53 and -5 lead back to the pause menu,
        // state 15.
        int[] back = {-7, 53, -5};
        for (int item = 1; item <= 3; item++) {
            phone.choose(item);
            assertEquals(new int[] {5, 7, 6}[item - 1], phone.state());
            phone.press(back[item - 1]);
            assertEquals(15, phone.state());
        }
        phone.choose(0);
        assertEquals(9, phone.state());
        // Another screen hiding the canvas pauses the game too.
        DisplayAccess display = MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).getDisplayAccess();
        // Showing a Form over the canvas must pause the game; the canvas is shown again for the
        // quit check.
        display.setCurrent(new Form("call"));
        Phone.waitFor(canvas, "state", 15);
        display.setCurrent((Displayable) canvas);
        // Quitting goes to the title without saving the score.
        Phone.set(player(), "score", 99999);
        // 99999 would top the table, yet record int 6 stays 50000 after quitting through item 4.
        phone.choose(4);
        assertEquals(3, phone.state());
        assertEquals(50000, Phone.saved(6));
    }

    @Test(timeout = 30000)
    public void damageBlinksCostsTiersAndGameOverSavesTheScore() throws Exception {
        phone.newGame();
        Object player = player();
        // Steer the ship into an enemy shot while paused.
        Object[] shots = (Object[]) Phone.get(canvas, "projectiles");
        // Waits for a live shot, pauses, and places the ship on the first one by its half sizes,
        // so resuming brings a hit.
        while (alive("projectiles", 52) == 0) {
            Thread.sleep(20);
        }
        phone.press(-6);
        for (int i = 0; i < 52; i++) {
            if (Phone.get(shots[i], "alive").equals(Boolean.TRUE)) {
                Phone.set(player, "posX", Phone.num(shots[i], "posX") - 17 + Phone.num(shots[i], "halfW"));
                Phone.set(player, "posY", Phone.num(shots[i], "posY") - 11 + Phone.num(shots[i], "halfH"));
                break;
            }
        }
        phone.choose(0);
        // The hit must set invulnerable and cut health below 21, then waits for that to end.
        Phone.waitFor(canvas, "invulnerable", Boolean.TRUE);
        assertTrue(Phone.num(player, "health") < 21);
        Phone.waitFor(canvas, "invulnerable", Boolean.FALSE);
        // A wall costs 8 and a shot tier every tick, and at 0 the ship explodes and the scores
        // are saved.
        Phone.set(player, "health", 21);
        // Tier 6 and score 45000 let the losses and table entry be checked; entry 5 with the clock
        // at 130 brings the type-88 wall.
        Phone.set(player, "pattern", 6);
        Phone.set(player, "score", 45000);
        Phone.set(canvas, "patternIndex", 5);
        Phone.set(canvas, "levelTicks", 130);
        while (phone.enemy(88) == null) {
            Thread.sleep(20);
        }
        Object wall = phone.enemy(88);
        // The ship is pinned to the wall every 20 ms until it is dead or gameOver is set; its tier
        // must end at 0.
        while (Phone.get(player, "dead").equals(Boolean.FALSE) && Phone.get(canvas, "gameOver").equals(Boolean.FALSE)) {
            Phone.set(player, "posX", Phone.num(wall, "posX") + 5);
            Phone.set(player, "posY", Phone.num(wall, "posY") - 6);
            Thread.sleep(20);
        }
        assertEquals(0, Phone.num(player, "pattern"));
        // 45000 goes below 50000 and pushes 10000 off, already saved as int 7; the game then
        // returns to the title.
        assertArrayEquals(new int[] {50000, 45000, 40000, 30000, 20000}, (int[]) Phone.get(canvas, "highScores"));
        assertEquals(45000, Phone.saved(7));
        Phone.waitFor(canvas, "gameOver", Boolean.TRUE);
        Phone.waitFor(canvas, "state", 3);
    }
}
