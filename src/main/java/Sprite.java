// 游戏对象 — 玩家、敌人、子弹、道具与爆炸共用
public class Sprite {

    public boolean alive;
    public boolean dead;
    public int type;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int speed;
    public int halfW;
    public int halfH;
    public int health;
    public int damage;
    public int score;
    /**
     * Bombs held; only the player uses it.
     */
    public int bombs;
    /**
     * Shot tier for the player and player bullets, move record number for enemies, image for enemy
     * shots.
     */
    public int pattern;
    public int dropType;
    public boolean isBoss;
    public int frame;
    public int animFrame;
    public int appearTick;
    public int flashTick;
    public boolean flashing;
    public boolean flipped;
    public boolean hitFlash;
    public int hitState;
    public int flashStep;
    public int flashX;
    public int flashY;
    public int slotIndex;
    public int linkedIndex;

    // 移动数据中的当前步与步内计数
    public int moveStep;
    public int moveCounter;

    /**
     * Places the object and makes it alive. Every bullet, enemy shot and pickup is spawned here.
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        alive = true;
    }

    /**
     * Spawns an enemy at the start of its move record, on step 1 with the counter at 0. Bytes 2 to
     * 4 of a record are its header, so step 1 is the first triple. Whatever the slot's last
     * occupant left is cleared.
     */
    public void setMoveParams(int x, int y) {
        initEnemyState();
        setPosition(x, y);
        moveStep = 1;
    }

    /**
     * Frees an enemy slot once its explosion is over.
     */
    public void initEnemyState() {
        alive = false;
        dead = false;
        isBoss = false;
        flashing = false;
        flipped = false;
        hitFlash = false;
        moveStep = 0;
        moveCounter = 0;
        frame = 0;
        animFrame = 0;
        appearTick = 0;
        flashTick = 0;
        hitState = 0;
        flashStep = 0;
    }
}
