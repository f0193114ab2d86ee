/*
 * Runs a vertical-scrolling shooter on a 176×208 screen. One thread, started by restart, loops
 * every 80 ms and steps a state machine (splash, loading, title, menus, play, pause menu, stats),
 * while keyPressed and paint branch on the same state field. In play, updateGame moves the player,
 * bullets, enemy shots, enemies and pickups held in fixed Sprite pools, spawns enemies when
 * levelTicks matches the level's tick table, and resolves hits, bombs and the boss loops. Enemy
 * paths come from a per-level move file cut into records at a separator byte, and a map file is
 * painted into five offscreen strips that rotate as the view scrolls. Many helpers read and write
 * shared loop-index fields instead of taking parameters, and several animation counters advance
 * inside paint rather than in the update step.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 飞行射击游戏 Canvas — 核心绘制、输入与界面管理
public class ShooterCanvas extends FullCanvas
        implements Runnable {

    // 中途 Boss 战循环：结束 tick、回退 tick、回退后的模式索引
    public final int[] midBossTicks = {934, 1775, 1800};
    public final int[] loopResetTicks = {670, 1730, 1730};
    public final int[] loopResetPattern = {61, 106, 104};
    // Boss 战循环：结束 tick、回退 tick、回退后的模式索引
    public final int[] spawnEndTicks = {1748, 1850, 2110};
    /**
     * In a boss phase advanceStage loops part of the spawn table with these. Level 1 example: once
     * levelTicks passes 1748 it returns to 1550 with patternIndex 97, so the entries at 1598
     * through 1718 spawn again on each pass. Level 2 replays its group at 1820 and level 3 its
     * group at 2100.
     */
    public final int[] spawnResetTicks = {1550, 1800, 2050};
    /**
     * Each reset index points at the first entry after the reset tick, so an entry at the reset
     * tick itself is not replayed. On level 1, index 96 (tick 1550) spawns only once.
     */
    public final int[] spawnResetPattern = {97, 112, 98};
    // 每关敌人出现的 tick 表
    public final int[][] spawnPatterns = {
        {25, 50, 75, 100, 116, 136, 151, 167, 182, 204, 224, 259, 274, 294, 339, 339, 339, 379,
            379, 379, 379, 427, 427, 427, 427, 459, 474, 490, 500, 510, 545, 555, 565, 600, 610, 620, 653, 655, 665,
            675, 726, 726, 726, 790, 790, 790, 790, 790, 790, 790, 850, 850, 892, 892, 892, 932, 952, 985, 985, 985,
            1017, 1037, 1045, 1045, 1059, 1075, 1088, 1095, 1102, 1109, 1140, 1147, 1154, 1161, 1196, 1204, 1212, 1220,
            1255, 1263, 1271, 1279, 1320, 1320, 1328, 1328, 1336, 1336, 1344, 1344, 1374, 1399, 1436, 1436, 1468, 1493,
            1550, 1598, 1598, 1628, 1628, 1658, 1658, 1688, 1688, 1718, 1718, 3000},
        {40, 65, 120, 120, 140, 140, 220, 220, 220, 260, 270, 280, 310, 320, 330, 360, 360, 370, 370, 408, 430, 458,
            458, 458, 488, 488, 488, 522, 522, 600, 605, 605, 665, 665, 718, 725, 725, 775, 775, 778, 785, 785, 840,
            840, 848, 848, 855, 855, 855, 855, 942, 951, 951, 951, 960, 960, 960, 960, 1021, 1021, 1021, 1030, 1030,
            1030, 1030, 1090, 1090, 1141, 1141, 1150, 1150, 1201, 1201, 1210, 1210, 1210, 1210, 1281, 1281, 1281, 1281,
            1290, 1290, 1290, 1290, 1361, 1371, 1381, 1411, 1423, 1435, 1465, 1477, 1489, 1519, 1531, 1543, 1573, 1585,
            1597, 1627, 1639, 1651, 1730, 1730, 1730, 1760, 1760, 1790, 1790, 1790, 1800, 1820, 1820, 1820, 1820, 3000},
        {40, 65, 120, 120, 140, 140, 220, 220, 220, 260, 260, 275, 275, 300, 300, 300, 330, 330, 330, 330, 330, 350,
            380, 395, 415, 440, 465, 485, 515, 515, 525, 545, 560, 585, 590, 595, 600, 625, 660, 700, 700, 720, 780,
            780, 840, 840, 900, 930, 960, 960, 1020, 1020, 1080, 1080, 1140, 1140, 1200, 1200, 1260, 1290, 1320, 1320,
            1400, 1420, 1450, 1470, 1510, 1525, 1540, 1565, 1600, 1618, 1636, 1654, 1695, 1695, 1710, 1725, 1725, 1740,
            1755, 1755, 1770, 1785, 1785, 1800, 1815, 1815, 1830, 1845, 1845, 1895, 1895, 1895, 1930, 1930, 1930, 2050,
            2100, 2100, 2100, 3000}
    };

    /**
     * When set, updateGame steers the ship toward (60, 115) with moveTowards instead of reading
     * input, and keyPressed ignores game keys.
     */
    public boolean paused;
    /**
     * Set by advanceStage once a cleared level has held for 100 ticks. While it is set, the ship
     * rises 5 px per tick and ignores keys. It clears at tick 136, when the stats screen opens.
     */
    public boolean flyingOff;
    /**
     * Set when a type 11, 16 or 17 enemy dies. It stops spawning and scrolling, and it starts the
     * clearTicks countdown in advanceStage.
     */
    public boolean levelClear;
    /**
     * Set on every hit by onPlayerHit. It blocks damage from shots and makes the ship blink.
     * drawPlayer counts invulnTimer once per paint and clears the flag after the timer passes 22.
     */
    public boolean invulnerable;
    public int invulnTimer;
    /**
     * Set by drawPlayer when the death animation ends. drawGame then hides the ship and shows the
     * banner, and drawGameOver returns to the title 55 paints later.
     */
    public boolean gameOver;
    /**
     * When set, the bomb key and bomb handling do nothing, and enemy shots are not tested against
     * the ship.
     */
    public boolean frozen;
    /**
     * Raised by the bomb key and consumed by the next updateGame. Both of its branches clear the
     * flag, so one press produces one blast.
     */
    public boolean bombing;
    /**
     * Counts bomb blasts and wraps to 0 at 3. Only updateGame touches it.
     */
    public int bombCount;
    /**
     * True from the spawn of a type 11, 16 or 17 enemy until it dies or its image is missing. It
     * stops scrolling, makes advanceStage loop the spawn table, and turns a bomb into partial
     * damage.
     */
    public boolean bossActive;
    /**
     * Set when a type 13 to 15 enemy spawns before tick 1762. handleEnemyDeath clears it on level
     * 2 once bossHealth falls to 270.
     */
    public boolean midBossActive;
    /**
     * Pool slot of the most recently spawned boss-type enemy.
     */
    public int bossIndex;
    /**
     * True only on ticks where advanceStage moved the background. Dead enemies, dead shots and
     * particles of type below 3 move down 1 px on those ticks, so they stay with the ground.
     */
    public boolean scrolling;
    /**
     * Pixel shift of the strip ring. It rises on every second scroll tick and is reset to 0 when a
     * new strip is painted, so 112 scroll ticks move exactly one 56 px strip.
     */
    public int scrollOffset;
    public int scrollTicks = 0;
    /**
     * Counts ticks after a level clear in advanceStage and paints after game over in drawGameOver.
     * startLevel resets it, and drawGameOver resets it when it finishes.
     */
    public int clearTicks;
    public int statsStep;
    /**
     * Shared pool of health for boss parts of types 13 to 15. startLevel sets it to 540 on each
     * level. Contact, bullet and bomb damage to any such part is taken from here as well as from
     * the part's own health.
     */
    public int bossHealth;
    /**
     * Number of enemies spawned from the tick table this level, not counting walls and blocks. It
     * is raised before a free slot is looked for. The stats screen divides killCount by it to get
     * the kill rate.
     */
    public int totalEnemies;
    public int killCount;
    /**
     * Counts kills, and also counts enemies that reach the end of their path, because advanceEnemy
     * raises it too.
     */
    public int hitCount;
    /**
     * Raised for every star pickup spawned. startLevel does not reset it.
     */
    public int starsDropped;
    /**
     * Stars caught in this game. Only resetPlayer clears it, so it spans all three levels and
     * feeds the star table.
     */
    public int starsCollected;
    /**
     * Scratch value holding the damage of the current hit. The callers set it just before
     * damageBoss reads it.
     */
    public int damage;

    // 玩家与各对象池
    public Sprite player = null;
    /**
     * Each pool array is one slot longer than the loops that scan it: enemies 24 of 25, enemy
     * shots 52 of 53, player bullets 25 of 26, pickups 25 of 26, particles 30 of 31. A slot is
     * free when alive is false. Spawners take the lowest free slot and drop the spawn when none is
     * free.
     */
    public Sprite[] enemies = null;
    /**
     * Explosion effects. A frame below zero is a wait, and drawParticles frees the slot after
     * frame 12.
     */
    public Sprite[] particles = null;
    public Sprite[] playerBullets = null;
    /**
     * Enemy shots. pattern chooses the image in drawProjectiles, and speed times the velocity
     * gives most of the motion per tick.
     */
    public Sprite[] projectiles = null;
    /**
     * Holds the pickups that killed enemies drop (star, extra bomb, shot upgrade, health).
     * movePickups moves them and collectPickups takes them.
     */
    public Sprite[] pickups = null;
    /**
     * Ranges from 1 to 3 during play and is 0 only between resetPlayer and startLevel. Many tables
     * are indexed by level - 1.
     */
    private int level;

    // 输入
    InputStream resourceStream = null;
    /**
     * Held-direction flags. handleGameKey sets them, keyReleased and pauseGame clear them, and
     * movePlayer reads them every tick, so a held key keeps the ship moving.
     */
    public boolean upLeftHeld = false;
    public boolean upHeld = false;
    public boolean upRightHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean downLeftHeld = false;
    public boolean downHeld = false;
    public boolean downRightHeld = false;
    /**
     * Selected row, shared by the main menu (6 rows) and the pause menu (5 rows). drawMenuHeader
     * prints mainMenuItems[menuIndex] as the title of the submenus.
     */
    private int menuIndex;
    private int helpPage;
    private int helpFlip;

    // 移动数据
    public short moveCode;
    public short moveDuration;
    public short moveEvent;
    public short moveLength;

    public int unusedCounter;

    /**
     * drawOutlinedText switches back to this font after drawing with another one.
     */
    protected final Font fontPlain = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    protected final Font fontBold = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    protected MIDlet midlet;
    /**
     * Created once by startThread. Its run loop never returns.
     */
    protected Thread gameThread;

    private Random random = new Random();
    private int state = 0; // 0:空闲 1:开机动画 2:加载 3:标题 4:主菜单 5:帮助 6:声音 7:高分榜 9:游戏 11:关于 15:暂停菜单 16:统计
    /**
     * Screen that help, options, high scores and about return to: 9 sends them back to the pause
     * menu, any other value to the main menu. handleGameKey sets 9 when pausing, and setState(4)
     * and setState(9) set 4.
     */
    private int returnState = 4;
    /**
     * Successful loads so far. drawLoading turns it into the width of the progress bar.
     */
    private int loadedCount;

    // 资源
    private Image[] bgTiles = new Image[2];
    private Image titleImage;
    private Image copyrightImage;
    private Image[] appearImages = new Image[3];
    private Image wallImage;
    private Image blockImage;
    private Image selectorLightImage;
    private Image selectorBoxImage;
    private Image[] logoImages = new Image[4];
    /**
     * Shared art. drawNumber and drawHud cut their digit glyphs, frame and bomb icon out of image
     * 21.
     */
    private Image[] commonImages = new Image[29];
    private Image[] enemyImages = new Image[19];
    private Image[] bulletImages = new Image[13];
    private Image[] bossImages = new Image[7];
    /**
     * Opened and closed inside each call to loadRecords and saveRecords.
     */
    private RecordStore recordStore;
    /**
     * 1 means on and 0 means off. It is stored as int 0 of the record.
     */
    private int soundOn;
    /**
     * Kept in descending order by insertHighScore. It is stored as ints 6 to 10 of the record.
     */
    private int[] highScores = new int[5];
    /**
     * Kept in descending order by insertHighStars. It is stored as ints 1 to 5 of the record.
     */
    private int[] highStars = new int[5];
    /**
     * Exact byte size of each tone file, /0.ott to /7.ott. readResource allocates a buffer of this
     * size for each.
     */
    protected static int[] soundLengths = {74, 15, 18, 16, 61, 32, 74, 64};
    protected Sound[] sounds = new Sound[8];
    /**
     * Id of the last sound started, or -1 after stopSound. playSound reads it to keep short
     * effects from cutting into the longer tunes 5, 6 and 7.
     */
    protected int playingSound;

    /**
     * Seconds that the top shot tier lasts on each level. It is turned into 80 ms ticks as 1000 *
     * s / 80, so level 1 gives 125 ticks and level 3 gives 200.
     */
    private static final int[] fireDelays = {10, 13, 16};
    /**
     * Ticks left before the top tier drops back. It starts at 125, the level 1 value.
     */
    private int fireTimer = 125;
    /**
     * Offsets added to the enemy's position before a hit test. They are set per enemy from
     * collideOffsetsX/Y, or to zero.
     */
    int hitOffsetX;
    int hitOffsetY;
    /**
     * Place of the bullet being created within the player's current volley.
     */
    public int volleyIndex;
    /**
     * Ticks since the last player volley. updateGame adds 1 at the end of every tick and
     * firePlayerBullets fires only above 4, so a volley comes every 5 ticks.
     */
    public int fireCooldown = 0;
    /**
     * Rises by 4 per loop in state 1. It doubles as the clip width that reveals the splash logo,
     * and loading starts at 200, after 50 loops.
     */
    private int splashTicks = 0;

    /**
     * Slide-in positions of the two menu selector images. They are reset to -19 and 176 whenever
     * the selection moves, then stepped 4 px per paint toward 36 and 126.
     */
    int selectorX;
    int arrowX;

    // 数字绘制
    private int scoreValue;
    private int digit;
    private int digitIndex;

    /**
     * Rises by 29 on each background paint and wraps at 30000. Near stars move by this amount and
     * far stars by half of it.
     */
    private int starScroll = 0;
    private int animTick = 0;
    /**
     * Base y of ten background stars. drawStars moves the first five at the full rate and the last
     * five at half.
     */
    private static final int[] starYs = {70, 30, 27, 38, 80, 92, 31, 22, 57, 48};
    int starColor;
    int shakeTicks = 0;

    // 敌人子弹发射点偏移
    private static final int[] spawnOffsetsX = {14, 7, 15, 17, 11, 0, 0, 6, 6, 14, 17};
    private static final int[] spawnOffsetsY = {13, 16, 15, 11, 14, 0, 0, 18, 7, 12, 20};
    // 碰撞包围盒偏移
    private static final int[] collideOffsetsX = {6, 0, 0, 3, 1, 0, 0, 3, 0, 1, 3};
    private static final int[] collideOffsetsY = {2, 0, 0, 1, 2, 0, 0, 2, 0, 2, 2};
    /**
     * Per-shot damage for the type 17 volley, indexed by the shot's order in the volley. The two
     * tables below give half width and half height the same way. Only the first six entries are
     * reached, because that volley has at most six shots.
     */
    private static final int[] damageValues = {3, 4, 2, 2, 3, 5, 3, 2, 2, 0, 3, 3, 3, 3};
    private static final int[] projHalfWidths = {6, 7, 4, 7, 6, 0, 0, 6, 3, 0, 4, 4, 4, 2};
    private static final int[] projHalfHeights = {4, 8, 6, 7, 5, 0, 0, 4, 3, 0, 4, 5, 5, 3};
    /**
     * Image pattern for each shot of the type 17 volley, in volley order.
     */
    private static final int[] bulletPatterns = {0, 2, 4, 7, 12, 11};
    /**
     * Downward speed per level for the shots of the six-shot fan volley.
     */
    private static final int[] stepSpeeds = {2, 2, 3};

    protected byte[] moveData = null;
    /**
     * Size of moveOffsets for each level, and so the number of records readMoveData can index.
     */
    public final short[] moveSlotCounts = {107, 116, 101};
    /**
     * Exact size of each level's move file. moveData is allocated to this size and readMoveData
     * scans this many bytes.
     */
    static final short[] moveDataLengths = {1620, 1710, 1800};
    /**
     * Level whose move data is currently in moveData. loadMoveData compares against it to skip
     * reloading.
     */
    protected byte loadedLevel = 0;
    /**
     * Start offset of each record in moveData.
     */
    protected short[] moveOffsets = null;

    /**
     * Five 176×56 offscreen strips that form a ring. drawBackgroundTile paints into
     * scrollGraphics[scrollSlot], and drawScrollBackground stacks all five (280 px), which covers
     * the 208 px screen while the ring shifts.
     */
    private Image[] scrollImages = new Image[5];
    private Graphics[] scrollGraphics = new Graphics[5];
    /**
     * Ring slot painted last. drawScrollBackground places that slot at the top of the stack.
     */
    private byte scrollSlot = 0;
    /**
     * Map file of the current level, read when first needed. startLevel sets it to null so the
     * first strip of a new level reads the right file.
     */
    byte[] mapTiles = null;

    // 菜单/帮助文本
    private static final String[] contactLines = {"客服电话", "010-55550000",
        "电子邮件", "service@mobile-games.example", "公司主页",
        "www.mobile-games.example", "示例公司"};
    /**
     * Row order matters: handleMenuKey maps rows 0 to 5 to start, help, high scores, options,
     * about and exit.
     */
    private static final String[] mainMenuItems = {"开始游戏",
        "游戏帮助", "高 分 榜", "游戏选项", "关于我们",
        "退出游戏"};
    /**
     * Rows 1 to 3 match the main menu's rows, so drawMenuHeader's lookup into mainMenuItems gives
     * the right title when a submenu is opened from either menu.
     */
    private static final String[] pauseMenuItems = {"继续游戏",
        "游戏帮助", "高 分 榜", "游戏选项", "退出游戏"};

    /**
     * Loop indices are kept as fields. Helpers such as setPickupParams, initEnemy and
     * drawAppearAnimation read them instead of taking the slot as a parameter, so the caller's
     * loop value must be current when they run.
     */
    private int spriteIndex;
    private int drawIndex;
    /**
     * Next entry of the current level's tick table. It is also the move record that spawnEnemy and
     * initEnemy read for the enemy being spawned.
     */
    public int patternIndex = 0;
    /**
     * Slots picked for the volley that spawnProjectile is building. Entry k holds the slot of shot
     * k, and the entry after the last placed shot holds the scan position for the next one.
     */
    public int[] projectileSlots;
    public int projectileMoveIndex;
    public int enemyIndex;
    public int levelTicks = 0;
    /**
     * Same as projectileSlots but for the player's volley in firePlayerBullets.
     */
    public int[] spawnSlots;
    public int projectileScan;
    public int enemySlot;
    public int pickupIndex;
    /**
     * Number of shots placed so far in the volley being built.
     */
    public int spawnCount;
    public int bulletSlot;
    /**
     * Signs taken off dx and dy by computeAimDirection and multiplied back onto the chosen
     * velocity.
     */
    public int dirX;
    public int dirY;
    private int flickerFrame;
    /**
     * Tilt image for the ship as drawPlayer uses it: 0 level, 1 left, 2 right (mirrored). Any key
     * release resets it to 0.
     */
    private int lastDir;

    /**
     * The five strip images are created up front so drawBackgroundTile can paint into them at any
     * time. The sprite pools are built once here and reused across games.
     */
    public ShooterCanvas(Midlet midlet) {
        this.midlet = midlet;
        for (int i = 0; i < 5; i++) {
            scrollImages[i] = Image.createImage(176, 56);
            scrollGraphics[i] = scrollImages[i].getGraphics();
        }
        initSprites();
    }

    /**
     * State 0 paints nothing and run's switch does nothing for it. The game thread is created only
     * if none exists yet.
     */
    public void restart() {
        state = 0;
        startThread();
    }

    protected void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    protected void showNotify() {
    }

    /**
     * Called by the platform when the canvas leaves the screen, so play is paused instead of going
     * on unseen.
     */
    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Clears every held-direction flag because the matching keyReleased may never arrive while the
     * canvas is hidden. Without this the ship would keep drifting after a resume.
     */
    public void pauseGame() {
        stopSound();
        upLeftHeld = false;
        upHeld = false;
        upRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        downLeftHeld = false;
        downHeld = false;
        downRightHeld = false;
        // Only live play opens the pause menu. During the fly-off, while paused, or in any menu
        // the state is left as it is.
        if (state == 9 && !flyingOff && !paused) {
            returnState = state;
            setState(15);
        }
    }

    public void exitGame() {
        midlet.notifyDestroyed();
    }

    /**
     * Loads /<name>.png. A success counts toward the loading bar and forces a repaint, so the bar
     * moves while loading blocks the game thread. A failure logs the name and returns null, so
     * callers must cope with null images.
     */
    protected Image loadImage(String name) {
        Image img;
        try {
            img = Image.createImage("/" + name + ".png");
            loadedCount++;
        } catch (Exception ex) {
            System.out.println("EEEE " + name);
            return null;
        }
        // Collects garbage after each image because loading holds many decoded images at once.
        System.gc();
        repaint();
        serviceRepaints();
        return img;
    }

    /**
     * An interrupt only shortens the pause; it is not passed on.
     */
    protected void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    // 记录 RMS
    protected void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("record", true);
            // Holds 11 big-endian ints: int 0 is the sound flag, ints 1 to 5 the star counts and
            // ints 6 to 10 the scores.
            byte[] data = new byte[44];
            if (recordStore.getNumRecords() == 0) {
                soundOn = 1;
                for (int i = 0; i < 5; i++) {
                    highStars[i] = 0;
                    // Default scores run 50000, 40000, 30000, 20000, 10000, which keeps the table
                    // in descending order.
                    highScores[i] = (5 - i) * 10000;
                }
                writeInt(0, data, soundOn);
                for (int i = 0; i < 5; i++) {
                    writeInt(i + 1, data, highStars[i]);
                    writeInt(i + 6, data, highScores[i]);
                }
                recordStore.addRecord(data, 0, data.length);
            } else {
                // Record 1 is the single record added on first run; saveRecords overwrites it.
                byte[] rec = recordStore.getRecord(1);
                soundOn = readInt(0, rec);
                for (int i = 0; i < 5; i++) {
                    highStars[i] = readInt(i + 1, rec);
                    highScores[i] = readInt(i + 6, rec);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Inserts player.score before the first stored score that is lower. Example: {50000, 40000,
     * 30000, 20000, 10000} with 35000 gives i = 2 and ends as {50000, 40000, 35000, 30000, 20000}.
     * The test is strict, so a tie goes after the existing entry, and a score not above the fifth
     * is ignored.
     */
    protected void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (highScores[i] < player.score) {
                // On the last row nothing is shifted; the fifth score is simply replaced.
                if (4 != i) {
                    // Rows i to 3 move down one place and the old fifth row is dropped.
                    int[] tmp = new int[4 - i];
                    System.arraycopy(highScores, i, tmp, 0, tmp.length);
                    System.arraycopy(tmp, 0, highScores, i + 1, tmp.length);
                }
                highScores[i] = player.score;
                return;
            }
        }
    }

    /**
     * Same insertion as insertHighScore, applied to starsCollected. The two tables are updated
     * independently, so a game can enter one and not the other.
     */
    private void insertHighStars() {
        for (int i = 0; i < 5; i++) {
            if (highStars[i] < starsCollected) {
                if (4 != i) {
                    int[] tmp = new int[4 - i];
                    System.arraycopy(highStars, i, tmp, 0, tmp.length);
                    System.arraycopy(tmp, 0, highStars, i + 1, tmp.length);
                }
                highStars[i] = starsCollected;
                return;
            }
        }
    }

    /**
     * Rewrites record 1 in full. The store is opened without create, so this relies on loadRecords
     * having made it. Exceptions are swallowed.
     */
    protected void saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("record", false);
            byte[] data = new byte[44];
            writeInt(0, data, soundOn);
            for (int i = 0; i < 5; i++) {
                writeInt(i + 1, data, highStars[i]);
                writeInt(i + 6, data, highScores[i]);
            }
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the big-endian int at index offset, which is bytes 4 * offset to 4 * offset + 3.
     * Masking with 0xff stops negative bytes from sign-extending into the higher bits.
     */
    private int readInt(int offset, byte[] data) {
        return (data[0 + 4 * offset] & 0xff) << 24
                | (data[1 + 4 * offset] & 0xff) << 16
                | (data[2 + 4 * offset] & 0xff) << 8
                | data[3 + 4 * offset] & 0xff;
    }

    /**
     * Writes value as four big-endian bytes at index offset, the layout that readInt reads back.
     */
    private void writeInt(int offset, byte[] data, int value) {
        data[0 + 4 * offset] = (byte) (value >> 24 & 0xff);
        data[1 + 4 * offset] = (byte) (value >> 16 & 0xff);
        data[2 + 4 * offset] = (byte) (value >> 8 & 0xff);
        data[3 + 4 * offset] = (byte) (value >> 0 & 0xff);
    }

    // 资源加载
    private void loadImages() {
        if (selectorBoxImage == null) {
            selectorBoxImage = loadImage("sb");
        }
        if (selectorLightImage == null) {
            selectorLightImage = loadImage("sl");
        }
        if (titleImage == null) {
            titleImage = loadImage("title0");
        }
        if (copyrightImage == null) {
            copyrightImage = loadImage("copy");
        }
        if (blockImage == null) {
            blockImage = loadImage("block");
        }
        for (int i = 0; i < 29; i++) {
            commonImages[i] = loadImage("common" + i);
        }
        for (int i = 0; i < 3; i++) {
            appearImages[i] = loadImage("appear" + i);
        }
        for (int i = 0; i < 19; i++) {
            enemyImages[i] = loadImage("enemy" + i);
        }
        if (wallImage == null) {
            wallImage = loadImage("wall");
        }
        if (bulletImages[0] == null) {
            for (int i = 0; i < 13; i++) {
                bulletImages[i] = loadImage("ebullet" + i);
            }
        }
        for (int i = 0; i < 7; i++) {
            bossImages[i] = loadImage("boss" + i);
        }
    }

    /**
     * Reads each tone file into a buffer of its exact length from soundLengths and wraps it in a
     * Nokia Sound in tone format. The repaint after each one moves the loading bar.
     */
    private void loadSounds() {
        for (int i = 0; i < 8; i++) {
            byte[] data = readResource("/" + i + ".ott", soundLengths[i]);
            sounds[i] = new Sound(data, Sound.FORMAT_TONE);
            loadedCount++;
            repaint();
            serviceRepaints();
        }
    }

    // 从打包文件中按 5 字节长度头依次读取图片
    protected void loadImageSequence(String path, Image[] dest, int first, int count, int skip) {
        byte[] lenBuf = new byte[5];
        try {
            InputStream is = getClass().getResourceAsStream(path);
            for (int i = 0; i < skip; i++) {
                is.read(lenBuf);
                // A header reading "01234" means a 1234-byte body follows.
                is.skip(Integer.parseInt(new String(lenBuf)));
            }
            int remaining = count;
            int idx = first;
            while (remaining > 0) {
                is.read(lenBuf);
                int len = Integer.parseInt(new String(lenBuf));
                byte[] data = new byte[len];
                is.read(data);
                dest[idx] = Image.createImage(data, 0, len);
                System.gc();
                remaining--;
                idx++;
            }
            is.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads up to length bytes of a resource into a new buffer of exactly that size. Returns null
     * if anything fails.
     */
    protected static byte[] readResource(String path, int length) {
        byte[] data = new byte[length];
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            is.read(data);
            is.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // 音效
    private void playSound(int id) {
        if ((id == 1 || id == 2 || id == 3) && (playingSound == 7 || playingSound == 5 || playingSound == 6)) {
            return;
        }
        if (soundOn == 0) {
            return;
        }
        if (id == playingSound && (id == 5 || id == 6)) {
            return;
        }
        try {
            if (id == 0) {
                sounds[id].play(0);
            } else {
                sounds[id].play(1);
            }
            playingSound = id;
        } catch (Exception ex) {
        }
    }

    /**
     * -1 means nothing is playing, so the sounds array is indexed only after a sound was started.
     */
    private void stopSound() {
        try {
            if (playingSound != -1) {
                sounds[playingSound].stop();
                playingSound = -1;
            }
        } catch (Exception ex) {
        }
    }

    // 状态机
    protected void setState(int newState) {
        switch (newState) {
            case 2: { // 加载中
                // Forces a paint now, so the loading screen shows before run begins the blocking
                // loads.
                repaint();
                serviceRepaints();
                break;
            }
            case 3: { // 标题
                playSound(0);
                break;
            }
            case 4: { // 主菜单
                stopSound();
                // Restarts the selector slide-in from off screen.
                selectorX = -19;
                arrowX = 176;
                // Reaching the main menu ends the pause context, so submenus opened from here
                // return here.
                returnState = 4;
                break;
            }
            case 5: { // 帮助
                helpPage = 0;
                helpFlip = 0;
                break;
            }
            case 7: { // 高分榜
                helpFlip = 0;
                break;
            }
            case 9: { // 游戏中
                // Resuming play restarts the fitting tune, checked in order: clear, game over,
                // then boss. In ordinary play no tune is started.
                if (levelClear) {
                    playSound(5);
                } else if (gameOver) {
                    playSound(6);
                } else if (bossActive || midBossActive) {
                    playSound(7);
                }
                // Reset so the pause menu opens on its first row next time.
                menuIndex = 0;
                returnState = 4;
                break;
            }
            case 15: { // 暂停菜单
                selectorX = -19;
                arrowX = 176;
                break;
            }
            case 16: { // 统计
                playSound(4);
                // Restarts the line-by-line reveal in drawStats.
                statsStep = 0;
                break;
            }
            default:
                break;
        }
        state = newState;
    }

    /**
     * Single game loop: one step of the current state, a repaint, then an 80 ms sleep, so a tick
     * lasts about 80 ms plus the step. The loading in state 2 also runs on this thread and holds
     * up every tick until it finishes.
     */
    public void run() {
        // Only the four logo images are read before the splash starts.
        loadImageSequence("logos.dat", logoImages, 0, 4, 0);
        setState(1);
        while (true) {
            switch (state) {
                case 1: { // 开机动画
                    // Adds 4 per loop and reaches 200 after 50 loops, about 4 s.
                    if (splashTicks < 200) {
                        splashTicks += 4;
                    } else if (splashTicks >= 200) {
                        setState(2);
                    }
                    break;
                }
                case 2: { // 加载
                    repaint();
                    // Logos 0 and 1 are used only by the splash, so they are released before
                    // loading to free heap. Logos 2 and 3 stay for the loading screen.
                    if (logoImages[0] != null) {
                        logoImages[0] = null;
                        logoImages[1] = null;
                        System.gc();
                    }
                    // Records are read first, so soundOn is known before the title tune is
                    // requested.
                    loadRecords();
                    loadSounds();
                    loadImages();
                    setState(3);
                    break;
                }
                case 3: { // 标题
                    // The loading logos are released once the title shows.
                    if (logoImages[2] != null) {
                        logoImages[2] = null;
                        logoImages[3] = null;
                        System.gc();
                    }
                    break;
                }
                case 9: { // 游戏中
                    updateGame();
                    break;
                }
                default:
                    break;
            }
            repaint();
            sleep(80);
        }
    }

    /**
     * Counts down only while the top tier (pattern 6 or more) is active outside boss fights. At
     * zero it reloads the timer and drops the ship to pattern 3, the three-shot tier. On level 1
     * the reload is 1000 * 10 / 80 = 125 ticks.
     */
    private void updateFireTimer() {
        if (!midBossActive && !bossActive && player.pattern >= 6) {
            fireTimer--;
            if (fireTimer <= 0) {
                fireTimer = 1000 * fireDelays[level - 1] / 80;
                player.pattern = 3;
            }
        }
    }

    /**
     * One tick of play. The ship and bullets move before the hit tests, so the tests use this
     * tick's positions. Spawning comes after advanceStage, so a loop reset of levelTicks takes
     * effect in the same tick.
     */
    private void updateGame() {
        updateFireTimer();
        // Every 112 scroll ticks the view has moved one 56 px strip: the offset resets and the
        // next strip is painted into the oldest ring slot. On level 1 at scrollTicks 112 the strip
        // is 1 + 12 + 3 = 16, and its slot is (16 - 1) / 3 % 5 = 0, the slot that strip 1 held.
        if (scrollTicks % 112 == 0 && scrollTicks != 0) {
            scrollOffset = 0;
            drawBackgroundTile(level + 12 + scrollTicks / 112 * 3);
        }
        // Exactly one movement mode applies: steered while paused, rising during the fly-off, or
        // player control with automatic fire.
        if (paused) {
            moveTowards(60, 115);
        } else if (flyingOff) {
            player.posY -= 5;
        } else {
            movePlayer();
            firePlayerBullets();
        }
        movePlayerBullets();
        // Cleared here because advanceStage sets it again only on a tick where the background
        // moved.
        scrolling = false;
        advanceStage();
        moveProjectiles();
        updateEnemies();
        levelTicks++;
        // The while handles several entries that share a tick, such as the three at tick 339 on
        // level 1. The last entry, 3000, lies beyond every tick play reaches, so the loop cannot
        // run past the table.
        if (!levelClear) {
            while (spawnPatterns[level - 1][patternIndex] == levelTicks) {
                // Counted before spawnEnemy looks for a slot, so a spawn dropped for lack of slots
                // still counts toward the kill rate.
                totalEnemies++;
                spawnEnemy();
                patternIndex++;
            }
        }
        checkPlayerBulletHits();
        checkPlayerCollisions();
        checkProjectileHits();
        removeDeadEnemies();
        movePickups();
        collectPickups();
        // During a boss fight a bomb only chips 20 health off large enemies; otherwise it kills
        // every ordinary enemy. Both paths clear all enemy shots.
        if (bombing && !frozen) {
            spawnExplosions();
            bombCount++;
            if (midBossActive || bossActive) {
                killEnemiesPartial();
                bombing = false;
            } else {
                killEnemies();
                bombing = false;
            }
            if (bombCount >= 3) {
                bombCount = 0;
                bombing = false;
            }
        }
        fireCooldown++;
    }

    /**
     * Called after health has already been lowered. Every hit drops the shot tier by 3 (not below
     * 0) and restarts invulnerability. At 0 health it also saves both tables and sets off ten ring
     * explosions that wait 1 to 9 paints.
     */
    private void onPlayerHit() {
        if (!player.dead) {
            invulnTimer = 0;
            invulnerable = true;
            player.pattern -= 3;
            if (player.pattern < 0) {
                player.pattern = 0;
            }
            if (player.health <= 0) {
                // The tables are updated and saved at the moment of death, before the game-over
                // screen.
                insertHighScore();
                insertHighStars();
                saveRecords();
                playSound(6);
                player.frame = 0;
                player.dead = true;
                spawnRingEffect(8, 8, 1, 3);
                spawnRingEffect(-3, -6, 1, 4);
                spawnRingEffect(7, -12, 3, 4);
                spawnRingEffect(-9, 5, 4, 3);
                spawnRingEffect(5, -13, 5, 4);
                spawnRingEffect(-5, -15, 6, 3);
                spawnRingEffect(10, 13, 6, 4);
                spawnRingEffect(-15, 15, 7, 4);
                spawnRingEffect(2, 2, 8, 3);
                spawnRingEffect(-2, -1, 9, 4);
            }
        }
    }

    /**
     * Kills every live, undying enemy except types 50, 51, 80, 88 and 98, which a bomb leaves
     * standing. Each kill scores and counts like a normal kill. Only types below 11 drop a star
     * and chance pickups here; boss types and appear forms 100 and up drop nothing.
     */
    private void killEnemies() {
        for (int i = 0; i < 24; i++) {
            if (enemies[i].type != 50 && enemies[i].type != 51 && enemies[i].type != 88 && enemies[i].type != 80 && enemies[i].type != 98 && enemies[i].alive && !enemies[i].dead) {
                killCount++;
                hitCount++;
                player.score += enemies[i].score;
                enemies[i].health = 0;
                enemies[i].dead = true;
                if (enemies[i].type < 11) {
                    spawnPickup(0, enemies[i].posX + enemies[i].halfW, enemies[i].posY + enemies[i].halfH);
                    // randomInt(0, 100) returns 0 to 99, so <= 5 is 6 chances in 100 and <= 10 is
                    // 11 in 100.
                    if (randomInt(0, 100) <= 5) {
                        spawnPickup(1, enemies[i].posX - 5, enemies[i].posY + 5);
                    }
                    if (randomInt(0, 100) <= 10) {
                        spawnPickup(2, enemies[i].posX + (enemies[i].halfW << 1), enemies[i].posY + 5);
                    }
                }
            }
        }
        // All enemy shots are cleared together with the enemies.
        for (int i = 0; i < 52; i++) {
            if (projectiles[i].alive) {
                projectiles[i].alive = false;
            }
        }
    }

    /**
     * Used while a boss is up. Types 11 and above, which includes the appear forms 100 to 117,
     * only lose 20 health and are not checked for death here; their next bullet or contact hit
     * runs handleEnemyDeath. Types below 11 die as in killEnemies.
     */
    private void killEnemiesPartial() {
        for (int i = 0; i < 24; i++) {
            if (enemies[i].type != 50 && enemies[i].type != 51 && enemies[i].type != 88 && enemies[i].type != 80 && enemies[i].type != 98) {
                if (enemies[i].type >= 11) {
                    enemies[i].health -= 20;
                    if (enemies[i].type == 13 || enemies[i].type == 14 || enemies[i].type == 15) {
                        // Boss parts 13 to 15 also lose the 20 from the shared bossHealth.
                        bossHealth -= 20;
                    }
                } else if (enemies[i].alive && !enemies[i].dead) {
                    killCount++;
                    hitCount++;
                    player.score += enemies[i].score;
                    enemies[i].health = 0;
                    enemies[i].dead = true;
                    spawnPickup(0, enemies[i].posX + enemies[i].halfW, enemies[i].posY + enemies[i].halfH);
                    if (randomInt(0, 100) <= 5) {
                        spawnPickup(1, enemies[i].posX - 5, enemies[i].posY + 5);
                    }
                    if (randomInt(0, 100) <= 10) {
                        spawnPickup(2, enemies[i].posX + (enemies[i].halfW << 1), enemies[i].posY + 5);
                    }
                }
            }
        }
        for (int i = 0; i < 52; i++) {
            if (projectiles[i].alive) {
                projectiles[i].alive = false;
            }
        }
    }

    /**
     * Reads enemySlot and the damage field set by the caller. Only boss parts 13 to 15 feed
     * bossHealth.
     */
    private void damageBoss() { // 对 Boss 类型敌人造成伤害
        if (enemies[enemySlot].type == 13 || enemies[enemySlot].type == 14 || enemies[enemySlot].type == 15) {
            bossHealth -= damage;
        }
    }

    /**
     * Runs after every hit on the enemy at enemySlot, whether or not it died. On level 2 during
     * the mid-boss, once bossHealth is 270 or less (half of 540), it clears the screen and jumps
     * the spawn table to index 108 at tick 1762. The next spawns are then the group at 1790, and
     * this hit scores no kill.
     */
    private void handleEnemyDeath() { // 敌人死亡处理
        if (!player.dead) {
            if (bossHealth <= 270 && level == 2 && midBossActive) {
                killEnemies();
                midBossActive = false;
                patternIndex = 108;
                levelTicks = 1762;
                return;
            }
            if (enemies[enemySlot].health <= 0 && !enemies[enemySlot].dead) {
                playSound(3);
                enemies[enemySlot].health = 0;
                enemies[enemySlot].appearTick = 0;
                killCount++;
                hitCount++;
                if (player.alive) {
                    // No points are added once the ship is gone.
                    player.score += enemies[enemySlot].score;
                }
                enemies[enemySlot].dead = true;
                // Types 11, 16 and 17 end the level: the screen is cleared and levelClear starts
                // the exit sequence.
                if (enemies[enemySlot].type == 11 || enemies[enemySlot].type == 16 || enemies[enemySlot].type == 17) {
                    killEnemies();
                    bossActive = false;
                    levelClear = true;
                    playSound(5);
                }
                // An enemy with drop type 1 leaves only a health pickup, with no star or chance
                // drops.
                if (enemies[enemySlot].dropType == 1) {
                    spawnPickup(3, enemies[enemySlot].posX + (enemies[enemySlot].halfW << 1), enemies[enemySlot].posY + 5);
                    return;
                }
                spawnPickup(0, enemies[enemySlot].posX + enemies[enemySlot].halfW, enemies[enemySlot].posY + enemies[enemySlot].halfH);
                if (randomInt(0, 100) <= 5) {
                    spawnPickup(1, enemies[enemySlot].posX - 5, enemies[enemySlot].posY + 5);
                }
                if (randomInt(0, 100) <= 10) {
                    spawnPickup(2, enemies[enemySlot].posX + (enemies[enemySlot].halfW << 1), enemies[enemySlot].posY + 5);
                }
            }
        }
    }

    /**
     * Fills the first free pickup slot with the given type. If all 25 slots are taken, the drop is
     * lost. Only stars (type 0) count toward starsDropped.
     */
    private void spawnPickup(int type, int x, int y) {
        for (spriteIndex = 0; spriteIndex < 25; spriteIndex++) {
            if (!pickups[spriteIndex].alive) {
                pickups[spriteIndex].type = type;
                switch (pickups[spriteIndex].type) {
                    // Box and points per pickup type: star 6×6 worth 50, bomb 9×9, upgrade 7×7 and
                    // health 7×6, each worth 100.
                    case 0:
                        starsDropped++;
                        setPickupParams(6, 6, 50, x, y);
                        return;
                    case 1:
                        setPickupParams(9, 9, 100, x, y);
                        return;
                    case 2:
                        setPickupParams(7, 7, 100, x, y);
                        return;
                    case 3:
                        setPickupParams(7, 6, 100, x, y);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Works on the slot chosen by spawnPickup's loop, through the spriteIndex field.
     */
    public void setPickupParams(int halfW, int halfH, int score, int x, int y) {
        pickups[spriteIndex].setPosition(x, y);
        pickups[spriteIndex].halfW = halfW;
        pickups[spriteIndex].halfH = halfH;
        pickups[spriteIndex].score = score;
    }

    /**
     * Each paint draws stars with one of images 14 to 16 chosen at random, so they shimmer.
     */
    private void drawPickups(Graphics g) {
        for (drawIndex = 0; drawIndex < 25; drawIndex++) {
            if (pickups[drawIndex].alive) {
                switch (pickups[drawIndex].type) {
                    case 0:
                        g.drawImage(commonImages[14 + randomInt(0, 3)], pickups[drawIndex].posX, pickups[drawIndex].posY, 0);
                        break;
                    case 1:
                        g.drawImage(commonImages[18], pickups[drawIndex].posX, pickups[drawIndex].posY, 0);
                        break;
                    case 2:
                        g.drawImage(commonImages[17], pickups[drawIndex].posX, pickups[drawIndex].posY, 0);
                        break;
                    case 3:
                        g.drawImage(commonImages[27], pickups[drawIndex].posX, pickups[drawIndex].posY, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Enemy shots are absorbed by walls and blocks (types 88 and 98) and by type 80, and the
     * absorbing enemy takes no damage. The box test compares centres, position plus half size, on
     * each axis.
     */
    private void checkProjectileHits() {
        for (projectileScan = 0; projectileScan < 52; projectileScan++) {
            if (projectiles[projectileScan].alive) {
                for (enemySlot = 0; enemySlot < 24; enemySlot++) {
                    // isWallOrBlock reads enemySlot, which this inner loop sets.
                    if (enemies[enemySlot].alive && !enemies[enemySlot].dead && (isWallOrBlock() || enemies[enemySlot].type == 80)
                            && overlaps(projectiles[projectileScan].posX + 0 + projectiles[projectileScan].halfW, enemies[enemySlot].posX + 0 + enemies[enemySlot].halfW, projectiles[projectileScan].halfW + enemies[enemySlot].halfW)
                            && overlaps(projectiles[projectileScan].posY + 0 + projectiles[projectileScan].halfH, enemies[enemySlot].posY + 0 + enemies[enemySlot].halfH, projectiles[projectileScan].halfH + enemies[enemySlot].halfH)) {
                        projectiles[projectileScan].alive = false;
                    }
                }
            }
        }
    }

    /**
     * Tests shots against the ship first (skipped while frozen), then body contact with enemies.
     * The ship's box centre is posX + 6 + halfW and posY + 2 + halfH; with halfW 11 and halfH 9
     * that is 17 px right of and 11 px below its position.
     */
    private void checkPlayerCollisions() {
        if (!frozen) {
            for (projectileScan = 0; projectileScan < 52; projectileScan++) {
                if (projectiles[projectileScan].alive && player.alive
                        && overlaps(projectiles[projectileScan].posX + projectiles[projectileScan].halfW, player.posX + 6 + player.halfW, projectiles[projectileScan].halfW + player.halfW)
                        && overlaps(projectiles[projectileScan].posY + projectiles[projectileScan].halfH, player.posY + 2 + player.halfH, projectiles[projectileScan].halfH + player.halfH)) {
                    projectiles[projectileScan].alive = false;
                    // An invulnerable ship still removes the shot but takes no damage.
                    if (!invulnerable) {
                        player.health -= projectiles[projectileScan].damage;
                        onPlayerHit();
                        if (!player.dead) {
                            player.hitFlash = true;
                            player.flashStep = 0;
                            // The hit flash is drawn halfway between the ship and the shot.
                            player.flashX = (projectiles[projectileScan].posX - player.posX) / 2;
                            player.flashY = (projectiles[projectileScan].posY - player.posY) / 2;
                        }
                    }
                }
            }
        }
        // Body contact. Unlike shots, this path does not check invulnerable.
        for (enemySlot = 0; enemySlot < 24; enemySlot++) {
            if (enemies[enemySlot].alive && player.alive) {
                // Large types 11 to 20 are tested without offsets. Walls, blocks and type 80 also
                // use zero offsets.
                if (enemies[enemySlot].type >= 11 && enemies[enemySlot].type <= 20) {
                    hitOffsetX = 0;
                    hitOffsetY = 0;
                } else if (enemies[enemySlot].type > 10 && (enemies[enemySlot].type < 100 || enemies[enemySlot].type > 110)) {
                    if (isWallOrBlock() || enemies[enemySlot].type == 80) {
                        hitOffsetX = 0;
                        hitOffsetY = 0;
                    }
                } else {
                    // Base types 0 to 10 and appear forms 100 to 110 look up their offsets by base
                    // type. Type 103 uses entry 3 and shifts its box by 3 and 1.
                    hitOffsetX = collideOffsetsX[enemies[enemySlot].type >= 100 ? enemies[enemySlot].type - 100 : enemies[enemySlot].type];
                    hitOffsetY = collideOffsetsY[enemies[enemySlot].type >= 100 ? enemies[enemySlot].type - 100 : enemies[enemySlot].type];
                }
                if (overlaps(enemies[enemySlot].posX + hitOffsetX + enemies[enemySlot].halfW, player.posX + 6 + player.halfW, enemies[enemySlot].halfW + player.halfW)
                        && overlaps(enemies[enemySlot].posY + hitOffsetY + enemies[enemySlot].halfH, player.posY + 2 + player.halfH, enemies[enemySlot].halfH + player.halfH)
                        && !enemies[enemySlot].dead) {
                    // Contact with an ordinary enemy hurts both sides: the enemy takes
                    // player.damage (15) and the ship takes the enemy's damage. A wall or block
                    // takes nothing and costs the ship 8.
                    if (enemies[enemySlot].type != 88 && enemies[enemySlot].type != 98) {
                        damage = player.damage;
                        enemies[enemySlot].health -= damage;
                        damageBoss();
                        handleEnemyDeath();
                        player.health -= enemies[enemySlot].damage;
                        onPlayerHit();
                    } else {
                        player.health -= 8;
                        onPlayerHit();
                    }
                }
            }
        }
    }

    private boolean isWallOrBlock() {
        return enemies[enemySlot].type == 88 || enemies[enemySlot].type == 98;
    }

    /**
     * Tests each live player bullet against the enemies in slot order. A bullet stops at the first
     * enemy it damages, through the break. On a hit the bullet's damage is applied, boss health is
     * updated, death is handled, and a surviving enemy gets a hit flash at the bullet's position.
     */
    private void checkPlayerBulletHits() {
        for (projectileScan = 0; projectileScan < 25; projectileScan++) {
            if (playerBullets[projectileScan].alive) {
                for (enemySlot = 0; enemySlot < 24; enemySlot++) {
                    if (enemies[enemySlot].alive && !enemies[enemySlot].dead && player.alive) {
                        if (isWallOrBlock()) {
                            if (overlaps(playerBullets[projectileScan].posX + 0 + playerBullets[projectileScan].halfW, enemies[enemySlot].posX + 0 + enemies[enemySlot].halfW, playerBullets[projectileScan].halfW + enemies[enemySlot].halfW)
                                    && overlaps(playerBullets[projectileScan].posY + 0 + playerBullets[projectileScan].halfH, enemies[enemySlot].posY + 0 + enemies[enemySlot].halfH, playerBullets[projectileScan].halfH + enemies[enemySlot].halfH)) {
                                playerBullets[projectileScan].alive = false;
                            }
                        } else {
                            // Large types and type 80 use zero offsets. Base types and appear
                            // forms 100 to 110 look theirs up by base type.
                            if (enemies[enemySlot].type >= 11 && enemies[enemySlot].type <= 20 || enemies[enemySlot].type == 80) {
                                hitOffsetX = 0;
                                hitOffsetY = 0;
                            } else if (enemies[enemySlot].type <= 10 || enemies[enemySlot].type >= 100 && enemies[enemySlot].type <= 110) {
                                hitOffsetX = collideOffsetsX[enemies[enemySlot].type >= 100 ? enemies[enemySlot].type - 100 : enemies[enemySlot].type];
                                hitOffsetY = collideOffsetsY[enemies[enemySlot].type >= 100 ? enemies[enemySlot].type - 100 : enemies[enemySlot].type];
                            }
                            if (overlaps(playerBullets[projectileScan].posX + 0 + playerBullets[projectileScan].halfW, enemies[enemySlot].posX + hitOffsetX + enemies[enemySlot].halfW, playerBullets[projectileScan].halfW + enemies[enemySlot].halfW)
                                    && overlaps(playerBullets[projectileScan].posY + 0 + playerBullets[projectileScan].halfH, enemies[enemySlot].posY + hitOffsetY + enemies[enemySlot].halfH, playerBullets[projectileScan].halfH + enemies[enemySlot].halfH)) {
                                playerBullets[projectileScan].alive = false;
                                damage = playerBullets[projectileScan].damage;
                                enemies[enemySlot].health -= damage;
                                damageBoss();
                                handleEnemyDeath();
                                // A killed enemy gets no hit flash; its death animation shows
                                // instead.
                                if (!enemies[enemySlot].dead) {
                                    enemies[enemySlot].hitFlash = true;
                                    enemies[enemySlot].hitState = 1;
                                    enemies[enemySlot].flashStep = 0;
                                    enemies[enemySlot].flashX = playerBullets[projectileScan].posX - enemies[enemySlot].posX;
                                    enemies[enemySlot].flashY = (playerBullets[projectileScan].posY - enemies[enemySlot].posY) / 2;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pickups fall 2 px per tick. Leaving the 176×208 screen frees the slot.
     */
    private void movePickups() {
        for (enemyIndex = 0; enemyIndex < 25; enemyIndex++) {
            if (pickups[enemyIndex].alive) {
                pickups[enemyIndex].posY += 2;
                if (pickups[enemyIndex].posY > 208 || pickups[enemyIndex].posX < 0 || pickups[enemyIndex].posX > 176 || pickups[enemyIndex].posY < 0) {
                    pickups[enemyIndex].alive = false;
                }
            }
        }
    }

    /**
     * Uses the same ship box as checkPlayerCollisions. Every pickup adds its points first, then
     * applies its effect by type.
     */
    private void collectPickups() {
        if (!player.dead) {
            for (pickupIndex = 0; pickupIndex < 25; pickupIndex++) {
                if (pickups[pickupIndex].alive
                        && overlaps(pickups[pickupIndex].posX + 0 + pickups[pickupIndex].halfW, player.posX + 6 + player.halfW, pickups[pickupIndex].halfW + player.halfW)
                        && overlaps(pickups[pickupIndex].posY + 0 + pickups[pickupIndex].halfH, player.posY + 2 + player.halfH, pickups[pickupIndex].halfH + player.halfH)
                        && player.alive) {
                    playSound(1);
                    player.score += pickups[pickupIndex].score;
                    pickups[pickupIndex].alive = false;
                    switch (pickups[pickupIndex].type) {
                        case 0: // 星星
                            starsCollected++;
                            break;
                        case 1: // 保险
                            // Bombs are capped at 3, the count that resetPlayer gives at the
                            // start.
                            if (player.bombs < 3) {
                                player.bombs++;
                            }
                            break;
                        case 2: // 子弹升级
                            // Each upgrade raises the tier by 3 (0 to 3 to 6). Reaching 6 clamps
                            // there and restarts the timer, so another upgrade at the top tier
                            // refreshes its time.
                            player.pattern += 3;
                            if (player.pattern >= 6) {
                                fireTimer = 1000 * fireDelays[level - 1] / 80;
                                player.pattern = 6;
                            }
                            break;
                        case 3: // 生命值
                            // Adds 7 up to the cap of 21: from 16 the result is 21, and from 10 it
                            // is 17.
                            if (player.health >= 14) {
                                player.health = 21;
                                break;
                            }
                            player.health += 7;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves 4 px per tick for each held flag, within x 5 to 142 and y 0 to 184. A diagonal and a
     * straight key add up, so keys '1' and '2' together move 8 px up. The bounds are checked
     * before the step, so starting from y 182 the ship stops at -2.
     */
    private void movePlayer() {
        if (player.alive && !player.dead) {
            if (upLeftHeld) {
                if (player.posY > 0) {
                    player.posY -= 4;
                }
                if (player.posX > 5) {
                    player.posX -= 4;
                }
            }
            if (upRightHeld) {
                if (player.posY > 0) {
                    player.posY -= 4;
                }
                if (player.posX < 142) {
                    player.posX += 4;
                }
            }
            if (downLeftHeld) {
                if (player.posX > 5) {
                    player.posX -= 4;
                }
                if (player.posY < 184) {
                    player.posY += 4;
                }
            }
            if (downRightHeld) {
                if (player.posX < 142) {
                    player.posX += 4;
                }
                if (player.posY < 184) {
                    player.posY += 4;
                }
            }
            if (upHeld && player.posY > 0) {
                player.posY -= 4;
            }
            if (downHeld && player.posY < 184) {
                player.posY += 4;
            }
            if (rightHeld && player.posX < 142) {
                player.posX += 4;
            }
            if (leftHeld && player.posX > 5) {
                player.posX -= 4;
            }
        }
    }

    /**
     * Live enemies cycle animFrame through 0 to 15 and take one move step. Dead ones only drift
     * down with the scroll while their explosion plays.
     */
    private void updateEnemies() {
        for (enemyIndex = 0; enemyIndex < 24; enemyIndex++) {
            if (enemies[enemyIndex].alive && !enemies[enemyIndex].dead) {
                enemies[enemyIndex].animFrame = (enemies[enemyIndex].animFrame + 1) % 16;
                advanceEnemy();
            } else if (enemies[enemyIndex].dead && scrolling) {
                enemies[enemyIndex].posY++;
            }
        }
    }

    // 按移动数据推进一个敌人
    private void advanceEnemy() {
        if (enemies[enemyIndex].isBoss) {
            if (level == 1) {
                if (bossActive && enemies[enemyIndex].moveStep > 10) {
                    enemies[enemyIndex].moveStep = 2;
                    enemies[enemyIndex].moveCounter = 0;
                }
            } else if (level == 2) {
                if (midBossActive) {
                    if (enemies[enemyIndex].moveStep > 3) {
                        enemies[enemyIndex].moveStep = 2;
                        enemies[enemyIndex].moveCounter = 0;
                    }
                } else if (bossActive && enemies[enemyIndex].moveStep > 2) {
                    enemies[enemyIndex].moveStep = 2;
                    enemies[enemyIndex].moveCounter = 0;
                }
            } else if (level == 3 && bossActive && enemies[enemyIndex].moveStep > 5) {
                enemies[enemyIndex].moveStep = 2;
                enemies[enemyIndex].moveCounter = 0;
            }
        }
        moveCode = (short) readMoveByte(enemies[enemyIndex].pattern, enemies[enemyIndex].moveStep * 3 + 2);
        moveDuration = (short) readMoveByte(enemies[enemyIndex].pattern, enemies[enemyIndex].moveStep * 3 + 3);
        moveEvent = (short) readMoveByte(enemies[enemyIndex].pattern, enemies[enemyIndex].moveStep * 3 + 4);
        moveLength = (short) readMoveByte(enemies[enemyIndex].pattern, 2);
        // A step lasts moveDuration + 1 ticks, because the counter restarts at -1 and is raised to
        // 0 straight away. On a step's last tick its event, if any, fires a volley.
        if (enemies[enemyIndex].moveCounter == moveDuration) {
            if (moveEvent != 0) {
                spawnProjectile(enemies[enemyIndex].type, moveEvent);
            }
            // At the end of the path the slot is freed with no death and no score, but it still
            // counts in hitCount.
            if (enemies[enemyIndex].moveStep == moveLength) {
                enemies[enemyIndex].appearTick = 0;
                enemies[enemyIndex].flashTick = 0;
                enemies[enemyIndex].flashing = false;
                enemies[enemyIndex].alive = false;
                hitCount++;
                return;
            }
            enemies[enemyIndex].moveStep++;
            enemies[enemyIndex].moveCounter = -1;
        }
        enemies[enemyIndex].moveCounter++;
        // Per-type behaviour before the general move: flip flags for types 0 and 4, and for type 1
        // a fast drop that replaces the move.
        switch (enemies[enemyIndex].type) {
            case 0:
                if (moveCode == 27) {
                    enemies[enemyIndex].flipped = true;
                    break;
                }
                enemies[enemyIndex].flipped = false;
                break;
            case 1:
                // Code 26 drops a type 1 enemy 4 px and skips the general move.
                if (moveCode == 26) {
                    enemies[enemyIndex].posY += 4;
                    return;
                }
                break;
            case 4:
                if (moveCode == 38 && enemies[enemyIndex].moveCounter != 0) {
                    enemies[enemyIndex].flipped = true;
                    break;
                }
                enemies[enemyIndex].flipped = false;
                break;
            default:
                break;
        }
        // Codes 0 to 8 and 27 include a 1 px downward drift. While a boss is up or the level is
        // clear the background has stopped, and this line cancels the drift.
        if ((midBossActive || bossActive || levelClear) && (moveCode <= 8 || moveCode == 27)) {
            enemies[enemyIndex].posY--;
        }
        // Codes 9 to 16 move by speed along an axis, or by speed - 1 on diagonals. Codes 18 to 25
        // use speed - 1 on one axis and speed - 2 or speed - 3 on the other; for example, code 18
        // at speed 3 moves x by 1 and y by 2 per tick. Codes 0 to 8 are the same moves plus the
        // drift.
        switch (moveCode) {
            case 0:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed;
                enemies[enemyIndex].posY++;
                return;
            case 1:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed;
                enemies[enemyIndex].posY++;
                return;
            case 2:
            case 30:
            case 31:
            case 32:
                enemies[enemyIndex].posY += enemies[enemyIndex].speed;
                enemies[enemyIndex].posY++;
                return;
            case 3:
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed;
                enemies[enemyIndex].posY++;
                return;
            case 4:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY++;
                return;
            case 5:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY++;
                return;
            case 6:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY++;
                return;
            case 7:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY++;
                return;
            case 8:
            case 34:
                enemies[enemyIndex].posY++;
                return;
            case 9:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed;
                return;
            case 10:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed;
                return;
            case 11:
                enemies[enemyIndex].posY += enemies[enemyIndex].speed;
                return;
            case 12:
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed;
                return;
            case 13:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                return;
            case 14:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                return;
            case 15:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                return;
            case 16:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                return;
            case 17:
                if (enemies[enemyIndex].type == 4) {
                    enemies[enemyIndex].animFrame = (enemies[enemyIndex].animFrame + 4) % 16;
                }
                break;
            case 18:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 2;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                return;
            case 19:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 2;
                return;
            case 20:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 2;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 1;
                return;
            case 21:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY += enemies[enemyIndex].speed - 2;
                return;
            case 22:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 3;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                return;
            case 23:
                enemies[enemyIndex].posX += enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 3;
                return;
            case 24:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 3;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 1;
                return;
            case 25:
                enemies[enemyIndex].posX -= enemies[enemyIndex].speed - 1;
                enemies[enemyIndex].posY -= enemies[enemyIndex].speed - 3;
                return;
            case 27:
                if (enemies[enemyIndex].type == 1) {
                    enemies[enemyIndex].animFrame = (enemies[enemyIndex].animFrame + 1) % 16;
                }
                enemies[enemyIndex].posY++;
                return;
            case 33:
                break;
            case 35:
                enemies[enemyIndex].posY--;
                return;
            case 38:
                enemies[enemyIndex].animFrame = (enemies[enemyIndex].animFrame + 4) % 16;
                return;
            case 40:
                // While flashing is set, drawEnemies draws the flash animation instead of the
                // enemy.
                enemies[enemyIndex].flashing = true;
                return;
            case 39:
            default:
                return;
        }
    }

    /**
     * While invulnerable, the ship is hidden when invulnTimer % 8 is 0 or 1, which is 2 of every 8
     * paints.
     */
    private boolean isPlayerVisible() {
        if (player.health <= 0) {
            return false;
        }
        if (!invulnerable) {
            return true;
        }
        if (invulnTimer % 8 < 2) {
            return false;
        }
        return true;
    }

    /**
     * Scans the 25 bullet slots from 0 and places one bullet in each free slot until the volley
     * for the tier is full. Tier 0 (pattern 0 to 2) fires one bullet, tier 1 fires three and tier
     * 2 fires five. If the pool runs out, the volley is cut short.
     */
    private void firePlayerBullets() {
        if (state != 3 && !player.dead && fireCooldown > 4) {
            volleyIndex = 0;
            spawnSlots[volleyIndex] = 0;
            while (spawnSlots[volleyIndex] < 25) {
                if (!playerBullets[spawnSlots[volleyIndex]].alive) {
                    fireCooldown = 0;
                    initPlayerBullet(2, 2, 3);
                    // The next bullet's scan starts one slot past this one.
                    spawnSlots[volleyIndex + 1] = spawnSlots[volleyIndex] + 1;
                    volleyIndex++;
                    if (player.pattern / 3 == 0 || player.pattern / 3 == 1 && volleyIndex == 3
                            || player.pattern / 3 == 2 && volleyIndex == 5) {
                        return;
                    }
                }
                spawnSlots[volleyIndex]++;
            }
        }
    }

    /**
     * volleyIndex is the bullet's place in the volley: 0 goes straight up, 1 and 2 angle by 2
     * px per tick, 3 and 4 by 4 px. Damage is 3 on level 1 and rises by 1 per level.
     */
    private void initPlayerBullet(int halfW, int halfH, int damage) { // 初始化玩家子弹
        playerBullets[spawnSlots[volleyIndex]].pattern = player.pattern % 3;
        playerBullets[spawnSlots[volleyIndex]].slotIndex = volleyIndex;
        playerBullets[spawnSlots[volleyIndex]].halfW = halfW;
        playerBullets[spawnSlots[volleyIndex]].halfH = halfH;
        playerBullets[spawnSlots[volleyIndex]].damage = damage + (level - 1);
        switch (volleyIndex) {
            case 0:
                // Offsets are from the ship's top-left corner. The centre shot leaves 12 px to the
                // right and 3 px above, the inner side shots angle 2 px per tick, and the outer
                // ones 4 px.
                playerBullets[spawnSlots[volleyIndex]].setPosition(player.posX + 12, player.posY - 3);
                playerBullets[spawnSlots[volleyIndex]].velX = 0;
                playerBullets[spawnSlots[volleyIndex]].velY = -8;
                return;
            case 1:
                playerBullets[spawnSlots[volleyIndex]].setPosition(player.posX + 10, player.posY);
                playerBullets[spawnSlots[volleyIndex]].velX = -2;
                playerBullets[spawnSlots[volleyIndex]].velY = -8;
                return;
            case 2:
                playerBullets[spawnSlots[volleyIndex]].setPosition(player.posX + 14, player.posY);
                playerBullets[spawnSlots[volleyIndex]].velX = 2;
                playerBullets[spawnSlots[volleyIndex]].velY = -8;
                return;
            case 3:
                playerBullets[spawnSlots[volleyIndex]].setPosition(player.posX + 8, player.posY + 3);
                playerBullets[spawnSlots[volleyIndex]].velX = -4;
                playerBullets[spawnSlots[volleyIndex]].velY = -8;
                return;
            case 4:
                playerBullets[spawnSlots[volleyIndex]].setPosition(player.posX + 16, player.posY + 3);
                playerBullets[spawnSlots[volleyIndex]].velX = 4;
                playerBullets[spawnSlots[volleyIndex]].velY = -8;
                break;
            default:
                break;
        }
    }

    /**
     * A bullet is removed on the first tick it is found outside 2 to 178 by 2 to 228, so it can be
     * drawn once just past the screen edge.
     */
    private void movePlayerBullets() {
        for (spriteIndex = 0; spriteIndex < 25; spriteIndex++) {
            if (playerBullets[spriteIndex].alive) {
                if (playerBullets[spriteIndex].posY >= 2 && playerBullets[spriteIndex].posX >= 2 && playerBullets[spriteIndex].posX <= 178 && playerBullets[spriteIndex].posY <= 228) {
                    playerBullets[spriteIndex].posX += playerBullets[spriteIndex].velX;
                    playerBullets[spriteIndex].posY += playerBullets[spriteIndex].velY;
                } else {
                    playerBullets[spriteIndex].alive = false;
                }
            }
        }
    }

    /**
     * Runs four phases. In the mid-boss and boss phases part of the spawn table loops; in normal
     * play the view scrolls; after a clear, clearTicks runs the exit. Level 2 mid-boss example:
     * past tick 1775 it rewinds to 1730 and index 106, so the two spawns at 1760 repeat for as
     * long as the mid-boss lives.
     */
    private void advanceStage() {
        if (midBossActive) {
            if (level == 2 && levelTicks > midBossTicks[level - 1]) {
                levelTicks = loopResetTicks[level - 1];
                patternIndex = loopResetPattern[level - 1];
            }
        } else if (bossActive) {
            if (levelTicks > spawnEndTicks[level - 1]) {
                levelTicks = spawnResetTicks[level - 1];
                patternIndex = spawnResetPattern[level - 1];
            }
        } else if (!levelClear) {
            // The view scrolls only in normal play, 1 px on every second tick.
            scrollTicks++;
            if (scrollTicks % 2 == 0) {
                scrollOffset++;
                scrolling = true;
            }
        } else {
            clearTicks++;
            // The ship holds for 100 ticks, then rises 5 px per tick for 35 ticks (175 px), and
            // then the stats screen opens.
            if (clearTicks > 100) {
                flyingOff = true;
            }
            if (clearTicks > 135) {
                flyingOff = false;
                levelTicks = -1;
                setState(16);
            }
        }
    }

    /**
     * Codes handled here: -1 and '2' (50) move up; -2 and '8' (56) move down; '5' (53), -5 and -6
     * select; -7 returns to the title. Each of these also requests a key sound.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
            playSound(20);
        }
        if (keyCode == -1 || keyCode == 50) {
            selectorX = -19;
            arrowX = 176;
            // (0 + 6 - 1) % 6 = 5, so moving up from the first row wraps to the exit row.
            menuIndex = (menuIndex + 6 - 1) % 6;
        } else if (keyCode == -2 || keyCode == 56) {
            selectorX = -19;
            arrowX = 176;
            menuIndex = (menuIndex + 1) % 6;
        } else if (keyCode == -7) {
            setState(3);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 0) {
            // resetPlayer first sets level to 0 and refills health and bombs. startLevel then
            // raises level to 1 and loads that level's data, and setState(9) comes last so its
            // entry action sees the fresh flags.
            resetPlayer();
            startLevel();
            setState(9);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 1) {
            setState(5);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 2) {
            setState(7);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 3) {
            setState(6);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 4) {
            setState(11);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 5) {
            exitGame();
        }
    }

    /**
     * With only two pages, both page keys switch between pages 0 and 1. Back returns to the pause
     * menu when help was opened from play, and otherwise to the main menu.
     */
    private void handleHelpKey(int keyCode) {
        if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54 || keyCode == -7 || keyCode == 53 || keyCode == -5) {
            playSound(20);
        }
        if (keyCode == -3 || keyCode == 52 || keyCode == -1 || keyCode == 50) {
            if (helpPage == 0) {
                helpPage = 1;
                helpFlip = 0;
            } else {
                helpPage = helpPage > 0 ? helpPage - 1 : 0;
                helpFlip = 1;
            }
        } else if (keyCode == -4 || keyCode == 54 || keyCode == -2 || keyCode == 56) {
            if (helpPage == 1) {
                helpFlip = 1;
                helpPage = 0;
            } else {
                helpPage = helpPage < 1 ? helpPage + 1 : 1;
                helpFlip = 0;
            }
        } else if (keyCode == -7 || keyCode == 53 || keyCode == -5) {
            // returnState 9 means the screen was opened from the pause menu.
            if (returnState == 9) {
                setState(15);
            } else {
                setState(4);
            }
        }
    }

    private void handleAboutKey(int keyCode) {
        if (keyCode == -7 || keyCode == 53 || keyCode == -5) {
            if (returnState == 9) {
                setState(15);
                return;
            }
            setState(4);
        }
    }

    /**
     * Accepts only -7, and only once drawStats has finished the reveal and parked statsStep at 20.
     * After levels 1 and 2 play goes straight to the next level, keeping score, health, bombs and
     * stars. After level 3 both tables are updated and saved and the title shows.
     */
    private void handleStatsKey(int keyCode) {
        if (keyCode == -7 && statsStep == 20) {
            if (level <= 2) {
                startLevel();
                setState(9);
                return;
            }
            insertHighScore();
            insertHighStars();
            saveRecords();
            setState(3);
        }
    }

    /**
     * The left and right keys switch soundOn between 0 and 1. The back keys leave the screen and
     * save the choice in the record.
     */
    private void handleSoundKey(int keyCode) {
        if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
            soundOn = (soundOn + 1) % 2;
            playSound(20);
        } else if (keyCode == -7 || keyCode == 53 || keyCode == -5) {
            playSound(20);
            if (returnState == 9) {
                setState(15);
            } else {
                setState(4);
            }
            saveRecords();
        }
    }

    private void handleHighScoreKey(int keyCode) {
        if (keyCode == -7 || keyCode == 53 || keyCode == -5) {
            playSound(20);
            if (returnState == 9) {
                setState(15);
                return;
            }
            setState(4);
        }
    }

    /**
     * Same up and down handling as the main menu over five rows. -7 resumes play from any row.
     */
    private void handlePauseMenuKey(int keyCode) {
        if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
            playSound(20);
        }
        if (keyCode == -1 || keyCode == 50) {
            selectorX = -19;
            arrowX = 176;
            // Adding 5 - 1 steps up in the five-item pause menu the same way: from 0 it gives 4.
            menuIndex = (menuIndex + 5 - 1) % 5;
        } else if (keyCode == -2 || keyCode == 56) {
            selectorX = -19;
            arrowX = 176;
            menuIndex = (menuIndex + 1) % 5;
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 0 || keyCode == -7) {
            setState(9);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 1) {
            setState(5);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 2) {
            setState(7);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 3) {
            setState(6);
        } else if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && menuIndex == 4) {
            menuIndex = 0;
            setState(3);
        }
    }

    /**
     * Each direction key sets its held flag for movePlayer and also moves 4 px at once, so a quick
     * tap still moves the ship. Horizontal presses clamp x to 0 to 142; vertical presses move only
     * while inside 0 to 184.
     */
    private void handleGameKey(int keyCode) {
        switch (keyCode) {
            case -6:
                // -6 opens the pause menu and records that its submenus must return there.
                playSound(20);
                returnState = 9;
                setState(15);
                return;
            case -5:
            case 53:
                // The select keys do nothing in play, because firing is automatic.
                return;
            case -4:
            case 54:
                rightHeld = true;
                lastDir = 2;
                player.posX += 4;
                if (player.posX > 142) {
                    player.posX = 142;
                    return;
                }
                break;
            case -3:
            case 52:
                leftHeld = true;
                lastDir = 1;
                player.posX -= 4;
                if (player.posX < 0) {
                    player.posX = 0;
                    return;
                }
                break;
            case -2:
            case 56:
                downHeld = true;
                lastDir = 0;
                if (player.posY < 184) {
                    player.posY += 4;
                    return;
                }
                break;
            case -1:
            case 50:
                upHeld = true;
                lastDir = 0;
                if (player.posY > 0) {
                    player.posY -= 4;
                    return;
                }
                break;
            // '0' spends a bomb. player.bombs is also the count of bomb icons in the HUD.
            case 48:
                if (!frozen && player.bombs > 0 && player.alive && !player.dead) {
                    playSound(2);
                    player.bombs--;
                    bombing = true;
                    scrolling = false;
                }
                break;
            case 49:
                upLeftHeld = true;
                lastDir = 1;
                player.posX -= 4;
                if (player.posX < 0) {
                    player.posX = 0;
                }
                if (player.posY > 0) {
                    player.posY -= 4;
                    return;
                }
                break;
            case 51:
                upRightHeld = true;
                lastDir = 2;
                player.posX += 4;
                if (player.posX > 142) {
                    player.posX = 142;
                }
                if (player.posY > 0) {
                    player.posY -= 4;
                    return;
                }
                break;
            case 55:
                downLeftHeld = true;
                lastDir = 1;
                player.posX -= 4;
                if (player.posX < 0) {
                    player.posX = 0;
                }
                if (player.posY < 184) {
                    player.posY += 4;
                    return;
                }
                break;
            case 57:
                downRightHeld = true;
                lastDir = 2;
                player.posX += 4;
                if (player.posX > 142) {
                    player.posX = 142;
                }
                if (player.posY < 184) {
                    player.posY += 4;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the flag of the released key, but always resets the tilt to level, even if
     * another direction is still held.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                rightHeld = false;
                break;
            case -3:
            case 52:
                leftHeld = false;
                break;
            case -2:
            case 56:
                downHeld = false;
                break;
            case -1:
            case 50:
                upHeld = false;
                break;
            case 49:
                upLeftHeld = false;
                break;
            case 51:
                upRightHeld = false;
                break;
            case 55:
                downLeftHeld = false;
                break;
            case 57:
                downRightHeld = false;
                break;
            default:
                break;
        }
        lastDir = 0;
    }

    /**
     * Dispatches the key by state. During the splash any key sets state 2 directly, so loading
     * begins on the next loop; on the title any key opens the main menu. Every key ends with a
     * repaint.
     */
    protected void keyPressed(int keyCode) {
        switch (state) {
            case 1:
                state = 2;
                break;
            case 3:
                setState(4);
                break;
            case 4:
                handleMenuKey(keyCode);
                break;
            case 5:
                handleHelpKey(keyCode);
                break;
            case 6:
                handleSoundKey(keyCode);
                break;
            case 7:
                handleHighScoreKey(keyCode);
                break;
            case 9:
                if (!paused && !flyingOff) {
                    handleGameKey(keyCode);
                }
                break;
            case 11:
                handleAboutKey(keyCode);
                break;
            case 15:
                handlePauseMenuKey(keyCode);
                break;
            case 16:
                handleStatsKey(keyCode);
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * resetClip comes first because the drawing helpers leave various clips behind.
     */
    protected void paint(Graphics g) {
        resetClip(g);
        switch (state) {
            case 0:
                break;
            case 1:
                drawSplash(g);
                return;
            case 2:
                drawLoading(g);
                return;
            case 3:
                drawBackground(g);
                drawPressAnyKey(g);
                return;
            case 4:
                drawMainMenu(g);
                return;
            case 5:
                drawHelpScreen(g);
                return;
            case 6:
                drawSoundOption(g);
                return;
            case 7:
                drawHighScores(g);
                return;
            case 9:
                drawGame(g);
                break;
            case 11:
                drawAboutScreen(g);
                return;
            case 15:
                fillBackground(g, 16777215);
                drawPauseMenu(g);
                return;
            case 16:
                drawStats(g);
                return;
            default:
                return;
        }
    }

    /**
     * Sets the clip to the whole 176×208 screen and fills it with one colour.
     */
    protected void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws the string at its eight 1 px neighbours in outlineColor, then on top in textColor, and
     * leaves fontPlain selected.
     */
    private void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int textColor, int anchor, Font font) {
        g.setClip(0, 0, 176, 208);
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
        g.setFont(fontPlain);
    }

    /**
     * Shows the w×h region at (imgX, imgY) of img at (clipX, clipY) by clipping and shifting the
     * image. drawNumber, for example, passes imgX = 12 * digit, so digit 7 takes x 84 to 95, y 13
     * to 29 of image 21.
     */
    protected void drawClippedImage(Graphics g, Image img, int clipX, int clipY, int imgX, int imgY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, clipX - imgX, clipY - imgY, 0);
        g.setClip(0, 0, 176, 208);
    }

    private void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Returns min to max - 1. randomInt(0, 3) gives 0, 1 or 2.
     */
    public int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min) + min;
    }

    // 界面绘制
    protected void drawSplash(Graphics g) {
        fillBackground(g, 16777215);
        if (splashTicks >= logoImages[0].getWidth()) {
            g.translate(0, 0);
            g.setClip(0, 0, 176, 208);
            g.drawImage(logoImages[1], (176 - logoImages[1].getWidth()) / 2, (208 - logoImages[0].getHeight() - logoImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.translate((176 - logoImages[0].getWidth()) / 2, (208 - logoImages[0].getHeight() - logoImages[1].getHeight()) / 2 + logoImages[1].getHeight() + 4);
        g.setClip(0, 0, splashTicks, logoImages[0].getHeight());
        g.drawImage(logoImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The bar fills 68 * loadedCount / 60 px; when all 85 loads succeed (8 sounds and 77 images)
     * that is 96 px.
     */
    protected void drawLoading(Graphics g) {
        fillBackground(g, 16777215);
        if (logoImages[2] != null) {
            g.drawImage(logoImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (logoImages[3] != null) {
            g.drawImage(logoImages[3], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(1127219);
        g.drawRect(40, 165, 96, 7);
        g.setColor(6710886);
        g.fillRect(41, 166, 68 * loadedCount / 60, 6);
    }

    /**
     * Draws the four result lines over the menu background as statsStep rises, then the prompt for
     * the next step.
     */
    private void drawStats(Graphics g) {
        drawBackground(g);
        g.setColor(13041661);
        g.setFont(fontPlain);
        // Each paint raises statsStep, so a new line appears every 4 paints. From step 21 the
        // prompt shows and the step is held at 20 for handleStatsKey.
        if (statsStep > 4) {
            g.drawString("星数目", 38, 34, Graphics.TOP | Graphics.LEFT);
            g.drawString(" :   " + starsCollected, 90, 34, Graphics.TOP | Graphics.LEFT);
        }
        if (statsStep > 8) {
            g.drawString("歼灭", 38, 66, Graphics.TOP | Graphics.LEFT);
            g.drawString(" :   " + killCount, 90, 66, Graphics.TOP | Graphics.LEFT);
        }
        if (statsStep > 12) {
            g.drawString("杀伤率", 38, 98, Graphics.TOP | Graphics.LEFT);
            // Integer percent: 45 kills of 60 spawned shows 75%. The line is skipped when nothing
            // spawned, which avoids a division by zero.
            if (totalEnemies != 0) {
                g.drawString(" :   " + (killCount * 100 / totalEnemies) + "%", 90, 98, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (statsStep > 16) {
            g.drawString("总分", 38, 130, Graphics.TOP | Graphics.LEFT);
            g.drawString(" :   " + player.score, 90, 130, Graphics.TOP | Graphics.LEFT);
        }
        statsStep++;
        if (statsStep > 20) {
            g.setColor(15632418);
            if (level <= 2) {
                g.drawString("下一关", 164, 181, Graphics.TOP | Graphics.RIGHT);
            } else if (level == 3) {
                g.drawString("标题", 164, 181, Graphics.TOP | Graphics.RIGHT);
            }
            statsStep = 20;
        }
    }

    private void drawPressAnyKey(Graphics g) {
        drawBackground(g);
        g.drawImage(titleImage, 28, 22, Graphics.LEFT | Graphics.TOP);
        g.drawImage(copyrightImage, 88, 185, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 6; i++) {
            g.drawImage(commonImages[28], 32 + 20 * i, 105, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(13041661);
        g.setFont(fontPlain);
        g.drawString("请按任意键", 88, 147, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Rows sit 23 px apart from y 32. The selector box, rotated 180 degrees, slides right and the
     * light slides left by 4 px per paint until they bracket the row. From -19 the box passes 36
     * after 14 paints and is then held at 36.
     */
    private void drawMainMenu(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        drawBackground(g);
        g.setFont(fontPlain);
        for (int i = 0; i < mainMenuItems.length; i++) {
            if (i == menuIndex) {
                g.setColor(15632418);
            } else {
                g.setColor(13041661);
            }
            g.drawString(mainMenuItems[i], 88, 32 + i * 23, Graphics.TOP | Graphics.HCENTER);
        }
        directGraphics.drawImage(selectorBoxImage, selectorX, 34 + menuIndex * 23, 0, 180);
        g.drawImage(selectorLightImage, arrowX, 33 + menuIndex * 23, Graphics.TOP | Graphics.LEFT);
        if (selectorX >= 36) {
            selectorX = 36;
        } else {
            selectorX += 4;
        }
        if (arrowX <= 126) {
            arrowX = 126;
            return;
        }
        arrowX -= 4;
    }

    /**
     * Title bar for the submenus: the chosen menu label with the selector images fixed around it.
     */
    private void drawMenuHeader(Graphics g) { // 绘制菜单标题栏
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(15632418);
        g.setFont(fontPlain);
        g.drawString(mainMenuItems[menuIndex], 88, 12, Graphics.TOP | Graphics.HCENTER);
        directGraphics.drawImage(selectorBoxImage, 35, 12, 0, 180);
        g.drawImage(selectorLightImage, 121, 11, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Page 0 lists the controls and page 1 lists the pickups with their icons. The indicator below
     * shows the page number.
     */
    private void drawHelpScreen(Graphics g) {
        drawBackground(g);
        drawMenuHeader(g);
        g.setColor(13041661);
        if (helpPage == 0) {
            g.drawString("[操作说明]", 27, 37, Graphics.TOP | Graphics.LEFT);
            g.drawString("数字键1,3,7,9：", 21, 58, Graphics.TOP | Graphics.LEFT);
            g.drawString("斜方向移动", 23, 79, Graphics.TOP | Graphics.LEFT);
            g.drawString("数字键2,4,6,8：", 23, 100, Graphics.TOP | Graphics.LEFT);
            g.drawString("上下左右方向移动", 23, 121, Graphics.TOP | Graphics.LEFT);
            g.drawString("数字键0：放保险", 21, 142, Graphics.TOP | Graphics.LEFT);
            g.drawString("左软键：呼叫菜单", 21, 163, Graphics.TOP | Graphics.LEFT);
        } else if (helpPage == 1) {
            g.drawString("右软键：返回上级", 21, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString("[奖励说明]", 20, 68, Graphics.TOP | Graphics.LEFT);
            g.drawString("：加分", 38, 89, Graphics.TOP | Graphics.LEFT);
            g.drawString("：子弹升级", 38, 110, Graphics.TOP | Graphics.LEFT);
            g.drawString("：增加保险数", 38, 131, Graphics.TOP | Graphics.LEFT);
            g.drawString("：增加生命值", 38, 152, Graphics.TOP | Graphics.LEFT);
            g.drawImage(commonImages[16], 18, 92, Graphics.LEFT | Graphics.TOP);
            g.drawImage(commonImages[17], 18, 111, Graphics.LEFT | Graphics.TOP);
            g.drawImage(commonImages[18], 17, 132, Graphics.LEFT | Graphics.TOP);
            g.drawImage(commonImages[27], 18, 156, Graphics.LEFT | Graphics.TOP);
        }
        drawOutlinedText(g, " < " + (helpPage + 1) + " > ", 88, 179, 0, 16777215, Graphics.TOP | Graphics.HCENTER, fontPlain);
    }

    /**
     * Highlights the current choice, on or off, in the selected colour.
     */
    private void drawSoundOption(Graphics g) {
        drawBackground(g);
        drawMenuHeader(g);
        g.setColor(13041661);
        g.drawString("声音", 58, 75, Graphics.TOP | Graphics.HCENTER);
        if (soundOn == 1) {
            g.setColor(15632418);
            g.drawString("开", 103, 75, Graphics.TOP | Graphics.HCENTER);
            g.setColor(13041661);
            g.drawString("关", 128, 75, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.setColor(13041661);
        g.drawString("开", 103, 75, Graphics.TOP | Graphics.HCENTER);
        g.setColor(15632418);
        g.drawString("关", 128, 75, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawAboutScreen(Graphics g) {
        drawBackground(g);
        drawMenuHeader(g);
        g.setColor(13041661);
        g.setFont(fontPlain);
        for (int i = 0; i < contactLines.length; i++) {
            g.drawString(contactLines[i], 88, 44 + i * 18, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Five rows 25 px apart from y 60, with score and star columns from their two separate tables.
     */
    private void drawHighScores(Graphics g) {
        drawBackground(g);
        drawMenuHeader(g);
        g.setFont(fontPlain);
        g.setColor(13041661);
        g.drawString("排名", 20, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("分数", 75, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("星星", 130, 40, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            g.drawString("" + (i + 1) + ".       " + highScores[i], 33, 30 + 25 * i + 30, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 5; i++) {
            g.drawString("" + highStars[i], 136, 30 + 25 * i + 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same layout and slide-in as the main menu, with rows 24 px apart from y 40.
     */
    private void drawPauseMenu(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        drawBackground(g);
        g.setFont(fontPlain);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (i == menuIndex) {
                g.setColor(15632418);
            } else {
                g.setColor(13041661);
            }
            g.drawString(pauseMenuItems[i], 88, 40 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
        directGraphics.drawImage(selectorBoxImage, selectorX, 42 + menuIndex * 24, 0, 180);
        g.drawImage(selectorLightImage, arrowX, 41 + menuIndex * 24, Graphics.TOP | Graphics.LEFT);
        if (selectorX >= 36) {
            selectorX = 36;
        } else {
            selectorX += 4;
        }
        if (arrowX <= 126) {
            arrowX = 126;
            return;
        }
        arrowX -= 4;
    }

    /**
     * Draws back to front: background, enemies, shots, pickups, then the ship and its bullets
     * while the game is on, then the HUD and particles. Explosions from the death ring therefore
     * show over everything.
     */
    private void drawGame(Graphics g) {
        drawScrollBackground(g);
        drawEnemies(g);
        drawProjectiles(g);
        drawPickups(g);
        if (!gameOver) {
            drawPlayer(g);
            drawPlayerBullets(g);
            if (levelClear) {
                drawLevelClear(g);
            }
            // The start banner blinks during the first 15 ticks. levelTicks 0 and 1 give (25 - t)
            // / 3 = 8, which is even, so it shows; 2 to 4 give 7, so it is hidden.
            if (levelTicks < 15 && (25 - levelTicks) / 3 % 2 == 0) {
                drawGameStart(g);
            }
        }
        drawHud(g);
        drawParticles(g);
        if (gameOver) {
            drawGameOver(g);
        }
    }

    // 全屏爆炸效果
    private void spawnExplosions() {
        spawnParticle(6, 16, 0, 3);
        spawnParticle(63, 26, -6, 4);
        spawnParticle(121, 17, -4, 4);
        spawnParticle(2, 82, -3, 3);
        spawnParticle(65, 98, 0, 4);
        spawnParticle(124, 84, -6, 3);
        spawnParticle(17, 154, -5, 4);
        spawnParticle(99, 153, -2, 4);
    }

    // 在玩家周围生成爆炸
    private void spawnRingEffect(int dx, int dy, int delay, int type) {
        for (int i = 0; i < 30; i++) {
            if (!particles[i].alive) {
                particles[i].posX = player.posX + (dx << 1) / 3;
                particles[i].posY = player.posY + (dy << 1) / 3;
                particles[i].alive = true;
                particles[i].frame = -delay;
                particles[i].type = type;
                return;
            }
        }
    }

    /**
     * Same as spawnRingEffect but at a fixed screen position.
     */
    private void spawnParticle(int posX, int posY, int delay, int type) {
        for (int i = 0; i < 30; i++) {
            if (!particles[i].alive) {
                particles[i].posX = posX;
                particles[i].posY = posY;
                particles[i].alive = true;
                particles[i].frame = -delay;
                particles[i].type = type;
                return;
            }
        }
    }

    /**
     * Particles advance here in paint. Negative frames count up to 0 without drawing, frames 0 to
     * 12 draw, and after 12 the slot is freed. Types 1 and 3 use explosion images 0, 2 and 4,
     * other types 1, 3 and 5, each with a flash image 26 + frame % 3 centred 24 px in. Stage edges
     * overlap, so some frames draw two stages.
     */
    private void drawParticles(Graphics g) {
        for (drawIndex = 0; drawIndex < 30; drawIndex++) {
            if (particles[drawIndex].alive) {
                // Particles of type below 3 follow the scrolling ground.
                if (scrolling && particles[drawIndex].type < 3) {
                    particles[drawIndex].posY++;
                }
                if (particles[drawIndex].frame < 0) {
                    particles[drawIndex].frame++;
                } else {
                    if (particles[drawIndex].type != 1 && particles[drawIndex].type != 3) {
                        if (0 <= particles[drawIndex].frame && particles[drawIndex].frame <= 4) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[1], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                        if (4 <= particles[drawIndex].frame && particles[drawIndex].frame <= 8) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[3], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                        if (6 <= particles[drawIndex].frame && particles[drawIndex].frame <= 12) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[5], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                    } else {
                        if (0 <= particles[drawIndex].frame && particles[drawIndex].frame <= 4) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[0], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                        if (4 <= particles[drawIndex].frame && particles[drawIndex].frame <= 8) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[2], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                        if (8 <= particles[drawIndex].frame && particles[drawIndex].frame <= 12) {
                            g.drawImage(commonImages[26 + particles[drawIndex].frame % 3], particles[drawIndex].posX + 24, particles[drawIndex].posY + 24, Graphics.HCENTER | Graphics.VCENTER);
                            drawMirroredImage(g, commonImages[4], particles[drawIndex].posX, particles[drawIndex].posY, 24);
                        }
                    }
                    particles[drawIndex].frame++;
                    if (particles[drawIndex].frame > 12) {
                        particles[drawIndex].alive = false;
                    }
                }
            }
        }
    }

    /**
     * Types 100 to 110 and 117 are the appearing forms of a base type. Their animation
     * runs and then subtracts 100 from the type.
     */
    private void drawEnemies(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        for (drawIndex = 0; drawIndex < 24; drawIndex++) {
            if (enemies[drawIndex].alive) {
                // In the shared cases, a flashing enemy draws the flash animation, a base type
                // draws its own image, and an appear form (type + 100) draws the appear animation.
                // Dead enemies draw the death animation with per-type offsets.
                switch (enemies[drawIndex].type) {
                    case 0:
                    case 100:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, -4, 24);
                            } else if (enemies[drawIndex].type == 0) {
                                drawMirroredImage(g, enemyImages[0 + enemies[drawIndex].animFrame / 4 % 2], enemies[drawIndex].posX, enemies[drawIndex].posY, 20);
                            } else if (enemies[drawIndex].type == 100) {
                                drawAppearAnimation(g, -4, 24);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 4, 8);
                        break;
                    case 1:
                    case 101:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, 2, 24);
                            } else if (enemies[drawIndex].type == 1) {
                                drawMirroredImage(g, enemies[drawIndex].flipped ? enemyImages[2] : enemyImages[3], enemies[drawIndex].posX, enemies[drawIndex].posY, 14);
                            } else if (enemies[drawIndex].type == 101) {
                                drawAppearAnimation(g, 2, 24);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 10, 10);
                        break;
                    case 2:
                    case 102:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, 4, 24);
                            } else if (enemies[drawIndex].type == 2) {
                                g.drawImage(enemies[drawIndex].flipped ? enemyImages[4] : enemyImages[5], enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                            } else if (enemies[drawIndex].type == 102) {
                                drawAppearAnimation(g, 4, 24);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 12, 12);
                        break;
                    case 3:
                    case 103:
                        if (!enemies[drawIndex].dead) {
                            drawMirroredImage(g, enemies[drawIndex].flipped ? enemyImages[11] : enemyImages[12], enemies[drawIndex].posX, enemies[drawIndex].posY, 24);
                            break;
                        }
                        drawDeathAnimation(g, 0, 12);
                        break;
                    case 4:
                    case 104:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, -8, 25);
                            } else if (enemies[drawIndex].type == 4) {
                                drawMirroredImage(g, enemyImages[13], enemies[drawIndex].posX, enemies[drawIndex].posY, 17);
                            } else if (enemies[drawIndex].type == 104) {
                                drawAppearAnimation(g, -8, 25);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 7, 9);
                        break;
                    case 5:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].animFrame < 4) {
                                drawMirroredImage(g, enemyImages[6], enemies[drawIndex].posX, enemies[drawIndex].posY, 11);
                            } else if (enemies[drawIndex].animFrame < 8) {
                                drawMirroredImage(g, enemyImages[7], enemies[drawIndex].posX, enemies[drawIndex].posY, 11);
                            } else {
                                drawMirroredImage(g, enemyImages[8], enemies[drawIndex].posX, enemies[drawIndex].posY, 11);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 13, 12);
                        break;
                    case 7:
                    case 107:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, 1, 21);
                            } else if (enemies[drawIndex].type == 7) {
                                if (enemies[drawIndex].animFrame < 4) {
                                    g.drawImage(enemyImages[9], enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                                } else if (enemies[drawIndex].animFrame < 8) {
                                    directGraphics.drawImage(enemyImages[9], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 8192);
                                } else if (enemies[drawIndex].animFrame < 12) {
                                    g.drawImage(enemyImages[10], enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                                } else {
                                    directGraphics.drawImage(enemyImages[10], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 8192);
                                }
                            } else if (enemies[drawIndex].type == 107) {
                                drawAppearAnimation(g, 1, 21);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 9, 9);
                        break;
                    case 8:
                    case 108:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, 7, 27);
                            } else if (enemies[drawIndex].type == 8) {
                                drawMirroredImage(g, enemyImages[14], enemies[drawIndex].posX, enemies[drawIndex].posY, 9);
                            } else if (enemies[drawIndex].type == 108) {
                                drawAppearAnimation(g, 7, 27);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 15, 15);
                        break;
                    case 9:
                    case 109:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].flashing) {
                                drawFlashAnimation(g, -4, 18);
                            } else if (enemies[drawIndex].type == 9) {
                                drawMirroredImage(g, enemyImages[15 + enemies[drawIndex].animFrame / 4 % 2], enemies[drawIndex].posX, enemies[drawIndex].posY, 20);
                            } else if (enemies[drawIndex].type == 109) {
                                drawAppearAnimation(g, -4, 18);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 4, 6);
                        break;
                    case 10:
                    case 110:
                        if (!enemies[drawIndex].dead) {
                            drawMirroredImage(g, enemyImages[17 + enemies[drawIndex].animFrame / 4 % 2], enemies[drawIndex].posX, enemies[drawIndex].posY, 22);
                            break;
                        }
                        drawDeathAnimation(g, 2, 5);
                        break;
                    case 11:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[0] != null) {
                                drawMirroredImage(g, bossImages[0], enemies[drawIndex].posX, enemies[drawIndex].posY, 38);
                                break;
                            }
                            drawDeathAnimation(g, 0, 0);
                            drawDeathAnimation(g, -18, 0);
                            drawDeathAnimation(g, 0, -12);
                            drawDeathAnimation(g, -18, -12);
                            if (enemies[drawIndex].health == 0) {
                                spawnExplosions();
                            }
                            bossActive = false;
                        }
                        break;
                    case 12:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[1] != null) {
                                g.drawImage(bossImages[1], enemies[drawIndex].posX, enemies[drawIndex].posY, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 16, 16);
                        break;
                    case 13:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[2] != null) {
                                drawMirroredImage(g, bossImages[2], enemies[drawIndex].posX, enemies[drawIndex].posY, 21);
                                break;
                            }
                            drawDeathAnimation(g, 3, 9);
                        }
                        break;
                    case 14:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[4] != null) {
                                drawMirroredImage(g, bossImages[4], enemies[drawIndex].posX, enemies[drawIndex].posY, 21);
                                break;
                            }
                            drawDeathAnimation(g, 3, 9);
                        }
                        break;
                    case 15:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[3] != null) {
                                drawMirroredImage(g, bossImages[3], enemies[drawIndex].posX, enemies[drawIndex].posY, 21);
                                break;
                            }
                            drawDeathAnimation(g, 3, 9);
                        }
                        break;
                    case 16:
                        if (!enemies[drawIndex].dead) {
                            if (bossImages[5] != null) {
                                g.drawImage(bossImages[5], enemies[drawIndex].posX, enemies[drawIndex].posY, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            drawDeathAnimation(g, 0, 0);
                            drawDeathAnimation(g, -18, 0);
                            drawDeathAnimation(g, 0, -3);
                            drawDeathAnimation(g, -18, -3);
                            if (enemies[drawIndex].health == 0) {
                                spawnExplosions();
                            }
                            bossActive = false;
                        }
                        break;
                    case 17:
                    case 117:
                        if (!enemies[drawIndex].dead) {
                            if (enemies[drawIndex].type == 17) {
                                if (bossImages[6] != null) {
                                    drawMirroredImage(g, bossImages[6], enemies[drawIndex].posX - 63, enemies[drawIndex].posY - 17, 71);
                                }
                                break;
                            }
                            if (enemies[drawIndex].type == 117) {
                                drawBossAppearAnimation(g, -55, -5);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 0, 0);
                        if (enemies[drawIndex].health == 0) {
                            spawnExplosions();
                        }
                        bossActive = false;
                        break;
                    case 50:
                    case 51:
                        if (!enemies[drawIndex].dead) {
                            g.drawImage(commonImages[19 + enemies[drawIndex].animFrame / 4 % 2], enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                            break;
                        }
                        drawDeathAnimation(g, 11, 7);
                        break;
                    case 80:
                        if (!enemies[drawIndex].dead) {
                            // Type 80 starts with 39 health and shows one 11 px band of image 12
                            // for each health range: 19 to 39 band 0, 13 to 18 band 1, 7 to 12
                            // band 2, 1 to 6 band 3.
                            if (enemies[drawIndex].health > 18 && enemies[drawIndex].health <= 39) {
                                drawClippedImage(g, bulletImages[12], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 0, 44, 11);
                            } else if (enemies[drawIndex].health > 12 && enemies[drawIndex].health <= 18) {
                                drawClippedImage(g, bulletImages[12], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 11, 44, 11);
                            } else if (enemies[drawIndex].health > 6 && enemies[drawIndex].health <= 12) {
                                drawClippedImage(g, bulletImages[12], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 22, 44, 11);
                            } else if (enemies[drawIndex].health > 0 && enemies[drawIndex].health <= 6) {
                                drawClippedImage(g, bulletImages[12], enemies[drawIndex].posX, enemies[drawIndex].posY, 0, 33, 44, 11);
                            }
                            break;
                        }
                        drawDeathAnimation(g, 0, 0);
                        break;
                    case 88:
                        g.drawImage(wallImage, enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                        break;
                    case 98:
                        g.drawImage(blockImage, enemies[drawIndex].posX, enemies[drawIndex].posY, 0);
                        break;
                    default:
                        break;
                }
                // Cleared every paint; advanceEnemy and spawnProjectile set it again on the ticks
                // that need it.
                enemies[drawIndex].flipped = false;
                if (enemies[drawIndex].dead) {
                    // The death frame advances once per paint, and removeDeadEnemies frees the
                    // slot after frame 12.
                    enemies[drawIndex].frame++;
                }
                // The hit flash steps through images 22 to 25 over 8 paints (flashStep / 2), then
                // resets.
                if (enemies[drawIndex].hitFlash) {
                    g.drawImage(commonImages[22 + enemies[drawIndex].flashStep / 2], enemies[drawIndex].posX + enemies[drawIndex].flashX + 3, enemies[drawIndex].posY + enemies[drawIndex].flashY + 3, Graphics.HCENTER | Graphics.VCENTER);
                    enemies[drawIndex].flashStep++;
                    if (enemies[drawIndex].flashStep > 7) {
                        enemies[drawIndex].hitFlash = false;
                        enemies[drawIndex].hitState = 0;
                        enemies[drawIndex].flashStep = 0;
                    }
                }
            }
        }
    }

    /**
     * Maps each shot's pattern to its image. Patterns with no case, such as 9 and 14, draw
     * nothing.
     */
    private void drawProjectiles(Graphics g) {
        for (drawIndex = 0; drawIndex < 52; drawIndex++) {
            if (projectiles[drawIndex].alive) {
                switch (projectiles[drawIndex].pattern) {
                    case 0:
                        g.drawImage(bulletImages[0], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 1:
                        g.drawImage(bulletImages[1], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 2:
                        g.drawImage(bulletImages[2], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 3:
                        g.drawImage(bulletImages[4], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 4:
                        g.drawImage(bulletImages[5], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 5:
                        g.drawImage(bulletImages[11], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 6:
                        g.drawImage(bulletImages[10], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 7:
                        g.drawImage(bulletImages[3], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 8:
                        g.drawImage(commonImages[8 + (flickerFrame == 0 ? 4 : 0)], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 10:
                        g.drawImage(bulletImages[8], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 11:
                        g.drawImage(bulletImages[9], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 12:
                        g.drawImage(bulletImages[6], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 13:
                        g.drawImage(bulletImages[7], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    case 15:
                        g.drawImage(bossImages[1], projectiles[drawIndex].posX, projectiles[drawIndex].posY, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Steps through explosion images 0 to 5, two frames each, across frames 0 to 12. At frames 2,
     * 4, 6, 8 and 10 two stages overlap. (x, y) shifts the explosion up and left from the enemy's
     * position. Type 80 shows no explosion.
     */
    private void drawDeathAnimation(Graphics g, int x, int y) {
        if (enemies[drawIndex].type != 80) {
            if (enemies[drawIndex].frame <= 2) {
                drawMirroredImage(g, commonImages[0], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
            if (2 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 4) {
                drawMirroredImage(g, commonImages[1], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
            if (4 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 6) {
                drawMirroredImage(g, commonImages[2], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
            if (6 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 8) {
                drawMirroredImage(g, commonImages[3], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
            if (8 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 10) {
                drawMirroredImage(g, commonImages[4], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
            if (10 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 12) {
                drawMirroredImage(g, commonImages[5], enemies[drawIndex].posX - x, enemies[drawIndex].posY - y, 24);
            }
        }
    }

    /**
     * Hands a slot back to initEnemyState once its death animation has run past frame 12.
     */
    private void removeDeadEnemies() {
        for (enemySlot = 0; enemySlot < 24; enemySlot++) {
            if (enemies[enemySlot].alive && enemies[enemySlot].dead && enemies[enemySlot].frame > 12) {
                enemies[enemySlot].initEnemyState();
            }
        }
    }

    private void drawLevelClear(Graphics g) {
        drawShadowText(g, "闯关成功", 16719872, 7942929);
    }

    private void drawGameStart(Graphics g) {
        drawShadowText(g, "游戏开始", 16719872, 7942929);
    }

    /**
     * clearTicks counts paints here; after 55 it returns to the title. startLevel resets the
     * counter for the next game.
     */
    private void drawGameOver(Graphics g) {
        drawShadowText(g, "游戏结束", 16719872, 7942929);
        clearTicks++;
        if (clearTicks >= 55) {
            clearTicks = 0;
            setState(3);
        }
    }

    /**
     * Draws four 1 px shadow copies, then the text, anchored at the top and centered at x 88 of
     * the 176 px screen.
     */
    private void drawShadowText(Graphics g, String s, int textColor, int shadowColor) {
        g.setFont(fontBold);
        g.setColor(shadowColor);
        g.drawString(s, 87, 104, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s, 89, 104, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s, 88, 105, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s, 88, 103, Graphics.TOP | Graphics.HCENTER);
        g.setColor(textColor);
        g.drawString(s, 88, 104, Graphics.TOP | Graphics.HCENTER);
    }

    // 绘制图片及其水平翻转的另一半
    private void drawMirroredImage(Graphics g, Image image, int x, int y, int mirrorOffset) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(image, x, y, 0, 0);
        directGraphics.drawImage(image, x + mirrorOffset, y, 0, 8192);
    }

    /**
     * Picks the tilt image from lastDir. This method also advances the invulnerability timer and
     * the death count, so both run per paint, not per tick.
     */
    private void drawPlayer(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        if (isPlayerVisible()) {
            switch (lastDir) {
                case 0:
                    drawMirroredImage(g, commonImages[7 + flickerFrame], player.posX, player.posY, 17);
                    break;
                case 1:
                    g.drawImage(commonImages[6 + flickerFrame], player.posX, player.posY, 0);
                    break;
                case 2:
                    directGraphics.drawImage(commonImages[6 + flickerFrame], player.posX, player.posY, 0, 8192);
                    break;
                default:
                    break;
            }
        }
        if (invulnerable) {
            // From 0 the timer passes 22 after 23 paints, then invulnerable clears and the timer
            // goes to -1, ending at 0.
            if (invulnTimer > 22) {
                invulnerable = false;
                invulnTimer = -1;
            }
            invulnTimer++;
        }
        if (player.dead) {
            player.frame++;
            // The death animation lasts 35 paints; then the ship is removed and gameOver is set.
            if (player.frame >= 35) {
                player.frame = 0;
                player.dead = false;
                player.alive = false;
                gameOver = true;
            }
        }
    }

    private void drawPlayerBullets(Graphics g) {
        for (drawIndex = 0; drawIndex < 25; drawIndex++) {
            if (playerBullets[drawIndex].alive) {
                g.drawImage(commonImages[8 + flickerFrame], playerBullets[drawIndex].posX, playerBullets[drawIndex].posY, 0);
            }
        }
    }

    // HUD
    private void drawHud(Graphics g) {
        if (player.health <= 0) {
            player.health = 0;
        }
        drawClippedImage(g, commonImages[21], 127, 2, 80, 0, 46, 13);
        g.setColor(0);
        g.fillRect(131, 6, 38, 5);
        if (player.health > 0) {
            g.setColor(16212769);
            g.drawLine(131, 6, 131 + player.health * 38 / 21 - 1, 6);
            g.drawLine(131, 10, 131 + player.health * 38 / 21 - 1, 10);
            g.setColor(16223314);
            g.drawLine(131, 7, 131 + player.health * 38 / 21 - 1, 7);
            g.drawLine(131, 9, 131 + player.health * 38 / 21 - 1, 9);
            g.setColor(16756058);
            g.drawLine(131, 8, 131 + player.health * 38 / 21 - 1, 8);
        }
        for (int i = 0; i < player.bombs; i++) {
            drawClippedImage(g, commonImages[21], 3 + i * 17, 193, 126, 0, 14, 11);
        }
        drawNumber(g, 74, 3, 14, player.score);
        g.drawImage(commonImages[14 + randomInt(0, 3)], 160, 191, 0);
        drawDigits(g, 146, 190, 14, starsCollected);
    }

    // 绘制数字，左侧补零至 6 位
    private void drawNumber(Graphics g, int x, int y, int spacing, int value) {
        digitIndex = 0;
        scoreValue = value;
        do {
            digit = scoreValue % 10;
            scoreValue /= 10;
            drawClippedImage(g, commonImages[21], x - digitIndex * spacing, y, 12 * digit, 13, 12, 17);
            digitIndex++;
        } while (scoreValue > 0);
        for (int i = 0; i < 6 - digitIndex; i++) {
            drawClippedImage(g, commonImages[21], 3 + spacing * i, y, 0, 13, 12, 17);
        }
        g.setClip(0, 0, 176, 208);
    }

    // 绘制数字
    private void drawDigits(Graphics g, int x, int y, int spacing, int value) {
        digitIndex = 0;
        scoreValue = value;
        do {
            digit = scoreValue % 10;
            scoreValue /= 10;
            drawClippedImage(g, commonImages[21], x - digitIndex * spacing, y, 12 * digit, 13, 12, 17);
            digitIndex++;
        } while (scoreValue > 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the starfield and then a border of block images: the top row plain, the right and left
     * columns rotated 270 and 90 degrees, and the bottom row flipped vertically (16384).
     */
    private void drawBackground(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        drawStars(graphics);
        graphics.setColor(1127219);
        for (int i = 0; i < 208; i += 3) {
            graphics.drawRect(0, i, 176, i);
        }
        graphics.drawImage(blockImage, 0, 0, 0);
        graphics.drawImage(blockImage, 70, 0, 0);
        graphics.drawImage(blockImage, 140, 0, 0);
        directGraphics.drawImage(blockImage, 165, 0, 0, 270);
        directGraphics.drawImage(blockImage, 165, 70, 0, 270);
        directGraphics.drawImage(blockImage, 165, 140, 0, 270);
        directGraphics.drawImage(blockImage, 0, 0, 0, 90);
        directGraphics.drawImage(blockImage, 0, 70, 0, 90);
        directGraphics.drawImage(blockImage, 0, 140, 0, 90);
        directGraphics.drawImage(blockImage, 0, 197, 0, 16384);
        directGraphics.drawImage(blockImage, 70, 197, 0, 16384);
        directGraphics.drawImage(blockImage, 140, 197, 0, 16384);
    }

    /**
     * Stacks the five strips with the last-painted slot at the top. With scrollSlot 4 and offset
     * 0, slot 4 sits at y -56, slot 3 at 0 and slot 0 at 168. As scrollOffset grows, the whole
     * stack slides down.
     */
    private void drawScrollBackground(Graphics g) {
        for (drawIndex = 4; drawIndex >= 0; drawIndex--) {
            g.drawImage(scrollImages[drawIndex], 0, (5 - drawIndex + scrollSlot) % 5 * 56 + scrollOffset - 56, 0);
        }
    }

    /**
     * Clears to black, then draws five near stars in a random shade chosen once per paint, so they
     * twinkle, and five far stars in fixed grey.
     */
    private void drawStars(Graphics g) {
        int left = 30;
        starColor = randomInt(0, 4);
        fillBackground(g, 0);
        for (int i = 0; i < 5; i++) {
            int starY;
            // Wraps by 183: base 70 with starScroll 145 gives 215, drawn at 32.
            if ((starY = starYs[i] + starScroll) >= 183) {
                starY %= 183;
            }
            if (starColor == 0) {
                g.setColor(16777215);
            } else if (starColor == 1) {
                g.setColor(192, 192, 192);
            } else if (starColor == 2) {
                g.setColor(128, 128, 128);
            } else if (starColor == 3) {
                g.setColor(0);
            }
            g.drawLine(i * 24 + 6 + left, starY, i * 24 + 6 + left, starY);
        }
        for (int i = 0; i < 5; i++) {
            int starY;
            if ((starY = starYs[i + 5] + starScroll / 2) >= 183) {
                starY %= 183;
            }
            g.setColor(128, 128, 128);
            g.drawLine(i * 24 + 18 + left, starY, i * 24 + 18 + left, starY);
        }
        starScroll += 29;
        if (starScroll >= 30000) {
            starScroll -= 30000;
        }
    }

    /**
     * The ship's box is 22×18 (half sizes 11 and 9), and it deals 15 damage on contact.
     */
    private void initSprites() {
        player = new Sprite();
        playerBullets = new Sprite[26];
        enemies = new Sprite[25];
        projectiles = new Sprite[53];
        pickups = new Sprite[26];
        particles = new Sprite[31];
        spawnSlots = new int[26];
        projectileSlots = new int[53];
        player.halfW = 11;
        player.halfH = 9;
        player.damage = 15;
        for (spriteIndex = 0; spriteIndex < 26; spriteIndex++) {
            playerBullets[spriteIndex] = new Sprite();
        }
        for (spriteIndex = 0; spriteIndex < 25; spriteIndex++) {
            enemies[spriteIndex] = new Sprite();
        }
        for (spriteIndex = 0; spriteIndex < 53; spriteIndex++) {
            projectiles[spriteIndex] = new Sprite();
        }
        for (spriteIndex = 0; spriteIndex < 26; spriteIndex++) {
            pickups[spriteIndex] = new Sprite();
        }
        for (spriteIndex = 0; spriteIndex < 31; spriteIndex++) {
            particles[spriteIndex] = new Sprite();
        }
    }

    /**
     * New-game values. level is set to 0 so that startLevel raises it to 1.
     */
    private void resetPlayer() {
        player.bombs = 3;
        player.health = 21;
        player.alive = true;
        player.pattern = 0;
        player.dead = false;
        player.score = 0;
        level = 0;
        starsCollected = 0;
    }

    /**
     * Strips are painted before loadMoveData; with mapTiles null, the first drawBackgroundTile
     * reads this level's map. Strips level, level + 3, up to level + 12 fill ring slots 0 to 4,
     * leaving slot 4 at the top. Pools, phase flags and per-level counters reset; score, health,
     * bombs and stars carry over.
     */
    private void startLevel() {
        mapTiles = null;
        level++;
        drawBackgroundTile(level + 0);
        drawBackgroundTile(level + 3);
        drawBackgroundTile(level + 6);
        drawBackgroundTile(level + 9);
        drawBackgroundTile(level + 12);
        loadMoveData();
        scrollTicks = 0;
        patternIndex = 0;
        levelTicks = 0;
        // Start position, horizontally centred near the bottom of the screen.
        player.posX = 71;
        player.posY = 182;
        for (spriteIndex = 0; spriteIndex < 25; spriteIndex++) {
            playerBullets[spriteIndex].alive = false;
        }
        for (spriteIndex = 0; spriteIndex < 24; spriteIndex++) {
            enemies[spriteIndex].alive = false;
        }
        for (spriteIndex = 0; spriteIndex < 52; spriteIndex++) {
            projectiles[spriteIndex].alive = false;
        }
        for (spriteIndex = 0; spriteIndex < 25; spriteIndex++) {
            pickups[spriteIndex].alive = false;
        }
        for (spriteIndex = 0; spriteIndex < 30; spriteIndex++) {
            particles[spriteIndex].alive = false;
        }
        midBossActive = false;
        bossActive = false;
        invulnerable = false;
        gameOver = false;
        levelClear = false;
        scrollOffset = 0;
        clearTicks = 0;
        // Shared health of the level's boss parts. On level 2, half of it (270) ends the mid-boss.
        bossHealth = 540;
        totalEnemies = 0;
        killCount = 0;
        hitCount = 0;
    }

    /**
     * Takes the first free of 24 slots and reads the type from byte 3 of move record patternIndex.
     * Each case passes half width, half height, speed, health, damage and score to initEnemy. Boss
     * types also set isBoss, bossIndex and their phase flag and request the boss tune. A type with
     * no case only has the type written. When every slot is busy nothing spawns.
     */
    public void spawnEnemy() {
        for (spriteIndex = 0; spriteIndex < 24; spriteIndex++) {
            if (!enemies[spriteIndex].alive) {
                enemies[spriteIndex].type = readMoveByte(patternIndex, 3);
                switch (enemies[spriteIndex].type) {
                    case 0:
                    case 100:
                        initEnemy(10, 12, 4, 5, 1, 150);
                        return;
                    case 1:
                    case 101:
                        initEnemy(14, 12, 3, 5, 1, 250);
                        return;
                    case 2:
                    case 102:
                        initEnemy(12, 11, 2, 6, 1, 400);
                        return;
                    case 3:
                    case 103:
                        initEnemy(24, 12, 3, 5, 1, 350);
                        return;
                    case 4:
                    case 104:
                        initEnemy(17, 14, 3, 6, 1, 450);
                        return;
                    case 5:
                    case 105:
                        initEnemy(11, 12, 5, 5, 1, 100);
                        return;
                    case 7:
                    case 107:
                        initEnemy(8, 15, 4, 5, 1, 300);
                        return;
                    case 8:
                    case 108:
                        initEnemy(9, 9, 3, 6, 1, 100);
                        return;
                    case 9:
                    case 109:
                        initEnemy(20, 18, 3, 6, 1, 500);
                        return;
                    case 10:
                    case 110:
                        initEnemy(19, 18, 3, 6, 1, 500);
                        return;
                    case 11:
                        initEnemy(38, 33, 2, 180, 3, 3000);
                        enemies[spriteIndex].isBoss = true;
                        bossActive = true;
                        bossIndex = spriteIndex;
                        if (state == 9 && !gameOver) {
                            playSound(7);
                        }
                        return;
                    case 12:
                        initEnemy(7, 7, 2, 24, 2, 2500);
                        return;
                    case 13:
                    case 14:
                    case 15:
                        initEnemy(21, 15, 3, 180, 2, 2500);
                        enemies[spriteIndex].isBoss = true;
                        bossIndex = spriteIndex;
                        // The mid-boss is set only before tick 1762, where handleEnemyDeath jumps
                        // after it, so parts spawned after that jump do not restart the mid-boss
                        // loop.
                        if (levelTicks < 1762) {
                            midBossActive = true;
                        }
                        if (!gameOver) {
                            playSound(7);
                        }
                        return;
                    case 16:
                        initEnemy(37, 26, 2, 250, 2, 4000);
                        enemies[spriteIndex].isBoss = true;
                        bossIndex = spriteIndex;
                        bossActive = true;
                        if (!gameOver) {
                            playSound(7);
                        }
                        return;
                    case 17:
                    case 117:
                        initEnemy(5, 7, 3, 140, 2, 3500);
                        enemies[spriteIndex].isBoss = true;
                        bossIndex = spriteIndex;
                        bossActive = true;
                        if (!gameOver) {
                            playSound(7);
                        }
                        break;
                    case 18:
                    case 19:
                        initEnemy(4, 6, 3, 60, 2, 1000);
                        return;
                    case 20:
                        initEnemy(5, 7, 3, 60, 2, 1000);
                        return;
                    case 50:
                    case 51:
                        initEnemy(13, 17, 1, 45, 5, 50);
                        return;
                    case 80:
                        initEnemy(22, 5, 1, 39, 4, 50);
                        return;
                    case 88:
                        // Walls and blocks are taken back out of the kill-rate count.
                        totalEnemies--;
                        initEnemy(22, 5, 1, 0, 0, 0);
                        return;
                    case 98:
                        totalEnemies--;
                        initEnemy(35, 5, 1, 0, 0, 0);
                        return;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Reads the record header: byte 0 plus 90 and byte 1 go to setMoveParams, and byte 4 is the
     * drop type. Health is multiplied by level except for types 11 through 100, so a type 2 enemy
     * has 6, 12 or 18 health on levels 1 to 3, while bosses and type 80 keep theirs.
     */
    public void initEnemy(int halfW, int halfH, int speed, int health, int damage, int score) {
        enemies[spriteIndex].setMoveParams(readMoveByte(patternIndex, 0) + 90, readMoveByte(patternIndex, 1));
        enemies[spriteIndex].dropType = readMoveByte(patternIndex, 4);
        enemies[spriteIndex].pattern = patternIndex;
        enemies[spriteIndex].halfW = halfW;
        enemies[spriteIndex].halfH = halfH;
        enemies[spriteIndex].speed = speed;
        enemies[spriteIndex].damage = damage;
        enemies[spriteIndex].score = score;
        if (enemies[spriteIndex].type >= 11 && enemies[spriteIndex].type <= 100) {
            enemies[spriteIndex].health = health;
            return;
        }
        enemies[spriteIndex].health = health * level;
    }

    /**
     * Takes one 2 px step per call, on y first and then on x, with a 2 px dead zone. From (71,
     * 182) toward (60, 115) it climbs to y 116, then moves left to x 61 and stops.
     */
    public void moveTowards(int x, int y) {
        if (player.posY >= y + 2) {
            player.posY -= 2;
            return;
        }
        if (player.posY <= y - 2) {
            player.posY += 2;
            return;
        }
        if (player.posX >= x + 2) {
            player.posX -= 2;
            return;
        }
        if (player.posX <= x - 2) {
            player.posX += 2;
        }
    }

    /**
     * Tests one axis: true when other lies strictly within range of center. With center 20 and
     * range 10, other 30 is outside, so boxes that only touch do not overlap.
     */
    private boolean overlaps(int center, int other, int range) {
        return center - range < other && other < center + range;
    }

    /**
     * Builds one volley for the enemy at enemyIndex. It finds the lowest free shot slot; the
     * moveEvent case puts shot 0 there and scans onward for the others, recording them in
     * projectileSlots and counting them in spawnCount. The type switch then sets damage, box and
     * speed and picks the image pattern. When no slot is free nothing fires.
     */
    private void spawnProjectile(int type, short moveEvent) {
        // Appear forms fire like their base type.
        if (type >= 100) {
            type -= 100;
        }
        projectileSlots[0] = 0;
        while (projectileSlots[0] < 52) {
            if (!projectiles[projectileSlots[0]].alive) {
                switch (moveEvent) {
                    // Single shot straight down. Boss parts 13 and 15, part 14, types 18 to 20 and
                    // the base types each have their own muzzle point.
                    case 1: // 单发
                        if (enemies[enemyIndex].type != 13 && enemies[enemyIndex].type != 15) {
                            if (enemies[enemyIndex].type == 14) {
                                projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 16, enemies[enemyIndex].posY + 11);
                            } else if (type != 18 && type != 19 && type != 20) {
                                projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                            } else {
                                projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 10);
                            }
                        } else {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 18, enemies[enemyIndex].posY + 10);
                        }
                        projectiles[projectileSlots[0]].velX = 0;
                        projectiles[projectileSlots[0]].velY = 2;
                        spawnCount = 1;
                        break;
                    case 2: // 双发
                        if (type == 10) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 4, enemies[enemyIndex].posY + 16);
                        } else if (type == 9) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 1, enemies[enemyIndex].posY + 23);
                        } else if (type == 11) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 20, enemies[enemyIndex].posY + 43);
                        }
                        projectiles[projectileSlots[0]].velX = 0;
                        projectiles[projectileSlots[0]].velY = 2;
                        spawnCount = 1;
                        projectileSlots[spawnCount] = projectileSlots[0] + 1;
                        // Looks ahead for the next free slot. projectileSlots[spawnCount] keeps
                        // advancing until one is found or the pool ends.
                        while (projectileSlots[spawnCount] < 52 && spawnCount < 2) {
                            if (!projectiles[projectileSlots[spawnCount]].alive) {
                                if (type == 10) {
                                    projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 23, enemies[enemyIndex].posY + 16);
                                } else if (type == 9) {
                                    projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 33, enemies[enemyIndex].posY + 23);
                                } else if (type == 11) {
                                    projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 46, enemies[enemyIndex].posY + 43);
                                }
                                projectiles[projectileSlots[spawnCount]].velX = 0;
                                projectiles[projectileSlots[spawnCount]].velY = 2;
                                projectileSlots[spawnCount + 1] = projectileSlots[spawnCount] + 1;
                                spawnCount++;
                            }
                            projectileSlots[spawnCount]++;
                        }
                        break;
                    case 3: // 三连发（左/直/右）
                        // Three shots from one point, with x velocity -1, 0 and 1 and y velocity
                        // 2.
                        projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                        projectiles[projectileSlots[0]].velX = -1;
                        projectiles[projectileSlots[0]].velY = 2;
                        spawnCount = 1;
                        projectileSlots[spawnCount] = projectileSlots[0] + 1;
                        while (projectileSlots[spawnCount] < 52 && spawnCount < 3) {
                            if (!projectiles[projectileSlots[spawnCount]].alive) {
                                projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                                if (spawnCount == 1) {
                                    projectiles[projectileSlots[spawnCount]].velX = 0;
                                    projectiles[projectileSlots[spawnCount]].velY = 2;
                                } else if (spawnCount == 2) {
                                    projectiles[projectileSlots[spawnCount]].velX = 1;
                                    projectiles[projectileSlots[spawnCount]].velY = 2;
                                }
                                projectileSlots[spawnCount + 1] = projectileSlots[spawnCount] + 1;
                                spawnCount++;
                            }
                            projectileSlots[spawnCount]++;
                        }
                        break;
                    // Four shots in a cross, speed 3 up, down, left and right.
                    case 4: // 十字发射
                        projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                        projectiles[projectileSlots[0]].velX = 0;
                        projectiles[projectileSlots[0]].velY = -3;
                        spawnCount = 1;
                        projectileSlots[spawnCount] = projectileSlots[0] + 1;
                        while (projectileSlots[spawnCount] < 52 && spawnCount < 4) {
                            if (!projectiles[projectileSlots[spawnCount]].alive) {
                                projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                                if (spawnCount == 1) {
                                    projectiles[projectileSlots[spawnCount]].velX = 0;
                                    projectiles[projectileSlots[spawnCount]].velY = 3;
                                } else if (spawnCount == 2) {
                                    projectiles[projectileSlots[spawnCount]].velX = -3;
                                    projectiles[projectileSlots[spawnCount]].velY = 0;
                                } else if (spawnCount == 3) {
                                    projectiles[projectileSlots[spawnCount]].velX = 3;
                                    projectiles[projectileSlots[spawnCount]].velY = 0;
                                }
                                projectileSlots[spawnCount + 1] = projectileSlots[spawnCount] + 1;
                                spawnCount++;
                            }
                            projectileSlots[spawnCount]++;
                        }
                        break;
                    case 5: // 朝向玩家
                        // Aims at the ship. computeAimDirection writes to
                        // projectileSlots[spawnCount], which is 0 at that point.
                        spawnCount = 0;
                        projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                        computeAimDirection(player.posX - enemies[enemyIndex].posX, player.posY - enemies[enemyIndex].posY - spawnOffsetsY[type]);
                        spawnCount = 1;
                        break;
                    // Six-shot fan, x velocity -3, -2, -1, 1, 2 and 3, with the downward speed
                    // taken from stepSpeeds by level.
                    case 6: // 扇形 6 发
                        if (type == 11) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                        } else if (type == 17) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                        }
                        projectiles[projectileSlots[0]].velX = -3;
                        projectiles[projectileSlots[0]].velY = stepSpeeds[level - 1];
                        spawnCount = 1;
                        projectileSlots[spawnCount] = projectileSlots[0] + 1;
                        while (projectileSlots[spawnCount] < 52 && spawnCount < 6) {
                            if (!projectiles[projectileSlots[spawnCount]].alive) {
                                if (spawnCount == 1) {
                                    if (type == 11) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                                    } else if (type == 17) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                                    }
                                    projectiles[projectileSlots[spawnCount]].velX = -2;
                                    projectiles[projectileSlots[spawnCount]].velY = stepSpeeds[level - 1];
                                } else if (spawnCount == 2) {
                                    if (type == 11) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                                    } else if (type == 17) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                                    }
                                    projectiles[projectileSlots[spawnCount]].velX = -1;
                                    projectiles[projectileSlots[spawnCount]].velY = stepSpeeds[level - 1];
                                } else if (spawnCount == 3) {
                                    if (type == 11) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                                    } else if (type == 17) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                                    }
                                    projectiles[projectileSlots[spawnCount]].velX = 1;
                                    projectiles[projectileSlots[spawnCount]].velY = stepSpeeds[level - 1];
                                } else if (spawnCount == 4) {
                                    if (type == 11) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                                    } else if (enemies[enemyIndex].type == 17) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                                    }
                                    projectiles[projectileSlots[spawnCount]].velX = 2;
                                    projectiles[projectileSlots[spawnCount]].velY = stepSpeeds[level - 1];
                                } else if (spawnCount == 5) {
                                    if (type == 11) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + 22, enemies[enemyIndex].posY + 17);
                                    } else if (enemies[enemyIndex].type == 17) {
                                        projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY + 3);
                                    }
                                    projectiles[projectileSlots[spawnCount]].velX = 3;
                                    projectiles[projectileSlots[spawnCount]].velY = stepSpeeds[level - 1];
                                }
                                projectileSlots[spawnCount + 1] = projectileSlots[spawnCount] + 1;
                                spawnCount++;
                            }
                            projectileSlots[spawnCount]++;
                        }
                        break;
                    // Eight shots at speed 3 in all eight directions, starting straight up and
                    // going clockwise.
                    case 8: // 8 方向散射
                        if (enemies[enemyIndex].type == 12) {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 5, enemies[enemyIndex].posY + 5);
                        } else {
                            projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                        }
                        projectiles[projectileSlots[0]].velX = 0;
                        projectiles[projectileSlots[0]].velY = -3;
                        spawnCount = 1;
                        projectileSlots[spawnCount] = projectileSlots[0] + 1;
                        while (projectileSlots[spawnCount] < 52 && spawnCount < 8) {
                            if (!projectiles[projectileSlots[spawnCount]].alive) {
                                if (enemies[enemyIndex].type == 12) {
                                    projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX, enemies[enemyIndex].posY);
                                } else {
                                    projectiles[projectileSlots[spawnCount]].setPosition(enemies[enemyIndex].posX + spawnOffsetsX[type], enemies[enemyIndex].posY + spawnOffsetsY[type]);
                                }
                                if (spawnCount == 1) {
                                    projectiles[projectileSlots[spawnCount]].velX = 3;
                                    projectiles[projectileSlots[spawnCount]].velY = -3;
                                } else if (spawnCount == 2) {
                                    projectiles[projectileSlots[spawnCount]].velX = 3;
                                    projectiles[projectileSlots[spawnCount]].velY = 0;
                                } else if (spawnCount == 3) {
                                    projectiles[projectileSlots[spawnCount]].velX = 3;
                                    projectiles[projectileSlots[spawnCount]].velY = 3;
                                } else if (spawnCount == 4) {
                                    projectiles[projectileSlots[spawnCount]].velX = 0;
                                    projectiles[projectileSlots[spawnCount]].velY = 3;
                                } else if (spawnCount == 5) {
                                    projectiles[projectileSlots[spawnCount]].velX = -3;
                                    projectiles[projectileSlots[spawnCount]].velY = 3;
                                } else if (spawnCount == 6) {
                                    projectiles[projectileSlots[spawnCount]].velX = -3;
                                    projectiles[projectileSlots[spawnCount]].velY = 0;
                                } else if (spawnCount == 7) {
                                    projectiles[projectileSlots[spawnCount]].velX = -3;
                                    projectiles[projectileSlots[spawnCount]].velY = -3;
                                }
                                projectileSlots[spawnCount + 1] = projectileSlots[spawnCount] + 1;
                                spawnCount++;
                            }
                            projectileSlots[spawnCount]++;
                        }
                        break;
                    case 10: // 垂直发射
                        projectiles[projectileSlots[0]].setPosition(enemies[enemyIndex].posX + 56, enemies[enemyIndex].posY + 20);
                        projectiles[projectileSlots[0]].velX = 0;
                        projectiles[projectileSlots[0]].velY = 2;
                        spawnCount = 1;
                        break;
                    default:
                        break;
                }
                // Sets damage, half width, half height, speed and image for the placed shots. The
                // parameter order of both setters is damage, half width, half height, speed.
                switch (type) {
                    case 0:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(3, 6, 4, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 0;
                            bulletSlot++;
                        }
                        break;
                    case 1:
                    case 14:
                        // Types 1, 14 and 20 configure only shot 0.
                        setProjectileParamsFirst(4, 7, 8, 3);
                        projectiles[projectileSlots[0]].pattern = 1;
                        // Links the shot and the enemy to each other by slot index.
                        projectiles[projectileSlots[0]].linkedIndex = enemyIndex;
                        enemies[enemyIndex].linkedIndex = projectileSlots[0];
                        break;
                    case 2:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(2, 4, 6, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 2;
                            bulletSlot++;
                        }
                        break;
                    case 3:
                        setProjectileParamsFirst(2, 7, 7, 3);
                        projectiles[projectileSlots[0]].pattern = 3;
                        break;
                    case 4:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(3, 6, 5, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 4;
                            projectiles[projectileSlots[bulletSlot]].animFrame = 0;
                            bulletSlot++;
                        }
                        break;
                    case 7:
                    case 13:
                    case 15:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(2, 6, 4, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 7;
                            bulletSlot++;
                        }
                        break;
                    case 8:
                    case 12:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(2, 3, 3, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 8;
                            bulletSlot++;
                        }
                        break;
                    case 9:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            if (moveEvent == 2) {
                                setProjectileParams(3, 3, 4, 3);
                                projectiles[projectileSlots[bulletSlot]].pattern = 13;
                            } else {
                                setProjectileParams(3, 6, 7, 3);
                                projectiles[projectileSlots[bulletSlot]].pattern = 12;
                            }
                            bulletSlot++;
                        }
                        break;
                    case 10:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            if (moveEvent == 2) {
                                setProjectileParams(3, 7, 7, 3);
                                projectiles[projectileSlots[bulletSlot]].pattern = 11;
                            } else {
                                setProjectileParams(3, 6, 6, 3);
                                projectiles[projectileSlots[bulletSlot]].pattern = 10;
                            }
                            bulletSlot++;
                        }
                        break;
                    case 11:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            if (moveEvent == 6) {
                                setProjectileParams(3, 4, 7, 7);
                                projectiles[projectileSlots[bulletSlot]].pattern = 6;
                            } else if (moveEvent == 2) {
                                setProjectileParams(5, 4, 11, 4);
                                projectiles[projectileSlots[bulletSlot]].pattern = 5;
                            }
                            bulletSlot++;
                        }
                        break;
                    case 16:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            setProjectileParams(4, 7, 7, 3);
                            projectiles[projectileSlots[bulletSlot]].pattern = 15;
                            bulletSlot++;
                        }
                        break;
                    case 17:
                        bulletSlot = 0;
                        while (bulletSlot < spawnCount) {
                            System.out.println("kTemp===" + bulletSlot);
                            // Each shot of the type 17 volley gets its own damage, box and image
                            // by its place in the volley.
                            setProjectileParams(damageValues[bulletSlot], projHalfWidths[bulletSlot], projHalfHeights[bulletSlot], 4);
                            projectiles[projectileSlots[bulletSlot]].pattern = bulletPatterns[bulletSlot];
                            bulletSlot++;
                        }
                        break;
                    case 18:
                        setProjectileParams(3, 6, 6, 5);
                        projectiles[projectileSlots[0]].pattern = 10;
                        break;
                    case 19:
                        setProjectileParams(5, 4, 11, 5);
                        projectiles[projectileSlots[0]].pattern = 5;
                        break;
                    case 20:
                        setProjectileParamsFirst(4, 7, 8, 5);
                        projectiles[projectileSlots[0]].pattern = 1;
                        break;
                    default:
                        break;
                }
                // Sets the firing pose for this tick; drawEnemies clears it after drawing.
                enemies[enemyIndex].flipped = true;
                repaint();
                return;
            }
            projectileSlots[0]++;
        }
    }

    /**
     * Moves each shot by speed times velocity: speed 3 with velY 2 moves 6 px per tick. Patterns 8
     * and 6 ignore speed and move by twice the velocity on level 1, and by the velocity itself
     * otherwise. Shots found outside 0 to 176 by 0 to 208 are freed.
     */
    private void moveProjectiles() {
        for (projectileMoveIndex = 0; projectileMoveIndex < 52; projectileMoveIndex++) {
            if (projectiles[projectileMoveIndex].alive) {
                if (projectiles[projectileMoveIndex].posY <= 208 && projectiles[projectileMoveIndex].posX >= 0 && projectiles[projectileMoveIndex].posX <= 176 && projectiles[projectileMoveIndex].posY >= 0) {
                    // Dead shots follow the scrolling ground.
                    if (projectiles[projectileMoveIndex].dead && scrolling) {
                        projectiles[projectileMoveIndex].posY++;
                    }
                    if (projectiles[projectileMoveIndex].pattern != 8 && projectiles[projectileMoveIndex].pattern != 6) {
                        projectiles[projectileMoveIndex].posX += projectiles[projectileMoveIndex].speed * projectiles[projectileMoveIndex].velX;
                        projectiles[projectileMoveIndex].posY += projectiles[projectileMoveIndex].speed * projectiles[projectileMoveIndex].velY;
                    } else if (level == 1) {
                        projectiles[projectileMoveIndex].posX += projectiles[projectileMoveIndex].velX << 1;
                        projectiles[projectileMoveIndex].posY += projectiles[projectileMoveIndex].velY << 1;
                    } else {
                        projectiles[projectileMoveIndex].posX += projectiles[projectileMoveIndex].velX;
                        projectiles[projectileMoveIndex].posY += projectiles[projectileMoveIndex].velY;
                    }
                } else {
                    projectiles[projectileMoveIndex].alive = false;
                }
            }
        }
    }

    /**
     * Writes to slot projectileSlots[bulletSlot]; the caller's loop sets bulletSlot.
     */
    private void setProjectileParams(int damage, int halfW, int halfH, int speed) {
        projectiles[projectileSlots[bulletSlot]].damage = damage;
        projectiles[projectileSlots[bulletSlot]].halfW = halfW;
        projectiles[projectileSlots[bulletSlot]].halfH = halfH;
        projectiles[projectileSlots[bulletSlot]].speed = speed;
    }

    /**
     * Always writes slot projectileSlots[0], whatever bulletSlot holds.
     */
    private void setProjectileParamsFirst(int damage, int halfW, int halfH, int speed) {
        projectiles[projectileSlots[0]].damage = damage;
        projectiles[projectileSlots[0]].halfW = halfW;
        projectiles[projectileSlots[0]].halfH = halfH;
        projectiles[projectileSlots[0]].speed = speed;
    }

    // 按到玩家的方向选取近似速度
    private void computeAimDirection(int dx, int dy) {
        if (dx < 0) {
            dirX = -1;
            dx = -dx;
        } else {
            dirX = 1;
        }
        if (dy < 0) {
            dirY = -1;
            dy = -dy;
        } else {
            dirY = 1;
        }
        if (dy >= 6 * dx) {
            projectiles[projectileSlots[spawnCount]].velX = 0;
            projectiles[projectileSlots[spawnCount]].velY = 3;
        } else if (3 * dy >= 5 * dx) {
            projectiles[projectileSlots[spawnCount]].velX = 1;
            projectiles[projectileSlots[spawnCount]].velY = 3;
        } else if (5 * dy >= 3 * dx) {
            projectiles[projectileSlots[spawnCount]].velX = 2;
            projectiles[projectileSlots[spawnCount]].velY = 2;
        } else if (6 * dy >= dx) {
            projectiles[projectileSlots[spawnCount]].velX = 3;
            projectiles[projectileSlots[spawnCount]].velY = 1;
        } else {
            projectiles[projectileSlots[spawnCount]].velX = 3;
            projectiles[projectileSlots[spawnCount]].velY = 0;
        }
        projectiles[projectileSlots[spawnCount]].velX *= dirX;
        projectiles[projectileSlots[spawnCount]].velY *= dirY;
    }

    // 读取移动数据并记录每段记录的起始位置（以 -101 分隔）
    protected void readMoveData(String name, byte[] data) {
        int count = 1;
        resourceStream = getClass().getResourceAsStream(name);
        try {
            resourceStream.read(data);
            moveOffsets[0] = 0;
            for (int i = 0; i < moveDataLengths[level - 1] - 1; i++) {
                if (data[i] == -101) {
                    moveOffsets[count++] = (short) (i + 1);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the signed byte at offset within the given record, indexed through moveOffsets.
     */
    private int readMoveByte(int record, int offset) {
        return moveData[moveOffsets[record] + offset];
    }

    /**
     * Skips the reload when loadedLevel already marks this level. Otherwise it frees the old
     * buffers, gives the collector a moment, allocates buffers sized for this level, reads
     * /Move<level>.dat, stores a marker for the level and reads the map file.
     */
    private void loadMoveData() {
        if ((loadedLevel != 1 || level != 1) && (loadedLevel != 16 || level != 2) && (loadedLevel != 256 || level != 3)) {
            moveData = null;
            moveOffsets = null;
            System.gc();
            sleep(20);
            moveData = new byte[moveDataLengths[level - 1]];
            moveOffsets = new short[moveSlotCounts[level - 1]];
            try {
                readMoveData("/Move" + level + ".dat", moveData);
            } catch (Exception ex) {
            }
            if (level == 1) {
                loadedLevel = 1;
            } else if (level == 2) {
                loadedLevel = 16;
            } else if (level == 3) {
                loadedLevel = 0;
            }
            mapTiles = readMapTiles();
            System.gc();
            sleep(10);
        }
    }

    // 把一段 176x56 的地图条绘制到滚动缓冲中
    private void drawBackgroundTile(int strip) {
        if (mapTiles == null) {
            mapTiles = readMapTiles();
        }
        try {
            // Strips 3k + 1 to 3k + 3 share slot k % 5: strip 16 goes to slot 0.
            scrollSlot = (byte) ((strip - 1) / 3 % 5);
            switch (strip % 3) {
                case 0:
                    if (bgTiles[1] == null) {
                        bgTiles[1] = Image.createImage("/bg23.png");
                    }
                    for (byte row = 6; row >= 0; row--) {
                        for (byte col = 0; col < 22; col++) {
                            // The shift binds looser than +, so the whole index sum is doubled
                            // before 8 is added, and every second byte after the first eight is
                            // read. For level 3's first strip, row 0 and column 0 give (18 - 1) *
                            // 88 + 44 = 1540, which is byte 3088.
                            byte tile = mapTiles[((18 - ((strip - 3) / 3 + 1)) * 88 + 44 + 22 * row + col << 1) + 8];
                            // Splits the tile number into a sheet column and row of 8 px cells:
                            // tile 23 on a 10-wide sheet is taken from (24, 16).
                            drawClippedImage(scrollGraphics[scrollSlot], bgTiles[1], col << 3, row << 3, tile % 10 << 3, tile / 10 << 3, 8, 8);
                        }
                    }
                    break;
                case 1:
                    if (bgTiles[0] == null) {
                        bgTiles[0] = Image.createImage("/bg1.png");
                    }
                    for (byte row = 6; row >= 0; row--) {
                        for (byte col = 0; col < 22; col++) {
                            byte tile = mapTiles[((13 - ((strip - 1) / 3 + 1)) * 88 + 132 + 22 * row + col << 1) + 8];
                            drawClippedImage(scrollGraphics[scrollSlot], bgTiles[0], col << 3, row << 3, tile % 8 << 3, tile / 8 << 3, 8, 8);
                        }
                    }
                    break;
                case 2:
                    if (bgTiles[1] == null) {
                        bgTiles[1] = Image.createImage("/bg23.png");
                    }
                    for (byte row = 6; row >= 0; row--) {
                        for (byte col = 0; col < 22; col++) {
                            byte tile = mapTiles[((16 - ((strip - 2) / 3 + 1)) * 88 + 22 + 22 * row + col << 1) + 8];
                            drawClippedImage(scrollGraphics[scrollSlot], bgTiles[1], col << 3, row << 3, tile % 10 << 3, tile / 10 << 3, 8, 8);
                        }
                    }
                    break;
                default:
                    break;
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads this level's map into a buffer of its exact size. If the read fails, the buffer is
     * still returned.
     */
    public byte[] readMapTiles() {
        short[] sizes = {4276, 4980, 5640};
        byte[] data = new byte[sizes[level - 1]];
        InputStream resourceAsStream = getClass().getResourceAsStream("/MapTile" + level + ".dat");
        try {
            resourceAsStream.read(data, 0, sizes[level - 1]);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Draws the three appear images for 3 paints each. The enemy is hidden at appearTick 9, and at
     * 10 the type drops by 100 to the base type, which is then drawn and hit-tested as that type.
     */
    public void drawAppearAnimation(Graphics g, int dx, int dy) {
        if (enemies[drawIndex].appearTick < 3) {
            g.drawImage(appearImages[0], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        } else if (enemies[drawIndex].appearTick < 6) {
            g.drawImage(appearImages[1], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        } else if (enemies[drawIndex].appearTick < 9) {
            g.drawImage(appearImages[2], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        } else if (enemies[drawIndex].appearTick > 9) {
            enemies[drawIndex].type -= 100;
        }
        enemies[drawIndex].appearTick++;
    }

    /**
     * Same as drawAppearAnimation but with 2 paints per image, positioned for the large boss. The
     * type drops by 100 once appearTick passes 8.
     */
    public void drawBossAppearAnimation(Graphics g, int dx, int dy) {
        if (enemies[drawIndex].appearTick < 2) {
            g.drawImage(appearImages[0], enemies[drawIndex].posX - 42 - dx, enemies[drawIndex].posY - 17 - dy, 0);
        } else if (enemies[drawIndex].appearTick < 4) {
            g.drawImage(appearImages[1], enemies[drawIndex].posX - 42 - dx, enemies[drawIndex].posY - 17 - dy, 0);
        } else if (enemies[drawIndex].appearTick < 6) {
            g.drawImage(appearImages[2], enemies[drawIndex].posX - 42 - dx, enemies[drawIndex].posY - 17 - dy, 0);
        } else if (enemies[drawIndex].appearTick > 8) {
            enemies[drawIndex].type -= 100;
        }
        enemies[drawIndex].appearTick++;
    }

    /**
     * Draws the appear images for 3 paints each. From flashTick 9 on nothing is drawn while
     * flashing stays set, and advanceEnemy clears flashTick only at the end of the path.
     */
    public void drawFlashAnimation(Graphics g, int dx, int dy) {
        if (enemies[drawIndex].flashTick < 3) {
            g.drawImage(appearImages[0], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        } else if (enemies[drawIndex].flashTick < 6) {
            g.drawImage(appearImages[1], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        } else if (enemies[drawIndex].flashTick < 9) {
            g.drawImage(appearImages[2], enemies[drawIndex].posX - dx, enemies[drawIndex].posY - dy, 0);
        }
        enemies[drawIndex].flashTick++;
    }
}
