/*
 * Drives the whole menu side of the game as one state machine shared by two threads. The
 * constructor starts a thread that runs run(): a loop of roughly 80 ms ticks that reads key flags
 * from KeyState, changes `state`, creates or drops a RaceGame, and calls repaint(). paint() draws
 * whatever the current `state` calls for, advances frameCount, and moves the splash screen on to
 * the menu. The two threads coordinate through drawEnabled, which stops drawing while images are
 * swapped, through menuReady, and through the volatile `loading` flag. run sets `loading` and
 * waits until paint has drawn the loading banner and cleared it.
 */
package unnamed;

import game.game_2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends Canvas implements Runnable {

    private Random random;
    public game_2 midlet;
    public MusicPlayer sound;
    public BitmapFont largeFont;
    public BitmapFont smallFont;
    /**
     * Key flags shared with the running RaceGame; the menu clears each flag it acts on so one
     * press is handled once.
     */
    public KeyState keys;
    /**
     * Counts completed paint calls. It times the splash screen, makes the arrows bob, and keeps
     * keyPressed ignoring input until it reaches 60.
     */
    public int frameCount;
    private static int maxSlots = 8;
    private NameEntry nameEntry;
    /**
     * Current screen code: 0 race, 2 main menu, 3 help, 4 about, 5 car select, 51 to 54 car slide,
     * 6 team select, 7 load race, 10 splash, 11 and 12 one-tick hand-offs to the menu, 14 record
     * name entry, 15 a soft-key choice.
     */
    private int state;
    /**
     * Main menu item, wrapped within 0 to 4.
     */
    private int menuIndex;
    /**
     * Help page, 0 to 2; it is reset to 0 whenever a main menu item is confirmed.
     */
    private int pageIndex;
    /**
     * Car shown on the car screen, 0 to 2; it indexes speedLevels, carNames, carDescriptions and
     * the car and player sprite frames.
     */
    private int carIndex;
    private int nextCar;
    /**
     * Speed value handed to RaceGame for each car, picked by carIndex.
     */
    private int speedLevels[] = {
        175, 220, 250
    };
    /**
     * Left x of the car picture during the slide animation; it is centred when at rest.
     */
    private int carX;
    /**
     * Per-tick step of the slide; it grows by 4 while the car leaves and shrinks by 4 while it
     * returns.
     */
    private int slideSpeed;
    public boolean soundOn;
    private int selectedTeam;
    /**
     * Number of teams open; team t can be chosen only while t < maxUnlocked.
     */
    private int maxUnlocked;
    /**
     * Highest car index that may be chosen. It starts at 3, so all three cars are open from the
     * start.
     */
    private int maxLevel;
    public RaceGame raceScreen;
    /**
     * Volatile because run spins on it while paint, on the UI thread, clears it after drawing the
     * banner.
     */
    public volatile boolean loading;
    /**
     * While false, paint returns at once; run clears it around image unloading and race teardown.
     */
    public boolean drawEnabled;
    /**
     * Per-team record value and name, one slot for each of the nine teams.
     */
    public int bestTimes[];
    public String playerNames[];
    public SpriteSheet selectBg;
    public SpriteSheet arrowSprite;
    public SpriteSheet carSprite;
    public SpriteSheet teamSprite;
    public SpriteSheet menuBg;
    public SpriteSheet titleSprite;
    public SpriteSheet playerSprite;
    /**
     * True only after loadMenuImages has finished; paint reloads the sheets if it finds this
     * false.
     */
    public boolean menuReady;
    /**
     * Items 0 to 4 belong to the menu slots. Entries 5 and 6 are shown in place of item 2,
     * depending on whether sound is enabled.
     */
    public String mainMenuLabels[] = {
        "\u5F00\u59CB\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u58F0\u97F3  \u5173", "\u6E38\u620F\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F", "\u58F0\u97F3  \u5F00", "\u58F0\u97F3  \u5173"
    };
    /**
     * Three help pages chosen by pageIndex and drawn line by line with largeFont.drawLines.
     */
    public String helpTexts[][] = {
        {
            "\u65B9\u5411\u952E\u4E0A\uFF08\u6570\u5B57\u952E2\uFF09", "\u9009\u5355\u6307\u4EE4\u5411\u4E0A\u79FB\u52A8", "\u65B9\u5411\u952E\u4E0B\uFF08\u6570\u5B57\u952E8\uFF09", "\u9009\u5355\u6307\u4EE4\u5411\u4E0B\u79FB\u52A8", "\u5DE6\u4FA7\u8F6F\u952E\uFF08\u6570\u5B57\u952E5\uFF09", "\u786E\u8BA4\u9009\u62E9"
        }, {
            "\u6E38\u620F\u754C\u9762\u4E2D", "\u65B9\u5411\u952E\u4E0A\uFF08\u6570\u5B57\u952E2\uFF09", "\u4E09\u8F6E\u8F66\u52A0\u901F", "\u65B9\u5411\u952E\u4E0B\uFF08\u6570\u5B57\u952E8\uFF09", "\u4E09\u8F6E\u8F66\u51CF\u901F"
        }, {
            "\u65B9\u5411\u952E\u5DE6\uFF08\u6570\u5B57\u952E4\uFF09", "\u4E09\u8F6E\u8F66\u5411\u5DE6\u65B9\u79FB\u52A8", "\u65B9\u5411\u952E\u53F3\uFF08\u6570\u5B57\u952E6\uFF09", "\u4E09\u8F6E\u8F66\u5411\u53F3\u65B9\u79FB\u52A8", "\u53F3\u4FA7\u8F6F\u952E\uFF1A\u6682\u505C/\u7EE7\u7EED", "\u5DE6\u4FA7\u8F6F\u952E\uFF1A \u5F39\u51FA\u9009\u5355"
        }
    };
    /**
     * Only the first seven lines of row 0 are drawn on the about screen.
     */
    public String aboutTexts[][] = {
        {
            "Example Team \u5236\u4F5C", "Example Publisher \u8363\u8A89\u51FA\u54C1", "\u5BA2\u670D\u7535\u8BDD\uFF1A", "000-00000000", "Email\uFF1A", "help@publisher.example", "", "", ""
        }, new String[0]
    };
    /**
     * Indexed by state minus 2 for states 2 to 6, so the main menu gets the empty entry; the slide
     * states reuse entry 3.
     */
    public String menuTitles[] = {
        "", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u5173\u4E8E", "\u9009\u62E9\u8F66\u8F86", "\u9009\u62E9\u5730\u56FE"
    };
    /**
     * Indexed by selectedTeam / 3, so teams 0 to 2, 3 to 5 and 6 to 8 map to entries 0, 1 and 2.
     */
    public String difficultyNames[] = {
        "\u5BB9\u6613", "\u6B63\u5E38", "\u56F0\u96BE"
    };
    public String emptyNames[][] = {
        {
            "", "", "", ""
        }
    };
    /**
     * Nine names, one per team index 0 to 8. RaceGame receives the array, and the loading banner
     * shows the entry for selectedTeam.
     */
    public String teamNames[] = {
        "\u8F9F\u624D\u80E1\u540C", "\u8033\u6735\u773C\u80E1\u540C", "\u6821\u5C09\u80E1\u540C", "\u5927\u6728\u4ED3\u80E1\u540C", "\u4E8C\u9F99\u80E1\u540C", "\u6821\u573A\u80E1\u540C", "\u65B0\u6865\u80E1\u540C", "\u5E7F\u5FB7\u80E1\u540C", 
        "\u5E03\u888B\u80E1\u540C"
    };
    public String carNames[] = {
        "\u4FDD\u5341\u6D01", " \u5170\u4F2F", "\u9A6C\u62C9\u529B"
    };
    public String carDescriptions[][] = {
        {
            "\u524D\u5BCC\u8C6A\u4E4B\u5B50\uFF0C", "\u5BB6\u9053\u8D25\u843D\u540E\u6CA6\u4E3A", "\u8857\u5934\u4FDD\u6D01\u5458\uFF0C\u5E0C\u671B", "\u51ED\u501F\u6BD4\u8D5B\u5956\u91D1\u91CD", "\u632F\u5BB6\u4E1A\u3002"
        }, {
            "\u5170\u4F2F\u4E0E\u5B59\u5973", "\u9F50\u59AE\u513F\u76F8\u4F9D\u4E3A", "\u547D\uFF0C\u540E\u6D77\u7684\u80E1\u540C\u89C2", "\u5149\u5BFC\u6E38\uFF0C\u5E74\u903E\u4E03\u65EC\u3002"
        }, {
            "\u8D70\u8857\u4E32\u5DF7\u7684\u6536\u7834", "\u70C2\u5927\u738B\uFF0C\u811A\u529B\u8D85\u7FA4\uFF0C", "\u4F20\u8BF4\u8E6C\u4E09\u8F6E\u6BD4\u5954\u9A6C", "\u8FD8\u5FEB\u3002"
        }
    };
    public SpriteSheet logoSprite;
    /**
     * Splash stripe phase: true while stripeWidth grows, false while it shrinks.
     */
    public boolean logoExpanding;
    public int stripeWidth;
    public Font font;

    /**
     * Sets the 176x220 screen layout and the large font metrics, then starts the loop thread last,
     * so run sees every field already set.
     */
    public MenuCanvas(game_2 gameMidlet) {
        sound = new MusicPlayer();
        logoExpanding = true;
        stripeWidth = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        largeFont = null;
        smallFont = null;
        keys = null;
        frameCount = 0;
        nameEntry = null;
        state = 10;
        menuIndex = 0;
        carIndex = 0;
        soundOn = true;
        selectedTeam = 0;
        maxUnlocked = 0;
        maxLevel = 3;
        raceScreen = null;
        drawEnabled = false;
        bestTimes = new int[9];
        playerNames = new String[9];
        menuReady = false;
        setFullScreenMode(true);
        midlet = gameMidlet;
        largeFont = new BitmapFont(176, 220);
        smallFont = new BitmapFont(176, 220);
        keys = new KeyState();
        largeFont.glyphWidth = 14;
        largeFont.glyphHeight = 14;
        largeFont.charWidth = 9;
        largeFont.lineHeight = 17;
        // The thread starts only after this line, because run and paint use random, fonts and keys
        // at once.
        random = new Random();
        (new Thread(this)).start();
    }

    /**
     * Presses are dropped until the splash has run 60 paints, so keys hit during the logo cannot
     * carry into the menu.
     */
    public void keyPressed(int i) {
        if(frameCount >= 60)
            keys.pressKey(i);
    }

    /**
     * Releases are always passed on, so a key held across the splash cannot stay stuck down.
     */
    public void keyReleased(int i) {
        keys.releaseKey(i);
    }

    /**
     * Progress only rises, and only when i is past the next step. For example, i = 7 gives
     * maxUnlocked 6 and maxLevel at least 2 (cars 0..2 usable).
     */
    public void unlockUpTo(int i) {
        if(i > maxUnlocked + 1) {
            "".concat(String.valueOf((char)(48 + (i - 1))));
            System.gc();
            maxUnlocked = i - 1;
            maxLevel = Math.max(maxLevel, maxUnlocked / 3);
        }
    }

    /**
     * Main loop. Each pass runs the state blocks top to bottom, so a state set by an earlier block
     * is handled later in the same pass. For example, 12 set at race end becomes 2 before the
     * repaint. The quit item ends the loop and closes the MIDlet.
     */
    public void run() {
        boolean running = true;
        int i = 0;
        drawEnabled = true;
        boolean leftPressed = false;
        boolean rightPressed = false;
        boolean confirmPressed = false;
        boolean storyMode = true;
        // Forces a garbage collection once every 101 passes.
        int cnt = 0;
        while(running) {
            cnt++;
            if(cnt > 100) {
                cnt = 0;
                System.gc();
            }
            // While racing, the race advances one step per pass, and the music follows the race's
            // music toggle and pause flag. If the race is still going and its level has passed the
            // unlocked count, unlockUpTo records that progress straight away.
            if(state == 0 && raceScreen != null) {
                boolean stillRacing = raceScreen.update();
                sound.enabled = raceScreen.musicOn;
                if(sound.enabled && !raceScreen.paused)
                    sound.play();
                 else
                    sound.stop();
                if(raceScreen.paused)
                    sound.stop();
                if(!stillRacing) {
                    sound.stop();
                    // Painting stops and a short sleep lets any paint in progress finish before
                    // the race objects are released.
                    drawEnabled = false;
                    pause(30);
                    if(storyMode) {
                        // A full finish opens all nine teams. Otherwise progress is the level
                        // reached minus one, so level 5 gives maxUnlocked 4 and maxLevel 1,
                        // capped at 3.
                        if(raceScreen.level > maxUnlocked + 1 || raceScreen.raceFinished) {
                            if(raceScreen.raceFinished)
                                maxUnlocked = 9;
                             else
                                maxUnlocked = raceScreen.level - 1;
                            // A level of 0 would give -1 here, so progress is clamped at zero.
                            if(maxUnlocked < 0)
                                maxUnlocked = 0;
                            maxLevel = maxUnlocked / 3;
                            if(maxLevel > 3)
                                maxLevel = 3;
                            state = 12;
                            drawEnabled = true;
                        } else {
                            state = 2;
                            drawEnabled = true;
                        }
                        // The track is released before the race itself, with a collection after
                        // each, and only then are the menu sheets reloaded, so both image sets are
                        // not held at once.
                        raceScreen.track = null;
                        System.gc();
                        raceScreen = null;
                        System.gc();
                        loadMenuImages();
                    } else {
                        // The score is read before the track is dropped, because the reference is
                        // gone two lines later.
                        int finishTime = raceScreen.track.topScore;
                        raceScreen.track = null;
                        System.gc();
                        raceScreen = null;
                        System.gc();
                        loadMenuImages();
                        // A new record needs a positive time below the stored one; for example, a
                        // stored 300 and a finish of 250 store 250 and open name entry (state 14).
                        if(bestTimes[selectedTeam] > finishTime && finishTime > 0) {
                            bestTimes[selectedTeam] = finishTime;
                            state = 14;
                        } else {
                            // Clears the race's left over steering and digit flags, so they do not
                            // move the team selection on the next pass.
                            for(int k = 0; k < 9; k++)
                                keys.digitKeys[k] = false;

                            keys.left = false;
                            keys.right = false;
                            state = 6;
                        }
                        drawEnabled = true;
                    }
                } else
                if(raceScreen.level > maxUnlocked + 1)
                    unlockUpTo(raceScreen.level);
            }
            if(state == 12) {
                "".concat(String.valueOf((char)(48 + maxUnlocked)));
                System.gc();
                state = 2;
            }
            // On the first pass it builds the NameEntry. Later passes update it until update
            // returns false, and then the typed name is stored for selectedTeam.
            if(state == 14)
                if(nameEntry == null)
                    nameEntry = new NameEntry(176, 220, 36, 67, 142, 120, 62, 131, keys, "", 3, smallFont);
                 else
                if(!nameEntry.update()) {
                    drawEnabled = false;
                    String s = nameEntry.name;
                    nameEntry = null;
                    System.gc();
                    playerNames[selectedTeam] = s;
                    System.gc();
                    state = 6;
                    // Drops any pending confirm, so the key that ended name entry does not also
                    // pick a team.
                    confirmPressed = false;
                    drawEnabled = true;
                }
            if(state == 15) {
                // Soft left returns to team select; soft right moves to state 16.
                if(keys.softLeft) {
                    keys.softLeft = false;
                    state = 6;
                }
                if(keys.softRight) {
                    keys.softRight = false;
                    state = 16;
                }
            }
            // Outside the race, keys 1, 4, 7 and left fold into one left press, and 3, 6, 9 and
            // right into one right press. The flags are cleared so each press counts once.
            // confirmPressed is not reset here, so it stays set until a state block consumes it.
            if(state > 0) {
                leftPressed = false;
                rightPressed = false;
                if(keys.digitKeys[1] || keys.digitKeys[4] || keys.digitKeys[7] || keys.left) {
                    keys.digitKeys[1] = false;
                    keys.digitKeys[4] = false;
                    keys.digitKeys[7] = false;
                    keys.left = false;
                    leftPressed = true;
                }
                if(keys.digitKeys[3] || keys.digitKeys[6] || keys.digitKeys[9] || keys.right) {
                    keys.digitKeys[3] = false;
                    keys.digitKeys[6] = false;
                    keys.digitKeys[9] = false;
                    keys.right = false;
                    rightPressed = true;
                }
                if(keys.softLeft || keys.fire) {
                    confirmPressed = true;
                    keys.softLeft = false;
                    keys.fire = false;
                }
            }
            if(state == 3) {
                // Confirm turns the page, and confirming on the last page (2) returns to the main
                // menu.
                if(confirmPressed) {
                    confirmPressed = false;
                    pageIndex++;
                    if(pageIndex == 3)
                        state = 2;
                }
                // Up and down wrap the page: from page 0, up gives -1, which becomes 2.
                if(keys.digitKeys[2] || keys.up) {
                    pageIndex--;
                    if(pageIndex == -1)
                        pageIndex = 2;
                    keys.digitKeys[2] = false;
                    keys.up = false;
                }
                if(keys.digitKeys[8] || keys.down) {
                    pageIndex++;
                    if(pageIndex == 3)
                        pageIndex = 0;
                    keys.digitKeys[8] = false;
                    keys.down = false;
                }
                if(keys.softRight)
                    state = 2;
            }
            if(state == 4 && keys.softRight)
                state = 2;
            if(state == 2) {
                if(leftPressed) {
                    // Left and right cycle the five items, so stepping left from 0 gives 4.
                    menuIndex--;
                    if(menuIndex == -1)
                        menuIndex = 4;
                }
                if(rightPressed) {
                    menuIndex++;
                    if(menuIndex == 5)
                        menuIndex = 0;
                }
                if(confirmPressed) {
                    // Item 0 opens car select, 1 help, 3 about, 4 ends the loop, and 2 flips
                    // sound.enabled without leaving the menu.
                    if(menuIndex == 0) {
                        storyMode = true;
                        state = 5;
                    }
                    if(menuIndex == 1)
                        state = 3;
                    if(menuIndex == 3)
                        state = 4;
                    if(menuIndex == 4)
                        running = false;
                    if(menuIndex == 2)
                        if(sound.enabled)
                            sound.enabled = false;
                         else
                            sound.enabled = true;
                    // Resetting the page here makes help always open at page 0.
                    pageIndex = 0;
                    confirmPressed = false;
                }
            }
            if(state == 5) {
                // Left shows the next car and right the previous one, each wrapping within 0 to 2,
                // and each starts a slide with a step of -5.
                if(leftPressed) {
                    nextCar = carIndex + 1;
                    if(nextCar == 3)
                        nextCar = 0;
                    slideSpeed = -5;
                    state = 51;
                }
                if(rightPressed) {
                    nextCar = carIndex - 1;
                    if(nextCar == -1)
                        nextCar = 2;
                    slideSpeed = -5;
                    state = 53;
                }
                // A locked car (index above maxLevel) ignores confirm. The confirm is cleared
                // anyway, so it cannot fire later once the car changes.
                if(confirmPressed && carIndex <= maxLevel)
                    if(storyMode)
                        state = 7;
                     else
                        state = 6;
                confirmPressed = false;
                if(keys.softRight) {
                    keys.softRight = false;
                    state = 2;
                }
            }
            // states 51-54 slide the car picture out to one side and back in from the other
            if(state == 51) {
                // Leaving to the left: with a step starting at -5 and rising by 4, carX moves +5,
                // +1, -3, -7 and so on. Once the picture is fully off the left edge, the new car
                // is placed at the right edge.
                carX -= slideSpeed;
                slideSpeed += 4;
                if(carX + carSprite.frameWidth < 0) {
                    carIndex = nextCar;
                    carX = 176;
                    state = 52;
                }
            }
            if(state == 52) {
                carX -= slideSpeed;
                slideSpeed -= 4;
                // Returning from the right, the step shrinks by 4 each pass. When the car's centre
                // passes screen centre 88, the car snaps to (176 - frameWidth) >> 1; for a frame
                // 60 wide that is x 58, since the shift binds after the subtraction.
                if(carX + (carSprite.frameWidth >> 1) < 88) {
                    carX = 176 - carSprite.frameWidth >> 1;
                    state = 5;
                }
            }
            if(state == 53) {
                // The mirror of state 51: the car leaves past the right edge, and the new car
                // enters from x = -frameWidth.
                carX += slideSpeed;
                slideSpeed += 4;
                if(carX > 176) {
                    carIndex = nextCar;
                    carX = 0 - carSprite.frameWidth;
                    state = 54;
                }
            }
            if(state == 54) {
                carX += slideSpeed;
                slideSpeed -= 4;
                // Stops once the car's centre passes 88 from the left, then snaps to the same
                // centred x as state 52.
                if(carX + (carSprite.frameWidth >> 1) > 88) {
                    carX = 176 - carSprite.frameWidth >> 1;
                    state = 5;
                }
            }
            if(state == 6) {
                // Left and right cycle teams 0 to 8. Confirm works only on an unlocked team, and
                // soft right goes back to car select.
                if(leftPressed) {
                    selectedTeam--;
                    if(selectedTeam == -1)
                        selectedTeam = 8;
                }
                if(rightPressed) {
                    selectedTeam++;
                    if(selectedTeam == 9)
                        selectedTeam = 0;
                }
                if(confirmPressed && selectedTeam < maxUnlocked)
                    state = 7;
                confirmPressed = false;
                if(keys.softRight) {
                    keys.softRight = false;
                    state = 5;
                }
            }
            // unloadMenuImages runs only after the banner is up and before RaceGame is built, so
            // menu and race images are not held together. Team and car numbers go to RaceGame
            // 1-based. Story mode always passes team 1.
            if(state == 7) {
                if(storyMode) {
                    // Resetting the team before the repaint makes the loading banner show the
                    // first team name.
                    selectedTeam = 0;
                    loading = true;
                    // paint sees loading set, draws the banner and clears the flag, which releases
                    // the wait below.
                    repaint();
                    // wait until paint has shown the loading banner
                    while(loading) { pause(10); }
                    unloadMenuImages();
                    raceScreen = new RaceGame(176, 220, random, smallFont, keys, true, 1, carIndex + 1, 10, 5, speedLevels[carIndex], 18, 20, 9, teamNames, soundOn, sound.enabled);
                    state = 0;
                    drawEnabled = true;
                } else {
                    loading = true;
                    repaint();
                    while(loading) { pause(10); }
                    unloadMenuImages();
                    raceScreen = new RaceGame(176, 220, random, smallFont, keys, false, selectedTeam + 1, carIndex + 1, 10, 5, speedLevels[carIndex], 18, 20, 9, teamNames, soundOn, sound.enabled);
                    state = 0;
                    drawEnabled = true;
                }
            }
            // One-tick step from the splash to the main menu.
            if(state == 11) {
                state = 2;
                System.gc();
            }
            // Each pass ends with a repaint request and an 80 ms sleep, which sets the menu and
            // race frame rate.
            repaint();
            pause(80);
        }
        sound.stop();
        midlet.quit();
    }

    /**
     * Loads the menu sheets: the arrow sheet has 2 frames, and the car and player sheets have 3
     * frames, one per car. It recentres the car picture and sets menuReady last, so paint only
     * draws once every sheet is present.
     */
    public void loadMenuImages() {
        menuBg = new SpriteSheet("/menu/menu.png", 1, 1, true);
        titleSprite = new SpriteSheet("/menu/title.png", 1, 1, true);
        selectBg = new SpriteSheet("/gfx/select_bg.png", 1, 1, true);
        arrowSprite = new SpriteSheet("/gfx/menu_arrow.png", 2, 1, true);
        carSprite = new SpriteSheet("/gfx/menu_cars.png", 3, 1, true);
        playerSprite = new SpriteSheet("/gfx/menu_players.png", 3, 1, true);
        carX = 176 - carSprite.frameWidth >> 1;
        System.gc();
        menuReady = true;
    }

    /**
     * Marks the menu as not ready and stops drawing, then sleeps 30 ms so a paint in progress can
     * finish before the sheets it uses are released.
     */
    public void unloadMenuImages() {
        menuReady = false;
        drawEnabled = false;
        pause(30);
        selectBg = null;
        arrowSprite = null;
        carSprite = null;
        teamSprite = null;
        playerSprite = null;
        System.gc();
    }

    /**
     * Draws nine black bars 20 px apart, each stripeWidth wide. At a width of 20 they cover 180
     * px, more than the 176 px screen, so the screen goes fully black.
     */
    private void drawStripes(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        for(int i = 0; i < 9; i++)
            graphics.fillRect(i * 20, 0, stripeWidth, 220);

    }

    /**
     * Draws a 2 px border around the rectangle plus a small outlined square in each corner.
     * drawRect with size 5 covers 6x6 pixels, hence the 6 px inset.
     */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(8682612);
        graphics.fillRect(x, y, w, 2);
        graphics.fillRect(x, y + h - 2, w, 2);
        graphics.fillRect(x, y, 2, h);
        graphics.fillRect(x + w - 2, y, 2, h);
        graphics.drawRect(x, y, 5, 5);
        graphics.drawRect(x + w - 6, y, 5, 5);
        graphics.drawRect(x, y + h - 6, 5, 5);
        graphics.drawRect(x + w - 6, y + h - 6, 5, 5);
    }

    /**
     * Runs on the UI thread. Early returns skip the frameCount increment, and only a full pass
     * counts toward the splash timing.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(font);
        if(!drawEnabled)
            return;
        if(raceScreen != null && !raceScreen.running)
            return;
        if(raceScreen != null && raceScreen.exitRequested)
            midlet.quit();
        if(loading) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(228, 228, 228);
            // Banner row: the grey bar spans from 3 px above to 4 px below the glyph height, with
            // dark lines at its top and bottom.
            int i = 99;
            graphics.fillRect(0, i - 3, 176, largeFont.glyphHeight + 3 + 4);
            graphics.setColor(40, 40, 40);
            graphics.drawLine(0, i - 3, 176, i - 3);
            graphics.drawLine(0, i + largeFont.glyphHeight + 3, 176, i + largeFont.glyphHeight + 3);
            largeFont.drawCenteredColorText(graphics, i, "\u8BFB\u53D6\u4E2D " + teamNames[selectedTeam], 0xff0000);
            // Clearing the flag here is what lets run leave its wait and unload the menu.
            loading = false;
            return;
        }
        if(state == 0) {
            if(raceScreen != null)
                try {
                    // The race is drawn shifted up 30 px, and its HUD panel is then placed in the
                    // bottom-right corner. Any exception during race drawing is caught, so that
                    // frame is simply left incomplete.
                    graphics.translate(0, -30);
                    raceScreen.paint(graphics);
                    graphics.translate(0, 30);
                    raceScreen.hudPanel.drawCurrentFrame(graphics, 176 - raceScreen.hudPanel.frameWidth, 220 - raceScreen.hudPanel.frameHeight);
                }
                catch(Exception exception) { }
        } else
        if(state == 10) {
            // Paint 0 shows a white screen with the logo, centred horizontally and within the top
            // 180 px. Paint 5 loads the menu sheets for the stripe effect.
            if(frameCount == 0) {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                logoSprite = new SpriteSheet("/gfx/Logo0.png", 1, 1, true);
                logoSprite.drawCurrentFrame(graphics, 176 - logoSprite.frameWidth >> 1, 180 - logoSprite.frameHeight >> 1);
                System.gc();
            }
            if(frameCount == 5)
                loadMenuImages();
            // From paint 21 the stripes grow by 3 (0, 3, ..., 21), then shrink back to 0, about 16
            // paints in all. Reaching 0 forces frameCount to 60; the 60-paint limit stops the
            // effect in any case.
            if(frameCount > 20 && frameCount < 60) {
                if(logoExpanding)
                    if(stripeWidth < 20)
                        stripeWidth += 3;
                     else
                        logoExpanding = false;
                 else
                if(stripeWidth > 0)
                    stripeWidth -= 3;
                 else
                    frameCount = 60;
                menuBg.drawCurrentFrame(graphics, 0, 0);
                drawStripes(graphics);
                System.gc();
            }
            // Hands over to state 11, which run turns into the main menu. keyPressed starts
            // accepting keys from here on.
            if(frameCount == 60) {
                System.gc();
                state = 11;
            }
        } else
        if(state >= 10 && state <= 50 && state != 15 && state != 16) {
            if(state == 14) {
                if(nameEntry != null)
                    selectBg.drawCurrentFrame(graphics, 0, 0);
                nameEntry.paint(graphics);
            }
        } else {
            // If the sheets are missing, this paint loads them and draws nothing.
            if(!menuReady) {
                loadMenuImages();
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            if(state > 1 && state < 7 || state > 50) {
                if(state > 50)
                    largeFont.drawCenteredText(graphics, 15, menuTitles[3]);
                 else
                    largeFont.drawCenteredText(graphics, 15, menuTitles[state - 2]);
            }
            if(state == 2) {
                menuBg.drawCurrentFrame(graphics, 0, 0);
                titleSprite.drawCurrentFrame(graphics, 22, 11);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                // The sound item shows label 5 or 6 to match sound.enabled. Anchor 17 is HCENTER |
                // TOP, centring the text at x 88.
                if(menuIndex == 2) {
                    if(sound.enabled)
                        graphics.drawString(mainMenuLabels[5], 88, 186, 17);
                     else
                        graphics.drawString(mainMenuLabels[6], 88, 186, 17);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString(mainMenuLabels[menuIndex], 88, 186, 17);
                }
            }
            // Help and about share a grey panel framed by two bars at y 24 and y 188, with the
            // back label drawn at the bottom right.
            if(state == 3 || state == 4) {
                selectBg.drawCurrentFrame(graphics, 0, 0);
                graphics.setColor(50, 50, 50);
                graphics.fillRect(8, 24, 160, 174);
                drawFrame(graphics, 8, 24, 160, 10);
                drawFrame(graphics, 8, 188, 160, 10);
                if(state != 3) {
                    for(int j = 0; j < 7; j++) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(aboutTexts[0][j], 88, 18 * j + 40, 17);
                        graphics.drawString(aboutTexts[0][j], 88, 18 * j + 40, 17);
                        largeFont.drawColorText(graphics, 148, 188, "\u8FD4\u56DE", 32);
                    }
                } else {
                    largeFont.drawLines(graphics, helpTexts[pageIndex], 0);
                    largeFont.drawColorText(graphics, 148, 188, "\u8FD4\u56DE", 32);
                    // The bottom-left label changes on the last help page (2), where confirm
                    // returns to the menu.
                    if(pageIndex < 2)
                        largeFont.drawColorText(graphics, 1, 188, "\u7FFB\u9875", 32);
                     else
                        largeFont.drawColorText(graphics, 1, 188, "\u8FD4\u56DE", 32);
                }
            }
            if(state == 5 || state >= 51 && state <= 54) {
                selectBg.drawCurrentFrame(graphics, 0, 0);
                // The car is centred vertically within the top 160 px. Its description shows only
                // when the car is usable, and otherwise a locked message is shown.
                carSprite.drawFrame(graphics, carX, 160 - carSprite.frameHeight >> 1, carIndex);
                playerSprite.drawFrame(graphics, 96, 100, carIndex);
                graphics.setClip(0, 0, 176, 220);
                if(state == 5) {
                    if(carIndex <= maxLevel) {
                        largeFont.drawText(graphics, 36, 120, carNames[carIndex]);
                        for(int k = 0; k < carDescriptions[carIndex].length; k++)
                            largeFont.drawText(graphics, 17, 140 + k * 16, carDescriptions[carIndex][k]);

                    } else {
                        largeFont.drawText(graphics, 55, 155, "\u4E0D\u80FD\u4F7F\u7528");
                    }
                }
            }
            // frameCount >> 2 & 1 toggles every four paints, moving each arrow 1 px inward and
            // back. The arrows sit at y 190 on the main menu and y 70 on the selection screens.
            if(state == 2 || state == 5 || state == 6) {
                arrowSprite.drawFrame(graphics, 1 + (frameCount >> 2 & 1), state == 2 ? 190 : 70, 1);
                arrowSprite.drawFrame(graphics, 176 - arrowSprite.frameWidth - 1 - (frameCount >> 2 & 1), state == 2 ? 190 : 70, 0);
            }
            if(state == 6) {
                int crossX = 106;
                int crossY = 76;
                int crossW = 32;
                int crossH = 32;
                // Player frame cycles every three teams; for example, team 7 uses frame 1 and
                // difficulty entry 2.
                playerSprite.drawFrame(graphics, 28, 76, selectedTeam % 3);
                teamSprite.drawFrame(graphics, crossX, crossY, selectedTeam);
                largeFont.drawCenteredText(graphics, 7, teamNames[selectedTeam]);
                // Uses the same lock test as run's confirm check. A locked team gets a red cross
                // over its picture; an open team shows its best value and name.
                if(maxUnlocked <= selectedTeam) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(192, 0, 0);
                    graphics.drawLine(crossX, crossY, crossX + crossW, crossY + crossH);
                    graphics.drawLine(crossX, crossY + crossH, crossX + crossW, crossY);
                    largeFont.drawText(graphics, 59, 155, "\u4E0D\u80FD\u4F7F\u7528");
                } else {
                    largeFont.drawText(graphics, 59, 155, "\u6700\u5FEB \u901F\u5EA6");
                    largeFont.drawText(graphics, 59, 171, bestTimes[selectedTeam] + " by " + playerNames[selectedTeam]);
                }
                largeFont.drawText(graphics, 107, 115, difficultyNames[selectedTeam / 3]);
            }
        }
        // Blacks out the area below y 220, outside the 176x220 layout.
        graphics.setClip(0, 220, 176, 220);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 220, 176, 220);
        frameCount++;
    }

    /**
     * Sleeps the calling thread. An interrupt is ignored, so the sleep may end early.
     */
    public void pause(int i) {
        try {
            Thread.sleep(i);
        }
        catch(InterruptedException interruptedexception) { }
    }

    public void showNotify() {
    }

    /**
     * When the canvas is hidden, the race is paused and the music stopped. run keeps the music
     * stopped while the race stays paused, and showNotify does not unpause it.
     */
    public void hideNotify() {
        if(raceScreen != null)
            raceScreen.paused = true;
        sound.stop();
    }

}
