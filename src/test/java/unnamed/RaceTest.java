/*
 * Each test starts a game, enters a race from the main menu with the first car shown, and keeps
 * that RaceGame, which Game.stop later leaves through the race menu. Tests drive with key taps and
 * set race and track fields directly to reach a moment quickly, pausing the race first where the
 * loop would otherwise move the values being set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The race jobs, each through the real game in the headless emulator. */
public class RaceTest {

    private Game game;
    /**
     * Kept after the race ends, so the old object can still be checked once game.race() is null.
     */
    private RaceGame race;

    @Before
    public void start() throws Exception {
        game = new Game();
        game.startRace();
        race = game.race();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void drivingSpeedsUpBrakesSteersAndHitsTheEdge() {
        // The other cars are taken off, so their bumps do not mix with the controls.
        race.obstacleCount = 0;
        assertEquals(0, race.track.trackSpeed);
        game.go();
        await("the car to speed up", () -> race.track.trackSpeed > 100);

        int speed = race.track.trackSpeed;
        game.tap(DOWN);
        assertTrue(race.track.trackSpeed < speed);

        int x = race.scrollX;
        // Holding LEFT for 300 ms must move scrollX by more than 2 << 8 = 512, and keeping it held
        // must bring the car to the edge, where health drops.
        game.press(LEFT);
        sleep(300);
        assertTrue(race.scrollX < x - (2 << 8));
        await("the road's edge", () -> race.health < 100);
        game.release(LEFT);
    }

    @Test
    public void rightSoftKeyPausesAndResumes() {
        game.go();
        await("the music", () -> game.canvas.sound.playing);
        // The right soft key pauses the race and stops the music at once, and the track position
        // must not move while paused.
        game.tap(SOFT_RIGHT);
        assertTrue(race.paused);
        assertFalse(game.canvas.sound.playing);
        int position = race.track.trackPosition;
        sleep(300);
        assertEquals(position, race.track.trackPosition);
        game.tap(SOFT_RIGHT);
        assertFalse(race.paused);
        await("the music", () -> game.canvas.sound.playing);
    }

    @Test
    public void inRaceMenuResumesSwitchesMusicAndStartsANewGame() {
        // The race menu opens on entry 0, resume; two DOWN taps reach 2, music, and UP from there
        // reaches 1, new game, the entry Game.stop also uses.
        game.tap(SOFT_LEFT);
        assertTrue(race.pauseMenuOpen);
        game.tap(FIRE);
        assertFalse(race.pauseMenuOpen);

        game.tap(SOFT_LEFT);
        game.tap(DOWN);
        game.tap(DOWN);
        game.tap(FIRE);
        assertFalse(race.musicOn);
        assertFalse(game.canvas.sound.playing);
        game.tap(FIRE);
        assertTrue(race.musicOn);
        assertTrue(race.pauseMenuOpen);

        game.tap(UP);
        game.tap(FIRE);
        await("the menus", () -> game.race() == null && game.canvas.menuReady);
        assertTrue(game.state() > 0);
    }

    @Test
    public void inRaceMenuExitDestroysTheMidlet() {
        game.tap(SOFT_LEFT);
        // UP from the first entry wraps to the last, 3, which exits.
        game.tap(UP);
        assertEquals(3, race.menuSelection);
        game.tap(FIRE);
        await("the MIDlet to be destroyed", game::destroyed);
    }

    @Test
    public void timedRaceRunningOutReturnsToTheMenus() {
        game.go();
        // A score below zero ends the timed race and returns to the main menu, and the old race
        // has then released its car sprite.
        race.track.score = -40;
        game.toMenu();
        assertNull(race.carSprite);
        // a second race starts from the same menus
        game.startRace();
    }

    @Test
    public void threeLapsLoadTheNextLevelAndCheckpointsAddTime() {
        game.go();
        TrackScene track = race.track;
        int checkpoint = (Integer) get(track, "eventIndex");
        // Pausing and waiting 200 ms first keeps the loop from moving the track while its fields
        // are set; the position goes one whole step before the checkpoint.
        race.paused = true;
        sleep(200);
        track.trackPosition = (checkpoint - 1) << 8;
        int score = track.score;
        assertEquals(1, track.eventState);
        race.paused = false;
        await("the checkpoint", () -> track.eventState == 2);
        assertTrue(track.score > score + 150);

        race.paused = true;
        sleep(200);
        // With eventState 6 and the position on the last fixed-point value of the lap, the next
        // step crosses the line into level 2.
        track.eventState = 6;
        track.trackPosition = (track.trackLength << 8) - 1;
        race.paused = false;
        await("the next level", () -> race.level == 2);
        // reaching level 2 records the progress and keeps every car open
        await("the progress", () -> (Integer) get(game.canvas, "maxUnlocked") == 1);
        assertEquals(3, get(game.canvas, "maxLevel"));
        assertEquals(game.canvas.teamNames[1], ((String[]) get(race, "loadingTexts"))[race.level - 1]);
        // Once loaded, level 2 starts with score 400, full health and tile color 1.
        await("the level to load", () -> !race.restartPending);
        assertEquals(400, track.score);
        assertEquals(1, track.tileColors[0]);
        assertEquals(100, race.health);
    }
}
