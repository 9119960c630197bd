/*
 * Renders and advances a pseudo-3D racing track with MIDP graphics. loadLevel reads one level's
 * packed 32-bit words, and buildTrack expands each word into per-segment byte arrays and loads
 * only the images those segments use. update moves trackPosition, an 8.8 fixed-point value whose
 * upper part is the segment, and awards checkpoint points; draw paints the frame. draw first
 * builds nine road rows, near to far, in an offscreen image and records each row's edges and y in
 * the rowPositions arrays, then layers sky, houses, lane items, RaceGame's obstacle cars,
 * barriers, gates, the player car and weather on top. loadLevel must run before update or draw,
 * since the track arrays and sky are created there, and the class both reads RaceGame state and
 * writes back into it (blinkTimer, obstacleOffset).
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackScene {

    private int frameCount = 0;

    private Random random;

    /**
     * Offscreen image, screenWidth by bufferHeight, that draw fills with road rows and then blits
     * to the bottom of the screen.
     */
    private Image buffer = null;

    /**
     * Stores screen and buffer sizes, sizes the tile arrays as 9 curve indices by sceneId tile-set
     * columns, and loads the sprites that do not depend on the level; track data and level images
     * come later from loadLevel.
     */
    public TrackScene(int screenWidth, int screenHeight, int unused1, int sceneId,
            int bufferHeight, int maxRowsA, int maxRowsB, int depthLevels,
            int maxStuff, boolean eventsEnabled, Random random,
            BitmapFont bonusFont, RaceGame game) {

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.halfScreenWidth = screenWidth / 2;
        // House gets 15 slots regardless of the maxStuff argument, matching lane values 1..15 (a
        // 4-bit field, 0 meaning empty) mapped to indices 0..14.
        this.maxStuff = 15;
        this.maxTiles = sceneId;
        // Lane item indices below maxHouses are drawn centred on their row in draw's first pass;
        // the others are bottom-anchored in the second pass.
        this.maxHouses = maxStuff;
        this.random = random;
        this.game = game;
        this.eventsEnabled = eventsEnabled;
        this.depthLevels = depthLevels;
        this.bufferHeight = bufferHeight;

        House = new SpriteSheet[this.maxStuff];

        // The second dimension is the tile-set column, so sceneId bounds which tile sets
        // loadTileSet can fill.
        tile11Left = new Image[maxRows][sceneId];
        tile11Right = new Image[maxRows][sceneId];
        tile9Left = new Image[maxRows][sceneId];
        tile9Right = new Image[maxRows][sceneId];
        tile7Left = new Image[maxRows][sceneId];
        tile7Right = new Image[maxRows][sceneId];
        tile5Left = new Image[maxRows][sceneId];
        tile5Right = new Image[maxRows][sceneId];
        hutong = new SpriteSheet("/gfx/hutong.png", 3, 1, true);
        tunnelLight = new SpriteSheet("/gfx/tunnellight.png", 1, 1, true);
        rain = new SpriteSheet("/gfx/rain.png", 4, 1, true);
        tunnelHalfWidth = tunnelLight.image.getWidth() / 2;
        checkFlag = new SpriteSheet("/gfx/check.png", 1, 3, true);
        cloud = new SpriteSheet("/gfx/cloud.png", 1, 1, true);
        triLeft = new SpriteSheet("/gfx/triL.png", 1, 1, true);
        triRight = new SpriteSheet("/gfx/triR.png", 1, 1, true);
        triW = this.triLeft.imageWidth;
        buffer = Image.createImage(screenWidth, this.bufferHeight);
    }

    /**
     * A speed of 256 moves exactly one segment per call, and the position wraps to zero once the
     * segment index reaches trackLength.
     */
    public void update() {
        // Position advances only while the game is not paused.
        if (!(game.paused)) {
            trackPosition += trackSpeed;
        }

        // Above 256 the speed is clamped and the low 7 bits of the position cleared, snapping it
        // to a half segment, e.g. 0x12C5 becomes 0x1280.
        if (trackSpeed > 256) {
            trackSpeed = 256;
            trackPosition -= trackPosition & 127;
        }

        // The position wraps once the segment reaches trackLength, and the leftover fraction is
        // dropped.
        if (trackPosition >> 8 >= trackLength) {
            trackPosition = 0;
        }

        int segment = trackPosition >> 8;
        if (eventsEnabled) {
            // Even states wait for the lap-start area (segment below 10), odd states for the
            // checkpoint window eventIndex..eventIndex+19. Trace: 0 becomes 1 at the start with no
            // points, 1 becomes 2 with 200 at the checkpoint, and 2 becomes 3 with 100 at the next
            // start, so each later lap earns 300.
            if (((eventState & 1) == 0) && (segment < 10)) {

                if (eventState > 1) {
                    score += 100;
                    game.blinkTimer = 20;
                }
                ++eventState;
            }

            if (((eventState & 1) == 1) && (segment >= eventIndex) && (segment < eventIndex + 20)) {
                score += 200;
                game.blinkTimer = 20;
                ++eventState;
            }
        }
    }

    public void draw(Graphics graphics) {
        Graphics bufferGraphics = buffer.getGraphics();
        bufferGraphics.setClip(0, 0, screenWidth, bufferHeight);
        int currentTileHeight = 0;
        byte baseTileHeight = tileHeights[trackPosition >> 8];

        // The low byte of trackPosition is progress through the segment; scaling by 5/256 gives a
        // 0..4 pixel scroll, e.g. 128 gives 640>>8 = 2, so y starts that far below the buffer
        // bottom and the rows slide down as the segment advances.
        int fractionOffset = ((trackPosition - ((trackPosition >> 8) << 8)) * 5) >> 8;
        int sideOffset = 0;

        int curveOffsetL = 0;
        int curveOffsetR = 0;

        int displacementL = 0;
        int displacementR = 0;
        int rowTop = 0;

        int y = bufferHeight + fractionOffset;

        // The starting edges spread outward by up to 3*4/11 = 1 pixel as the fraction grows;
        // rightStart places the right tile at screenWidth - tileWidth/2 - 1.
        int leftStart = -2 - ((3 * fractionOffset) / 11);
        int rightStart = (2
                + screenWidth
                - tileWidth / 2
                - 3)
                + ((3 * fractionOffset) / 11);
        // The height byte of the segment 8 ahead tilts both start edges in proportion to the
        // fraction, e.g. height 6 and fraction 4 move leftEdge left by 2*2*4/11 = 1; height 4
        // leaves leftEdge unchanged and height 6 leaves rightEdge unchanged.
        int height = tileHeights[(trackPosition >> 8) + 9 - 1];
        int leftEdge = leftStart - (height - 4) * 2 * fractionOffset / 11;
        int rightEdge = rightStart - (height - 6) * 2 * fractionOffset / 11;

        int tileOffset = 0;
        int tileBase = 0;

        // previous barrier row, used to connect barrier lines between rows
        int prevLeftX = 0;
        int prevTopY = 0;
        int prevBaseY = 0;
        int prevRightX = 0;
        int prevHadBarrier = 0;

        int segment = trackPosition >> 8;
        int lightX = 0;
        int lightY = 0;
        int lightFrame = 0;
        int lightStep = 0;
        int row;
        for (row = 0; row < 9; ++row) {
            // For height byte h (1..8), the left tile uses index h and the right h-2, while their
            // offsets use h+1 and h-1, so per row the left edge moves (h-4)*3 and the right
            // (h-6)*3: h=5 gives +3 and -3 (edges converge), h=8 gives +12 and +6, h=2 gives -6
            // and -12.
            height = tileHeights[segment];

            height += 1;
            displacementL = 0;
            // An offset level below 5 also shifts that tile left by 3 per step, e.g. level 3 gives
            // -6.
            if (height < 5) {
                displacementL = -(5 - height) * 3;
            }
            curveOffsetL = (height - 5) * 3;

            height -= 2;
            displacementR = 0;
            if (height < 5) {
                displacementR = -(5 - height) * 3;
            }
            curveOffsetR = (height - 5) * 3;

            height += 1;

            // tileShapes holds -4..3; only 0, 1 and 2 select the 11, 9 and 7 pixel strips, every
            // other value the 5 pixel strip, and the strip height is how far y climbs for this
            // row.
            byte curveSign = tileShapes[segment];
            int newRowHeight = y;
            // rowPositions is the left tile's x, rowPositions2 the right tile's x plus the width
            // of the variant set's tile for index h-2 (its outer edge), rowPositionEighths a
            // quarter of that span, and rowYPositions the row's bottom y in buffer coordinates.
            rowPositions[row] = leftEdge + displacementL;
            rowPositions2[row] = rightEdge + displacementR + tile11Right[height - 2][variant].getWidth();
            rowPositionEighths[row] = (rowPositions2[row] - rowPositions[row]) >> 2;
            rowYPositions[row] = y;
            // The colour byte picks both the tile-set column of the tile arrays and the 6-entry
            // block in colors.
            tileSetIndex = tileColors[segment];

            if (curveSign == 0) {
                y -= 11;
                bufferGraphics.drawImage(tile11Left[height][tileBase + tileSetIndex], leftEdge + displacementL, y, 0);
                bufferGraphics.drawImage(tile11Right[height - 2][tileBase + tileSetIndex], rightEdge + displacementR, y, 0);
                currentTileHeight = 11;
            } else if (curveSign == 1) {
                y -= 9;
                bufferGraphics.drawImage(tile9Left[height][tileBase + tileSetIndex], leftEdge + displacementL, y, 0);
                bufferGraphics.drawImage(tile9Right[height - 2][tileBase + tileSetIndex], rightEdge + displacementR, y, 0);
                currentTileHeight = 9;
            } else if (curveSign == 2) {
                y -= 7;
                bufferGraphics.drawImage(tile7Left[height][tileBase + tileSetIndex], leftEdge + displacementL, y, 0);
                bufferGraphics.drawImage(tile7Right[height - 2][tileBase + tileSetIndex], rightEdge + displacementR, y, 0);
                currentTileHeight = 7;
            } else {
                y -= 5;
                bufferGraphics.drawImage(tile5Left[height][tileBase + tileSetIndex], leftEdge + displacementL, y, 0);
                bufferGraphics.drawImage(tile5Right[height - 2][tileBase + tileSetIndex], rightEdge + displacementR, y, 0);
                currentTileHeight = 5;
            }

            // The index is folded the same way as in loadTileImages, so 29 - 3*lv is the tile's
            // width. edgeX is then the inner edge of the left tile, and rightOuterX is the outer edge of
            // the right tile.
            int lv = height;
            int rv = height - 2;

            if (lv > 4) {
                lv = 8 - lv;
            }

            if (rv > 4) {
                rv = 8 - rv;
            }

            // E.g. a left tile at 10 with h=6 folds to lv=2, width 23, so the road fill starts at
            // 33 and runs to the right tile's x.
            int edgeX = ((leftEdge + displacementL) + 29) - (lv * 3);
            int edgeW = (rightEdge + displacementR) - edgeX;

            int rightOuterX = ((rightEdge + displacementR) + 29) - (rv * 3);

            bufferGraphics.setColor(colors[tileSetIndex * 6], colors[(tileSetIndex * 6) + 1], colors[(tileSetIndex * 6) + 2]);

            // Decor repeats every 30 pixels out to both screen sides using the sprite whose height
            // matches the strip; the left loop steps before drawing, so its first copy lands at
            // leftEdge-30 and its last at or left of x=0.
            int decorX = leftEdge;
            int stripHeight = newRowHeight - y;

            while (decorX > 0) {
                decorX -= 30;
                if (stripHeight == 5) {
                    decor5.drawCurrentFrame(bufferGraphics, decorX, y);
                }
                if (stripHeight == 7) {
                    decor7.drawCurrentFrame(bufferGraphics, decorX, y);
                }
                if (stripHeight == 9) {
                    decor9.drawCurrentFrame(bufferGraphics, decorX, y);
                }
                if (stripHeight == 11) {
                    decor11.drawCurrentFrame(bufferGraphics, decorX, y);
                }
            }
            for (int x = rightOuterX; x < screenWidth; x += 30) {
                if (stripHeight == 5) {
                    decor5.drawCurrentFrame(bufferGraphics, x, y);
                }
                if (stripHeight == 7) {
                    decor7.drawCurrentFrame(bufferGraphics, x, y);
                }
                if (stripHeight == 9) {
                    decor9.drawCurrentFrame(bufferGraphics, x, y);
                }
                if (stripHeight == 11) {
                    decor11.drawCurrentFrame(bufferGraphics, x, y);
                }

            }
            // The full-buffer clip is restored before the fill; entries 3..5 of the block give the
            // road surface colour, filled between the two tiles for the row's height.
            bufferGraphics.setClip(0, 0, screenWidth, bufferHeight);
            bufferGraphics.setColor(colors[(tileSetIndex * 6) + 3], colors[(tileSetIndex * 6) + 4], colors[(tileSetIndex * 6) + 5]);
            bufferGraphics.fillRect(edgeX, y, edgeW, newRowHeight - y);
            // Edges step toward the next, farther row by this row's curve offsets.
            leftEdge += curveOffsetL;
            rightEdge += curveOffsetR;
            ++segment;
        }

        // With row now 9, slot 9 records the top of the farthest row using the last displacements,
        // so the ten slots hold nine row bottoms plus one top.
        rowYPositions[row] = y;
        rowPositions[row] = leftEdge + displacementL;
        rowPositions2[row] = rightEdge + displacementR + tile11Right[height - 2][variant].getWidth();
        // farCenterOffset is how far the next row's centre lies from the screen centre, plus 9;
        // e.g. edges 20 and 140 on a 176 wide screen give 80-88+9 = 1. It drives the house
        // parallax and the hutong placement.
        int farCenterOffset = ((leftEdge + curveOffsetL + (rightEdge + curveOffsetR)) / 2) - (screenWidth >> 1) + 14 - 5;
        // rowYPositions[9] plus the last strip height is row 8's bottom; subtracting
        // fractionOffset and adding the buffer's screen offset gives screenHeight minus the
        // heights of rows 0..7, so the horizon does not move within a segment.
        int horizonY = (screenHeight - bufferHeight) + rowYPositions[9] - fractionOffset + currentTileHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(buffer, 0, (screenHeight - bufferHeight), 0);
        int baseSegment = trackPosition >> 8;

        for (int rowIndex = 9; rowIndex >= 0; --rowIndex) {
            // First pass, far to near; the frame picks a depth-scaled image, highest for near
            // rows: with depthLevels 3, row 9 gives 2-(24/9) = 0, and rows 0 and 1 give 2 because
            // -3/9 truncates to 0.
            int frame = depthLevels - 1 - (((rowIndex - 1) * depthLevels) / 9);

            // Five lane positions sit at the left edge plus 0..4 quarters of the span, so lanes 0
            // and 4 lie on the road edges up to rounding.
            int laneX = rowPositions[rowIndex];
            int rowLaneWidth = (rowPositions2[rowIndex] - rowPositions[rowIndex]) / 4;
            for (int lane = 0; lane < 5; ++lane) {
                // Lane values 1..15 become indices 0..14, and 0 becomes -1 and is skipped; reading
                // 9 segments ahead relies on buildTrack's 18 wrap-around segments past the lap
                // end.
                int stuffIndex = laneObjects[lane][baseSegment + rowIndex] - 1;
                if ((stuffIndex < maxHouses) && (stuffIndex >= 0)) {
                    House[stuffIndex].drawFrame(graphics, laneX - (House[stuffIndex].frameWidth >> 1), (screenHeight - bufferHeight) + rowYPositions[rowIndex] - (House[stuffIndex].imageHeight >> 1), frame);
                }
                laneX += rowLaneWidth;
            }
        }

        if (sky != null) {
            // Sky tiles stack upward from 5 pixels above the horizon in two columns; e.g. horizonY
            // 65 and frame height 20 give 60/20+1 = 4 rows at y 40, 20, 0 and -20.
            int skyRows = ((horizonY - 5) / sky.frameHeight) + 1;
            for (int skyRow = 1; skyRow <= skyRows; ++skyRow) {
                sky.drawCurrentFrame(graphics, 0, (horizonY - (sky.frameHeight * skyRow)) - 5);
                sky.drawCurrentFrame(graphics, sky.frameWidth, (horizonY - (sky.frameHeight * skyRow)) - 5);
            }

        }

        // Houses and the cloud are clipped to the area above the horizon.
        graphics.setClip(0, 0, screenWidth, horizonY);

        if (!(game.paused)) {
            // Houses drift against the bend in proportion to speed: farCenterOffset 8 at speed 256
            // moves them 2048>>10 = 2 pixels left per frame, and the checks below keep the offset
            // within 0..imageWidth so the strip tiles without gaps.
            housesOffset -= (farCenterOffset * (trackSpeed)) >> 10;
        }

        if (housesOffset < 0) {
            housesOffset += house.imageWidth;
        }

        if (housesOffset > house.imageWidth) {
            housesOffset -= house.imageWidth;
        }

        for (int houseX = housesOffset - house.imageWidth; houseX < screenWidth; houseX += house.imageWidth) {
            house.drawCurrentFrame(graphics, houseX, horizonY - house.imageHeight);
        }

        // The cloud is drawn at the value before the increment, moving one pixel per frame, and
        // restarts at -62 past the right edge; it is hidden when game.level % 3 == 2 or while
        // loading is set.
        if (((game.level % 3 != 2) && (!(loading)))) {
            cloud.drawCurrentFrame(graphics, cloudOffX++, horizonY / 3);
        }

        if (cloudOffX > screenWidth) {
            cloudOffX = -62;
        }

        int farSegment = (trackPosition >> 8) + 9 + 1;
        int obstacleTop = 0;
        int obstacleBottom = 0;
        int laneWidth = 0;
        int nearSegment = trackPosition >> 8;
        int nearBarrier = 0;
        // Second pass runs far to near so nearer things overdraw farther ones and the prev* values
        // come from the row just beyond. The divisor 9/depthLevels makes depthLevels 1..9 a
        // precondition; with 3, depth 8 gives frame 0 and depths 0..2 give 2.
        for (int depth = 8; depth >= 0; --depth) {
            int frame = depthLevels - 1 - (depth / (9 / depthLevels));
            int laneX = rowPositions[depth];
            laneWidth = (rowPositions2[depth] - rowPositions[depth]) / 4;

            // The nearest row's left edge and lane step are stored in public fields.
            if (depth == 0) {
                firstRowLeft = laneX;
                firstRowStep = laneWidth;
            }

            for (int lane = 0; lane < 5; ++lane) {
                int stuffIndex = laneObjects[lane][nearSegment + depth] - 1;
                if (stuffIndex >= maxHouses) {
                    House[stuffIndex].drawFrame(graphics, laneX - (House[stuffIndex].frameWidth >> 1), (screenHeight - bufferHeight) + rowYPositions[depth] - House[stuffIndex].imageHeight, frame);
                }

                // An obstacle shows here when its segment matches this row modulo trackLength and
                // its lane matches; its fraction moves y toward the next boundary, e.g. boundaries
                // 120 and 109 with fraction 128 give 120 + (-1408>>8) = 114, before adding the
                // buffer's offset.
                for (int obstacle = 0; obstacle < game.obstacleCount; ++obstacle) {
                    if (((game.obstaclePos[obstacle] >> 8) == ((nearSegment + depth) % trackLength)) && ((game.obstacleX[obstacle] >> 8) == lane)) {
                        int obstacleFrame = 0;
                        int obstY = (screenHeight - bufferHeight) + rowYPositions[depth] + (((rowYPositions[depth + 1] - rowYPositions[depth]) * (game.obstaclePos[obstacle] & 255)) >> 8);
                        // Obstacles less than 4px below the horizon are skipped, and their
                        // obstacleOffset keeps its previous value.
                        if (obstY >= (horizonY + 4)) {
                            int drawY = obstY - game.carSprites[0].imageHeight;
                            // obstacleX's low byte places the car within the lane, and the centre
                            // x is written into the game's obstacleOffset; carSprites[0]'s size
                            // positions every obstacle type.
                            game.obstacleOffset[obstacle] = laneX + ((laneWidth * (game.obstacleX[obstacle] & 255)) >> 8);
                            game.carSprites[game.obstacleType[obstacle]].drawFrame(graphics, game.obstacleOffset[obstacle] - (game.carSprites[0].frameWidth >> 1), drawY, frame);
                        }
                    }
                }
                laneX += laneWidth;
            }

            // A barrier at the nearest row sets nearBarrier, which skips the weather. Its height
            // shrinks with distance: screenHeight 208, horizonY 60 and a row 40 pixels above the
            // buffer bottom give 40*208/159 = 52, so 156.
            if (tileBarriers[nearSegment + depth] != 0) {
                if (depth == 0) {
                    nearBarrier = 1;
                }

                graphics.setColor(127, 127, 127);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rowOffset = -bufferHeight + rowYPositions[depth];
                int lineWidth = trianglesize + (trianglesize * rowOffset / (screenHeight - horizonY));

                int barrierHeight = screenHeight - ((-rowOffset * (screenHeight)) / (screenHeight - horizonY + 11));
                int barrierStep = 30;
                // If the farther row also had a barrier, the top corners are joined in white and a
                // triangle fills any outward step of the edge; otherwise this row starts a run and
                // gets a black top bar and two posts.
                if (prevHadBarrier != 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(rowPositions[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight, prevLeftX, prevTopY);
                    graphics.drawLine(rowPositions2[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight, prevRightX, prevTopY);
                    if (prevLeftX > rowPositions[depth]) {
                        triLeft.drawCurrentFrame(graphics, rowPositions[depth], prevBaseY);
                    }

                    if (prevRightX < rowPositions2[depth]) {
                        triRight.drawCurrentFrame(graphics, rowPositions2[depth] - 6, prevBaseY);
                    }

                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(rowPositions[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight, rowPositions2[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight);
                    graphics.drawLine(rowPositions[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight, rowPositions[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - 1);
                    graphics.drawLine(rowPositions2[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight, rowPositions2[depth], (screenHeight - bufferHeight) + rowYPositions[depth] - 1);
                }

                // Kept for the next, nearer row; prevBaseY equals the row line.
                prevLeftX = rowPositions[depth];
                prevRightX = rowPositions2[depth];
                prevTopY = (screenHeight - bufferHeight) + rowYPositions[depth] - barrierHeight;
                prevBaseY = prevTopY + barrierHeight;
                prevHadBarrier = 1;
            } else {
                prevHadBarrier = 0;
            }

            // checkpointSeen turns true once any visible row reaches eventIndex, up to 8 segments
            // before the player does.
            if (((nearSegment + depth) % trackLength) == eventIndex) {
                checkpointSeen = true;
            }

            // A gate is drawn at the lap start (segment 0 mod trackLength) and, when events are on, at
            // eventIndex. Its height is (9-depth)*18, so it is 162px at row 0.
            if ((((nearSegment + depth) % trackLength) == 0) || ((eventsEnabled) && (((nearSegment + depth) % trackLength) == eventIndex))) {

                // Without events, the lap-start gate at row 0 closes a lap if the checkpoint was
                // seen: topScore keeps the lowest non-zero score, e.g. 350, 300 then 400 leave
                // 300, and score restarts. Clearing checkpointSeen makes this run once, though the
                // gate stays at row 0 for several frames.
                if (((!(eventsEnabled)) && (depth == 0))) {
                    if ((checkpointSeen && ((topScore > score) || (topScore == 0)))) {
                        topScore = score;
                    }

                    if (checkpointSeen) {
                        score = 0;
                    }
                    checkpointSeen = false;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                int gateHeight = (9 - depth) * 18;
                int[] gate = new int[4];
                gate[0] = rowPositions[depth];
                gate[1] = rowPositions2[depth];
                gate[2] = (screenHeight - bufferHeight) + rowYPositions[depth] - gateHeight;
                gate[3] = (screenHeight - bufferHeight) + rowYPositions[depth];

                // The gate frame is three one-pixel outlines in different greys, with the check
                // flag centred on the top bar using the depth frame.
                graphics.setColor(115, 115, 115);
                graphics.drawLine(gate[0], gate[2], gate[0], gate[3]);
                graphics.drawLine(gate[1], gate[2], gate[1], gate[3]);
                graphics.drawLine(gate[0], gate[2], gate[1], gate[2]);

                graphics.setColor(64, 64, 64);
                graphics.drawLine(gate[0] - 1, gate[2] - 1, gate[0] - 1, gate[3]);
                graphics.drawLine(gate[1] - 1, gate[2] + 1, gate[1] - 1, gate[3]);
                graphics.drawLine(gate[0], gate[2] - 1, gate[1], gate[2] - 1);

                graphics.setColor(145, 145, 145);
                graphics.drawLine(gate[0] + 1, gate[2] + 1, gate[0] + 1, gate[3]);
                graphics.drawLine(gate[1] + 1, gate[2], gate[1] + 1, gate[3]);
                graphics.drawLine(gate[0] + 1, gate[2] + 1, gate[1] - 1, gate[2] + 1);

                checkFlag.drawFrame(graphics, (gate[0] + gate[1] - checkFlag.frameWidth) >> 1, gate[2] - (checkFlag.frameHeight >> 1), frame);
            }
        }

        // Obstacles one segment behind the player use the nearest row: y rises from screenHeight
        // by carSprites[0]'s height times the fraction, x takes only the whole lane number, and
        // laneWidth is the depth-0 value left by the loop.
        for (int obstacle = 0; obstacle < game.obstacleCount; ++obstacle) {
            if ((game.obstaclePos[obstacle] >> 8) == ((trackPosition >> 8) - 1)) {
                int obstY = screenHeight - ((game.carSprites[0].imageHeight * (game.obstaclePos[obstacle] & 255)) >> 8);
                game.obstacleOffset[obstacle] = rowPositions[0] + ((laneWidth * (game.obstacleX[obstacle] >> 8)));
                game.carSprites[game.obstacleType[obstacle]].drawFrame(graphics, game.obstacleOffset[obstacle] - (game.carSprites[0].frameWidth >> 1), obstY, depthLevels - 1);
            }
        }
        // segment now equals trackPosition>>8 plus 9, so segment % 3 steps the hutong frame once
        // per segment.
        hutong.drawRepeated(graphics, farCenterOffset - 100, y - 26, segment % 3);
        hutong.drawFrame(graphics, farCenterOffset + 140, y - 26, segment % 3);

        game.paintEffects(graphics);
        // scrollX and steerPosition are 8.8 values; their integer parts give the car's centre x
        // and frame, and it sits 2 pixels plus shakeOffset above the bottom.
        game.carSprite.drawFrame(graphics, (game.scrollX >> 8) - (game.carSprite.frameWidth >> 1), screenHeight - game.carSprite.imageHeight - 2 - game.shakeOffset, game.steerPosition >> 8);

        // Bit 0 of the current segment's weather is rain and bit 1 snow; under a barrier at row 0
        // the block is skipped, so levels neither rise nor fall.
        weather = tileWeather[trackPosition >> 8];
        if (nearBarrier == 0) {
            // Rain ramps by 15 per frame up to rainLevelMax while bit 0 is set and by 15 back down
            // afterwards, so the default 180 is reached and left in 12 frames.
            if (((weather & 1) == 1) || (rainLevel > 0)) {
                if ((rainLevel < rainLevelMax) && ((weather & 1) == 1)) {
                    rainLevel += 15;
                }

                if ((((weather & 1) != 1) && (rainLevel > 0))) {
                    rainLevel -= 15;
                }

                // Thirty drop slots: a busy slot shows rain frames 0..3 and frees after the
                // fourth; a free slot respawns at random with probability rainLevel/256, since
                // Math.abs of nextInt() % n lies in 0..n-1. Then rainLevel>>3 streaks are drawn,
                // 22 at 180.
                for (int drop = 0; drop < 30; ++drop) {
                    if (rainFrameStuff[drop] != 0) {
                        rain.drawFrame(graphics, rainX[drop], rainY[drop], rainFrameStuff[drop] - 1);
                        if (++rainFrameStuff[drop] == 5) {
                            rainFrameStuff[drop] = 0;
                        }

                    } else if ((random.nextInt() & 255) < rainLevel) {
                        rainX[drop] = Math.abs(random.nextInt() % screenWidth);
                        rainY[drop] = Math.abs(random.nextInt() % screenHeight);
                        rainFrameStuff[drop] = 1;
                    }

                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(155, 184, 202);
                for (int streak = 0; streak < (rainLevel >> 3); ++streak) {
                    int streakX = (Math.abs(random.nextInt() % screenWidth));
                    int streakY = (Math.abs(random.nextInt() % screenHeight));
                    graphics.drawLine(streakX, streakY, streakX + 10, streakY + 12);
                }
            }

            if (((weather & 2) == 2) || (snowLevel > 0)) {
                // Snow rises by 6 but falls by 8, so from 180 it reaches 4 and then -4 and stops;
                // a negative level spawns nothing, and the next rise starts from -4.
                if ((snowLevel < snowLevelMax) && ((weather & 2) == 2)) {
                    snowLevel += 6;
                }

                if ((((weather & 2) != 2) && (snowLevel > 0))) {
                    snowLevel -= 8;
                }

                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Fifty flakes: each grows from 0 to 3 pixels square, falls a pixel per frame and
                // frees after 7 frames; snowLevel/6 extra 2x2 specks, 30 at 180, are scattered
                // each frame.
                for (int flake = 0; flake < 50; ++flake) {
                    if (snowFrameStuff[flake] != 0) {
                        graphics.fillRect(snowX[flake], snowY[flake], snowFrameStuff[flake] >> 1, snowFrameStuff[flake] >> 1);
                        ++snowY[flake];

                        if (++snowFrameStuff[flake] == 8) {
                            snowFrameStuff[flake] = 0;
                        }
                    } else {
                        if ((random.nextInt() & 255) < snowLevel) {
                            snowX[flake] = Math.abs(random.nextInt() % screenWidth);
                            snowY[flake] = Math.abs(random.nextInt() % screenHeight);
                            snowFrameStuff[flake] = 1;
                        }
                    }

                }

                for (int flake = 0; flake < (snowLevel / 6); ++flake) {
                    graphics.fillRect(Math.abs(random.nextInt() % screenWidth), Math.abs(random.nextInt() % screenHeight), 2, 2);
                }
            }
        }
        ++frameCount;
    }

    /**
     * Drops the decor sheets and every tile image in all maxTiles columns so their memory can be
     * reclaimed before new images load.
     */
    private void unloadTiles() {
        decor5 = null;
        decor7 = null;
        decor9 = null;
        decor11 = null;

        for (int tileSet = 0; tileSet < maxTiles; ++tileSet) {
            for (int row = 0; row < 9; ++row) {
                tile11Left[row][tileSet] = null;
                tile11Right[row][tileSet] = null;
                tile9Left[row][tileSet] = null;
                tile9Right[row][tileSet] = null;
                tile7Left[row][tileSet] = null;
                tile7Right[row][tileSet] = null;
                tile5Left[row][tileSet] = null;
                tile5Right[row][tileSet] = null;
            }
            System.gc();
        }
    }

    /**
     * Loads tile set i: four decor sheets by strip height and left and right slices into column i
     * of the eight tile arrays. variant becomes i, and draw sizes rows from that set's right
     * tiles, so the last set loaded decides.
     */
    public void loadTileSet(int i) {
        String decorPath5 = "/gfx/g5_" + i + ".png";
        decor5 = new SpriteSheet("" + decorPath5, 1, 1, true);
        String decorPath7 = "/gfx/g7_" + i + ".png";
        decor7 = new SpriteSheet("" + decorPath7, 1, 1, true);
        String decorPath9 = "/gfx/g9_" + i + ".png";
        decor9 = new SpriteSheet("" + decorPath9, 1, 1, true);
        String decorPath11 = "/gfx/g11_" + i + ".png";
        decor11 = new SpriteSheet("" + decorPath11, 1, 1, true);
        variant = i;
        loadTileImages(11, false, i, tile11Left);
        loadTileImages(11, true, i, tile11Right);
        loadTileImages(9, false, i, tile9Left);
        loadTileImages(9, true, i, tile9Right);
        loadTileImages(7, false, i, tile7Left);
        loadTileImages(7, true, i, tile7Right);
        loadTileImages(5, false, i, tile5Left);
        loadTileImages(5, true, i, tile5Right);
        System.gc();
    }

    /**
     * Cuts the left ("gr") or right ("rg") strip image into 9 slices i pixels tall, copying slice
     * r by drawing the source r*i pixels up into an image of width 29, 26, 23, 20, 17, 20, 23, 26,
     * 29. A failed load is only printed, leaving side_img null for drawImage, which MIDP rejects
     * with NullPointerException.
     */
    public void loadTileImages(int i, boolean bool, int tileSet, Image arr[][]) {
        String side_str1 = "/gfx/gr";

        if (bool) {
            side_str1 = "/gfx/rg";
        }

        String side_str2 = side_str1 + i + "_" + tileSet + ".png";
        Image side_img = null;
        try {
            side_img = Image.createImage(side_str2);
        } catch (Exception exc) {
            System.out.println("Image:  Load Error: " + side_str2);
        }

        for (int row = 0; row < 9; ++row) {
            int w = row;

            if (w > 4) {
                w = 8 - w;
            }
            arr[row][tileSet] = Image.createImage(29 - 3 * w, i);
            arr[row][tileSet].getGraphics().drawImage(side_img, 0, -row * i, 0);
        }
        side_img = null;
        System.gc();
    }

    /**
     * Releases the old track arrays and collects before allocating, so old and new arrays need not
     * be held at once.
     */
    private void allocateTrackArrays(int length) {
        tileBarriers = null;
        tileHeights = null;
        tileShapes = null;
        laneObjects = null;
        tileWeather = null;
        tileColors = null;
        System.gc();

        tileBarriers = new byte[length];
        tileHeights = new byte[length];
        tileShapes = new byte[length];
        laneObjects = new byte[5][length];
        tileWeather = new byte[length];
        tileColors = new byte[length];
    }

    /**
     * Each source word expands to side_res segments. Lane items are set only on the first segment
     * of each group and stay 0 on the others. 18 extra segments wrap back to the start of trackWords,
     * giving draw its look-ahead.
     */
    public void buildTrack(int side_res) {

        // Old tile images, item sheets and the house strip are released before new ones are chosen
        // from assetMask.
        unloadTiles();
        for (int stuff = 0; stuff < maxStuff; ++stuff) {
            House[stuff] = null;
        }
        house = null;
        System.gc();

        assetMask = 0;
        // E.g. trackLength 120 and side_res 2 give end 240, and segments 240..257 reread words
        // 0..8. trackLength must still be the word count here, so each call needs a fresh
        // loadLevel, since the end of this method multiplies it.
        int end = trackLength * side_res;
        allocateTrackArrays(end + 18);
        int trackSegment = 0;
        int trackData = 0;

        for (int i = 0; i < (end + 18); ++i) {
            // Word layout: bits 0-1 weather, bit 2 barrier, bits 3-5 height stored +1 (1..8), bits
            // 6-8 shape stored -4 (-4..3), bits 9-28 five 4-bit lane items, bits 29-30 tile
            // colour.
            tileBarriers[trackSegment] = (byte) ((trackWords[trackData] >> 2) & 1);
            tileHeights[trackSegment] = (byte) (((trackWords[trackData] >> 3) & 7) + 1);
            tileShapes[trackSegment] = (byte) (((trackWords[trackData] >> 6) & 7) - 4);
            tileWeather[trackSegment] = (byte) (trackWords[trackData] & 3);
            if (i % side_res == 0) {
                laneObjects[0][trackSegment] = (byte) ((trackWords[trackData] >> 9) & 15);
                laneObjects[1][trackSegment] = (byte) ((trackWords[trackData] >> 13) & 15);
                laneObjects[2][trackSegment] = (byte) ((trackWords[trackData] >> 17) & 15);
                laneObjects[3][trackSegment] = (byte) ((trackWords[trackData] >> 21) & 15);
                laneObjects[4][trackSegment] = (byte) ((trackWords[trackData] >> 25) & 15);
                // assetMask records what must be loaded: bits 0.. hold tile sets and bit v+8 holds
                // lane value v. Item index k is therefore tested at bit k+9, and the empty value 0
                // lands on bit 8, which is never read.
                assetMask |= (1 << (laneObjects[0][trackSegment] + 8));
                assetMask |= (1 << (laneObjects[1][trackSegment] + 8));
                assetMask |= (1 << (laneObjects[2][trackSegment] + 8));
                assetMask |= (1 << (laneObjects[3][trackSegment] + 8));
                assetMask |= (1 << (laneObjects[4][trackSegment] + 8));
            }

            tileColors[trackSegment] = (byte) ((trackWords[trackData] >> 29) & 3);
            assetMask |= (1 << tileColors[trackSegment]);
            // The word index advances after every side_res segments and wraps to 0 at trackLength,
            // which feeds the extra segments.
            if (i % side_res == (side_res - 1)) {
                ++trackData;
            }
            ++trackSegment;
            if ((trackData % trackLength) == 0) {
                trackData = 0;
            }
        }

        for (int stuffIndex = 0; stuffIndex < maxStuff; ++stuffIndex) {
            // Item k loads as stuff(k+1).png with depthLevels frames only when bit k+9 is set.
            if ((assetMask & (1 << (9 + stuffIndex))) > 0) {
                String stuffPath = "/gfx/stuff" + (stuffIndex + 1) + ".png";
                House[stuffIndex] = new SpriteSheet("" + stuffPath, depthLevels, 1, true);
            }
        }

        house = null;
        System.gc();
        // Each tile set whose bit is set is loaded; tileWidth comes from row 0's left tile, 29
        // wide, and the house strip from set 0, 1 or 2, the highest loaded one winning.
        for (int tileSet = 0; tileSet < 7; ++tileSet) {
            if ((assetMask & (1 << tileSet)) > 0) {
                loadTileSet(tileSet);
                tileWidth = tile11Left[0][tileSet].getWidth();
                if (tileSet == 0) {
                    house = new SpriteSheet("/gfx/house1.png", 1, 1, true);
                }
                if (tileSet == 1) {
                    house = new SpriteSheet("/gfx/house2.png", 1, 1, true);
                }
                if (tileSet == 2) {
                    house = new SpriteSheet("/gfx/house3.png", 1, 1, true);
                }
            }
        }
        // From here on, trackLength counts expanded segments, so the wrap in update and the modulo in
        // draw use the expanded length.
        trackLength *= side_res;
        // eventIndex, the checkpoint segment, sits one third of the way round the expanded track.
        eventIndex = trackLength / 3;
    }

    public int toUnsigned(byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Loads level i, counted from 1, with game.running cleared meanwhile: resets weather, score
     * (400 with events, else 0), event state and position, reads the record, expands it with
     * buildTrack(2) and picks the sky by i % 3.
     */
    public void loadLevel(int i) {
        game.running = false;
        rainLevel = 0;
        snowLevel = 0;
        if (eventsEnabled) {
            score = 400;
        } else {
            score = 0;
        }

        eventState = 0;
        trackPosition = 0;
        trackWords = null;
        System.gc();
        byte[] bytes = new byte[80];
        InputStream is = this.getClass().getResourceAsStream("/level/trackclu.clu");
        int trackDataPtr = 0;
        int totalRead = 0;
        try {
            // each level record is 482 bytes: a 2-byte length followed by packed segment words
            is.skip((482 * (i - 1)));
            is.read(bytes, 0, 2);

            // The length and each word are little-endian: bytes b0..b3 give b0 | b1<<8 | b2<<16 |
            // b3<<24.
            trackLength = toUnsigned(bytes[0]) + (toUnsigned(bytes[1]) << 8);
            trackWords = new int[trackLength];
            // Six 80-byte reads cover the 480 word bytes, 20 words each; every word read is
            // stored, so trackLength is expected to be at least that count, and words beyond those
            // read stay 0.
            for (int block = 0; block < 6; ++block) {
                int bytesRead = is.read(bytes, 0, 80);
                totalRead += bytesRead;
                int offset = 0;
                while (bytesRead > 3) {
                    trackWords[trackDataPtr++] = (toUnsigned(bytes[offset + 3]) << 24) | (toUnsigned(bytes[offset + 2]) << 16) | (toUnsigned(bytes[offset + 1]) << 8) | toUnsigned(bytes[offset]);
                    offset += 4;
                    bytesRead -= 4;
                }

            }
        } catch (Exception e) {
            // Errors are only printed; the track is still built from whatever words were stored.
            System.out.println("ERROR: chargement Level " + i);
            System.out.println("Exception:" + e);
        } finally {
            try { is.close(); } catch (Exception e) { }
        }

        bytes = null;
        System.gc();
        buildTrack(2);
        // loading is set while the sky loads, which hides the cloud in draw.
        loading = true;
        sky = null;
        System.gc();
        if (i % 3 == 2) {
            sky = new SpriteSheet("/gfx/sky_02.png", 1, 1, true);
        } else {
            sky = new SpriteSheet("/gfx/sky.png", 1, 1, true);
        }
        loading = false;
        game.running = true;
    }

    // Vars :

    public int score = 0;
    /**
     * Lowest non-zero lap score in non-event mode; 0 means none yet.
     */
    public int topScore = 0;
    private boolean checkpointSeen = false;
    /**
     * Parity selects which target update waits for: lap start when even, checkpoint when odd.
     */
    public int eventState = 0;
    public boolean eventsEnabled;

    public boolean loading = false;
    public int weather = 0;

    /**
     * Static, so all instances share the sizes of the last one constructed.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int halfScreenWidth;

    private int bufferHeight;
    /**
     * First dimension of every tile array: one slice per curve index 0..8.
     */
    private static int maxRows = 9;
    private static int rowCount = 10;

    private Image[][] tile11Left;
    private Image[][] tile11Right;
    private Image[][] tile9Left;
    private Image[][] tile9Right;
    private Image[][] tile7Left;
    private Image[][] tile7Right;
    private Image[][] tile5Left;
    private Image[][] tile5Right;

    public SpriteSheet decor5;
    public SpriteSheet decor7;
    public SpriteSheet decor9;
    public SpriteSheet decor11;

    private SpriteSheet hutong;
    private SpriteSheet[] House;

    private SpriteSheet sky = null;
    private SpriteSheet house;
    private int housesOffset = 0;
    private int _x = 0;

    private SpriteSheet tunnelLight;
    private int tunnelHalfWidth = 0;
    private SpriteSheet checkFlag;
    private int eventIndex;

    private int tileWidth;

    private SpriteSheet triLeft;
    private SpriteSheet triRight;
    private int triW;

    private static int maxStuff;
    private static int maxTiles;
    private static int maxHouses;

    /**
     * Static, shared by all instances and replaced by each constructor call.
     */
    private static RaceGame game;
    private int depthLevels;

    /**
     * 8.8 fixed point: bits above 8 are the segment, the low byte progress through it.
     */
    public int trackPosition = 0;
    public int trackSpeed = 0;

    public int firstRowLeft;
    public int firstRowStep;

    public int tileSetIndex;
    public int cloudOffX = 0;

    /**
     * Three 6-entry blocks, one per colour index: entries 0..2 are set before the decor strips and
     * entries 3..5 fill the road surface.
     */
    private static int[] colors = {85, 238, 68, 68, 68, 68, 255, 255, 255, 68, 68, 68, 255, 221, 17, 68, 68, 68};

    /**
     * Ten slots, written by draw each frame: nine row bottoms plus the top of the farthest row.
     */
    public int[] rowPositions = new int[10];
    public int[] rowPositions2 = new int[10];
    public int[] rowPositionEighths = new int[10];
    public int[] rowYPositions = new int[10];

    ////////////////////
    // rain/snow ///////
    private int rainLevel = 0;
    public int rainLevelMax = 180;

    private SpriteSheet rain;
    private SpriteSheet cloud;

    public int[] rainX = new int[30];
    public int[] rainY = new int[30];
    /**
     * 0 marks a free slot; 1..4 is the frame to show plus one.
     */
    public int[] rainFrameStuff = new int[30];

    private int snowLevel = 0;
    public int snowLevelMax = 180;

    public int[] snowX = new int[50];
    public int[] snowY = new int[50];
    /**
     * 0 marks a free slot; 1..7 is the flake's age, whose half is its size.
     */
    public int[] snowFrameStuff = new int[50];

    public int variant;
    /**
     * Word count after loadLevel, expanded segment count after buildTrack.
     */
    public int trackLength;
    public int[] trackWords = null;
    public byte[] tileBarriers;
    public byte[] tileHeights;
    public byte[] tileShapes;
    public byte[][] laneObjects;
    public byte[] tileWeather = null;
    public byte[] tileColors;
    public int assetMask;
    private static int trianglesize = 30;
}
