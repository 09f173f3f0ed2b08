import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game as static state behind one canvas, drawn for a fixed 176x220 screen. The
 * integer in state picks what each frame updates and draws.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread;
    public static int keyCode;
    public static PoolGame board;
    public static boolean dirty;
    public static int flags;
    public static int timer;
    public static int counter;
    public static int option;
    public static Random random;
    private static int[] sinTable;
    private static short[] atanTable;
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
    public static int difficulty;
    private static int currentScore;
    public static int[] stats;
    private static int aimOffset;
    private static int bounceCount;
    private static int foulCount;
    private static int flashTimer;
    private static char[] charBuffer;
    private static int heading;
    public static int colorIndex;
    private static int loadError;
    private static int pendingAction;
    private static short[] aiBuffer;
    private static int animPos;
    private static int animDelay;
    private static int aiState;
    private static int animState;
    private static int[] shapeVertexList;
    private static int matchState;
    private static int turnFlags;
    private static int turnStep;
    private static int[] ballIndices;
    private static int[][] balls;
    private static int cameraX;
    private static int frameIndex;
    private static short[][] frameData;
    private static int[] screenCoords;
    private static int[] pieceCoords;
    private static int idleCounter;
    private static int blinkTimer;
    private static int[] blinkFrames;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static Image frameImage;
    private static byte[] clipTable;
    private static byte[] iconBounds;
    private static byte[] mapData;
    private static byte[] hudData;
    private static Image bgImage;
    private static Image hudImage;
    private static Image cueballImage;
    public static Image mysImage;
    private static Image bulletImage;
    private static Image cueImage;
    private static Image ballsImage;
    private static Image coinImage;
    private static Image explosionImage;
    private static Image arrowImage;
    private static Image[] digitImages;
    private static Image camImage;
    private static int[] challengeData;
    private static int[] envelope = new int[6];
    private static int menuCount;
    private static byte[][] ballRects;
    private static int dirtyFlags;


    /**
     * Draws the overlay for the current state. Several timed states also count stateTimer down
     * here and switch state when it reaches zero, so painting drives those transitions and must
     * run exactly once per frame.
     */
    private static void paintScreen(final Graphics g) {
        switch (state) {
            case 1:
                if (gameMode == 1 && ammo != health) {
                    g.setClip(0, 0, 176, 220);
                    PoolGame.drawTitledPanel(g, 3 + ammo, 88, 55);
                    return;
                }
                return;

            case 3:
                g.setClip(0, 0, 176, 220);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning both panels to the
                // bottom corners.
                g.drawImage(bgImage, 2, 219, 36);
                g.drawImage(hudImage, 174, 219, 40);
                return;

            case 4: {
                int width = 0;
                int height = 0;
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                // Seven 32-pixel tiles anchored TOP|RIGHT at 0..192 cover the full 220-pixel strip
                // height.
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(explosionImage, 142, i * 32, 24);
                }
                int x = 147;
                g.drawImage(cueballImage, 147, 66, 20);
                // Keeps the cue out of the soft-key label row at the bottom.
                g.setClip(0, 0, 176, 220 - (PoolGame.fontHeights[0] + 1));
                g.setColor(255, 0, 0);
                g.fillRect(151, 152, 16, 1);
                g.setColor(0, 0, 0);
                g.fillRect(159, 96, 4, 128);
                g.drawImage(cueImage, 157, 92, 20);
                g.setClip(0, 0, 176, 220);
                PoolGame.drawLeftSoftKey(g);
                PoolGame.drawRightSoftKey(g);
                if ((foulCount == 0) && (flashTimer == 0)) {
                    // The spin dot starts from the cue-ball centre, 11,12 into the image at
                    // 147,66. With no offsets it sits at 158,78, and fillRect centres the 3x3 dot
                    // on that point.
                    int dotX = 147 + (11 + bounceCount);
                    int dotY = 66 + (12 - aimOffset);
                    g.setColor(0);
                    g.fillRect(dotX - 1, dotY - 1, 3, 3);
                    return;
                }
                // mapData holds cell width and height, then an x,y offset pair for each of three
                // frames at bytes 2, 6 and 10. The clip shows one cell of the sheet.
                int y = 66 - (mapData[1] & 0xff);
                int frame = 0;
                if (flashTimer != 0) {
                    frame = 8;
                    x = 159 - ((mapData[1] & 0xff) >> 1);
                } else if (foulCount < 0) {
                    frame = 4;
                    x = 171 - (mapData[1] & 0xff);
                }
                g.setClip(x, y, mapData[0] & 0xff, mapData[1] & 0xff);
                g.drawImage(coinImage, x - (mapData[frame + 2] & 0xff), y - (mapData[frame + 3] & 0xff), 20);
                return;
            }

            case 5: {
                int width = 0;
                int height = 0;
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(explosionImage, 142, i * 32, 24);
                }
                int x = 0;
                g.setColor(0, 0, 0);
                g.drawLine(142, 0, 142, 220);
                g.drawLine(175, 0, 175, 220);
                g.drawImage(cueballImage, 147, 66, 20);
                g.setClip(0, 0, 176, 220 - (PoolGame.fontHeights[0] + 1));
                g.setColor(255, 0, 0);
                g.fillRect(151, 152, 16, 1);
                g.setColor(0, 0, 0);
                g.fillRect(159, 96, 4, 128);
                g.drawImage(cueImage, 157, 92, 20);
                g.setClip(0, 0, 176, 220);
                PoolGame.drawLeftSoftKey(g);
                PoolGame.drawRightSoftKey(g);
                return;
            }

            case 6: {
                int width = 0;
                int height = 0;
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(explosionImage, 142, i * 32, 24);
                }
                int x = 0;
                g.setColor(0, 0, 0);
                g.drawLine(142, 0, 142, 220);
                g.drawLine(175, 0, 175, 220);
                g.drawImage(cueballImage, 147, 66, 20);
                g.setClip(0, 0, 176, 220);
                g.setColor(255, 0, 0);
                g.fillRect(151, 152, 16, 1);
                g.setColor(0, 0, 0);
                // the cue is pulled back by the current shot power
                g.fillRect(159, 92 + cursorY / 4 + 4, 4, 128);
                g.drawImage(cueImage, 157, 92 + cursorY / 4, 20);
                PoolGame.drawLeftSoftKey(g);
                return;
            }

            case 7:
            case 8:
                g.setClip(0, 0, 176, 220);
                g.drawImage(hudImage, 174, 219, 40);
                return;

            case 10:
                return;

            case 11:
                g.setClip(0, 0, 176, 220);
                g.drawImage(bgImage, 2, 219, 36);
                if ((gameMode != 0 || ammo != 1) && aiState == 0) {
                    int x = balls[0][18];
                    int y = balls[0][19];
                    int size = balls[0][20];
                    g.setGrayScale(0xFF);
                    // Brackets sit 3 pixels outside the box read from balls[0][18..20].
                    drawVerticalBracket(g, x + -3, y, size, -1);
                    drawVerticalBracket(g, x + size + 2, y, size, 1);
                    drawHorizontalBracket(g, x, y + -3, size, -1);
                    drawHorizontalBracket(g, x, y + size + 2, size, 1);
                    return;
                }
                return;

            case 12:
                return;

            case 13:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 0, 88, 55);
                if (--stateTimer != 0) {
                    return;
                }
                if (!(gameMode == 3 || layout == 1)) {
                    // Keeps each player's best score in stats[10] or stats[11] before the turn
                    // passes, except in game mode 3 or layout 1.
                    if (currentScore > stats[10 + ammo]) {
                        stats[10 + ammo] = currentScore;
                    }
                    currentScore = 0;
                    ammo ^= 1;
                }
                if (matchState < 5) {
                    if (gameMode2 == 0) {
                        if (matchState == 1 || matchState == 2 || matchState == 3) {
                            turnFlags = 1;
                            turnStep = 0;
                            state = 0;
                            return;
                        }
                        if (matchState == 4) {
                            if (!(gameMode == 3 || layout == 1)) {
                                turnFlags = 1;
                                turnStep = 0;
                            }
                            advanceWave();
                            state = 0;
                            return;
                        }
                    } else {
                        advanceWave();
                        state = 0;
                        return;
                    }
                } else if (matchState == 5) {
                    if (gameMode2 == 2) {
                        placeLower();
                        if (balls[0][21] == 0) {
                            advanceWave();
                            matchState = 4;
                        }
                        state = 0;
                        return;
                    }
                    stateTimer = 50;
                    state = 15;
                    return;
                }
                return;

            case 14:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 7, 88, 55);
                if (--stateTimer != 0) {
                    return;
                }
                currentScore = 0;
                ammo ^= 1;
                if (gameMode2 == 0) {
                    resetLevel();
                    turnFlags = 1;
                    turnStep = 0;
                    matchState = 4;
                    state = 0;
                } else if (gameMode2 == 2) {
                    if (balls[5][21] == 0) {
                        placeLower();
                    }
                    advanceWave();
                    matchState = 4;
                    state = 0;
                    return;
                } else if (gameMode == 0 && ammo == 1) {
                    // The low two bits of idleCounter cycle over four rounds. Round 0 skips the
                    // reset and round 1 keeps the player swapped in above. Rounds 2 and 3 swap
                    // back, with health taking the current player.
                    if ((++idleCounter & 3) != 0) {
                        resetLevel();
                        if ((idleCounter & 3) != 1) {
                            health = ammo;
                            ammo ^= 1;
                        }
                        matchState = 4;
                    }
                    state = 0;
                    return;
                } else {
                    animFrame = 0;
                    state = 28;
                    aiState = 0;
                    return;
                }
                return;

            case 15:
                g.setClip(0, 0, 176, 220);
                if (gameMode != 3) {
                    PoolGame.drawTitledPanel(g, (gameMode == 0) ? 48 + ammo : 1 + ammo, 88, 55);
                }
                if (--stateTimer != 0) {
                    return;
                }
                // Read by the menu built next: 2 only when player 0 is up in game mode 0.
                pendingAction = (gameMode == 0 && ammo == 0) ? 2 : 1;
                buildMenu();
                state = 16;
                return;

            case 16:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawOptionList(g, animFrame, envelope, menuCount);
                return;

            case 17:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 6, 88, 55);
                PoolGame.drawYesNoKeys(g);
                return;

            case 18:
                // One-shot state: it shows the message once, then moves on to the dialog state
                // that draws it every frame.
                PoolGame.showMessage(difficulty, 168);
                animFrame = 0;
                state = 20;
                return;

            case 19:
                PoolGame.showMessage(difficulty, 168);
                animFrame = 0;
                state = 21;
                return;

            case 20:
            case 21:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawStatsDialog(g, difficulty, animFrame, 16, state == 20);
                return;

            case 22:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 41, 88, 55);
                return;

            case 23:
                return;

            case 24:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawResultDialog(g, difficulty, 16);
                return;

            case 25:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawShotList(g, animFrame);
                return;

            case 26:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 3 + ammo, 88, 55);
                PoolGame.drawTitledPanel(g, 5, 88, 55 + PoolGame.fontHeights[1] + 4);
                PoolGame.drawLeftSoftKey(g);
                return;

            case 27:
                g.setClip(0, 0, 176, 220);
                if (gameMode2 == 0) {
                    PoolGame.drawScrollOptionList(g, 8, 23, 2, animFrame);
                    return;
                } else {
                    PoolGame.drawScrollOptionList(g, 8, 9, 2, animFrame);
                }
                return;

            case 28:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawScrollOptionList(g, 11 + ammo, 13, 3, animFrame);
                return;

            case 29:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawScrollOptionList(g, 16 + ammo, 18, 2, animFrame);
                return;

            case 30:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawScrollOptionList(g, 20, 18, 2, animFrame);
                return;

            case 31:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 21, 88, 55);
                if (--stateTimer != 0) {
                    return;
                }
                state = 0;
                return;

            case 32:
                g.setClip(0, 0, 176, 220);
                g.drawImage(camImage, 2, 219, 36);
                g.drawImage(hudImage, 174, 219, 40);
                return;

            case 33:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 22, 88, 0);
                PoolGame.drawLeftSoftKey(g);
                return;

            default:
                return;
        }
    }

    private static void loadAssets(int stage) {
        System.gc();
        try {
            switch (stage) {
                case 0: {
                    // Each of the 32 records is a count byte followed by count*4 bytes. Each copy
                    // gets one extra trailing -1 as an end marker; a count of 3 gives 12 data
                    // bytes in a 13-byte array.
                    byte[] buffer = loadBytes("/ballrects.bin", 1308);
                    ballRects = new byte[32][];
                    int off = 0;
                    for (int i = 0; i < 32; i++) {
                        int sizeRect = buffer[off] << 2;
                        ballRects[i] = new byte[sizeRect + 1];
                        System.arraycopy(buffer, ++off, ballRects[i], 0, sizeRect);
                        ballRects[i][sizeRect] = -1;
                        off += sizeRect;
                    }
                    break;
                }

                case 1:
                    backBuffer = Image.createImage(176, 220);
                    backBuffer2 = backBuffer.getGraphics();
                    break;

                case 2: {
                    digitImages = new Image[4];
                    digitImages[0] = Image.createImage("/wall_side.png");
                    digitImages[1] = Image.createImage("/wall_corner.png");
                    digitImages[2] = Image.createImage("/wall_brick.png");
                    digitImages[3] = Image.createImage("/wall_window.png");
                    blinkFrames = loadInts("/pooltable.bin", 4224);
                    // pooltable.bin must already be loaded: its header gives the destination
                    // offset (element 3) and the length (element blinkFrames[0]+1) of the section
                    // that the colour file overlays.
                    System.arraycopy(loadInts("/tc" + colorIndex + ".bin", 480), 0, blinkFrames,
                            blinkFrames[3], blinkFrames[blinkFrames[0] + 1]);
                    break;
                }

                case 3: {
                    initSinTable();
                    challengeData = loadInts("/chal.bin", 2748);
                    cueImage = Image.createImage("/cue.png");
                    hudImage = Image.createImage("/gm.png");
                    bgImage = Image.createImage("/gs.png");
                    break;
                }

                case 4:
                    coinImage = Image.createImage("/spinjump.png");
                    mapData = loadBytes("/spinjump.bin", 12);
                    explosionImage = Image.createImage("/rip.png");
                    arrowImage = Image.createImage("/hud.png");
                    hudData = loadBytes("/hud.bin", 12);
                    mysImage = Image.createImage("/mys.png");
                    ballsImage = Image.createImage("/9balls.png");
                    camImage = Image.createImage("/cam.png");
                    break;

                case 5:
                    bulletImage = Image.createImage(((gameMode2 != 0) && (layout != 1)) ? "/icons2.png" : "/icons.png");
                    iconBounds = loadBytes("/icons.bin", 12);
                    cueballImage = Image.createImage("/cueball.png");
                    break;

                case 6: {
                    byte[] shade = loadBytes("/shadpals.bin", 48);
                    frameImage = loadImageFrame(loadBytes("/shadow.png", 288), shade, 288, colorIndex);
                    clipTable = loadBytes("/shadow.bin", 100);
                    // The last 8 entries, 1024..1031, come straight from atan.bin elements 24..31.
                    // The loop then makes eight fillTrig calls, taking value pairs from elements
                    // 0..15 with radius 0, 128, ... 896.
                    atanTable = new short[1032];
                    short[] buf = loadShorts("/atan.bin", 64);
                    System.arraycopy(buf, 24, atanTable, 1024, 8);
                    int radius = 0;
                    for (int i = 0; i < 16; i += 2) {
                        fillTrig(buf, buf[i], radius, buf[i + 1]);
                        radius += 128;
                    }
                    break;
                }

                case 7:
                case 8: {
                    // Relies on stage 2 having filled blinkFrames. Three ints are kept per entry,
                    // so a count of 10 allocates 30-element coordinate arrays.
                    int count = blinkFrames[blinkFrames[0] + 0];
                    screenCoords = new int[count * 3];
                    pieceCoords = new int[count * 3];
                    charBuffer = new char[6];
                    shapeVertexList = new int[64];
                    frameData = new short[24][51];
                    balls = new int[16][27];
                    ballIndices = new int[16];
                    System.gc();
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("load error: " + e.getMessage());
            loadError = 1;
        }
    }

    /**
     * Drops every loaded asset so the garbage collector can reclaim it. The loadAssets stages must
     * run again before anything that draws or simulates.
     */
    private static void clearAnimation() {
        if (ballRects != null) {
            for (int i = 0; i < 32; i++) {
                ballRects[i] = null;
            }
        }
        ballRects = null;
        backBuffer2 = null;
        backBuffer = null;
        if (digitImages != null) {
            digitImages[0] = null;
            digitImages[1] = null;
            digitImages[2] = null;
            digitImages[3] = null;
        }
        digitImages = null;
        blinkFrames = null;
        sinTable = null;
        challengeData = null;
        cueImage = null;
        hudImage = null;
        bgImage = null;
        coinImage = null;
        mapData = null;
        explosionImage = null;
        arrowImage = null;
        hudData = null;
        mysImage = null;
        ballsImage = null;
        camImage = null;
        bulletImage = null;
        iconBounds = null;
        cueballImage = null;
        frameImage = null;
        clipTable = null;
        atanTable = null;
        screenCoords = null;
        pieceCoords = null;
        charBuffer = null;
        shapeVertexList = null;
        frameData = null;
        balls = null;
        ballIndices = null;
        System.gc();
    }

    private static void resetMatch() {
        cameraX = 0;
        frameIndex = 0;
        clearScores();
        resetLevel();
        // Needs the stage 7/8 arrays; -1 marks each of the 64 slots as empty.
        for (int i = 0; i < 64; i++) {
            shapeVertexList[i] = -1;
        }
        ammo = 0;
        if (layout == 1) {
            state = 18;
        } else {
            // Shift binds tighter than &, so this takes bit 5 of a random int as a coin toss for
            // who breaks. With layout 1, player 0 always starts.
            ammo = random.nextInt() >> 5 & 1;
            state = 26;
        }
        // health remembers which player started.
        health = ammo;
        stateTimer = 25;
        System.gc();
    }

    private static void advanceAnimation() {
        boolean full;
        int idx = animPos;
        if (idx == 0) {
            animState = -1;
            full = true;
        } else {
            full = false;
        }
        // the first frame holds absolute positions, later ones hold packed byte deltas
        for (int i = 0; i < 16; i++) {
            if ((aiBuffer[idx] & 0xFFFF) == 0x8080) {
                // A 0x8080 word marks a ball that is off the table; Short.MIN_VALUE in its x slot
                // records that. The word is still consumed like a normal entry, so later balls
                // stay aligned.
                frameData[cameraX][i * 3] = Short.MIN_VALUE;
            } else if (full) {
                frameData[cameraX][i * 3] = aiBuffer[idx];
                frameData[cameraX][i * 3 + 1] = aiBuffer[idx + 1];
            } else {
                // Each half of the word is a signed byte delta. Shifting left 24 then right 24
                // sign-extends it, so 0x00FE adds -2 to x rather than 254.
                frameData[cameraX][i * 3] += (aiBuffer[idx] & 0x00FF) << 24 >> 24;
                frameData[cameraX][i * 3 + 1] += ((aiBuffer[idx] & 0xFF00) >> 8) << 24 >> 24;
            }
            if (full) {
                idx += 2;
            } else {
                idx++;
            }
            // Only ball 0 carries a third word in the stream; the third slot of every other ball
            // is zeroed.
            if (i == 0) {
                frameData[cameraX][i * 3 + 2] = aiBuffer[idx];
                idx++;
            } else {
                frameData[cameraX][i * 3 + 2] = 0;
            }
        }
        frameData[cameraX][48] = 0;
        // Skips the word that separates one frame record from the next.
        idx++;
        // While animDelay runs, animPos is not advanced, so the same record is read again. This is
        // used only after a restart, where the record is the absolute first frame, so repeating it
        // does not accumulate deltas.
        if (animDelay > 0) {
            animDelay--;
        } else {
            animPos = idx;
        }
        // end marker: restart from the beginning after a pause
        if ((aiBuffer[idx] & 0xFFFF) == 0x8081) {
            animPos = 0;
            animDelay = 10;
        }
    }

    private static void updateGame() {
        if (dirty) {
            keyCode = 0;
            // In state 10 the pause request stays pending and is retried on a later frame.
            if (state != 10) {
                dirty = false;
                // Opening the menu while power is charging abandons the stroke and returns to
                // aiming with the power reset.
                if (state == 6) {
                    accel = 0;
                    cursorY = 0;
                    state = 5;
                }
                // States that are already menus or dialogs do not open the pause menu again.
                if (state != 16 && state != 25 && state != 19 && state != 21 && state != 17) {
                    if (state == 32) {
                        // In replay, pausing steps the 24-frame ring back one frame (0 wraps to
                        // 23) and leaves previousState unchanged.
                        if (--cameraX < 0) {
                            cameraX = 23;
                        }
                    } else {
                        previousState = state;
                    }
                    buildMenu();
                    state = 16;
                }
            }
        }
        if (state != 12) {
            updateState();
            if (state == 33) {
                dirtyFlags |= 2;
            } else if (state == 32) {
                advanceAnimation();
            } else if (state == 3) {
                // Key bit 0x80 toggles option bit 2, which hides the bounce trace; the key is
                // consumed so it toggles once per press.
                if ((keyCode & 0x80) != 0) {
                    PoolGame.optionFlags ^= 2;
                    keyCode = 0;
                }
                if ((PoolGame.optionFlags & 2) == 0) {
                    traceBounces(heading, 600);
                }
            }
        }
        if (state == 12) {
            if (blinkTimer != 0) {
                updatePhysics();
            }
            // cameraX walks the 24-frame ring; the turn ends when it catches up with frameIndex.
            if (++cameraX == 24) {
                cameraX = 0;
            }
            if (cameraX == frameIndex) {
                updateTurn();
            }
        }
        updateCamera();
    }

    /**
     * Order matters: the scene and cue guide go down first, the HUD over them, and paintScreen
     * last so its overlays sit on top.
     */
    private static void drawFrame(Graphics g) {
        g.setClip(0, 0, 176, 220);
        drawMenu(g);
        renderScene(g);
        if (state == 3 || state == 7 ||
                state == 8 || state == 4 ||
                state == 5 || state == 6) {
            drawCueGuide(g, heading);
        }
        drawHud(g, 1);
        paintScreen(g);
    }
}
