import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static Thread gameThread;
    public static int keyCode;
    public static PoolGame board;
    public static boolean dirty;
    public static Random random;
    private static int[] sinTable;
    public static int layout;
    public static int gameMode;
    private static int offsetX;
    private static int offsetY;
    public static int difficulty;
    private static int levelReady;
    private static int currentScore;
    public static int[] stats;
    private static int offsetXY[] = new int[]{0, 0};
    private static int aimOffset;
    private static int angleAcc;
    private static int bounceCount;
    private static int endY;
    private static int foulCount;
    private static int flashTimer;
    private static char[] charBuffer;
    private static int heading;
    private static int pendingAction;
    private static short[] aiBuffer;
    private static int deltaSeqX[] = new int[]{0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 1};
    private static int animFrames[] = new int[]{4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
    private static int aiStepA;
    private static int aiStepB;
    private static int animState;
    private static int bulletY;
    private static boolean autoPlay;
    private static int frameTicks;
    private static int bestCount;
    private static int bestScore;
    private static boolean aimReady;
    private static boolean boardLocked;
    private static int cueState;
    private static int[][] ballPositions;
    private static int frameIndex;
    private static short[][] frameData;
    private static int[] pieceCoords;
    private static int bestScore2;
    private static int bestDist;
    private static int bestFlag;
    private static int bestAngle;
    private static int bestIndex;
    private static int bestShotPocket;
    private static int bestShotX;
    private static int bestShotY;
    private static int breakSide;
    private static int[] challengeData;
    private static int[][] directionTable = new int[][]{{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0},
            {254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
    private static int[][] animTable = new int[][]{{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3},
            {0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
    private static int dirtyFlags;
    private static int[] pathPoints;
    private static int demoIndex;

    /**
     * Draws a stepped triangle: each 1-pixel column is 2 shorter and 1 lower than the last,
     * stepping dx sideways. h = 5 gives columns of 5, 3 and 1, and h <= 0 draws nothing.
     */
    private static void drawSlantedBarsV(Graphics graphics, int x, int y, int h, int dx) {
        while (h > 0) {
            graphics.fillRect(x, y, 1, h);
            x += dx;
            ++y;
            h -= 2;
        }
    }

    /**
     * Each 1-pixel row is 2 narrower and 1 further right than the last, stepping dy vertically.
     */
    private static void drawSlantedBarsH(Graphics graphics, int x, int y, int w, int dy) {
        while (w > 0) {
            graphics.fillRect(x, y, w, 1);
            y += dy;
            ++x;
            w -= 2;
        }
    }

    /**
     * stats must hold at least 12 entries; any beyond are left untouched.
     */
    private static void clearScores() {
        int n = 0;
        while (n < 12) {
            GameCanvas.stats[n] = 0;
            ++n;
        }
    }

    private static void resetLevel() {
        int[] orgIDSet = new int[]{0, 0, 0, 0, 0, 0, 0};
        // ballPositions needs 16 rows of at least 27 ints. Row 0 is the cue ball, and column 21 is
        // 1 for a ball on the table.
        int i = 0;
        while (i < 16) {
            int j = 0;
            while (j < 27) {
                GameCanvas.ballPositions[i][j] = 0;
                ++j;
            }
            ++i;
        }
        if (GameCanvas.layout == 1) {
            // challengeData[difficulty] is an index into challengeData itself. At that index a
            // count is followed by that many x, y, kind triples, with x stored plus 100 and y plus
            // 200. Shifts bind looser than minus, so a stored x of 130 becomes (130 - 100) << 16 =
            // 1966080.
            int dataPtr = GameCanvas.challengeData[GameCanvas.difficulty];
            int count = GameCanvas.challengeData[dataPtr];
            ++dataPtr;
            i = 0;
            while (i < count) {
                GameCanvas.ballPositions[i][0] = GameCanvas.challengeData[dataPtr + 0] - 100 << 16;
                GameCanvas.ballPositions[i][1] = GameCanvas.challengeData[dataPtr + 1] - 200 << 16;
                // Kinds 0 to 3 set column 25 to 3, 1, 0, 8; other kinds leave it 0 from the
                // clearing above. Column 17 gets the kind itself for kinds 0 and 1, and 254 + kind
                // - 2 from kind 2 up.
                if (GameCanvas.challengeData[dataPtr + 2] >= 2) {
                    GameCanvas.ballPositions[i][17] = 254 + (GameCanvas.challengeData[dataPtr + 2] - 2);
                } else {
                    GameCanvas.ballPositions[i][17] = GameCanvas.challengeData[dataPtr + 2];
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 0) {
                    GameCanvas.ballPositions[i][25] = 3;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 1) {
                    GameCanvas.ballPositions[i][25] = 1;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 2) {
                    GameCanvas.ballPositions[i][25] = 0;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 3) {
                    GameCanvas.ballPositions[i][25] = 8;
                }
                GameCanvas.ballPositions[i][21] = 1;
                dataPtr += 3;
                ++i;
            }
            GameCanvas.offsetXY[0] = deltaSeqX[difficulty];
            GameCanvas.offsetXY[1] = -1;
            // Builds "  /" followed by animFrames[difficulty] as ASCII digits, space-padded: 12
            // gives "  /12" and 5 gives "  /5 ". Values must stay below 100.
            GameCanvas.charBuffer[0] = 32;
            GameCanvas.charBuffer[1] = 32;
            GameCanvas.charBuffer[2] = 47;
            if (GameCanvas.animFrames[GameCanvas.difficulty] >= 10) {
                GameCanvas.charBuffer[3] = (char)(GameCanvas.animFrames[GameCanvas.difficulty] / 10 + 48);
                GameCanvas.charBuffer[4] = (char)(GameCanvas.animFrames[GameCanvas.difficulty] % 10 + 48);
            } else {
                GameCanvas.charBuffer[3] = (char)(GameCanvas.animFrames[GameCanvas.difficulty] % 10 + 48);
                GameCanvas.charBuffer[4] = 32;
            }
            boardLocked = true;
            // Challenge layouts always run with gameMode 0.
            GameCanvas.gameMode = 0;
        } else {
            int ptCount = 1;
            i = 0;
            while (i < 16) {
                GameCanvas.ballPositions[i][21] = 1;
                ++i;
            }
            GameCanvas.ballPositions[0][0] = 0;
            // Cue ball at (0, -100) units.
            GameCanvas.ballPositions[0][1] = -6553600;
            GameCanvas.ballPositions[0][17] = 254;
            GameCanvas.ballPositions[0][25] = 0;
            if (GameCanvas.gameMode == 2) {
                // draw seven distinct ball numbers from 2 to 8
                i = 0;
                while (i < 7) {
                    int tmp = 1;
                    int candidate = 0;
                    while (tmp != 0) {
                        // & 255 keeps the operand of % non-negative. Seven draws without repeats
                        // from 2..8 must end as a permutation of all seven values, so the loop
                        // always finishes.
                        candidate = (GameCanvas.random.nextInt() & 255) % 7 + 2;
                        tmp = 0;
                        int k = 0;
                        while (k < i) {
                            if (candidate == orgIDSet[k]) {
                                tmp = 1;
                            }
                            ++k;
                        }
                    }
                    orgIDSet[i] = candidate;
                    ++i;
                }
                i = 0;
                while (i < 3) {
                    // This writes into the static tables for mode 2, so the shuffle persists until
                    // the next reset. Slots 1 and 5 keep their fixed entries.
                    GameCanvas.directionTable[GameCanvas.gameMode][2 + i] = orgIDSet[i];
                    GameCanvas.animTable[GameCanvas.gameMode][2 + i] = orgIDSet[i];
                    ++i;
                }
                i = 0;
                while (i < 4) {
                    GameCanvas.directionTable[GameCanvas.gameMode][6 + i] = orgIDSet[i + 3];
                    GameCanvas.animTable[GameCanvas.gameMode][6 + i] = orgIDSet[i + 3];
                    ++i;
                }
                // diamond rack: rows of 1, 2, 3, 2, 1 balls
                i = 0;
                while (i < 5) {
                    // Fills slots 1 to 9, with slot 5 in the middle of the widest row.
                    int rowSize = i < 3 ? i + 1 : 5 - i;
                    int tmp = 0;
                    while (tmp < rowSize) {
                        // x = 13*tmp - 6*rowSize and y = 100 + 13*i units. The row of three sits
                        // at x = -18, -5 and 8.
                        GameCanvas.ballPositions[ptCount][0] = 100 + tmp * 13 - rowSize * 6 - 100 << 16;
                        GameCanvas.ballPositions[ptCount][1] = 300 + i * 13 - 200 << 16;
                        GameCanvas.ballPositions[ptCount][17] = GameCanvas.directionTable[GameCanvas.gameMode][ptCount];
                        GameCanvas.ballPositions[ptCount][25] = GameCanvas.animTable[GameCanvas.gameMode][ptCount];
                        ++ptCount;
                        ++tmp;
                    }
                    ++i;
                }
                // Balls 10 to 15 are off the table in this mode.
                i = ptCount;
                while (i < 16) {
                    GameCanvas.ballPositions[i][21] = 0;
                    ++i;
                }
                offsetX = GameCanvas.ballPositions[5][0];
                offsetY = GameCanvas.ballPositions[5][1];
            } else {
                // triangle rack of five rows
                i = 0;
                while (i < 5) {
                    int tmp = 0;
                    // Rows of 1 to 5 fill all fifteen object-ball slots.
                    while (tmp < i + 1) {
                        GameCanvas.ballPositions[ptCount][0] = 100 + tmp * 13 - i * 6 - 100 << 16;
                        GameCanvas.ballPositions[ptCount][1] = 300 + i * 13 - 200 << 16;
                        GameCanvas.ballPositions[ptCount][17] = GameCanvas.directionTable[GameCanvas.gameMode][ptCount];
                        GameCanvas.ballPositions[ptCount][25] = GameCanvas.animTable[GameCanvas.gameMode][ptCount];
                        ++ptCount;
                        ++tmp;
                    }
                    ++i;
                }
            }
            boardLocked = true;
            GameCanvas.offsetXY[0] = -1;
            GameCanvas.offsetXY[1] = -1;
        }
        i = 0;
        while (i < 16) {
            if (GameCanvas.ballPositions[i][21] == 1) {
                // Adding 32768 before >> 16 rounds to the nearest unit. Each frameData row needs
                // 48 shorts.
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 0] = (short)(GameCanvas.ballPositions[i][0] + 32768 >> 16);
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 1] = (short)(GameCanvas.ballPositions[i][1] + 32768 >> 16);
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 2] = (short)(GameCanvas.ballPositions[i][2] + 32768 >> 16);
            } else {
                // An x of -32768 marks an absent ball; its other two entries are left as they
                // were.
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 0] = -32768;
            }
            ++i;
        }
        GameCanvas.bulletY = 0;
        bestCount = 0;
        bestScore = 0;
        autoPlay = true;
        aimReady = true;
        frameTicks = 0;
        currentScore = 0;
        cueState = 1;
        aimOffset = 0;
        bounceCount = 0;
        angleAcc = 0;
        endY = 0;
        foulCount = 0;
        flashTimer = 0;
        pendingAction = 0;
        // Bit 9 of a random int, so 0 or 1.
        breakSide = GameCanvas.random.nextInt() >> 9 & 1;
        animState = -1;
        aiStepA = 1;
        aiStepB = 1;
        heading = 0;
        GameCanvas.aiBuffer[0] = (short)-32639;
        levelReady = 1;
        dirty = false;
    }

    // Traces the cue ball's path along the given angle, reflecting off the cushions,
    // and stores the corner points in pathPoints.
    private static void traceBounces(int angle, int maxBounces) {
        // Angles run 0..511 for a full turn, with vx from the table at -angle and vy a quarter
        // turn (128) on, matching atan2Approx(-dx, dy) elsewhere. maxBounces is a length in steps
        // of (vx, vy); each cushion hit spends the steps taken to reach it.
        demoIndex = 0;
        int collisionRange = 0;
        int px = GameCanvas.ballPositions[0][0];
        int py = GameCanvas.ballPositions[0][1];
        int vx = GameCanvas.sinTable[-angle & 511];
        int vy = GameCanvas.sinTable[-angle + 128 & 511];
        int maxLen = maxBounces;
        GameCanvas.pathPoints[0] = px;
        GameCanvas.pathPoints[1] = py;
        int count = 2;
        while (maxLen > 0) {
            int xNew = px + vx * maxLen;
            int yNew = py + vy * maxLen;
            // At most one cushion is handled per pass, so a corner hit resolves over two passes.
            boolean flag = false;
            int rightX = 6160384;
            if (xNew > rightX && vx != 0) {
                collisionRange = px - rightX;
                // Steps to the cushion, made positive for either sign of vx. Division rounds
                // toward zero, so the stored point sits at or just short of the cushion.
                rightX = collisionRange / vx;
                if (rightX < 0) {
                    rightX = -rightX;
                }
                int lenY = py + vy * rightX;
                // Reflects only when the hit lands within y = ±200. Otherwise this cushion is
                // passed over and the path may end beyond it.
                if (lenY > -13107200 && lenY < 13107200) {
                    px += vx * rightX;
                    py += vy * rightX;
                    vx = -vx;
                    maxLen -= rightX;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    flag = true;
                }
            }
            rightX = -6160384;
            if (xNew < rightX && vx != 0 && !flag) {
                collisionRange = rightX - px;
                rightX = collisionRange / vx;
                if (rightX < 0) {
                    rightX = -rightX;
                }
                int lenY = py + vy * rightX;
                if (lenY > -13107200 && lenY < 13107200) {
                    px += vx * rightX;
                    py += vy * rightX;
                    vx = -vx;
                    maxLen -= rightX;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    flag = true;
                }
            }
            rightX = 12713984;
            if (yNew > rightX && vy != 0 && !flag) {
                collisionRange = py - rightX;
                rightX = collisionRange / vy;
                if (rightX < 0) {
                    rightX = -rightX;
                }
                int lenY = px + vx * rightX;
                if (lenY > -6553600 && lenY < 6553600) {
                    px += vx * rightX;
                    py += vy * rightX;
                    vy = -vy;
                    maxLen -= rightX;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    flag = true;
                }
            }
            rightX = -12713984;
            if (yNew < rightX && vy != 0 && !flag) {
                collisionRange = rightX - py;
                rightX = collisionRange / vy;
                if (rightX < 0) {
                    rightX = -rightX;
                }
                int lenX = px + vx * rightX;
                if (lenX > -6553600 && lenX < 6553600) {
                    px += vx * rightX;
                    py += vy * rightX;
                    vy = -vy;
                    maxLen -= rightX;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    flag = true;
                }
            }
            if (!flag) {
                // No cushion is reached in the remaining steps, so the unreflected end point
                // closes the path.
                GameCanvas.pathPoints[count + 0] = xNew;
                GameCanvas.pathPoints[count + 1] = yNew;
                count += 2;
                maxLen = 0;
            }
        }
        // demoIndex counts x,y pairs, start included. pathPoints needs two ints per cushion hit
        // plus four.
        GameCanvas.demoIndex = count >> 1;
        dirtyFlags |= 2;
    }

    // Finds the points on the four cushions off which the cue ball can be banked
    // towards (tx, ty); stores them in pieceCoords and returns their count.
    private static int findPocketShots(int tx, int ty) {
        int result = 0;
        // Cushion lines in 16.16 fixed point are x = ±94 (6160384) and y = ±194 (12713984).
        // Results go into pieceCoords as x,y pairs in the order right, left, top, bottom, so it
        // needs room for eight ints.
        int rightX = 6160384;
        // k << 6 stays within int only while k is under 512 units, since 512 << 16 << 6 is 2^31.
        int k = 6160384 - tx;
        int dX_k = ty;
        int hPerp_k = rightX - GameCanvas.ballPositions[0][0];
        int cueY = GameCanvas.ballPositions[0][1];
        // Skips this cushion when the cue ball sits on its line, which would divide by zero.
        if (hPerp_k >> 2 != 0) {
            // den is 256*(h+k)/h in 8.8, so 16777216/den is h/(h+k) in 16.16: the share of the
            // cue-to-target y distance covered before the cushion. Cue and target both at x = 0
            // give h = k = 94 units, den = 512 and one half, so the contact point lies midway in
            // y.
            int den = (k << 6) / (hPerp_k >> 2) + 256;
            if (den != 0) {
                int hAlong = 16777216 / den;
                int crossY = (hAlong >> 8) * (dX_k - cueY >> 8) + cueY;
                // A side-cushion point must lie within y = ±194 and not within 12 units of y = 0.
                // End-cushion points only need to lie between x = ±94.
                if (crossY > -12713984 && crossY < 12713984 && (crossY < -786432 || crossY > 786432)) {
                    GameCanvas.pieceCoords[0] = rightX;
                    GameCanvas.pieceCoords[1] = crossY;
                    ++result;
                }
            }
        }
        int leftX = -6160384;
        int leftK = tx - leftX;
        int leftH = GameCanvas.ballPositions[0][0] - leftX;
        cueY = GameCanvas.ballPositions[0][1];
        if (leftH >> 2 != 0) {
            int den = (leftK << 6) / (leftH >> 2) + 256;
            if (den != 0) {
                int crossY = (16777216 / den >> 8) * (ty - cueY >> 8) + cueY;
                if (crossY > -12713984 && crossY < 12713984 && (crossY < -786432 || crossY > 786432)) {
                    GameCanvas.pieceCoords[(result << 1) + 0] = leftX;
                    GameCanvas.pieceCoords[(result << 1) + 1] = crossY;
                    ++result;
                }
            }
        }
        int topY = 12713984;
        int topK = 12713984 - ty;
        int topH = topY - GameCanvas.ballPositions[0][1];
        int cueX = GameCanvas.ballPositions[0][0];
        if (topH >> 2 != 0) {
            int den = (topK << 6) / (topH >> 2) + 256;
            if (den != 0) {
                int crossX = (16777216 / den >> 8) * (tx - cueX >> 8) + cueX;
                if (crossX > -6160384 && crossX < 6160384) {
                    GameCanvas.pieceCoords[(result << 1) + 0] = crossX;
                    GameCanvas.pieceCoords[(result << 1) + 1] = topY;
                    ++result;
                }
            }
        }
        int bottomY = -12713984;
        int bottomK = ty - bottomY;
        int bottomH = GameCanvas.ballPositions[0][1] - bottomY;
        cueX = GameCanvas.ballPositions[0][0];
        if (bottomH >> 2 != 0) {
            int den = (bottomK << 6) / (bottomH >> 2) + 256;
            if (den != 0) {
                int crossX = (16777216 / den >> 8) * (tx - cueX >> 8) + cueX;
                if (crossX > -6160384 && crossX < 6160384) {
                    GameCanvas.pieceCoords[(result << 1) + 0] = crossX;
                    GameCanvas.pieceCoords[(result << 1) + 1] = bottomY;
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * Returns 1 when an active object ball lies within 12 units either side of the line from src.
     * It must also sit ahead of src and no more than 12 units past dest. The cue ball is never
     * counted. ignoreBall is skipped only when noLimit is true; with false it blocks like any
     * other ball.
     */
    private static int isPathBlocked(int ignoreBall, int src_x, int src_y, int dest_x, int dest_y, boolean noLimit) {
        int result = 0;
        int dx = dest_x - src_x >> 8;
        int dy = dest_y - src_y >> 8;
        int sr = (GameCanvas.atan2Approx(-dx, dy)) & 511;
        int c = GameCanvas.sinTable[sr & 511] >> 8;
        int s = GameCanvas.sinTable[sr + 128 & 511] >> 8;
        int k = (-dx * c + dy * s >> 16) + 12;
        int i = 1;
        while (i < 16) {
            if (GameCanvas.ballPositions[i][21] != 0 && (!noLimit || i != ignoreBall)) {
                int lDir = GameCanvas.ballPositions[i][0] - src_x >> 8;
                int rAlong = GameCanvas.ballPositions[i][1] - src_y >> 8;
                // hPerp is the sideways offset from the aim line and hDir the distance along it.
                int hPerp = lDir * s + rAlong * c >> 16;
                int hDir = -lDir * c + rAlong * s >> 16;
                if (hDir > 0 && hDir < k && hPerp > -12 && hPerp < 12) {
                    result = 1;
                    break;
                }
            }
            ++i;
        }
        return result;
    }

    // Scores a shot sending ball ball_id to (dest_x, dest_y), either straight from the cue ball
    // or off one cushion, and keeps it when it beats the best shot so far.
    private static void evaluateShot(int[] weights, int ball_id, int dest_x, int dest_y, int target) {
        int mul = 0;
        int shotAngle = 0;
        int shotDist = 0;
        int dir = 0;
        int shotScore = 0;
        int shotFlag = 0;
        boolean found = false;
        int hitDir = GameCanvas.ballPositions[ball_id][0] - GameCanvas.ballPositions[0][0];
        int pathDir = GameCanvas.ballPositions[ball_id][1] - GameCanvas.ballPositions[0][1];
        int hitAlong = dest_x - GameCanvas.ballPositions[ball_id][0];
        int pathAlong = dest_y - GameCanvas.ballPositions[ball_id][1];
        // If this leg is blocked, nothing is found and the score becomes Integer.MAX_VALUE, which
        // never replaces the best.
        int k = GameCanvas.isPathBlocked(ball_id, GameCanvas.ballPositions[ball_id][0], GameCanvas.ballPositions[ball_id][1], dest_x, dest_y, true);
        if (k == 0) {
            dir = (hitAlong >> 16) * (hitAlong >> 16) + (pathAlong >> 16) * (pathAlong >> 16);
            // Sign test only: it is positive when cue-to-ball and ball-to-destination differ by
            // less than a quarter turn.
            mul = (hitDir >> 10) * (hitAlong >> 10) + (pathDir >> 10) * (pathAlong >> 10);
            int hPerp = GameCanvas.isqrt((hitAlong >> 10) * (hitAlong >> 10) + (pathAlong >> 10) * (pathAlong >> 10));
            // Unit vector of the object ball's travel in 16.16. The isqrt of the >> 10 squares
            // gives length/1024, and << 6 restores the 65536 scale.
            int hAlong = (hitAlong << 6) / hPerp;
            int vAlong = (pathAlong << 6) / hPerp;
            // where the cue ball has to be when it strikes the object ball
            int ghostX = GameCanvas.ballPositions[ball_id][0] - (hAlong * 48 >> 2);
            int ghostY = GameCanvas.ballPositions[ball_id][1] - (vAlong * 48 >> 2);
            if (mul > 0) {
                k = GameCanvas.isPathBlocked(ball_id, GameCanvas.ballPositions[0][0], GameCanvas.ballPositions[0][1], ghostX, ghostY, true);
                if (k == 0) {
                    shotDist = (hitDir >> 16) * (hitDir >> 16) + (pathDir >> 16) * (pathDir >> 16);
                    hPerp = GameCanvas.isqrt((hitDir >> 10) * (hitDir >> 10) + (pathDir >> 10) * (pathDir >> 10));
                    // This is the dot product of two unit vectors in 16.16. It is 65536 for a
                    // straight-in shot and falls toward 0 as the cut nears a quarter turn.
                    mul = (((hitDir << 6) / hPerp >> 8) * (hAlong >> 8) + ((pathDir << 6) / hPerp >> 8) * (vAlong >> 8));
                    shotAngle = GameCanvas.atan2Approx(-(ghostX - GameCanvas.ballPositions[0][0] >> 8), ghostY - GameCanvas.ballPositions[0][1] >> 8);
                    found = true;
                }
            }
            // A cushion shot is tried only when weights[6] is non-zero and the direct shot failed
            // on angle or had a blocked cue path.
            if ((mul <= 0 || k == 1) && weights[6] != 0) {
                int numReverse = GameCanvas.findPocketShots(ghostX, ghostY);
                mul = 0;
                int i = 0;
                // The first cushion point that passes is taken, in findPocketShots order, not the
                // best of them.
                while (i < numReverse) {
                    mul = 0;
                    // This leg passes false, so ball_id itself can block the cue's way to the
                    // cushion.
                    k = GameCanvas.isPathBlocked(ball_id, GameCanvas.ballPositions[0][0], GameCanvas.ballPositions[0][1], GameCanvas.pieceCoords[i * 2 + 0], GameCanvas.pieceCoords[i * 2 + 1], false);
                    if (k == 0) {
                        int pp = ghostX - GameCanvas.pieceCoords[i * 2 + 0];
                        int qq = ghostY - GameCanvas.pieceCoords[i * 2 + 1];
                        hPerp = GameCanvas.isqrt((pp >> 10) * (pp >> 10) + (qq >> 10) * (qq >> 10));
                        mul = (((pp << 6) / hPerp >> 8) * (hAlong >> 8) + ((qq << 6) / hPerp >> 8) * (vAlong >> 8));
                        if (mul > 0) {
                            k = GameCanvas.isPathBlocked(ball_id, GameCanvas.pieceCoords[i * 2 + 0], GameCanvas.pieceCoords[i * 2 + 1], ghostX, ghostY, true);
                        }
                    }
                    if (mul > 0 && k == 0) {
                        int dir1 = GameCanvas.pieceCoords[i * 2 + 0] - GameCanvas.ballPositions[0][0];
                        int path1 = GameCanvas.pieceCoords[i * 2 + 1] - GameCanvas.ballPositions[0][1];
                        shotAngle = GameCanvas.atan2Approx(-(dir1 >> 8), path1 >> 8) & 511;
                        int p1 = GameCanvas.isqrt((dir1 >> 16) * (dir1 >> 16) + (path1 >> 16) * (path1 >> 16));
                        int p2 = GameCanvas.isqrt((GameCanvas.ballPositions[ball_id][0] - GameCanvas.pieceCoords[i * 2 + 0] >> 16) * (GameCanvas.ballPositions[ball_id][0] - GameCanvas.pieceCoords[i * 2 + 0] >> 16) + (GameCanvas.ballPositions[ball_id][1] - GameCanvas.pieceCoords[i * 2 + 1] >> 16) * (GameCanvas.ballPositions[ball_id][1] - GameCanvas.pieceCoords[i * 2 + 1] >> 16));
                        // The two legs' total is squared so it compares with the squared straight
                        // distance taken for a direct shot.
                        shotDist = (p1 + p2) * (p1 + p2);
                        shotFlag = 1;
                        found = true;
                        break;
                    }
                    ++i;
                }
            }
        }
        // Lower is better: 65536 - mul, plus 48000 for a cushion shot, plus jitter in
        // [-weights[7]/2, weights[7]/2). weights[7] must be non-zero or the modulo throws. With
        // weights[7] = 1000, a straight-in direct shot scores between -500 and 499.
        int currScore = found ? 65536 - mul + 48000 * shotFlag + (((GameCanvas.random.nextInt() & 65535) % weights[7] - weights[7] / 2)) : Integer.MAX_VALUE;
        // Strict less-than keeps the earlier shot on a tie.
        if (currScore < bestScore2) {
            bestScore2 = currScore;
            bestAngle = shotAngle;
            bestIndex = ball_id;
            bestShotPocket = target;
            bestShotX = dest_x;
            bestShotY = dest_y;
            bestDist = shotDist;
            // bestFlag receives the squared ball-to-destination distance in whole units.
            bestFlag = dir;
        }
    }

    // Aims straight at ball ball_id, shifted sideways when another ball is in the way.
    private static void planBankShot(int ball_id) {
        int offset = 0;
        int pathDir2 = 0;
        int hitDir = 0;
        int pathAlong2 = 0;
        int k = GameCanvas.ballPositions[ball_id][0] - GameCanvas.ballPositions[0][0] >> 8;
        int mul = GameCanvas.ballPositions[ball_id][1] - GameCanvas.ballPositions[0][1] >> 8;
        int shotDist = (k >> 8) * (k >> 8) + (mul >> 8) * (mul >> 8);
        int shotAngle = GameCanvas.atan2Approx(-k, mul) & 511;
        int c = GameCanvas.sinTable[shotAngle & 511] >> 8;
        int n = GameCanvas.sinTable[shotAngle + 128 & 511] >> 8;
        // k1 is the cue-to-target distance along the aim line. A ball blocks when it lies between
        // 0 and k1 along it and within 12 units across.
        int k1 = -k * c + mul * n >> 16;
        int j = 0;
        for (int i = 1; i < 16; ++i) {
            if (GameCanvas.ballPositions[i][21] == 0 || i == ball_id) continue;
            k = GameCanvas.ballPositions[i][0] - GameCanvas.ballPositions[0][0] >> 8;
            mul = GameCanvas.ballPositions[i][1] - GameCanvas.ballPositions[0][1] >> 8;
            pathDir2 = k * n + mul * c >> 16;
            pathAlong2 = -k * c + mul * n >> 16;
            if (pathAlong2 <= 0 || pathAlong2 >= k1 || pathDir2 <= -12 || pathDir2 >= 12) continue;
            // Moves the aim point 10 units sideways, away from the blocker, along the
            // perpendicular (n, -c). The new line is checked once; if it is blocked again, nothing
            // is recorded.
            offset = pathDir2 > 0 ? -10 : 10;
            j = 1;
            break;
        }
        if (j == 1) {
            j = 0;
            k = GameCanvas.ballPositions[ball_id][0] + offset * (n << 8) - GameCanvas.ballPositions[0][0] >> 8;
            mul = GameCanvas.ballPositions[ball_id][1] - offset * (c << 8) - GameCanvas.ballPositions[0][1] >> 8;
            shotDist = (k >> 8) * (k >> 8) + (mul >> 8) * (mul >> 8);
            shotAngle = GameCanvas.atan2Approx(-k, mul) & 511;
            c = GameCanvas.sinTable[shotAngle & 511] >> 8;
            n = GameCanvas.sinTable[shotAngle + 128 & 511] >> 8;
            k1 = -k * c + mul * n >> 16;
            for (int i = 1; i < 16; ++i) {
                if (GameCanvas.ballPositions[i][21] == 0 || i == ball_id) continue;
                k = GameCanvas.ballPositions[i][0] - GameCanvas.ballPositions[0][0] >> 8;
                mul = GameCanvas.ballPositions[i][1] - GameCanvas.ballPositions[0][1] >> 8;
                pathDir2 = k * n + mul * c >> 16;
                pathAlong2 = -k * c + mul * n >> 16;
                if (pathAlong2 <= 0 || pathAlong2 >= k1 || pathDir2 <= -12 || pathDir2 >= 12) continue;
                j = 1;
                break;
            }
        }
        // An unblocked line replaces the best shot without comparison. A bestScore2 of 65536
        // equals a direct shot with mul 0 before jitter, and bestShotPocket -1 marks no
        // destination. bestShotX/Y keep their old values.
        if (j == 0) {
            GameCanvas.bestScore2 = 65536;
            GameCanvas.bestAngle = shotAngle;
            GameCanvas.bestIndex = ball_id;
            GameCanvas.bestShotPocket = -1;
            GameCanvas.bestDist = shotDist;
            GameCanvas.bestFlag = 0;
        }
    }
}
