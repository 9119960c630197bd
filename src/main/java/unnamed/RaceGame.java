/*
 * Runs one race of a lane-based driving game. The constructor loads the sprites, builds a
 * TrackScene, loads the chosen level into it and places seven rival obstacles. After that, update
 * is called once per tick and paint and paintEffects draw the frame. update reads KeyState, runs
 * the pause menu and pause, counts the score, moves the car (steering, slope-driven side slip,
 * road-edge and tile collisions), sets trackSpeed on the shared TrackScene, moves the obstacles
 * and ends with track.update. paint counts down the start lights that update waits on, and the
 * volatile gameOver and drawing flags let update release the sprites without pulling them away
 * from a paint in progress.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RaceGame {

    /**
     * Flipped by the pause menu's third entry; paint picks the "on" or "off" label for that row
     * from this flag.
     */
    public boolean musicOn;

    /**
     * While true, update only moves through the menu and paint only draws the menu, so the race is
     * frozen.
     */
    public boolean pauseMenuOpen;

    /**
     * Gates the debug keys in update: the spark triggers on digits 4, 5 and 6, and the health and
     * score overrides on up and down.
     */
    public boolean controlsEnabled;

    public boolean running = true;
    /**
     * Volatile because update sets it while paint reads it. Once it is set, paint returns before
     * drawing anything.
     */
    private volatile boolean gameOver;
    /**
     * Counts paint calls. Bit 1 of it drives the two-frames-on, two-frames-off flashing of the HUD
     * icons.
     */
    private int frameCount;
    
    // Core systems
    public TrackScene track;
    private KeyState input;
    private BitmapFont font;
    private Random random;
    
    // Fixed-point shift, set to 8 in the constructor
    private static int shiftBits;
    
    // Game state
    public boolean raceFinished;

    // Display properties
    private int screenWidth;
    private int screenHeight;
    
    // Car physics parameters
    private int brakePower;     // Deceleration when braking
    private int accelPower;    // Acceleration rate
    private int topSpeed;      // Maximum speed
    
    // Track properties
    private int trackWidth;
    
    // Car state
    public int steerPosition;   // Current steering angle
    /**
     * Fixed point with 8 fractional bits. update adds half the car frame width to this value to
     * find the car's centre, so it holds the car sprite's left edge.
     */
    public int scrollX;         // Horizontal car position
    private int carWidth;       // Car width for collision
    /**
     * Added to track.weather and multiplied by the slope and the speed to give the sideways push
     * in update.
     */
    private int laneOffset;   // Lateral physics factor
    /**
     * Subtracted from scrollX every steering tick. It eases halfway toward the slope force each
     * tick and resets to 0 on a sign change, on flat ground or below speed 25.
     */
    private int sideSlip;        // Lateral velocity

    /**
     * Set to 9 by a type-2 tile. While it is above zero, update jitters scrollX and sets
     * shakeOffset.
     */
    public int shakeTimer;      // Screen shake timer
    public int shakeOffset;     // Shake intensity

    /**
     * Set outside the code shown here. paint counts it down and flashes the checkpoint icon while
     * it is above zero.
     */
    public int blinkTimer;      // HUD element blink timer

    public int[] effectX = new int[8];      // Effect X positions
    public int[] effectY = new int[8];    // Effect Y positions
    public int[] effectData = new int[8];   // Effect type/duration (packed: duration + type << 8)
    /**
     * Raised by addEffect. paintEffects skips all its work while this is 0.
     */
    public int effectCount;
    
    // Number of effect slots
    private static final int EFFECT_MAX_COUNT = 8;
    
    // Effect sprites
    public SpriteSheet smokeSprite;
    public SpriteSheet dustSprite;
        
    // Obstacle system
    public int obstacleCount;     // Number of active obstacles
    /**
     * All obstacle arrays have 8 slots, indexed 0..obstacleCount-1. This one holds the current
     * lane in fixed point, so a fractional part means the obstacle sits between two lanes.
     */
    public int[] obstacleX = new int[8];      // Lane positions
    /**
     * Whole lane number the obstacle is sliding toward. updateObstacles moves obstacleX one eighth
     * of the gap per tick until it reaches this value.
     */
    private int[] obstacleState = new int[8];    // Target lanes
    /**
     * Track segment in fixed point. It wraps back below trackLength after each move.
     */
    public int[] obstaclePos = new int[8];   // Track positions
    /**
     * Accumulates speed. Each time it passes 256, the tile-avoidance check runs and only the low
     * byte is kept.
     */
    public int[] obstacleTimer = new int[8]; // State timers
    private int[] obstacleSpeed = new int[8]; // Movement speeds
    /**
     * Upper limit for obstacleSpeed, which climbs by 1 per tick toward it.
     */
    private int[] obstacleMaxSpeed = new int[8]; 
    /**
     * Horizontal offset compared with the car position in checkObstacleHit. Side contacts push it
     * away from the car, and a respawn resets it to 0.
     */
    public int[] obstacleOffset = new int[8]; // Lateral offsets
    public int[] obstacleType = new int[8];   // Obstacle types

    // Game state
    private int trackLength;
    private String[] loadingTexts;

    public SpriteSheet carSprite;       // Player car
    public SpriteSheet[] carSprites;   // Other cars
    public boolean timedRace;
    public int level;
    private boolean verbose;
    /**
     * In the shown code this is read only when the constructor builds the TrackScene.
     */
    public int difficulty = 2;
    private int idleTicks = 0;
    private int crashDelay = 0;

    // Race sequence
    private int startCountdown = 33;     // Pre-race countdown
    /**
     * Three-frame start-light sheet. paint loads it on first use, shows one frame per 11 countdown
     * ticks and releases it when the count reaches 0.
     */
    private SpriteSheet startLight = new SpriteSheet("/gfx/startlight.png", 3, 1, false);
    /**
     * Lane of the car's edges from the last checkCollisionAt call. update treats 0 or below, or 4
     * or above, as running off the road. The value changes only when a new segment is checked, so
     * an edge penalty repeats every tick until the next check.
     */
    private int laneIndex = 2;         // Current lane

    // State flags
    public boolean restartPending = false;
    public boolean paused = false;
    
    // Gameplay properties
    public int health = 100;      // Health percentage
    /**
     * Field initializers run before the constructor sets shiftBits, so this shift uses whatever
     * shiftBits holds at that moment (0 for the first instance ever created). update then
     * overwrites it with scrollX on every steering tick.
     */
    private int lastScrollX = 50 << shiftBits;  // Last X position
    /**
     * Set only for the tick in which a left (or right) key is held. Steering drifts back to centre
     * on the side that is not held.
     */
    public boolean steeringLeft;
    public boolean steeringRight;
    /**
     * Scratch values for the steering recentring in update.
     */
    public int steerDelta;
    public int steerStep;
    /**
     * Starts at -1 so the first steering tick always runs a collision check on the segment ahead.
     */
    public int lastSegment = -1;
    
    // Pause menu
    public int menuSelection = 0;
    public String[][] helpTexts = {
        {
            "方向键上（数字键2）",
            "菜单指令向上移动",
            "方向键下（数字键8）",
            "菜单指令向下移动",
            "左侧软键（数字键5）",
            "确认选择"},
            {
            "游戏界面中",
            "方向键上（数字键2）",
            "汽车加速",
            "方向键下（数字键8）",
            "汽车减速"},
        {
            "方向键左（数字键4）",
            "汽车向左方移动",
            "方向键右（数字键6）",
            "汽车向右方移动",
            "右侧软键：暂停/继续",
            "左侧软键： 弹出菜单"}
    };
    public String[][] messages = {
        {"\ue068慢了"},
        {"　！！！！"},
        {"读取中"},
        {""},
        {""},
        {"最后一圈！！"}
    };
    /**
     * The menu shows only four rows. Entry 4 replaces entry 2 when music is off, so both paint and
     * the selection logic treat index 2 as the music toggle.
     */
    public String[] menuItems = {"返回游戏", "新的游戏", "音乐  开", "退出游戏", "音乐  关"};

    // UI components
    private SpriteSheet carIcon;          // Car icon

    private SpriteSheet damagedCarIcon;   // Damaged car icon
    private SpriteSheet lastLapIcon;      // "Last lap" icon
    public SpriteSheet hudPanel;
    private SpriteSheet goIcon;       // "Go" icon
    private SpriteSheet checkpointIcon;       // Checkpoint icon
    private SpriteSheet tooSlowIcon;      // "Too slow" icon
    private SpriteSheet sparksSmall;      // Sparks on the left side
    private SpriteSheet sparksLarge;      // Sparks in front
    private SpriteSheet sparksMedium;     // Sparks on the right side
    
    /**
     * Set by paint for the whole of each call. The timed game-over path in update spins until this
     * is false before it releases the sprites.
     */
    public volatile boolean drawing;
    /**
     * Raised by every wall or rival hit and lowered by one per paint, so it stays positive for a
     * short while after a hit.
     */
    public int hitCount;

    /**
     * Set by menu entry 3. update still returns true afterwards, so acting on the flag is left to
     * whatever reads it.
     */
    public boolean exitRequested = false;
    
    /**
     * Game initialization
     * @param width Screen width
     * @param height Screen height
     * @param random Random generator
     * @param font Game font
     * @param input Input handler
     * @param timedRace Timed mode flag
     * @param level Level to load, 1..9
     * @param carIndex Selected car
     * @param brakePower Brake strength
     * @param accelPower Acceleration rate
     * @param topSpeed Maximum speed
     * @param trackWidth Track width
     * @param carWidth Car width
     * @param laneOffset Lateral physics factor
     * @param loadingTexts Loading texts
     * @param verbose Debug mode
     * @param musicOn Music enabled
     */
    public RaceGame(int width, int height, Random random, BitmapFont font, 
                   KeyState input, boolean timedRace, int level, 
                   int carIndex, int brakePower, int accelPower, 
                   int topSpeed, int trackWidth, int carWidth,
                   int laneOffset, String[] loadingTexts, 
                   boolean verbose, boolean musicOn) {
        
        // Initialize core systems
        this.input = input;
        this.font = font;
        this.random = random;
        this.screenWidth = width;
        this.screenHeight = height;
        
        // Physics parameters
        this.brakePower = brakePower;
        this.accelPower = accelPower;
        this.topSpeed = topSpeed;
        this.carWidth = carWidth;
        this.laneOffset = laneOffset;
        
        // Game mode
        this.timedRace = timedRace;
        this.level = level;
        this.verbose = verbose;
        this.loadingTexts = loadingTexts;
        this.musicOn = musicOn;
        
        // Initialize vehicle sprites
        carSprites = new SpriteSheet[3];
        // Each rival sheet has three frames in one row.
        carSprites[0] = new SpriteSheet("/gfx/car1.png", 3, 1, true);
        carSprites[1] = new SpriteSheet("/gfx/car2.png", 3, 1, true); 
        carSprites[2] = new SpriteSheet("/gfx/car3.png", 3, 1, true);
        // The player's sheet is chosen by carIndex and has seven frames in one row.
        carSprite = new SpriteSheet(
            new StringBuffer("/gfx/voiture").append(carIndex).append(".png").toString(), 
            7, 1, true
        );
        
        // Environment textures
        smokeSprite = new SpriteSheet("/gfx/stuff1_b.png", 1, 1, true);
        dustSprite = new SpriteSheet("/gfx/stuff6_b.png", 1, 1, true);
        
        // UI elements
        carIcon = new SpriteSheet("/gfx/interface_car.png", 1, 1, true);
        checkpointIcon = new SpriteSheet("/gfx/interface_checkpoint.png", 1, 1, true);
        lastLapIcon = new SpriteSheet("/gfx/interface_last_lap.png", 1, 1, true);
        goIcon = new SpriteSheet("/gfx/interface_go.png", 1, 1, true);
        hudPanel = new SpriteSheet("/gfx/interface_s60_02.png", 1, 1, true);
        damagedCarIcon = new SpriteSheet("/gfx/interface_car_damaged.png", 1, 1, true);
        tooSlowIcon = new SpriteSheet("/gfx/interface_tooslow.png", 1, 1, true);
        
        // Effects
        sparksSmall = new SpriteSheet("/gfx/sparks_1.png", 5, 1, true);
        sparksLarge = new SpriteSheet("/gfx/sparks_3.png", 6, 1, true);
        sparksMedium = new SpriteSheet("/gfx/sparks_2.png", 5, 1, true);
        
        // Initialize main game scene
        track = new TrackScene(
            width, height, 0, 3, 100, 4, 6, 3, difficulty, 
            timedRace, random, font, this
        );
        // The level must be loaded before trackLength is copied below, because that value comes
        // from the loaded track.
        track.loadLevel(this.level);
        
        // Initialize fixed-point positions
        shiftBits = 8;
        // updateObstacles wraps obstacle positions with this copy, so it reflects the level loaded
        // here.
        this.trackLength = track.trackLength;
        this.trackWidth = trackWidth;
        // Steering runs from 0 to 7 << 8, and 3 << 8 (768) is straight ahead.
        this.steerPosition = 3 << shiftBits;
        // Shift binds more loosely than minus, so this is width << 7. That equals half the width
        // in 8-bit fixed point: a width of 240 gives 30720, which is 120 << 8.
        this.scrollX = width << shiftBits - 1;
        this.obstacleCount = 0;
        
        // Add listed obstacles
        addObstacle(0, 3, 3, 4, 0, 95 + level * 5);
        addObstacle(0, 3, 3, 20, 0, 100 + level * 5);
        addObstacle(1, 3, 3, 45, 10, 120 + level * 5);
        addObstacle(1, 3, 3, 70, 10, 130 + level * 5);
        addObstacle(2, 3, 3, 105, 10, 150 + level * 5);
        addObstacle(2, 3, 3, 188, 10, 155 + level * 5);
        addObstacle(2, 3, 3, 105, 10, 160 + level * 5);
    }
    
    /**
     * Adds obstacle to track
     * @param type Obstacle type
     * @param x Lane position
     * @param state Initial target lane
     * @param speed Track position
     * @param speedOffset Initial speed
     * @param maxSpeed Maximum speed
     */
    public void addObstacle(int type, int x, int state, int speed, int speedOffset, int maxSpeed) {
        // Uses slot obstacleCount of the 8-entry arrays; the constructor fills 7 of them. The
        // timer starts at 0, so the first tile check waits until the accumulated speed passes 256.
        this.obstacleType[obstacleCount] = type;
        // Lane and track position are stored in fixed point, while target lane, speed and top
        // speed stay as plain numbers.
        this.obstacleX[obstacleCount] = x << shiftBits;
        this.obstacleState[obstacleCount] = state;
        this.obstaclePos[obstacleCount] = speed << shiftBits;
        this.obstacleSpeed[obstacleCount] = speedOffset;
        this.obstacleMaxSpeed[obstacleCount] = maxSpeed;
        this.obstacleTimer[obstacleCount] = 0;
        this.obstacleCount++;
    }
        
    /**
     * Calculates acceleration
     * @return Acceleration value
     */
    private int computeAcceleration() {
        // The gain shrinks as speed nears topSpeed. With topSpeed 100, accelPower 10 and speed 60,
        // it gives 40*10/100+1 = 5. At top speed the +1 still yields 1, which the cap at the end
        // of update cuts back.
        return (this.topSpeed - this.track.trackSpeed) * this.accelPower / this.topSpeed + 1;
    }
            
    /**
     * Gets brake power
     * @return Brake power value
     */
    private int getBrakePower() {
        return this.brakePower;
    }
    
    private int getSteerStep() {
        // A fixed 200 out of 256, so one held tick turns the steering by a little under one whole
        // step.
        return 200;
    }

    /**
     * Calculates steering offset
     */
    private int computeSteerOffset() {
        // The turn grows with both steering angle and speed. With steering 968 (200 right of
        // centre) and speed 64, it gives 200*64 >> 6 = 200 added to scrollX.
        return (this.steerPosition - (3 << shiftBits)) * this.track.trackSpeed >> 6;
    }
    
    /**
     * Adds visual effect
     * @param x Screen X position
     * @param y Screen Y position
     * @param duration Effect duration
     * @param type Effect type
     */
    public void addEffect(int x, int y, int duration, int type) {
        // Takes the first slot whose packed value is 0. When all 8 are busy the effect is simply
        // dropped.
        for (int i = 0; i < EFFECT_MAX_COUNT; i++) {
            if (this.effectData[i] == 0) {
                this.effectX[i] = x;
                this.effectY[i] = y;
                // The low byte is the remaining frames and the upper bits are the type. Duration 5
                // with type 10 packs to 2565, so a duration must stay below 256.
                this.effectData[i] = duration + 256 * type;
                this.effectCount++;
                return;
            }
        }
    }
    
    /**
     * Checks tile collision
     * @param lane Lane index
     * @param segment Track segment
     * @param carX Car X position
     * @param y Y position
     */
    private void checkTileHit(int lane, int segment, int carX, int y) {
        // The carX argument is not read here. Smoke takes its x from scrollX and dust takes it
        // from the lane position.
        byte tileType = this.track.laneObjects[lane][segment];
        
        if (tileType > 0) {
            // Any solid tile takes an eighth off the speed, so 80 becomes 70.
            this.track.trackSpeed -= this.track.trackSpeed >> 3;
            
            if (tileType == 1) {
                addEffect(
                    scrollX >> shiftBits,
                    y + (random.nextInt() & 3) - 2, 3, 0
                );
            }
            
            if (tileType == 2) {
                this.shakeTimer = 9;
            }
            
            // Tiles of type 3 and above are cleared from the track once hit, so they cost only
            // once. Types 1 and 2 stay in place.
            if (tileType > 2) {
                this.track.laneObjects[lane][segment] = 0;
            }
            
            // Type 6 also costs one health point and puts a dust puff at the lane's centre, with a
            // small random jitter.
            if (tileType == 6) {
                this.health--;
                logEvent(100, 1000);
                addEffect(
                    this.track.firstRowLeft + this.track.firstRowStep * lane + (random.nextInt() & 3) - 2, 
                    y + (random.nextInt() & 3) - 2, 3, 1
                );
            }
        }
    }
    
    /**
     * Checks collision at position
     * @param carX Car X position
     * @param segment Track segment
     * @param carWidth Car width
     */
    private void checkCollisionAt(int carX, int segment, int carWidth) {
        // The car's left and right edges are mapped to lane columns. Java division truncates
        // toward zero, so an edge up to one column left of firstRowLeft still counts as lane 0.
        // For example, with firstRowLeft 40, step 30, carX 100 and width 20, this gives lanes 1
        // and 2.
        int leftLane = ((carX - this.track.firstRowLeft) - (carWidth >> 1)) / this.track.firstRowStep;
        int rightLane = ((carX - this.track.firstRowLeft) + (carWidth >> 1)) / this.track.firstRowStep;
        // The right edge wins only once it is past lane 3. That lets update see both the left
        // limit (0 or less) and the right limit (4 or more).
        this.laneIndex = leftLane;
        
        if (rightLane > 3) {
            this.laneIndex = rightLane;
        }
        
        // Rows are 11 pixels apart, so the segment just ahead, which update passes in, sits 11
        // pixels above the bottom of the screen.
        int y = this.screenHeight - ((segment - (this.track.trackPosition >> shiftBits)) * 11);
        
        // laneObjects is indexed only for lanes 0..4. An out-of-range left edge skips both tile
        // checks.
        if (leftLane < 0 || leftLane > 4) {
            return;
        }
        
        if (this.track.laneObjects[leftLane][segment] > 0) {
            checkTileHit(leftLane, segment, carX, y);
        }
        
        // The right edge is checked only when it lies in another valid lane, so a single tile is
        // never hit twice.
        if (leftLane == rightLane || rightLane < 0 || rightLane > 4) {
            return;
        }
        
        if (this.track.laneObjects[rightLane][segment] > 0) {
            checkTileHit(rightLane, segment, carX, y);
        }
    }

    public void releaseAssets() {
        // Drops every sprite reference except startLight, so drawing afterwards would fail. update
        // waits for paint to finish before calling this.
        this.carSprites[0] = null;
        this.carSprites[1] = null;
        this.carSprites[2] = null;
        this.carSprite = null;
        this.smokeSprite = null;
        this.dustSprite = null;
        this.carIcon = null;
        this.checkpointIcon = null;
        this.lastLapIcon = null;
        this.goIcon = null;
        this.hudPanel = null;
        this.damagedCarIcon = null;
        this.tooSlowIcon = null;
        this.sparksSmall = null;
        this.sparksLarge = null;
        this.sparksMedium = null;
        System.gc();
    }

    /**
     * Main game update loop
     * @return true to continue, false when the race ends or a new game is chosen
     */
    public boolean update() {
        
        // Handle soft key menu (left key opens menu)
        if (this.input.softLeft && !this.pauseMenuOpen) {
            // Opening the menu clears fire and softLeft, so the same press does not also pick an
            // entry. It also clears paused, so closing the menu returns straight to the race.
            this.pauseMenuOpen = true;
            this.paused = false;
            this.input.fire = false;
            this.input.softLeft = false;
            return true;
        }
        
        // Menu navigation
        if (this.pauseMenuOpen) {
            if (this.input.up || this.input.digitKeys[2]) {
                // The selection wraps over the four visible rows, 0..3, in both directions.
                if (--this.menuSelection == -1) {
                    this.menuSelection = 3;
                }
                this.input.up = false;
                this.input.digitKeys[2] = false;
                return true;
            }
            
            if (this.input.down || this.input.digitKeys[8]) {
                if (4 == ++this.menuSelection) {
                    this.menuSelection = 0;
                }
                this.input.down = false;
                this.input.digitKeys[8] = false;
                return true;
            }
            
            // Fire or the left soft key picks the highlighted entry. Entry 0 resumes, 2 toggles
            // music and 3 flags exit; all three leave the menu open except 0.
            if (this.input.fire || this.input.softLeft) {
                switch (menuSelection) {
                    case 0:
        
                    this.pauseMenuOpen = false;
                    break;
                            
                    // Returning false ends the race, which the method's javadoc describes as
                    // choosing a new game. This path returns before the input flags below are
                    // cleared.
                    case 1:
                    this.pauseMenuOpen = false;
                    return false;
                    case 2:
                    if (!this.musicOn) {
                        this.musicOn = true;
                        break;
                    }
                    
                    this.musicOn = false;
                    break;
                    case 3:
                    this.exitRequested = true;
                    break;
                }
                
                // The keys are consumed so a held press does not select again on the next tick.
                this.input.fire = false;
                this.input.digitKeys[5] = false;
                this.input.softLeft = false;
            }
            return true;
        }
        
        // Pause handling
        if (this.paused) {
            if (this.input.softLeft) {
            }
            
            // Only the right soft key resumes, and it is consumed so it does not pause again at
            // once.
            if (this.input.softRight) {
                this.input.softRight = false;
                this.paused = false;
                return true;
            }
            return true;
        }
        
        // Game pause with right key
        if (this.input.softRight) {
            this.input.softRight = false;
            this.paused = true;
            return true;
        }
        
        // Timed mode
        if (this.timedRace) {
            // The score runs only after the start lights reach "go". In a timed race it counts
            // down once per tick and the race is lost below -40; otherwise it counts up as elapsed
            // time.
            if (this.startCountdown < 11) {
                this.track.score--;
            }
            if (this.track.score < -40) {
                this.gameOver = true;
                // Waits until paint clears drawing, so releaseAssets does not null sprites that
                // paint is still using. gameOver is already set, and paint sets drawing before it
                // reads gameOver, so a paint that missed it is waited for and later ones return
                // before touching the sprites.
                while (this.drawing) {
                    // Wait for drawing to finish
                    Thread.yield();
                }
                releaseAssets();
                return false;
            }
        } else if (this.startCountdown < 11) {
            this.track.score++;
        }

        // With no health left and the car stopped, health keeps falling as a grace counter. From 0
        // it takes 36 ticks to pass -35 and end the race, with no asset release on this path.
        if (this.health <= 0 && this.track.trackSpeed == 0) {
            this.health--;
            if (this.health < -35) {
                this.gameOver = true;
                return false;
            }
        }

        // Reloads the level chosen on an earlier tick with full health, no bonuses, a fresh
        // countdown and the car centred and stopped.
        if (this.restartPending) {
            this.track.loadLevel(this.level);
            this.health = 100;
            this.track.eventState = 0;
            this.restartPending = false;
            this.startCountdown = 33;
            this.scrollX = this.screenWidth << shiftBits - 1;
            this.track.trackSpeed = 0;
        }

        // Debug triggers that spawn the left, front and right spark effects in place.
        if (this.controlsEnabled && this.input.digitKeys[4]) {
            addEffect(0, this.screenHeight - 28, 5, 10);
        }

        if (this.controlsEnabled && this.input.digitKeys[5]) {
            addEffect(0, this.screenHeight - 45, 5, 11);
        }
        
        if (this.controlsEnabled && this.input.digitKeys[6]) {
            addEffect(0, this.screenHeight - 28, 5, 12);
        }

        // Two independent 0..3 offsets are added and subtracted, so the car jumps between -3 and
        // +3 pixels each shaking tick.
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            this.shakeOffset = random.nextInt() & 3;
            this.scrollX += (random.nextInt() & 3) << shiftBits;
            this.scrollX -= (random.nextInt() & 3) << shiftBits;
        } else {
            this.shakeOffset = 0;
        }
        
        // Race completion check
        if (this.track.eventState == 7 || (this.controlsEnabled && this.input.softLeft)) {
            if (this.controlsEnabled) {
                this.input.softLeft = false;
            }
            
            if (!this.restartPending) {
                // The level is advanced only once per restart request.
                this.level++;
                
                // Levels run 1..9, and reaching 10 wraps to 1 and flags the race finished.
                // loadingTexts is indexed by level - 1, so it needs at least 9 entries.
                if (this.level == 10) {
                    this.level = 1;
                    this.raceFinished = true;
                }
            }
            this.restartPending = true;
        }
                
        // Debug controls
        if (this.input.up && this.controlsEnabled) {
           // Debug overrides: up leaves 1 health and a score of 10, and down restores 100 health
           // and a score of 400.
           this.health = 1;
           this.track.score = 10;
        }
        
        if (this.input.down && this.controlsEnabled) {
            this.health = 100;
            this.track.score = 400;
        }
        
        // Driving waits for startCountdown, which only paint decrements. From 33 it drops below 11
        // after 23 paints, the same moment the "go" icon appears.
        if (this.startCountdown < 11) {
            this.steeringLeft = false;
            this.steeringRight = false;
            
            // Arrow keys or the left (1, 4, 7) and right (3, 6, 9) keypad columns steer. Holding
            // both sides cancels the turn and skips recentring.
            if (this.input.left || this.input.digitKeys[1] || this.input.digitKeys[4] || this.input.digitKeys[7]) {
                this.steerPosition -= getSteerStep();
                this.steeringLeft = true;
            }
            
            if (this.input.right || this.input.digitKeys[3] || this.input.digitKeys[6] || this.input.digitKeys[9]) {
                this.steerPosition += getSteerStep();
                this.steeringRight = true;
            }
            
            // Center steering when no input
            if (!this.steeringLeft) {
                // Each side left unheld pulls steering back toward 768 by one step, snapping to
                // 768 once the gap is smaller than that step. For example, 700 snaps to 768, while
                // 500 moves to 700.
                this.steerStep = getSteerStep();
                if (this.steerPosition < 3 << shiftBits) {
                    this.steerDelta = (3 << shiftBits) - this.steerPosition;
                    if (this.steerDelta < this.steerStep) {
                        this.steerPosition = 3 << shiftBits;
                    } else {
                        this.steerPosition += this.steerStep;
                    }
                }
            }
            
            if (!this.steeringRight) {
                this.steerStep = getSteerStep();
                if (this.steerPosition > 3 << shiftBits) {
                    this.steerDelta = this.steerPosition - (3 << shiftBits);
                    if (this.steerDelta < this.steerStep) {
                        this.steerPosition = 3 << shiftBits;
                    } else {
                        this.steerPosition -= this.steerStep;
                    }
                }
            }
            
            // Clamp steering
            if (this.steerPosition < 0) {
                this.steerPosition = 0;
            }
            
            // Steering is kept within 0..1791, one below 7 << 8.
            if (this.steerPosition >= 7 << shiftBits) {
                this.steerPosition = (7 << shiftBits) - 1;
            }
            
            // Physics calculations
            int tilt = this.track.tileHeights[this.track.trackPosition >> shiftBits] - 5;
            this.scrollX += computeSteerOffset();
            this.scrollX -= this.sideSlip;
            // For example, a slope of +2 at speed 40 with laneOffset plus weather of 3 gives
            // 2*40*3 >> 1 = 120.
            int turnForce = tilt * this.track.trackSpeed * (this.laneOffset + this.track.weather) >> 1;
            
            if (turnForce != 0) {
                // A push in the opposite direction cancels the slip at once instead of easing it
                // through zero.
                if (turnForce * this.sideSlip < 0) {
                    this.sideSlip = 0;
                } else {
                    // Both terms are subtracted before the shift, so the slip closes half the gap
                    // each tick. Slip 10 with force 30 becomes 20.
                    this.sideSlip += turnForce - this.sideSlip >> 1;
                }
            } else {
                this.sideSlip = 0;
            }
            
            if (this.track.trackSpeed < 25) {
                this.sideSlip = 0;
            }
            
            // Hitting the left edge costs a sixteenth of the speed and one health point. It puts
            // the car 500 (about 2 pixels) right of where it was last tick, and sparks appear on
            // the left.
            if (this.laneIndex <= 0) {
                this.hitCount++;
                this.track.trackSpeed -= this.track.trackSpeed >> 4;
                this.scrollX = this.lastScrollX + 500;
                this.health--;
                addEffect((this.scrollX >> shiftBits) + 15, this.screenHeight - 28, 5, 10);
            }
            
            // The right edge works the same way, pushing the car back left with sparks on the
            // right.
            if (this.laneIndex >= 4) {
                this.hitCount++;
                this.track.trackSpeed -= this.track.trackSpeed >> 4;
                this.scrollX = this.lastScrollX - 500;
                this.health--;
                addEffect((this.scrollX >> shiftBits) - 15, this.screenHeight - 28, 5, 12);
            }
            
            // Kept so that the next edge hit can push the car back relative to this tick's
            // position.
            this.lastScrollX = this.scrollX;
            
            // Tile collisions are tested once per new segment, not every tick, using the segment
            // just ahead of the car.
            if (this.lastSegment != this.track.trackPosition >> shiftBits) {
                this.lastSegment = this.track.trackPosition >> shiftBits;
                
                if (this.track.firstRowStep != 0) {
                    // The car's centre is its left edge plus half the sprite frame width. A track
                    // with firstRowStep 0 has no lane grid, so the check is skipped to avoid
                    // dividing by zero.
                    checkCollisionAt(
                        (this.scrollX >> shiftBits) + (this.carSprite.frameWidth >> 1),
                        (this.track.trackPosition >> shiftBits) + 1,
                        this.carWidth
                    );
                }
            }
            
            // Speed control
            if (!this.timedRace || this.track.score >= 0 || !this.timedRace) {
                // Holding any brake key brakes down to a floor of 0. Otherwise the car accelerates
                // while health is 0 or more, and with negative health it loses the acceleration
                // amount each tick instead.
                if (this.input.down || this.input.digitKeys[7] || this.input.digitKeys[8] || this.input.digitKeys[9]) {
                    this.track.trackSpeed -= getBrakePower();
                    if (this.track.trackSpeed < 0) {
                        this.track.trackSpeed = 0;
                    }
                } else if (this.health >= 0) {
                    this.track.trackSpeed += computeAcceleration();
                } else {
                    this.track.trackSpeed -= computeAcceleration();
                    if (this.track.trackSpeed < 0) {
                        this.track.trackSpeed = 0;
                    }
                }
            } else {
                // A timed race whose score has gone negative allows only braking, so the car slows
                // to a stop.
                this.track.trackSpeed -= getBrakePower();
                if (this.track.trackSpeed < 0) {
                    this.track.trackSpeed = 0;
                }
            }
            
            // Obstacles move only while the race is live, after the countdown and outside pause
            // and menu.
            updateObstacles();
        }
        
        // Speed limiting
        if (this.track.trackSpeed > this.topSpeed) {
            // The cap is applied every unpaused tick, including the countdown, after every change
            // made above.
            this.track.trackSpeed = this.topSpeed;
        }
        
        // The track advances with the final speed, which also moves track.trackPosition for the
        // next tick.
        this.track.update();
        return true;
    }
    
    /**
     * Main game rendering
     * @param graphics Graphics context
     */
    public void paint(Graphics graphics) {
        // Counted before the early returns, so flashing keeps its rhythm across pause and menu
        // frames.
        frameCount++;
        
        // Set before gameOver is read, which the wait in update depends on. Every return path
        // below clears it.
        this.drawing = true;
        
        if (this.gameOver) {
            this.drawing = false;
            return;
        }
        
        // Loading screen
        if (this.restartPending) {
            // A light band about 96 pixels down, glyphHeight plus 7 tall, with dark rules above
            // and below. It holds the loading label plus the level's loadingTexts entry.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(228, 228, 228);
            int centerY = 99;
            graphics.fillRect(0, centerY - 3, this.screenWidth, this.font.glyphHeight + 3 + 4);
            graphics.setColor(40, 40, 40);
            graphics.drawLine(0, centerY - 3, this.screenWidth, centerY - 3);
            graphics.drawLine(0, centerY + this.font.glyphHeight + 3, this.screenWidth, centerY + this.font.glyphHeight + 3);
            this.font.drawCenteredText(graphics, centerY, ("读取中 ").concat(String.valueOf(loadingTexts[this.level - 1])));
            this.drawing = false;
            return;
        }
        
        // Pause menu
        if (this.pauseMenuOpen) {
            // Rows start at y 79 and are 16 pixels apart. Anchor 0x14 is Graphics.TOP |
            // Graphics.LEFT.
            drawFrame(graphics, 80, 70, 160, 156, true);
            for (int i = 0; i < 4; i++) {
                graphics.setColor(0xFFFFFF);
                // All four rows are drawn white first. Row 2 uses the "on" or "off" label to match
                // musicOn.
                if (this.musicOn && i == 2) {
                    graphics.drawString(menuItems[2], 90, (69 + (16 * i)) + 10, 0x14);
                } else if (!this.musicOn && i == 2) {
                    graphics.drawString(menuItems[4], 90, (69 + (16 * i)) + 10, 0x14);
                } else {
                    graphics.drawString(menuItems[i], 90, (69 + (16 * i)) + 10, 0x14);
                }
            }
            
            // The selected row is drawn again in red over its white copy.
            graphics.setColor(0xFF0000);
            if (this.menuSelection != 2) {
                graphics.drawString(menuItems[this.menuSelection], 90, 69 + (16 * this.menuSelection) + 10, 0x14);
            } else if (this.musicOn && this.menuSelection == 2) {
                graphics.drawString(menuItems[2], 90, 69 + (16 * this.menuSelection) + 10, 0x14);
            } else if (!this.musicOn && this.menuSelection == 2) {
                graphics.drawString(menuItems[4], 90, 69 + (16 * this.menuSelection) + 10, 0x14);
            }
            this.drawing = false;
            return;
        }
        
        // Game pause
        if (this.paused) {
            this.track.draw(graphics);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.font.drawCenteredText(graphics, 30, "游戏暂停");
            this.drawing = false;
            return;
        }
        
        // Main rendering
        this.track.draw(graphics);
        int redIntensity;
        int blueIntensity;
        
        if (this.health >= 0) {
            if (this.health > 50) {
                redIntensity = (100 - this.health) * 255 / 50;
                blueIntensity = 255;
            } else {
                redIntensity = 255;
                blueIntensity = this.health * 255 / 50;
            }
        } else {
            redIntensity = 255;
            blueIntensity = 0;
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        // Health display
        if (this.health >= 0) {
            // Negative health, used as the game-over grace counter, is shown as 0.
            this.font.drawText(graphics, 10, 188, "".concat(String.valueOf(this.health)));
        } else {
            this.font.drawText(graphics, 10, 188, "0");
        }
        
        // Race countdown
        if (this.startCountdown == 0) {
            if (this.timedRace) {
                if (this.blinkTimer > 0) {
                    this.blinkTimer--;
                    // Flashes two frames on and two off, only for eventState 2..4 and 6.
                    if ((this.blinkTimer >> 1 & 1) == 0 && this.track.eventState != 5 && this.track.eventState > 1) {
                        this.checkpointIcon.drawCentered(graphics);
                    }
                }

                // Lap number from eventState: 1 and 2 give 1, 3 and 4 give 2, and 5 and above give
                // 3.
                this.font.drawColorText(graphics, 2, 2, new StringBuffer().append("第").append(Math.min((this.track.eventState + 1) >> 1, 3)).append("圈").toString(), 8);
            }

            this.font.drawColorText(graphics, 145, 188, new StringBuffer().append("").append(this.track.trackSpeed).toString(), 0x28);
        } else {

            // The start light is loaded again after each restart, because it is released when a
            // countdown finishes.
            if (!this.startLight.loaded) {
                this.startLight.load();
            }

            this.startCountdown--;
            // Each paint takes one tick off, and the frame is 2 minus count/11. Counts 32..22 show
            // frame 0, 21..11 frame 1 and 10..0 frame 2.
            this.startLight.drawFrame(graphics, (this.screenWidth - (this.startLight.imageWidth / 3)) / 2, 30, 2 - (this.startCountdown / 11));
            if (this.startCountdown == 0) {
                this.startLight.release();
            }
            
            // "Go" shows for the last 11 counts, which is when update starts accepting driving
            // input.
            if (this.startCountdown / 11 == 0) {
                this.goIcon.drawCentered(graphics);
            }
        }
        
        if (this.hitCount > 0) {
            // The hit marker fades by one per frame drawn.
            this.hitCount--;
        }
        
        int timeInCentiseconds = this.track.score;
        
        if (timeInCentiseconds >= 0) {
            // Score is shown as score / 100 and score % 100 in two digits, so 1234 shows 12:34
            // and 1205 shows 12:05.
            this.font.drawText(graphics, 100, 2, new StringBuffer().append("时间 ").append(timeInCentiseconds / 100).append(timeInCentiseconds % 100 < 10 ? ":0" : ":").append(timeInCentiseconds % 100).toString());
        }
        
        if (this.timedRace) {
            // A negative score in a timed race flashes the "too slow" icon, two frames on and two
            // off.
            if (timeInCentiseconds < 0 && (frameCount >> 1 & 1) == 0) {
                this.tooSlowIcon.drawCentered(graphics);
            }
            
            // The last-lap icon flashes only over the first 20 segments once eventState is 5.
            if (this.track.eventState == 5 && this.track.trackPosition >> shiftBits < 20) {
                if ((frameCount >> 1 & 1) == 0) {
                    this.lastLapIcon.drawCentered(graphics);
                }
            }
        }
        this.drawing = false;
    }
    
    /**
     * Renders visual effects
     * @param graphics Graphics context
     */
    public void paintEffects(Graphics graphics) {
        // When no effect is marked live, the slot scan is skipped.
        if (this.effectCount == 0) {
            return;
        }

        for (int i = 0; i < EFFECT_MAX_COUNT; i++) {
            // Each paint counts the low byte down and still draws the effect in the frame it
            // reaches 0. A slot whose low byte is already 0 is cleared to 0 on the next paint so
            // addEffect can reuse it.
            if ((this.effectData[i] & 255) > 0) {
                if (--this.effectData[i] == 0) {
                    this.effectCount--;
                }
                
                // Smoke (type 0) and dust (type 1) are centred on x with their bottom edge at y.
                if (this.effectData[i] >> 8 == 0) {
                    this.smokeSprite.drawCurrentFrame(graphics, this.effectX[i] - (this.smokeSprite.frameWidth >> 1), this.effectY[i] - this.smokeSprite.frameHeight);
                }
                
                if (this.effectData[i] >> 8 == 1) {
                    this.dustSprite.drawCurrentFrame(graphics, this.effectX[i] - (this.dustSprite.frameWidth >> 1), this.effectY[i] - this.dustSprite.frameHeight);
                }

                if (this.effectData[i] >> 8 == 10) {
                    // The frame index rises as the countdown falls. A duration of 5 gives frames 0
                    // to 4 over five paints, matching the five-frame sheet.
                    int frameIndex = 4 - (this.effectData[i] & 255);
                    if (frameIndex < 2) {
                        // For the first two frames, the left sparks follow the car: they sit 15
                        // pixels left of it, less the frame width.
                        this.effectX[i] = (this.scrollX >> shiftBits) - 15 - this.sparksSmall.frameWidth;
                    }
                    this.sparksSmall.drawFrame(graphics, this.effectX[i], this.effectY[i], frameIndex);
                }

                if (this.effectData[i] >> 8 == 11) {
                    int frameIndex = 5 - (this.effectData[i] & 255);
                    if (frameIndex < 2) {
                        this.effectX[i] = (this.scrollX >> shiftBits) - (this.sparksLarge.frameWidth >> 1);
                    }
                    this.sparksLarge.drawFrame(graphics, this.effectX[i], this.effectY[i], frameIndex);
                }
                
                if (this.effectData[i] >> 8 == 12) {
                    int frameIndex = 4 - (this.effectData[i] & 255);
                    if (frameIndex < 2) {
                        this.effectX[i] = (this.scrollX >> shiftBits) + 15;
                    }
                    this.sparksMedium.drawFrame(graphics, this.effectX[i], this.effectY[i], frameIndex);
                }
            } else {
                // Clears leftover type bits so the slot reads as free in addEffect.
                this.effectData[i] = 0;
            }
        }
    }
    
    /**
     * Checks obstacle collision
     * @param index Obstacle index
     * @param offset Obstacle X position
     * @param y Obstacle Y position
     * @param speed Obstacle speed
     */
    public void checkObstacleHit(int index, int offset, int y, int speed) {
        // Car and obstacle are compared in whole segments and pixels. The catch width is half the
        // car width plus 12 on each side.
        int carX = this.scrollX >> shiftBits;
        int carY = this.track.trackPosition >> shiftBits;
        int collisionWidth = (this.carWidth >> 1);
        int combinedWidth = (collisionWidth + 12);
        
        // A hit needs horizontal overlap and a car segment within one behind to two ahead of the
        // obstacle, that is yDiff from -1 to 2.
        if (offset + combinedWidth > carX && offset - combinedWidth < carX && carY >= y - 1 && carY <= y + 2) {
            int yDiff = carY - y;
            
            // A yDiff of -1 means the car is one segment behind and has run into the obstacle's
            // rear.
            if (yDiff == -1) {
                this.hitCount++;
                this.health--;
                addEffect(this.scrollX >> shiftBits, this.screenHeight - 45, 6, 11);
                logEvent(100, 1000);
                // The car drops to below the obstacle's speed. For example, at obstacle speed 100
                // with acceleration 5 it becomes 100-25-5 = 70.
                this.track.trackSpeed = speed - (speed >> 2) - computeAcceleration();
            }
            
            // On a side-by-side contact, car and obstacle are pushed apart by their overlap and
            // the steering is straightened.
            if (yDiff == 0 || yDiff == 1) {
                this.hitCount++;
                this.health--;
                logEvent(100, 1000);
                
                if (offset > carX) {
                    addEffect((this.scrollX >> shiftBits) - 15, this.screenHeight - 28, 5, 12);
                    // With combinedWidth 22, an obstacle at 105 and the car at 100 overlap by 17,
                    // so the car moves 17 pixels left.
                    int overlap = (carX - offset) + combinedWidth;
                    this.steerPosition = 3 << shiftBits;
                    this.scrollX -= overlap << shiftBits;
                    this.obstacleOffset[index] += overlap << shiftBits;
                    
                    // A rival heading for lane 2 is nudged one lane away from the side the car hit
                    // it on.
                    if (this.obstacleState[index] == 2) {
                        this.obstacleState[index]++;
                    }
                } else {
                    addEffect((this.scrollX >> shiftBits) + 15, this.screenHeight - 28, 5, 10);
                    int overlap = (offset - carX) + combinedWidth;
                    this.steerPosition = 3 << shiftBits;
                    this.scrollX += overlap << shiftBits;
                    this.obstacleOffset[index] -= overlap << shiftBits;
                    
                    if (this.obstacleState[index] == 2) {
                        this.obstacleState[index]--;
                    }
                }
            }
            
            // Once the car is two segments ahead, the rival is respawned. It goes to lane 1 or 3
            // at random, with its offset cleared and its position moved back by its speed less
            // 128.
            if (yDiff >= 2) {
                int newState = 1 + ((random.nextInt() & 1) * 2);
                this.obstacleState[index] = newState;
                this.obstacleX[index] = newState << shiftBits;
                // Shift binds more loosely than minus, so this subtracts speed minus 1 << 7, which
                // is half a segment.
                this.obstaclePos[index] -= this.obstacleSpeed[index] - (1 << shiftBits - 1);
                this.obstacleOffset[index] = 0;
            }
        }
    }
    
    /**
     * Updates obstacle positions and states
     */
    public void updateObstacles() {
        // Collisions are tested first, against each obstacle's position from the previous tick,
        // and only then is it moved.
        for (int i = 0; i < this.obstacleCount; i++) {
            // Check collision
            checkObstacleHit(i, this.obstacleOffset[i], this.obstaclePos[i] >> shiftBits, this.obstacleSpeed[i]);
            
            // Current position
            int currentState = this.obstacleX[i] >> shiftBits;
            // A non-zero remainder means the obstacle overlaps lane currentState + 1 as well, so
            // both lanes are checked for tiles.
            int stateRemainder = this.obstacleX[i] - (currentState << shiftBits);
            int currentPos = this.obstaclePos[i] >> shiftBits;
            // This is one segment past where the obstacle lands after this tick's move, wrapped by
            // trackLength. The abs handles a negative sum.
            int projectedPos = (((this.obstaclePos[i] + this.obstacleSpeed[i]) >> shiftBits) + 1) % this.trackLength;

            if (projectedPos < 0) {
                projectedPos = -projectedPos;
            }

            // Whole segments of travel build up here. The tile checks below run once per segment
            // rather than every tick.
            this.obstacleTimer[i] = this.obstacleTimer[i] + this.obstacleSpeed[i];

            if (this.obstacleTimer[i] >> shiftBits > 0) {
                
                // The fraction is kept so that speeds that are not a multiple of 256 still trigger
                // at the right average rate.
                this.obstacleTimer[i] = this.obstacleTimer[i] & 255;
                
                // Tiles just behind the obstacle
                if (projectedPos - 1 >= 0 && (this.track.laneObjects[currentState][projectedPos - 1] > 0 || stateRemainder > 0 && this.track.laneObjects[currentState + 1][projectedPos - 1] > 0)) {
                    // A type-6 tile in the segment the obstacle reaches is cleared from the track
                    // and stops it dead. It then regains speed at 1 per tick.
                    if (this.track.laneObjects[currentState][projectedPos - 1] == 6) {
                        this.track.laneObjects[currentState][projectedPos - 1] = 0;
                        this.obstacleSpeed[i] -= this.obstacleSpeed[i];
                    }
                    if (stateRemainder > 0 && this.track.laneObjects[currentState + 1][projectedPos - 1] == 6) {
                        this.track.laneObjects[currentState + 1][projectedPos - 1] = 0;
                        this.obstacleSpeed[i] -= this.obstacleSpeed[i];
                    }
                }
                
                // Check if should change state
                if (!(this.track.laneObjects[currentState][projectedPos + 1] > 0) && !(stateRemainder > 0 && this.track.laneObjects[currentState + 1][projectedPos + 1] > 0)) {
                    // No change needed
                } else if (currentState < 2) {
                    // A blocked segment two ahead sends the rival one lane right from lanes 0 and
                    // 1, and one lane left from lane 2 upward.
                    this.obstacleState[i] = currentState + 1;
                } else {
                    this.obstacleState[i] = currentState - 1;
                }
            }
            
            // Smooth transition between states
            if (this.obstacleX[i] != this.obstacleState[i] << shiftBits) {
                // Once within 30 of the target (about an eighth of a lane), the lane snaps into
                // place. A wider gap closes by an eighth per tick, padded by 1 so it never stalls:
                // a gap of 256 moves 32.
                int transitionOffset = (this.obstacleState[i] << shiftBits) - this.obstacleX[i];
                if (transitionOffset < 30 && transitionOffset > -30) {
                    this.obstacleX[i] = this.obstacleState[i] << shiftBits;
                } else {
                    if (transitionOffset < 0) {
                        transitionOffset--;
                    } else {
                        transitionOffset++;
                    }
                    this.obstacleX[i] += transitionOffset >> 3;
                }
            }
            
            // Speed climbs by one per tick to the rival's top speed, including after a stop on a
            // tile.
            if (this.obstacleSpeed[i] < this.obstacleMaxSpeed[i]) {
                this.obstacleSpeed[i] += 1;
            }
            
            this.obstaclePos[i] += this.obstacleSpeed[i];
            
            // Passing the end of the track wraps the fixed-point position back by one full track
            // length.
            if (this.obstaclePos[i] >> shiftBits >= this.trackLength) {
                this.obstaclePos[i] -= this.trackLength << shiftBits;
            }
            
            // Random state changes
            if ((random.nextInt() & 31) == 1) {
                // About 1 tick in 32, a rival may switch lanes. A quarter of those calls pull
                // lanes 1 and 3 into lane 2, and the rest push lane 2 out to 1 or 3 at random.
                if ((random.nextInt() & 3) == 1) {
                    if (this.obstacleState[i] == 1) {
                        this.obstacleState[i] = 2;
                    } else if (this.obstacleState[i] == 3) {
                        this.obstacleState[i] = 2;
                    }
                } else if (this.obstacleState[i] == 2) {
                    this.obstacleState[i] = 1 + ((random.nextInt() & 1) << 1);
                }
            }
        }
    }
    
    /**
     * Event hook; does nothing, returns at once unless verbose is set
     */
    public void logEvent(int x, int y) {
        if (!this.verbose) {
            return;
        }
    }
    
    /**
     * Draws UI frame
     * @param graphics Graphics context
     * @param x1 Left coordinate
     * @param y1 Top coordinate
     * @param x2 Right coordinate
     * @param y2 Bottom coordinate
     * @param shadow Draw shadow flag
     */
    public static void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2, boolean shadow) {
        // The shadow is a black fill one pixel wider than the frame, drawn first so it shows only
        // along the right edge.
        if (shadow) {
            graphics.setColor(0);
            graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }
        
        // The outer panel is filled first, then an inner panel inset by 3 pixels on each side,
        // each outlined in white.
        graphics.setColor(8684676);
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
        graphics.setColor(6842472);
        graphics.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        graphics.setColor(16777215);
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
        graphics.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        // White 6x6 squares cap the four corners, starting one pixel outside the frame, and the
        // smaller squares drawn next sit inside them.
        graphics.fillRect(x1 - 1, y1 - 1, 6, 6);
        graphics.fillRect(x2 - 4, y1 - 1, 6, 6);
        graphics.fillRect(x1 - 1, y2 - 4, 6, 6);
        graphics.fillRect(x2 - 4, y2 - 4, 6, 6);
        graphics.setColor(10822940);
        graphics.fillRect(x1, y1, 4, 4);
        graphics.fillRect(x2 - 3, y1, 4, 4);
        graphics.fillRect(x1, y2 - 3, 4, 4);
        graphics.fillRect(x2 - 3, y2 - 3, 4, 4);
    }
    
}
