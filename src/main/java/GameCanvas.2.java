import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//GAME SYSTEMS & ALL.
public final class GameCanvas extends Canvas implements Runnable {

		public static Thread gameThread;

 
   private static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
		// Skip the quad when all four corners lie past the same side of the 176x220 area.
		if ((x1 < 0 && x2 < 0 && x3 < 0 && x4 < 0) || (x1 >= 176 && x2 >= 176 && x3 >= 176 && x4 >= 176) ||
            (y1 < 0 && y2 < 0 && y3 < 0 && y4 < 0) || (y1 >= 220 && y2 >= 220 && y3 >= 220 && y4 >= 220)) return; // quad không visible

		int[] pts = clipPoints;
		pts[0] = x1; pts[1] = y1;
		pts[2] = x2; pts[3] = y2;
		pts[4] = x3; pts[5] = y3;
		pts[6] = x4; pts[7] = y4;

		// Tìm Y nhỏ nhất/lớn nhất
        int minY = Integer.MAX_VALUE, maxY = 0, minIndex = 1;
        for (int i = 1; i < 8; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; minIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        // Vertices are treated as an ordered outline. The left edge walks forward from the topmost
        // vertex and the right edge walks backward.
        int rightIndex = minIndex; // cả hai cạnh bắt đầu từ đỉnh trên cùng
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int lY = minY, maxPtY = maxY;

        if (maxPtY > 220) maxPtY = 220;

		// Bắt đầu vẽ
        if (maxPtY > lY) g.setColor(color);
		// A flat edge gives a count of 0. The inner loop then draws nothing and the next pass
		// moves on to the next edge.
		while (lY < maxPtY) {
            // Tìm X trái
            if (leftCount == 0) { // nếu đã đi hết cạnh trái
				int x1_ = pts[minIndex - 1];

				// Chuyển sang cạnh tiếp theo
				minIndex += 2;
				if (minIndex >= 8) minIndex = 1;

                // The slope is 16.16 fixed-point x per row. For example, x 10 to 30 over 10 rows
                // gives (20<<16)/10, which is 2 pixels per row.
                leftCount = pts[minIndex] - lY; // số dòng cần vẽ
				// Xác định tốc độ tăng/giảm x (slope)
				leftSlope = (leftCount > 0) ? ((pts[minIndex - 1] - x1_) << 16) / leftCount : 0;
                // The slope uses the full edge before the count is cut at the bottom, so the
                // clipped part keeps its true angle.
                if (pts[minIndex] > 220) leftCount = 220 - lY;
				leftX = x1_ << 16; // 16 bits fractional
            }

            // Tìm X phải
            if (rightCount == 0) {
				int x2_ = pts[rightIndex - 1];

				rightIndex -= 2;
				// Stepping back from index 1 wraps to 7, the last vertex's y.
				if (rightIndex < 0) rightIndex = 7;

				rightCount = pts[rightIndex] - lY;
				rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - x2_) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - lY;
				rightX = x2_ << 16;
            }

			// Vẽ từng dòng
            while (leftCount > 0 && rightCount > 0) {
				g.fillRect(leftX >> 16, lY, (rightX >> 16) - (leftX >> 16) + 1, 1);
				leftX += leftSlope;
				rightX += rightSlope;
				lY++;
				leftCount--;
				rightCount--;
            }
        }
	}

	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int[] pts = clipPoints;
        pts[0] = x1; pts[1] = y1;
        pts[2] = x2; pts[3] = y2;
        pts[4] = x3; pts[5] = y3;

        int minY = Integer.MAX_VALUE, maxY = 0, minIndex = 1;
        for (int i = 1; i < 6; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; minIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        int rightIndex = minIndex;
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int lY = minY, maxPtY = maxY;

        if (maxPtY > 220) maxPtY = 220;

        if (color != clipIndex && maxPtY > lY) { g.setColor(color); clipIndex = color; }
        while (lY < maxPtY) {
            if (leftCount == 0) {
                int x1_ = pts[minIndex - 1];

                minIndex += 2;
                if (minIndex >= 6) minIndex = 1;

                leftCount = pts[minIndex] - lY;
                leftSlope = (leftCount > 0) ? ((pts[minIndex - 1] - x1_) << 16) / leftCount : 0;
                if (pts[minIndex] > 220) leftCount = 220 - lY;

                leftX = x1_ << 16;
                // Each pass covers two rows. The left edge starts at the smaller x of the pair, so
                // the band spans both rows.
                if (leftSlope < 0) leftX += leftSlope;
                leftSlope <<= 1;
                // The row count becomes a count of two-row bands, rounded up: 7 rows give 4 bands.
                leftCount += 1; leftCount >>= 1;
            }

            if (rightCount == 0) {
                int x2_ = pts[rightIndex - 1];

                rightIndex -= 2;
                if (rightIndex < 0) rightIndex = 5;

                rightCount = pts[rightIndex] - lY;
                rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - x2_) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - lY;

                rightX = x2_ << 16;
                // The right edge likewise starts at the larger x of the two rows.
                if (rightSlope > 0) rightX += rightSlope;
                rightSlope <<= 1;
                rightCount += 1; rightCount >>= 1;
            }

            while (leftCount > 0 && rightCount > 0) {
                // Two pixels of padding on each side cover the gaps the coarse slope steps leave.
                g.fillRect((leftX >> 16) - 2, lY, (rightX >> 16) - (leftX >> 16) + 4, 2);
                leftX += leftSlope;
                rightX += rightSlope;
                lY += 2;
                leftCount--;
                rightCount--;
            }
        }
    }

    /**
     * Last color set by the two-row fills. setColor is skipped when the color matches, so the
     * Graphics color must not be changed elsewhere between calls.
     */
    private static int clipIndex;
    /**
     * Shared scratch buffer of x,y pairs, with x at even and y at odd indexes. Every fill
     * overwrites it, so the fills must not run on two threads at once.
     */
    private static int[] clipPoints = new int[8];
   private static void fillQuadCached(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
		int[] pts = clipPoints;
		pts[0] = x1; pts[1] = y1;
		pts[2] = x2; pts[3] = y2;
		pts[4] = x3; pts[5] = y3;
		pts[6] = x4; pts[7] = y4;

		// Tìm Y nhỏ nhất/lớn nhất
        int minY = Integer.MAX_VALUE, maxY = 0, minIndex = 1;
        for (int i = 1; i < 8; i += 2) {
            if (pts[i] < minY) { minY = pts[i]; minIndex = i; }
            if (pts[i] > maxY) { maxY = pts[i]; }
        }

        int rightIndex = minIndex; // cả hai cạnh bắt đầu từ đỉnh trên cùng
        int leftCount = 0, rightCount = 0;
        int leftX = 0, rightX = 0;
        int leftSlope = 0, rightSlope = 0;
        int lY = minY, maxPtY = maxY;

        if (maxPtY > 220) maxPtY = 220;

        // Bắt đầu vẽ
        if (color != clipIndex && maxPtY > lY) { g.setColor(color); clipIndex = color; }
		while (lY < maxPtY) {
			// Tìm X trái
            if (leftCount == 0) { // nếu đã đi hết cạnh trái
				int x1_ = pts[minIndex - 1];

				// Chuyển sang cạnh tiếp theo
				minIndex += 2;
				if (minIndex >= 8) minIndex = 1;

                leftCount = pts[minIndex] - lY; // số dòng cần vẽ
				// Xác định tốc độ tăng/giảm x (slope)
				leftSlope = (leftCount > 0) ? ((pts[minIndex - 1] - x1_) << 16) / leftCount : 0;
                if (pts[minIndex] > 220) leftCount = 220 - lY;

				leftX = x1_ << 16; // 16 bits fractional
                // Each pass covers two rows. The left edge starts at the smaller x of the pair, so
                // the band spans both rows.
                if (leftSlope < 0) leftX += leftSlope;
                leftSlope <<= 1;
                // The row count becomes a count of two-row bands, rounded up: 7 rows give 4 bands.
                leftCount += 1; leftCount >>= 1;
			}

            // Tìm X phải
            if (rightCount == 0) {
				int x2_ = pts[rightIndex - 1];

				rightIndex -= 2;
				if (rightIndex < 0) rightIndex = 7;

				rightCount = pts[rightIndex] - lY;
				rightSlope = (rightCount > 0) ? ((pts[rightIndex - 1] - x2_) << 16) / rightCount : 0;
                if (pts[rightIndex] > 220) rightCount = 220 - lY;

				rightX = x2_ << 16;
                if (rightSlope > 0) rightX += rightSlope;
                rightSlope <<= 1;
                rightCount += 1; rightCount >>= 1;
			}

			// Vẽ từng dòng
            while (leftCount > 0 && rightCount > 0) {
				// Two pixels of padding on each side cover the gaps the coarse slope steps leave.
				g.fillRect((leftX >> 16) - 2, lY, (rightX >> 16) - (leftX >> 16) + 4, 2);
				leftX += leftSlope;
				rightX += rightSlope;
				lY += 2;
				leftCount--;
				rightCount--;
			}
		}
    }

}
