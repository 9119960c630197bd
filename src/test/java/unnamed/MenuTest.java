/*
 * Each test gets a fresh Game, taps keys through the menus and reads the canvas's private fields
 * by reflection to see where the taps led. The state numbers come from the flow itself: 10 on the
 * splash, 2 in the main menu, 3 in help, 4 in about, 5 on the car choice, 7 while loading and 0 in
 * a race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu jobs, each through the real game in the headless emulator. */
public class MenuTest {

    private Game game;

    /**
     * A new game per test starts each one from the splash screen with a fresh MIDlet.
     */
    @Before
    public void start() throws Exception {
        game = new Game();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private int menuIndex() {
        return (Integer) get(game.canvas, "menuIndex");
    }

    /**
     * Keys pressed during the splash leave the key flags unset, and the 200 ms pause after
     * reaching the menu shows they are not acted on later, since the state and index stay put.
     */
    @Test
    public void splashEndsInTheMainMenuAndIgnoresKeys() {
        assertEquals(10, game.state());
        game.press(RIGHT);
        game.press(FIRE);
        assertFalse(game.canvas.keys.right);
        assertFalse(game.canvas.keys.fire);
        game.toMenu();
        sleep(200);
        assertEquals(2, game.state());
        assertEquals(0, menuIndex());
        assertTrue(game.canvas.menuReady);
    }

    /**
     * The menu has five entries, 0 to 4: the fifth RIGHT tap gives 5 % 5 = 0, and LEFT from 0
     * wraps back to 4.
     */
    @Test
    public void mainMenuMovesAndWraps() {
        game.toMenu();
        for (int i = 1; i <= 5; i++) {
            game.tap(RIGHT);
            assertEquals(i % 5, menuIndex());
        }
        game.tap(LEFT);
        assertEquals(4, menuIndex());
        game.tap(RIGHT);
        assertEquals(0, menuIndex());
    }

    /**
     * Entry 1 opens help on page 0, two FIRE taps turn to pages 1 and 2, and a third returns to
     * the menu with the index still on help, so FIRE opens it again and the right soft key leaves
     * early.
     */
    @Test
    public void helpTurnsItsPagesAndReturns() {
        game.toMenu();
        game.tap(RIGHT);
        game.tap(FIRE);
        assertEquals(3, game.state());
        for (int page = 1; page < 3; page++) {
            game.tap(FIRE);
            assertEquals(page, get(game.canvas, "pageIndex"));
            assertEquals(3, game.state());
        }
        game.tap(FIRE);
        assertEquals(2, game.state());

        game.tap(FIRE);
        assertEquals(3, game.state());
        game.tap(SOFT_RIGHT);
        assertEquals(2, game.state());
    }

    /**
     * Two LEFT taps from 0 wrap to entry 3.
     */
    @Test
    public void aboutOpensAndReturns() {
        game.toMenu();
        game.tap(LEFT);
        game.tap(LEFT);
        game.tap(FIRE);
        assertEquals(4, game.state());
        game.tap(SOFT_RIGHT);
        assertEquals(2, game.state());
    }

    @Test
    public void soundEntrySwitchesTheRaceMusic() {
        game.toMenu();
        game.tap(RIGHT);
        game.tap(RIGHT);
        game.tap(FIRE);
        assertFalse(game.canvas.sound.enabled);
        game.tap(FIRE);
        assertTrue(game.canvas.sound.enabled);
        game.tap(FIRE);
        assertFalse(game.canvas.sound.enabled);
        game.startRace();
        assertFalse(game.race().musicOn);
        sleep(200);
        assertFalse(game.canvas.sound.playing);
    }

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() {
        game.toMenu();
        game.tap(LEFT);
        game.tap(FIRE);
        await("the MIDlet to be destroyed", game::destroyed);
    }

    /**
     * Each LEFT raises carIndex by one modulo 3 and RIGHT lowers it; waiting for state 5 after
     * each tap lets the slide end before the index is read.
     */
    @Test
    public void carChoiceSlidesWrapsAndStartsThatCar() {
        game.toMenu();
        game.tap(FIRE);
        assertEquals(5, game.state());
        assertEquals(0, get(game.canvas, "carIndex"));
        int[] leftward = {1, 2, 0};
        for (int car : leftward) {
            game.tap(LEFT);
            await("the car to slide in", () -> game.state() == 5);
            assertEquals(car, get(game.canvas, "carIndex"));
        }
        game.tap(RIGHT);
        await("the car to slide in", () -> game.state() == 5);
        assertEquals(2, get(game.canvas, "carIndex"));

        // With maxLevel 1 only cars 0 and 1 are usable: confirm on car 2 does nothing.
        set(game.canvas, "maxLevel", 1);
        game.tap(FIRE);
        sleep(200);
        assertEquals(5, game.state());

        game.tap(RIGHT);
        await("the car to slide in", () -> game.state() == 5);
        // Until paint shows the loading banner, the game loop waits without spinning.
        game.canvas.drawEnabled = false;
        game.tap(FIRE);
        await("the loading banner", () -> game.state() == 7);
        // Polls the loop thread up to 20 times, 5 ms apart, for a timed wait.
        boolean sleeps = false;
        for (int i = 0; i < 20 && !sleeps; i++, sleep(5))
            sleeps = game.loop.getState() == Thread.State.TIMED_WAITING;
        assertTrue(sleeps);
        game.canvas.drawEnabled = true;
        game.canvas.repaint();
        await("the race", () -> game.state() == 0);
        // Car 1 was the one confirmed, and its race has top speed 220.
        assertEquals(220, get(game.race(), "topSpeed"));
    }
}
