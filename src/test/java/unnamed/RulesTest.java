/*
 * One game, started once for the class and left on the main menu, supplies the emulator device
 * that images need and the canvas whose team names and progress the tests use. Most tests build a
 * RaceGame, TrackScene, SpriteSheet, KeyState or NameEntry directly, call their methods, one
 * private one through reflection, and check the fields those calls change. Only
 * progressUnlocksCars drives the running game into a race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level loading and the rules that the jobs rest on. */
public class RulesTest {

    /**
     * Shared by all tests, so canvas progress raised by one test stays for the ones after it.
     */
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // Images need the emulator's device.
        game = new Game();
        game.toMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /** A race built as MenuCanvas builds it for car 1 on level 1. */
    private static RaceGame newRace() {
        // The fixed seed gives the same random sequence on every run.
        return new RaceGame(176, 220, new Random(1), new BitmapFont(176, 220), new KeyState(), true, 1, 1, 10, 5, 175, 18, 20, 9,
                game.canvas.teamNames, true, true);
    }

    @Test
    public void loadLevelDecodesEachRecordIntoTheTrack() throws Exception {
        // Nine records of 482 bytes: a little-endian 16-bit word count of 120, then 120
        // little-endian 32-bit words, 2 + 4 * 120 = 482.
        byte[] file = new byte[9 * 482];
        new DataInputStream(RulesTest.class.getResourceAsStream("/level/trackclu.clu")).readFully(file);
        TrackScene track = newRace().track;
        for (int level = 1; level <= 9; level++) {
            track.loadLevel(level);
            int at = (level - 1) * 482;
            assertEquals(120, (file[at] & 255) | (file[at + 1] & 255) << 8);
            assertEquals(120, track.trackWords.length);
            assertEquals(240, track.trackLength);
            // Each word sets two tiles, so 120 words give trackLength 240, and both tiles share
            // its low fields; for example 0x1C5 gives weather 1, barrier 1, height 1 and shape 3.
            for (int k = 0; k < 120; k++) {
                int p = at + 2 + 4 * k;
                int w = (file[p] & 255) | (file[p + 1] & 255) << 8 | (file[p + 2] & 255) << 16 | (file[p + 3] & 255) << 24;
                assertEquals(w, track.trackWords[k]);
                for (int s = 2 * k; s <= 2 * k + 1; s++) {
                    assertEquals(w & 3, track.tileWeather[s]);
                    assertEquals(w >> 2 & 1, track.tileBarriers[s]);
                    assertEquals((w >> 3 & 7) + 1, track.tileHeights[s]);
                    assertEquals((w >> 6 & 7) - 4, track.tileShapes[s]);
                    assertEquals(w >> 29 & 3, track.tileColors[s]);
                    // Lanes 0 to 4 take four bits each from bit 9 up, since >> binds looser than +
                    // and & looser than >>; only the even tile of a pair gets lane objects and the
                    // odd one stays 0.
                    for (int lane = 0; lane < 5; lane++)
                        assertEquals(s == 2 * k ? w >> 9 + 4 * lane & 15 : 0, track.laneObjects[lane][s]);
                }
            }
            // the look-ahead past the lap's end repeats its start
            assertEquals(track.tileHeights[0], track.tileHeights[240]);
        }
    }

    @Test
    public void tileHitsActByType() throws Exception {
        RaceGame race = newRace();
        // checkTileHit is private, so it is called reflectively; each case puts one object type in
        // a lane tile, starting from speed 160, and checks speed, health, shake, effects and
        // whether the object stays.
        Method hit = RaceGame.class.getDeclaredMethod("checkTileHit", int.class, int.class, int.class, int.class);
        hit.setAccessible(true);
        byte[][] lanes = race.track.laneObjects;
        race.track.trackSpeed = 160;

        lanes[2][50] = 0;
        hit.invoke(race, 2, 50, 88, 200);
        assertEquals(160, race.track.trackSpeed);

        lanes[2][50] = 1;
        // Type 1 takes 20 off the speed, 160 to 140, stays in place and adds effect 3 in the first
        // slot.
        hit.invoke(race, 2, 50, 88, 200);
        assertEquals(140, race.track.trackSpeed);
        assertEquals(1, lanes[2][50]);
        assertEquals(3, race.effectData[0]);

        lanes[1][52] = 2;
        hit.invoke(race, 1, 52, 88, 200);
        assertEquals(9, race.shakeTimer);
        assertEquals(2, lanes[1][52]);

        // Type 6 costs one health point and is removed, and its effect packs 3 and 1 as 3 + 1 *
        // 256.
        lanes[3][54] = 6;
        hit.invoke(race, 3, 54, 88, 200);
        assertEquals(99, race.health);
        assertEquals(0, lanes[3][54]);
        assertEquals(3 + 256, race.effectData[1]);

        // Type 3 is removed without costing health, and the speed falls from 140 to 95.
        lanes[3][56] = 3;
        hit.invoke(race, 3, 56, 88, 200);
        assertEquals(0, lanes[3][56]);
        assertEquals(99, race.health);
        assertEquals(95, race.track.trackSpeed);
    }

