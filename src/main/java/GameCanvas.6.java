import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas running the table simulation and its views. All state is static, so only one table exists
 * at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static boolean running;
    public static int gameMode1;
    public static int gameMode2;
    public static int state;
    private static int aimHeading;
    // Last whole-unit x/y of each ball, used to delta-encode the replay
    private static int[] lastBallPos = new int[32];
    /**
     * Replay stream of shorts: a keyframe of whole-unit positions, then one packed record per
     * simulated frame. -32640 marks a ball off the table and -32639 ends the stream.
     */
    private static short[] replayData;
    private static int replayLength;
    public static boolean dirty;
    private static int cameraPitch;
    private static int cameraHeading;
    private static int camDist;
    private static int camera;
    private static int lastCamera;
    private static int cameraHold;
    private static int cameraX;
    private static int cameraY;
    private static boolean gentleShot;
    private static int firstContact;
    private static boolean freeCushion;
    private static int pottedCount;
    private static int[] pottedBalls;
    // Per ball: 0-2 position, 3-5 velocity, 6-8 step, 9-10 aim direction, 11-13 previous position,
    // 14-15 spin, 16 side spin, 17 ball id, 21 on table, 22 moving, 24 cushion hit
    private static int[][] balls;
    private static int playbackFrame;
    private static int frameIndex;
    /**
     * Ring of 24 frames. Slots 0-47 hold the rounded x/y/z of 16 balls (x is -32768 when the ball
     * is off the table), and slot 48 is 1 if a ball left play in that frame.
     */
    private static short[][] frameData;
    private static int ballsMoving;
    private static int[] tableModel;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static Image[] horizonImages;
    private static int[][] cameraPresets;
    private static int[] horizonTiles;

    /**
     * Advances the simulation. Positions and velocities are 16.16 fixed point, and velocity is per
     * frame, split over four substeps. Runs 21 frames on the first call (frameIndex < 0),
     * otherwise one, and returns as soon as all balls rest.
     */
    private static void stepPhysics() {
        // An empty replay gets the absolute keyframe first: x,y per ball (plus z for the cue ball)
        // and the camera. The end marker sits past replayLength so the next record overwrites it.
        if (replayLength == 0) {
            int pos = 0;
            for (int index = 0; index < 16; index++) {
                int[] ball = balls[index];
                lastBallPos[(index << 1) + 0] = ball[0] >> 16;
                lastBallPos[(index << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    replayData[pos + 0] = (short) (ball[0] >> 16);
                } else {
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
            replayLength = pos;
            replayData[replayLength + 0] = -32639;
        }
        int steps;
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
            frameData[frameIndex][48] = 0;
            // Four substeps per frame keep a fast ball from passing through a cushion or another
            // ball.
            for (int pass = 3; pass >= 0; pass--) {
                for (int index = 0; index < 16; index++) {
                    int[] ball = balls[index];
                    if (ball[21] != 0) {
                        // The step is a quarter of the velocity with its low 8 bits dropped, e.g.
                        // velocity 0x40123 gives (0x401*256)>>2 = 0x10040.
                        ball[6] = (ball[3] >> 8) * 256 >> 2;
                        ball[7] = (ball[4] >> 8) * 256 >> 2;
                        ball[8] = (ball[5] >> 8) * 256 >> 2;
                        // The previous position is kept so a rewind can recompute the step
                        // actually travelled.
                        ball[11] = ball[0];
                        ball[12] = ball[1];
                        ball[13] = ball[2];
                        if (ball[22] != 0) {
                            ball[0] += ball[6];
                            ball[1] += ball[7];
                            ball[2] += ball[8];
                            if (ball[2] < 0) {
                                ball[2] = 0;
                                ball[5] = 0;
                                // The step becomes the real distance moved after clamping to the
                                // bed.
                                ball[8] = ball[2] - ball[13];
                            }
                            // Near a pocket: switch to the matching pocket camera
                            if (ball[0] < -4194304 || ball[0] > 4194304) {
                                int pocketBase;
                                if (ball[0] > 0) {
                                    pocketBase = 12;
                                } else {
                                    pocketBase = 9;
                                }
                                // Pocket zones in whole units: corners beyond |x| 64 and |y| 164,
                                // middles beyond |x| 82 with |y| under 27. The camera is
                                // pocketBase + 0 for +y, +1 for a middle pocket and +2 for -y,
                                // held for 34 frames.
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
                                int pocketBase;
                                if (ball[0] > 5767168) {
                                    pocketBase = 12;
                                } else {
                                    pocketBase = 9;
                                }
                                // Potted below z 12 with |x| over 88 and |y| over 188 (corner), or
                                // with |x| over 94 and |y| under 9 (middle).
                                if (ball[1] < -12320768) {
                                    frameData[frameIndex][48] = 1;
                                    // pottedBalls records the ball id from slot 17, not the array
                                    // index.
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 2;
                                    cameraHold = 34;
                                    gentleShot = false;
                                } else if (ball[1] > 12320768) {
                                    frameData[frameIndex][48] = 1;
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 0;
                                    cameraHold = 34;
                                    gentleShot = false;
                                } else if ((ball[0] < -6160384 || ball[0] > 6160384) && ball[1] > -589824 && ball[1] < 589824) {
                                    frameData[frameIndex][48] = 1;
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;
                                    ball[21] = 0;
                                    camera = pocketBase + 1;
                                    cameraHold = 34;
                                    gentleShot = false;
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
                                    // back counts 1/2048ths of the step to undo until the ball is
                                    // back inside the cushion line at 94 units. The division gives
                                    // a first guess and the loop tops it up. back << 5 scales it
                                    // to 1/65536, capped at one whole step.
                                    for (back = (ball[0] - -6160384 << 11) / ball[6]; ball[0] - (ball[6] * back >> 11) < -6160384; back++) {}
                                    int rewind;
                                    if ((rewind = back << 5) > 65536) {
                                        rewind = 65536;
                                    }
                                    // The largest rewind is the earliest contact in the substep,
                                    // so it wins.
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
                                // Long cushions sit at y = ±194 units.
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
                            for (int other = index + 1; other < 16; other++) {
                                int dy;
                                // Balls touch when their centres are under 768/64 = 12 units apart
                                // (768² = 589824). Shifting by 10 keeps the squares inside int. At
                                // least one ball of the pair must be moving.
                                if (ball[22] + balls[other][22] != 0 && balls[other][21] != 0
                                        && (dy = ball[1] - balls[other][1] >> 10) < 768 && dy > -768) {
                                    // The cue ball can leave the bed, so its test includes z.
                                    // Other pairs are compared in x and y only.
                                    if (index == 0) {
                                        int dx = ball[0] - balls[other][0] >> 10;
                                        int dz = ball[2] - balls[other][2] >> 10;
                                        int distSq = dx * dx + dy * dy + dz * dz;
                                        if (distSq < 589824) {
                                            // firstContact keeps the index of the first ball the
                                            // cue ball reaches in this shot.
                                            if (index == 0 && firstContact < 0) {
                                                firstContact = other;
                                            }
                                            // Binary search for the moment of contact
                                            int low = 0;
                                            int last = 0;
                                            int high = 2048;
                                            int mid = 2048;
                                            // mid is how far back, in 1/2048ths of the step, both
                                            // balls are moved. At low they still overlap and at
                                            // high they are apart. The loop ends when mid stops
                                            // changing, leaving high just outside contact.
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
                                            // high << 5 puts a ball rewind on the same 1/65536
                                            // scale as the cushion rewinds.
                                            if ((rewind = high << 5) > maxRewind) {
                                                maxRewind = rewind;
                                                first = index;
                                                type = 4;
                                                second = other;
                                            }
                                        }
                                    } else {
                                        int dx = ball[0] - balls[other][0] >> 10;
                                        int distSq = dx * dx + dy * dy;
                                        if (distSq < 589824) {
                                            if (index == 0 && firstContact < 0) {
                                                firstContact = balls[other][17];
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
                        // Every ball on the table moves back by the same fraction, so all
                        // positions match the moment of contact. Each step is reset to what was
                        // really travelled, so the next search works on the shortened step.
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
                        hitBall = first;
                        hitType = type;
                        hitOther = second;
                        // The search runs again after the rewind. Only the last contact found is
                        // resolved in this substep.
                        repeat = 1;
                    }
                } while (repeat == 1);
                if (hitType != -1) {
                    int struck = hitBall;
                    int target = hitOther;
                    // A ball leaving the table over a cushion is lost
                    if (hitType >= 0 && hitType < 4 && balls[struck][2] > 786432) {
                        frameData[frameIndex][48] = 1;
                        pottedBalls[pottedCount] = balls[struck][17];
                        pottedCount++;
                        balls[struck][21] = 0;
                        gentleShot = false;
                        hitType = -1;
                    }
                    switch (hitType) {
                        case 0:
                            // A cushion sets ball[24] only if freeCushion is set or the cue ball
                            // has already reached a ball.
                            if (freeCushion || !freeCushion && firstContact >= 0) {
                                balls[struck][24] = 1;
                            }
                            // The normal component reverses, then both components keep 54/64 of
                            // their speed, e.g. 65536 becomes 55296.
                            balls[struck][3] = -balls[struck][3];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 1:
                            if (freeCushion || !freeCushion && firstContact >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][3] = -balls[struck][3];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 2:
                            if (freeCushion || !freeCushion && firstContact >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][4] = -balls[struck][4];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 3:
                            if (freeCushion || !freeCushion && firstContact >= 0) {
                                balls[struck][24] = 1;
                            }
                            balls[struck][4] = -balls[struck][4];
                            balls[struck][3] = balls[struck][3] * 54 >> 6;
                            balls[struck][4] = balls[struck][4] * 54 >> 6;
                            break;
                        case 4:
                            {
                                // At contact the centres are about 12 units (786432) apart, so
                                // dividing by 12 gives a normal near 65536, one unit in 16.16.
                                int nx = (balls[struck][0] - balls[target][0]) / 12;
                                int ny = (balls[struck][1] - balls[target][1]) / 12;
                                int nz = (balls[struck][2] - balls[target][2]) / 12;
                                int rvx = balls[struck][3] - balls[target][3];
                                int rvy = balls[struck][4] - balls[target][4];
                                int rvz = balls[struck][5] - balls[target][5];
                                // This is the relative speed squared in whole units per frame. The
                                // limit of 128 is a speed of about 11.3 units per frame.
                                if (gentleShot && ((rvx >> 8) * (rvx >> 8) + (rvy >> 8) * (rvy >> 8)
                                        + (rvz >> 8) * (rvz >> 8) >> 16) >= 128) {
                                    gentleShot = false;
                                }
                                // Operands are shifted down by 4 before multiplying and by 8
                                // after, giving the 16.16 dot product without int overflow.
                                int impulse = (nx >> 4) * (rvx >> 4) + (ny >> 4) * (rvy >> 4) + (nz >> 4) * (rvz >> 4)
                                        >> 8;
                                // With equal masses, the normal part of the relative velocity
                                // moves from the struck ball to the target. z velocity is left as
                                // it is.
                                balls[target][3] += (nx >> 4) * (impulse >> 4) >> 8;
                                balls[target][4] += (ny >> 4) * (impulse >> 4) >> 8;
                                balls[struck][3] -= (nx >> 4) * (impulse >> 4) >> 8;
                                balls[struck][4] -= (ny >> 4) * (impulse >> 4) >> 8;
                                balls[struck][22] = 1;
                                balls[target][22] = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    // Apply the cue ball's spin once it touches something
                    if (struck == 0 && (balls[struck][14] != 0 || balls[struck][15] != 0)) {
                        // Spin turns into velocity relative to the aim direction (9,10): slot 14
                        // acts along it and slot 15 across it. Both are then cleared so the spin
                        // applies once.
                        balls[struck][3] += balls[struck][9] * balls[struck][14] + balls[struck][10] * balls[struck][15] >> 6;
                        balls[struck][4] += balls[struck][10] * balls[struck][14] - balls[struck][9] * balls[struck][15] >> 6;
                        balls[struck][14] = 0;
                        balls[struck][15] = 0;
                    }
                }
            }
            int record = 1;
            // Recording stops once replayLength + 17 reaches 2800, but the simulation goes on. A
            // frame's record takes 18 shorts: 16 balls, the cue ball's z and the camera.
            if (replayLength + 15 + 2 >= 2800) {
                record = 0;
            }
            ballsMoving = 0;
            for (int index = 0; index < 16; index++) {
                int[] ball = balls[index];
                if (record != 0) {
                    if (ball[21] != 0) {
                        int dx = (ball[0] >> 16) - lastBallPos[(index << 1) + 0];
                        int dy = (ball[1] >> 16) - lastBallPos[(index << 1) + 1];
                        // One short per ball holds the whole-unit delta, dy in the high byte and
                        // dx in the low byte. Each delta must stay within -128..127 or it wraps.
                        replayData[replayLength + 0] = (short) ((dy & 0xff) << 8 | (dx & 0xff) << 0);
                    } else {
                        replayData[replayLength + 0] = -32640;
                    }
                    replayLength++;
                    if (index == 0) {
                        replayData[replayLength + 0] = (short) (ball[2] >> 16);
                        replayLength++;
                    }
                }
                lastBallPos[(index << 1) + 0] = ball[0] >> 16;
                lastBallPos[(index << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    // Adding 32768 rounds to the nearest whole unit, e.g. 0x18000 gives 2.
                    frameData[frameIndex][index * 3 + 0] = (short) (ball[0] + 32768 >> 16);
                    frameData[frameIndex][index * 3 + 1] = (short) (ball[1] + 32768 >> 16);
                    frameData[frameIndex][index * 3 + 2] = (short) (ball[2] + 32768 >> 16);
                    if (ball[22] != 0) {
                        if (index == 0) {
                            // Side spin bends the cue ball: the velocity is turned and shrunk by
                            // ball[16]/4096 of itself. The spin then decays by 125/128 per frame.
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
                            // Gravity of 294912 (4.5 units per frame²) applies only while the ball
                            // is off the bed.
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
                        // A ball on the bed that is slower than one unit per frame on both axes
                        // stops.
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
                replayData[replayLength + 0] = (short) camera;
                replayLength++;
                replayData[replayLength + 0] = -32639;
            }
            // Leftover spin fades toward zero by 2 per frame.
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
            // Once all balls are still, the remaining first-call frames are skipped.
            if (ballsMoving == 0) {
                return;
            }
        }
    }

    /**
     * Chooses the camera each frame. Preset values are loaded only when the camera changes.
     */
    private static void updateCamera() {
        // This holds only for state 12. While balls roll and a pocket camera's hold has run out,
        // camera 7 or 8 is picked from the sign of the cue ball's recorded y and held for 10
        // frames.
        if ((state == 12 || state == 32 || state == 33) && state == 12) {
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
        if (camera != lastCamera) {
            // Preset layout is pitch, heading, x, y, distance. The heading is kept in 0..511.
            cameraPitch = cameraPresets[camera][0];
            cameraHeading = cameraPresets[camera][1];
            cameraX = cameraPresets[camera][2];
            cameraY = cameraPresets[camera][3];
            camDist = cameraPresets[camera][4];
            cameraHeading &= 0x1ff;
            dirty = true;
            lastCamera = camera;
        }
        // Aiming cameras follow the cue ball
        if (camera >= 1 && camera <= 4) {
            cameraX = balls[0][0] >> 16;
            cameraY = balls[0][1] >> 16;
            cameraHeading = aimHeading;
        }
    }

    /**
     * Renders the table. Any camera but 0 in state 3 draws straight to the screen every frame.
     * Otherwise the view is rebuilt in the back buffer only when dirty, then copied.
     */
    private static void drawView(Graphics graphics) {
        if (camera != 0 && state == 3) {
            if (cameraPitch < -80) {
                // Scrolling horizon tiles above the table
                int scrollX = 576 * (256 - (cameraHeading - 24 & 0xff)) / 256;
                // e.g. pitch -100 masks to 156, giving horizonY 171. The fill colour then covers
                // the rows from there down to 220.
                int horizonY = 440 * (256 - (cameraPitch & 0xff)) / 256;
                // The horizon is 12 tiles of 48 px (576 px) that wrap with the heading, and five
                // tiles cover the 176 px width. For example, heading 152 gives scrollX 288, tile
                // 6, offset 0.
                int tile = scrollX / 48;
                int tileOffset = scrollX % 48;
                for (int column = 0; column < 5; column++) {
                    tile %= 12;
                    // Anchor 20 is TOP | LEFT.
                    graphics.drawImage(horizonImages[horizonTiles[tile]], -tileOffset + column * 48, -(220 - horizonY), 20);
                    tile++;
                }
                if (horizonY < 220) {
                    graphics.setColor(12294519);
                    graphics.fillRect(0, horizonY, 176, 220 - horizonY);
                }
            } else {
                graphics.setColor(12294519);
                graphics.fillRect(0, 0, 176, 220);
            }
            drawModel(graphics, tableModel, cameraPitch, cameraHeading, cameraX, cameraY, 0);
            graphics.setColor(16777215);
            drawTableLine(graphics, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
            // Setting dirty makes the back buffer rebuild once this direct view ends.
            dirty = true;
            return;
        }
        if (dirty) {
            dirty = false;
            if (cameraPitch < -80) {
                int scrollX = 576 * (256 - (cameraHeading - 24 & 0xff)) / 256;
                int horizonY = 440 * (256 - (cameraPitch & 0xff)) / 256;
                int tile = scrollX / 48;
                int tileOffset = scrollX % 48;
                for (int column = 0; column < 5; column++) {
                    tile %= 12;
                    backBuffer2.drawImage(horizonImages[horizonTiles[tile]], -tileOffset + column * 48, -(220 - horizonY), 20);
                    tile++;
                }
                if (horizonY < 220) {
                    backBuffer2.setColor(12294519);
                    backBuffer2.fillRect(0, horizonY, 176, 220 - horizonY);
                }
            } else {
                backBuffer2.setColor(12294519);
                backBuffer2.fillRect(0, 0, 176, 220);
            }
            Graphics target = backBuffer2;
            drawModel(target, tableModel, cameraPitch, cameraHeading, cameraX, cameraY, 0);
            target.setColor(16777215);
            drawTableLine(target, 6684672, -6488064, -6684672, -6488064, 16777215, true, false);
        }
        // The back buffer is copied every frame, even when it was not rebuilt.
        graphics.drawImage(backBuffer, 0, 0, 20);
    }
}
