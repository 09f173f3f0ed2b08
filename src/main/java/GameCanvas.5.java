import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Thread thread;
	public static int keyCode;
	public static PoolGame board;
	public static int canvasW;
	public static int canvasH;
	public static int boxX;
	public static int boxY;
	public static Random rng;
	private static int[] sinTable;
	public static int difficulty;
	public static int eventInterval;
	public static int playerMode;
	public static int state;
	private static int winTimer;
	private static int cueReturn;
	public static int blinkState;
	public static int scoreTimer;
	private static int hitFlagX;
	private static int hitFlagY;
	public static boolean[] settings = new boolean[3];
	public static int currentLevel;
	private static int pickupChecked;
	private static int pickupTimer;
	private static int playerScore;
	public static int[] stats;
	private static int[] suitAssigned = {0, 0};
	private static int waveEndPending;
	private static int[] bgOffset = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	public static int[] levelData = {4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12};
	private static int sizePickup;
	private static int bulletY;
	private static boolean aiEnabled;
	private static int cueAssigned;
	private static int currentTeam;
	private static int shotLimit;
	private static int pendingAnim;
	private static int idleCounter;
	private static boolean breakShot;
	private static boolean jumpPending;
	private static int highUnlocked;
	private static int poolEventCount;
	private static int[] poolEvents;
	private static int[][] ballPositions;
	private static int frameIndex;
	private static short[][] positionFrames;
	private static int[] pieceCoords;
	private static int bestShotScore;
	private static int bestShotIdx;
	private static int bestShotFlag;
	private static int bestShotAngle;
	private static int bestShotBall;
	private static int bestShotId;
	private static int playerState;
	public static int[] ammoCount;

	// Looks for a pocket that the ball can reach with no other ball in the way
	// of either the cue ball's path or the ball's path to the pocket.
	private static void steerAround(int ai)
	{
		int bestDist = 0;
		int bestAngle = 0;
		boolean flag = true;
		int idx2 = findPocketShots(ballPositions[ai][0], ballPositions[ai][1]);
		for (int pi = 0; pi < idx2; pi++)
		{
			flag = false;
			int dx = (pieceCoords[pi * 2 + 0] - ballPositions[0][0]) >> 8;
			int dy = (pieceCoords[pi * 2 + 1] - ballPositions[0][1]) >> 8;
			int pktAngle = (atan2Approx(-dx, dy) & 511);
			int sinP = sinTable[pktAngle & 511] >> 8;
			// Adding 128 of the 512 angle steps is a quarter turn, so the sine lookup gives the
			// cosine.
			int cosP = sinTable[(pktAngle + 128) & 511] >> 8;
			// In the frame turned to the shot direction, corridor is the target's distance along
			// the line. A ball blocks when it lies ahead, nearer than the target and within 12
			// units to either side.
			int corridor = (-dx * sinP + dy * cosP) >> 16;
			for (int ci = 1; ci < 16; ci++)
			{
				if (ballPositions[ci][21] == 0 || ci == ai) continue;
				int cdx = (ballPositions[ci][0] - ballPositions[0][0]) >> 8;
				int cdy = (ballPositions[ci][1] - ballPositions[0][1]) >> 8;
				int blockX = (cdx * cosP + cdy * sinP) >> 16;
				int blockY = (-cdx * sinP + cdy * cosP) >> 16;
				if (blockY > 0 && blockY < corridor && blockX > -12 && blockX < 12) { flag = true; break; }
			}
			if (flag) continue;
			dx = (ballPositions[ai][0] - pieceCoords[pi * 2 + 0]) >> 8;
			dy = (ballPositions[ai][1] - pieceCoords[pi * 2 + 1]) >> 8;
			pktAngle = (atan2Approx(-dx, dy) & 511);
			sinP = sinTable[pktAngle & 511] >> 8;
			cosP = sinTable[(pktAngle + 128) & 511] >> 8;
			corridor = (-dx * sinP + dy * cosP) >> 16;
			for (int ci = 1; ci < 16; ci++)
			{
				if (ballPositions[ci][21] == 0 || ci == ai) continue;
				int cdx = (ballPositions[ci][0] - pieceCoords[pi * 2 + 0]) >> 8;
				int cdy = (ballPositions[ci][1] - pieceCoords[pi * 2 + 1]) >> 8;
				int blockX = (cdx * cosP + cdy * sinP) >> 16;
				int blockY = (-cdx * sinP + cdy * cosP) >> 16;
				if (blockY > 0 && blockY < corridor && blockX > -12 && blockX < 12) { flag = true; break; }
			}
			if (flag) continue;
			dx = pieceCoords[pi * 2 + 0] - ballPositions[0][0];
			dy = pieceCoords[pi * 2 + 1] - ballPositions[0][1];
			bestAngle = (atan2Approx(-(dx >> 8), dy >> 8) & 511);
			// Distances are cut to whole units before squaring so the products stay within int
			// range.
			int distA = isqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));
			dx = ballPositions[ai][0] - pieceCoords[pi * 2 + 0];
			dy = ballPositions[ai][1] - pieceCoords[pi * 2 + 1];
			distA += isqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));
			// Only the first pocket with both paths clear is used. Its combined route length is
			// stored squared, like the other shot scores.
			bestDist = distA * distA;
			break;
		}
		if (!flag)
		{
			// This result is written without comparing it to earlier ones, so when several balls
			// are tried the last one with clear paths is kept.
			bestShotScore = 0x10000;
			bestShotAngle = bestAngle;
			bestShotBall = ai;
			bestShotId = -1;
			bestShotIdx = bestDist;
			bestShotFlag = 0;
		}
	}

	// Aims at a fixed target ball chosen by the game mode.
	private static void considerBase()
	{
		int dist;
		int scoreAdj;
		int base = (playerMode == 0 || playerMode == 1) ? ((playerState != 0) ? 4 : 6) : 1;
		int dx = ballPositions[base][0] - ballPositions[0][0];
		int dy = ballPositions[base][1] - ballPositions[0][1];
		scoreAdj = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16);
		if (base == 4)
		{
			if (ballPositions[0][0] > ballPositions[base][0])
			{
				dist = 0;
			}
			else
			{
				dist = -dx;
			}
		}
		else
		{
			if (ballPositions[0][0] < ballPositions[base][0])
			{
				dist = 0;
			}
			else
			{
				dist = -(-dx);
			}
		}
		int angle = (atan2Approx(-(dx >> 8), dy >> 8) & 511);
		if (dist < bestShotScore)
		{
			bestShotScore = dist;
			bestShotAngle = angle;
			bestShotBall = base;
			bestShotId = -1;
			bestShotIdx = scoreAdj;
			bestShotFlag = 0;
		}
	}

	// Picks the computer's shot; returns the target ball, or -1 if none was found.
	private static int selectMove(int[] ctx)
	{
		bestShotScore = Integer.MAX_VALUE;
		bestShotBall = -1;
		if (eventInterval != 1 && aiEnabled)
		{
			considerBase();
		}
		else
		{
			int team = currentTeam;
			for (int ri = 1; ri < 16; ri++)
			{
				// With no team set, any ball on the table whose group is not 255 is a target.
				// Otherwise only balls of the current team are.
				if (ballPositions[ri][21] != 0 && (team < 0 && ballPositions[ri][17] != 255 || ballPositions[ri][17] == team))
				{
					// Each candidate ball is tried against six spots: x of -100 or +100 units,
					// each with y of -200, 0 or 200.
					evaluateShot(ctx, ri, -6553600, -13107200, 0);
					evaluateShot(ctx, ri, -6553600, 0, 1);
					evaluateShot(ctx, ri, -6553600, 13107200, 2);
					evaluateShot(ctx, ri, 6553600, -13107200, 3);
					evaluateShot(ctx, ri, 6553600, 0, 4);
					evaluateShot(ctx, ri, 6553600, 13107200, 5);
				}
			}
			if (bestShotBall < 0)
			{
				for (int ri = 1; ri < 16; ri++)
				{
					if (ballPositions[ri][21] != 0 && (team < 0 && ballPositions[ri][17] != 255 || ballPositions[ri][17] == team))
					{
						planBankShot(ri);
					}
				}
			}
			if (ctx[5] != 0 && bestShotBall < 0)
			{
				for (int ri = 1; ri < 16; ri++)
				{
					if (ballPositions[ri][21] != 0 && (team < 0 && ballPositions[ri][17] != 255 || ballPositions[ri][17] == team))
					{
						steerAround(ri);
					}
				}
			}
			// bestShotIdx holds a squared distance. 40000 is 200 squared, so shots longer than 200
			// units use the threshold in ctx[3] instead of ctx[2].
			int skillThr = (bestShotIdx > 40000) ? ctx[3] : ctx[2];
			// The mask keeps the value non-negative, so the roll is 0 to 99.
			int roll = (rng.nextInt() & 0xffff) % 100;
			if (roll > skillThr)
			{
				int err = (roll > skillThr - 10) ? 4 : 8;
				if ((rng.nextInt() & 1) != 0)
				{
					// Subtraction binds before the mask, so the angle wraps into 0..511.
					bestShotAngle = (bestShotAngle - err & 511);
				}
				else
				{
					bestShotAngle = (bestShotAngle + err & 511);
				}
			}
			if (bestShotBall < 0)
			{
				bestShotScore = 0x10000;
				bestShotBall = -1;
				bestShotId = -1;
				bestShotIdx = 200;
				bestShotFlag = 0;
			}
		}
		return bestShotBall;
	}

	// Chooses where the computer places the cue ball by trying a grid of spots.
	private static void findPlacement()
	{
		int bestX;
		int bestY;
		if (aiEnabled)
		{
			// x is -42 or +42 units at random, and y is -100.
			bestX = ((rng.nextInt() & 1) * 42 * 2 - 42) * 65536;
			bestY = -6553600;
		}
		else
		{
			int colMax;
			int rowMax;
			int rowStart;
			int bestScore = Integer.MAX_VALUE;
			if (jumpPending)
			{
				colMax = ammoCount[0] + 1;
				rowMax = ammoCount[1];
				bestX = 0;
				bestY = rowStart = ballPositions[0][1] + (12 + 12 * (rng.nextInt() & 0x0F) >> 3);
			}
			else
			{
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
					if (jumpPending)
					{
						// ammoCount[0] must be non-zero here.
						tx = ((152 * ci / ammoCount[0]) - 100 + 24) * 65536;
						ty = rowStart + (12 * r - 12 * (ammoCount[1] >> 1)) * 65536;
					}
					else
					{
						// With 4 columns and 12 rows, x takes -88, -44, 0 and 44, and y runs from
						// -188 to 156 units.
						tx = ((176 * ci / colMax) - 100 + 12) * 65536;
						ty = rowStart + ((376 * r / rowMax) - 200 + 12) * 65536;
					}
					if (collides(0, tx, ty) != 0) continue;
					ballPositions[0][0] = tx;
					ballPositions[0][1] = ty;
					// selectMove overwrites the bestShot fields for every trial spot, and the loop
					// moves ball 0 to each one. Afterwards the bestShot fields describe the last
					// spot tried, not the chosen one.
					selectMove(ammoCount);
					if (bestShotScore < bestScore)
					{
						bestScore = bestShotScore;
						bestX = tx;
						bestY = ty;
					}
				}
			}
		}
		ballPositions[0][0] = bestX;
		ballPositions[0][1] = bestY;
	}

	// Moves the cue ball to the spot, clamped to the allowed area; false if the spot is taken.
	private static boolean moveCursorTo(int x, int y)
	{
		// y is clamped to -194..194 units, or to -194..-100 while jumpPending is set.
		if (y < -12713984) y = -12713984;
		if (jumpPending)
		{
			if (y > -6553600) y = -6553600;
		}
		else
		{
			if (y > 12713984) y = 12713984;
		}
		if (playerMode == 0)
		{
			int dx = x >> 16;
			int dy = (y >> 16) - (-100);
			int dsq = dx * dx + dy * dy;
			// 1764 is 42 squared, so in this mode the cue ball stays within 42 units of (0, -100).
			// For example, (60, -100) is pulled back to (42, -100).
			if (dsq > 1764)
			{
				int d = isqrt(dsq);
				x = dx * 42 / d << 16;
				y = (dy * 42 / d << 16) - 6553600;
			}
		}
		else
		{
			if (x < -6160384) x = -6160384;
			if (x > 6160384) x = 6160384;
		}
		boolean ok = collides(0, x, y) == 0;
		if (ok)
		{
			ballPositions[0][0] = x;
			ballPositions[0][1] = y;
		}
		return ok;
	}

	// 0: the spot is free, 1: blocked by the table edge, 2: overlaps another ball.
	private static int collides(int ball, int x, int y)
	{
		// Beyond 188 units along y, any |x| over 88 counts as off the table.
		if (y < -12320768 && (x < -5767168 || x > 5767168)) return 1;
		if (y > 12320768 && (x < -5767168 || x > 5767168)) return 1;
		int ri = 0;
		while (ri < 16)
		{
			if (ri != ball && ballPositions[ri][21] != 0)
			{
				int ddx = (x - ballPositions[ri][0]) >> 10;
				int ddy = (y - ballPositions[ri][1]) >> 10;
				// Positions are 16.16 fixed point. Shifting by 10 leaves 1/64-unit steps, and
				// 589824 is 768 squared, so two balls overlap when their centres are less than 12
				// units apart.
				if (ddx * ddx + ddy * ddy < 589824) return 2;
			}
			ri++;
		}
		return 0;
	}

	// Puts the cue ball back on the nearest free spot and records it in the current frame.
	private static void advanceWave()
	{
		int x = 0;
		int y = -6553600;
		int an = 2;
		// This loops until a free spot is found. Each miss shifts x by an>>1 units. After 188
		// tries, y moves 12 units lower and the count restarts.
		for (; ; )
		{
			if (collides(0, x, y) == 0)
			{
				ballPositions[0][0] = x;
				ballPositions[0][1] = y;
				ballPositions[0][2] = 0;
				ballPositions[0][21] = 1;
				// Adding 32768 before the shift rounds to the nearest whole unit. Each ball takes
				// three shorts per frame, so ball 0 uses slots 0 to 2.
				positionFrames[frameIndex][0] = (short)(ballPositions[0][0] + 32768 >> 16);
				positionFrames[frameIndex][1] = (short)(ballPositions[0][1] + 32768 >> 16);
				positionFrames[frameIndex][2] = (short)(ballPositions[0][2] + 32768 >> 16);
				positionFrames[frameIndex][48] = 0;
				return;
			}
			if ((an & 1) != 0) x -= an >> 1 << 16;
			else x += an >> 1 << 16;
			an++;
			if (an == 188)
			{
				y -= 786432;
				an = 0;
			}
			moveCursorTo(x, y);
		}
	}

	// Puts ball 5 back on the table near its spot and records it in the current frame.
	private static void placeLower()
	{
		int x = hitFlagX;
		int y = hitFlagY;
		int step = 0;
		while (collides(5, x, y) == 2)
		{
			step++;
			// The search works outward from the saved spot, alternating between one side and the
			// other and going one unit further every two steps, within -194..194 units. Only
			// overlap with another ball causes a retry.
			if ((step & 1) == 0) y = hitFlagY - (step >> 1 << 16);
			else y = hitFlagY + (step >> 1 << 16);
			if (y < -12713984) y = -12713984;
			if (y > 12713984) y = 12713984;
		}
		// Only fields 0 to 16 are cleared, so the group in field 17 and all later fields are kept.
		int k = 0;
		while (k < 17)
		{
			ballPositions[5][k] = 0;
			k++;
		}
		ballPositions[5][0] = x;
		ballPositions[5][1] = y;
		ballPositions[5][21] = 1;
		positionFrames[frameIndex][15] = (short)(ballPositions[5][0] + 32768 >> 16);
		positionFrames[frameIndex][16] = (short)(ballPositions[5][1] + 32768 >> 16);
		positionFrames[frameIndex][17] = (short)(ballPositions[5][2] + 32768 >> 16);
		positionFrames[frameIndex][48] = 0;
	}

	// Classifies the finished shot; 0 means a legal shot.
	private static int computeStatus()
	{
		int ret = 0;
		int above = 0;
		if (cueAssigned < 0) ret = 1;
		else if (playerMode != 0 && playerMode != 1)
		{
			if (ballPositions[cueAssigned][17] != currentTeam) ret = 2;
		}
		else if (suitAssigned[0] >= 0 && ballPositions[cueAssigned][17] != currentTeam) ret = 2;
		else if (suitAssigned[0] < 0 && ballPositions[cueAssigned][17] == 255 && currentTeam != 255) ret = 2;
		if (playerMode != 0)
		{
			if (ret == 0 && poolEventCount == 0)
			{
				int cnt = 0;
				for (int ci = 0; ci < 16; ci++) if (ballPositions[ci][24] != 0) cnt++;
				if (cnt == 0) ret = 2;
			}
			// shotLimit == 1 clears the result so far, but events checked below can still set a
			// new one.
			if (shotLimit == 1) ret = 0;
		}
		for (int ei = 0; ei < poolEventCount; ei++)
		{
			// The ret < 4 guard stops this event from lowering a result already set to 4.
			if (ret < 4 && playerMode != 2 && suitAssigned[0] >= 0 && poolEvents[ei] < 2 && poolEvents[ei] != currentTeam)
			{
				ret = 3;
			}
			if (poolEvents[ei] == 254) ret = 4;
			if (poolEvents[ei] == 255) above = 1;
		}
		if (pendingAnim != 0)
		{
			// The first check after pendingAnim is set forgives one result of 2 or 3.
			if (idleCounter == 0 && (ret == 2 || ret == 3)) ret = 0;
			idleCounter++;
		}
		if (above != 0)
		{
			if (ret == 0 && (currentTeam == 255 || (playerMode == 2 && shotLimit == 0))) ret = 6;
			else ret = 5;
		}
		return ret;
	}

	// Applies the result of the finished shot to the scores, the turn and the game state.
	private static void updateTurn()
	{
		int mt;
		int ei;
		int scored;
		if (difficulty == 3)
		{
			scored = 0;
			for (ei = 0; ei < poolEventCount; ei++)
			{
				if ((suitAssigned[0] >= 0 && poolEvents[ei] == currentTeam) || (suitAssigned[0] < 0 && poolEvents[ei] < 254)) scored++;
			}
			if (scored != 0 && (playerMode == 0 || (playerMode != 0 && shotLimit == 0)))
			{
				playerScore++;
				stats[2 + blinkState]++;
				stats[6 + blinkState] += scored;
			}
			if (playerMode == 2 && highUnlocked < 255)
			{
				boolean blocked;
				do
				{
					// The scan repeats because balls are not ordered by number. It moves
					// highUnlocked past every number whose ball is off the table, and sets it to
					// 255 once it reaches 9.
					blocked = true;
					for (int ci = 1; ci < 16; ci++)
					{
						if (ballPositions[ci][17] == highUnlocked && ballPositions[ci][21] == 0)
						{
							highUnlocked++;
							blocked = false;
						}
					}
				} while (highUnlocked < 9 && !blocked);
				if (highUnlocked >= 9) highUnlocked = 255;
			}
			mt = 0;
			for (ei = 0; ei < poolEventCount; ei++)
			{
				if (mt < 5 && poolEvents[ei] == 254) mt = 4;
				if (poolEvents[ei] == 255) mt = 5;
			}
			if (playerMode == 2 || playerMode == 1)
			{
				if (jumpPending) jumpPending = false;
				if (mt == 5 && currentTeam == 255) mt = 6;
			}
			if (mt != 0)
			{
				bulletY = mt;
				pendingAnim = 0;
				idleCounter = 0;
				winTimer = 50;
				if (playerMode == 2 || playerMode == 1)
				{
					breakShot = false;
					shotLimit = 0;
				}
				if (mt == 4)
				{
					advanceWave();
					sizePickup = 0;
					state = 11;
					winTimer = 25;
				}
				else
				{
					if (playerMode == 2 && mt == 5) state = 13;
					else state = 15;
					winTimer = 50;
				}
			}
			else
			{
				state = 0;
			}
			return;
		}
		if (eventInterval == 1)
		{
			mt = computeStatus();
			if (mt == 6) mt = 0;
			if (mt != 0)
			{
				waveEndPending = 1;
				winTimer = 50;
				state = 22;
				return;
			}
			int aiBall = 0;
			for (ei = 1; ei < 16; ei++)
			{
				if (ballPositions[ei][21] != 0 && ballPositions[ei][17] != 254 && (suitAssigned[blinkState] < 0 || ballPositions[ei][17] == suitAssigned[blinkState] || ballPositions[ei][17] == 255))
				{
					aiBall++;
				}
			}
			if (aiBall == 0)
			{
				// Both tables start with the same values. levelData keeps the fewest shots
				// reached, while bgOffset stays fixed as the shot limit.
				if (pickupTimer < levelData[currentLevel]) levelData[currentLevel] = pickupTimer;
				pickupChecked = 30;
				waveEndPending = 2;
				state = 23;
			}
			else if (pickupTimer >= bgOffset[currentLevel] && !settings[1])
			{
				waveEndPending = 1;
				winTimer = 50;
				state = 22;
			}
			else
			{
				state = 0;
				pickupTimer = pickupTimer + 1;
			}
			return;
		}
		int skipMode = 0;
		// In mode 2, a break that does not first hit ball 1 ends directly in result 7.
		if (playerMode == 2 && breakShot && cueAssigned != 1) skipMode = 1;
		if (skipMode == 0)
		{
			scored = 0;
			for (ei = 0; ei < poolEventCount; ei++)
			{
				if (playerMode != 0 && playerMode != 1)
				{
					if (poolEvents[ei] < 254) scored++;
				}
				else if ((suitAssigned[0] >= 0 && poolEvents[ei] == currentTeam) || (suitAssigned[0] < 0 && poolEvents[ei] < 254)) scored++;
			}
			if (scored != 0)
			{
				if (playerMode == 0 || shotLimit == 0)
				{
					playerScore++;
					stats[2 + blinkState]++;
					stats[6 + blinkState] += scored;
				}
			}
			else if (breakShot)
			{
				int cnt = 0;
				for (int ci = 1; ci < 16; ci++) if (ballPositions[ci][24] != 0) cnt++;
				// A break that pots nothing and leaves fewer than four object balls with field 24
				// set also ends in result 7.
				if (cnt < 4) skipMode = 1;
			}
		}
		if (skipMode != 0)
		{
			mt = 7;
		}
		else
		{
			mt = computeStatus();
			if (playerMode == 0) breakShot = false;
		}
		if (playerMode == 2 && highUnlocked < 255)
		{
			boolean unlocked;
			do
			{
				unlocked = true;
				for (int ci = 1; ci < 16; ci++)
				{
					if (ballPositions[ci][17] == highUnlocked && ballPositions[ci][21] == 0)
					{
						highUnlocked++;
						unlocked = false;
					}
				}
			} while (highUnlocked < 9 && !unlocked);
			if (highUnlocked >= 9) highUnlocked = 255;
		}
		if (playerMode != 0 && mt != 4 && jumpPending) jumpPending = false;
		if (mt != 0)
		{
			// Every non-zero result adds one to stats[8 + player].
			stats[8 + blinkState]++;
			bulletY = mt;
			pendingAnim = 0;
			idleCounter = 0;
			winTimer = 50;
			if (mt == 6) state = 15;
			else if (mt == 7) state = 14;
			else state = 13;
			if (playerMode != 0)
			{
				breakShot = false;
				shotLimit = 0;
			}
		}
		else
		{
			state = 0;
			if ((playerMode != 0 && shotLimit == 1) || poolEventCount == 0)
			{
				if (pendingAnim == 0)
				{
					// The turn passes to the other player. The run just ended is saved in stats[10
					// + player] if it is that player's longest.
					if (playerScore > stats[10 + blinkState]) stats[10 + blinkState] = playerScore;
					playerScore = 0;
					blinkState = blinkState ^ 1;
				}
				pendingAnim = 0;
				idleCounter = 0;
			}
			else if ((playerMode == 0 && suitAssigned[0] < 0) || (playerMode == 1 && suitAssigned[0] < 0 && !breakShot))
			{
				int assign = 0;
				for (int ci = 0; ci < poolEventCount; ci++)
				{
					if (poolEvents[ci] == 0) assign |= 1;
					if (poolEvents[ci] == 1) assign |= 2;
				}
				if (assign == 1 || assign == 2)
				{
					suitAssigned[blinkState] = assign - 1;
					// Minus binds before XOR, so the other player gets the opposite group.
					suitAssigned[blinkState ^ 1] = (assign - 1 ^ 1);
				}
				else if (assign == 3)
				{
					if (difficulty == 0 && blinkState == 1)
					{
						int pick = rng.nextInt() >> 7 & 1;
						for (int ci = 0; ci < poolEventCount; ci++)
						{
							// The player's potted total is recounted so only balls of the randomly
							// picked group count.
							if (poolEvents[ci] < 2) stats[6 + blinkState]--;
							if (poolEvents[ci] == pick) stats[6 + blinkState]++;
						}
						suitAssigned[blinkState] = pick;
						suitAssigned[blinkState ^ 1] = (pick ^ 1);
						state = 0;
					}
					else
					{
						scoreTimer = 0;
						state = 27;
						sizePickup = 0;
					}
				}
			}
			if (playerMode == 2)
			{
				if (breakShot)
				{
					if (difficulty != 0 || blinkState != 1)
					{
						scoreTimer = 0;
						state = 29;
						sizePickup = 0;
					}
				}
				else if (shotLimit == 1)
				{
					if (difficulty == 0 && blinkState == 1)
					{
						currentTeam = highUnlocked;
						selectMove(ammoCount);
						if (bestShotBall < 0)
						{
							winTimer = 50;
							cueReturn = blinkState;
							blinkState = blinkState ^ 1;
							scoreTimer = 0;
							state = 31;
						}
					}
					else
					{
						scoreTimer = 0;
						state = 30;
						sizePickup = 0;
					}
				}
			}
			if (playerMode != 0)
			{
				breakShot = false;
				shotLimit = 0;
			}
		}
	}

}
