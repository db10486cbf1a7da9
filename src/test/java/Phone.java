import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's MIDlet as org.microemu.app.Headless does (the emulator's own class loader,
 * record stores in memory), sends keys through the emulator's display and reads the game's state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static final int POUND = 35, STAR = 42;
    static final int SPLASH = -3, MENU = -2, GAME = -1, SELECT = -4, PAUSE = -6, TEXT = -7,
            GAMEOVER = -11, STORY = -12, HIGHSCORE = -13, CONGRATULATION = -14, WIN = -100, SHOP = -200;

    final MIDlet midlet;
    final Object canvas;
    final RecordStoreManager stores;
    final DisplayAccess display;

    /** Starts the MIDlet on a new phone, or on one that keeps the record stores of another. */
    Phone(Phone before) throws Exception {
        Common emulator = (Common) get(new Headless(), "emulator");
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("Main");
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (before != null)
            emulator.setRecordStoreManager(before.stores);
        emulator.initMIDlet(true);
        stores = emulator.getRecordStoreManager();
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        canvas = loadClass("GameCanvas").getMethod("getInstance").invoke(null);
        waitFor("isInited", Boolean.TRUE);
    }

    Class<?> loadClass(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** Presses and releases a key and waits until the game loop has taken it. */
    void press(int key) throws Exception {
        hold(key, 80);
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /**
     * Holds a key down for the time and releases it. The key's slot in keypressed reads 3 when the
     * emulator has delivered the press and 2 once the game loop has taken it; the loop and the
     * emulator's event thread write the slot unguarded, so a lost press or release is sent again.
     */
    void hold(int key, int millis) throws Exception {
        int slot = key == STAR ? 7 : key < 0 && key >= RSOFT ? -1 - key : -1;
        if (slot < 0) {
            display.keyPressed(key);
            Thread.sleep(100);
            display.keyReleased(key);
            return;
        }
        byte[] keys = (byte[]) get("keypressed");
        do
            display.keyPressed(key);
        while (!reaches(keys, slot, 2));
        Thread.sleep(millis);
        do
            display.keyReleased(key);
        while (!reaches(keys, slot, 0));
    }

    /** Waits for the slot to hold the value; false where it has gone back to 0 on the way. */
    private static boolean reaches(byte[] keys, int slot, int value) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        for (int i = 0; keys[slot] != value; i++) {
            if (i > 100 && keys[slot] == 0 || System.currentTimeMillis() > end)
                return false;
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * Skips the splash with a key that the menu ignores (a key taken in the frame the splash ends
     * also counts in the menu) and waits for the main menu and its tune.
     */
    Phone toMenu() throws Exception {
        toMenuSilently();
        waitFor(audio(), "sound", Integer.valueOf(0));
        return this;
    }

    /** Skips the splash and waits for the main menu, where no tune plays. */
    Phone toMenuSilently() throws Exception {
        press(LEFT);
        waitFor("scene", Integer.valueOf(MENU));
        return this;
    }

    /** From the main menu: Start, a difficulty (0 easy .. 2 hard), the Wizard, level 11 in play. */
    Phone toLevel11(int difficulty) throws Exception {
        press(FIRE);
        press(DOWN, difficulty);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("scene", Integer.valueOf(STORY));
        press(FIRE);
        waitFor("scene", Integer.valueOf(GAME));
        return this;
    }

    /** Presses # and then * three times. */
    void cheat() throws Exception {
        press(POUND);
        press(STAR, 3);
    }

    /** Skips levels with the cheat until the level is reached, passing the chapter stories. */
    void cheatTo(int level) throws Exception {
        while (num("level") != level) {
            cheat();
            if (scene() == STORY)
                press(FIRE);
        }
    }

    Object audio() throws Exception {
        return loadClass("com.pelrabex.mmapi.AudioPlayer").getMethod("getInstance").invoke(null);
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    int scene() throws Exception {
        return num("scene");
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** Calls a method of the canvas. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The first record of a record store, or null where the store is missing. */
    byte[] record(String store) throws Exception {
        String[] names = stores.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals(store)) {
                RecordStore opened = stores.openRecordStore(store, false);
                try {
                    return opened.getRecord(1);
                } finally {
                    opened.closeRecordStore();
                }
            }
        return null;
    }

    void waitFor(String name, Object value) throws Exception {
        waitFor(canvas, name, value);
    }

    /** Waits until a field holds the value, and fails after eight seconds. */
    static void waitFor(Object target, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!value.equals(get(target, name))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(name + " is " + get(target, name) + ", not " + value);
            Thread.sleep(20);
        }
    }

    /** Ends the game loop; the emulator's own destroy would start its launcher MIDlet. */
    void stop() throws Exception {
        canvas.getClass().getMethod("stop").invoke(canvas);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
