import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试助手 — 在无界面的 MicroEmulator 中启动游戏，按键并读写 Canvas 的字段
public class Phone {

    public Object midlet;
    public Object canvas;
    /**
     * The four logos as the splash screen had them, before loading frees them.
     */
    public Object[] logos;

    /**
     * Starts Midlet the way the emulator loads a suite, waits for the splash, skips it with a key
     * and waits for the title. The suite's classes come from the emulator's own class loader, so
     * the tests reach them by name.
     */
    public Phone() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--classpath", System.getProperty("suite"), "Midlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        waitFor(canvas, "state", 1);
        logos = (Object[]) ((Object[]) get(canvas, "logoImages")).clone();
        press(-5);
        waitFor(canvas, "state", 3);
    }

    /**
     * Keys go through the emulator's event queue, as the phone's keypad does.
     */
    public void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
    }

    public void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    public int state() throws Exception {
        return num(canvas, "state");
    }

    /**
     * Brings the game to the main menu from the title, a sub-screen, play or the pause menu.
     */
    public void menu() throws Exception {
        if (state() == 9) {
            press(-6);
        }
        if (state() == 15) {
            choose(4);
        }
        if (state() != 3 && state() != 4) {
            press(-7);
        }
        if (state() == 3) {
            press(-5);
        }
        waitFor(canvas, "state", 4);
    }

    /**
     * Moves the selection down to an item of the main or pause menu and selects it.
     */
    public void choose(int item) throws Exception {
        while (num(canvas, "menuIndex") != item) {
            press(-2);
        }
        press(-5);
    }

    public void newGame() throws Exception {
        menu();
        choose(0);
        waitFor(canvas, "state", 9);
    }

    /**
     * The first live enemy of a type, or null.
     */
    public Object enemy(int type) throws Exception {
        Object[] enemies = (Object[]) get(canvas, "enemies");
        for (int i = 0; i < 24; i++) {
            if (get(enemies[i], "alive").equals(Boolean.TRUE) && num(enemies[i], "type") == type) {
                return enemies[i];
            }
        }
        return null;
    }

    /**
     * Int k of the game's record, read back from the record store "record".
     */
    public static int saved(int k) throws Exception {
        RecordStore store = RecordStore.openRecordStore("record", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data, 4 * k, 4)).readInt();
    }

    /**
     * Waits a moment, keeping the ship's health full.
     */
    public void hold() throws Exception {
        set(get(canvas, "player"), "health", 21);
        Thread.sleep(20);
    }

    public Object call(String name, Object[] args) throws Exception {
        Method[] methods = canvas.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Waits for a field to hold a value; the tests' timeouts end a wait that never comes.
     */
    public static void waitFor(Object o, String name, Object value) throws Exception {
        while (!get(o, name).equals(value)) {
            Thread.sleep(20);
        }
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
