import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布主类
// 管理菜单、输入处理和状态机
public final class GameCanvas extends Canvas implements Runnable {
    
    public static Thread gameThread;
    
    public static int keyCode;
    
    private static Font font;

    public static PoolGame board;
    public static boolean dirty;
    public static int flags;
    public static int cellSize;
    public static int cueAngle;
    public static int cursorX;
    public static Random random;
    
    /**
     * Indexed with &511, so it needs 512 entries, one per heading unit.
     */
    private static int[] sinTable;
    public static int gameMode;
    public static int layout;
    public static int gameMode2;
    public static int state;
    private static int stateTimer;
    private static int cursorY;
    private static int accel;
    private static int previousState;
    private static int health;
    public static int ammo;
    public static int animFrame;
    public static boolean[] unlocked = new boolean[3];
    private static int delay;
    private static int displayScore;
    public static int[] stats;
    private static int[] dirOffset = {0, 0};
    private static int aimOffset;
    private static int angleAcc;
    private static int bounceCount;
    private static int endY;
    private static int foulCount;
    private static int flashTimer;
    private static int hitCount;
    private static char[] charBuffer;
    private static int heading;
    private static int pendingAction;
    private static int animPos;
    private static int animDelay;
    
    private static int nextScreen = 0;
    
    private static int aiStepA;
    private static int aiStepB;
    
    private static int animState;
    private static int animTimer;
    private static int enemyCount;
    private static int bulletCount;
    private static int bulletY;
    private static boolean autoPlay;
    private static int gameOver;
    private static int aimTeam;
    private static int frameTicks;
    
    private static int bestScore;
    private static int bestCount;
    private static boolean aimReady;
    private static boolean boardLocked;
    private static int cueState;
    private static int eventCount;
    private static int[] eventList;
    private static int[][] ballPositions;
    private static int cameraX;
    private static int frameIndex;
    private static short[][] frameData;
    private static int bestScore2;
    private static int bestDist;
    private static int bestFlag;
    private static int bestAngle;
    private static int bestIndex;
    
    public static int[] boardSize;
    
    private static int blinkTimer;
    private static byte[] iconBounds;
    private static byte[] hudData;
    private static Image bulletImage;
    private static Image ballsImage;
    private static Image arrowImage;

    private static int[] envelope = new int[6];
    
    private static int menuCount;
    
    private static int[] bossTable;
    
