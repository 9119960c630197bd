package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.game_2;

/**
 * Starts game.game_2 in MicroEmulator's headless device and drives the MenuCanvas that the MIDlet
 * shows, with the emulator's key codes, as a player would.
 */
class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final game_2 midlet;
    final MenuCanvas canvas;
    Thread loop;

    Game() throws Exception {
        // A phone starts with sound on; the flag is static, so an earlier game in this JVM may
        // have switched it off.
        MusicPlayer.enabled = true;
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        Headless.main(new String[] {"--appclassloader", "system", "game.game_2"});
        midlet = (game_2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        await("the game loop to start", () -> (loop = gameLoop(before)) != null);
    }

    private static Thread gameLoop(Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t))
                for (StackTraceElement e : t.getStackTrace())
                    if (e.getClassName().equals(MenuCanvas.class.getName()) && e.getMethodName().equals("run"))
                        return t;
        return null;
    }

    int state() {
        return (Integer) get(canvas, "state");
    }

    RaceGame race() {
        return canvas.raceScreen;
    }

    void press(int key) {
        canvas.keyPressed(key);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    /** Presses and releases a key, held for about two game ticks. */
    void tap(int key) {
        press(key);
        sleep(200);
        release(key);
    }

    void toMenu() {
        await("the main menu", () -> state() == 2 && race() == null);
    }

    /** From the main menu: start, confirm the car shown, and wait for the race. */
    void startRace() {
        toMenu();
        set(canvas, "menuIndex", 0);
        tap(FIRE);
        await("the car choice", () -> state() == 5);
        tap(FIRE);
        await("the race", () -> state() == 0 && race() != null && race().running);
    }

    /** Brings the start lights to their last step, so the race takes the player's keys. */
    void go() {
        set(race(), "startCountdown", 11);
        await("the start lights to go out", () -> (Integer) get(race(), "startCountdown") < 11);
    }

    boolean destroyed() {
        return (Boolean) get(midlet, MIDlet.class, "destroyed");
    }

    /** Leaves a race through its menu's new game, then exits from the main menu. */
    void stop() throws InterruptedException {
        if (loop.isAlive() && race() != null) {
            race().menuSelection = 1;
            race().pauseMenuOpen = true;
            canvas.keys.fire = true;
            await("the race to end", () -> race() == null);
            // fire stays held after the race's menu, so the main menu may take it once more
            sleep(300);
        }
        if (loop.isAlive()) {
            for (int s = state(); s == 3 || s == 4 || s == 5; s = state())
                tap(SOFT_RIGHT);
            toMenu();
            set(canvas, "menuIndex", 4);
            tap(FIRE);
        }
        loop.join(5000);
        assertFalse("the game loop ends", loop.isAlive());
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object o, String name) {
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class<?> c, String name) {
        try {
            return field(c, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