    @Test
    public void obstacleHitsBehindBesideAndAhead() {
        RaceGame race = newRace();
        // The array returned is the field's own, so writing an entry sets that car's state before
        // the hit.
        int[] lanes = (int[]) get(race, "obstacleState");
        race.track.trackPosition = 10 << 8;
        int x = race.scrollX;

        // With the player at position 10, a value of 200 gives no hit, while 88 with position 11
        // costs a health point and cuts speed from 175 to 100 - 25 - 1 = 74.
        race.checkObstacleHit(0, 200, 11, 100);
        assertEquals(100, race.health);

        race.track.trackSpeed = 175;
        race.checkObstacleHit(0, 88, 11, 100);
        assertEquals(99, race.health);
        assertEquals(100 - 25 - 1, race.track.trackSpeed);
        assertEquals(6 + 11 * 256, race.effectData[0]);

        // A car in state 2 with steerPosition 1200 pushes scrollX left by 12 << 8, moves to state
        // 3 and sets steering to 3 << 8 = 768.
        lanes[1] = 2;
        race.steerPosition = 1200;
        race.checkObstacleHit(1, 98, 10, 100);
        assertEquals(x - (12 << 8), race.scrollX);
        assertEquals(12 << 8, race.obstacleOffset[1]);
        assertEquals(3, lanes[1]);
        assertEquals(3 << 8, race.steerPosition);

        lanes[2] = 2;
        // This hit leaves scrollX 2 << 8 right of where it started, 14 << 8 back from the last
        // one, and sets the car to state 1.
        race.checkObstacleHit(2, 80 - 12, 9, 100);
        assertEquals(x + (2 << 8), race.scrollX);
        assertEquals(1, lanes[2]);

        int pos = race.obstaclePos[3];
        race.obstacleOffset[3] = 500;
        // With a nonzero offset, the car is put on lane 1 or 3 with obstacleX following, moved
        // back by its speed minus 128 and its offset cleared.
        race.checkObstacleHit(3, 90, 8, 100);
        assertTrue(lanes[3] == 1 || lanes[3] == 3);
        assertEquals(lanes[3] << 8, race.obstacleX[3]);
        assertEquals(pos - (((int[]) get(race, "obstacleSpeed"))[3] - 128), race.obstaclePos[3]);
        assertEquals(0, race.obstacleOffset[3]);
    }

    @Test
    public void carsBehindThePlayerKeepTheNearestRowsLanes() {
        RaceGame race = newRace();
        TrackScene track = race.track;
        track.trackPosition = 20 << 8;
        race.obstaclePos[5] = 19 << 8;
        race.obstacleX[5] = 2 << 8;
        track.draw(Image.createImage(176, 220).getGraphics());
        // laneWidth is a quarter of row 0's span: with rowPositions 40 and rowPositions2 136 it is
        // 24, and a car in lane 2 gets 40 + 48 = 88.
        int laneWidth = (track.rowPositions2[0] - track.rowPositions[0]) / 4;
        assertEquals(track.rowPositions[0] + 2 * laneWidth, race.obstacleOffset[5]);
    }

    @Test
    public void repeatedStripDrawsTheStepsFrameAndLoadsAMissingImage() {
        // a grid of 2 by 2 frames, 2x1 pixels each, every pixel its own grey
        Image grid = Image.createImage(4, 2);
        Graphics g = grid.getGraphics();
        for (int p = 0; p < 8; p++) {
            // Pixel p gets grey 0x101010 * (p + 1), so the frame at column 1 of row 1 holds
            // 0x707070 then 0x808080.
            g.setColor(0x101010 * (p + 1));
            g.fillRect(p % 4, p / 4, 1, 1);
        }
        SpriteSheet sheet = new SpriteSheet("/gfx/hutong.png", 2, 2, false);
        // Setting the image, loaded flag and frame size directly makes the sheet draw from this
        // grid rather than from its resource.
        sheet.image = grid;
        sheet.loaded = true;
        sheet.frameWidth = 2;
        sheet.frameHeight = 1;
        Image screen = Image.createImage(20, 5);
        // step 3 is the frame in column 1 of row 1, drawn mirrored
        sheet.drawRepeated(screen.getGraphics(), 10, 0, 3);
        int[] drawn = new int[2];
        screen.getRGB(drawn, 0, 2, 10, 0, 2, 1);
        // Mirroring swaps the two pixels, so 0x808080 comes first.
        assertEquals(0x808080, drawn[0] & 0xffffff);
        assertEquals(0x707070, drawn[1] & 0xffffff);

        // a released image is loaded again, and one that can't be loaded draws nothing
        sheet.release();
        sheet.drawRepeated(screen.getGraphics(), 10, 0, 0);
        assertTrue(sheet.loaded);
        // A resource that can't be loaded must not throw here.
        new SpriteSheet("/gfx/none.png", 3, 1, false).drawRepeated(screen.getGraphics(), 10, 0, 0);
    }