	/**
	 * One tick of the turn state machine, driven by the bitmask in keyCode. Handlers clear keyCode
	 * after consuming a press, so it cannot fire again in a later check or a later tick.
	 */
	private static void updateState() {
	    switch (state) {
	    case 0: // 回合开始
	        keyCode = 0;
	        aiStepA = aiStepB;
	        // A 25-tick pause is added only in mode 1 when the side changed. health holds the side
	        // that played last, and it is set from ammo before each turn.
	        if (gameMode == 1 && ammo != health)
	            stateTimer = 25;
	        else
	            stateTimer = 0;
	        state = 1;
	        break;

	    case 1: // 准备阶段
	        aiStepA = aiStepB;
	        if (--stateTimer < 0) {
	            if (gameMode2 == 0) {
	                // A bulletY of 4 (or 1..4 when gameMode2 is not 0) sends the turn to cue-ball
	                // placement first. State 2 then clears it.
	                if (bulletY == 4) {
	                    state = 11; // 摆放白球
	                    stateTimer = 25;
	                    break;
	                }
	                state = 2;
	            } else {
	                if (bulletY > 0 && bulletY < 5) {
	                    state = 11;
	                    stateTimer = 25;
	                    break;
	                }
	                state = 2;
	            }
	        }
	        break;

	    case 2: // 回合准备
	        aiStepA = aiStepB;
	        bulletY = 0;
	        cursorY = 0;

	        // 计算命中率
	        if (stats[0] > 0)
	            stats[4] = stats[2] * 100 / stats[0];
	        else
	            stats[4] = 0;

	        if (stats[1] > 0)
	            stats[5] = stats[3] * 100 / stats[1];
	        else
	            stats[5] = 0;

	        // Picks the group to aim at for the current side. A negative dirOffset means no group
	        // is set yet, so any ball on the table whose [17] is not 255 counts. If no ball
	        // qualifies, aimTeam becomes 255.
	        if (gameMode2 == 0 || gameMode2 == 1) {
	            // 选择合法目标球
	            int count = 0;
	            aimTeam = dirOffset[ammo];

	            int ball;
	            for (ball = 1; ball < 16; ++ball) {
	                if (ballPositions[ball][21] != 0) {
	                    if ((aimTeam < 0 && ballPositions[ball][17] != 255) || ballPositions[ball][17] == aimTeam)
	                        ++count;
	                }
	            }

	            if (count == 0)
	                aimTeam = 255;
	        } else {
	            aimTeam = cueState;
	        }

	        health = ammo;

	        if (gameMode == 0 && ammo == 1) {
	            // AI回合
	            stateTimer = boardSize[8];
	            state = 7;
	            animState = -1;
	        } else {
	            heading = (atan2Approx(ballPositions[0][0] >> 8, -(ballPositions[0][1] >> 8)) & 511);

	            if (gameMode == 0 && (PoolGame.optionFlags & 4) == 0) {
	                if (selectMove(bossTable) >= 0) {
	                    traceBounces(bestAngle, isqrt(bestDist) - 6);
	                    if (ballPositions[0][1] < 0)
	                        aiStepA = 5;
	                    else
	                        aiStepA = 6;
	                    state = 33;
	                } else {
	                    state = 3;
	                }
	            } else {
	                state = 3; // 玩家瞄准
	            }
	        }
	        break;

	    case 3: // 玩家瞄准
	        aiStepA = aiStepB;

	        // Held rotation is applied on the first tick, skipped on ticks 2 and 3, then applied
	        // every tick. The step grows with enemyCount up to 16: 2..6 units when aiStepA is 0,
	        // otherwise 2..10.
	        if ((keyCode & 2) != 0) {
	            // 调整击球角度，按住时逐渐加速
	            if (++bulletCount > 3 || bulletCount == 1) {
	                if (++enemyCount > 16)
	                    enemyCount = 16;
	                if (aiStepA == 0)
	                    heading += (enemyCount / 8 + 1) * 2;
	                else
	                    heading += (enemyCount / 4 + 1) * 2;
	                heading &= 511;
	            }
	        } else if ((keyCode & 1) != 0) {
	            if (++bulletCount > 3 || bulletCount == 1) {
	                if (++enemyCount > 16)
	                    enemyCount = 16;
	                if (aiStepA == 0)
	                    heading -= (enemyCount / 8 + 1) * 2;
	                else
	                    heading -= (enemyCount / 4 + 1) * 2;
	                heading &= 511;
	            }
	        } else {
	            // Releasing both rotation bits resets the acceleration, so the next press starts
	            // slow again.
	            enemyCount = 0;
	            bulletCount = 0;
	        }

	        // The step level aiStepA is clamped to 0..2 and copied into aiStepB. Every state that
	        // restores aiStepA from aiStepB then keeps it. Clearing keyCode here means the shoot
	        // and menu checks below do nothing in the same tick.
	        if ((keyCode & 4) != 0) {
	            if (--aiStepA < 0)
	                aiStepA = 0;
	            aiStepB = aiStepA;
	            keyCode = 0;
	        }

	        if ((keyCode & 8) != 0) {
	            if (++aiStepA > 2)
	                aiStepA = 2;
	            aiStepB = aiStepA;
	            keyCode = 0;
	        }

	        // Mask 80 is bits 16 and 64; either one starts the shot. Rotation does not clear
	        // keyCode, so a held rotation key can combine with this.
	        if ((keyCode & 80) != 0) {
	            hitCount = 0;
	            state = 4;
	            keyCode = 0;
	        }

	        if ((keyCode & 32) != 0) {
	            // 打开菜单
	            previousState = state;
	            buildMenu();
	            state = 16;
	            keyCode = 0;
	        }
	        break;

	    case 4: // 选择击球点
	        // While one of these modes is active, bits 1 and 2 only flip the sign of foulCount,
	        // and bit 8 or bit 4 leaves that mode.
	        if (foulCount != 0) {
	            if ((keyCode & 1) != 0 && foulCount < 0)
	                foulCount = -foulCount;
	            if ((keyCode & 2) != 0 && foulCount > 0)
	                foulCount = -foulCount;
	            if ((keyCode & 8) != 0) {
	                foulCount = 0;
	                hitCount = 0;
	            }
	        } else if (flashTimer != 0) {
	            if ((keyCode & 4) != 0) {
	                flashTimer = 0;
	                hitCount = 0;
	            }
	        } else {
	            // 击球点限制在半径为8的圆内
	            boolean atEdge = false;

	            // The hit point (aimOffset, bounceCount) is kept inside a circle of radius 8, and
	            // each axis limit depends on the other axis. For example, aimOffset 6 gives
	            // isqrt(28) = 5, so the other axis stays within -5..5.
	            if ((keyCode & 1) != 0) {
	                --endY;
	                bounceCount = endY / 1;
	                int limit = -isqrt(64 - aimOffset * aimOffset);
	                if (bounceCount < limit) {
	                    bounceCount = limit;
	                    endY = limit * 1;
	                }
	            }

	            if ((keyCode & 2) != 0) {
	                ++endY;
	                bounceCount = endY / 1;
	                int limit = isqrt(64 - aimOffset * aimOffset);
	                if (bounceCount > limit) {
	                    bounceCount = limit;
	                    endY = limit * 1;
	                }
	            }

	            if ((keyCode & 4) != 0) {
	                ++angleAcc;
	                aimOffset = angleAcc / 1;
	                int limit = isqrt(64 - bounceCount * bounceCount);
	                if (aimOffset > limit) {
	                    aimOffset = limit;
	                    angleAcc = limit * 1;
	                    atEdge = true;
	                }
	            }

	            if ((keyCode & 8) != 0) {
	                --angleAcc;
	                aimOffset = angleAcc / 1;
	                int limit = -isqrt(64 - bounceCount * bounceCount);
	                if (aimOffset < limit) {
	                    aimOffset = limit;
	                    angleAcc = limit * 1;
	                    atEdge = true;
	                }
	            }

	            // Pushing sideways against the rim for more than 4 ticks switches to one of two
	            // modes. foulCount=128 comes from bit 4 and flashTimer=64 from bit 8. Releasing
	            // the key or moving off the rim resets the counter.
	            if (atEdge) {
	                if (++hitCount > 4) {
	                    if ((keyCode & 4) != 0)
	                        foulCount = 128;
	                    else
	                        flashTimer = 64;
	                }
	            } else {
	                hitCount = 0;
	            }
	        }

	        if ((keyCode & 80) != 0) {
	            state = 5;
	            keyCode = 0;
	        }

	        if ((keyCode & 32) != 0) {
	            state = 3;
	            keyCode = 0;
	        }
	        break;

	    case 5: // 等待开始蓄力
	        if ((keyCode & 80) != 0) {
	            state = 6;
	            accel = 0;
	            cursorY = 0;
	            keyCode = 0;
	        }

	        if ((keyCode & 32) != 0) {
	            hitCount = 0;
	            state = 4;
	            keyCode = 0;
	        }
	        break;

	    case 6: // 蓄力
	        if ((keyCode & 80) != 0) {
	            // A press ends the charge early. The result is quartered and kept at least 2, so a
	            // very short charge still moves the ball.
	            cursorY /= 4;
	            if (cursorY < 2)
	                cursorY = 2;
	            state = 10;
	            keyCode = 0;
	            break;
	        }

	        // Power ramps up: accel grows by one per tick to at most 16, and cursorY accumulates
	        // it. The check comes after the add, so cursorY can reach up to 255, which gives at
	        // most 63 after dividing by 4.
	        cursorY += accel;
	        if (++accel > 16)
	            accel = 16;

	        if (cursorY >= 240) {
	            cursorY /= 4;
	            state = 10;
	        }
	        break;

	    case 7: // AI延迟思考
	        if ((keyCode & 32) != 0) {
	            previousState = state;
	            buildMenu();
	            state = 16;
	            keyCode = 0;
	            break;
	        }

	        if (--stateTimer == 0) {
	            selectMove(boardSize);
	            heading = bestAngle;
	            stateTimer = 25;
	            state = 8;
	            animState = -1;
	        }
	        break;

	    case 8: // 思考中
	        if ((keyCode & 32) != 0) {
	            previousState = state;
	            buildMenu();
	            state = 16;
	            keyCode = 0;
	            break;
	        }

	        if (--stateTimer == 0)
	            state = 10;
	        break;

	    case 10: { // 执行击球
	        int ball;
	        if (gameMode == 0 && ammo == 1) {
	            if (autoPlay) {
	                cursorY = 60;
	            } else {
	                if (bestIndex < 0) {
	                    cursorY = 60;
	                } else {
	                    // AI power is built from the chosen move. With bestFlag 10000, bestScore2
	                    // 0 and bestDist 40000: bonus = 100*512>>8 = 200, and cursorY = 4 +
	                    // (200>>4) + (200>>4) = 28.
	                    int bonus = isqrt(bestFlag) * (256 + (256 - (bestScore2 >> 8))) >> 8;
	                    cursorY = 4 + (isqrt(bestDist) >> 4) + (bonus >> 4);
	                }

	                // Jitter is applied only above power 8. Masking with 63 keeps the random value
	                // non-negative, so the remainder is 0..min(63, |boardSize[4]|-1). The sign of
	                // boardSize[4] decides whether power drops or rises.
	                if (boardSize[4] != 0 && cursorY > 8) {
	                    if (boardSize[4] < 0)
	                        cursorY -= (random.nextInt() & 63) % -boardSize[4];
	                    else
	                        cursorY += (random.nextInt() & 63) % boardSize[4];
	                }
	            }

	            // Every AI path is capped at 60.
	            if (cursorY >= 60)
	                cursorY = 60;

	            aimOffset = 0;
	            bounceCount = 0;
	            angleAcc = 0;
	            endY = 0;
	            foulCount = 0;
	            flashTimer = 0;
	        }

	        // Either mode discards the normal hit-point offsets before the shot is built.
	        if (foulCount != 0 || flashTimer != 0) {
	            aimOffset = 0;
	            bounceCount = 0;
	            angleAcc = 0;
	            endY = 0;
	        }

	        ++stats[0 + ammo]; // 增加出杆计数

	        // Power is halved here, so 60 becomes 30.
	        if (foulCount != 0)
	            cursorY = cursorY * 30 / 60;

	        // Headings run 0..511 for a full turn. Negating and masking turns 3 into 509, so the
	        // angle is mirrored before the table lookup.
	        int angle = -heading & 511;
	        // Side and vertical offsets scale with power. For example, cursorY 60 and aimOffset 8
	        // give 60*8*64/35 = 877 (integer division).
	        ballPositions[0][14] = cursorY * aimOffset * 64 / 35;
	        ballPositions[0][15] = cursorY * bounceCount * 64 / 35;
	        ballPositions[0][16] = foulCount;
	        ballPositions[0][9] = sinTable[angle & 511];
	        // Adding 128, a quarter of 512, reads the same table a quarter turn ahead, so [9] and
	        // [10] hold a sine/cosine pair.
	        ballPositions[0][10] = sinTable[angle + 128 & 511];
	        ballPositions[0][3] = ballPositions[0][9] * cursorY;
	        ballPositions[0][4] = ballPositions[0][10] * cursorY;

	        if (flashTimer != 0)
	            ballPositions[0][5] = cursorY / 3 << 16;

	        ballPositions[0][22] = 1;

	        for (ball = 0; ball < 16; ++ball)
	            ballPositions[ball][24] = 0;

	        aimOffset = 0;
	        bounceCount = 0;
	        angleAcc = 0;
	        endY = 0;
	        foulCount = 0;
	        flashTimer = 0;
	        animPos = 0;
	        blinkTimer = 1;
	        animTimer = 0;
	        aiStepA = 7;
	        state = 12;

	        cameraX = 0;
	        frameIndex = -1;
	        eventCount = 0;
	        gameOver = -1;
	        break;
	    }

	    case 11: // 摆放白球
	        if (gameMode == 0 && ammo == 1) {
	            findCueBallSpot();
	            placeCueBall(ballPositions[0][0], ballPositions[0][1]);
	            state = 2;
	        } else {
	            aiStepA = 0;
	            int x = ballPositions[0][0];
	            int y = ballPositions[0][1];

	            // The cue ball moves 4 units a tick (262144 is 4<<16 in 16.16). A move is applied
	            // only when collides reports 0; otherwise the ball stays put.
	            if ((keyCode & 1) != 0)
	                x -= 262144;
	            if ((keyCode & 2) != 0)
	                x += 262144;
	            if ((keyCode & 8) != 0)
	                y -= 262144;
	            if ((keyCode & 4) != 0)
	                y += 262144;

	            if (collides(0, x, y) == 0)
	                placeCueBall(x, y);

	            if ((keyCode & 80) != 0) {
	                state = 2;
	                keyCode = 0;
	            }
	        }

	        // Ball 0 is rounded to whole units by adding half of 65536 before shifting. For
	        // example, 3.5 units (229376) is stored as 4.
	        frameData[cameraX][0] = (short) ((ballPositions[0][0] + 32768) >> 16);
	        frameData[cameraX][1] = (short) ((ballPositions[0][1] + 32768) >> 16);
	        frameData[cameraX][2] = (short) ((ballPositions[0][2] + 32768) >> 16);
	        frameData[cameraX][48] = 0;
	        break;

	    case 16: // 菜单
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            // Menu rows map to actions through envelope, so animFrame is a row index bounded
	            // by menuCount.
	            switch (envelope[animFrame]) {
	            case 0:
	            case 7:
	                if (pendingAction != 0) {
	                    if (gameMode == 0) {
	                        if (pendingAction == 2) {
	                            PoolGame.onBallPocketed();
	                            nextScreen = 9;
	                        } else {
	                            nextScreen = 3;
	                        }
	                    } else {
	                        nextScreen = 0;
	                    }
	                    cursorX = 2;
	                    setState(1);
	                    return;
	                }
	                state = previousState;
	                break;

	            case 1:
	                animFrame = 0;
	                state = 25;
	                break;

	            case 2:
	                resetMatch();
	                break;

	            case 3:
	                state = 19;
	                break;

	            case 4:
	                // cameraX selects a frameData slot and wraps within 0..23. Leaving through
	                // state 32 steps it back with the same wrap.
	                animPos = 0;
	                animDelay = 10;
	                aiStepA = 7;
	                cameraX += 1;
	                if (cameraX == 24)
	                    cameraX = 0;
	                state = 32;
	                break;

	            case 5:
	                state = 17;
	                break;

	            case 6:
	                clearScores();
	                resetLevel();
	                state = 18;
	                break;
	            }
	        }

	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }

