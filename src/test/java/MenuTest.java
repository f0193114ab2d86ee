/*
 * Checks booting and each main menu screen: loading, the title tune, menu wrapping and slide-in,
 * help pages, the score table, the sound option and about. Each test starts from Phone.menu and
 * opens an item with choose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// 菜单与设置：开机、主菜单、帮助、高分榜、声音选项、关于
public class MenuTest extends OnPhone {

    @Test(timeout = 20000)
    public void startLoadsEverythingAndReachesTheTitle() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Phone copied these at the splash, so the four images are still checked here.
            assertNotNull("logo " + i, phone.logos[i]);
        }
        // The load counter must reach 85 and each tone's data match its soundLengths entry.
        assertEquals(85, Phone.num(canvas, "loadedCount"));
        Object[] sounds = (Object[]) Phone.get(canvas, "sounds");
        int[] lengths = (int[]) Phone.get(canvas, "soundLengths");
        for (int i = 0; i < 8; i++) {
            assertEquals("tone " + i, lengths[i], ((byte[]) Phone.get(sounds[i], "data")).length);
        }
        // The loading logos are freed once the title shows, and the title tune plays.
        phone.menu();
        // -7 goes back to the title, state 3, where logo slot 2 is empty and sound 0 plays.
        phone.press(-7);
        assertEquals(3, phone.state());
        assertNull(((Object[]) Phone.get(canvas, "logoImages"))[2]);
        assertEquals(0, Phone.num(canvas, "playingSound"));
    }

    @Test(timeout = 20000)
    public void mainMenuWrapsSlidesInAndGoesBack() throws Exception {
        phone.menu();
        // KEY_NUM8 (56) moves down to park on item 0; -1 then wraps up to 5, -2 wraps to 0, and
        // KEY_NUM2 (50) moves up.
        while (Phone.num(canvas, "menuIndex") != 0) {
            phone.press(56);
        }
        phone.press(-1);
        assertEquals(5, Phone.num(canvas, "menuIndex"));
        phone.press(-2);
        assertEquals(0, Phone.num(canvas, "menuIndex"));
        phone.press(56);
        assertEquals(1, Phone.num(canvas, "menuIndex"));
        phone.press(50);
        assertEquals(0, Phone.num(canvas, "menuIndex"));
        // The selector box and light slide in from the edges over the next paints.
        Phone.waitFor(canvas, "selectorX", 36);
        Phone.waitFor(canvas, "arrowX", 126);
        phone.press(-7);
        assertEquals(3, phone.state());
    }

    @Test(timeout = 20000)
    public void helpFlipsTwoPagesAndGoesBack() throws Exception {
        phone.menu();
        phone.choose(1);
        assertEquals(5, phone.state());
        // -4 turns to page 1, -3 back to 0, and KEY_NUM5 (53) leaves help.
        assertEquals(0, Phone.num(canvas, "helpPage"));
        phone.press(-4);
        assertEquals(1, Phone.num(canvas, "helpPage"));
        phone.press(-3);
        assertEquals(0, Phone.num(canvas, "helpPage"));
        phone.press(53);
        assertEquals(4, phone.state());
    }

    @Test(timeout = 20000)
    public void highScoresShowTheRecordStore() throws Exception {
        phone.menu();
        phone.choose(2);
        assertEquals(7, phone.state());
        int[] scores = (int[]) Phone.get(canvas, "highScores");
        // The record holds the default table as ints 6 to 10 and zeros in ints 1 to 5.
        assertArrayEquals(new int[] {50000, 40000, 30000, 20000, 10000}, scores);
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], Phone.saved(i + 6));
            assertEquals(0, Phone.saved(i + 1));
        }
        phone.press(-7);
        assertEquals(4, phone.state());
    }

    @Test(timeout = 20000)
    public void soundOptionTogglesSavesAndSilences() throws Exception {
        phone.menu();
        phone.choose(3);
        assertEquals(6, phone.state());
        phone.press(-3);
        // -3 turns sound off and -7 saves it as int 0; the next -7 reaches the title with no tune,
        // playingSound -1.
        assertEquals(0, Phone.num(canvas, "soundOn"));
        phone.press(-7);
        assertEquals(0, Phone.saved(0));
        // With sound off the title tune is not started.
        phone.press(-7);
        assertEquals(3, phone.state());
        assertEquals(-1, Phone.num(canvas, "playingSound"));
        phone.menu();
        phone.choose(3);
        // -4 turns sound back on and -5 saves 1, so sound 0 plays at the title again.
        phone.press(-4);
        phone.press(-5);
        assertEquals(1, Phone.saved(0));
        phone.press(-7);
        assertEquals(0, Phone.num(canvas, "playingSound"));
    }

    @Test(timeout = 20000)
    public void aboutShowsAndGoesBack() throws Exception {
        phone.menu();
        phone.choose(4);
        assertEquals(11, phone.state());
        phone.press(-5);
        assertEquals(4, phone.state());
    }
}