    @Test
    public void effectsFillEightSlotsAndDropTheRest() {
        RaceGame race = newRace();
        // Nine effects go in but only eight slots exist, so the ninth is dropped; the data packs
        // the last two arguments as 5 + 10 * 256 = 2565.
        for (int i = 0; i < 9; i++)
            race.addEffect(i, 100, 5, 10);
        assertEquals(8, race.effectCount);
        for (int i = 0; i < 8; i++) {
            assertEquals(i, race.effectX[i]);
            assertEquals(5 + 10 * 256, race.effectData[i]);
        }
    }

    @Test
    public void progressUnlocksCars() {
        MenuCanvas canvas = game.canvas;
        // unlockUpTo(7) records 6, one less than the level passed, and the later call with 4 does
        // not lower it.
        canvas.unlockUpTo(7);
        assertEquals(6, get(canvas, "maxUnlocked"));
        // all three cars are open from the start, and progress keeps them open
        assertEquals(3, get(canvas, "maxLevel"));
        canvas.unlockUpTo(4);
        assertEquals(6, get(canvas, "maxUnlocked"));

        // Finishing the ninth level wraps to the first and opens everything once the race ends.
        game.startRace();
        game.go();
        RaceGame race = game.race();
        // Level 9 with eventState 7 finishes at once and wraps to level 1; the score of -40 then
        // ends the race so the progress reaches the canvas.
        race.level = 9;
        race.track.eventState = 7;
        await("the ninth level to finish", () -> race.raceFinished);
        assertEquals(1, race.level);
        await("the first level to load", () -> !race.restartPending);
        game.go();
        race.track.score = -40;
        game.toMenu();
        // Finishing the ninth level records 9.
        assertEquals(9, get(canvas, "maxUnlocked"));
        assertEquals(3, get(canvas, "maxLevel"));
    }

    @Test
    public void keyStateFollowsTheDeviceCodes() {
        KeyState keys = new KeyState();
        // Each direction and soft key code sets its own flag and none sets fire; -5 and the digit
        // code 53 do.
        int[] codes = {-1, -2, -3, -4, -6, -7};
        for (int code : codes)
            keys.pressKey(code);
        assertTrue(keys.up && keys.down && keys.left && keys.right && keys.softLeft && keys.softRight);
        assertFalse(keys.fire);
        for (int code : codes)
            keys.releaseKey(code);
        assertFalse(keys.up || keys.down || keys.left || keys.right || keys.softLeft || keys.softRight);

        keys.pressKey(53);
        assertTrue(keys.fire);
        assertTrue(keys.digitKeys[5]);
        // Releasing a digit clears only its digitKeys entry and fire stays set; the index is the
        // code minus 48, as 53 gives 5.
        keys.releaseKey(53);
        assertFalse(keys.digitKeys[5]);
        assertTrue(keys.fire);

        keys.pressKey(48);
        keys.pressKey(57);
        assertTrue(keys.digitKeys[0] && keys.digitKeys[9]);
        keys.fire = false;
        keys.pressKey(-5);
        assertTrue(keys.fire);
    }

    @Test
    public void nameEntryMovesWrapsLimitsAndErases() {
        KeyState keys = new KeyState();
        // Each step sets one key flag and runs one update, and the name starts empty.
        NameEntry entry = new NameEntry(176, 220, 36, 67, 142, 120, 62, 131, keys, "", 3, new BitmapFont(176, 220));

        keys.softLeft = true;
        assertTrue(entry.update());
        keys.up = true;
        entry.update();
        // Left from the last row's first letter wraps to End, and left again passes over it as one
        // cell.
        keys.left = true;
        entry.update();
        keys.left = true;
        entry.update();
        keys.softLeft = true;
        entry.update();
        assertEquals("AZ", entry.name);
        keys.right = true;
        entry.update();
        keys.right = true;
        entry.update();
        // Of these two softLeft presses only the first adds a letter, as the name is then three
        // long.
        keys.softLeft = true;
        entry.update();
        keys.softLeft = true;
        entry.update();
        assertEquals("AZV", entry.name);

        // The right soft key erases the last letter.
        keys.softRight = true;
        entry.update();
        assertEquals("AZ", entry.name);
        keys.down = true;
        entry.update();
        keys.softLeft = true;
        entry.update();
        assertEquals("AZA", entry.name);

        keys.up = true;
        entry.update();
        keys.left = true;
        entry.update();
        // The first update returned true; this one, after moving up and left, returns false.
        keys.softLeft = true;
        assertFalse(entry.update());
    }
}
