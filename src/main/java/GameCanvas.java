/*
 * Runs a pool game on a 176 by 220 MIDP canvas. A thread sleeps 40 ms and repaints, and paint
 * picks the work by appState: the splash images, the staged asset loads, the menu screens handed
 * to PoolGame, or one game tick. In the game state, updateGame drives the turn state machine, the
 * ball physics and the camera, and drawFrame then projects the table model, the depth-sorted ball
 * sprites, the cue, the HUD and the per-state overlays. All state is static and shared: the balls
 * rows hold fixed-point positions, velocities and flags, frameData is a 24-slot ring of rounded
 * positions that physics fills ahead of drawing, and replayData keeps a delta-coded log of the
 * last shot. The computer opponent and the shot hint share one planner, which scores shots to six
 * pockets with line-of-sight tests and falls back to plain and cushion hits. The game arrays exist
 * only between loadAssets and unloadAssets, so the loading state must finish every stage before
 * resetMatch and the game state run.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas for drawing and key events, and implements Runnable for the frame loop. Every
 * field is static, so a second instance would share the same game; the constructor rewrites pool,
 * poolGame, the key table and the work buffers.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Host MIDlet. Its class opens the resources, and run calls its exit once appState reaches 7.
   */
  public static Pool2 pool;
  /**
   * Set at the end of the constructor; until then paint draws nothing.
   */
  private static boolean ready;
  /**
   * The loop in run keeps going while this is non-null, and start() creates a thread only when it
   * is null.
   */
  public static Thread gameThread;
  /**
   * Maps the low byte of a key code to an input bit. Entries left at 0 make a key do nothing.
   */
  private static byte[] keyMap;
  /**
   * Bitmask of the last key pressed, as keyMap gives it. Bits 1 and 2 lower and raise x or the aim
   * heading, 4 and 8 raise and lower y and move menu rows, 16 or 64 (mask 80) confirm, 32 opens
   * the menu and 128 toggles the aim path. keyReleased, setAppState and most handlers clear it.
   */
  public static int keyBits;
  private static Font font;
  /**
   * Four-byte scratch shared by loadShorts and loadInts, so those two loaders must not run at the
   * same time.
   */
  private static byte[] buffer;
  public static PoolGame poolGame;
  /**
   * Set by the hide and show events, and by run whenever the canvas is not shown. On the next game
   * tick updateGame turns it into the pause menu, except while a shot is being struck in state 10.
   */
  public static boolean pauseRequested;
  private static Image[] logoImages;
  /**
   * Truncated System.currentTimeMillis taken when the current splash image appeared.
   * setAppState(10) sets it to 5 instead.
   */
  public static int logoTime;
  /**
   * Which splash image is showing. drawLogo draws entries 0 and 1 and leaves the splash once this
   * reaches 2.
   */
  private static int splashStep;
  /**
   * Counts down by one per loading frame from 4. Once it reaches 0 or below, -loadStep is the load
   * stage to run, 0 to 12.
   */
  public static int loadStep;
  /**
   * Top-level mode read by paint: 0 splash, 1 menu loading, 2 PoolGame screens, 3 match loading, 4
   * game. run exits the MIDlet when it is 7.
   */
  public static int appState;
  /**
   * The appState the loading states enter after stage 12.
   */
  public static int nextAppState;
  public static Random random;
  /**
   * 512 entries per full turn, with 65536 standing for 1.0. Every lookup masks the angle to
   * 0..511, and the cosine is the entry 128 further on.
   */
  private static int[] sinTable;
  /**
   * Angle lookup for atan2Approx: eight 128-entry blocks chosen by the octant flip bits, then
   * entries 1024 to 1031 for exact diagonals.
   */
  private static short[] atanTable;
  /**
   * Match mode. With 0, side 1 is played by the computer using aiSkill; with 1, a panel shows when
   * the side changes; 3 takes the separate scoring path at the top of updateTurn.
   */
  public static int gameMode;
  /**
   * With 1, racks come from challengeData, only side 0 plays, and shots are counted against
   * shotLimits.
   */
  public static int challengeMode;
  /**
   * Rules and rack shape. 0 and 1 use the 15-ball triangle and ball groups, and 2 uses the
   * nine-slot diamond and makes the lowest numbered ball the target.
   */
  public static int gameType;
  /**
   * Turn state for updateState and paintScreen. 12 means balls are moving; updateGame handles it
   * and never passes it to updateState.
   */
  public static int state;
  /**
   * Tick countdown reused by many states for delays, panel display times and the computer's
   * thinking time.
   */
  private static int stateTimer;
  /**
   * Shot strength. A player's charge ends at 2..63 after the divide by 4, and state 10 caps the
   * computer's at 60.
   */
  private static int power;
  /**
   * Per-tick increase of power while charging; it grows by one each tick up to 16.
   */
  private static int accel;
  /**
   * State to return to when the first menu item resumes play.
   */
  private static int previousState;
  /**
   * Side that had the previous turn. State 0 compares it with currentPlayer to add the
   * change-of-side pause in mode 1.
   */
  private static int lastPlayer;
  /**
   * Side to shoot, 0 or 1, flipped with ^ 1.
   */
  public static int currentPlayer;
  /**
   * Highlighted row of whichever menu or choice dialog is open.
   */
  public static int menuRow;
  /**
   * Position of rack slot 5, saved when the diamond rack is built. respotNineBall searches from
   * here.
   */
  private static int nineBallSpotX;
  private static int nineBallSpotY;
  /**
   * Ticks before the challenge success screen appears; state 23 counts it below zero.
   */
  private static int winDelay;
  /**
   * Unlock flags. unlocked[1] lifts the challenge shot limit, and unlocked[2] makes quitting a
   * mode-0 match record a win.
   */
  public static boolean[] unlocked = new boolean[3];
  /**
   * Challenge number. It indexes the pointer table at the start of challengeData, challengeGroups,
   * shotLimits and fewestShots.
   */
  public static int challengeIndex;
  /**
   * Shots taken in the current challenge. resetTable starts it at 1.
   */
  private static int shotCount;
  /**
   * Scoring visits in a row for the current side; it is copied to stats[10 + side] when it beats
   * the best.
   */
  private static int currentRun;
  /**
   * Twelve counters, two per side: 0-1 shots taken, 2-3 visits that scored, 4-5 the percentage of
   * 2-3 over 0-1, 6-7 balls scored, 8-9 shots with a non-zero result, 10-11 best run.
   */
  public static int[] stats;
  /**
   * Ball group each side plays, matching ball column 17, or -1 before the groups are decided.
   */
  private static int[] playerGroups = {0, 0};
  /**
   * Vertical hit offset on the cue ball. Together with spinX it stays inside a circle of radius 8;
   * spinYSteps is the raw counter it follows.
   */
  private static int spinY;
  private static int spinYSteps;
  /**
   * Sideways hit offset, paired with spinXSteps in the same way.
   */
  private static int spinX;
  private static int spinXSteps;
  /**
   * 0, or ±128 after pushing up against the rim of the hit circle. The sign sets the curve
   * direction, and the value becomes the cue ball's column 16.
   */
  private static int curveMode;
  /**
   * 0, or 64 after pushing down against the rim. A non-zero value gives the cue ball an upward
   * speed of power / 3 units per frame.
   */
  private static int jumpMode;
  /**
   * Ticks spent pushing against the rim of the hit circle in state 4.
   */
  private static int edgeTicks;
  /**
   * Six chars for the challenge shot counter. Chars 0-1 hold the count, and 2-4 hold the slash and
   * limit that resetTable writes.
   */
  private static char[] charBuffer;
  /**
   * Selects the cloth colour, the /tc colour file for the table model and the shadow palette; 0 to
   * 3 for clothColors.
   */
  public static int colorIndex;
  /**
   * Aim angle, 0..511 for a full turn. State 10 fires the cue ball along -heading.
   */
  private static int heading;
  /**
   * loadAssets sets this to 1 when a stage throws, and the loading states then unload and retry.
   */
  private static int loadError;
  /**
   * Colour last set by fillTriangle and fillQuadCached, so they can skip repeated setColor calls.
   * drawModel resets it to -1 before drawing.
   */
  private static int lastColor;
  /**
   * 0 while a match runs, then 1 or 2. With 2, the menu's continue item records a win in mode 0.
   */
  private static int matchResult;
  // Last whole-unit x/y of each ball, used to delta-encode the replay
  private static int[] lastBallPos = new int[32];
  /**
   * Shot log. It holds a 34-short keyframe, then 18 shorts per simulated frame, and ends with
   * -32639 (0x8081 unsigned). -32640 (0x8080) marks a ball off the table.
   */
  private static short[] replayData;
  /**
   * Next write position while recording, and next read position while replaying.
   */
  private static int replayPos;
  /**
   * Frames during which advanceReplay keeps showing the first record before playback moves on.
   */
  private static int replayHold;
  /**
   * Screen number that the menu loading state passes to PoolGame.loadStageAssets. It is reset to 0
   * afterwards.
   */
  private static int nextScreen = 0;
  /**
   * Group given to side 0 in each challenge. Side 1 always gets -1.
   */
  private static int[] challengeGroups = { 0, 255, 0, 255, 0, 255, 0, -1, 0, 255, 
    0, 0, 255, 1, 1, 0, 0, 0, 0, 1, 
    1 };

  /**
   * Shot limit per challenge. It is also shown after the slash in the shot counter.
   */
  private static int[] shotLimits = { 4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
    6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
    12 };

  /**
   * Same values as shotLimits but a separate array; editing one leaves the other unchanged.
   */
  public static int[] fewestShots = { 4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 
    6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 
    12 };

  /**
   * When set, drawView rebuilds the back buffer on its next call.
   */
  public static boolean redraw;
  /**
   * Camera values copied from cameraPresets: pitch, heading (0..511), look-at point camX/camY in
   * whole units, and cameraDepth at 16384 per unit, the scale drawModel uses.
   */
  private static int cameraPitch;
  private static int cameraHeading;
  private static int cameraDepth;
  /**
   * Index into cameraPresets, 0 to 14. Presets 1-4 follow the cue ball, 7 and 8 follow a shot, and
   * 9-14 are chosen near pockets.
   */
  private static int camera;
  /**
   * Camera level the player picked while aiming, 0 to 2. States 0 to 3 restore it.
   */
  private static int userCamera;
  /**
   * Preset index last copied into the camera fields. -1 forces a reload.
   */
  private static int loadedCamera;
  /**
   * Ticks before the shot camera may switch again; pocket events set it to 34.
   */
  private static int cameraHold;
  private static int camX;
  private static int camY;
  /**
   * Aim-turn acceleration, 0 to 16, and the count of ticks the turn key has been held.
   */
  private static int aimSpeed;
  private static int aimHoldTicks;
  /**
   * Heads of the per-bucket linked lists that drawBalls builds. Each entry is a ball index or -1,
   * and all must be -1 between frames.
   */
  private static int[] depthBuckets;
  /**
   * Outcome of the last shot, as computeStatus or updateTurn classify it. Certain values send the
   * next turn to cue-ball placement.
   */
  private static int shotResult;
  /**
   * Stays true until a ball drops or flies off, or two balls meet at a relative speed of about
   * 11.3 units per frame or more. While it is set, the computer plays the fixed break.
   */
  private static boolean rackIntact;
  /**
   * Index of the first ball the cue ball touched in the shot, or -1 before any contact.
   */
  private static int firstHit;
  /**
   * Group or ball number the side must hit first. It is 255 when no ball of the side's group is
   * left.
   */
  private static int targetId;
  /**
   * 1 after the side declares a push-out in state 29. computeStatus then clears the result, and
   * the opponent decides in state 30.
   */
  private static int pushOut;
  /**
   * twoVisits is set after certain fouls in gameType 0; twoVisitShots counts the shots checked
   * since then.
   */
  private static int twoVisits;
  private static int twoVisitShots;
  /**
   * True for the first shot after a rack. The bad-break rules and the cushion counting depend on
   * it.
   */
  private static boolean breakShot;
  /**
   * Limits cue-ball placement to y of at most -100 units.
   */
  private static boolean behindLine;
  /**
   * Lowest numbered ball still on the table in gameType 2, or 255 once none of 1..8 is left.
   */
  private static int lowestBall;
  /**
   * Number of values in pottedBalls for the current shot.
   */
  private static int pottedCount;
  /**
   * Column-17 values of the balls potted or lost in the current shot, in order.
   */
  private static int[] pottedBalls;
  // Per ball: 0-2 position, 3-5 velocity, 6-8 step, 9-10 aim direction, 11-13 previous position,
  // 14-15 spin, 16 side spin, 17 ball id, 21 on table, 22 moving, 24 cushion hit
  private static int[][] balls;
  /**
   * Slot of frameData being drawn. It trails frameIndex around the 24-slot ring.
   */
  private static int playbackFrame;
  /**
   * Slot of frameData that physics wrote last. It is -1 right after a shot starts.
   */
  private static int frameIndex;
  /**
   * 24 slots of 51 shorts. Each holds the rounded x, y, z of every ball (x is -32768 for a ball
   * off the table), plus slot 48, which is set when a ball drops in that frame.
   */
  private static short[][] frameData;
  /**
   * Projected screen x and y per model vertex, with x 0x80000000 for a vertex behind the near
   * plane. Three ints per vertex, so offsets match pieceCoords.
   */
  private static int[] screenCoords;
  /**
   * Holds camera-space x, y, z per vertex, 7 bits coarser than viewX, viewY and depth. The clip
   * formulas need both ends of an edge, so visible points are stored too.
   */
  private static int[] pieceCoords;
  /**
   * This holds the camera-space x, y, z of up to four face corners. It is static, so drawModel
   * calls must not overlap. drawProjectedSegment uses 0..5 for its two projected end points.
   */
  private static int[] clipScratch = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0 };

  /**
   * Vertex list for the polygon fillers, as x, y pairs, four points at most.
   */
  private static int[] clipPoints = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Best shot the planners have found so far: score (lower is better), aim angle, target ball,
   * pocket number (-1 for none), pocket point, squared cue-to-ball distance and squared
   * ball-to-pocket distance.
   */
  private static int bestShotScore;
  private static int bestDist;
  private static int bestPocketDist;
  private static int bestAngle;
  private static int bestIndex;
  private static int bestShotPocket;
  private static int bestShotX;
  private static int bestShotY;
  /**
   * Random bit that picks which outer ball of the third row the computer breaks on.
   */
  private static int breakSide;
  /**
   * Counts the computer's bad-break rounds. Its low two bits drive the re-rack pattern in state
   * 14.
   */
  private static int badBreakCount;
  /**
   * Skill row the computer is using, laid out like the opponentSkills rows.
   */
  public static int[] aiSkill;
  /**
   * 1 while any ball moved in the last physics frame.
   */
  private static int ballsMoving;
  /**
   * Table geometry and colours loaded from /pooltable.bin, with the colour section overlaid. This
   * is the layout drawModel reads.
   */
  private static int[] tableModel;
  /**
   * Off-screen copy of the table view, reused until redraw is set.
   */
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static Image shadowImage;
  /**
   * Four bytes per sprite size for the shadow sheet: clip width, clip height and the offset into
   * the sheet.
   */
  private static byte[] shadowCells;
  private static byte[] iconBounds;
  private static byte[] spinJumpCells;
  /**
   * Twelve bytes. Bytes 0-1 and 4-5 receive the two name labels' sizes, and 8-11 give the turn
   * arrow's clip size and sheet offset.
   */
  private static byte[] hudData;
  private static Image selectKeyImage;
  private static Image menuKeyImage;
  private static Image cueballImage;
  public static Image scrollArrowImage;
  private static Image iconImage;
  private static Image cueImage;
  private static Image ballsImage;
  private static Image spinJumpImage;
  private static Image panelEdgeImage;
  private static Image arrowImage;
  private static Image[] wallImages;
  private static Image camImage;
  /**
   * Challenge layouts. Leading entries point to records of a ball count followed by x, y, kind
   * triples.
   */
  private static int[] challengeData;
  /**
   * Item codes of the open menu, one per row.
   */
  private static int[] menuItems = new int[6];
  private static int menuCount;
  /**
   * Cloth colours by colorIndex, used for the loading background and the hint dots.
   */
  private static int[] clothColors = { 41088, 3174560, 9466016, 12582912 };

  /**
   * Per gameType, the column-17 value of each rack slot: group 0 or 1 for object balls, 254 for
   * the cue ball in slot 0, and 255 for the ball whose pot gives result 5 or 6. In gameType 2 the
   * values are ball numbers, and resetTable rewrites slots 2-4 and 6-9 on every rack.
   */
  private static int[][] rackGroups = { { 254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 
    1, 0, 1, 0, 1, 0 }, { 254, 0, 1, 1, 0, 255, 0, 1, 
    1, 0, 0, 0, 1, 0, 1, 1 }, { 254, 1, 6, 7, 4, 255, 3, 
    2, 8, 5 } };

  /**
   * Per gameType, the palette index of each rack slot. Values above 8 are drawn as stripes.
   */
  private static int[][] rackColors = { { 0, 3, 1, 1, 3, 8, 3, 1, 
    3, 1, 1, 3, 1, 3, 1, 3 }, { 0, 15, 3, 2, 10, 8, 12, 6, 
    1, 11, 13, 9, 5, 14, 7, 4 }, { 0, 1, 6, 7, 4, 9, 3, 
    2, 8, 5 } };

  /**
   * Ball colours by rack colour value. Entries 0..8 are solid fills, and 9..15 are stripe bands
   * painted over palette[0].
   */
  private static int[] palette = { 16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 
    0, 16768273, 3386077, 16711680, 6684842, 16742144, 43554, 5570577 };

  /**
   * Camera rows of pitch, heading, look-at x, look-at y and view distance. The distance is at
   * 16384 per unit, so 1966080 sits 120 units back.
   */
  private static int[][] cameraPresets = { { 0, 0, 0, 0, 7208960 }, { -92, 0, 0, 0, 1966080 }, { -100, 0, 0, 0, 1966080 }, { -92, 0, 0, 0, 1966080 }, { -100, 0, 0, 0, 1966080 }, { -72, 10, 0, -100, 4915200 }, { -72, 246, 0, 100, 4915200 }, { -60, 10, 0, -100, 4915200 }, { -60, 246, 0, 100, 4915200 }, { -92, 328, -80, 180, 1966080 }, { -92, 392, -80, 0, 1966080 }, { -92, 456, -80, -180, 1966080 }, { -92, 184, 80, 180, 1966080 }, { -92, 120, 80, 0, 1966080 }, { -92, 56, 80, -180, 1966080 } };

  /**
   * Computer skill rows of nine: placement grid columns and rows, accuracy thresholds for short
   * and long shots, power jitter, kick and cushion flags, score jitter, and thinking delay in
   * ticks.
   */
  public static int[][] opponentSkills = { { 8, 4, 50, 50, -5, 0, 0, 10000, 25 }, { 8, 4, 70, 70, 1, 0, 0, 6000, 5 }, { 10, 4, 98, 90, 0, 1, 0, 500, 12 }, { 8, 4, 50, 40, -5, 0, 0, 10000, 25 }, { 8, 4, 65, 60, -2, 0, 0, 8000, 50 }, { 10, 4, 96, 92, 0, 1, 1, 200, 25 }, { 8, 4, 55, 55, -2, 0, 0, 8000, 50 }, { 8, 4, 70, 65, -2, 1, 0, 4000, 37 }, { 10, 4, 100, 100, 0, 1, 1, 100, 12 }, { 10, 3, 100, 100, 0, 1, 1, 100, 12 } };

  /**
   * Same values as the last row of opponentSkills, held as a separate array.
   */
  private static int[] hintSkill = { 10, 3, 100, 100, 0, 1, 1, 100, 12 };
  private static byte[][] frameBytes;
  /**
   * Stripe overlay per sprite index (32 - size): groups of x, y, width, height relative to the
   * sprite corner, ended by -1.
   */
  private static int[][] stripeRects = { { 2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1 }, { 2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1 }, { 2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1 }, { 2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1 }, { 2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1 }, { 2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1 }, { 2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1 }, { 1, 7, 23, 11, 0, 10, 25, 5, -1 }, { 1, 7, 22, 10, 0, 9, 24, 6, -1 }, { 1, 6, 21, 11, 0, 9, 23, 5, -1 }, { 1, 6, 20, 10, 0, 9, 22, 5, -1 }, { 1, 6, 19, 9, 0, 8, 21, 5, -1 }, { 1, 6, 18, 8, 0, 8, 20, 4, -1 }, { 1, 5, 17, 9, 0, 7, 19, 5, -1 }, { 1, 5, 16, 8, 0, 7, 18, 4, -1 }, { 1, 5, 15, 7, 0, 6, 17, 5, -1 }, { 1, 4, 14, 8, 0, 5, 16, 6, -1 }, { 1, 4, 13, 7, 0, 5, 15, 5, -1 }, { 1, 4, 12, 6, 0, 5, 14, 4, -1 }, { 1, 4, 11, 5, 0, 5, 13, 3, -1 }, { 1, 3, 10, 1, 0, 4, 12, 4, -1 }, { 1, 3, 9, 5, 0, 4, 11, 3, -1 }, { 1, 3, 8, 4, 0, 4, 10, 2, -1 }, { 0, 3, 9, 3, -1 }, { 1, 2, 6, 1, 0, 3, 8, 2, -1 }, { 0, 2, 7, 3, -1 }, { 0, 2, 6, 2, -1 }, { 0, 1, 5, 3, -1 }, { 0, 1, 4, 2, -1 }, { 0, 1, 3, 1, -1 }, { 0, 0, 1, 2, -1 }, { -1 } };

  public static byte[][] keySequences = { { 1, 1, 4, 8, 4, 8, -1 }, { 2, 2, 4, 8, 4, 8, -1 }, { 8, 8, 1, 2, 1, 2, -1 } };

  public static byte[] sequenceProgress = { 0, 0, 0 };
  /**
   * Bit 2 asks drawBalls to draw the traced aim path once.
   */
  private static int dirtyFlags;
  /**
   * Corners of the aim path as x, y pairs in 16.16 units, 16 points at most.
   */
  private static int[] pathPoints = new int[32];
  private static int pathLength;
  /**
   * Order of the four wall images around the 12-tile horizon strip.
   */
  private static int[] horizonTiles = { 1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0 };
	public static int canvasW;
	public static int canvasH;
	public static int boxX;
	public static int boxY;
    public static boolean running;
    public static int timer;
    public static int counter;
    public static int option;
    /**
     * Ball sprite rectangles for 32 sizes. Each list holds x, y, width, height groups and ends
     * with -1.
     */
    private static byte[][] ballRects;
    public static final int STATE_HINT = 0x21;


  /**
   * Sets up the shared tables, the key map and the splash images, then enters the splash state.
   * The thread starts later, through start().
   */
  public GameCanvas(Pool2 midlet)
  {
    setFullScreenMode(true);
    pool = midlet;
    // Monospaced, bold, large system font, used for the challenge counter.
    font = Font.getFont(32, 1, 16);
    random = new Random();
    stats = new int[12];
    aiSkill = new int[9];
    keyMap = new byte[256];
    buffer = new byte[4];
    // Room for the 34-short keyframe plus 153 frame records of 18 shorts.
    replayData = new short[2800];
    poolGame = new PoolGame(this);
    for (int i = 0; i < 256; i++)
      keyMap[i] = 0;
    // key codes (low byte) mapped to input bits
    keyMap[50] = 4;
    keyMap[56] = 8;
    keyMap[52] = 1;
    keyMap[54] = 2;
    keyMap[53] = 16;
    // Code 42 gives bit 128, which state 3 uses to toggle the aim-path display.
    keyMap[42] = -128;
    // Negative key codes land on their low byte: -3 on 253, -4 on 252, -1 on 255, -2 on 254, -5 on
    // 251, -6 on 250 and -7 on 249.
    keyMap[253] = 1;
    keyMap[252] = 2;
    keyMap[255] = 4;
    keyMap[254] = 8;
    keyMap[251] = 16;
    keyMap[250] = 64;
    keyMap[249] = 32;
    System.gc();
    // A missing splash image is ignored here. Only two of the three slots are filled.
    try
    {
      logoImages = new Image[3];
      logoImages[0] = Image.createImage("/logo.png");
      logoImages[1] = Image.createImage("/title.png");
    }
    catch (Exception localException)
    {
    }
    // Starts the splash timer before paint can run.
    setAppState(0);
    ready = true;
  }

  /**
   * Synchronized, so two calls cannot both create a thread. showNotify calls this on every return,
   * and a thread that is still running is kept.
   */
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

  /**
   * Reads size bytes of a resource into a new array. It stops early at end of stream and leaves
   * the rest zero, and /menu.bin gets 7600 extra zero bytes after its data. Any exception returns
   * null, including a missing resource, because reading from its null stream throws.
   */
  public static byte[] loadBytes(String path, int size) {
    byte[] data = null;
    try
    {
      InputStream in = pool.getClass().getResourceAsStream(path);
      if (path.equals("/menu.bin")) {
        data = new byte[size + 7600];
      } else {
        data = new byte[size];
      }
      int total = 0;
      int need = size;
      // read may return fewer bytes than asked for, so this loops until need reaches 0 or the
      // stream ends.
      while (need > 0) {
        int bytesRead = in.read(data, total, need);
        if (bytesRead < 0) break;
        total += bytesRead;
        need -= bytesRead;
      }

      in.close();
    }
    catch (Exception localException) {
      data = null;
    }
    return data;
  }

  /**
   * Reads size bytes as size / 2 little-endian 16-bit values. Any exception returns null.
   */
  private static short[] loadShorts(String path, int size) {
    short[] data = null;
    try
    {
      InputStream in = pool.getClass().getResourceAsStream(path);
      data = new short[size >> 1];
      int i = 0;
      while (i < size >> 1) {
        int offset = 0; int len = 2;
        // Gathers exactly two bytes per value, retrying short reads until len is 0 or the stream
        // ends.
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
        // Low byte first: bytes 0x34 then 0x12 give 0x1234, and the cast keeps the result signed.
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

  /**
   * Works like loadShorts but reads four-byte little-endian ints, size / 4 of them.
   */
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
        // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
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
    // The resource holds 128 little-endian values for angles 0..127 of the first quarter turn.
    byte[] data = loadBytes("/sintab.bin", 256);
    int idx = 0;
    // Half 0 fills angles 0..255, and half 1 repeats them negated for 256..511.
    for (int half = 0; half < 2; half++) {
      int step = 2; int angle = 0;
      // pos moves up 2 bytes per angle through the quarter, then back down, so angle 129 reuses
      // the bytes of angle 127 and angle 255 those of angle 1.
      for (int pos = 0; angle < 256; pos += step) {
        int value;
        // The peak is written exactly. At this point pos has run one value past the data, and
        // reversing step brings it back to 254 for angle 129.
        if (angle == 128) {
          value = 65536;
          step = -step;
        }
        else {
          value = (data[(pos + 0)] & 0xFF) | (data[(pos + 1)] & 0xFF) << 8;
        }
        // Negating the second half gives sin(a + 256) = -sin(a). Angle 256 reads byte pair 0
        // again.
        if (half == 1) value = -value;
        sinTable[idx] = value;
        idx++;
        angle++;
      }
    }

    System.gc();
  }

  /**
   * Called when the canvas is hidden. The back buffer is rebuilt and the pause menu opens on
   * return.
   */
  public final void hideNotify()
  {
    redraw = true;
    pauseRequested = true;
  }

  /**
   * Restarts the frame thread if stop() had cleared it, drops any key still held, asks for a full
   * view rebuild and the pause menu, and sets PoolGame.repaintTicks to 10.
   */
  public final void showNotify()
  {
    start();
    keyBits = 0;
    redraw = true;
    pauseRequested = true;
    if (poolGame != null)
      PoolGame.repaintTicks = 10;
  }

  /**
   * Repeats are ignored. Held actions rely on keyBits staying set until the key is released.
   */
  public final void keyRepeated(int key)
  {
  }

  /**
   * Any release clears every bit, so with two keys held, lifting one stops both.
   */
  public final void keyReleased(int key)
  {
    keyBits = 0;
  }

  public final void keyPressed(int key)
  {
    // appState holds the current state, as setAppState writes it. In state 2, -11 is treated as -7,
    // which maps to bit 32; in other states -11 maps to 0.
    if ((key == -11) && (appState == 2))
      key = -7;
    // Gives the same bit as code 53, returning early.
    if (key == -5) {
      keyBits = (keyMap[53] & 0xFF);
      return;
    }
    // Codes are looked up by low byte, so -3 reads entry 253 (bit 1). Entries left at 0 give
    // keyBits 0. keyMap[42] holds -128, which reads back as 128.
    keyBits = (keyMap[(key & 0xFF)] & 0xFF);
  }

  public final void run()
  {
    // stop() clears gameThread, ending this loop after the current pass. Each pass paints one
    // frame synchronously, and game logic runs inside paint. The timers, the power charge and the
    // physics count frames, so the pause keeps to at most 25 frames a second.
    while (gameThread != null) {
      try
      {
        Thread.sleep(40L);
      }
      catch (Exception localException) {
      }
      repaint();
      serviceRepaints();
      // While hidden, held keys are dropped and a pause is requested on each pass.
      if (!isShown()) {
        keyBits = 0;
        pauseRequested = true;
      }
      // exit is called on every pass while appState stays 7.
      if (appState == 7)
        pool.exit();
    }
  }

  /**
   * Runs once per frame, from run through repaint and serviceRepaints. For appState 4 the whole
   * game tick runs here, before the frame is drawn.
   */
  public final void paint(Graphics graphics)
  {
    if (ready)
      switch (appState)
      {
      case 0:
        drawLogo(graphics);
        break;
      case 2:
        PoolGame.paint(graphics, keyBits);
        // PoolGame gets the key once; clearing it stops the same press acting again on the next
        // frame.
        keyBits = 0;
        break;
      case 4:
        updateGame();
        drawFrame(graphics);
        break;
      case 3:
        drawMatchLoading(graphics);
        break;
      case 1:
        drawMenuLoading(graphics);
      }
  }

  /**
   * Clears the keys so the press that caused the switch does not act in the new state. Only states
   * 0, 10 and the loading states 1 and 3 have set-up work here.
   */
  public static void setAppState(int newState)
  {
    keyBits = 0;
    appState = newState;
    switch (newState) {
    case 0:
      logoTime = (int)System.currentTimeMillis();
      splashStep = 0;
      break;
    case 6:
      break;
    case 9:
      break;
    case 10:
      logoTime = 5;
      break;
    case 3:
    case 1:
      loadStep = 4;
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

  /**
   * Loading screen: the cloth colour over the whole 176x220 screen, plus PoolGame's progress bar.
   */
  private static void drawBackground(Graphics graphics) {
    graphics.setColor(clothColors[colorIndex]);
    graphics.setClip(0, 0, 176, 220);
    graphics.fillRect(0, 0, 176, 220);
    if (poolGame != null) {
      // Negative loadStep is the load progress step.
      PoolGame.drawProgressBar(graphics, -loadStep);
    }
  }

  /**
   * Loads the match assets one stage per frame after a four-frame wait. On a stage error the game
   * assets are dropped and the countdown restarts at 5, so stage 0 runs again five frames later.
   */
  private static void drawMatchLoading(Graphics graphics) {
    drawBackground(graphics);
    loadStep -= 1;
    if (loadStep == 0) {
      // Runs PoolGame.unloadAssets once, when the countdown reaches 0.
      PoolGame.unloadAssets();
      loadError = 0;
    }
    // loadStep counts down from the 4 set by setAppState. At 0 the old assets are dropped. From
    // then on each frame runs load step -loadStep, 0 through 12.
    if (loadStep <= 0) {
      loadAssets(-loadStep);
      if (loadError != 0) {
        unloadAssets();
        loadStep = 5;
        return;
      }
      // After step 12 the match is reset and the state stored in nextAppState is entered.
      if (-loadStep == 12) {
        resetMatch();
        setAppState(nextAppState);
      }
    }
  }

  /**
   * Mirror of drawMatchLoading for the menu screens. It frees the game assets, then runs
   * PoolGame's stages 0..12 for nextScreen, one per frame.
   */
  private static void drawMenuLoading(Graphics graphics) {
    drawBackground(graphics);
    loadStep -= 1;
    if (loadStep == 0)
    {
      // Exceptions while unloading are ignored so loading can go on.
      try
      {
        unloadAssets();
      }
      catch (Exception localException) {
      }
      loadError = 0;
    }
    if (loadStep <= 0) {
      PoolGame.loadStageAssets(-loadStep, nextScreen);
      if (loadError != 0) {
        PoolGame.unloadAssets();
        loadStep = 5;
        return;
      }
      if (-loadStep == 12) {
        nextScreen = 0;
        setAppState(nextAppState);
      }
    }
  }

  /**
   * Shows each of the two splash images on white for just over a second. It then drops them, loads
   * PoolGame's stages 0..8 for screen 0 in a single frame and switches to appState 2.
   */
  private static void drawLogo(Graphics graphics)
  {
    graphics.setGrayScale(255);
    graphics.fillRect(0, 0, 176, 220);
    if (splashStep < 2)
    {
      // Anchor 3 is HCENTER | VCENTER, so the image is centred at 88, 110.
      graphics.drawImage(logoImages[splashStep], 88, 110, 3);
    }
    int elapsed;
    // logoTime holds a truncated start time. Subtracting two truncated values still gives the
    // elapsed time across int wraparound. Each logo stays just over one second.
    if ((elapsed = (int)System.currentTimeMillis() - logoTime) > 1000) {
      logoTime = (int)System.currentTimeMillis();
      splashStep += 1;
      if (splashStep >= 2) {
        if (logoImages != null) {
          for (int index = 0; index < 3; index++)
            logoImages[index] = null;
          logoImages = null;
          System.gc();
        }
        for (int index = 0; index < 9; index++)
          PoolGame.loadStageAssets(index, 0);
        setAppState(2);
      }
    }
  }

  /**
   * Fills 128 entries from base with a stepped angle ramp. Each entry takes the current angle
   * masked to 0..511, and a set bit adds step before the next entry.
   */
  private static void fillAtanBlock(short[] bits, int startAngle, int base, int step)
  {
    // Reads 128 bits from bits[16] onward, most significant bit first. Each set bit advances the
    // angle by step.
    int angle = startAngle; int idx = 16; int bit = 15;
    for (int k = 0; k < 128; k++)
    {
      atanTable[(k + base)] = ((short)(angle & 0x1FF));
      if ((bits[idx] & 1 << bit) != 0)
        angle += step;
      if (--bit < 0) {
        bit = 15;
        idx++;
      }
    }
  }

  /**
   * Returns the angle of (dx, dy) on the 512-step circle. It folds the vector into one octant and
   * reads atanTable.
   */
  private static int atan2Approx(int dy, int dx) {
    int flip = 0;
    // The flip bits pick the table block: 512 for a negative dy, 256 for a negative dx, 128 when
    // the axes are swapped so that dy < dx.
    int result; if (dy < 0) { flip = 512; dy = -dy; }
    if (dx < 0) { flip = 256 | flip; dx = -dx; }
    // Equal magnitudes read the diagonal entries 1024 + flip / 128, that is 1024, 1026, 1028 or
    // 1030.
    if (dy == dx) {
      result = atanTable[(1024 + (flip >> 7))];
    } else {
      // After the swap dy < dx, so (dy << 7) / dx lies in 0..127; dy 1 and dx 2 read entry flip +
      // 64. dy << 7 needs dy below 2^24, and the callers in this class shift coordinates down by 8
      // first.
      if (dx < dy) { flip = 128 | flip; int tmp = dy; dy = dx; dx = tmp; }
      if (dx == 0) result = atanTable[flip]; else
        result = atanTable[(flip + (dy << 7) / dx)];
    }
    return result;
  }

  /**
   * Integer square root by Newton's method, starting from x = v and stopping when the estimate
   * stops falling. isqrt(28) goes 28, 14, 8, 5, 5 and returns 5. Zero and negative input give 0.
   */
  private static int isqrt(int v)
  {
    if (v <= 0) return 0;
    int x = v;
    int prev;
    do { prev = x; x = x + v / prev >> 1;
    } while ((x < prev) && (x > 0));
    return x;
  }

  /**
   * Rebuilds a PNG with one of several palettes stored after an 8-byte header. It patches png in
   * place, then decodes it.
   */
  private static Image loadPalettedImage(byte[] png, byte[] palettes, int length, int paletteIndex)
  {
    int patchOffset = palettes[0] & 255 | (palettes[1] & 255) << 8 | (palettes[2] & 255) << 16 | (palettes[3] & 255) << 24;
    int patchSize = palettes[4] & 255 | (palettes[5] & 255) << 8 | (palettes[6] & 255) << 16 | (palettes[7] & 255) << 24;
    // The header gives, little-endian, the offset in png to patch and the size of one palette.
    // Palette n starts at 8 + size * n, so size 100 and palette 2 copy from byte 208. The copy
    // overwrites that part of png, then the image is decoded from png's first length bytes.
    System.arraycopy(palettes, 8 + patchSize * paletteIndex, png, patchOffset, patchSize);
    return Image.createImage(png, 0, length);
  }

  // Fills a triangle row by row; skipped when it lies wholly off the 176x220 screen.
  private static void fillPolygon(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
  {
    if (((x1 < 0) && (x2 < 0) && (x3 < 0)) || ((y1 < 0) && (y2 < 0) && (y3 < 0)) || ((x1 >= 176) && (x2 >= 176) && (x3 >= 176)) || ((y1 >= 220) && (y2 >= 220) && (y3 >= 220)))
    {
      return;
    }

    // The vertices are copied into the shared clipPoints as x, y pairs, with y at the odd indices.
    clipPoints[0] = x1;
    clipPoints[1] = y1;
    clipPoints[2] = x2;
    clipPoints[3] = y2;
    clipPoints[4] = x3;
    clipPoints[5] = y3;
    int minY = Integer.MAX_VALUE; int maxY = 0;
    // Both edge walkers start at the topmost vertex. The left one steps forward through the list
    // and the right one backward, each wrapping around.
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
    // Rows run from the top vertex down to the lowest one, but no lower than row 220.
    int y = minY; int yEnd = maxY;
    if (maxY > 220)
      yEnd = 220;
    if (yEnd > y) {
      graphics.setColor(color);
    }

    // Each pass refills any walker whose edge is used up, then draws rows until one of the two
    // edges ends.
    while (y < yEnd) {
      // Starts the next left edge. x begins at the current vertex and moves by leftStep per row in
      // 16.16 fixed point. A flat edge, with a count of 0 or less, gets step 0 and is replaced on
      // the next pass.
      if (leftCount == 0) {
        int startX = clipPoints[(leftIdx - 1)];
        leftIdx += 2;
        if (leftIdx >= 6) leftIdx = 1;
        if ((leftCount = clipPoints[leftIdx] - y) > 0)
          leftStep = (clipPoints[(leftIdx - 1)] - startX << 16) / leftCount;
        else
          leftStep = 0;
        // A count past the bottom of the screen is cut to the rows left above row 220.
        if (clipPoints[leftIdx] > 220)
          leftCount = 220 - y;
        leftX = startX << 16;
      }
      if (rightCount == 0) {
        int startX = clipPoints[(rightIdx - 1)];
        rightIdx -= 2;
        if (rightIdx < 0) rightIdx = 5;
        if ((rightCount = clipPoints[rightIdx] - y) > 0)
          rightStep = (clipPoints[(rightIdx - 1)] - startX << 16) / rightCount;
        else
          rightStep = 0;
        if (clipPoints[rightIdx] > 220)
          rightCount = 220 - y;
        rightX = startX << 16;
      }
      while ((leftCount > 0) && (rightCount > 0)) {
        // One-pixel row from the integer part of the left x to that of the right x, inclusive.
        graphics.fillRect(leftX >> 16, y, (rightX >> 16) - (leftX >> 16) + 1, 1);
        leftX += leftStep;
        rightX += rightStep;
        y++;
        leftCount--;
        rightCount--;
      }
    }
  }

 
   /**
    * Four-vertex version of fillPolygon, with the same off-screen rejection, edge walkers and
    * bottom clamp. drawModel's face loop uses it for quads.
    */
   private static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
		if ((x1 < 0 && x2 < 0 && x3 < 0 && x4 < 0) || (x1 >= 176 && x2 >= 176 && x3 >= 176 && x4 >= 176) ||
            (y1 < 0 && y2 < 0 && y3 < 0 && y4 < 0) || (y1 >= 220 && y2 >= 220 && y3 >= 220 && y4 >= 220)) return; // quad không visible

		int[] pts = clipPoints;
		pts[0] = x1; pts[1] = y1;
		pts[2] = x2; pts[3] = y2;
		pts[4] = x3; pts[5] = y3;
		pts[6] = x4; pts[7] = y4;

		// Tìm Y nhỏ nhất/lớn nhất
        int minY = Integer.MAX_VALUE, maxY = 0, leftIndex = 1;
        for (int i = 1; i < 8; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; leftIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        int rightIndex = leftIndex; // cả hai cạnh bắt đầu từ đỉnh trên cùng
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int y = minY, yEnd = maxY;

        if (yEnd > 220) yEnd = 220;

		// Bắt đầu vẽ
        if (yEnd > y) g.setColor(color);
		while (y < yEnd) {
            // Tìm X trái
            if (leftCount == 0) { // nếu đã đi hết cạnh trái
				int startX = pts[leftIndex - 1];

				// Chuyển sang cạnh tiếp theo
				leftIndex += 2;
				if (leftIndex >= 8) leftIndex = 1;

                leftCount = pts[leftIndex] - y; // số dòng cần vẽ
				// Xác định tốc độ tăng/giảm x (slope)
				leftSlope = (leftCount > 0) ? ((pts[leftIndex - 1] - startX) << 16) / leftCount : 0;
                if (pts[leftIndex] > 220) leftCount = 220 - y;
				leftX = startX << 16; // 16 bits fractional
            }

            // Tìm X phải
            if (rightCount == 0) {
				int startX = pts[rightIndex - 1];

				rightIndex -= 2;
				if (rightIndex < 0) rightIndex = 7;

				rightCount = pts[rightIndex] - y;
				rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - startX) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - y;
				rightX = startX << 16;
            }

			// Vẽ từng dòng
            while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16, y, (rightX >> 16) - (leftX >> 16) + 1, 1);
				leftX += leftSlope;
				rightX += rightSlope;
				y++;
				leftCount--;
				rightCount--;
            }
        }
	}

	/**
	 * Coarse triangle fill, used for clipped pieces of a model's first face. Rows are two pixels
	 * tall and widened by two pixels on the left and one on the right. There is no off-screen
	 * rejection, and setColor is skipped when lastColor already matches.
	 */
	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int[] pts = clipPoints;
        pts[0] = x1; pts[1] = y1;
        pts[2] = x2; pts[3] = y2;
        pts[4] = x3; pts[5] = y3;

        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, leftIndex = 1;
        for (int i = 1; i < 6; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; leftIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        int rightIndex = leftIndex;
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int y = minY, yEnd = maxY;

        if (yEnd > 220) yEnd = 220;

        if (color != lastColor && yEnd > y) { g.setColor(color); lastColor = color; }
        while (y < yEnd) {
            if (leftCount == 0) {
                int startX = pts[leftIndex - 1];

                leftIndex += 2;
                if (leftIndex >= 6) leftIndex = 1;

                leftCount = pts[leftIndex] - y;
                leftSlope = (leftCount > 0) ? ((pts[leftIndex - 1] - startX) << 16) / leftCount : 0;
                if (pts[leftIndex] > 220) leftCount = 220 - y;

                leftX = startX << 16;
                // Each band covers two rows, so an edge leaning left starts one row's step further
                // out; the band then reaches the leftmost x of both rows.
                if (leftSlope < 0) leftX += leftSlope;
                // Slopes double and counts halve, rounding up, because y moves two rows per band:
                // an edge of 7 rows takes 4 bands.
                leftSlope <<= 1;
                leftCount += 1; leftCount >>= 1;
            }

            if (rightCount == 0) {
                int startX = pts[rightIndex - 1];

                rightIndex -= 2;
                if (rightIndex < 0) rightIndex = 5;

                rightCount = pts[rightIndex] - y;
                rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - startX) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - y;

                rightX = startX << 16;
                // Mirror of the left side: an edge leaning right starts one step further right.
                if (rightSlope > 0) rightX += rightSlope;
                rightSlope <<= 1;
                rightCount += 1; rightCount >>= 1;
            }

            while (leftCount > 0 && rightCount > 0) {
                // Each band spans from leftX - 2 through rightX + 1.
                g.fillRect((leftX >> 16) - 2, y, (rightX >> 16) - (leftX >> 16) + 4, 2);
                leftX += leftSlope;
                rightX += rightSlope;
                y += 2;
                leftCount--;
                rightCount--;
            }
        }
    }
   /**
    * Four-vertex version of fillTriangle, with two-pixel bands, the cached colour and no
    * off-screen test. drawModel uses it for the first face.
    */
   private static void fillQuadCached(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
		int[] pts = clipPoints;
		pts[0] = x1; pts[1] = y1;
		pts[2] = x2; pts[3] = y2;
		pts[4] = x3; pts[5] = y3;
		pts[6] = x4; pts[7] = y4;

		// Tìm Y nhỏ nhất/lớn nhất
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, leftIndex = 1;
        for (int i = 1; i < 8; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; leftIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        int rightIndex = leftIndex; // cả hai cạnh bắt đầu từ đỉnh trên cùng
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int y = minY, yEnd = maxY;

        if (yEnd > 220) yEnd = 220;

        // Bắt đầu vẽ
        if (color != lastColor && yEnd > y) { g.setColor(color); lastColor = color; }
		while (y < yEnd) {
			// Tìm X trái
            if (leftCount == 0) { // nếu đã đi hết cạnh trái
				int startX = pts[leftIndex - 1];

				// Chuyển sang cạnh tiếp theo
				leftIndex += 2;
				if (leftIndex >= 8) leftIndex = 1;

                leftCount = pts[leftIndex] - y; // số dòng cần vẽ
				// Xác định tốc độ tăng/giảm x (slope)
				leftSlope = (leftCount > 0) ? ((pts[leftIndex - 1] - startX) << 16) / leftCount : 0;
                if (pts[leftIndex] > 220) leftCount = 220 - y;

				leftX = startX << 16; // 16 bits fractional
                if (leftSlope < 0) leftX += leftSlope;
                leftSlope <<= 1;
                leftCount += 1; leftCount >>= 1;
			}

            // Tìm X phải
            if (rightCount == 0) {
				int startX = pts[rightIndex - 1];

				rightIndex -= 2;
				if (rightIndex < 0) rightIndex = 7;

				rightCount = pts[rightIndex] - y;
				rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - startX) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - y;

				rightX = startX << 16;
                if (rightSlope > 0) rightX += rightSlope;
                rightSlope <<= 1;
                rightCount += 1; rightCount >>= 1;
			}

			// Vẽ từng dòng
            while (leftCount > 0 && rightCount > 0) {
				g.fillRect((leftX >> 16) - 2, y, (rightX >> 16) - (leftX >> 16) + 4, 2);
				leftX += leftSlope;
				rightX += rightSlope;
				y += 2;
				leftCount--;
				rightCount--;
			}
		}
    }

    /**
     * Draws a model stored in an int array. model[0] points to a header holding the vertex and
     * face counts, model[1] to the vertex triples, model[2] to the face list and model[3] to the
     * colour list. Each vertex is turned into camera space in pieceCoords and projected into
     * screenCoords. Faces are then drawn in list order with no depth sort: the first as a quad
     * through the coarse fillers, the rest with back-face culling and near-plane clipping.
     */
    private static void drawModel(Graphics graphics, int[] model, int pitch, int yaw, int originX, int originY, int originZ) {
        int[] screen = screenCoords;
        int[] piece = pieceCoords;

        // Pitch terms are scaled to 256 = 1.0 and yaw terms to 16384 = 1.0, so every camera-space
        // value below comes out at 16384 per model unit.
        int sinPitch = sinTable[(pitch) & 0x1FF]>>(8);
        int cosPitch = sinTable[(pitch+128) & 0x1FF]>>(8);
        int sinYaw = sinTable[(yaw) & 0x1FF]>>(2);
        int cosYaw = sinTable[(yaw+128) & 0x1FF]>>(2);

        int header = model[0];
        int numPoints = model[header + (0)];
        int numFaces = model[header + (1)];
        lastColor = -1;

        // rotate and project the vertices; points in front of the near plane are marked with MIN_VALUE
        int srcPtr = model[1];
        int i = numPoints;
        int j = (0);
        while (i > 0) {
            // Model x and y are taken relative to the camera's look-at point.
            int x = model[srcPtr + (0)] - originX;
            int y = model[srcPtr + (1)] - originY;
            // forward is the distance along the view heading, in 64ths of a unit, before the pitch
            // splits it into screen y and depth.
            int forward = (x * sinYaw - y * cosYaw)>>(8);
            int viewX = (x * cosYaw + y * sinYaw);
            // Height uses the same 64-per-unit scale as forward.
            int z = model[srcPtr + (2)] << (6);
            int viewY = (forward * cosPitch + z * sinPitch);
            // cameraDepth moves the eye back from the look-at point. With 1966080, a vertex at the
            // look-at spot has depth 120 units.
            int depth = (forward * sinPitch - z * cosPitch + cameraDepth);
            piece[j + (0)] = viewX>>(7);
            piece[j + (1)] = viewY>>(7);
            piece[j + (2)] = depth>>(7);
            // The near plane is depth = 1 << 19, which becomes 4096 after the >> 7 below. A hidden
            // point always ends with a piece z below 4096 and a visible one with a z of at least
            // 4096. Every clip divisor below is therefore nonzero and negative.
            if (depth < (1 << (12 + 7))) {
                screen[j + (0)] = (0x80000000);
            } else {
                // The screen is 176 by 220 with its centre at 88, 110. For example,
                // viewX = depth / 2 gives x 88 + 88 = 176, the right edge.
                screen[j + (0)] = viewX * 176 / depth + 88;
                screen[j + (1)] = viewY * 176 / depth + 110;
            }
            
            // j and srcPtr both step by three, so vertex n sits at offset 3n in screen and piece;
            // the face lists store these offsets.
            i--; j += (3); srcPtr += (3);
        }
        // firstColour is an index into model, not a colour value.
        int facePos = model[2]; int firstColour = model[3];

        // the first face is always a quad and is drawn without back-face culling
        int corner0 = model[facePos + (1)];
        int corner1 = model[facePos + (2)];
        int corner2 = model[facePos + (3)];
        int corner3 = model[facePos + (4)];
        facePos += (5);
        int x0 = screen[corner0 + (0)]; int y0 = screen[corner0 + (1)];
        int x1 = screen[corner1 + (0)]; int y1 = screen[corner1 + (1)];
        int x2 = screen[corner2 + (0)]; int y2 = screen[corner2 + (1)];
        int x3 = screen[corner3 + (0)]; int y3 = screen[corner3 + (1)];
        // All four corners are in front of the near plane. The quad is drawn when, on each axis,
        // at least one corner lies within the screen bounds.
        if (x0 != (0x80000000) && x1 != (0x80000000) && x2 != (0x80000000) && x3 != (0x80000000)) {
            if (x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0) if (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0) if (x0 <= 176 || x1 <= 176 || x2 <= 176 || x3 <= 176) if (y0 <= 220 || y1 <= 220 || y2 <= 220 || y3 <= 220) {
                fillQuadCached(graphics, x0, y0, x1, y1, x2, y2, x3, y3, model[firstColour]);
            }
        } else {
            // Bit n is set when corner n is behind the near plane. The mask picks how the visible
            // part is cut.
            int hidden = 0;
            if (x0 == (0x80000000)) hidden = 1;
            if (x1 == (0x80000000)) hidden |= 2;
            if (x2 == (0x80000000)) hidden |= 4;
            if (x3 == (0x80000000)) hidden |= 8;
            if (hidden != 0xF) {
                // Clipping uses the coarse camera-space values, because hidden corners have no
                // screen position.
                clipScratch[0] = piece[corner0 + (0)];
                clipScratch[1] = piece[corner0 + (1)];
                clipScratch[2] = piece[corner0 + (2)];
                clipScratch[3] = piece[corner1 + (0)];
                clipScratch[4] = piece[corner1 + (1)];
                clipScratch[5] = piece[corner1 + (2)];
                clipScratch[6] = piece[corner2 + (0)];
                clipScratch[7] = piece[corner2 + (1)];
                clipScratch[8] = piece[corner2 + (2)];
                clipScratch[9] = piece[corner3 + (0)];
                clipScratch[10] = piece[corner3 + (1)];
                clipScratch[11] = piece[corner3 + (2)];
                // clip the edges against the near plane and draw what is left
                switch (hidden) {
                    case 1 : {
                        // dz1 is the hidden end's z minus the visible end's z.
                        int dz1 = clipScratch[2] - clipScratch[5];
                        // This is the point where edge 0 to 1 crosses z = 4096, projected at that
                        // depth. For example, with corner 0 at x 0, z 2048 and corner 1 at x 4096,
                        // z 6144, dz1 is -4096. The crossing is then 0 + 2048 * -4096 / -4096 =
                        // 2048, and 2048 * 176 >> 12 + 88 gives screen x 176.
                        int cut1X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz1) * 176 >> 12) + 88;
                        // These first-face cut points use >> 12 where the later faces use / 4096;
                        // for negative values >> 12 rounds down, while / 4096 rounds toward zero.
                        int cut1Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[2] - clipScratch[11];
                        int cut2X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz2) * 176 >> 12) + 110;
                        // With corner 0 hidden, cut1X lies on edge 0 to 1 and cut2X on edge 0 to 3.
                        // The pentagon cut2X, cut1X, 1, 2, 3 is split into this triangle and the
                        // quad below.
                        fillTriangle(graphics, x2, y2, x3, y3, cut2X, cut2Y, model[firstColour]);
                        fillQuadCached(graphics, cut2X, cut2Y, cut1X, cut1Y, x1, y1, x2, y2, model[firstColour]);
                        break;
                    }
                    // With corner 1 hidden, cut1X lies on edge 1 to 0 and cut2X on edge 1 to 2.
                    case 2 : {
                        int dz1 = clipScratch[5] - clipScratch[2];
                        int cut1X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[5] - clipScratch[8];
                        int cut2X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x0, y0, cut1X, cut1Y, x3, y3, model[firstColour]);
                        fillQuadCached(graphics, cut1X, cut1Y, cut2X, cut2Y, x2, y2, x3, y3, model[firstColour]);
                        break;
                    }
                    // With corners 0 and 1 hidden, cut1X lies on edge 0 to 3 and cut2X on edge
                    // 1 to 2. That leaves one quad.
                    case 3 : {
                        int dz1 = clipScratch[2] - clipScratch[11];
                        int cut1X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[5] - clipScratch[8];
                        int cut2X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 >> 12) + 110;
                        fillQuadCached(graphics, cut1X, cut1Y, cut2X, cut2Y, x2, y2, x3, y3, model[firstColour]);
                        break;
                    }
                    // With corner 2 hidden, cut1X lies on edge 2 to 1 and cut2X on edge 2 to 3.
                    case 4 : {
                        int dz1 = clipScratch[8] - clipScratch[5];
                        int cut1X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[8] - clipScratch[11];
                        int cut2X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x0, y0, x1, y1, cut1X, cut1Y, model[firstColour]);
                        fillQuadCached(graphics, cut1X, cut1Y, cut2X, cut2Y, x3, y3, x0, y0, model[firstColour]);
                        break;
                    }
                    // With corners 1 and 2 hidden, cut1X lies on edge 1 to 0 and cut2X on edge 2
                    // to 3. One quad is left, with corners 3 and 0.
                    case 6 : {
                        int dz1 = clipScratch[5] - clipScratch[2];
                        int cut1X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[8] - clipScratch[11];
                        int cut2X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 >> 12) + 110;
                        fillQuadCached(graphics, cut1X, cut1Y, cut2X, cut2Y, x3, y3, x0, y0, model[firstColour]);
                        break;
                    }
                    // With corners 0, 1 and 2 hidden, only corner 3 remains. The triangle joins it
                    // to the crossings on edges 0 to 3 and 2 to 3.
                    case 7 : {
                        int dz1 = clipScratch[2] - clipScratch[11];
                        int cut1X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[8] - clipScratch[11];
                        int cut2X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x3, y3, cut1X, cut1Y, cut2X, cut2Y, model[firstColour]);
                        break;
                    }
                    // With corner 3 hidden, cut1X lies on edge 3 to 2 and cut2X on edge 3 to 0.
                    case 8 : {
                        int dz1 = clipScratch[11] - clipScratch[8];
                        int cut1X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[11] - clipScratch[2];
                        int cut2X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x1, y1, x2, y2, cut1X, cut1Y, model[firstColour]);
                        fillQuadCached(graphics, cut1X, cut1Y, cut2X, cut2Y, x0, y0, x1, y1, model[firstColour]);
                        break;
                    }
                    // With corners 0 and 3 hidden, cut1X lies on edge 3 to 2 and cut2X on edge 0
                    // to 1. The quad keeps corners 1 and 2.
                    case 9 : {
                        int dz1 = clipScratch[11] - clipScratch[8];
                        int cut1X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[2] - clipScratch[5];
                        int cut2X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz2) * 176 >> 12) + 110;
                        fillQuadCached(graphics, cut2X, cut2Y, x1, y1, x2, y2, cut1X, cut1Y, model[firstColour]);
                        break;
                    }
                    // With corners 0, 1 and 3 hidden, corner 2 remains, joined to the crossings on
                    // edges 3 to 2 and 1 to 2.
                    case 11 : {
                        int dz1 = clipScratch[11] - clipScratch[8];
                        int cut1X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[5] - clipScratch[8];
                        int cut2X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x2, y2, cut1X, cut1Y, cut2X, cut2Y, model[firstColour]);
                        break;
                    }
                    // With corners 2 and 3 hidden, cut1X lies on edge 2 to 1 and cut2X on edge 3
                    // to 0. The quad keeps corners 0 and 1.
                    case 12 : {
                        int dz1 = clipScratch[8] - clipScratch[5];
                        int cut1X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[11] - clipScratch[2];
                        int cut2X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 >> 12) + 110;
                        fillQuadCached(graphics, x0, y0, x1, y1, cut1X, cut1Y, cut2X, cut2Y, model[firstColour]);
                        break;
                    }
                    // With corners 0, 2 and 3 hidden, corner 1 remains, joined to the crossings on
                    // edges 2 to 1 and 0 to 1.
                    case 13 : {
                        int dz1 = clipScratch[8] - clipScratch[5];
                        int cut1X = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[2] - clipScratch[5];
                        int cut2X = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x1, y1, cut1X, cut1Y, cut2X, cut2Y, model[firstColour]);
                        break;
                    }
                    // With corners 1, 2 and 3 hidden, corner 0 remains, joined to the crossings on
                    // edges 1 to 0 and 3 to 0.
                    case 14 : {
                        int dz1 = clipScratch[5] - clipScratch[2];
                        int cut1X = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 >> 12) + 88;
                        int cut1Y = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 >> 12) + 110;
                        int dz2 = clipScratch[11] - clipScratch[2];
                        int cut2X = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 >> 12) + 88;
                        int cut2Y = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 >> 12) + 110;
                        fillTriangle(graphics, x0, y0, cut1X, cut1Y, cut2X, cut2Y, model[firstColour]);
                        break;
                    }
                    // Masks 5 and 10, with two opposite corners hidden, draw nothing.
                    default:
                        break;
                }
            }
        }
        // colourPos indexes the colour of the second face.
        int colourPos = firstColour + 1;
        
        // remaining faces: a leading 0 marks a triangle, anything else a quad
        int face = 1;
        // face starts at 1 because numFaces counts the first face too. With a count of 0 or 1,
        // only the first face is drawn.
        while (face < numFaces) {
            // Each face record starts with a type word: 0 for a triangle followed by three
            // offsets, any other value for a quad followed by four.
            if (model[facePos + (0)] == (0)) {
                facePos++;
                int cornerA = model[facePos + 0]; int cornerB = model[facePos + 1]; int cornerC = model[facePos + 2];
                facePos += 3;
                int xa = screen[cornerA + (0)]; int ya = screen[cornerA + (1)];
                int xb = screen[cornerB + (0)]; int yb = screen[cornerB + (1)];
                int xc = screen[cornerC + (0)]; int yc = screen[cornerC + (1)];
                // All corners are visible. The face is drawn when the cross product of its first
                // two screen edges is zero or negative, and each axis has a corner within the
                // screen; a positive cross product skips the face.
                if (xa != (0x80000000) && xb != (0x80000000) && xc != (0x80000000)) {
                    if ((xb - xa) * (yc - yb) - (yb - ya) * (xc - xb) <= 0) if (xa >= 0 || xb >= 0 || xc >= 0) if (ya >= 0 || yb >= 0 || yc >= 0) if (xa <= 176 || xb <= 176 || xc <= 176) if (ya <= 220 || yb <= 220 || yc <= 220) {
                        fillPolygon(graphics, xa, ya, xb, yb, xc, yc, model[colourPos]);
                    }
                } else {
                    int hidden = 0;
                    if (xa == (0x80000000)) hidden = 1;
                    if (xb == (0x80000000)) hidden |= 2;
                    if (xc == (0x80000000)) hidden |= 4;
                    // 0x7 means the whole triangle is behind the plane, so nothing is drawn.
                    if (hidden != 0x7) {
                        clipScratch[0] = piece[cornerA + (0)];
                        clipScratch[1] = piece[cornerA + (1)];
                        clipScratch[2] = piece[cornerA + (2)];
                        clipScratch[3] = piece[cornerB + (0)];
                        clipScratch[4] = piece[cornerB + (1)];
                        clipScratch[5] = piece[cornerB + (2)];
                        clipScratch[6] = piece[cornerC + (0)];
                        clipScratch[7] = piece[cornerC + (1)];
                        clipScratch[8] = piece[cornerC + (2)];
                        switch (hidden) {
                            // With cornerA hidden, cut1X lies on edge A to B and cut2X on edge A
                            // to C. The visible quad is drawn as two triangles.
                            case 1 : {
                                int dz1 = clipScratch[2] - clipScratch[5];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                // The back-face test uses the clip point in place of the hidden
                                // cornerA, whose screen values are not valid.
                                if ((xb - cut1X) * (yc - yb) - (yb - cut1Y) * (xc - xb) <= 0) {
                                    // The second crossing is computed only after the face passes
                                    // the cull.
                                    int dz2 = clipScratch[2] - clipScratch[8];
                                    int cut2X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                    if ((cut1X >= 0 || xb >= 0 || xc >= 0) && (cut1Y >= 0 || yb >= 0 || yc >= 0) && (cut1X <= 176 || xb <= 176 || xc <= 176)
                                            && (cut1Y <= 220 || yb <= 220 || yc <= 220)) {
                                        fillPolygon(graphics, cut1X, cut1Y, xb, yb, xc, yc, model[colourPos]);
                                    }
                                    if ((cut1X >= 0 || cut2X >= 0 || xc >= 0) && (cut1Y >= 0 || cut2Y >= 0 || yc >= 0) && (cut1X <= 176 || cut2X <= 176 || xc <= 176)
                                            && (cut1Y <= 220 || cut2Y <= 220 || yc <= 220)) {
                                        fillPolygon(graphics, cut2X, cut2Y, cut1X, cut1Y, xc, yc, model[colourPos]);
                                    }
                                }
                                break;
                            }
                            // With cornerB hidden, cut1X lies on edge cornerB to cornerA and cut2X
                            // on edge cornerB to cornerC.
                            case 2 : {
                                int dz1 = clipScratch[5] - clipScratch[2];
                                int cut1X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 / 4096 + 110;
                                if ((cut1X - xa) * (yc - cut1Y) - (cut1Y - ya) * (xc - cut1X) <= 0) {
                                    int dz2 = clipScratch[5] - clipScratch[8];
                                    int cut2X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                    if ((xa >= 0 || cut1X >= 0 || cut2X >= 0) && (ya >= 0 || cut1Y >= 0 || cut2Y >= 0) && (xa <= 176 || cut1X <= 176 || cut2X <= 176)
                                            && (ya <= 220 || cut1Y <= 220 || cut2Y <= 220)) {
                                        fillPolygon(graphics, xa, ya, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                    }
                                    if ((xa >= 0 || cut2X >= 0 || xc >= 0) && (ya >= 0 || cut2Y >= 0 || yc >= 0) && (xa <= 176 || cut2X <= 176 || xc <= 176)
                                            && (ya <= 220 || cut2Y <= 220 || yc <= 220)) {
                                        fillPolygon(graphics, xa, ya, cut2X, cut2Y, xc, yc, model[colourPos]);
                                    }
                                }
                                break;
                            }
                            // With cornerA and cornerB hidden, cut1X lies on edge cornerA to
                            // cornerC and cut2X on edge cornerB to cornerC.
                            case 3 : {
                                int dz1 = clipScratch[2] - clipScratch[8];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[6]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[7]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[5] - clipScratch[8];
                                int cut2X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                if ((cut2X - cut1X) * (yc - cut2Y) - (cut2Y - cut1Y) * (xc - cut2X) <= 0 && (cut1X >= 0 || cut2X >= 0 || xc >= 0) && (cut1Y >= 0 || cut2Y >= 0 || yc >= 0)
                                        && (cut1X <= 176 || cut2X <= 176 || xc <= 176) && (cut1Y <= 220 || cut2Y <= 220 || yc <= 220)) {
                                    fillPolygon(graphics, cut1X, cut1Y, cut2X, cut2Y, xc, yc, model[colourPos]);
                                }
                                break;
                            }
                            // With cornerC hidden, cut1X lies on edge cornerC to cornerB and cut2X
                            // on edge cornerC to cornerA.
                            case 4 : {
                                int dz1 = clipScratch[8] - clipScratch[5];
                                int cut1X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                if ((xb - xa) * (cut1Y - yb) - (yb - ya) * (cut1X - xb) <= 0) {
                                    int dz2 = clipScratch[8] - clipScratch[2];
                                    int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[0]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[1]) / dz2) * 176 / 4096 + 110;
                                    if ((xa >= 0 || xb >= 0 || cut1X >= 0) && (ya >= 0 || yb >= 0 || cut1Y >= 0) && (xa <= 176 || xb <= 176 || cut1X <= 176)
                                            && (ya <= 220 || yb <= 220 || cut1Y <= 220)) {
                                        fillPolygon(graphics, xa, ya, xb, yb, cut1X, cut1Y, model[colourPos]);
                                    }
                                    if ((xa >= 0 || cut2X >= 0 || cut1X >= 0) && (ya >= 0 || cut2Y >= 0 || cut1Y >= 0) && (xa <= 176 || cut2X <= 176 || cut1X <= 176)
                                            && (ya <= 220 || cut2Y <= 220 || cut1Y <= 220)) {
                                        fillPolygon(graphics, cut2X, cut2Y, xa, ya, cut1X, cut1Y, model[colourPos]);
                                    }
                                }
                                break;
                            }
                            // With cornerA and cornerC hidden, both crossings lie on edges leading
                            // to cornerB.
                            case 5 : {
                                int dz1 = clipScratch[2] - clipScratch[5];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[8] - clipScratch[5];
                                int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz2) * 176 / 4096 + 110;
                                if ((xb - cut1X) * (cut2Y - yb) - (yb - cut1Y) * (cut2X - xb) <= 0 && (cut1X >= 0 || xb >= 0 || cut2X >= 0) && (cut1Y >= 0 || yb >= 0 || cut2Y >= 0)
                                        && (cut1X <= 176 || xb <= 176 || cut2X <= 176) && (cut1Y <= 220 || yb <= 220 || cut2Y <= 220)) {
                                    fillPolygon(graphics, cut1X, cut1Y, xb, yb, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            // With cornerB and cornerC hidden, both crossings lie on edges leading
                            // to cornerA, which forms the remaining triangle.
                            case 6 : {
                                int dz1 = clipScratch[5] - clipScratch[2];
                                int cut1X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[8] - clipScratch[2];
                                int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[0]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[1]) / dz2) * 176 / 4096 + 110;
                                if ((cut1X - xa) * (cut2Y - cut1Y) - (cut1Y - ya) * (cut2X - cut1X) <= 0 && (xa >= 0 || cut1X >= 0 || cut2X >= 0) && (ya >= 0 || cut1Y >= 0 || cut2Y >= 0)
                                        && (xa <= 176 || cut1X <= 176 || cut2X <= 176) && (ya <= 220 || cut1Y <= 220 || cut2Y <= 220)) {
                                    fillPolygon(graphics, xa, ya, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Quad face: skips the type word and reads four offsets.
                facePos++;
                int cornerA = model[facePos + 0]; int cornerB = model[facePos + 1];
                int cornerC = model[facePos + 2]; int cornerD = model[facePos + 3];
                facePos += 4;
                int xa = screen[cornerA + (0)]; int ya = screen[cornerA + (1)];
                int xb = screen[cornerB + (0)]; int yb = screen[cornerB + (1)];
                int xc = screen[cornerC + (0)]; int yc = screen[cornerC + (1)];
                int xd = screen[cornerD + (0)]; int yd = screen[cornerD + (1)];
                if (xa != (0x80000000) && xb != (0x80000000) && xc != (0x80000000) && xd != (0x80000000)) {
                    // The cull tests corners A, B and C only, then each axis needs one corner
                    // within the screen.
                    if ((xb - xa) * (yc - yb) - (yb - ya) * (xc - xb) <= 0) if (xa >= 0 || xb >= 0 || xc >= 0 || xd >= 0) if (ya >= 0 || yb >= 0 || yc >= 0 || yd >= 0) if (xa <= 176 || xb <= 176 || xc <= 176 || xd <= 176) if (ya <= 220 || yb <= 220 || yc <= 220 || yd <= 220) {
                        fillQuad(graphics, xa, ya, xb, yb, xc, yc, xd, yd, model[colourPos]);
                    }
                } else {
                    int hidden = 0;
                    if (xa == (0x80000000)) hidden = 1;
                    if (xb == (0x80000000)) hidden |= 2;
                    if (xc == (0x80000000)) hidden |= 4;
                    if (xd == (0x80000000)) hidden |= 8;
                    // 0xF, all corners hidden, draws nothing. Masks 5 and 10 reach default below
                    // and draw nothing either.
                    if (hidden != 0xF) {
                        clipScratch[0] = piece[cornerA + (0)];
                        clipScratch[1] = piece[cornerA + (1)];
                        clipScratch[2] = piece[cornerA + (2)];
                        clipScratch[3] = piece[cornerB + (0)];
                        clipScratch[4] = piece[cornerB + (1)];
                        clipScratch[5] = piece[cornerB + (2)];
                        clipScratch[6] = piece[cornerC + (0)];
                        clipScratch[7] = piece[cornerC + (1)];
                        clipScratch[8] = piece[cornerC + (2)];
                        clipScratch[9] = piece[cornerD + (0)];
                        clipScratch[10] = piece[cornerD + (1)];
                        clipScratch[11] = piece[cornerD + (2)];
                        switch (hidden) {
                            // With cornerA hidden, the cull puts cut1 in place of A, and the
                            // pentagon is drawn as a triangle plus a quad, as for the first face.
                            case 1 : {
                                int dz1 = clipScratch[2] - clipScratch[5];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                if ((xb - cut1X) * (yc - yb) - (yb - cut1Y) * (xc - xb) <= 0) {
                                    int dz2 = clipScratch[2] - clipScratch[11];
                                    int cut2X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz2) * 176 / 4096 + 110;
                                    // The pentagon cut2X, cut1X, cornerB, cornerC, cornerD is drawn
                                    // as this triangle plus the quad.
                                    fillPolygon(graphics, xc, yc, xd, yd, cut2X, cut2Y, model[colourPos]);
                                    fillQuad(graphics, cut2X, cut2Y, cut1X, cut1Y, xb, yb, xc, yc, model[colourPos]);
                                }
                                break;
                            }
                            // With cornerB hidden, cut1X lies on edge B to A and cut2X on edge B
                            // to C. It draws triangle A, cut1, D plus quad cut1, cut2, C, D.
                            case 2 : {
                                int dz1 = clipScratch[5] - clipScratch[2];
                                int cut1X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 / 4096 + 110;
                                if ((cut1X - xa) * (yc - cut1Y) - (cut1Y - ya) * (xc - cut1X) <= 0) {
                                    int dz2 = clipScratch[5] - clipScratch[8];
                                    int cut2X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                    fillPolygon(graphics, xa, ya, cut1X, cut1Y, xd, yd, model[colourPos]);
                                    fillQuad(graphics, cut1X, cut1Y, cut2X, cut2Y, xc, yc, xd, yd, model[colourPos]);
                                }
                                break;
                            }
                            // With A and B hidden, cut1X lies on edge A to D and cut2X on edge B
                            // to C, leaving quad cut1, cut2, C, D.
                            case 3 : {
                                int dz1 = clipScratch[2] - clipScratch[11];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[5] - clipScratch[8];
                                int cut2X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                // The cull uses the two crossings and cornerC, since cornerA and
                                // cornerB have no valid screen values.
                                if ((cut2X - cut1X) * (yc - cut2Y) - (cut2Y - cut1Y) * (xc - cut2X) <= 0) {
                                    fillQuad(graphics, cut1X, cut1Y, cut2X, cut2Y, xc, yc, xd, yd, model[colourPos]);
                                }
                                break;
                            }
                            // With cornerC hidden, cut1X lies on edge C to B and cut2X on edge C
                            // to D. It draws triangle A, B, cut1 plus quad cut1, cut2, D, A.
                            case 4 : {
                                int dz1 = clipScratch[8] - clipScratch[5];
                                int cut1X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                if ((xb - xa) * (cut1Y - yb) - (yb - ya) * (cut1X - xb) <= 0) {
                                    int dz2 = clipScratch[8] - clipScratch[11];
                                    int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 / 4096 + 110;
                                    fillPolygon(graphics, xa, ya, xb, yb, cut1X, cut1Y, model[colourPos]);
                                    fillQuad(graphics, cut1X, cut1Y, cut2X, cut2Y, xd, yd, xa, ya, model[colourPos]);
                                }
                                break;
                            }
                            // With B and C hidden, cut1X lies on edge B to A and cut2X on edge C
                            // to D, leaving quad cut1, cut2, D, A.
                            case 6 : {
                                int dz1 = clipScratch[5] - clipScratch[2];
                                int cut1X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[8] - clipScratch[11];
                                int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 / 4096 + 110;
                                if ((cut1X - xa) * (cut2Y - cut1Y) - (cut1Y - ya) * (cut2X - cut1X) <= 0) {
                                    fillQuad(graphics, cut1X, cut1Y, cut2X, cut2Y, xd, yd, xa, ya, model[colourPos]);
                                }
                                break;
                            }
                            // With A, B and C hidden, only cornerD remains, joined to the
                            // crossings on edges A to D and C to D.
                            case 7 : {
                                int dz1 = clipScratch[2] - clipScratch[11];
                                int cut1X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[8] - clipScratch[11];
                                int cut2X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / dz2) * 176 / 4096 + 110;
                                if ((cut2X - cut1X) * (yd - cut2Y) - (cut2Y - cut1Y) * (xd - cut2X) <= 0) {
                                    fillPolygon(graphics, xd, yd, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            // With cornerD hidden, cut1X lies on edge D to C and cut2X on edge D
                            // to A. It draws triangle B, C, cut1 plus quad cut1, cut2, A, B.
                            case 8 : {
                                int dz1 = clipScratch[11] - clipScratch[8];
                                int cut1X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 / 4096 + 110;
                                // Only cornerD is hidden, so cornerA, cornerB and cornerC can be
                                // used directly for the cull.
                                if ((xb - xa) * (yc - yb) - (yb - ya) * (xc - xb) <= 0) {
                                    int dz2 = clipScratch[11] - clipScratch[2];
                                    int cut2X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 / 4096 + 110;
                                    fillPolygon(graphics, xb, yb, xc, yc, cut1X, cut1Y, model[colourPos]);
                                    fillQuad(graphics, cut1X, cut1Y, cut2X, cut2Y, xa, ya, xb, yb, model[colourPos]);
                                }
                                break;
                            }
                            // With A and D hidden, cut1X lies on edge D to C and cut2X on edge A
                            // to B, leaving quad cut2, B, C, cut1.
                            case 9 : {
                                int dz1 = clipScratch[11] - clipScratch[8];
                                int cut1X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[2] - clipScratch[5];
                                int cut2X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz2) * 176 / 4096 + 110;
                                if ((xb - cut2X) * (yc - yb) - (yb - cut2Y) * (xc - xb) <= 0) {
                                    fillQuad(graphics, cut2X, cut2Y, xb, yb, xc, yc, cut1X, cut1Y, model[colourPos]);
                                }
                                break;
                            }
                            // With A, B and D hidden, cornerC remains, joined to the crossings on
                            // edges D to C and B to C.
                            case 11 : {
                                int dz1 = clipScratch[11] - clipScratch[8];
                                int cut1X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[5] - clipScratch[8];
                                int cut2X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / dz2) * 176 / 4096 + 110;
                                if ((cut2X - cut1X) * (yc - cut2Y) - (cut2Y - cut1Y) * (xc - cut2X) <= 0) {
                                    fillPolygon(graphics, xc, yc, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            // With C and D hidden, cut1X lies on edge C to B and cut2X on edge D
                            // to A, leaving quad A, B, cut1, cut2.
                            case 12 : {
                                int dz1 = clipScratch[8] - clipScratch[5];
                                int cut1X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                if ((xb - xa) * (cut1Y - yb) - (yb - ya) * (cut1X - xb) <= 0) {
                                    int dz2 = clipScratch[11] - clipScratch[2];
                                    int cut2X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 / 4096 + 88;
                                    int cut2Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 / 4096 + 110;
                                    fillQuad(graphics, xa, ya, xb, yb, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            // With A, C and D hidden, cornerB remains, joined to the crossings on
                            // edges C to B and A to B.
                            case 13 : {
                                int dz1 = clipScratch[8] - clipScratch[5];
                                int cut1X = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[2] - clipScratch[5];
                                int cut2X = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / dz2) * 176 / 4096 + 110;
                                if ((xb - cut2X) * (cut1Y - yb) - (yb - cut2Y) * (cut1X - xb) <= 0) {
                                    fillPolygon(graphics, xb, yb, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            // With B, C and D hidden, cornerA remains, joined to the crossings on
                            // edges B to A and D to A.
                            case 14 : {
                                int dz1 = clipScratch[5] - clipScratch[2];
                                int cut1X = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / dz1) * 176 / 4096 + 88;
                                int cut1Y = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / dz1) * 176 / 4096 + 110;
                                int dz2 = clipScratch[11] - clipScratch[2];
                                int cut2X = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / dz2) * 176 / 4096 + 88;
                                int cut2Y = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / dz2) * 176 / 4096 + 110;
                                if ((cut1X - xa) * (cut2Y - cut1Y) - (cut1Y - ya) * (cut2X - cut1X) <= 0) {
                                    fillPolygon(graphics, xa, ya, cut1X, cut1Y, cut2X, cut2Y, model[colourPos]);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // colourPos advances with face, so each face uses exactly one colour whether or not it
            // is drawn.
            face++; colourPos++;
        }
    }

    /**
     * Draws a small triangle as vertical lines. Each column is 2 pixels shorter and starts one row
     * lower, moving dx per column, so height 8 gives columns of 8, 6, 4 and 2. paintScreen uses it
     * for the markers left and right of the cue ball during placement.
     */
    private static void drawWedgeV(Graphics graphics, int x, int y, int h, int dx) {
        while (h > 0) {
            graphics.fillRect(x, y, 1, h);
            x += dx;
            ++y;
            h -= 2;
        }
    }

    /**
     * Horizontal counterpart: rows of width w, w - 2 and so on, each starting one pixel further
     * right and dy rows away. Used above and below the cue ball.
     */
    private static void drawWedgeH(Graphics graphics, int x, int y, int w, int dy) {
        while (w > 0) {
            graphics.fillRect(x, y, w, 1);
            y += dy;
            ++x;
            w -= 2;
        }
    }

    /**
     * Zeroes all twelve stats counters.
     */
    private static void clearScores() {
        int n = 0;
        while (n < 12) {
            GameCanvas.stats[n] = 0;
            ++n;
        }
    }

    /**
     * Clears every ball row, then lays out either the current challenge or a fresh rack for
     * gameType. It writes the positions into the current frameData slot and resets the per-rack
     * rule state, the spin, the camera and the replay log.
     */
    private static void resetTable() {
        // Seven ball numbers drawn for the diamond rack.
        int[] rackOrder = new int[]{0, 0, 0, 0, 0, 0, 0};
        // balls needs 16 rows of at least 27 ints. Row 0 is the cue ball, and column 21 is
        // 1 for a ball on the table.
        int i = 0;
        while (i < 16) {
            int j = 0;
            while (j < 27) {
                GameCanvas.balls[i][j] = 0;
                ++j;
            }
            ++i;
        }
        if (GameCanvas.challengeMode == 1) {
            // challengeData[challengeIndex] is an index into challengeData itself. At that index a
            // count is followed by that many x, y, kind triples, with x stored plus 100 and y plus
            // 200. Shifts bind looser than minus, so a stored x of 130 becomes (130 - 100) << 16 =
            // 1966080.
            int dataPtr = GameCanvas.challengeData[GameCanvas.challengeIndex];
            int count = GameCanvas.challengeData[dataPtr];
            ++dataPtr;
            i = 0;
            while (i < count) {
                GameCanvas.balls[i][0] = GameCanvas.challengeData[dataPtr + 0] - 100 << 16;
                GameCanvas.balls[i][1] = GameCanvas.challengeData[dataPtr + 1] - 200 << 16;
                // Kinds 0 and 1 become groups 0 and 1, kind 2 becomes 254 and kind 3 becomes 255.
                // Column 25 is the colour: 3, 1, 0 and 8 for kinds 0 to 3.
                if (GameCanvas.challengeData[dataPtr + 2] >= 2) {
                    GameCanvas.balls[i][17] = 254 + (GameCanvas.challengeData[dataPtr + 2] - 2);
                } else {
                    GameCanvas.balls[i][17] = GameCanvas.challengeData[dataPtr + 2];
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 0) {
                    GameCanvas.balls[i][25] = 3;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 1) {
                    GameCanvas.balls[i][25] = 1;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 2) {
                    GameCanvas.balls[i][25] = 0;
                }
                if (GameCanvas.challengeData[dataPtr + 2] == 3) {
                    GameCanvas.balls[i][25] = 8;
                }
                GameCanvas.balls[i][21] = 1;
                dataPtr += 3;
                ++i;
            }
            GameCanvas.playerGroups[0] = challengeGroups[challengeIndex];
            // Side 1 gets no group, since only side 0 plays challenges.
            GameCanvas.playerGroups[1] = -1;
            // Builds "  /" followed by shotLimits[challengeIndex] as ASCII digits, space-padded: 12
            // gives "  /12" and 5 gives "  /5 ". Values must stay below 100.
            GameCanvas.charBuffer[0] = 32;
            GameCanvas.charBuffer[1] = 32;
            GameCanvas.charBuffer[2] = 47;
            if (GameCanvas.shotLimits[GameCanvas.challengeIndex] >= 10) {
                GameCanvas.charBuffer[3] = (char)(GameCanvas.shotLimits[GameCanvas.challengeIndex] / 10 + 48);
                GameCanvas.charBuffer[4] = (char)(GameCanvas.shotLimits[GameCanvas.challengeIndex] % 10 + 48);
            } else {
                GameCanvas.charBuffer[3] = (char)(GameCanvas.shotLimits[GameCanvas.challengeIndex] % 10 + 48);
                GameCanvas.charBuffer[4] = 32;
            }
            behindLine = true;
            // Challenge layouts always run with gameType 0.
            GameCanvas.gameType = 0;
        } else {
            // slot is the next rack position; row 0 stays the cue ball.
            int slot = 1;
            i = 0;
            while (i < 16) {
                GameCanvas.balls[i][21] = 1;
                ++i;
            }
            // Cue ball at x 0, y -100 units.
            GameCanvas.balls[0][0] = 0;
            GameCanvas.balls[0][1] = -6553600;
            GameCanvas.balls[0][17] = 254;
            GameCanvas.balls[0][25] = 0;
            if (GameCanvas.gameType == 2) {
                // draw seven distinct ball numbers from 2 to 8
                i = 0;
                while (i < 7) {
                    int repeat = 1;
                    int candidate = 0;
                    while (repeat != 0) {
                        // & 255 keeps the value non-negative, so % 7 + 2 lands in 2..8. A number
                        // already drawn is rejected and drawn again.
                        candidate = (GameCanvas.random.nextInt() & 255) % 7 + 2;
                        repeat = 0;
                        int k = 0;
                        while (k < i) {
                            if (candidate == rackOrder[k]) {
                                repeat = 1;
                            }
                            ++k;
                        }
                    }
                    rackOrder[i] = candidate;
                    ++i;
                }
                i = 0;
                while (i < 3) {
                    // The drawn numbers overwrite slots 2-4 and 6-9 of the static rack tables, so
                    // those tables keep the last rack's order. Slots 1 and 5 keep their fixed
                    // values.
                    GameCanvas.rackGroups[GameCanvas.gameType][2 + i] = rackOrder[i];
                    GameCanvas.rackColors[GameCanvas.gameType][2 + i] = rackOrder[i];
                    ++i;
                }
                i = 0;
                while (i < 4) {
                    GameCanvas.rackGroups[GameCanvas.gameType][6 + i] = rackOrder[i + 3];
                    GameCanvas.rackColors[GameCanvas.gameType][6 + i] = rackOrder[i + 3];
                    ++i;
                }
                // diamond rack: rows of 1, 2, 3, 2, 1 balls
                i = 0;
                while (i < 5) {
                    int rowSize = i < 3 ? i + 1 : 5 - i;
                    int col = 0;
                    while (col < rowSize) {
                        // x = 13*col - 6*rowSize and y = 100 + 13*i units. The row of three sits
                        // at x = -18, -5 and 8.
                        GameCanvas.balls[slot][0] = 100 + col * 13 - rowSize * 6 - 100 << 16;
                        // Rows step 13 units from y 100, so the diamond spans y 100 to 152.
                        GameCanvas.balls[slot][1] = 300 + i * 13 - 200 << 16;
                        GameCanvas.balls[slot][17] = GameCanvas.rackGroups[GameCanvas.gameType][slot];
                        GameCanvas.balls[slot][25] = GameCanvas.rackColors[GameCanvas.gameType][slot];
                        ++slot;
                        ++col;
                    }
                    ++i;
                }
                // Slots 10 to 15 stay off the table in the nine-ball rack.
                i = slot;
                while (i < 16) {
                    GameCanvas.balls[i][21] = 0;
                    ++i;
                }
                // Slot 5 is the middle of the row of three, at x -5, y 126 units.
                nineBallSpotX = GameCanvas.balls[5][0];
                nineBallSpotY = GameCanvas.balls[5][1];
            } else {
                // triangle rack of five rows
                i = 0;
                // Row i holds i + 1 balls at x = 13 * col - 6 * i: fifteen balls from y 100 to
                // 152, with the apex in slot 1.
                while (i < 5) {
                    int col = 0;
                    while (col < i + 1) {
                        GameCanvas.balls[slot][0] = 100 + col * 13 - i * 6 - 100 << 16;
                        GameCanvas.balls[slot][1] = 300 + i * 13 - 200 << 16;
                        GameCanvas.balls[slot][17] = GameCanvas.rackGroups[GameCanvas.gameType][slot];
                        GameCanvas.balls[slot][25] = GameCanvas.rackColors[GameCanvas.gameType][slot];
                        ++slot;
                        ++col;
                    }
                    ++i;
                }
            }
            behindLine = true;
            GameCanvas.playerGroups[0] = -1;
            GameCanvas.playerGroups[1] = -1;
        }
        // Adding 32768 before the shift rounds to the nearest whole unit.
        i = 0;
        while (i < 16) {
            if (GameCanvas.balls[i][21] == 1) {
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 0] = (short)(GameCanvas.balls[i][0] + 32768 >> 16);
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 1] = (short)(GameCanvas.balls[i][1] + 32768 >> 16);
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 2] = (short)(GameCanvas.balls[i][2] + 32768 >> 16);
            } else {
                GameCanvas.frameData[GameCanvas.frameIndex][i * 3 + 0] = -32768;
            }
            ++i;
        }
        GameCanvas.shotResult = 0;
        twoVisitShots = 0;
        twoVisits = 0;
        rackIntact = true;
        breakShot = true;
        pushOut = 0;
        currentRun = 0;
        lowestBall = 1;
        spinY = 0;
        spinX = 0;
        spinYSteps = 0;
        spinXSteps = 0;
        curveMode = 0;
        jumpMode = 0;
        matchResult = 0;
        // One random bit picks the computer's break ball.
        breakSide = GameCanvas.random.nextInt() >> 9 & 1;
        // loadedCamera -1 makes the next updateCamera load preset 1.
        loadedCamera = -1;
        camera = 1;
        userCamera = 1;
        heading = 0;
        // -32639 is 0x8081 as an unsigned short, the end marker. While it sits at the start,
        // buildMenu leaves the replay item out.
        GameCanvas.replayData[0] = (short)-32639;
        shotCount = 1;
        pauseRequested = false;
    }

    // Traces the cue ball's path along the given angle, reflecting off the cushions,
    // and stores the corner points in pathPoints.
    private static void traceBounces(int angle, int length) {
        // Angles run 0..511 for a full turn, with vx from the table at -angle and vy a quarter
        // turn (128) on, matching atan2Approx(-dx, dy) elsewhere. length is counted in steps
        // of (vx, vy); each cushion hit spends the steps taken to reach it.
        pathLength = 0;
        int collisionRange = 0;
        int px = GameCanvas.balls[0][0];
        int py = GameCanvas.balls[0][1];
        int vx = GameCanvas.sinTable[-angle & 511];
        int vy = GameCanvas.sinTable[-angle + 128 & 511];
        int remaining = length;
        GameCanvas.pathPoints[0] = px;
        GameCanvas.pathPoints[1] = py;
        int count = 2;
        // Each pass either reflects off one cushion, spending the steps needed to reach it, or
        // ends the path at the straight-line end point.
        while (remaining > 0) {
            int xNew = px + vx * remaining;
            int yNew = py + vy * remaining;
            boolean bounced = false;
            // Cushions sit at x ±94 and y ±194 units. A side-cushion bounce counts only if it
            // crosses within 200 units of the middle in y, and an end-cushion bounce only within
            // 100 units in x.
            int cushion = 6160384;
            if (xNew > cushion && vx != 0) {
                collisionRange = px - cushion;
                // Steps to reach the cushion, truncated and made positive, so the bounce point can
                // stop just short of the cushion.
                cushion = collisionRange / vx;
                if (cushion < 0) {
                    cushion = -cushion;
                }
                int cross = py + vy * cushion;
                if (cross > -13107200 && cross < 13107200) {
                    px += vx * cushion;
                    py += vy * cushion;
                    vx = -vx;
                    remaining -= cushion;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    bounced = true;
                }
            }
            cushion = -6160384;
            if (xNew < cushion && vx != 0 && !bounced) {
                collisionRange = cushion - px;
                cushion = collisionRange / vx;
                if (cushion < 0) {
                    cushion = -cushion;
                }
                int cross = py + vy * cushion;
                if (cross > -13107200 && cross < 13107200) {
                    px += vx * cushion;
                    py += vy * cushion;
                    vx = -vx;
                    remaining -= cushion;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    bounced = true;
                }
            }
            cushion = 12713984;
            if (yNew > cushion && vy != 0 && !bounced) {
                collisionRange = py - cushion;
                cushion = collisionRange / vy;
                if (cushion < 0) {
                    cushion = -cushion;
                }
                int cross = px + vx * cushion;
                if (cross > -6553600 && cross < 6553600) {
                    px += vx * cushion;
                    py += vy * cushion;
                    vy = -vy;
                    remaining -= cushion;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    bounced = true;
                }
            }
            cushion = -12713984;
            if (yNew < cushion && vy != 0 && !bounced) {
                collisionRange = cushion - py;
                cushion = collisionRange / vy;
                if (cushion < 0) {
                    cushion = -cushion;
                }
                int cross = px + vx * cushion;
                if (cross > -6553600 && cross < 6553600) {
                    px += vx * cushion;
                    py += vy * cushion;
                    vy = -vy;
                    remaining -= cushion;
                    GameCanvas.pathPoints[count + 0] = px;
                    GameCanvas.pathPoints[count + 1] = py;
                    count += 2;
                    bounced = true;
                }
            }
            // With no accepted bounce, the remaining steps run straight and the loop ends.
            if (!bounced) {
                GameCanvas.pathPoints[count + 0] = xNew;
                GameCanvas.pathPoints[count + 1] = yNew;
                count += 2;
                remaining = 0;
            }
        }
        // pathLength counts x,y pairs, start included. pathPoints needs two ints per cushion hit
        // plus four.
        GameCanvas.pathLength = count >> 1;
        // Asks drawBalls to draw the new path once.
        dirtyFlags |= 2;
    }

    // Finds the points on the four cushions off which the cue ball can be banked
    // towards (tx, ty); stores them in pieceCoords and returns their count.
    private static int findCushionPoints(int tx, int ty) {
        // Each cushion uses the mirror rule. H is the cue ball's distance to the cushion and K the
        // target's, and the hit point lies H / (H + K) of the way along the other axis. den = 256
        // * (K / H + 1), so 2^24 / den is that fraction at 65536 scale: cue 20 and target 60 units
        // away give den 1024, a quarter of the way.
        int result = 0;
        int rightX = 6160384;
        // rightK << 6 stays within int only while rightK is under 512 units, since 512 << 16 << 6
        // is 2^31.
        int rightK = 6160384 - tx;
        int targetY = ty;
        int rightH = rightX - GameCanvas.balls[0][0];
        int cueY = GameCanvas.balls[0][1];
        if (rightH >> 2 != 0) {
            int den = (rightK << 6) / (rightH >> 2) + 256;
            if (den != 0) {
                int share = 16777216 / den;
                int crossY = (share >> 8) * (targetY - cueY >> 8) + cueY;
                // A point must lie within the 194-unit cushion half length and more than 12 units
                // from its middle.
                if (crossY > -12713984 && crossY < 12713984 && (crossY < -786432 || crossY > 786432)) {
                    // Results go to pieceCoords as x, y pairs, up to four points, so that array
                    // needs at least eight ints.
                    GameCanvas.pieceCoords[0] = rightX;
                    GameCanvas.pieceCoords[1] = crossY;
                    ++result;
                }
            }
        }
        int leftX = -6160384;
        int leftK = tx - leftX;
        int leftH = GameCanvas.balls[0][0] - leftX;
        cueY = GameCanvas.balls[0][1];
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
        int topH = topY - GameCanvas.balls[0][1];
        int cueX = GameCanvas.balls[0][0];
        if (topH >> 2 != 0) {
            int den = (topK << 6) / (topH >> 2) + 256;
            if (den != 0) {
                int crossX = (16777216 / den >> 8) * (tx - cueX >> 8) + cueX;
                // End cushions accept any point within the 94-unit half width.
                if (crossX > -6160384 && crossX < 6160384) {
                    GameCanvas.pieceCoords[(result << 1) + 0] = crossX;
                    GameCanvas.pieceCoords[(result << 1) + 1] = topY;
                    ++result;
                }
            }
        }
        int bottomY = -12713984;
        int bottomK = ty - bottomY;
        int bottomH = GameCanvas.balls[0][1] - bottomY;
        cueX = GameCanvas.balls[0][0];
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
     * counted. ignoreBall is skipped only when skipIgnored is true; with false it blocks like any
     * other ball.
     */
    private static int isPathBlocked(int ignoreBall, int src_x, int src_y, int dest_x, int dest_y, boolean skipIgnored) {
        int result = 0;
        int dx = dest_x - src_x >> 8;
        int dy = dest_y - src_y >> 8;
        // dx and dy are whole units times 256, and sin and cos are at 256 = 1.0, so the products
        // below are 65536 per unit, which >> 16 removes.
        int angle = (GameCanvas.atan2Approx(-dx, dy)) & 511;
        int sin = GameCanvas.sinTable[angle & 511] >> 8;
        int cos = GameCanvas.sinTable[angle + 128 & 511] >> 8;
        // reach is the distance from src to dest along the line, plus one ball width of 12 units.
        int reach = (-dx * sin + dy * cos >> 16) + 12;
        int i = 1;
        while (i < 16) {
            if (GameCanvas.balls[i][21] != 0 && (!skipIgnored || i != ignoreBall)) {
                int bx = GameCanvas.balls[i][0] - src_x >> 8;
                int by = GameCanvas.balls[i][1] - src_y >> 8;
                // side is the sideways offset from the aim line and along the distance along it.
                int side = bx * cos + by * sin >> 16;
                int along = -bx * sin + by * cos >> 16;
                if (along > 0 && along < reach && side > -12 && side < 12) {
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
    private static void evaluateShot(int[] skill, int ball_id, int dest_x, int dest_y, int pocket) {
        int dot = 0;
        int shotAngle = 0;
        int shotDist = 0;
        int pocketDistSq = 0;
        int cushionShot = 0;
        boolean found = false;
        int ballDx = GameCanvas.balls[ball_id][0] - GameCanvas.balls[0][0];
        int ballDy = GameCanvas.balls[ball_id][1] - GameCanvas.balls[0][1];
        int pocketDx = dest_x - GameCanvas.balls[ball_id][0];
        int pocketDy = dest_y - GameCanvas.balls[ball_id][1];
        // First, the object ball's path to the destination must be clear of every other ball.
        int blocked = GameCanvas.isPathBlocked(ball_id, GameCanvas.balls[ball_id][0], GameCanvas.balls[ball_id][1], dest_x, dest_y, true);
        if (blocked == 0) {
            // Squared distance in whole units from the object ball to the destination.
            pocketDistSq = (pocketDx >> 16) * (pocketDx >> 16) + (pocketDy >> 16) * (pocketDy >> 16);
            // A positive dot means the destination lies ahead of the object ball as seen from the
            // cue ball, a cut of less than 90 degrees.
            dot = (ballDx >> 10) * (pocketDx >> 10) + (ballDy >> 10) * (pocketDy >> 10);
            int len = GameCanvas.isqrt((pocketDx >> 10) * (pocketDx >> 10) + (pocketDy >> 10) * (pocketDy >> 10));
            // ux, uy is the unit direction to the destination at 65536 = 1.0: the offset times 64
            // over a length counted in 64ths of a unit.
            int ux = (pocketDx << 6) / len;
            int uy = (pocketDy << 6) / len;
            // where the cue ball has to be when it strikes the object ball
            int ghostX = GameCanvas.balls[ball_id][0] - (ux * 48 >> 2);
            // The ghost point is 12 units back from the object ball (ux times 12), the centre
            // distance at which collides and stepPhysics treat two balls as touching.
            int ghostY = GameCanvas.balls[ball_id][1] - (uy * 48 >> 2);
            if (dot > 0) {
                blocked = GameCanvas.isPathBlocked(ball_id, GameCanvas.balls[0][0], GameCanvas.balls[0][1], ghostX, ghostY, true);
                if (blocked == 0) {
                    shotDist = (ballDx >> 16) * (ballDx >> 16) + (ballDy >> 16) * (ballDy >> 16);
                    len = GameCanvas.isqrt((ballDx >> 10) * (ballDx >> 10) + (ballDy >> 10) * (ballDy >> 10));
                    // Recomputed as the cosine between the cue-to-ball and ball-to-pocket
                    // directions at 65536 scale, so a straight-in shot gives 65536.
                    dot = (((ballDx << 6) / len >> 8) * (ux >> 8) + ((ballDy << 6) / len >> 8) * (uy >> 8));
                    // Aims at the ghost point, in the angle form that traceBounces and state 10
                    // use.
                    shotAngle = GameCanvas.atan2Approx(-(ghostX - GameCanvas.balls[0][0] >> 8), ghostY - GameCanvas.balls[0][1] >> 8);
                    found = true;
                }
            }
            // A cushion shot is tried only when skill[6] is non-zero and the direct shot failed
            // on angle or had a blocked cue path.
            if ((dot <= 0 || blocked == 1) && skill[6] != 0) {
                int pointCount = GameCanvas.findCushionPoints(ghostX, ghostY);
                dot = 0;
                int i = 0;
                // The first cushion point that passes is taken, in findCushionPoints order, not the
                // best of them.
                while (i < pointCount) {
                    dot = 0;
                    // The leg to the cushion passes false, so the object ball itself can block
                    // that leg.
                    blocked = GameCanvas.isPathBlocked(ball_id, GameCanvas.balls[0][0], GameCanvas.balls[0][1], GameCanvas.pieceCoords[i * 2 + 0], GameCanvas.pieceCoords[i * 2 + 1], false);
                    if (blocked == 0) {
                        int legDx = ghostX - GameCanvas.pieceCoords[i * 2 + 0];
                        int legDy = ghostY - GameCanvas.pieceCoords[i * 2 + 1];
                        len = GameCanvas.isqrt((legDx >> 10) * (legDx >> 10) + (legDy >> 10) * (legDy >> 10));
                        // Cosine between the leg from the cushion point to the ghost and the
                        // pocket direction.
                        dot = (((legDx << 6) / len >> 8) * (ux >> 8) + ((legDy << 6) / len >> 8) * (uy >> 8));
                        if (dot > 0) {
                            blocked = GameCanvas.isPathBlocked(ball_id, GameCanvas.pieceCoords[i * 2 + 0], GameCanvas.pieceCoords[i * 2 + 1], ghostX, ghostY, true);
                        }
                    }
                    if (dot > 0 && blocked == 0) {
                        int kickDx = GameCanvas.pieceCoords[i * 2 + 0] - GameCanvas.balls[0][0];
                        int kickDy = GameCanvas.pieceCoords[i * 2 + 1] - GameCanvas.balls[0][1];
                        shotAngle = GameCanvas.atan2Approx(-(kickDx >> 8), kickDy >> 8) & 511;
                        int leg1 = GameCanvas.isqrt((kickDx >> 16) * (kickDx >> 16) + (kickDy >> 16) * (kickDy >> 16));
                        int leg2 = GameCanvas.isqrt((GameCanvas.balls[ball_id][0] - GameCanvas.pieceCoords[i * 2 + 0] >> 16) * (GameCanvas.balls[ball_id][0] - GameCanvas.pieceCoords[i * 2 + 0] >> 16) + (GameCanvas.balls[ball_id][1] - GameCanvas.pieceCoords[i * 2 + 1] >> 16) * (GameCanvas.balls[ball_id][1] - GameCanvas.pieceCoords[i * 2 + 1] >> 16));
                        // Squared total route length in whole units: cue to cushion plus cushion
                        // to object ball.
                        shotDist = (leg1 + leg2) * (leg1 + leg2);
                        cushionShot = 1;
                        found = true;
                        break;
                    }
                    ++i;
                }
            }
        }
        // Lower is better: 65536 - dot, plus 48000 for a cushion shot, plus jitter in
        // [-skill[7]/2, skill[7]/2). skill[7] must be non-zero or the modulo throws. With
        // skill[7] = 1000, a straight-in direct shot scores between -500 and 499.
        int currScore = found ? 65536 - dot + 48000 * cushionShot + (((GameCanvas.random.nextInt() & 65535) % skill[7] - skill[7] / 2)) : Integer.MAX_VALUE;
        if (currScore < bestShotScore) {
            bestShotScore = currScore;
            bestAngle = shotAngle;
            bestIndex = ball_id;
            bestShotPocket = pocket;
            bestShotX = dest_x;
            bestShotY = dest_y;
            bestDist = shotDist;
            // bestPocketDist receives the squared ball-to-destination distance in whole units.
            bestPocketDist = pocketDistSq;
        }
    }

    // Aims straight at ball ball_id, shifted sideways when another ball is in the way.
    private static void planDirectHit(int ball_id) {
        int offset = 0;
        int side = 0;
        int along = 0;
        int dx = GameCanvas.balls[ball_id][0] - GameCanvas.balls[0][0] >> 8;
        int dy = GameCanvas.balls[ball_id][1] - GameCanvas.balls[0][1] >> 8;
        // Squared cue-to-ball distance in whole units.
        int shotDist = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
        int shotAngle = GameCanvas.atan2Approx(-dx, dy) & 511;
        int sin = GameCanvas.sinTable[shotAngle & 511] >> 8;
        int cos = GameCanvas.sinTable[shotAngle + 128 & 511] >> 8;
        // reach is the cue-to-target distance along the aim line. A ball blocks when it lies
        // between 0 and reach along it and within 12 units across.
        int reach = -dx * sin + dy * cos >> 16;
        int blocked = 0;
        for (int i = 1; i < 16; ++i) {
            if (GameCanvas.balls[i][21] == 0 || i == ball_id) continue;
            dx = GameCanvas.balls[i][0] - GameCanvas.balls[0][0] >> 8;
            dy = GameCanvas.balls[i][1] - GameCanvas.balls[0][1] >> 8;
            side = dx * cos + dy * sin >> 16;
            along = -dx * sin + dy * cos >> 16;
            if (along <= 0 || along >= reach || side <= -12 || side >= 12) continue;
            // Moves the aim point 10 units sideways, away from the blocker, along the perpendicular
            // (cos, sin). The new line is checked once; if it is blocked again, nothing is
            // recorded.
            offset = side > 0 ? -10 : 10;
            blocked = 1;
            break;
        }
        if (blocked == 1) {
            blocked = 0;
            // cos << 8 and sin << 8 form the perpendicular at 65536 = 1.0, so offset times it
            // moves the aim point offset units sideways.
            dx = GameCanvas.balls[ball_id][0] + offset * (cos << 8) - GameCanvas.balls[0][0] >> 8;
            dy = GameCanvas.balls[ball_id][1] + offset * (sin << 8) - GameCanvas.balls[0][1] >> 8;
            shotDist = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
            shotAngle = GameCanvas.atan2Approx(-dx, dy) & 511;
            sin = GameCanvas.sinTable[shotAngle & 511] >> 8;
            cos = GameCanvas.sinTable[shotAngle + 128 & 511] >> 8;
            reach = -dx * sin + dy * cos >> 16;
            for (int i = 1; i < 16; ++i) {
                if (GameCanvas.balls[i][21] == 0 || i == ball_id) continue;
                dx = GameCanvas.balls[i][0] - GameCanvas.balls[0][0] >> 8;
                dy = GameCanvas.balls[i][1] - GameCanvas.balls[0][1] >> 8;
                side = dx * cos + dy * sin >> 16;
                along = -dx * sin + dy * cos >> 16;
                if (along <= 0 || along >= reach || side <= -12 || side >= 12) continue;
                blocked = 1;
                break;
            }
        }
        // An unblocked line replaces the best shot without comparison. A bestShotScore of 65536
        // equals a direct shot with dot 0 before jitter, and bestShotPocket -1 marks no
        // destination. bestShotX/Y keep their old values.
        if (blocked == 0) {
            GameCanvas.bestShotScore = 65536;
            GameCanvas.bestAngle = shotAngle;
            GameCanvas.bestIndex = ball_id;
            GameCanvas.bestShotPocket = -1;
            GameCanvas.bestDist = shotDist;
            GameCanvas.bestPocketDist = 0;
        }
    }

	// Looks for a cushion point off which the cue ball can reach the ball, with no other ball in
	// the way of either the cue ball's path to the cushion or its path from there to the ball.
	private static void planKickShot(int ball)
	{
		// blocked starts true, so with no cushion points, or none that is clear, the best shot is
		// left unchanged.
		int routeDist = 0;
		int routeAngle = 0;
		boolean blocked = true;
		int pointCount = findCushionPoints(balls[ball][0], balls[ball][1]);
		for (int pi = 0; pi < pointCount; pi++)
		{
			blocked = false;
			int dx = (pieceCoords[pi * 2 + 0] - balls[0][0]) >> 8;
			int dy = (pieceCoords[pi * 2 + 1] - balls[0][1]) >> 8;
			int lineAngle = (atan2Approx(-dx, dy) & 511);
			int sinP = sinTable[lineAngle & 511] >> 8;
			int cosP = sinTable[(lineAngle + 128) & 511] >> 8;
			// In the frame turned to the shot direction, reach is the target's distance along
			// the line. A ball blocks when it lies ahead, nearer than the target and within 12
			// units to either side.
			int reach = (-dx * sinP + dy * cosP) >> 16;
			for (int ci = 1; ci < 16; ci++)
			{
				if (balls[ci][21] == 0 || ci == ball) continue;
				int cdx = (balls[ci][0] - balls[0][0]) >> 8;
				int cdy = (balls[ci][1] - balls[0][1]) >> 8;
				int blockX = (cdx * cosP + cdy * sinP) >> 16;
				int blockY = (-cdx * sinP + cdy * cosP) >> 16;
				if (blockY > 0 && blockY < reach && blockX > -12 && blockX < 12) { blocked = true; break; }
			}
			if (blocked) continue;
			dx = (balls[ball][0] - pieceCoords[pi * 2 + 0]) >> 8;
			dy = (balls[ball][1] - pieceCoords[pi * 2 + 1]) >> 8;
			lineAngle = (atan2Approx(-dx, dy) & 511);
			sinP = sinTable[lineAngle & 511] >> 8;
			cosP = sinTable[(lineAngle + 128) & 511] >> 8;
			reach = (-dx * sinP + dy * cosP) >> 16;
			for (int ci = 1; ci < 16; ci++)
			{
				if (balls[ci][21] == 0 || ci == ball) continue;
				int cdx = (balls[ci][0] - pieceCoords[pi * 2 + 0]) >> 8;
				int cdy = (balls[ci][1] - pieceCoords[pi * 2 + 1]) >> 8;
				int blockX = (cdx * cosP + cdy * sinP) >> 16;
				int blockY = (-cdx * sinP + cdy * cosP) >> 16;
				if (blockY > 0 && blockY < reach && blockX > -12 && blockX < 12) { blocked = true; break; }
			}
			if (blocked) continue;
			// The first clear point wins: aim at it and score the squared total route length.
			dx = pieceCoords[pi * 2 + 0] - balls[0][0];
			dy = pieceCoords[pi * 2 + 1] - balls[0][1];
			routeAngle = (atan2Approx(-(dx >> 8), dy >> 8) & 511);
			int distA = isqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));
			dx = balls[ball][0] - pieceCoords[pi * 2 + 0];
			dy = balls[ball][1] - pieceCoords[pi * 2 + 1];
			distA += isqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));
			routeDist = distA * distA;
			break;
		}
		if (!blocked)
		{
			bestShotScore = 0x10000;
			bestAngle = routeAngle;
			bestIndex = ball;
			bestShotPocket = -1;
			bestDist = routeDist;
			bestPocketDist = 0;
		}
	}

	// Aims at a fixed target ball chosen by the game mode.
	private static void planBreakShot()
	{
		// breakBall is slot 4 or 6, the outer balls of the third row at x -12 and 14, for the
		// group games, and the apex ball in slot 1 otherwise.
		int score;
		int distSq;
		int breakBall = (gameType == 0 || gameType == 1) ? ((breakSide != 0) ? 4 : 6) : 1;
		int dx = balls[breakBall][0] - balls[0][0];
		int dy = balls[breakBall][1] - balls[0][1];
		distSq = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16);
		// For slot 4 the score is 0 when the cue ball is to its right, and -dx otherwise, so the
		// further left the cue ball sits, the lower the score; the other ball is mirrored.
		if (breakBall == 4)
		{
			if (balls[0][0] > balls[breakBall][0])
			{
				score = 0;
			}
			else
			{
				score = -dx;
			}
		}
		else
		{
			if (balls[0][0] < balls[breakBall][0])
			{
				score = 0;
			}
			else
			{
				score = dx;
			}
		}
		int angle = (atan2Approx(-(dx >> 8), dy >> 8) & 511);
		// Only a lower score replaces the best. selectMove starts from Integer.MAX_VALUE, so this
		// always records.
		if (score < bestShotScore)
		{
			bestShotScore = score;
			bestAngle = angle;
			bestIndex = breakBall;
			bestShotPocket = -1;
			bestDist = distSq;
			bestPocketDist = 0;
		}
	}

	// Picks the computer's shot; returns the target ball, or -1 if none was found.
	private static int selectMove(int[] skill)
	{
		bestShotScore = Integer.MAX_VALUE;
		bestIndex = -1;
		if (challengeMode != 1 && rackIntact)
		{
			planBreakShot();
		}
		else
		{
			int team = targetId;
			for (int ri = 1; ri < 16; ri++)
			{
				// A ball qualifies when it is on the table and either of the target group, or,
				// while no group is set, any ball but 255.
				if (balls[ri][21] != 0 && (team < 0 && balls[ri][17] != 255 || balls[ri][17] == team))
				{
					// Six destinations at x ±100 and y -200, 0 and 200 units, numbered 0 to 5 in
					// this order.
					evaluateShot(skill, ri, -6553600, -13107200, 0);
					evaluateShot(skill, ri, -6553600, 0, 1);
					evaluateShot(skill, ri, -6553600, 13107200, 2);
					evaluateShot(skill, ri, 6553600, -13107200, 3);
					evaluateShot(skill, ri, 6553600, 0, 4);
					evaluateShot(skill, ri, 6553600, 13107200, 5);
				}
			}
			// Fallbacks in order: a plain hit on any legal ball, then a cushion kick when skill[5]
			// allows it.
			if (bestIndex < 0)
			{
				for (int ri = 1; ri < 16; ri++)
				{
					if (balls[ri][21] != 0 && (team < 0 && balls[ri][17] != 255 || balls[ri][17] == team))
					{
						planDirectHit(ri);
					}
				}
			}
			if (skill[5] != 0 && bestIndex < 0)
			{
				for (int ri = 1; ri < 16; ri++)
				{
					if (balls[ri][21] != 0 && (team < 0 && balls[ri][17] != 255 || balls[ri][17] == team))
					{
						planKickShot(ri);
					}
				}
			}
			// bestDist holds a squared distance. 40000 is 200 squared, so shots longer than 200
			// units use the threshold in skill[3] instead of skill[2].
			int skillThr = (bestDist > 40000) ? skill[3] : skill[2];
			// roll is 0..99. A roll above the threshold turns bestAngle by err steps of 512 in a
			// random direction; with threshold 70, roll 75 turns it by 4.
			int roll = (random.nextInt() & 0xffff) % 100;
			if (roll > skillThr)
			{
				int err = (roll > skillThr - 10) ? 4 : 8;
				if ((random.nextInt() & 1) != 0)
				{
					bestAngle = (bestAngle - err & 511);
				}
				else
				{
					bestAngle = (bestAngle + err & 511);
				}
			}
			// With no legal target at all, bestIndex stays -1 and bestDist is stored as the raw
			// value 200.
			if (bestIndex < 0)
			{
				bestShotScore = 0x10000;
				bestIndex = -1;
				bestShotPocket = -1;
				bestDist = 200;
				bestPocketDist = 0;
			}
		}
		return bestIndex;
	}

	// Chooses where the computer places the cue ball by trying a grid of spots.
	private static void findPlacement()
	{
		// bestX and bestY end up as the cue ball's new spot. The planner runs from each free
		// candidate, and the lowest bestShotScore wins.
		int bestX;
		int bestY;
		if (rackIntact)
		{
			// With the rack intact, the computer picks x -42 or 42 at random on y -100.
			bestX = ((random.nextInt() & 1) * 42 * 2 - 42) * 65536;
			bestY = -6553600;
		}
		else
		{
			int colMax;
			int rowMax;
			int rowStart;
			int bestScore = Integer.MAX_VALUE;
			if (behindLine)
			{
				// Behind the line, the grid has aiSkill[0] + 1 columns from x -76 to 76 and
				// aiSkill[1] rows 12 units apart, centred near the cue ball's current y.
				colMax = aiSkill[0] + 1;
				rowMax = aiSkill[1];
				bestX = 0;
				bestY = rowStart = balls[0][1] + (12 + 12 * (random.nextInt() & 0x0F) >> 3);
			}
			else
			{
				// Elsewhere a 4 by 12 grid: x -88, -44, 0 and 44, and y from -188 in steps of
				// about 31 units.
				colMax = 4;
				rowMax = 12;
				bestX = 0;
				rowStart = 0;
				bestY = 0;
			}
			for (int r = 0; r < rowMax; r++)
			{
				for (int ci = 0; ci < colMax; ci++)
				{
					int tx, ty;
					if (behindLine)
					{
						// aiSkill[0] must be non-zero here.
						tx = ((152 * ci / aiSkill[0]) - 100 + 24) * 65536;
						ty = rowStart + (12 * r - 12 * (aiSkill[1] >> 1)) * 65536;
					}
					else
					{
						tx = ((176 * ci / colMax) - 100 + 12) * 65536;
						ty = rowStart + ((376 * r / rowMax) - 200 + 12) * 65536;
					}
					// Spots in a corner zone or touching another ball are skipped.
					if (collides(0, tx, ty) != 0) continue;
					balls[0][0] = tx;
					balls[0][1] = ty;
					// selectMove rewrites the best-shot fields on every try, random jitter
					// included. The computer's turn runs it again after placement.
					selectMove(aiSkill);
					if (bestShotScore < bestScore)
					{
						bestScore = bestShotScore;
						bestX = tx;
						bestY = ty;
					}
				}
			}
		}
		// If no spot was free, bestX and bestY keep their start values.
		balls[0][0] = bestX;
		balls[0][1] = bestY;
	}

	// Moves the cue ball to the spot, clamped to the allowed area; false if the spot is taken.
	private static boolean placeCueBall(int x, int y)
	{
		// y is clamped to -194..194 units, or to -194..-100 while behindLine is set.
		if (y < -12713984) y = -12713984;
		// With behindLine set, y is kept at -100 or below.
		if (behindLine)
		{
			if (y > -6553600) y = -6553600;
		}
		else
		{
			if (y > 12713984) y = 12713984;
		}
		// In gameType 0 a spot outside a circle of radius 42 around (0, -100) is pulled onto it;
		// 1764 is 42 squared. dx 30 and dy 40 give d 50, so the point moves to x 25, y 33 relative
		// to the centre.
		if (gameType == 0)
		{
			int dx = x >> 16;
			int dy = (y >> 16) - (-100);
			int dsq = dx * dx + dy * dy;
			if (dsq > 1764)
			{
				int d = isqrt(dsq);
				x = dx * 42 / d << 16;
				y = (dy * 42 / d << 16) - 6553600;
			}
		}
		else
		{
			// Other game types clamp x to the cushions at ±94 units.
			if (x < -6160384) x = -6160384;
			if (x > 6160384) x = 6160384;
		}
		// The ball moves only if the spot is free; otherwise it stays put and false is returned.
		boolean ok = collides(0, x, y) == 0;
		if (ok)
		{
			balls[0][0] = x;
			balls[0][1] = y;
		}
		return ok;
	}

	// 0: the spot is free, 1: blocked by the table edge, 2: overlaps another ball.
	private static int collides(int ball, int x, int y)
	{
		// Corner zones beyond 188 units in y and 88 in x count as the table edge.
		if (y < -12320768 && (x < -5767168 || x > 5767168)) return 1;
		if (y > 12320768 && (x < -5767168 || x > 5767168)) return 1;
		int ri = 0;
		while (ri < 16)
		{
			if (ri != ball && balls[ri][21] != 0)
			{
				// Coordinates shifted right by 10 are in 64ths of a unit, so 589824 = 768 squared
				// means the centres are closer than 12 units.
				int ddx = (x - balls[ri][0]) >> 10;
				int ddy = (y - balls[ri][1]) >> 10;
				if (ddx * ddx + ddy * ddy < 589824) return 2;
			}
			ri++;
		}
		return 0;
	}

	// Puts the cue ball back on the nearest free spot and records it in the current frame.
	private static void respotCueBall()
	{
		// The search starts at x 0, y -100 units.
		int x = 0;
		int y = -6553600;
		int step = 2;
		// This loops until a free spot is found. Each miss shifts x by step>>1 units. After 188
		// tries, y moves 12 units lower and the count restarts.
		for (; ; )
		{
			if (collides(0, x, y) == 0)
			{
				balls[0][0] = x;
				balls[0][1] = y;
				balls[0][2] = 0;
				balls[0][21] = 1;
				frameData[frameIndex][0] = (short)(balls[0][0] + 32768 >> 16);
				frameData[frameIndex][1] = (short)(balls[0][1] + 32768 >> 16);
				frameData[frameIndex][2] = (short)(balls[0][2] + 32768 >> 16);
				frameData[frameIndex][48] = 0;
				return;
			}
			if ((step & 1) != 0) x -= step >> 1 << 16;
			else x += step >> 1 << 16;
			step++;
			if (step == 188)
			{
				y -= 786432;
				step = 0;
			}
			placeCueBall(x, y);
		}
	}

	// Puts ball 5 back on the table near its spot and records it in the current frame.
	private static void respotNineBall()
	{
		// Searches along y from the saved spot at offsets 0, -1, +1, -2, +2 units and so on,
		// clamped to ±194. Only overlap with another ball (result 2) keeps it searching.
		int x = nineBallSpotX;
		int y = nineBallSpotY;
		int step = 0;
		while (collides(5, x, y) == 2)
		{
			step++;
			if ((step & 1) == 0) y = nineBallSpotY - (step >> 1 << 16);
			else y = nineBallSpotY + (step >> 1 << 16);
			if (y < -12713984) y = -12713984;
			if (y > 12713984) y = 12713984;
		}
		int k = 0;
		// Clears the position, velocity, step, aim, previous position and spin columns before
		// placing.
		while (k < 17)
		{
			balls[5][k] = 0;
			k++;
		}
		balls[5][0] = x;
		balls[5][1] = y;
		balls[5][21] = 1;
		frameData[frameIndex][15] = (short)(balls[5][0] + 32768 >> 16);
		frameData[frameIndex][16] = (short)(balls[5][1] + 32768 >> 16);
		frameData[frameIndex][17] = (short)(balls[5][2] + 32768 >> 16);
		frameData[frameIndex][48] = 0;
	}

	// Classifies the finished shot; 0 means a legal shot.
	private static int computeStatus()
	{
		// Result codes: 1 no ball hit; 2 wrong first ball, or (outside gameType 0) nothing potted
		// and no cushion touched; 3 a ball of the other group potted; 4 the cue ball (254) potted;
		// 5 ball 255 potted on a foul or too early; 6 ball 255 potted legally.
		int ret = 0;
		int blackPotted = 0;
		if (firstHit < 0) ret = 1;
		else if (gameType != 0 && gameType != 1)
		{
			// Outside the group games, the first ball hit must be the target number.
			if (balls[firstHit][17] != targetId) ret = 2;
		}
		else if (playerGroups[0] >= 0 && balls[firstHit][17] != targetId) ret = 2;
		else if (playerGroups[0] < 0 && balls[firstHit][17] == 255 && targetId != 255) ret = 2;
		if (gameType != 0)
		{
			if (ret == 0 && pottedCount == 0)
			{
				int cnt = 0;
				// The count includes the cue ball, so a cue-ball cushion also meets the rule.
				for (int ci = 0; ci < 16; ci++) if (balls[ci][24] != 0) cnt++;
				if (cnt == 0) ret = 2;
			}
			// pushOut == 1 clears the result so far, but events checked below can still set a
			// new one.
			if (pushOut == 1) ret = 0;
		}
		for (int ei = 0; ei < pottedCount; ei++)
		{
			// Group values are 0 and 1. Potting one that does not match targetId gives 3, unless
			// result 4 already stands.
			if (ret < 4 && gameType != 2 && playerGroups[0] >= 0 && pottedBalls[ei] < 2 && pottedBalls[ei] != targetId)
			{
				ret = 3;
			}
			if (pottedBalls[ei] == 254) ret = 4;
			if (pottedBalls[ei] == 255) blackPotted = 1;
		}
		if (twoVisits != 0)
		{
			// The first check after twoVisits is set forgives one result of 2 or 3.
			if (twoVisitShots == 0 && (ret == 2 || ret == 3)) ret = 0;
			twoVisitShots++;
		}
		// Ball 255 overrides the rest: 6 when the shot was otherwise clean and 255 was the target,
		// or in gameType 2 without a push-out; 5 otherwise.
		if (blackPotted != 0)
		{
			if (ret == 0 && (targetId == 255 || (gameType == 2 && pushOut == 0))) ret = 6;
			else ret = 5;
		}
		return ret;
	}

	// Applies the result of the finished shot to the scores, the turn and the game state.
	private static void updateTurn()
	{
		// Runs when playback catches up with physics after a shot. It scores the shot, decides the
		// result and the next state, and passes the turn. gameMode 3 and challenges take their own
		// shorter paths.
		int result;
		int ei;
		int scored;
		if (gameMode == 3)
		{
			// gameMode 3 path. It counts scored balls and checks only for the cue ball or ball
			// 255, and the side does not change here.
			scored = 0;
			for (ei = 0; ei < pottedCount; ei++)
			{
				if ((playerGroups[0] >= 0 && pottedBalls[ei] == targetId) || (playerGroups[0] < 0 && pottedBalls[ei] < 254)) scored++;
			}
			// A scoring visit counts unless it was a push-out shot in the other game types.
			if (scored != 0 && (gameType == 0 || (gameType != 0 && pushOut == 0)))
			{
				currentRun++;
				stats[2 + currentPlayer]++;
				stats[6 + currentPlayer] += scored;
			}
			if (gameType == 2 && lowestBall < 255)
			{
				boolean settled;
				do
				{
					// The scan repeats because balls are not ordered by number. It moves
					// lowestBall past every number whose ball is off the table, and sets it to
					// 255 once it reaches 9.
					settled = true;
					for (int ci = 1; ci < 16; ci++)
					{
						if (balls[ci][17] == lowestBall && balls[ci][21] == 0)
						{
							lowestBall++;
							settled = false;
						}
					}
				} while (lowestBall < 9 && !settled);
				if (lowestBall >= 9) lowestBall = 255;
			}
			result = 0;
			for (ei = 0; ei < pottedCount; ei++)
			{
				// 254 gives 4 and 255 gives 5, and 5 is kept once set.
				if (result < 5 && pottedBalls[ei] == 254) result = 4;
				if (pottedBalls[ei] == 255) result = 5;
			}
			if (gameType == 2 || gameType == 1)
			{
				if (behindLine) behindLine = false;
				// In gameType 1 and 2, potting 255 while it is the target gives the win result 6.
				if (result == 5 && targetId == 255) result = 6;
			}
			if (result != 0)
			{
				shotResult = result;
				twoVisits = 0;
				twoVisitShots = 0;
				stateTimer = 50;
				if (gameType == 2 || gameType == 1)
				{
					breakShot = false;
					pushOut = 0;
				}
				// The cue ball was potted: it is respotted and the same side places it after 25
				// ticks.
				if (result == 4)
				{
					respotCueBall();
					camera = 0;
					state = 11;
					stateTimer = 25;
				}
				else
				{
					if (gameType == 2 && result == 5) state = 13;
					else state = 15;
					stateTimer = 50;
				}
			}
			else
			{
				state = 0;
			}
			return;
		}
		if (challengeMode == 1)
		{
			// Challenge path. Any foul ends the attempt in state 22, while a legal 255 counts as
			// clean.
			result = computeStatus();
			if (result == 6) result = 0;
			if (result != 0)
			{
				matchResult = 1;
				stateTimer = 50;
				state = 22;
				return;
			}
			// Counts the balls still to clear: side 0's group, or any group if none is set, plus
			// 255. The cue ball is not counted.
			int targetsLeft = 0;
			for (ei = 1; ei < 16; ei++)
			{
				if (balls[ei][21] != 0 && balls[ei][17] != 254 && (playerGroups[currentPlayer] < 0 || balls[ei][17] == playerGroups[currentPlayer] || balls[ei][17] == 255))
				{
					targetsLeft++;
				}
			}
			if (targetsLeft == 0)
			{
				// Both tables start with the same values. fewestShots keeps the fewest shots
				// reached, while shotLimits stays fixed as the shot limit.
				if (shotCount < fewestShots[challengeIndex]) fewestShots[challengeIndex] = shotCount;
				winDelay = 30;
				matchResult = 2;
				state = 23;
			}
			else if (shotCount >= shotLimits[challengeIndex] && !unlocked[1])
			{
				// Out of shots: the attempt ends unless unlocked[1] is set.
				matchResult = 1;
				stateTimer = 50;
				state = 22;
			}
			else
			{
				state = 0;
				shotCount = shotCount + 1;
			}
			return;
		}
		int badBreak = 0;
		// In gameType 2 the break must first hit the ball in slot 1.
		if (gameType == 2 && breakShot && firstHit != 1) badBreak = 1;
		if (badBreak == 0)
		{
			scored = 0;
			for (ei = 0; ei < pottedCount; ei++)
			{
				if (gameType != 0 && gameType != 1)
				{
					if (pottedBalls[ei] < 254) scored++;
				}
				else if ((playerGroups[0] >= 0 && pottedBalls[ei] == targetId) || (playerGroups[0] < 0 && pottedBalls[ei] < 254)) scored++;
			}
			if (scored != 0)
			{
				if (gameType == 0 || pushOut == 0)
				{
					currentRun++;
					stats[2 + currentPlayer]++;
					stats[6 + currentPlayer] += scored;
				}
			}
			else if (breakShot)
			{
				// A break that pots nothing must drive at least four object balls to a cushion.
				int cnt = 0;
				for (int ci = 1; ci < 16; ci++) if (balls[ci][24] != 0) cnt++;
				if (cnt < 4) badBreak = 1;
			}
		}
		if (badBreak != 0)
		{
			// Result 7, the bad break, skips computeStatus.
			result = 7;
		}
		else
		{
			result = computeStatus();
			if (gameType == 0) breakShot = false;
		}
		// The same lowest-ball advance as in the gameMode 3 path.
		if (gameType == 2 && lowestBall < 255)
		{
			boolean settled;
			do
			{
				settled = true;
				for (int ci = 1; ci < 16; ci++)
				{
					if (balls[ci][17] == lowestBall && balls[ci][21] == 0)
					{
						lowestBall++;
						settled = false;
					}
				}
			} while (lowestBall < 9 && !settled);
			if (lowestBall >= 9) lowestBall = 255;
		}
		// Placement behind the line ends after the first shot that does not pot the cue ball.
		if (gameType != 0 && result != 4 && behindLine) behindLine = false;
		if (result != 0)
		{
			// A non-zero result counts against the side. 6 leads to the win panel (15), 7 to the
			// bad-break panel (14), and any other result to the foul panel (13), which passes the
			// turn.
			stats[8 + currentPlayer]++;
			shotResult = result;
			twoVisits = 0;
			twoVisitShots = 0;
			stateTimer = 50;
			if (result == 6) state = 15;
			else if (result == 7) state = 14;
			else state = 13;
			if (gameType != 0)
			{
				breakShot = false;
				pushOut = 0;
			}
		}
		else
		{
			state = 0;
			// Nothing potted, or a push-out: the turn passes, unless twoVisits grants this side
			// another shot. That grant is used up here.
			if ((gameType != 0 && pushOut == 1) || pottedCount == 0)
			{
				if (twoVisits == 0)
				{
					if (currentRun > stats[10 + currentPlayer]) stats[10 + currentPlayer] = currentRun;
					currentRun = 0;
					currentPlayer = currentPlayer ^ 1;
				}
				twoVisits = 0;
				twoVisitShots = 0;
			}
			else if ((gameType == 0 && playerGroups[0] < 0) || (gameType == 1 && playerGroups[0] < 0 && !breakShot))
			{
				// Open table in the group games. Potting balls of only one group assigns it to
				// this side; potting both asks the side to choose in state 27, or lets the
				// computer pick.
				int groupsPotted = 0;
				for (int ci = 0; ci < pottedCount; ci++)
				{
					if (pottedBalls[ci] == 0) groupsPotted |= 1;
					if (pottedBalls[ci] == 1) groupsPotted |= 2;
				}
				if (groupsPotted == 1 || groupsPotted == 2)
				{
					playerGroups[currentPlayer] = groupsPotted - 1;
					playerGroups[currentPlayer ^ 1] = (groupsPotted - 1 ^ 1);
				}
				else if (groupsPotted == 3)
				{
					if (gameMode == 0 && currentPlayer == 1)
					{
						// The computer picks a group at random, then stats[6 + side] keeps only
						// the balls of that group, as state 27 does for a person.
						int pick = random.nextInt() >> 7 & 1;
						for (int ci = 0; ci < pottedCount; ci++)
						{
							if (pottedBalls[ci] < 2) stats[6 + currentPlayer]--;
							if (pottedBalls[ci] == pick) stats[6 + currentPlayer]++;
						}
						playerGroups[currentPlayer] = pick;
						playerGroups[currentPlayer ^ 1] = (pick ^ 1);
						state = 0;
					}
					else
					{
						menuRow = 0;
						state = 27;
						camera = 0;
					}
				}
			}
			// Extra decisions in gameType 2. After a legal break a person may declare a push-out
			// (state 29), and after a push-out shot the other side chooses whether to play on
			// (state 30).
			if (gameType == 2)
			{
				if (breakShot)
				{
					if (gameMode != 0 || currentPlayer != 1)
					{
						menuRow = 0;
						state = 29;
						camera = 0;
					}
				}
				else if (pushOut == 1)
				{
					// The computer plays on if the planner finds a shot; otherwise it hands the
					// table back through the state 31 panel.
					if (gameMode == 0 && currentPlayer == 1)
					{
						targetId = lowestBall;
						selectMove(aiSkill);
						if (bestIndex < 0)
						{
							stateTimer = 50;
							lastPlayer = currentPlayer;
							currentPlayer = currentPlayer ^ 1;
							menuRow = 0;
							state = 31;
						}
					}
					else
					{
						menuRow = 0;
						state = 30;
						camera = 0;
					}
				}
			}
			// In these game types, breakShot and pushOut last one shot.
			if (gameType != 0)
			{
				breakShot = false;
				pushOut = 0;
			}
		}
	}

    /**
     * Advances the simulation by one frame, or by 21 frames right after a shot, so the frameData
     * ring holds frames ahead of the drawing. Each frame moves the balls in four quarter steps. In
     * each step it finds the earliest cushion or ball contact, rewinds every ball to it and
     * applies the bounce or impulse. Then come friction, the replay record and the rounded
     * positions. It returns as soon as a frame ends with nothing moving.
     */
    private static void stepPhysics() {
        // An empty replay gets the absolute keyframe first: x,y per ball (plus z for the cue ball)
        // and the camera. The end marker sits past replayPos so the next record overwrites it.
        if (replayPos == 0) {
            int pos = 0;
            for (int index = 0; index < 16; index++) {
                int[] ball = balls[index];
                // lastBallPos starts at each ball's whole-unit position, so the first delta is
                // relative to the keyframe.
                lastBallPos[(index << 1) + 0] = ball[0] >> 16;
                lastBallPos[(index << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    replayData[pos + 0] = (short) (ball[0] >> 16);
                } else {
                    // -32640 is 0x8080 unsigned, which advanceReplay reads back as off the table.
                    replayData[pos + 0] = -32640;
                }
                replayData[pos + 1] = (short) (ball[1] >> 16);
                pos += 2;
                if (index == 0) {
                    replayData[pos] = (short) (ball[2] >> 16);
                    pos++;
                }
            }
            replayData[pos] = (short) camera;
            pos++;
            replayPos = pos;
            replayData[replayPos + 0] = -32639;
        }
        int steps;
        // frameIndex is -1 only when a shot has just started. Physics then runs 21 frames ahead of
        // playbackFrame, and afterwards one frame per tick keeps that lead.
        if (frameIndex < 0) {
            steps = 20;
        } else {
            steps = 0;
        }
        for (; steps >= 0; steps--) {
            frameIndex++;
            if (frameIndex == 24) {
                frameIndex = 0;
            }
            // Slot 48 flags a ball dropping in this frame; it starts clear.
            frameData[frameIndex][48] = 0;
            // Four sub-steps per frame, each moving a ball by a quarter of its velocity.
            for (int pass = 3; pass >= 0; pass--) {
                for (int index = 0; index < 16; index++) {
                    int[] ball = balls[index];
                    if (ball[21] != 0) {
                        // The step is velocity / 4, with the low 8 bits dropped.
                        ball[6] = (ball[3] >> 8) * 256 >> 2;
                        ball[7] = (ball[4] >> 8) * 256 >> 2;
                        ball[8] = (ball[5] >> 8) * 256 >> 2;
                        // The previous position lets the rewind below rebuild the step the ball
                        // really took.
                        ball[11] = ball[0];
                        ball[12] = ball[1];
                        ball[13] = ball[2];
                        if (ball[22] != 0) {
                            ball[0] += ball[6];
                            ball[1] += ball[7];
                            ball[2] += ball[8];
                            // The floor stops a falling ball and clears its vertical speed.
                            if (ball[2] < 0) {
                                ball[2] = 0;
                                ball[5] = 0;
                                ball[8] = ball[2] - ball[13];
                            }
                            // Near a pocket: switch to the matching pocket camera
                            if (ball[0] < -4194304 || ball[0] > 4194304) {
                                int pocketBase;
                                // Beyond 64 units in x the camera switches: past 164 in y to an
                                // end view, or past 82 in x within 27 of the middle to the side
                                // view. Presets 9-11 are the left side and 12-14 the right.
                                if (ball[0] > 0) {
                                    pocketBase = 12;
                                } else {
                                    pocketBase = 9;
                                }
                                if (ball[1] < -10747904) {
                                    camera = pocketBase + 2;
                                    cameraHold = 34;
                                } else if (ball[1] > 10747904) {
                                    camera = pocketBase + 0;
                                    cameraHold = 34;
                                } else if ((ball[0] < -5373952 || ball[0] > 5373952) && ball[1] > -1769472 && ball[1] < 1769472) {
                                    camera = pocketBase + 1;
                                    cameraHold = 34;
                                }
                            }
                            // Inside a pocket: the ball is potted
                            if (ball[2] < 786432 && (ball[0] < -5767168 || ball[0] > 5767168)) {
                                // A ball lower than 12 units drops at |x| > 88 with |y| > 188, or
                                // at |x| > 94 within 9 units of the middle.
                                int pocketBase;
                                if (ball[0] > 5767168) {
                                    pocketBase = 12;
                                } else {
                                    pocketBase = 9;
                                }
                                if (ball[1] < -12320768) {
                                    frameData[frameIndex][48] = 1;
                                    // The ball's column-17 value is logged for the rules and the
                                    // ball leaves the table. Any pot also ends rackIntact.
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 2;
                                    cameraHold = 34;
                                    rackIntact = false;
                                } else if (ball[1] > 12320768) {
                                    frameData[frameIndex][48] = 1;
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 0;
                                    cameraHold = 34;
                                    rackIntact = false;
                                } else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824) {
                                    frameData[frameIndex][48] = 1;
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 1;
                                    cameraHold = 34;
                                    rackIntact = false;
                                }
                            }
                        }
                    }
                }
                int hitType = -1;
                int hitBall = 0;
                int hitOther = 0;
                int repeat;
                // Find the earliest cushion or ball contact in this step, rewind all balls to it, and repeat
                do {
                    repeat = 0;
                    int maxRewind = -1;
                    int type = -1;
                    int first = 0;
                    int second = 0;
                    for (int index = 0; index < 16; index++) {
                        int[] ball = balls[index];
                        if (ball[21] != 0) {
                            if (ball[22] != 0) {
                                if (ball[0] < -6160384) {
                                    int back;
                                    // back counts the 2048ths of the sub-step to undo until the
                                    // ball is back inside the cushion, starting from an estimate.
                                    // rewind = back * 32 puts a whole sub-step at 65536, the cap.
                                    for (back = (ball[0] - -6160384 << 11) / ball[6]; ball[0] - (ball[6] * back >> 11) < -6160384; back++) {}
                                    int rewind;
                                    if ((rewind = back << 5) > 65536) {
                                        rewind = 65536;
                                    }
                                    // The contact that needs the largest rewind happened first
                                    // within the step.
                                    if (rewind > maxRewind) {
                                        maxRewind = rewind;
                                        first = index;
                                        type = 0;
                                    }
                                }
                                if (ball[0] > 6160384) {
                                    int back;
                                    for (back = (ball[0] - 6160384 << 11) / ball[6]; ball[0] - (ball[6] * back >> 11) > 6160384; back++) {}
                                    int rewind;
                                    if ((rewind = back << 5) > 65536) {
                                        rewind = 65536;
                                    }
                                    if (rewind > maxRewind) {
                                        maxRewind = rewind;
                                        first = index;
                                        type = 1;
                                    }
                                }
                                if (ball[1] < -12713984) {
                                    int back;
                                    for (back = (ball[1] - -12713984 << 11) / ball[7]; ball[1] - (ball[7] * back >> 11)
                                            < -12713984; back++) {}
                                    int rewind;
                                    if ((rewind = back << 5) > 65536) {
                                        rewind = 65536;
                                    }
                                    if (rewind > maxRewind) {
                                        maxRewind = rewind;
                                        first = index;
                                        type = 2;
                                    }
                                }
                                if (ball[1] > 12713984) {
                                    int back;
                                    for (back = (ball[1] - 12713984 << 11) / ball[7]; ball[1] - (ball[7] * back >> 11) > 12713984; back++) {}
                                    int rewind;
                                    if ((rewind = back << 5) > 65536) {
                                        rewind = 65536;
                                    }
                                    if (rewind > maxRewind) {
                                        maxRewind = rewind;
                                        first = index;
                                        type = 3;
                                    }
                                }
                            }
                            // Each pair is tested once. A pair is skipped when neither ball moves
                            // or their y gap is 12 units or more.
                            for (int other = index + 1; other < 16; other++) {
                                int dy;
                                if (ball[22] + balls[other][22] != 0 && balls[other][21] != 0
                                        && (dy = ball[1] - balls[other][1] >> 10) < 768 && dy > -768) {
                                    // The cue ball test includes height, as the cue ball can be in
                                    // the air.
                                    if (index == 0) {
                                        int dx = ball[0] - balls[other][0] >> 10;
                                        int dz = ball[2] - balls[other][2] >> 10;
                                        int distSq = dx * dx + dy * dy + dz * dz;
                                        if (distSq < 589824) {
                                            // firstHit keeps the index of the first ball the
                                            // cue ball reaches in this shot.
                                            if (index == 0 && firstHit < 0) {
                                                firstHit = other;
                                            }
                                            // Binary search for the moment of contact
                                            int low = 0;
                                            // The search runs over the fraction of the step in
                                            // 2048ths. low stays overlapping and high separated,
                                            // and it ends when mid repeats, leaving high as the
                                            // rewind that just separates the pair.
                                            int last = 0;
                                            int high = 2048;
                                            int mid = 2048;
                                            while (mid != last) {
                                                last = mid;
                                                mid = low + (high - low >> 1);
                                                int sx = ball[0] - (ball[6] * mid >> 11)
                                                        - (balls[other][0] - (balls[other][6] * mid >> 11)) >> 10;
                                                int sy = ball[1] - (ball[7] * mid >> 11)
                                                        - (balls[other][1] - (balls[other][7] * mid >> 11)) >> 10;
                                                int sz = ball[2] - (ball[8] * mid >> 11)
                                                        - (balls[other][2] - (balls[other][8] * mid >> 11)) >> 10;
                                                if (sx * sx + sy * sy + sz * sz < 589824) {
                                                    low = mid;
                                                    continue;
                                                }
                                                high = mid;
                                            }
                                            int rewind;
                                            if ((rewind = high << 5) > maxRewind) {
                                                maxRewind = rewind;
                                                first = index;
                                                type = 4;
                                                second = other;
                                            }
                                        }
                                    } else {
                                        // Pairs of object balls are tested in x and y only.
                                        int dx = ball[0] - balls[other][0] >> 10;
                                        int distSq = dx * dx + dy * dy;
                                        if (distSq < 589824) {
                                            if (index == 0 && firstHit < 0) {
                                                firstHit = balls[other][17];
                                            }
                                            int low = 0;
                                            int last = 0;
                                            int high = 2048;
                                            int mid = 2048;
                                            while (mid != last) {
                                                last = mid;
                                                mid = low + (high - low >> 1);
                                                int sx = ball[0] - (ball[6] * mid >> 11)
                                                        - (balls[other][0] - (balls[other][6] * mid >> 11)) >> 10;
                                                int sy = ball[1] - (ball[7] * mid >> 11)
                                                        - (balls[other][1] - (balls[other][7] * mid >> 11)) >> 10;
                                                if (sx * sx + sy * sy < 589824) {
                                                    low = mid;
                                                    continue;
                                                }
                                                high = mid;
                                            }
                                            int rewind;
                                            if ((rewind = high << 5) > maxRewind) {
                                                maxRewind = rewind;
                                                first = index;
                                                type = 4;
                                                second = other;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (type != -1) {
                        // Every active ball is rewound by the same fraction, so the frame stays
                        // consistent, and its step becomes the movement actually kept.
                        for (int index = 0; index < 16; index++) {
                            int[] ball = balls[index];
                            if (ball[21] != 0) {
                                ball[0] -= ball[6] * (maxRewind >> 5) >> 11;
                                ball[1] -= ball[7] * (maxRewind >> 5) >> 11;
                                ball[2] -= ball[8] * (maxRewind >> 5) >> 11;
                                ball[6] = ball[0] - ball[11];
                                ball[7] = ball[1] - ball[12];
                                ball[8] = ball[2] - ball[13];
                            }
                        }
                        // Only the last contact found is resolved. The loop repeats until a pass
                        // finds no overlap, which follows right after a rewind.
                        hitBall = first;
                        hitType = type;
                        hitOther = second;
                        repeat = 1;
                    }
                } while (repeat == 1);
                if (hitType != -1) {
                    int struck = hitBall;
                    int target = hitOther;
                    // A ball leaving the table over a cushion is lost
                    if (hitType >= 0 && hitType < 4 && balls[struck][2] > 786432) {
                        // A ball higher than 12 units at a cushion flies off and is logged like a
                        // pot, and no bounce is applied.
                        frameData[frameIndex][48] = 1;
                        pottedBalls[pottedCount] = balls[struck][17];
                        pottedCount++;
                        balls[struck][21] = 0;
                        rackIntact = false;
                        hitType = -1;
                    }
                    switch (hitType) {
                        case 0:
                            // A cushion sets ball[24] only if breakShot is set or the cue ball
                            // has already reached a ball.
                            if (breakShot || !breakShot && firstHit >= 0) {
                                balls[struck][24] = 1;
                            }
                            // Reflects the x velocity, and both components keep 54/64 of their
                            // value.
                            balls[struck][3] = -balls[struck][3];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 1:
                            if (breakShot || !breakShot && firstHit >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][3] = -balls[struck][3];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 2:
                            if (breakShot || !breakShot && firstHit >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][4] = -balls[struck][4];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 3:
                            if (breakShot || !breakShot && firstHit >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][4] = -balls[struck][4];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 4:
                            {
                                // The normal is the centre offset divided by the 12-unit contact
                                // distance, a unit vector at 65536 scale.
                                int nx = (balls[struck][0] - balls[target][0]) / 12;
                                int ny = (balls[struck][1] - balls[target][1]) / 12;
                                int nz = (balls[struck][2] - balls[target][2]) / 12;
                                int rvx = balls[struck][3] - balls[target][3];
                                int rvy = balls[struck][4] - balls[target][4];
                                int rvz = balls[struck][5] - balls[target][5];
                                // rackIntact ends when the squared relative speed reaches 128,
                                // about 11.3 units per frame.
                                if (rackIntact && ((rvx >> 8) * (rvx >> 8) + (rvy >> 8) * (rvy >> 8)
                                        + (rvz >> 8) * (rvz >> 8) >> 16) >= 128) {
                                    rackIntact = false;
                                }
                                // impulse is the relative velocity along the normal. The target
                                // gains that component and the striker loses it, in x and y only.
                                int impulse = (nx >> 4) * (rvx >> 4) + (ny >> 4) * (rvy >> 4) + (nz >> 4) * (rvz >> 4)
                                        >> 8;
                                balls[target][3] += (nx >> 4) * (impulse >> 4) >> 8;
                                balls[target][4] += (ny >> 4) * (impulse >> 4) >> 8;
                                balls[struck][3] -= (nx >> 4) * (impulse >> 4) >> 8;
                                balls[struck][4] -= (ny >> 4) * (impulse >> 4) >> 8;
                                // Both balls are marked moving, so a ball at rest starts to roll.
                                balls[struck][22] = 1;
                                balls[target][22] = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    // Apply the cue ball's spin once it touches something
                    if (struck == 0 && (balls[struck][14] != 0 || balls[struck][15] != 0)) {
                        // When the cue ball hits anything while spin remains, column 14 pushes
                        // along the aim direction (columns 9 and 10) and column 15 across it, both
                        // divided by 64. Then both are cleared.
                        balls[struck][3] += balls[struck][9] * balls[struck][14] + balls[struck][10] * balls[struck][15] >> 6;
                        balls[struck][4] += balls[struck][10] * balls[struck][14] - balls[struck][9] * balls[struck][15] >> 6;
                        balls[struck][14] = 0;
                        balls[struck][15] = 0;
                    }
                }
            }
            int record = 1;
            // Recording stops once replayPos + 17 reaches 2800, but the simulation goes on. A
            // frame's record takes 18 shorts: 16 balls, the cue ball's z and the camera.
            if (replayPos + 15 + 2 >= 2800) {
                record = 0;
            }
            ballsMoving = 0;
            for (int index = 0; index < 16; index++) {
                int[] ball = balls[index];
                if (record != 0) {
                    if (ball[21] != 0) {
                        int dx = (ball[0] >> 16) - lastBallPos[(index << 1) + 0];
                        int dy = (ball[1] >> 16) - lastBallPos[(index << 1) + 1];
                        // Each delta must fit a signed byte, -128 to 127 units per frame.
                        replayData[replayPos + 0] = (short) ((dy & 0xff) << 8 | (dx & 0xff) << 0);
                    } else {
                        replayData[replayPos + 0] = -32640;
                    }
                    replayPos++;
                    if (index == 0) {
                        replayData[replayPos + 0] = (short) (ball[2] >> 16);
                        replayPos++;
                    }
                }
                lastBallPos[(index << 1) + 0] = ball[0] >> 16;
                lastBallPos[(index << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    frameData[frameIndex][index * 3 + 0] = (short) (ball[0] + 32768 >> 16);
                    frameData[frameIndex][index * 3 + 1] = (short) (ball[1] + 32768 >> 16);
                    frameData[frameIndex][index * 3 + 2] = (short) (ball[2] + 32768 >> 16);
                    if (ball[22] != 0) {
                        if (index == 0) {
                            // Curve: the velocity turns by ball[16] / 4096 of itself each frame,
                            // about 1/32 for 128, and the curve decays by 125/128 per frame.
                            int sideX = ball[3] * ball[16] >> 12;
                            int sideY = ball[4] * ball[16] >> 12;
                            ball[3] = ball[3] - sideX + sideY;
                            ball[4] = ball[4] - sideY - sideX;
                            ball[16] = ball[16] * 125 >> 7;
                        }
                        // Friction and gravity
                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;
                        if (ball[2] != 0) {
                            // A ball in the air loses 4.5 units per frame of vertical speed each
                            // frame.
                            ball[5] -= 294912;
                        }
                        int speedX = ball[3];
                        int speedY = ball[4];
                        if (speedX < 0) {
                            speedX = -speedX;
                        }
                        if (speedY < 0) {
                            speedY = -speedY;
                        }
                        // On the table and below 1 unit per frame on both axes, the ball stops.
                        if (speedX < 65536 && speedY < 65536 && ball[2] == 0) {
                            ball[3] = 0;
                            ball[4] = 0;
                            ball[22] = 0;
                        } else {
                            ballsMoving = 1;
                        }
                    }
                } else {
                    frameData[frameIndex][index * 3 + 0] = -32768;
                }
            }
            if (record != 0) {
                // The camera index closes the record, followed by the end marker, which the next
                // record overwrites.
                replayData[replayPos + 0] = (short) camera;
                replayPos++;
                replayData[replayPos + 0] = -32639;
            }
            // Stored spin fades by 2 per frame toward zero, so a late contact releases less of it.
            if (balls[0][14] > 0) {
                balls[0][14] -= 2;
                if (balls[0][14] < 0) {
                    balls[0][14] = 0;
                }
            } else if (balls[0][14] < 0) {
                balls[0][14] += 2;
                if (balls[0][14] > 0) {
                    balls[0][14] = 0;
                }
            }
            if (balls[0][15] > 0) {
                balls[0][15] -= 2;
                if (balls[0][15] < 0) {
                    balls[0][15] = 0;
                }
            } else if (balls[0][15] < 0) {
                balls[0][15] += 2;
                if (balls[0][15] > 0) {
                    balls[0][15] = 0;
                }
            }
            if (ballsMoving == 0) {
                return;
            }
        }
    }

    /**
     * Picks and loads the camera preset. During a shot the view switches between presets 7 and 8
     * by the side of the cue ball in the drawn frame, unless a pocket view is holding. Presets
     * load only when the index changes, and the aiming cameras track the cue ball on every call.
     */
    private static void updateCamera() {
        // The test holds only in state 12.
        if ((state == 12 || state == 32 || state == STATE_HINT) && state == 12) {
            if (cameraHold > 0) {
                cameraHold--;
            } else if (ballsMoving == 1) {
                if (frameData[playbackFrame][1] < 0) {
                    camera = 7;
                    cameraHold = 10;
                } else {
                    camera = 8;
                    cameraHold = 10;
                }
            }
        }
        if (camera != loadedCamera) {
            cameraPitch = cameraPresets[camera][0];
            cameraHeading = cameraPresets[camera][1];
            camX = cameraPresets[camera][2];
            camY = cameraPresets[camera][3];
            cameraDepth = cameraPresets[camera][4];
            cameraHeading &= 0x1ff;
            redraw = true;
            loadedCamera = camera;
        }
        // Aiming cameras follow the cue ball
        if (camera >= 1 && camera <= 4) {
            camX = balls[0][0] >> 16;
            camY = balls[0][1] >> 16;
            cameraHeading = heading;
        }
    }

    /**
     * Renders the table. Any camera but 0 in state 3 draws straight to the screen every frame.
     * Otherwise the view is rebuilt in the back buffer only when redraw is set, then copied.
     */
    private static void drawView(Graphics graphics) {
        if (camera != 0 && state == 3) {
            if (cameraPitch < -80) {
                // Scrolling horizon tiles above the table
                int scrollX = 576 * (256 - (cameraHeading - 24 & 0xff)) / 256;
                // scrollX maps the heading onto a 576-pixel strip of twelve 48-pixel tiles, and
                // horizonY comes from the pitch: pitch -92 reads 164 and gives horizonY 158.
                int horizonY = 440 * (256 - (cameraPitch & 0xff)) / 256;
                int tile = scrollX / 48;
                int tileOffset = scrollX % 48;
                // Five tiles cover the 176-pixel width, including the partial first tile.
                for (int column = 0; column < 5; column++) {
                    tile %= 12;
                    graphics.drawImage(wallImages[horizonTiles[tile]], -tileOffset + column * 48, -(220 - horizonY), 20);
                    tile++;
                }
                // Below the horizon a flat colour fills the rest before the table model is drawn
                // over it.
                if (horizonY < 220) {
                    graphics.setColor(12294519);
                    graphics.fillRect(0, horizonY, 176, 220 - horizonY);
                }
            } else {
                graphics.setColor(12294519);
                graphics.fillRect(0, 0, 176, 220);
            }
            drawModel(graphics, tableModel, cameraPitch, cameraHeading, camX, camY, 0);
            graphics.setColor(16777215);
            // A white line across the table at y -99 units, from x -102 to 102, next to the y -100
            // limit for placement behind the line.
            drawProjectedSegment(graphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            // Setting redraw makes the back buffer rebuild once this direct view ends.
            redraw = true;
            return;
        }
        if (redraw) {
            redraw = false;
            if (cameraPitch < -80) {
                int scrollX = 576 * (256 - (cameraHeading - 24 & 0xff)) / 256;
                int horizonY = 440 * (256 - (cameraPitch & 0xff)) / 256;
                int tile = scrollX / 48;
                int tileOffset = scrollX % 48;
                for (int column = 0; column < 5; column++) {
                    tile %= 12;
                    backGraphics.drawImage(wallImages[horizonTiles[tile]], -tileOffset + column * 48, -(220 - horizonY), 20);
                    tile++;
                }
                if (horizonY < 220) {
                    backGraphics.setColor(12294519);
                    backGraphics.fillRect(0, horizonY, 176, 220 - horizonY);
                }
            } else {
                backGraphics.setColor(12294519);
                backGraphics.fillRect(0, 0, 176, 220);
            }
            Graphics target = backGraphics;
            drawModel(target, tableModel, cameraPitch, cameraHeading, camX, camY, 0);
            target.setColor(16777215);
            drawProjectedSegment(target, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
        }
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }
    
	/**
	 * One tick of the turn state machine, driven by the bitmask in keyBits. Handlers clear keyBits
	 * after consuming a press, so it cannot fire again in a later check or a later tick.
	 */
	private static void updateState() {
	    switch (state) {
	    case 0: // 回合开始
	        // Drops any press left from the previous state, so it cannot start a shot.
	        keyBits = 0;
	        camera = userCamera;
	        // A 25-tick pause is added only in mode 1 when the side changed. lastPlayer holds the
	        // side that played last, and it is set from currentPlayer before each turn.
	        if (gameMode == 1 && currentPlayer != lastPlayer)
	            stateTimer = 25;
	        else
	            stateTimer = 0;
	        state = 1;
	        break;

	    case 1: // 准备阶段
	        camera = userCamera;
	        // The turn begins once the timer goes below zero.
	        if (--stateTimer < 0) {
	            if (gameType == 0) {
	                // A shotResult of 4 (or 1..4 when gameType is not 0) sends the turn to cue-ball
	                // placement first. State 2 then clears it.
	                if (shotResult == 4) {
	                    state = 11; // 摆放白球
	                    stateTimer = 25;
	                    break;
	                }
	                state = 2;
	            } else {
	                if (shotResult > 0 && shotResult < 5) {
	                    state = 11;
	                    stateTimer = 25;
	                    break;
	                }
	                state = 2;
	            }
	        }
	        break;

	    case 2: // 回合准备
	        camera = userCamera;
	        // State 1 has already used shotResult, so it is cleared for the coming shot.
	        shotResult = 0;
	        power = 0;

	        // 计算命中率
	        if (stats[0] > 0)
	            stats[4] = stats[2] * 100 / stats[0];
	        else
	            stats[4] = 0;

	        // Same for side 1: 3 scoring visits from 4 shots give 75.
	        if (stats[1] > 0)
	            stats[5] = stats[3] * 100 / stats[1];
	        else
	            stats[5] = 0;

	        // Picks the group to aim at for the current side. A negative playerGroups means no
	        // group is set yet, so any ball on the table whose [17] is not 255 counts. If no ball
	        // qualifies, targetId becomes 255.
	        if (gameType == 0 || gameType == 1) {
	            // 选择合法目标球
	            int count = 0;
	            targetId = playerGroups[currentPlayer];

	            int ball;
	            for (ball = 1; ball < 16; ++ball) {
	                if (balls[ball][21] != 0) {
	                    if ((targetId < 0 && balls[ball][17] != 255) || balls[ball][17] == targetId)
	                        ++count;
	                }
	            }

	            if (count == 0)
	                targetId = 255;
	        } else {
	            targetId = lowestBall;
	        }

	        // Records who has the table, so state 0 can detect a change next turn.
	        lastPlayer = currentPlayer;

	        if (gameMode == 0 && currentPlayer == 1) {
	            // AI回合
	            stateTimer = aiSkill[8];
	            state = 7;
	            loadedCamera = -1;
	        } else {
	            // The first aim points from the cue ball at the table centre: the direction (-x,
	            // -y) in the atan2Approx(-dx, dy) form the planners use.
	            heading = (atan2Approx(balls[0][0] >> 8, -(balls[0][1] >> 8)) & 511);

	            // In gameMode 0 with optionFlags bit 4 clear, the hint planner runs with
	            // hintSkill, whose thresholds of 100 mean no aim error. A shot it finds is traced
	            // for isqrt(bestDist) - 6 units and shown from camera 5 or 6, by the end of the
	            // table the cue ball is on.
	            if (gameMode == 0 && (PoolGame.optionFlags & 4) == 0) {
	                if (selectMove(hintSkill) >= 0) {
	                    traceBounces(bestAngle, isqrt(bestDist) - 6);
	                    if (balls[0][1] < 0)
	                        camera = 5;
	                    else
	                        camera = 6;
	                    state = STATE_HINT;
	                } else {
	                    state = 3;
	                }
	            } else {
	                state = 3; // 玩家瞄准
	            }
	        }
	        break;

	    case 3: // 玩家瞄准
	        camera = userCamera;

	        // Held rotation is applied on the first tick, skipped on ticks 2 and 3, then applied
	        // every tick. The step grows with aimSpeed up to 16: 2..6 units when camera is 0,
	        // otherwise 2..10.
	        if ((keyBits & 2) != 0) {
	            // 调整击球角度，按住时逐渐加速
	            if (++aimHoldTicks > 3 || aimHoldTicks == 1) {
	                if (++aimSpeed > 16)
	                    aimSpeed = 16;
	                if (camera == 0)
	                    heading += (aimSpeed / 8 + 1) * 2;
	                else
	                    heading += (aimSpeed / 4 + 1) * 2;
	                heading &= 511;
	            }
	        } else if ((keyBits & 1) != 0) {
	            if (++aimHoldTicks > 3 || aimHoldTicks == 1) {
	                if (++aimSpeed > 16)
	                    aimSpeed = 16;
	                if (camera == 0)
	                    heading -= (aimSpeed / 8 + 1) * 2;
	                else
	                    heading -= (aimSpeed / 4 + 1) * 2;
	                heading &= 511;
	            }
	        } else {
	            aimSpeed = 0;
	            aimHoldTicks = 0;
	        }

	        // The step level camera is clamped to 0..2 and copied into userCamera. Every state that
	        // restores camera from userCamera then keeps it. Clearing keyBits here means the shoot
	        // and menu checks below do nothing in the same tick.
	        if ((keyBits & 4) != 0) {
	            if (--camera < 0)
	                camera = 0;
	            userCamera = camera;
	            keyBits = 0;
	        }

	        if ((keyBits & 8) != 0) {
	            if (++camera > 2)
	                camera = 2;
	            userCamera = camera;
	            keyBits = 0;
	        }

	        // Mask 80 is bits 16 and 64; either one starts the shot. Rotation does not clear
	        // keyBits, so a held rotation key can combine with this.
	        if ((keyBits & 80) != 0) {
	            edgeTicks = 0;
	            state = 4;
	            keyBits = 0;
	        }

	        if ((keyBits & 32) != 0) {
	            // 打开菜单
	            previousState = state;
	            // buildMenu resets menuRow and lists the items for the current situation.
	            buildMenu();
	            state = 16;
	            keyBits = 0;
	        }
	        break;

	    case 4: // 选择击球点
	        // While one of these modes is active, bits 1 and 2 only flip the sign of curveMode,
	        // and bit 8 or bit 4 leaves that mode.
	        if (curveMode != 0) {
	            if ((keyBits & 1) != 0 && curveMode < 0)
	                curveMode = -curveMode;
	            if ((keyBits & 2) != 0 && curveMode > 0)
	                curveMode = -curveMode;
	            if ((keyBits & 8) != 0) {
	                curveMode = 0;
	                edgeTicks = 0;
	            }
	        } else if (jumpMode != 0) {
	            if ((keyBits & 4) != 0) {
	                jumpMode = 0;
	                edgeTicks = 0;
	            }
	        } else {
	            // 击球点限制在半径为8的圆内
	            boolean atEdge = false;

	            // The hit point (spinY, spinX) is kept inside a circle of radius 8, and
	            // each axis limit depends on the other axis. For example, spinY 6 gives
	            // isqrt(28) = 5, so the other axis stays within -5..5.
	            if ((keyBits & 1) != 0) {
	                // spinX follows spinXSteps one to one, and the limit comes from the current
	                // spinY.
	                --spinXSteps;
	                spinX = spinXSteps / 1;
	                int limit = -isqrt(64 - spinY * spinY);
	                if (spinX < limit) {
	                    spinX = limit;
	                    spinXSteps = limit * 1;
	                }
	            }

	            if ((keyBits & 2) != 0) {
	                ++spinXSteps;
	                spinX = spinXSteps / 1;
	                int limit = isqrt(64 - spinY * spinY);
	                if (spinX > limit) {
	                    spinX = limit;
	                    spinXSteps = limit * 1;
	                }
	            }

	            if ((keyBits & 4) != 0) {
	                ++spinYSteps;
	                spinY = spinYSteps / 1;
	                int limit = isqrt(64 - spinX * spinX);
	                if (spinY > limit) {
	                    spinY = limit;
	                    spinYSteps = limit * 1;
	                    atEdge = true;
	                }
	            }

	            if ((keyBits & 8) != 0) {
	                --spinYSteps;
	                spinY = spinYSteps / 1;
	                int limit = -isqrt(64 - spinX * spinX);
	                if (spinY < limit) {
	                    spinY = limit;
	                    spinYSteps = limit * 1;
	                    atEdge = true;
	                }
	            }

	            // Pushing up or down against the rim for more than 4 ticks switches to one of two
	            // modes. curveMode=128 comes from bit 4 and jumpMode=64 from bit 8. Releasing
	            // the key or moving off the rim resets the counter.
	            if (atEdge) {
	                if (++edgeTicks > 4) {
	                    if ((keyBits & 4) != 0)
	                        curveMode = 128;
	                    else
	                        jumpMode = 64;
	                }
	            } else {
	                edgeTicks = 0;
	            }
	        }

	        // Confirm moves on to the wait-for-charge state, and the menu key goes back to aiming.
	        if ((keyBits & 80) != 0) {
	            state = 5;
	            keyBits = 0;
	        }

	        if ((keyBits & 32) != 0) {
	            state = 3;
	            keyBits = 0;
	        }
	        break;

	    case 5: // 等待开始蓄力
	        // Confirm starts charging from zero, and the menu key returns to the hit-point screen.
	        if ((keyBits & 80) != 0) {
	            state = 6;
	            accel = 0;
	            power = 0;
	            keyBits = 0;
	        }

	        if ((keyBits & 32) != 0) {
	            edgeTicks = 0;
	            state = 4;
	            keyBits = 0;
	        }
	        break;

	    case 6: // 蓄力
	        // A second confirm fires at the power reached, divided by 4 and at least 2.
	        if ((keyBits & 80) != 0) {
	            power /= 4;
	            if (power < 2)
	                power = 2;
	            state = 10;
	            keyBits = 0;
	            break;
	        }

	        // Power ramps up: accel grows by one per tick to at most 16, and power accumulates
	        // it. The check comes after the add, so power can reach up to 255, which gives at
	        // most 63 after dividing by 4.
	        power += accel;
	        if (++accel > 16)
	            accel = 16;

	        // Reaching 240 fires automatically.
	        if (power >= 240) {
	            power /= 4;
	            state = 10;
	        }
	        break;

	    case 7: // AI延迟思考
	        if ((keyBits & 32) != 0) {
	            previousState = state;
	            buildMenu();
	            state = 16;
	            keyBits = 0;
	            break;
	        }

	        if (--stateTimer == 0) {
	            selectMove(aiSkill);
	            heading = bestAngle;
	            stateTimer = 25;
	            state = 8;
	            loadedCamera = -1;
	        }
	        break;

	    case 8: // 思考中
	        if ((keyBits & 32) != 0) {
	            previousState = state;
	            buildMenu();
	            state = 16;
	            keyBits = 0;
	            break;
	        }

	        if (--stateTimer == 0)
	            state = 10;
	        break;

	    case 10: { // 执行击球
	        int ball;
	        if (gameMode == 0 && currentPlayer == 1) {
	            if (rackIntact) {
	                power = 60;
	            } else {
	                if (bestIndex < 0) {
	                    power = 60;
	                } else {
	                    // AI power is built from the chosen move. With bestPocketDist 10000,
	                    // bestShotScore 0 and bestDist 40000: objectPower = 100*512>>8 = 200, and
	                    // power = 4 + (200>>4) + (200>>4) = 28.
	                    int objectPower = isqrt(bestPocketDist) * (256 + (256 - (bestShotScore >> 8))) >> 8;
	                    power = 4 + (isqrt(bestDist) >> 4) + (objectPower >> 4);
	                }

	                // Jitter is applied only above power 8. Masking with 63 keeps the random value
	                // non-negative, so the remainder is 0..min(63, |aiSkill[4]|-1). The sign of
	                // aiSkill[4] decides whether power drops or rises.
	                if (aiSkill[4] != 0 && power > 8) {
	                    if (aiSkill[4] < 0)
	                        power -= (random.nextInt() & 63) % -aiSkill[4];
	                    else
	                        power += (random.nextInt() & 63) % aiSkill[4];
	                }
	            }

	            if (power >= 60)
	                power = 60;

	            spinY = 0;
	            spinX = 0;
	            spinYSteps = 0;
	            spinXSteps = 0;
	            curveMode = 0;
	            jumpMode = 0;
	        }

	        if (curveMode != 0 || jumpMode != 0) {
	            spinY = 0;
	            spinX = 0;
	            spinYSteps = 0;
	            spinXSteps = 0;
	        }

	        ++stats[0 + currentPlayer]; // 增加出杆计数

	        if (curveMode != 0)
	            power = power * 30 / 60;

	        int angle = -heading & 511;
	        // Side and vertical offsets scale with power. For example, power 60 and spinY 8
	        // give 60*8*64/35 = 877 (integer division).
	        balls[0][14] = power * spinY * 64 / 35;
	        balls[0][15] = power * spinX * 64 / 35;
	        balls[0][16] = curveMode;
	        balls[0][9] = sinTable[angle & 511];
	        balls[0][10] = sinTable[angle + 128 & 511];
	        balls[0][3] = balls[0][9] * power;
	        balls[0][4] = balls[0][10] * power;

	        if (jumpMode != 0)
	            balls[0][5] = power / 3 << 16;

	        balls[0][22] = 1;

	        for (ball = 0; ball < 16; ++ball)
	            balls[ball][24] = 0;

	        spinY = 0;
	        spinX = 0;
	        spinYSteps = 0;
	        spinXSteps = 0;
	        curveMode = 0;
	        jumpMode = 0;
	        replayPos = 0;
	        ballsMoving = 1;
	        cameraHold = 0;
	        camera = 7;
	        state = 12;

	        playbackFrame = 0;
	        frameIndex = -1;
	        pottedCount = 0;
	        firstHit = -1;
	        break;
	    }

	    case 11: // 摆放白球
	        if (gameMode == 0 && currentPlayer == 1) {
	            findPlacement();
	            placeCueBall(balls[0][0], balls[0][1]);
	            state = 2;
	        } else {
	            camera = 0;
	            int x = balls[0][0];
	            int y = balls[0][1];

	            if ((keyBits & 1) != 0)
	                x -= 262144;
	            if ((keyBits & 2) != 0)
	                x += 262144;
	            if ((keyBits & 8) != 0)
	                y -= 262144;
	            if ((keyBits & 4) != 0)
	                y += 262144;

	            if (collides(0, x, y) == 0)
	                placeCueBall(x, y);

	            if ((keyBits & 80) != 0) {
	                state = 2;
	                keyBits = 0;
	            }
	        }

	        frameData[playbackFrame][0] = (short) ((balls[0][0] + 32768) >> 16);
	        frameData[playbackFrame][1] = (short) ((balls[0][1] + 32768) >> 16);
	        frameData[playbackFrame][2] = (short) ((balls[0][2] + 32768) >> 16);
	        frameData[playbackFrame][48] = 0;
	        break;

	    case 16: // 菜单
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            // Menu rows map to actions through menuItems, so menuRow is a row index bounded
	            // by menuCount.
	            switch (menuItems[menuRow]) {
	            case 0:
	            case 7:
	                if (matchResult != 0) {
	                    if (gameMode == 0) {
	                        if (matchResult == 2) {
	                            PoolGame.recordWin();
	                            nextScreen = 9;
	                        } else {
	                            nextScreen = 3;
	                        }
	                    } else {
	                        nextScreen = 0;
	                    }
	                    nextAppState = 2;
	                    setAppState(1);
	                    return;
	                }
	                state = previousState;
	                break;

	            case 1:
	                menuRow = 0;
	                state = 25;
	                break;

	            case 2:
	                resetMatch();
	                break;

	            case 3:
	                state = 19;
	                break;

	            case 4:
	                // playbackFrame selects a frameData slot and wraps within 0..23. Leaving
	                // through state 32 steps it back with the same wrap.
	                replayPos = 0;
	                replayHold = 10;
	                camera = 7;
	                playbackFrame += 1;
	                if (playbackFrame == 24)
	                    playbackFrame = 0;
	                state = 32;
	                break;

	            case 5:
	                state = 17;
	                break;

	            case 6:
	                clearScores();
	                resetTable();
	                state = 18;
	                break;
	            }
	        }

	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }

	        if ((keyBits & 8) != 0 && menuRow < menuCount - 1) {
	            menuRow++;
	            keyBits = 0;
	        }
	        break;

	    case 17: // 退出确认
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            if (gameMode == 0 && unlocked[2]) {
	                PoolGame.recordWin();
	                nextScreen = 9;
	            } else if (gameMode == 0) {
	                nextScreen = 3;
	            }
	            nextAppState = 2;
	            setAppState(1);
	            break;
	        }

	        if ((keyBits & 32) != 0) {
	            keyBits = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 20:
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            state = 0;
	        }
	        break;

	    case 21:
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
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
	        if (--winDelay < 0)
	            state = 24;
	        break;

	    case 24:
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 25:
	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }
	        if ((keyBits & 8) != 0 && menuRow < 6) {
	            menuRow++;
	            keyBits = 0;
	        }
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            buildMenu();
	            state = 16;
	        }
	        break;

	    case 26:
	        if ((keyBits & 80) != 0) {
	            keyBits = 0;
	            stateTimer = 25;
	            state = 11;
	        }
	        break;

	    case 27: // 选择球组
	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }
	        if ((keyBits & 8) != 0 && menuRow < 1) {
	            menuRow++;
	            keyBits = 0;
	        }
	        if ((keyBits & 80) != 0) {
	            // After the group choice, each recorded event with a value below 2 that belongs to
	            // the other group lowers this side's stats[6+currentPlayer] by one. Events of the
	            // chosen group net to zero.
	            for (int event = 0; event < pottedCount; ++event) {
	                if (pottedBalls[event] < 2)
	                    stats[6 + currentPlayer]--;
	                if (pottedBalls[event] == menuRow)
	                    stats[6 + currentPlayer]++;
	            }
	            playerGroups[currentPlayer] = menuRow;
	            playerGroups[currentPlayer ^ 1] = menuRow ^ 1;
	            keyBits = 0;
	            state = 0;
	        }
	        break;

	    case 28:
	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }
	        if ((keyBits & 8) != 0 && menuRow < 2) {
	            menuRow++;
	            keyBits = 0;
	        }
	        if ((keyBits & 80) != 0) {
	            if (menuRow == 1) {
	                resetTable();
	                shotResult = 4;
	            }
	            // Option 2 also hands the turn to the other side. lastPlayer records who had it, so
	            // state 0 can see the change.
	            if (menuRow == 2) {
	                resetTable();
	                shotResult = 4;
	                lastPlayer = currentPlayer;
	                currentPlayer ^= 1;
	            }
	            if (balls[0][21] == 0) {
	                breakShot = true;
	                behindLine = true;
	                respotCueBall();
	                shotResult = 4;
	            }
	            keyBits = 0;
	            state = 0;
	        }
	        break;

	    case 29:
	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }
	        if ((keyBits & 8) != 0 && menuRow < 1) {
	            menuRow++;
	            keyBits = 0;
	        }
	        if ((keyBits & 80) != 0) {
	            if (menuRow == 0)
	                pushOut = 1;
	            keyBits = 0;
	            state = 0;
	        }
	        break;

	    case 30:
	        if ((keyBits & 4) != 0 && menuRow > 0) {
	            menuRow--;
	            keyBits = 0;
	        }
	        if ((keyBits & 8) != 0 && menuRow < 1) {
	            menuRow++;
	            keyBits = 0;
	        }
	        if ((keyBits & 80) != 0) {
	            if (menuRow == 0) {
	                lastPlayer = currentPlayer;
	                currentPlayer ^= 1;
	            }
	            keyBits = 0;
	            state = 0;
	        }
	        break;

	    case 32:
	        if ((keyBits & 80) != 0) {
	            // camera cycles 7..14 while this view is open, and it is restored from userCamera
	            // on exit.
	            if (++camera > 14)
	                camera = 7;
	            keyBits = 0;
	        }
	        if ((keyBits & 32) != 0) {
	            if (--playbackFrame < 0)
	                playbackFrame = 23;
	            buildMenu();
	            state = 16;
	            keyBits = 0;
	            camera = userCamera;
	            break;
	        }
	        break;

	    case STATE_HINT:
	        if ((keyBits & 80) != 0) {
	            camera = userCamera;
	            state = 3;
	            keyBits = 0;
	        }
	        break;
	    }
	}

	private static void drawHud(Graphics g, int y) {
        String sPlayer1 = "\u73a9\u5bb6\u4e00"; // 玩家一
        String sPlayer2 = "\u73a9\u5bb6\u4e8c"; // 玩家二
        if (gameMode != 3) {
            hudData[0] = (byte) g.getFont().stringWidth(sPlayer1);
            hudData[1] = (byte) g.getFont().getHeight();
            g.setClip(1, y, hudData[0] & 255, hudData[1] & 255);
            int oldColor = g.getColor();
            g.setColor(16777215);
            g.drawString(sPlayer1, 1, y, 20);
            g.setColor(oldColor);
            if (challengeMode == 1 || gameType != 2) {
                int icon = playerGroups[0];
                // The current side's icon is replaced by icon 2 when twoVisits is set and
                // twoVisitShots is 0.
                if (twoVisits != 0 && twoVisitShots == 0 && currentPlayer == 0) {
                    icon = 2;
                }
                if (icon >= 0 && icon < 3) {
                    int iconX = 1 + (hudData[0] & 255) + 2;
                    // iconBounds holds four bytes per icon: clip width, clip height, and x and y
                    // offsets into iconImage. Drawing the sheet shifted under the clip shows
                    // only that cell.
                    int base = icon << 2;
                    g.setClip(iconX, y, iconBounds[base + 0] & 255, iconBounds[base + 1] & 255);
                    g.drawImage(iconImage, iconX - (iconBounds[base + 2] & 255), y - (iconBounds[base + 3] & 255), 20);
                }
            }
            if (challengeMode != 1) {
                hudData[4] = (byte) g.getFont().stringWidth(sPlayer2);
                hudData[5] = (byte) g.getFont().getHeight();
                int rightX = 176 - ((hudData[4] & 255) + 1);
                g.setClip(rightX, y, hudData[4] & 255, hudData[5] & 255);
                int oldColor2 = g.getColor();
                g.setColor(16777215);
                g.drawString(sPlayer2, rightX, y, 20);
                g.setColor(oldColor2);
                if (gameType != 2) {
                    int icon2 = playerGroups[1];
                    if (twoVisits != 0 && twoVisitShots == 0 && currentPlayer == 1) {
                        icon2 = 2;
                    }
                    if (icon2 >= 0 && icon2 < 3) {
                        int base = icon2 << 2;
                        rightX = 176 - (1 + (hudData[4] & 255) + (iconBounds[base + 0] & 255) + 2);
                        g.setClip(rightX, y, iconBounds[base + 0] & 255, iconBounds[base + 1] & 255);
                        g.drawImage(iconImage, rightX - (iconBounds[base + 2] & 255), y - (iconBounds[base + 3] & 255), 20);
                    }
                }
            } else {
                g.setGrayScale(255);
                g.setFont(font);
                g.setClip(0, 0, 176, 220);
                // The shot count's two digits, the tens place blank below 10, go in front of the
                // "/limit" that the challenge's set-up left in chars 2-4: "n/limit" is drawn
                // right-aligned at x 174.
                if (shotCount >= 10) {
                    charBuffer[0] = (char) (shotCount / 10 + 48);
                } else {
                    charBuffer[0] = 32;
                }
                charBuffer[1] = (char) (shotCount % 10 + 48);
                g.drawChars(charBuffer, 0, 5, 174, y, 24);
            }
            int arrowX;
            if (currentPlayer == 0) {
                arrowX = 1;
            } else {
                arrowX = 176 - ((hudData[8] & 255) + 1);
            }
            g.setClip(arrowX, y + (hudData[1] & 255), hudData[8] & 255, hudData[9] & 255);
            g.drawImage(arrowImage, arrowX - (hudData[10] & 255), y + (hudData[1] & 255) - (hudData[11] & 255), 20);
        }
        int ballX;
        if (challengeMode != 1 && gameType == 2) {
            ballX = 74;
            g.setClip(73, 0, 28, 220);
            g.setGrayScale(255);
            // Each ball cell is 9 pixels wide. For lowestBall 9 the highlight is at 91, and the
            // strip is drawn at 92-72=20 so ball 9 lands under it.
            if (lowestBall > 7) {
                g.fillRect(73 + (lowestBall - 7) * 9, y - 1, 10, 10);
                ballX = 74 + (lowestBall - 7) * 9;
            } else {
                g.fillRect(73, y - 1, 10, 10);
            }
            g.drawImage(ballsImage, ballX - (lowestBall - 1) * 9, y, 20);
        }
    }


    private static void paintScreen(final Graphics g) {
        switch (state) {
            case 1:
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    g.setClip(0, 0, 176, 220);
                    PoolGame.drawTitledPanel(g, 3 + currentPlayer, 88, 55);
                    return;
                }
                return;

            case 3:
                g.setClip(0, 0, 176, 220);
                g.drawImage(selectKeyImage, 2, 219, 36);
                g.drawImage(menuKeyImage, 174, 219, 40);
                return;

            case 4: {
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(panelEdgeImage, 142, i * 32, 24);
                }
                int x = 147;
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
                if ((curveMode == 0) && (jumpMode == 0)) {
                    int dotX = 147 + (11 + spinX);
                    int dotY = 66 + (12 - spinY);
                    g.setColor(0);
                    g.fillRect(dotX - 1, dotY - 1, 3, 3);
                    return;
                }
                // spinJumpCells holds cell width and height, then an x,y offset pair for each of
                // three frames at bytes 2, 6 and 10. The clip shows one cell of the sheet.
                int y = 66 - (spinJumpCells[1] & 0xff);
                int frameOffset = 0;
                if (jumpMode != 0) {
                    frameOffset = 8;
                    x = 159 - ((spinJumpCells[1] & 0xff) >> 1);
                } else if (curveMode < 0) {
                    frameOffset = 4;
                    x = 171 - (spinJumpCells[1] & 0xff);
                }
                g.setClip(x, y, spinJumpCells[0] & 0xff, spinJumpCells[1] & 0xff);
                g.drawImage(spinJumpImage, x - (spinJumpCells[frameOffset + 2] & 0xff), y - (spinJumpCells[frameOffset + 3] & 0xff), 20);
                return;
            }

            case 5: {
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(panelEdgeImage, 142, i * 32, 24);
                }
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
                g.setColor(0);
                g.setClip(138, 0, 38, 220);
                g.fillRect(142, 0, 34, 220);
                for (int i = 6; i >= 0; i--) {
                    g.drawImage(panelEdgeImage, 142, i * 32, 24);
                }
                g.setColor(0, 0, 0);
                g.drawLine(142, 0, 142, 220);
                g.drawLine(175, 0, 175, 220);
                g.drawImage(cueballImage, 147, 66, 20);
                g.setClip(0, 0, 176, 220);
                g.setColor(255, 0, 0);
                g.fillRect(151, 152, 16, 1);
                g.setColor(0, 0, 0);
                // the cue is pulled back by the current shot power
                g.fillRect(159, 92 + power / 4 + 4, 4, 128);
                g.drawImage(cueImage, 157, 92 + power / 4, 20);
                PoolGame.drawLeftSoftKey(g);
                return;
            }

            case 7:
            case 8:
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuKeyImage, 174, 219, 40);
                return;

            case 10:
                return;

            case 11:
                g.setClip(0, 0, 176, 220);
                g.drawImage(selectKeyImage, 2, 219, 36);
                if ((gameMode != 0 || currentPlayer != 1) && camera == 0) {
                    int x = balls[0][18];
                    int y = balls[0][19];
                    int size = balls[0][20];
                    g.setGrayScale(0xFF);
                    drawWedgeV(g, x + -3, y, size, -1);
                    drawWedgeV(g, x + size + 2, y, size, 1);
                    drawWedgeH(g, x, y + -3, size, -1);
                    drawWedgeH(g, x, y + size + 2, size, 1);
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
                if (!(gameMode == 3 || challengeMode == 1)) {
                    // Keeps each player's best score in stats[10] or stats[11] before the turn
                    // passes, except in game mode 3 or challengeMode 1.
                    if (currentRun > stats[10 + currentPlayer]) {
                        stats[10 + currentPlayer] = currentRun;
                    }
                    currentRun = 0;
                    currentPlayer ^= 1;
                }
                if (shotResult < 5) {
                    if (gameType == 0) {
                        if (shotResult == 1 || shotResult == 2 || shotResult == 3) {
                            twoVisits = 1;
                            twoVisitShots = 0;
                            state = 0;
                            return;
                        }
                        if (shotResult == 4) {
                            if (!(gameMode == 3 || challengeMode == 1)) {
                                twoVisits = 1;
                                twoVisitShots = 0;
                            }
                            respotCueBall();
                            state = 0;
                            return;
                        }
                    } else {
                        respotCueBall();
                        state = 0;
                        return;
                    }
                } else if (shotResult == 5) {
                    if (gameType == 2) {
                        respotNineBall();
                        if (balls[0][21] == 0) {
                            respotCueBall();
                            shotResult = 4;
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
                currentRun = 0;
                currentPlayer ^= 1;
                if (gameType == 0) {
                    resetTable();
                    twoVisits = 1;
                    twoVisitShots = 0;
                    shotResult = 4;
                    state = 0;
                } else if (gameType == 2) {
                    if (balls[5][21] == 0) {
                        respotNineBall();
                    }
                    respotCueBall();
                    shotResult = 4;
                    state = 0;
                    return;
                } else if (gameMode == 0 && currentPlayer == 1) {
                    // The low two bits of badBreakCount cycle over four rounds. Round 0 skips the
                    // reset and round 1 keeps the player swapped in above. Rounds 2 and 3 swap
                    // back, with lastPlayer taking the current player.
                    if ((++badBreakCount & 3) != 0) {
                        resetTable();
                        if ((badBreakCount & 3) != 1) {
                            lastPlayer = currentPlayer;
                            currentPlayer ^= 1;
                        }
                        shotResult = 4;
                    }
                    state = 0;
                    return;
                } else {
                    menuRow = 0;
                    state = 28;
                    camera = 0;
                    return;
                }
                return;

            case 15:
                g.setClip(0, 0, 176, 220);
                if (gameMode != 3) {
                    PoolGame.drawTitledPanel(g, (gameMode == 0) ? 48 + currentPlayer : 1 + currentPlayer, 88, 55);
                }
                if (--stateTimer != 0) {
                    return;
                }
                matchResult = (gameMode == 0 && currentPlayer == 0) ? 2 : 1;
                buildMenu();
                state = 16;
                return;

            case 16:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawOptionList(g, menuRow, menuItems, menuCount);
                return;

            case 17:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 6, 88, 55);
                PoolGame.drawYesNoKeys(g);
                return;

            case 18:
                PoolGame.wrapChallengeText(challengeIndex, 168);
                menuRow = 0;
                state = 20;
                return;

            case 19:
                PoolGame.wrapChallengeText(challengeIndex, 168);
                menuRow = 0;
                state = 21;
                return;

            case 20:
            case 21:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawChallengeBrief(g, challengeIndex, menuRow, 16, state == 20);
                return;

            case 22:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 41, 88, 55);
                return;

            case 23:
                return;

            case 24:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawResultDialog(g, challengeIndex, 16);
                return;

            case 25:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawMatchStats(g, menuRow);
                return;

            case 26:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawTitledPanel(g, 3 + currentPlayer, 88, 55);
                PoolGame.drawTitledPanel(g, 5, 88, 55 + PoolGame.fontHeights[1] + 4);
                PoolGame.drawLeftSoftKey(g);
                return;

            case 27:
                g.setClip(0, 0, 176, 220);
                if (gameType == 0) {
                    PoolGame.drawChoiceDialog(g, 8, 23, 2, menuRow);
                    return;
                } else {
                    PoolGame.drawChoiceDialog(g, 8, 9, 2, menuRow);
                }
                return;

            case 28:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawChoiceDialog(g, 11 + currentPlayer, 13, 3, menuRow);
                return;

            case 29:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawChoiceDialog(g, 16 + currentPlayer, 18, 2, menuRow);
                return;

            case 30:
                g.setClip(0, 0, 176, 220);
                PoolGame.drawChoiceDialog(g, 20, 18, 2, menuRow);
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
                g.drawImage(menuKeyImage, 174, 219, 40);
                return;

            case STATE_HINT:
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
                    byte[] buffer = loadBytes("/ballrects.bin", 1308);
                    ballRects = new byte[32][];
                    int off = 0;
                    for (int i = 0; i < 32; i++) {
                        int byteCount = buffer[off] << 2;
                        ballRects[i] = new byte[byteCount + 1];
                        System.arraycopy(buffer, ++off, ballRects[i], 0, byteCount);
                        ballRects[i][byteCount] = -1;
                        off += byteCount;
                    }
                    break;
                }

                case 1:
                    backBuffer = Image.createImage(176, 220);
                    backGraphics = backBuffer.getGraphics();
                    break;

                case 2: {
                    wallImages = new Image[4];
                    wallImages[0] = Image.createImage("/wall_side.png");
                    wallImages[1] = Image.createImage("/wall_corner.png");
                    wallImages[2] = Image.createImage("/wall_brick.png");
                    wallImages[3] = Image.createImage("/wall_window.png");
                    tableModel = loadInts("/pooltable.bin", 4224);
                    // pooltable.bin must already be loaded: its header gives the destination
                    // offset (element 3) and the length (element tableModel[0]+1) of the section
                    // that the colour file overlays.
                    System.arraycopy(loadInts("/tc" + colorIndex + ".bin", 480), 0, tableModel,
                            tableModel[3], tableModel[tableModel[0] + 1]);
                    break;
                }

                case 3: {
                    initSinTable();
                    challengeData = loadInts("/chal.bin", 2748);
                    cueImage = Image.createImage("/cue.png");
                    menuKeyImage = Image.createImage("/gm.png");
                    selectKeyImage = Image.createImage("/gs.png");
                    break;
                }

                case 4:
                    spinJumpImage = Image.createImage("/spinjump.png");
                    spinJumpCells = loadBytes("/spinjump.bin", 12);
                    panelEdgeImage = Image.createImage("/rip.png");
                    arrowImage = Image.createImage("/hud.png");
                    hudData = loadBytes("/hud.bin", 12);
                    scrollArrowImage = Image.createImage("/mys.png");
                    ballsImage = Image.createImage("/9balls.png");
                    camImage = Image.createImage("/cam.png");
                    break;

                case 5:
                    iconImage = Image.createImage(((gameType != 0) && (challengeMode != 1)) ? "/icons2.png" : "/icons.png");
                    iconBounds = loadBytes("/icons.bin", 12);
                    cueballImage = Image.createImage("/cueball.png");
                    break;

                case 6: {
                    byte[] shade = loadBytes("/shadpals.bin", 48);
                    shadowImage = loadPalettedImage(loadBytes("/shadow.png", 288), shade, 288, colorIndex);
                    shadowCells = loadBytes("/shadow.bin", 100);
                    // The last 8 entries, 1024..1031, come straight from atan.bin elements 24..31.
                    // The loop then makes eight fillAtanBlock calls, taking value pairs from
                    // elements 0..15 with base 0, 128, ... 896.
                    atanTable = new short[1032];
                    short[] buf = loadShorts("/atan.bin", 64);
                    System.arraycopy(buf, 24, atanTable, 1024, 8);
                    int base = 0;
                    for (int i = 0; i < 16; i += 2) {
                        fillAtanBlock(buf, buf[i], base, buf[i + 1]);
                        base += 128;
                    }
                    break;
                }

                case 7:
                case 8: {
                    // Relies on stage 2 having filled tableModel. Three ints are kept per entry,
                    // so a count of 10 allocates 30-element coordinate arrays.
                    int count = tableModel[tableModel[0] + 0];
                    screenCoords = new int[count * 3];
                    pieceCoords = new int[count * 3];
                    charBuffer = new char[6];
                    depthBuckets = new int[64];
                    frameData = new short[24][51];
                    balls = new int[16][27];
                    pottedBalls = new int[16];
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

    private static void unloadAssets() {
        if (ballRects != null) {
            for (int i = 0; i < 32; i++) {
                ballRects[i] = null;
            }
        }
        ballRects = null;
        backGraphics = null;
        backBuffer = null;
        if (wallImages != null) {
            wallImages[0] = null;
            wallImages[1] = null;
            wallImages[2] = null;
            wallImages[3] = null;
        }
        wallImages = null;
        tableModel = null;
        sinTable = null;
        challengeData = null;
        cueImage = null;
        menuKeyImage = null;
        selectKeyImage = null;
        spinJumpImage = null;
        spinJumpCells = null;
        panelEdgeImage = null;
        arrowImage = null;
        hudData = null;
        scrollArrowImage = null;
        ballsImage = null;
        camImage = null;
        iconImage = null;
        iconBounds = null;
        cueballImage = null;
        shadowImage = null;
        shadowCells = null;
        atanTable = null;
        screenCoords = null;
        pieceCoords = null;
        charBuffer = null;
        depthBuckets = null;
        frameData = null;
        balls = null;
        pottedBalls = null;
        System.gc();
    }

    private static void resetMatch() {
        playbackFrame = 0;
        frameIndex = 0;
        clearScores();
        resetTable();
        for (int i = 0; i < 64; i++) {
            depthBuckets[i] = -1;
        }
        currentPlayer = 0;
        if (challengeMode == 1) {
            state = 18;
        } else {
            // Shift binds tighter than &, so this takes bit 5 of a random int as a coin toss for
            // who breaks. With challengeMode 1, player 0 always starts.
            currentPlayer = random.nextInt() >> 5 & 1;
            state = 26;
        }
        // lastPlayer remembers which player started.
        lastPlayer = currentPlayer;
        stateTimer = 25;
        System.gc();
    }

    private static void advanceReplay() {
        boolean full;
        int idx = replayPos;
        if (idx == 0) {
            loadedCamera = -1;
            full = true;
        } else {
            full = false;
        }
        // the first frame holds absolute positions, later ones hold packed byte deltas
        for (int i = 0; i < 16; i++) {
            if ((replayData[idx] & 0xFFFF) == 0x8080) {
                frameData[playbackFrame][i * 3] = Short.MIN_VALUE;
            } else if (full) {
                frameData[playbackFrame][i * 3] = replayData[idx];
                frameData[playbackFrame][i * 3 + 1] = replayData[idx + 1];
            } else {
                frameData[playbackFrame][i * 3] += (replayData[idx] & 0x00FF) << 24 >> 24;
                frameData[playbackFrame][i * 3 + 1] += ((replayData[idx] & 0xFF00) >> 8) << 24 >> 24;
            }
            if (full) {
                idx += 2;
            } else {
                idx++;
            }
            if (i == 0) {
                frameData[playbackFrame][i * 3 + 2] = replayData[idx];
                idx++;
            } else {
                frameData[playbackFrame][i * 3 + 2] = 0;
            }
        }
        frameData[playbackFrame][48] = 0;
        idx++;
        // While replayHold runs, replayPos is not advanced, so the same record is read again. This
        // is used only after a restart, where the record is the absolute first frame, so repeating
        // it does not accumulate deltas.
        if (replayHold > 0) {
            replayHold--;
        } else {
            replayPos = idx;
        }
        // end marker: restart from the beginning after a pause
        if ((replayData[idx] & 0xFFFF) == 0x8081) {
            replayPos = 0;
            replayHold = 10;
        }
    }

    private static void updateGame() {
        if (pauseRequested) {
            keyBits = 0;
            if (state != 10) {
                pauseRequested = false;
                if (state == 6) {
                    accel = 0;
                    power = 0;
                    state = 5;
                }
                if (state != 16 && state != 25 && state != 19 && state != 21 && state != 17) {
                    if (state == 32) {
                        if (--playbackFrame < 0) {
                            playbackFrame = 23;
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
            if (state == STATE_HINT) {
                dirtyFlags |= 2;
            } else if (state == 32) {
                advanceReplay();
            } else if (state == 3) {
                if ((keyBits & 0x80) != 0) {
                    PoolGame.optionFlags ^= 2;
                    keyBits = 0;
                }
                if ((PoolGame.optionFlags & 2) == 0) {
                    traceBounces(heading, 600);
                }
            }
        }
        if (state == 12) {
            if (ballsMoving != 0) {
                stepPhysics();
            }
            // playbackFrame walks the 24-frame ring; the turn ends when it catches up with
            // frameIndex.
            if (++playbackFrame == 24) {
                playbackFrame = 0;
            }
            if (playbackFrame == frameIndex) {
                updateTurn();
            }
        }
        updateCamera();
    }

    private static void drawFrame(Graphics g) {
        g.setClip(0, 0, 176, 220);
        drawView(g);
        drawBalls(g);
        if (state == 3 || state == 7 ||
                state == 8 || state == 4 ||
                state == 5 || state == 6) {
            drawCue(g, heading);
        }
        drawHud(g, 1);
        paintScreen(g);
    }

    // Projects a world-space segment to the screen, clipping it against the near plane,
    // and optionally marks its end point with a circle.
    private static void drawProjectedSegment(Graphics graphics, int worldX1, int worldY1, int worldX2, int worldY2, int color, boolean drawLine, boolean drawDot)
    {
        int clipFlags = 0;
        int originX = camX;
        int originY = camY;
        int sinPitch = sinTable[cameraPitch & 0x1ff] >> 8;
        int cosPitch = sinTable[cameraPitch + 128 & 0x1ff] >> 8;
        int sinHeading = sinTable[cameraHeading & 0x1ff] >> 2;
        int cosHeading = sinTable[cameraHeading + 128 & 0x1ff] >> 2;
        int dx1 = (worldX1 + 32768 >> 16) - originX;
        int dy1 = (worldY1 + 32768 >> 16) - originY;
        int rotated1 = dx1 * sinHeading - dy1 * cosHeading >> 8;
        clipScratch[2] = rotated1 * sinPitch + cameraDepth >> 7;
        clipScratch[0] = dx1 * cosHeading + dy1 * sinHeading >> 7;
        clipScratch[1] = rotated1 * cosPitch >> 7;
        if(clipScratch[2] <= 4096)
            clipFlags = 1;
        int dx2 = (worldX2 + 32768 >> 16) - originX;
        int dy2 = (worldY2 + 32768 >> 16) - originY;
        int rotated2 = dx2 * sinHeading - dy2 * cosHeading >> 8;
        clipScratch[5] = rotated2 * sinPitch + cameraDepth >> 7;
        clipScratch[3] = dx2 * cosHeading + dy2 * sinHeading >> 7;
        clipScratch[4] = rotated2 * cosPitch >> 7;
        if(clipScratch[5] <= 4096)
            clipFlags |= 2;
        int startX = 0;
        int startY = 0;
        int endX = 0;
        int endY = 0;
        switch(clipFlags)
        {
        case 1:
            startX = (clipScratch[0] + ((4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3])) / (clipScratch[2] - clipScratch[5])) * 176 / 4096 + 88;
            startY = (clipScratch[1] + ((4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4])) / (clipScratch[2] - clipScratch[5])) * 176 / 4096 + 110;
            endX = clipScratch[3] * 176 / clipScratch[5] + 88;
            endY = clipScratch[4] * 176 / clipScratch[5] + 110;
            if(drawLine)
                graphics.drawLine(startX, startY, endX, endY);
            break;

        case 2:
            startX = clipScratch[0] * 176 / clipScratch[2] + 88;
            startY = clipScratch[1] * 176 / clipScratch[2] + 110;
            endX = (clipScratch[3] + ((4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0])) / (clipScratch[5] - clipScratch[2])) * 176 / 4096 + 88;
            endY = (clipScratch[4] + ((4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1])) / (clipScratch[5] - clipScratch[2])) * 176 / 4096 + 110;
            if(drawLine)
                graphics.drawLine(startX, startY, endX, endY);
            break;

        // Both ends are behind the near plane, so nothing is drawn and endX/endY stay 0.
        case 3:
            break;

        default:
            startX = clipScratch[0] * 176 / clipScratch[2] + 88;
            startY = clipScratch[1] * 176 / clipScratch[2] + 110;
            endX = clipScratch[3] * 176 / clipScratch[5] + 88;
            endY = clipScratch[4] * 176 / clipScratch[5] + 110;
            if(drawLine)
                graphics.drawLine(startX, startY, endX, endY);
            break;
        }
        // The dot needs the second end point in front of the near plane (clipFlags is 0 or 1). Its
        // depth is then above 4096, so the divisor is at least 32. For example, depth 8192 gives
        // 2112 / 64 = 33 pixels.
        if(drawDot && clipFlags < 2)
        {
            int dotSize = 2112 / (clipScratch[5] >> 7);
            graphics.setColor(clothColors[colorIndex]);
            graphics.fillArc(endX - (dotSize >> 1), endY - (dotSize >> 1), dotSize, dotSize, 0, 360);
            graphics.setColor(color);
            graphics.drawArc(endX - (dotSize >> 1), endY - (dotSize >> 1), dotSize, dotSize, 0, 360);
        }
    }

    /**
     * Projects the 16 balls of the current frame, then bins them by depth into linked lists headed
     * by depthBuckets. It draws the aim path, then draws the balls far to near. depthBuckets must
     * hold -1 on entry, and the draw loop restores it.
     */
    private static void drawBalls(Graphics g)
    {
        if(frameData[playbackFrame][48] != 0)
        {
            frameData[playbackFrame][48] = 0;
        }
        int originX = camX;
        int originY = camY;
        int sinPitch = sinTable[cameraPitch & 0x1ff] >> 8;
        int cosPitch = sinTable[cameraPitch + 128 & 0x1ff] >> 8;
        int sinHeading = sinTable[cameraHeading & 0x1ff] >> 2;
        int cosHeading = sinTable[cameraHeading + 128 & 0x1ff] >> 2;
        int farBucket = 0;
        int nearBucket = 64;
        for(int ball = 0; ball < 16; ball++)
        {
            if((frameData[playbackFrame][ball * 3 + 0] & 0xffff) != 32768)
            {
                int dx = frameData[playbackFrame][ball * 3 + 0] - originX;
                int dy = frameData[playbackFrame][ball * 3 + 1] - originY;
                int rotated = dx * sinHeading - dy * cosHeading >> 8;
                int depth = rotated * sinPitch + cameraDepth;
                if(depth > 524288)
                {
                    int viewX = dx * cosHeading + dy * sinHeading;
                    int viewY = rotated * cosPitch;
                    int size = 2112 / (depth >> 14);
                    if(size > 32)
                        size = 32;
                    if(size < 2)
                        size = 2;
                    int left;
                    int top;
                    if(ball == 0)
                    {
                        // the cue ball may be lifted above the table
                        int height = frameData[playbackFrame][ball * 3 + 2] << 6;
                        int raisedY = viewY + height * sinPitch;
                        int raisedDepth = depth - height * cosPitch;
                        balls[ball][18] = viewX * 176 / raisedDepth + 88 - (size >> 1);
                        int offset = (-sinTable[cameraPitch & 0x1ff] * size >> 17) + (size >> 1);
                        balls[ball][19] = raisedY * 176 / raisedDepth + 110 - offset;
                        left = viewX * 176 / depth + 88 - (size >> 1);
                        top = viewY * 176 / depth + 110 - offset;
                    } else
                    {
                        left = viewX * 176 / depth + 88 - (size >> 1);
                        int offset = (-sinTable[cameraPitch & 0x1ff] * size >> 17) + (size >> 1);
                        top = viewY * 176 / depth + 110 - offset;
                        balls[ball][18] = left;
                        balls[ball][19] = top;
                    }
                    balls[ball][20] = size;
                    balls[ball][23] = depth;
                    // shadow sprite
                    if(size > 8 && camera != 0)
                    {
                        // Each shadowCells entry is 4 bytes per size step: clip width, clip height,
                        // and the image offset inside shadowImage.
                        int entry = 32 - size << 2;
                        int shadowY = top + (size - (shadowCells[entry + 1] & 0xff) + 2);
                        g.setClip(left, shadowY, shadowCells[entry + 0] & 0xff, shadowCells[entry + 1] & 0xff);
                        g.drawImage(shadowImage, left - (shadowCells[entry + 2] & 0xff), shadowY - (shadowCells[entry + 3] & 0xff), 20);
                    }
                    int bucket;
                    if(camera == 0)
                    {
                        balls[ball][20]++;
                        bucket = ball;
                    } else
                    {
                        bucket = depth >> 19;
                    }
                    // insert into the bucket's list, kept sorted by depth (far first)
                    int prev = -1;
                    for(int node = depthBuckets[bucket]; node >= 0 && balls[node][23] > depth; node = balls[node][26])
                    {
                        prev = node;
                    }
                    if(prev < 0)
                    {
                        balls[ball][26] = depthBuckets[bucket];
                        depthBuckets[bucket] = ball;
                    } else
                    {
                        balls[ball][26] = balls[prev][26];
                        balls[prev][26] = ball;
                    }
                    if(bucket > farBucket)
                        farBucket = bucket;
                    if(bucket < nearBucket)
                        nearBucket = bucket;
                }
            }
        }
        if((dirtyFlags & 2) != 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            for(int i = 0; i < pathLength - 1; i++)
            {
                drawProjectedSegment(g, pathPoints[i * 2 + 0], pathPoints[i * 2 + 1], pathPoints[i * 2 + 2], pathPoints[i * 2 + 3], 16777215, true, false);
            }
            dirtyFlags &= ~2;
        }
        if(state == STATE_HINT && bestShotPocket >= 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            for(int i = 0; i < pathLength - 1; i++)
            {
                drawProjectedSegment(g, pathPoints[i * 2 + 0], pathPoints[i * 2 + 1], pathPoints[i * 2 + 2], pathPoints[i * 2 + 3], 16777215, false, true);
            }
            g.setColor(16711680);
            drawProjectedSegment(g, balls[bestIndex][0], balls[bestIndex][1], bestShotX, bestShotY, 16711680, true, true);
        }
        // draw the balls from far to near
        for(int bucket = farBucket; bucket >= nearBucket; bucket--)
        {
            if(depthBuckets[bucket] >= 0)
            {
                int node = depthBuckets[bucket];
                depthBuckets[bucket] = -1;
                do
                {
                    int left = balls[node][18];
                    int top = balls[node][19];
                    int size = balls[node][20];
                    int color = balls[node][25];
                    int sprite = 32 - size;
                    if(color > 8)
                    {
                        g.setColor(palette[0]);
                    } else
                    {
                        g.setColor(palette[color]);
                    }
                    g.setClip(0, 0, 176, 220);
                    for(int r = 0; ballRects[sprite][r] >= 0; r += 4)
                    {
                        g.fillRect(ballRects[sprite][r + 0] + left, ballRects[sprite][r + 1] + top, ballRects[sprite][r + 2],
                                ballRects[sprite][r + 3]);
                    }
                    // striped balls get their colored band on top of the white base
                    if(color > 8)
                    {
                        g.setColor(palette[color]);
                        for(int r = 0; stripeRects[sprite][r] >= 0; r += 4)
                        {
                            g.fillRect(stripeRects[sprite][r + 0] + left, stripeRects[sprite][r + 1] + top, stripeRects[sprite][r + 2],
                                    stripeRects[sprite][r + 3]);
                        }
                    }
                } while((node = balls[node][26]) >= 0);
            }
        }
    }

    private static void drawCue(Graphics g, int angle)
    {
        g.setClip(0, 0, 176, 220);
        if(camera == 0)
        {
            int size = balls[0][20];
            int centerX = balls[0][18] + (size >> 1);
            int centerY = balls[0][19] + (size >> 1);
            int startX = centerX + (sinTable[angle] * size >> 16);
            int startY = centerY + (sinTable[angle + 128 & 0x1ff] * size >> 16);
            int endX = startX + (sinTable[angle] * 110 >> 16);
            int endY = startY + (sinTable[angle + 128 & 0x1ff] * 110 >> 16);
            g.setColor(10057506);
            g.drawLine(startX, startY, endX, endY);
            g.drawLine(startX + 1, startY, endX + 1, endY);
            g.drawLine(startX, startY + 1, endX + 1, endY + 1);
            return;
        }
        g.setColor(11501136);
        g.fillRect(88, 111, 3, 110);
        g.fillRect(88, 155, 4, 66);
        g.fillRect(88, 184, 5, 37);
        g.setColor(10053188);
        g.fillRect(87, 111, 1, 110);
        g.fillRect(86, 155, 1, 66);
        g.fillRect(85, 184, 2, 37);
        g.setColor(12303257);
        g.fillRect(87, 111, 4, 6);
    }

    /**
     * Fills menuItems with item codes and sets menuCount. The longest list has 5 entries, which
     * fits the 6 slots.
     */
    private static void buildMenu()
    {
        menuRow = 0;
        if(matchResult != 0)
        {
            if(gameMode == 0)
            {
                menuItems[0] = 0;
            } else
            {
                menuItems[0] = 7;
            }
            if(challengeMode == 1)
            {
                int menuIndex = 1;
                if(matchResult == 1)
                {
                    menuItems[1] = 6;
                    menuIndex++;
                }
                menuItems[menuIndex] = 4;
                menuCount = menuIndex + 1;
            } else
            {
                menuItems[1] = 4;
                menuItems[2] = 1;
                menuCount = 3;
            }
        } else
        {
            menuItems[0] = 0;
            if(challengeMode == 1)
            {
                menuItems[1] = 2;
                menuItems[2] = 3;
                int menuIndex = 3;
                // Item 4 is left out when replayData[0] holds 32897 as an unsigned short.
                if((replayData[0] & 0xffff) != 32897)
                {
                    menuItems[3] = 4;
                    menuIndex++;
                }
                menuItems[menuIndex] = 5;
                menuCount = menuIndex + 1;
            } else
            {
                menuItems[1] = 1;
                int menuIndex = 2;
                if((replayData[0] & 0xffff) != 32897)
                {
                    menuItems[2] = 4;
                    menuIndex++;
                }
                if(gameMode == 1)
                {
                    menuItems[menuIndex] = 2;
                    menuIndex++;
                }
                menuItems[menuIndex] = 5;
                menuCount = menuIndex + 1;
            }
        }
    }
}
