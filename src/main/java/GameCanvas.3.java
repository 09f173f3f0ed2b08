import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    /**
     * Needs 512 entries. Lookups are masked with 0x1FF, so a turn is 512 steps and the cosine is
     * read a quarter turn on, at +128.
     */
    private static int[] sinTable;
    private static int clipIndex;
    private static int cameraDepth;
    /**
     * Holds x and y per vertex in steps of 3. The third slot is never written here.
     */
    private static int[] screenCoords;
    /**
     * Holds camera-space x, y, z per vertex, 7 bits coarser than b, c and d. The clip formulas
     * need both ends of an edge, so visible points are stored too.
     */
    private static int[] pieceCoords;
    /**
     * This holds the camera-space x, y, z of up to four face corners. It is static, so drawModel
     * calls must not overlap.
     */
    private static int[] clipScratch = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Draws one model into graphics. model[0] points at the point count and face count, model[1]
     * at the x, y, z triples, model[2] at the face records and model[3] at the first face colour.
     * The faces after the first take colours at model[3] + 1, + 2 and so on, in record order. A
     * face corner is an offset into the triple arrays, that is, the vertex number times 3.
     * screenCoords and pieceCoords must hold at least 3 * numPoints entries.
     */
    private static void drawModel(Graphics graphics, int[] model, int angle1, int angle2, int offsetX, int offsetY, int offsetZ) {
        int[] screen = screenCoords;
        int[] piece = pieceCoords;

        // The mask maps any angle, negative ones included, into 0..511.
        int sx = sinTable[(angle1) & 0x1FF]>>(8);
        int cx = sinTable[(angle1+128) & 0x1FF]>>(8);
        int sy = sinTable[(angle2) & 0x1FF]>>(2);
        int cy = sinTable[(angle2+128) & 0x1FF]>>(2);

        int vertexBase = model[0];
        int numPoints = model[vertexBase + (0)];
        int numTriangles = model[vertexBase + (1)];
        clipIndex = -1;

        // rotate and project the vertices; points in front of the near plane are marked with MIN_VALUE
        int srcPtr = model[1];
        int i = numPoints;
        int j = (0);
        while (i > 0) {
            int x = model[srcPtr + (0)] - offsetX;
            int y = model[srcPtr + (1)] - offsetY;
            int a = (x * sy - y * cy)>>(8);
            int b = (x * cy + y * sy);
            int z = model[srcPtr + (2)] << (6);
            int c = (a * cx + z * sx);
            int d = (a * sx - z * cx + cameraDepth);
            piece[j + (0)] = b>>(7);
            piece[j + (1)] = c>>(7);
            piece[j + (2)] = d>>(7);
            // The near plane is d = 1 << 19, which becomes 4096 after the >> 7 below. A hidden
            // point always ends with a piece z below 4096 and a visible one with a z of at least
            // 4096. Every clip divisor below is therefore nonzero and negative.
            if (d < (1 << (12 + 7))) {
                // Only the x slot is written for a point behind the near plane, so its y slot
                // keeps a value from an earlier call. Every later test looks at the x slot alone
                // to spot the mark. A marked point's screen y must never be used; the clip cases
                // replace it with an edge intersection.
                screen[j + (0)] = (0x80000000);
            } else {
                // The screen is 176 by 220 with its centre at 88, 110. For example, b = d / 2
                // gives x 88 + 88 = 176, the right edge.
                screen[j + (0)] = b * 176 / d + 88;
                screen[j + (1)] = c * 176 / d + 110;
            }
            
            i--; j += (3); srcPtr += (3);
        }
        // colour is an index into model, not a colour value.
        int p = model[2]; int colour = model[3];

        // the first face is always a quad and is drawn without back-face culling
        int r = model[p + (1)];
        int v1 = model[p + (2)];
        int v2 = model[p + (3)];
        int v3 = model[p + (4)];
        p += (5);
        int B = screen[r + (0)]; int J = screen[r + (1)];
        int K = screen[v1 + (0)]; int Z = screen[v1 + (1)];
        int a5 = screen[v2 + (0)]; int b5 = screen[v2 + (1)];
        int c5 = screen[v3 + (0)]; int d5 = screen[v3 + (1)];
        // With all four corners visible the quad is drawn unless every corner lies beyond one
        // screen edge.
        if (B != (0x80000000) && K != (0x80000000) && a5 != (0x80000000) && c5 != (0x80000000)) {
            if (B >= 0 || K >= 0 || a5 >= 0 || c5 >= 0) if (J >= 0 || Z >= 0 || b5 >= 0 || d5 >= 0) if (B <= 176 || K <= 176 || a5 <= 176 || c5 <= 176) if (J <= 220 || Z <= 220 || b5 <= 220 || d5 <= 220) {
                fillQuadCached(graphics, B, J, K, Z, a5, b5, c5, d5, model[colour]);
            }
        } else {
            int v6 = 0;
            if (B == (0x80000000)) v6 = 1;
            if (K == (0x80000000)) v6 |= 2;
            if (a5 == (0x80000000)) v6 |= 4;
            if (c5 == (0x80000000)) v6 |= 8;
            // With all four corners hidden nothing is drawn.
            if (v6 != 0xF) {
                clipScratch[0] = piece[r + (0)];
                clipScratch[1] = piece[r + (1)];
                clipScratch[2] = piece[r + (2)];
                clipScratch[3] = piece[v1 + (0)];
                clipScratch[4] = piece[v1 + (1)];
                clipScratch[5] = piece[v1 + (2)];
                clipScratch[6] = piece[v2 + (0)];
                clipScratch[7] = piece[v2 + (1)];
                clipScratch[8] = piece[v2 + (2)];
                clipScratch[9] = piece[v3 + (0)];
                clipScratch[10] = piece[v3 + (1)];
                clipScratch[11] = piece[v3 + (2)];
                // clip the edges against the near plane and draw what is left
                switch (v6) {
                    case 1 : {
                        // f5 is the hidden end's z minus the visible end's z.
                        int f5 = clipScratch[2] - clipScratch[5];
                        // This is the point where edge 0 to 1 crosses z = 4096, projected at that
                        // depth. For example, with corner 0 at x 0, z 2048 and corner 1 at x 4096,
                        // z 6144, f5 is -4096. The crossing is then 0 + 2048 * -4096 / -4096 =
                        // 2048, and 2048 * 176 >> 12 + 88 gives screen x 176.
                        int h5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[2] - clipScratch[11];
                        int n5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / l5) * 176 >> 12) + 110;
                        // With corner 0 hidden, h5 lies on edge 0 to 1 and n5 on edge 0 to 3. The
                        // pentagon n5, h5, 1, 2, 3 is split into this triangle and the quad below.
                        fillTriangle(graphics, a5, b5, c5, d5, n5, p5, model[colour]);
                        fillQuadCached(graphics, n5, p5, h5, j5, K, Z, a5, b5, model[colour]);
                        break;
                    }
                    // With corner 1 hidden, h5 lies on edge 1 to 0 and n5 on edge 1 to 2.
                    case 2 : {
                        int f5 = clipScratch[5] - clipScratch[2];
                        int h5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[5] - clipScratch[8];
                        int n5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, B, J, h5, j5, c5, d5, model[colour]);
                        fillQuadCached(graphics, h5, j5, n5, p5, a5, b5, c5, d5, model[colour]);
                        break;
                    }
                    // With corners 0 and 1 hidden, h5 lies on edge 0 to 3 and n5 on edge 1 to 2.
                    // That leaves one quad.
                    case 3 : {
                        int f5 = clipScratch[2] - clipScratch[11];
                        int h5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[5] - clipScratch[8];
                        int n5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 >> 12) + 110;
                        fillQuadCached(graphics, h5, j5, n5, p5, a5, b5, c5, d5, model[colour]);
                        break;
                    }
                    // With corner 2 hidden, h5 lies on edge 2 to 1 and n5 on edge 2 to 3.
                    case 4 : {
                        int f5 = clipScratch[8] - clipScratch[5];
                        int h5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[8] - clipScratch[11];
                        int n5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, B, J, K, Z, h5, j5, model[colour]);
                        fillQuadCached(graphics, h5, j5, n5, p5, c5, d5, B, J, model[colour]);
                        break;
                    }
                    case 6 : {
                        int f5 = clipScratch[5] - clipScratch[2];
                        int h5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[8] - clipScratch[11];
                        int n5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 >> 12) + 110;
                        fillQuadCached(graphics, h5, j5, n5, p5, c5, d5, B, J, model[colour]);
                        break;
                    }
                    // Only corner 3 is visible, so a single triangle between the two crossings
                    // remains.
                    case 7 : {
                        int f5 = clipScratch[2] - clipScratch[11];
                        int h5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[8] - clipScratch[11];
                        int n5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, c5, d5, h5, j5, n5, p5, model[colour]);
                        break;
                    }
                    // With corner 3 hidden, h5 lies on edge 3 to 2 and n5 on edge 3 to 0.
                    case 8 : {
                        int f5 = clipScratch[11] - clipScratch[8];
                        int h5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[11] - clipScratch[2];
                        int n5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, K, Z, a5, b5, h5, j5, model[colour]);
                        fillQuadCached(graphics, h5, j5, n5, p5, B, J, K, Z, model[colour]);
                        break;
                    }
                    case 9 : {
                        int f5 = clipScratch[11] - clipScratch[8];
                        int h5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[2] - clipScratch[5];
                        int n5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / l5) * 176 >> 12) + 110;
                        fillQuadCached(graphics, n5, p5, K, Z, a5, b5, h5, j5, model[colour]);
                        break;
                    }
                    case 11 : {
                        int f5 = clipScratch[11] - clipScratch[8];
                        int h5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[5] - clipScratch[8];
                        int n5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, a5, b5, h5, j5, n5, p5, model[colour]);
                        break;
                    }
                    case 12 : {
                        int f5 = clipScratch[8] - clipScratch[5];
                        int h5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[11] - clipScratch[2];
                        int n5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 >> 12) + 110;
                        fillQuadCached(graphics, B, J, K, Z, h5, j5, n5, p5, model[colour]);
                        break;
                    }
                    case 13 : {
                        int f5 = clipScratch[8] - clipScratch[5];
                        int h5 = ((clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[2] - clipScratch[5];
                        int n5 = ((clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, K, Z, h5, j5, n5, p5, model[colour]);
                        break;
                    }
                    case 14 : {
                        int f5 = clipScratch[5] - clipScratch[2];
                        int h5 = ((clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 >> 12) + 88;
                        int j5 = ((clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 >> 12) + 110;
                        int l5 = clipScratch[11] - clipScratch[2];
                        int n5 = ((clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 >> 12) + 88;
                        int p5 = ((clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 >> 12) + 110;
                        fillTriangle(graphics, B, J, h5, j5, n5, p5, model[colour]);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // t indexes the colour of the second face.
        int t = colour + 1;
        
        // remaining faces: a leading 0 marks a triangle, anything else a quad
        int u = 1;
        // u starts at 1 because numTriangles counts the first face too. With a count of 0 or 1,
        // only the first face is drawn.
        while (u < numTriangles) {
            if (model[p + (0)] == (0)) {
                p++;
                int T = model[p + 0]; int U = model[p + 1]; int V = model[p + 2];
                // A triangle record is 4 ints: the 0 marker and three corners.
                p += 3;
                int l = screen[T + (0)]; int m = screen[T + (1)];
                int n = screen[U + (0)]; int o = screen[U + (1)];
                int x = screen[V + (0)]; int y = screen[V + (1)];
                if (l != (0x80000000) && n != (0x80000000) && x != (0x80000000)) {
                    // This is the cross product of the first two edges; a positive result culls
                    // the face. The next four tests reject a face only when every corner lies
                    // beyond the same screen edge. A face that straddles the screen is still
                    // drawn.
                    if ((n - l) * (y - o) - (o - m) * (x - n) <= 0) if (l >= 0 || n >= 0 || x >= 0) if (m >= 0 || o >= 0 || y >= 0) if (l <= 176 || n <= 176 || x <= 176) if (m <= 220 || o <= 220 || y <= 220) {
                        fillPolygon(graphics, l, m, n, o, x, y, model[t]);
                    }
                } else {
                    int z = 0;
                    if (l == (0x80000000)) z = 1;
                    if (n == (0x80000000)) z |= 2;
                    if (x == (0x80000000)) z |= 4;
                    // With all three corners hidden nothing is drawn.
                    if (z != 0x7) {
                        clipScratch[0] = piece[T + (0)];
                        clipScratch[1] = piece[T + (1)];
                        clipScratch[2] = piece[T + (2)];
                        clipScratch[3] = piece[U + (0)];
                        clipScratch[4] = piece[U + (1)];
                        clipScratch[5] = piece[U + (2)];
                        clipScratch[6] = piece[V + (0)];
                        clipScratch[7] = piece[V + (1)];
                        clipScratch[8] = piece[V + (2)];
                        // One hidden corner leaves a quad, drawn as two triangles; two hidden
                        // corners leave one triangle.
                        switch (z) {
                            case 1 : {
                                int f5 = clipScratch[2] - clipScratch[5];
                                // Here / 4096 truncates toward zero, while the first face uses >>
                                // 12, which rounds toward minus infinity. For negative values the
                                // two can land one pixel apart.
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                // The back-face test uses the clip point in place of the hidden
                                // corner T, whose screen values are not valid.
                                if ((n - h5) * (y - o) - (o - j5) * (x - n) <= 0) {
                                    int l5 = clipScratch[2] - clipScratch[8];
                                    int n5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                    // Each of the two triangles gets its own off-screen test, so
                                    // one half can be dropped while the other is drawn.
                                    if ((h5 >= 0 || n >= 0 || x >= 0) && (j5 >= 0 || o >= 0 || y >= 0) && (h5 <= 176 || n <= 176 || x <= 176)
                                            && (j5 <= 220 || o <= 220 || y <= 220)) {
                                        fillPolygon(graphics, h5, j5, n, o, x, y, model[t]);
                                    }
                                    if ((h5 >= 0 || n5 >= 0 || x >= 0) && (j5 >= 0 || p5 >= 0 || y >= 0) && (h5 <= 176 || n5 <= 176 || x <= 176)
                                            && (j5 <= 220 || p5 <= 220 || y <= 220)) {
                                        fillPolygon(graphics, n5, p5, h5, j5, x, y, model[t]);
                                    }
                                }
                                break;
                            }
                            // With corner U hidden, h5 lies on edge U to T and n5 on edge U to V.
                            case 2 : {
                                int f5 = clipScratch[5] - clipScratch[2];
                                int h5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 / 4096 + 110;
                                if ((h5 - l) * (y - j5) - (j5 - m) * (x - h5) <= 0) {
                                    int l5 = clipScratch[5] - clipScratch[8];
                                    int n5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                    if ((l >= 0 || h5 >= 0 || n5 >= 0) && (m >= 0 || j5 >= 0 || p5 >= 0) && (l <= 176 || h5 <= 176 || n5 <= 176)
                                            && (m <= 220 || j5 <= 220 || p5 <= 220)) {
                                        fillPolygon(graphics, l, m, h5, j5, n5, p5, model[t]);
                                    }
                                    if ((l >= 0 || n5 >= 0 || x >= 0) && (m >= 0 || p5 >= 0 || y >= 0) && (l <= 176 || n5 <= 176 || x <= 176)
                                            && (m <= 220 || p5 <= 220 || y <= 220)) {
                                        fillPolygon(graphics, l, m, n5, p5, x, y, model[t]);
                                    }
                                }
                                break;
                            }
                            // With T and U hidden, h5 lies on edge T to V and n5 on edge U to V.
                            case 3 : {
                                int f5 = clipScratch[2] - clipScratch[8];
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[6]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[7]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[5] - clipScratch[8];
                                int n5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                if ((n5 - h5) * (y - p5) - (p5 - j5) * (x - n5) <= 0 && (h5 >= 0 || n5 >= 0 || x >= 0) && (j5 >= 0 || p5 >= 0 || y >= 0)
                                        && (h5 <= 176 || n5 <= 176 || x <= 176) && (j5 <= 220 || p5 <= 220 || y <= 220)) {
                                    fillPolygon(graphics, h5, j5, n5, p5, x, y, model[t]);
                                }
                                break;
                            }
                            // With corner V hidden, h5 lies on edge V to U and n5 on edge V to T.
                            case 4 : {
                                int f5 = clipScratch[8] - clipScratch[5];
                                int h5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                if ((n - l) * (j5 - o) - (o - m) * (h5 - n) <= 0) {
                                    int l5 = clipScratch[8] - clipScratch[2];
                                    int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[0]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[1]) / l5) * 176 / 4096 + 110;
                                    if ((l >= 0 || n >= 0 || h5 >= 0) && (m >= 0 || o >= 0 || j5 >= 0) && (l <= 176 || n <= 176 || h5 <= 176)
                                            && (m <= 220 || o <= 220 || j5 <= 220)) {
                                        fillPolygon(graphics, l, m, n, o, h5, j5, model[t]);
                                    }
                                    if ((l >= 0 || n5 >= 0 || h5 >= 0) && (m >= 0 || p5 >= 0 || j5 >= 0) && (l <= 176 || n5 <= 176 || h5 <= 176)
                                            && (m <= 220 || p5 <= 220 || j5 <= 220)) {
                                        fillPolygon(graphics, n5, p5, l, m, h5, j5, model[t]);
                                    }
                                }
                                break;
                            }
                            // With T and V hidden, both crossings lie on edges leading to U.
                            case 5 : {
                                int f5 = clipScratch[2] - clipScratch[5];
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[8] - clipScratch[5];
                                int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / l5) * 176 / 4096 + 110;
                                if ((n - h5) * (p5 - o) - (o - j5) * (n5 - n) <= 0 && (h5 >= 0 || n >= 0 || n5 >= 0) && (j5 >= 0 || o >= 0 || p5 >= 0)
                                        && (h5 <= 176 || n <= 176 || n5 <= 176) && (j5 <= 220 || o <= 220 || p5 <= 220)) {
                                    fillPolygon(graphics, h5, j5, n, o, n5, p5, model[t]);
                                }
                                break;
                            }
                            case 6 : {
                                int f5 = clipScratch[5] - clipScratch[2];
                                int h5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[8] - clipScratch[2];
                                int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[0]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[1]) / l5) * 176 / 4096 + 110;
                                if ((h5 - l) * (p5 - j5) - (j5 - m) * (n5 - h5) <= 0 && (l >= 0 || h5 >= 0 || n5 >= 0) && (m >= 0 || j5 >= 0 || p5 >= 0)
                                        && (l <= 176 || h5 <= 176 || n5 <= 176) && (m <= 220 || j5 <= 220 || p5 <= 220)) {
                                    fillPolygon(graphics, l, m, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                p++;
                int T = model[p + 0]; int U = model[p + 1];
                int V = model[p + 2]; int W = model[p + 3];
                // A quad record is 5 ints: the marker and four corners.
                p += 4;
                int l = screen[T + (0)]; int m = screen[T + (1)];
                int n = screen[U + (0)]; int o = screen[U + (1)];
                int x = screen[V + (0)]; int y = screen[V + (1)];
                int A = screen[W + (0)]; int D = screen[W + (1)];
                if (l != (0x80000000) && n != (0x80000000) && x != (0x80000000) && A != (0x80000000)) {
                    // The cull is judged from the first three corners only, so a quad's fourth
                    // corner must lie in the same plane with the same winding.
                    if ((n - l) * (y - o) - (o - m) * (x - n) <= 0) if (l >= 0 || n >= 0 || x >= 0 || A >= 0) if (m >= 0 || o >= 0 || y >= 0 || D >= 0) if (l <= 176 || n <= 176 || x <= 176 || A <= 176) if (m <= 220 || o <= 220 || y <= 220 || D <= 220) {
                        fillQuad(graphics, l, m, n, o, x, y, A, D, model[t]);
                    }
                } else {
                    int z = 0;
                    if (l == (0x80000000)) z = 1;
                    if (n == (0x80000000)) z |= 2;
                    if (x == (0x80000000)) z |= 4;
                    if (A == (0x80000000)) z |= 8;
                    // With all four corners hidden nothing is drawn.
                    if (z != 0xF) {
                        clipScratch[0] = piece[T + (0)];
                        clipScratch[1] = piece[T + (1)];
                        clipScratch[2] = piece[T + (2)];
                        clipScratch[3] = piece[U + (0)];
                        clipScratch[4] = piece[U + (1)];
                        clipScratch[5] = piece[U + (2)];
                        clipScratch[6] = piece[V + (0)];
                        clipScratch[7] = piece[V + (1)];
                        clipScratch[8] = piece[V + (2)];
                        clipScratch[9] = piece[W + (0)];
                        clipScratch[10] = piece[W + (1)];
                        clipScratch[11] = piece[W + (2)];
                        // Clipped quads get only the back-face test, with no off-screen rejection,
                        // unlike clipped triangles.
                        switch (z) {
                            case 1 : {
                                int f5 = clipScratch[2] - clipScratch[5];
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                if ((n - h5) * (y - o) - (o - j5) * (x - n) <= 0) {
                                    int l5 = clipScratch[2] - clipScratch[11];
                                    int n5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / l5) * 176 / 4096 + 110;
                                    // The pentagon n5, h5, U, V, W is drawn as this triangle plus
                                    // the quad.
                                    fillPolygon(graphics, x, y, A, D, n5, p5, model[t]);
                                    fillQuad(graphics, n5, p5, h5, j5, n, o, x, y, model[t]);
                                }
                                break;
                            }
                            case 2 : {
                                int f5 = clipScratch[5] - clipScratch[2];
                                int h5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 / 4096 + 110;
                                if ((h5 - l) * (y - j5) - (j5 - m) * (x - h5) <= 0) {
                                    int l5 = clipScratch[5] - clipScratch[8];
                                    int n5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                    fillPolygon(graphics, l, m, h5, j5, A, D, model[t]);
                                    fillQuad(graphics, h5, j5, n5, p5, x, y, A, D, model[t]);
                                }
                                break;
                            }
                            case 3 : {
                                int f5 = clipScratch[2] - clipScratch[11];
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[5] - clipScratch[8];
                                int n5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                // The cull uses the two crossings and V, since T and U have no
                                // valid screen values.
                                if ((n5 - h5) * (y - p5) - (p5 - j5) * (x - n5) <= 0) {
                                    fillQuad(graphics, h5, j5, n5, p5, x, y, A, D, model[t]);
                                }
                                break;
                            }
                            case 4 : {
                                int f5 = clipScratch[8] - clipScratch[5];
                                int h5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                if ((n - l) * (j5 - o) - (o - m) * (h5 - n) <= 0) {
                                    int l5 = clipScratch[8] - clipScratch[11];
                                    int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 / 4096 + 110;
                                    fillPolygon(graphics, l, m, n, o, h5, j5, model[t]);
                                    fillQuad(graphics, h5, j5, n5, p5, A, D, l, m, model[t]);
                                }
                                break;
                            }
                            case 6 : {
                                int f5 = clipScratch[5] - clipScratch[2];
                                int h5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[8] - clipScratch[11];
                                int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 / 4096 + 110;
                                if ((h5 - l) * (p5 - j5) - (j5 - m) * (n5 - h5) <= 0) {
                                    fillQuad(graphics, h5, j5, n5, p5, A, D, l, m, model[t]);
                                }
                                break;
                            }
                            case 7 : {
                                int f5 = clipScratch[2] - clipScratch[11];
                                int h5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[9]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[10]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[8] - clipScratch[11];
                                int n5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[9]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[10]) / l5) * 176 / 4096 + 110;
                                if ((n5 - h5) * (D - p5) - (p5 - j5) * (A - n5) <= 0) {
                                    fillPolygon(graphics, A, D, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            case 8 : {
                                int f5 = clipScratch[11] - clipScratch[8];
                                int h5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 / 4096 + 110;
                                // Only W is hidden, so T, U and V can be used directly for the
                                // cull.
                                if ((n - l) * (y - o) - (o - m) * (x - n) <= 0) {
                                    int l5 = clipScratch[11] - clipScratch[2];
                                    int n5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 / 4096 + 110;
                                    fillPolygon(graphics, n, o, x, y, h5, j5, model[t]);
                                    fillQuad(graphics, h5, j5, n5, p5, l, m, n, o, model[t]);
                                }
                                break;
                            }
                            case 9 : {
                                int f5 = clipScratch[11] - clipScratch[8];
                                int h5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[2] - clipScratch[5];
                                int n5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / l5) * 176 / 4096 + 110;
                                if ((n - n5) * (y - o) - (o - p5) * (x - n) <= 0) {
                                    fillQuad(graphics, n5, p5, n, o, x, y, h5, j5, model[t]);
                                }
                                break;
                            }
                            case 11 : {
                                int f5 = clipScratch[11] - clipScratch[8];
                                int h5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[6]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[7]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[5] - clipScratch[8];
                                int n5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[6]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[7]) / l5) * 176 / 4096 + 110;
                                if ((n5 - h5) * (y - p5) - (p5 - j5) * (x - n5) <= 0) {
                                    fillPolygon(graphics, x, y, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            case 12 : {
                                int f5 = clipScratch[8] - clipScratch[5];
                                int h5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                if ((n - l) * (j5 - o) - (o - m) * (h5 - n) <= 0) {
                                    int l5 = clipScratch[11] - clipScratch[2];
                                    int n5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 / 4096 + 88;
                                    int p5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 / 4096 + 110;
                                    fillQuad(graphics, l, m, n, o, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            case 13 : {
                                int f5 = clipScratch[8] - clipScratch[5];
                                int h5 = (clipScratch[6] + (4096 - clipScratch[8]) * (clipScratch[6] - clipScratch[3]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[7] + (4096 - clipScratch[8]) * (clipScratch[7] - clipScratch[4]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[2] - clipScratch[5];
                                int n5 = (clipScratch[0] + (4096 - clipScratch[2]) * (clipScratch[0] - clipScratch[3]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[1] + (4096 - clipScratch[2]) * (clipScratch[1] - clipScratch[4]) / l5) * 176 / 4096 + 110;
                                if ((n - n5) * (j5 - o) - (o - p5) * (h5 - n) <= 0) {
                                    fillPolygon(graphics, n, o, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            case 14 : {
                                int f5 = clipScratch[5] - clipScratch[2];
                                int h5 = (clipScratch[3] + (4096 - clipScratch[5]) * (clipScratch[3] - clipScratch[0]) / f5) * 176 / 4096 + 88;
                                int j5 = (clipScratch[4] + (4096 - clipScratch[5]) * (clipScratch[4] - clipScratch[1]) / f5) * 176 / 4096 + 110;
                                int l5 = clipScratch[11] - clipScratch[2];
                                int n5 = (clipScratch[9] + (4096 - clipScratch[11]) * (clipScratch[9] - clipScratch[0]) / l5) * 176 / 4096 + 88;
                                int p5 = (clipScratch[10] + (4096 - clipScratch[11]) * (clipScratch[10] - clipScratch[1]) / l5) * 176 / 4096 + 110;
                                if ((h5 - l) * (p5 - j5) - (j5 - m) * (n5 - h5) <= 0) {
                                    fillPolygon(graphics, l, m, h5, j5, n5, p5, model[t]);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // t advances with u, so each face uses exactly one colour whether or not it is drawn.
            u++; t++;
        }
    }
}
