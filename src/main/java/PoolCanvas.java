import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas for a 176x220 display, which projects the table into that view with the
 * centre at (88, 110). The projection divides x and y by depth and scales by 176.
 */
public final class PoolCanvas extends Canvas implements Runnable
{
    public static final int STATE_AIMING = 0x21;
    public static int state;
    public static int gameMode;
    private static int[] envelope = new int[6];
    private static int menuCount;
    public static int animFrame;
    public static int layout;
    public static int colorIndex;
    public static Thread gameThread;
    public static int flags;
    private static short[] aiBuffer;
    private static short[][] frameData;
    private static Image frameImage;
    private static byte[] clipTable;
    private static int[] bucketHeads;
    private static int[][] ballPositions;
    private static byte[][] ballRects;
    private static int[][] blockRectsB;
    private static int camX;
    private static int camY;
    private static int angleX;
    private static int angleY;
    private static int cameraDepth;
    private static int aiStepA;
    private static int dirtyFlags;
    private static int[] pathPoints;
    private static int pathLength;
    private static int frameIndex;
    private static int bestIndex;
    private static int bestShotPocket;
    private static int bestShotX;
    private static int bestShotY;
    private static int[] palette = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273, 3386077, 16711680, 6684842, 16742144, 43554, 5570577};
    private static int[] levelColors = {41088, 3174560, 9466016, 12582912};
    private static int pendingAction;
    /**
     * Indexed with & 0x1ff, so a full turn is 512 steps. Adding 128 (a quarter turn) reads the
     * cosine.
     */
    private static int[] sinTable;
    /**
     * Shared scratch for the two projected end points as (x, y, depth) at 0..2 and 3..5. Because
     * it is static, drawProjectedSegment is not reentrant.
     */
    private static int[] clipScratch = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Projects a world-space segment to the screen, clipping it against the near plane,
    // and optionally marks its end point with a circle.
    private static void drawProjectedSegment(Graphics graphics, int worldX1, int worldY1, int worldX2, int worldY2, int color, boolean drawLine, boolean drawDot)
    {
        int x = 0;
        int y = camX;
        int z = camY;
        int yaw = sinTable[angleX & 0x1ff] >> 8;
        int pitch = sinTable[angleX + 128 & 0x1ff] >> 8;
        int roll = sinTable[angleY & 0x1ff] >> 2;
        int azimuth = sinTable[angleY + 128 & 0x1ff] >> 2;
        // World coordinates are 16.16 fixed point, and adding 32768 before the shift rounds to the
        // nearest whole unit.
        int x1 = (worldX1 + 32768 >> 16) - y;
        int z1 = (worldY1 + 32768 >> 16) - z;
        int x1_2 = x1 * roll - z1 * azimuth >> 8;
        clipScratch[2] = x1_2 * yaw + cameraDepth >> 7;
        clipScratch[0] = x1 * azimuth + z1 * roll >> 7;
        clipScratch[1] = x1_2 * pitch >> 7;
        // Bit 1 marks the first end point as on or behind the near plane at depth 4096, and bit 2
        // marks the second.
        if(clipScratch[2] <= 4096)
            x = 1;
        int x2 = (worldX2 + 32768 >> 16) - y;
        int z2 = (worldY2 + 32768 >> 16) - z;
        int x2_2 = x2 * roll - z2 * azimuth >> 8;
        clipScratch[5] = x2_2 * yaw + cameraDepth >> 7;
        clipScratch[3] = x2 * azimuth + z2 * roll >> 7;
        clipScratch[4] = x2_2 * pitch >> 7;
        if(clipScratch[5] <= 4096)
            x |= 2;
        int x3 = 0;
        int z3 = 0;
        int x4 = 0;
        int z4 = 0;
        switch(x)
        {
        case 1: // '\001'
            // The first end point is moved along the segment to depth 4096, so this divides by
            // 4096 instead of its own depth. That keeps the divisor positive.
            x3 = (clipScratch[0] + ((4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3])) / (clipScratch[2] - clipScratch[5])) * 176 / 4096 + 88;
            z3 = (clipScratch[1] + ((4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4])) / (clipScratch[2] - clipScratch[5])) * 176 / 4096 + 110;
            x4 = clipScratch[3] * 176 / clipScratch[5] + 88;
            z4 = clipScratch[4] * 176 / clipScratch[5] + 110;
            if(drawLine)
                graphics.drawLine(x3, z3, x4, z4);
            break;

        case 2: // '\002'
            x3 = clipScratch[0] * 176 / clipScratch[2] + 88;
            z3 = clipScratch[1] * 176 / clipScratch[2] + 110;
            x4 = (clipScratch[3] + ((4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0])) / (clipScratch[5] - clipScratch[2])) * 176 / 4096 + 88;
            z4 = (clipScratch[4] + ((4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1])) / (clipScratch[5] - clipScratch[2])) * 176 / 4096 + 110;
            if(drawLine)
                graphics.drawLine(x3, z3, x4, z4);
            break;

        // Both ends are behind the near plane, so nothing is drawn and x4/z4 stay 0.
        case 3: // '\003'
            break;

        default:
            x3 = clipScratch[0] * 176 / clipScratch[2] + 88;
            z3 = clipScratch[1] * 176 / clipScratch[2] + 110;
            x4 = clipScratch[3] * 176 / clipScratch[5] + 88;
            z4 = clipScratch[4] * 176 / clipScratch[5] + 110;
            if(drawLine)
                graphics.drawLine(x3, z3, x4, z4);
            break;
        }
        // The dot needs the second end point in front of the near plane (x is 0 or 1). Its depth
        // is then above 4096, so the divisor is at least 32. For example, depth 8192 gives 2112 /
        // 64 = 33 pixels.
        if(drawDot && x < 2)
        {
            int ize = 2112 / (clipScratch[5] >> 7);
            graphics.setColor(levelColors[colorIndex]);
            graphics.fillArc(x4 - (ize >> 1), z4 - (ize >> 1), ize, ize, 0, 360);
            // Puts back the caller's colour after the filled disc, so later lines keep it.
            graphics.setColor(color);
            graphics.drawArc(x4 - (ize >> 1), z4 - (ize >> 1), ize, ize, 0, 360);
        }
    }

    /**
     * Projects the 16 balls of the current frame, then bins them by depth into linked lists headed
     * by bucketHeads. It draws the aim path, then draws the balls far to near. bucketHeads must
     * hold -1 on entry, and the draw loop restores it.
     */
    private static void renderScene(Graphics g)
    {
        if(frameData[frameIndex][48] != 0)
        {
            frameData[frameIndex][48] = 0;
        }
        int originX = camX;
        int originY = camY;
        int yaw = sinTable[angleX & 0x1ff] >> 8;
        int pitch = sinTable[angleX + 128 & 0x1ff] >> 8;
        int roll = sinTable[angleY & 0x1ff] >> 2;
        int azimuth = sinTable[angleY + 128 & 0x1ff] >> 2;
        int farBucket = 0;
        int nearBucket = 64;
        for(int ball = 0; ball < 16; ball++)
        {
            // An x of 0x8000 as an unsigned short marks a ball that is not on the table.
            if((frameData[frameIndex][ball * 3 + 0] & 0xffff) != 32768)
            {
                int dx = frameData[frameIndex][ball * 3 + 0] - originX;
                int dy = frameData[frameIndex][ball * 3 + 1] - originY;
                int rotated = dx * roll - dy * azimuth >> 8;
                int depth = rotated * yaw + cameraDepth;
                // Balls at or nearer than this depth are skipped, which keeps depth >> 14 at 32 or
                // more.
                if(depth > 524288)
                {
                    int viewX = dx * azimuth + dy * roll;
                    int viewY = rotated * pitch;
                    // For example, depth 1048576 gives 2112 / 64 = 33, which is clamped to 32. The
                    // size also picks the sprite row as 32 - size.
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
                        int height = frameData[frameIndex][ball * 3 + 2] << 6;
                        int raisedY = viewY + height * yaw;
                        int raisedDepth = depth - height * pitch;
                        // The drawn position uses the raised point, while left/top stay at table
                        // level, so the shadow below stays on the table.
                        ballPositions[ball][18] = viewX * 176 / raisedDepth + 88 - (size >> 1);
                        int offset = (-sinTable[angleX & 0x1ff] * size >> 17) + (size >> 1);
                        ballPositions[ball][19] = raisedY * 176 / raisedDepth + 110 - offset;
                        left = viewX * 176 / depth + 88 - (size >> 1);
                        top = viewY * 176 / depth + 110 - offset;
                    } else
                    {
                        left = viewX * 176 / depth + 88 - (size >> 1);
                        int offset = (-sinTable[angleX & 0x1ff] * size >> 17) + (size >> 1);
                        top = viewY * 176 / depth + 110 - offset;
                        ballPositions[ball][18] = left;
                        ballPositions[ball][19] = top;
                    }
                    ballPositions[ball][20] = size;
                    ballPositions[ball][23] = depth;
                    // shadow sprite
                    if(size > 8 && aiStepA != 0)
                    {
                        // Each clipTable entry is 4 bytes per size step: clip width, clip height,
                        // and the image offset inside frameImage.
                        int entry = 32 - size << 2;
                        int shadowY = top + (size - (clipTable[entry + 1] & 0xff) + 2);
                        g.setClip(left, shadowY, clipTable[entry + 0] & 0xff, clipTable[entry + 1] & 0xff);
                        // Anchor 20 is TOP | LEFT.
                        g.drawImage(frameImage, left - (clipTable[entry + 2] & 0xff), shadowY - (clipTable[entry + 3] & 0xff), 20);
                    }
                    int bucket;
                    if(aiStepA == 0)
                    {
                        ballPositions[ball][20]++;
                        bucket = ball;
                    } else
                    {
                        // This depth is above 524288, so the bucket is at least 1.
                        bucket = depth >> 19;
                    }
                    // insert into the bucket's list, kept sorted by depth (far first)
                    int prev = -1;
                    // Index 26 is the next link. A ball with equal depth goes in front of the
                    // existing ones.
                    for(int node = bucketHeads[bucket]; node >= 0 && ballPositions[node][23] > depth; node = ballPositions[node][26])
                    {
                        prev = node;
                    }
                    if(prev < 0)
                    {
                        ballPositions[ball][26] = bucketHeads[bucket];
                        bucketHeads[bucket] = ball;
                    } else
                    {
                        ballPositions[ball][26] = ballPositions[prev][26];
                        ballPositions[prev][26] = ball;
                    }
                    if(bucket > farBucket)
                        farBucket = bucket;
                    if(bucket < nearBucket)
                        nearBucket = bucket;
                }
            }
        }
        // The path is drawn for one frame only, because the bit is cleared right after.
        if((dirtyFlags & 2) != 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            // pathPoints holds x,y pairs, so pathLength points make pathLength - 1 segments.
            for(int i = 0; i < pathLength - 1; i++)
            {
                drawProjectedSegment(g, pathPoints[i * 2 + 0], pathPoints[i * 2 + 1], pathPoints[i * 2 + 2], pathPoints[i * 2 + 3], 16777215, true, false);
            }
            dirtyFlags &= ~2;
        }
        if(state == STATE_AIMING && bestShotPocket >= 0)
        {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            for(int i = 0; i < pathLength - 1; i++)
            {
                drawProjectedSegment(g, pathPoints[i * 2 + 0], pathPoints[i * 2 + 1], pathPoints[i * 2 + 2], pathPoints[i * 2 + 3], 16777215, false, true);
            }
            g.setColor(16711680);
            // A red line and dot run from the chosen ball to the best shot target.
            drawProjectedSegment(g, ballPositions[bestIndex][0], ballPositions[bestIndex][1], bestShotX, bestShotY, 16711680, true, true);
        }
        // draw the balls from far to near
        for(int bucket = farBucket; bucket >= nearBucket; bucket--)
        {
            if(bucketHeads[bucket] >= 0)
            {
                int node = bucketHeads[bucket];
                // Emptying the head here leaves every used bucket at -1 for the next frame.
                bucketHeads[bucket] = -1;
                do
                {
                    int left = ballPositions[node][18];
                    int top = ballPositions[node][19];
                    int size = ballPositions[node][20];
                    int color = ballPositions[node][25];
                    int sprite = 32 - size;
                    // Colours above 8 first get the palette[0] base, and the band is added
                    // afterwards.
                    if(color > 8)
                    {
                        g.setColor(palette[0]);
                    } else
                    {
                        g.setColor(palette[color]);
                    }
                    // Resets the clip, because the shadow drawing narrowed it.
                    g.setClip(0, 0, 176, 220);
                    // Each sprite row is a list of x, y, w, h quadruples ended by a negative
                    // value.
                    for(int r = 0; ballRects[sprite][r] >= 0; r += 4)
                    {
                        g.fillRect(ballRects[sprite][r + 0] + left, ballRects[sprite][r + 1] + top, ballRects[sprite][r + 2],
                                ballRects[sprite][r + 3]);
                    }
                    // striped balls get their colored band on top of the white base
                    if(color > 8)
                    {
                        g.setColor(palette[color]);
                        for(int r = 0; blockRectsB[sprite][r] >= 0; r += 4)
                        {
                            g.fillRect(blockRectsB[sprite][r + 0] + left, blockRectsB[sprite][r + 1] + top, blockRectsB[sprite][r + 2],
                                    blockRectsB[sprite][r + 3]);
                        }
                    }
                } while((node = ballPositions[node][26]) >= 0);
            }
        }
    }

    /**
     * angle is used as a sinTable index without masking, so it must already be in 0..511.
     */
    private static void drawHorizon(Graphics g, int angle)
    {
        g.setClip(0, 0, 176, 220);
        if(aiStepA == 0)
        {
            int size = ballPositions[0][20];
            int centerX = ballPositions[0][18] + (size >> 1);
            int centerY = ballPositions[0][19] + (size >> 1);
            // Starts at the cue ball's edge and extends 110 pixels in the direction of angle. The
            // three offset copies thicken the line.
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
        // Draws fixed bands below screen centre that widen towards the bottom edge.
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
     * Fills envelope with item codes and sets menuCount. The longest list has 5 entries, which
     * fits the 6 slots.
     */
    private static void buildMenu()
    {
        animFrame = 0;
        if(pendingAction != 0)
        {
            if(gameMode == 0)
            {
                envelope[0] = 0;
            } else
            {
                envelope[0] = 7;
            }
            if(layout == 1)
            {
                int menuIndex = 1;
                if(pendingAction == 1)
                {
                    envelope[1] = 6;
                    menuIndex++;
                }
                envelope[menuIndex] = 4;
                menuCount = menuIndex + 1;
            } else
            {
                envelope[1] = 4;
                envelope[2] = 1;
                menuCount = 3;
            }
        } else
        {
            envelope[0] = 0;
            if(layout == 1)
            {
                envelope[1] = 2;
                envelope[2] = 3;
                int menuIndex = 3;
                // Item 4 is left out when aiBuffer[0] holds 32897 as an unsigned short.
                if((aiBuffer[0] & 0xffff) != 32897)
                {
                    envelope[3] = 4;
                    menuIndex++;
                }
                envelope[menuIndex] = 5;
                menuCount = menuIndex + 1;
            } else
            {
                envelope[1] = 1;
                int menuIndex = 2;
                if((aiBuffer[0] & 0xffff) != 32897)
                {
                    envelope[2] = 4;
                    menuIndex++;
                }
                if(gameMode == 1)
                {
                    envelope[menuIndex] = 2;
                    menuIndex++;
                }
                envelope[menuIndex] = 5;
                menuCount = menuIndex + 1;
            }
        }
    }
}
