import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static Pool2 pool;
  private static boolean ready;
  public static Thread gameThread;
  private static byte[] keyMap;
  public static int keyCode;
  private static Font font;
  private static byte[] buffer;
  public static PoolGame board;
  public static boolean dirty;
  private static Image[] logoImages;
  public static int flags;
  private static int splashStep;
  public static int cellSize;
  public static int cueAngle;
  public static int cursorX;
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
  private static int offsetX;
  private static int offsetY;
  private static int delay;
  public static boolean[] unlocked = new boolean[3];
  public static int difficulty;
  private static int spare;
  private static int currentScore;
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
  public static int colorIndex;
  private static int heading;
  private static int loadError;
  private static int clipIndex;
  private static int pendingAction;
  private static int[] colorTable = new int[32];
  private static short[] aiBuffer;
  private static int animPos;
  private static int animDelay;
  private static int nextScreen = 0;
  private static int[] dirDeltas = { 0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 
    0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 
    1 };

  private static int[] animFrames = { 4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
    6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
    12 };

  /**
   * Same values as animFrames but a separate array; editing one leaves the other unchanged.
   */
  public static int[] levelSizes = { 4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
    6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
    12 };

  public static boolean redraw;
  private static int angleX;
  private static int angleY;
  private static int cameraDepth;
  private static int aiStepA;
  private static int aiStepB;
  private static int animState;
  private static int animTimer;
  private static int camX;
  private static int camY;
  private static int enemyCount;
  private static int bulletCount;
  private static int[] ballIds;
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
  private static int[] screenCoords;
  private static int[] pieceCoords;
  private static int[] clipScratch = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0 };

  private static int[] clipPoints = { 0, 0, 0, 0, 0, 0, 0, 0 };
  private static int bestScore2;
  private static int bestDist;
  private static int bestFlag;
  private static int bestAngle;
  private static int bestIndex;
  private static int bestShotPocket;
  private static int bestShotX;
  private static int bestShotY;
  private static int breakSide;
  private static int idleCounter;
  public static int[] boardSize;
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
  /**
   * Indexed by colorIndex, which must be 0..3.
   */
  private static int[] levelColors = { 41088, 3174560, 9466016, 12582912 };

  private static int[][] directionTable = { { 254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 
    1, 0, 1, 0, 1, 0 }, { 254, 0, 1, 1, 0, 255, 0, 1, 
    1, 0, 0, 0, 1, 0, 1, 1 }, { 254, 1, 6, 7, 4, 255, 3, 
    2, 8, 5 } };

  private static int[][] animTable = { { 0, 3, 1, 1, 3, 8, 3, 1, 
    3, 1, 1, 3, 1, 3, 1, 3 }, { 0, 15, 3, 2, 10, 8, 12, 6, 
    1, 11, 13, 9, 5, 14, 7, 4 }, { 0, 1, 6, 7, 4, 9, 3, 
    2, 8, 5 } };

  private static int[] palette = { 16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 
    0, 16768273, 3386077, 16711680, 6684842, 16742144, 43554, 5570577 };

  private static int[][] spawnTable = { { 0, 0, 0, 0, 7208960 }, { -92, 0, 0, 0, 1966080 }, { -100, 0, 0, 0, 1966080 }, { -92, 0, 0, 0, 1966080 }, { -100, 0, 0, 0, 1966080 }, { -72, 10, 0, -100, 4915200 }, { -72, 246, 0, 100, 4915200 }, { -60, 10, 0, -100, 4915200 }, { -60, 246, 0, 100, 4915200 }, { -92, 328, -80, 180, 1966080 }, { -92, 392, -80, 0, 1966080 }, { -92, 456, -80, -180, 1966080 }, { -92, 184, 80, 180, 1966080 }, { -92, 120, 80, 0, 1966080 }, { -92, 56, 80, -180, 1966080 } };

  public static int[][] enemyTable = { { 8, 4, 50, 50, -5, 0, 0, 10000, 25 }, { 8, 4, 70, 70, 1, 0, 0, 6000, 5 }, { 10, 4, 98, 90, 0, 1, 0, 500, 12 }, { 8, 4, 50, 40, -5, 0, 0, 10000, 25 }, { 8, 4, 65, 60, -2, 0, 0, 8000, 50 }, { 10, 4, 96, 92, 0, 1, 1, 200, 25 }, { 8, 4, 55, 55, -2, 0, 0, 8000, 50 }, { 8, 4, 70, 65, -2, 1, 0, 4000, 37 }, { 10, 4, 100, 100, 0, 1, 1, 100, 12 }, { 10, 3, 100, 100, 0, 1, 1, 100, 12 } };

  /**
   * Same values as the last row of enemyTable, held as a separate array.
   */
  private static int[] bossTable = { 10, 3, 100, 100, 0, 1, 1, 100, 12 };
  private static byte[][] frameBytes;
  /**
   * Each row is a list terminated by -1.
   */
  private static int[][] blockRectsB = { { 2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1 }, { 2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1 }, { 2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1 }, { 2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1 }, { 2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1 }, { 2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1 }, { 2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1 }, { 1, 7, 23, 11, 0, 10, 25, 5, -1 }, { 1, 7, 22, 10, 0, 9, 24, 6, -1 }, { 1, 6, 21, 11, 0, 9, 23, 5, -1 }, { 1, 6, 20, 10, 0, 9, 22, 5, -1 }, { 1, 6, 19, 9, 0, 8, 21, 5, -1 }, { 1, 6, 18, 8, 0, 8, 20, 4, -1 }, { 1, 5, 17, 9, 0, 7, 19, 5, -1 }, { 1, 5, 16, 8, 0, 7, 18, 4, -1 }, { 1, 5, 15, 7, 0, 6, 17, 5, -1 }, { 1, 4, 14, 8, 0, 5, 16, 6, -1 }, { 1, 4, 13, 7, 0, 5, 15, 5, -1 }, { 1, 4, 12, 6, 0, 5, 14, 4, -1 }, { 1, 4, 11, 5, 0, 5, 13, 3, -1 }, { 1, 3, 10, 1, 0, 4, 12, 4, -1 }, { 1, 3, 9, 5, 0, 4, 11, 3, -1 }, { 1, 3, 8, 4, 0, 4, 10, 2, -1 }, { 0, 3, 9, 3, -1 }, { 1, 2, 6, 1, 0, 3, 8, 2, -1 }, { 0, 2, 7, 3, -1 }, { 0, 2, 6, 2, -1 }, { 0, 1, 5, 3, -1 }, { 0, 1, 4, 2, -1 }, { 0, 1, 3, 1, -1 }, { 0, 0, 1, 2, -1 }, { -1 } };

  public static byte[][] soundTable = { { 1, 1, 4, 8, 4, 8, -1 }, { 2, 2, 4, 8, 4, 8, -1 }, { 8, 8, 1, 2, 1, 2, -1 } };

  public static byte[] volumeTable = { 0, 0, 0 };
  private static int dirtyFlags;
  private static int[] pathPoints = new int[32];
  private static int demoIndex;
  private static int[] rotateTable = { 1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0 };

  public GameCanvas(Pool2 pool1)
  {
    setFullScreenMode(true);
    pool = pool1;
    // Proportional face, bold style, large size.
    font = Font.getFont(32, 1, 16);
    random = new Random();
    stats = new int[12];
    boardSize = new int[9];
    keyMap = new byte[256];
    buffer = new byte[4];
    aiBuffer = new short[2800];
    board = new PoolGame(this);
    for (int i = 0; i < 256; i++)
      keyMap[i] = 0;
    // key codes (low byte) mapped to input bits
    keyMap[50] = 4;
    keyMap[56] = 8;
    keyMap[52] = 1;
    keyMap[54] = 2;
    keyMap[53] = 16;
    keyMap[42] = -128;
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    keyMap[250] = 64;
    keyMap[249] = 32;
    System.gc();
    try
    {
      // Three slots, two filled. A load failure is ignored and leaves the slot null.
      logoImages = new Image[3];
      logoImages[0] = Image.createImage("/logo.png");
      logoImages[1] = Image.createImage("/title.png");
    }
    catch (Exception localException)
    {
    }
    setState(0);
    ready = true;
  }

  public final synchronized void start()
  {
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  public static synchronized void stop()
  {
    gameThread = null;
  }

  public static byte[] loadBytes(String path, int size) {
    byte[] data = null;
    try
    {
      InputStream in = pool.getClass().getResourceAsStream(path);
      // /menu.bin gets 7600 spare bytes past size. Only size bytes are read, and the spare bytes
      // stay zero.
      if (path.equals("/menu.bin")) {
        data = new byte[size + 7600];
      } else {
        data = new byte[size];
      }
      int total = 0;
      int need = size;
      // Loops because read may return fewer bytes than asked. It stops early at end of stream,
      // leaving the tail zero.
      while (need > 0) {
        int r = in.read(data, total, need);
        if (r < 0) break;
        total += r;
        need -= r;
      }

      in.close();
    }
    catch (Exception localException) {
      data = null;
    }
    return data;
  }

  private static short[] loadShorts(String path, int size) {
    short[] data = null;
    try
    {
      InputStream in = pool.getClass().getResourceAsStream(path);
      data = new short[size >> 1];
      int i = 0;
      while (i < size >> 1) {
        int offset = 0; int len = 2;
        while (true) {
          int bytesRead;
          if ((bytesRead = in.read(buffer, offset, len)) > 0) {
            len -= bytesRead;
            offset += bytesRead;
          }
          if ((len <= 0) || (bytesRead == -1)) {
            break;
          }
        }
        // Little-endian: bytes 0x34, 0x12 give 0x1234, and values from 0x8000 become negative.
        // size counts bytes, so an odd last byte is dropped.
        data[i] = (short) ((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8);
        i++;
      }

      in.close();
    }
    catch (Exception localException) {
      data = null;
    }
    return data;
  }

  private static int[] loadInts(String path, int size) {
    int[] data = null;
    try
    {
      InputStream in = pool.getClass().getResourceAsStream(path);
      data = new int[size >> 2];
      int i = 0;
      while (i < size >> 2) {
        int offset = 0; int len = 4;
        while (true) {
          int bytesRead;
          if ((bytesRead = in.read(buffer, offset, len)) > 0) {
            len -= bytesRead;
            offset += bytesRead;
          }
          if ((len <= 0) || (bytesRead == -1)) {
            break;
          }
        }
        // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        data[i] = ((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24);
        i++;
      }

      in.close();
    }
    catch (Exception localException) {
      data = null;
    }
    return data;
  }

  // Builds a 512-entry sine table (65536 = 1.0) from the stored quarter wave.
  private static void initSinTable()
  {
    sinTable = new int[512];
    byte[] data = loadBytes("/sintab.bin", 256);
    int idx = 0;
    for (int half = 0; half < 2; half++) {
      int step = 2; int angle = 0;
      for (int pos = 0; angle < 256; pos += step) {
        int value;
        // Angle 128 is the quarter point. Its value, 1.0 = 65536, does not fit a 16-bit stored
        // entry, so it is set here. The read position then walks back down, so angles 129..255
        // mirror 127..1.
        if (angle == 128) {
          value = 65536;
          step = -step;
        }
        else {
          value = (data[(pos + 0)] & 0xFF) | (data[(pos + 1)] & 0xFF) << 8;
        }
        // The second 256 entries repeat the first half negated, so the table covers one full turn
        // in 512 steps.
        if (half == 1) value = -value;
        sinTable[idx] = value;
        idx++;
        angle++;
      }
    }

    System.gc();
  }

  public final void hideNotify()
  {
    redraw = true;
    dirty = true;
  }

  public final void showNotify()
  {
    // Restarts the loop thread if stop() cleared it; a running thread is left alone.
    start();
    keyCode = 0;
    redraw = true;
    dirty = true;
    if (board != null)
      PoolGame.repaintTicks = 10;
  }

  public final void keyRepeated(int key)
  {
  }

  public final void keyReleased(int key)
  {
    // Releasing any key clears the input, so only one key is tracked at a time.
    keyCode = 0;
  }

  public final void keyPressed(int key)
  {
    // cueAngle holds the current state, as setState writes it. In state 2, -11 is treated as -7,
    // which maps to bit 32; in other states -11 maps to 0.
    if ((key == -11) && (cueAngle == 2))
      key = -7;
    if (key == -5) {
      // -5 takes the same bits as key 53.
      keyCode = (keyMap[53] & 0xFF);
      return;
    }
    // Codes are looked up by low byte, so -3 reads entry 253 (bit 1). Entries left at 0 give
    // keyCode 0. keyMap[42] holds -128, which reads back as 128.
    keyCode = (keyMap[(key & 0xFF)] & 0xFF);
  }

  public final void run()
  {
    // stop() clears gameThread, ending this loop after the current pass. Each pass paints one
    // frame synchronously, and game logic runs inside paint.
    while (gameThread != null) {
      try
      {
        Thread.sleep(0L);
      }
      catch (Exception localException) {
      }
      repaint();
      serviceRepaints();
      if (!isShown()) {
        keyCode = 0;
        dirty = true;
      }
      // State 7 ends the application.
      if (cueAngle == 7)
        pool.exit();
    }
  }

  public final void paint(Graphics graphics)
  {
    // ready is set only at the end of the constructor, so earlier paint calls draw nothing. States
    // 5 to 10 paint nothing here.
    if (ready)
      switch (cueAngle)
      {
      case 0:
        drawLogo(graphics);
        break;
      case 2:
        PoolGame.paint(graphics, keyCode);
        keyCode = 0;
        break;
      case 4:
        updateGame();
        drawFrame(graphics);
        break;
      case 3:
        drawSplash(graphics);
        break;
      case 1:
        drawTransition(graphics);
      }
  }

  public static void setState(int newState)
  {
    keyCode = 0;
    cueAngle = newState;
    switch (newState) {
    case 0:
      // drawLogo times its images from this value.
      flags = (int)System.currentTimeMillis();
      splashStep = 0;
      break;
    case 6:
      break;
    case 9:
      break;
    case 10:
      flags = 5;
      break;
    case 3:
    case 1:
      // States 1 and 3 count down 4 frames before loading starts.
      cellSize = 4;
      break;
    case 5:
      break;
    case 2:
      break;
    case 4:
    case 7:
    case 8:
    }
  }

  private static void drawBackground(Graphics graphics) {
    graphics.setColor(levelColors[colorIndex]);
    graphics.setClip(0, 0, 176, 220);
    graphics.fillRect(0, 0, 176, 220);
    if (board != null) {
      // Negative cellSize is the load progress step.
      PoolGame.drawProgressBar(graphics, -cellSize);
    }
  }

  private static void drawSplash(Graphics graphics) {
    drawBackground(graphics);
    cellSize -= 1;
    if (cellSize == 0) {
      PoolGame.unloadAssets();
      loadError = 0;
    }
    // cellSize counts down from the 4 set by setState. At 0 the old assets are dropped. From then
    // on each frame runs load step -cellSize, 0 through 12.
    if (cellSize <= 0) {
      loadAssets(-cellSize);
      // A failed step restarts with a five-frame countdown, then goes back to step 0.
      if (loadError != 0) {
        clearAnimation();
        cellSize = 5;
        return;
      }
      // After step 12 the match is reset and the state stored in cursorX is entered.
      int progress = -cellSize; if (progress == 12) {
        resetMatch();
        setState(cursorX);
      }
    }
  }

  private static void drawTransition(Graphics graphics) {
    drawBackground(graphics);
    cellSize -= 1;
    if (cellSize == 0)
    {
      try
      {
        clearAnimation();
      }
      catch (Exception localException) {
      }
      loadError = 0;
    }
    if (cellSize <= 0) {
      // Same countdown, loading stage assets for nextScreen; nextScreen returns to 0 after step
      // 12.
      PoolGame.loadStageAssets(-cellSize, nextScreen);
      if (loadError != 0) {
        PoolGame.unloadAssets();
        cellSize = 5;
        return;
      }
      int progress = -cellSize; if (progress == 12) {
        nextScreen = 0;
        setState(cursorX);
      }
    }
  }

  private static void drawLogo(Graphics graphics)
  {
    graphics.setGrayScale(255);
    graphics.fillRect(0, 0, 176, 220);
    if (splashStep < 2)
    {
      graphics.drawImage(logoImages[splashStep], 88, 110, 3);
    }
    int elapsed;
    // flags holds a truncated start time. Subtracting two truncated values still gives the elapsed
    // time across int wraparound. Each logo stays just over one second.
    if ((elapsed = (int)System.currentTimeMillis() - flags) > 1000) {
      flags = (int)System.currentTimeMillis();
      splashStep += 1;
      if (splashStep >= 2) {
        if (logoImages != null) {
          for (int index = 0; index < 3; index++)
            logoImages[index] = null;
          logoImages = null;
          System.gc();
        }
        // After the second image, the logos are freed and stage groups 0 to 8 load within this
        // frame before state 2.
        for (int index = 0; index < 9; index++)
          PoolGame.loadStageAssets(index, 0);
        setState(2);
      }
    }
  }

  private static void fillTrig(short[] table, int start, int base, int step)
  {
    // Reads 128 bits from table[16] onward, most significant bit first. Each set bit advances the
    // angle by step.
    int acc = start; int idx = 16; int bit = 15;
    for (int k = 0; k < 128; k++)
    {
      // Masked to 0..511, the same 512-step turn as sinTable. atanTable must already hold at least
      // base + 128 entries.
      atanTable[(k + base)] = ((short)(acc & 0x1FF));
      if ((table[idx] & 1 << bit) != 0)
        acc += step;
      if (--bit < 0) {
        bit = 15;
        idx++;
      }
    }
  }

  private static int atan2Approx(int dy, int dx) {
    int flip = 0;
    // Folds the vector into the first octant. flip records each fold as a multiple of 128: 512 for
    // negative dy, 256 for negative dx, 128 for swapped axes. Each value selects one 128-entry
    // block of atanTable.
    int result; if (dy < 0) { flip = 512; dy = -dy; }
    if (dx < 0) { flip = 256 | flip; dx = -dx; }
    if (dy == dx) {
      // Equal legs read from entry 1024 up. flip is 0, 256, 512 or 768 here, so flip >> 7 picks
      // 1024, 1026, 1028 or 1030.
      result = atanTable[(1024 + (flip >> 7))];
    } else {
      if (dx < dy) { flip = 128 | flip; int tmp = dy; dy = dx; dx = tmp; }
      if (dx == 0) result = atanTable[flip]; else
        result = atanTable[(flip + (dy << 7) / dx)];
    }
    return result;
  }

  private static int isqrt(int v)
  {
    if (v <= 0) return 0;
    int x = v;
    int prev;
    // Newton step; the shift applies to the whole sum. For v = 10 the values are 10, 5, 3, then 3
    // again, so 3 is returned as the floor root.
    do { prev = x; x = x + v / prev >> 1;
    } while ((x < prev) && (x > 0));
    return x;
  }

  private static Image loadImageFrame(byte[] dest, byte[] src, int length, int frame)
  {
    int offsetA = src[0] & 255 | (src[1] & 255) << 8 | (src[2] & 255) << 16 | (src[3] & 255) << 24;
    int sizeB = src[4] & 255 | (src[5] & 255) << 8 | (src[6] & 255) << 16 | (src[7] & 255) << 24;
    // The header gives, little-endian, the destination offset and the per-frame size. Frame n
    // starts at 8 + size * n, so size 100 and frame 2 copy from byte 208. The copy overwrites that
    // part of dest, then the image is decoded from dest's first length bytes.
    System.arraycopy(src, 8 + sizeB * frame, dest, offsetA, sizeB);
    return Image.createImage(dest, 0, length);
  }

  // Fills a triangle row by row; skipped when it lies wholly off the 176x220 screen.
  private static void fillPolygon(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
  {
    if (((x1 < 0) && (x2 < 0) && (x3 < 0)) || ((y1 < 0) && (y2 < 0) && (y3 < 0)) || ((x1 >= 176) && (x2 >= 176) && (x3 >= 176)) || ((y1 >= 220) && (y2 >= 220) && (y3 >= 220)))
    {
      return;
    }

    clipPoints[0] = x1;
    clipPoints[1] = y1;
    clipPoints[2] = x2;
    clipPoints[3] = y2;
    clipPoints[4] = x3;
    clipPoints[5] = y3;
    int minY = Integer.MAX_VALUE; int maxY = 0;
    // y values sit at the odd indices; both edges start at the first vertex with the smallest y.
    int leftIdx = 1; int rightIdx = 1;
    for (int k = 1; k < 6; k += 2) {
      if (clipPoints[k] < minY) {
        minY = clipPoints[k];
        leftIdx = rightIdx = k;
      }
      if (clipPoints[k] > maxY)
        maxY = clipPoints[k];
    }
    int leftCount = 0; int rightCount = 0;
    int leftX = 0; int rightX = 0;
    int leftStep = 0; int rightStep = 0;
    int y = minY; int yEnd = maxY;
    if (maxY > 220)
      yEnd = 220;
    if (yEnd > y) {
      graphics.setColor(color);
    }

    while (y < yEnd) {
      if (leftCount == 0) {
        int prevY = clipPoints[(leftIdx - 1)];
        // The left edge walks forward through the vertices, wrapping 5 to 1; the right edge walks
        // backward, wrapping to 5. The element before each y is that vertex's x.
        leftIdx += 2;
        if (leftIdx >= 6) leftIdx = 1;
        if ((leftCount = clipPoints[leftIdx] - y) > 0)
          leftStep = (clipPoints[(leftIdx - 1)] - prevY << 16) / leftCount;
        else
          leftStep = 0;
        // An edge that runs past the bottom stops at row 220.
        if (clipPoints[leftIdx] > 220)
          leftCount = 220 - y;
        leftX = prevY << 16;
      }
      if (rightCount == 0) {
        int prevY = clipPoints[(rightIdx - 1)];
        rightIdx -= 2;
        if (rightIdx < 0) rightIdx = 5;
        if ((rightCount = clipPoints[rightIdx] - y) > 0)
          rightStep = (clipPoints[(rightIdx - 1)] - prevY << 16) / rightCount;
        else
          rightStep = 0;
        if (clipPoints[rightIdx] > 220)
          rightCount = 220 - y;
        rightX = prevY << 16;
      }
      // Rows are filled until either edge runs out; the outer loop then moves that side to its
      // next edge.
      while ((leftCount > 0) && (rightCount > 0)) {
        graphics.fillRect(leftX >> 16, y, (rightX >> 16) - (leftX >> 16) + 1, 1);
        leftX += leftStep;
        rightX += rightStep;
        y++;
        leftCount--;
        rightCount--;
      }
    }
  }
}