	        if ((keyCode & 8) != 0 && animFrame < menuCount - 1) {
	            animFrame++;
	            keyCode = 0;
	        }
	        break;

	    case 17: // 退出确认
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            if (gameMode == 0 && unlocked[2]) {
	                PoolGame.onBallPocketed();
	                nextScreen = 9;
	            } else if (gameMode == 0) {
	                nextScreen = 3;
	            }
	            cursorX = 2;
	            setState(1);
	            break;
	        }

	        if ((keyCode & 32) != 0) {
	            keyCode = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 20:
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            state = 0;
	        }
	        break;

	    case 21:
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 22:
	        if (--stateTimer == 0) {
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 23:
	        if (--delay < 0)
	            state = 24;
	        break;

	    case 24:
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 25:
	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }
	        if ((keyCode & 8) != 0 && animFrame < 6) {
	            animFrame++;
	            keyCode = 0;
	        }
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 26:
	        if ((keyCode & 80) != 0) {
	            keyCode = 0;
	            stateTimer = 25;
	            state = 11;
	        }
	        break;

	    case 27: // 选择球组
	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }
	        if ((keyCode & 8) != 0 && animFrame < 1) {
	            animFrame++;
	            keyCode = 0;
	        }
	        if ((keyCode & 80) != 0) {
	            // After the group choice, each recorded event with a value below 2 that belongs to
	            // the other group lowers this side's stats[6+ammo] by one. Events of the chosen
	            // group net to zero.
	            for (int event = 0; event < eventCount; ++event) {
	                if (eventList[event] < 2)
	                    stats[6 + ammo]--;
	                if (eventList[event] == animFrame)
	                    stats[6 + ammo]++;
	            }
	            // The two sides always get opposite groups (0 and 1).
	            dirOffset[ammo] = animFrame;
	            dirOffset[ammo ^ 1] = animFrame ^ 1;
	            keyCode = 0;
	            state = 0;
	        }
	        break;

	    case 28:
	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }
	        if ((keyCode & 8) != 0 && animFrame < 2) {
	            animFrame++;
	            keyCode = 0;
	        }
	        if ((keyCode & 80) != 0) {
	            if (animFrame == 1) {
	                resetLevel();
	                bulletY = 4;
	            }
	            // Option 2 also hands the turn to the other side. health records who had it, so
	            // state 0 can see the change.
	            if (animFrame == 2) {
	                resetLevel();
	                bulletY = 4;
	                health = ammo;
	                ammo ^= 1;
	            }
	            // If ball 0 is off the table, the next turn begins with cue-ball placement.
	            if (ballPositions[0][21] == 0) {
	                aimReady = true;
	                boardLocked = true;
	                pickTaunt();
	                bulletY = 4;
	            }
	            keyCode = 0;
	            state = 0;
	        }
	        break;

	    case 29:
	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }
	        if ((keyCode & 8) != 0 && animFrame < 1) {
	            animFrame++;
	            keyCode = 0;
	        }
	        if ((keyCode & 80) != 0) {
	            if (animFrame == 0)
	                frameTicks = 1;
	            keyCode = 0;
	            state = 0;
	        }
	        break;

	    case 30:
	        if ((keyCode & 4) != 0 && animFrame > 0) {
	            animFrame--;
	            keyCode = 0;
	        }
	        if ((keyCode & 8) != 0 && animFrame < 1) {
	            animFrame++;
	            keyCode = 0;
	        }
	        if ((keyCode & 80) != 0) {
	            if (animFrame == 0) {
	                health = ammo;
	                ammo ^= 1;
	            }
	            keyCode = 0;
	            state = 0;
	        }
	        break;

	    case 32:
	        if ((keyCode & 80) != 0) {
	            // aiStepA cycles 7..14 while this view is open, and it is restored from aiStepB on
	            // exit.
	            if (++aiStepA > 14)
	                aiStepA = 7;
	            keyCode = 0;
	        }
	        if ((keyCode & 32) != 0) {
	            if (--cameraX < 0)
	                cameraX = 23;
	            buildMenu();
	            state = 16;
	            keyCode = 0;
	            aiStepA = aiStepB;
	            break;
	        }
	        break;

	    case 33:
	        if ((keyCode & 80) != 0) {
	            aiStepA = aiStepB;
	            state = 3;
	            keyCode = 0;
	        }
	        break;
	    }
	}

	/**
	 * Draws the player names, group icons, turn arrow and ball strip for a 176x220 screen. Anchor
	 * 20 is TOP|LEFT and 24 is TOP|RIGHT.
	 */
	private static void drawHud(Graphics g, int y) {
        String sPlayer1 = "\u73a9\u5bb6\u4e00"; // 玩家一
        String sPlayer2 = "\u73a9\u5bb6\u4e8c"; // 玩家二
        if (gameMode != 3) {
            int offsetX = 0;
            int offsetY = 0;
            Integer nameWidth = new Integer(g.getFont().stringWidth(sPlayer1));
            // Sizes are cached as signed bytes and always read back with &255, which keeps values
            // up to 255 intact.
            hudData[0] = nameWidth.byteValue();
            Integer nameHeight = new Integer(g.getFont().getHeight());
            hudData[1] = nameHeight.byteValue();
            g.setClip(1, y, hudData[0] & 255, hudData[1] & 255);
            int oldColor = g.getColor();
            g.setColor(16777215);
            g.drawString(sPlayer1, 1, y, 20);
            g.setColor(oldColor);
            if (layout == 1 || gameMode2 != 2) {
                int icon = dirOffset[0];
                // The current side's icon is replaced by icon 2 when bestScore is set and
                // bestCount is 0.
                if (bestScore != 0 && bestCount == 0 && ammo == 0) {
                    icon = 2;
                }
                if (icon >= 0 && icon < 3) {
                    int iconX = 1 + (hudData[0] & 255) + 2;
                    // iconBounds holds four bytes per icon: clip width, clip height, and x and y
                    // offsets into bulletImage. Drawing the sheet shifted under the clip shows
                    // only that cell.
                    int base = icon << 2;
                    g.setClip(iconX, y, iconBounds[base + 0] & 255, iconBounds[base + 1] & 255);
                    g.drawImage(bulletImage, iconX - (iconBounds[base + 2] & 255), y - (iconBounds[base + 3] & 255), 20);
                }
            }
            if (layout != 1) {
                int rightX = 176 - ((hudData[4] & 255) + 1);
                Integer nameWidth2 = new Integer(g.getFont().stringWidth(sPlayer2));
                hudData[4] = nameWidth2.byteValue();
                Integer nameHeight2 = new Integer(g.getFont().getHeight());
                hudData[5] = nameHeight2.byteValue();
                g.setClip(rightX, y, hudData[4] & 255, hudData[5] & 255);
                int oldColor2 = g.getColor();
                g.setColor(16777215);
                g.drawString(sPlayer2, rightX, y, 20);
                g.setColor(oldColor2);
                if (gameMode2 != 2) {
                    int icon2 = dirOffset[1];
                    if (bestScore != 0 && bestCount == 0 && ammo == 1) {
                        icon2 = 2;
                    }
                    if (icon2 >= 0 && icon2 < 3) {
                        int base = icon2 << 2;
                        rightX = 176 - (1 + (hudData[4] & 255) + (iconBounds[base + 0] & 255) + 2);
                        g.setClip(rightX, y, iconBounds[base + 0] & 255, iconBounds[base + 1] & 255);
                        g.drawImage(bulletImage, rightX - (iconBounds[base + 2] & 255), y - (iconBounds[base + 3] & 255), 20);
                    }
                }
            } else {
                g.setGrayScale(255);
                g.setFont(font);
                g.setClip(0, 0, 176, 220);
                // Two digits are drawn right-aligned at x 174, with the tens place blank below 10.
                if (displayScore >= 10) {
                    charBuffer[0] = (char) (displayScore / 10 + 48);
                } else {
                    charBuffer[0] = 32;
                }
                charBuffer[1] = (char) (displayScore % 10 + 48);
                g.drawChars(charBuffer, 0, 5, 174, y, 24);
            }
            int arrowX;
            if (ammo == 0) {
                arrowX = 1;
            } else {
                arrowX = 176 - ((hudData[8] & 255) + 1);
            }
            g.setClip(arrowX, y + (hudData[1] & 255), hudData[8] & 255, hudData[9] & 255);
            g.drawImage(arrowImage, arrowX - (hudData[10] & 255), y + (hudData[1] & 255) - (hudData[11] & 255), 20);
        }
        int ballX;
        if (layout != 1 && gameMode2 == 2) {
            ballX = 74;
            g.setClip(73, 0, 28, 220);
            g.setGrayScale(255);
            // Each ball cell is 9 pixels wide. For cueState 9 the highlight is at 91, and the
            // strip is drawn at 92-72=20 so ball 9 lands under it.
            if (cueState > 7) {
                g.fillRect(73 + (cueState - 7) * 9, y - 1, 10, 10);
                ballX = 74 + (cueState - 7) * 9;
            } else {
                g.fillRect(73, y - 1, 10, 10);
            }
            g.drawImage(ballsImage, ballX - (cueState - 1) * 9, y, 20);
        }
    }
}
