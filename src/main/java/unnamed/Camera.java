/*
 * Moves the top-left corner (cameraX, cameraY) of a 176 by 205 view toward a target centre stored
 * by setCameraTarget. updateCamera clamps that corner to optional scroll limits and to the map,
 * then snaps or eases to it and publishes the rectangle in viewBounds. Under game flag 2 or 4 it
 * also shifts MapRenderer.scrollX with the horizontal motion.
 */
package unnamed;

public final class Camera {

	public static int cameraTargetX = 88,  cameraTargetY = 102,  cameraX,  cameraY;
	public static Actor target;

	public static short[] viewBounds = new short[4],  scrollLimits = new short[4];

	public static boolean bounded;

	public static final void updateCamera(boolean smooth) {
		int x1, y1, x2, y2;

		x1 = cameraTargetX - 88;
		y1 = cameraTargetY - 102;

		int oldCameraX = cameraX;
		// Map edges are clamped after scrollLimits (left, top, right, bottom), so the map wins
		// when the two disagree.
		if (bounded) {
			if (x1 < scrollLimits[0]) {
				x1 = scrollLimits[0];
			}
			if (x1 >= scrollLimits[2] - 176) {
				x1 = scrollLimits[2] - 176 - 1;
			}
			if (y1 < scrollLimits[1]) {
				y1 = scrollLimits[1];
			}
			if (y1 >= scrollLimits[3] - 205) {
				y1 = scrollLimits[3] - 205 - 1;
			}

			// clip camera location
			if (x1 < 0) {
				x1 = 0;
			}
			if (x1 >= GameCanvas.mapRenderer.map.mapPixelWidth - 176) {
				x1 = GameCanvas.mapRenderer.map.mapPixelWidth - 176 - 1;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			if (y1 >= GameCanvas.mapRenderer.map.mapPixelHeight - 205) {
				y1 = GameCanvas.mapRenderer.map.mapPixelHeight - 205 - 1;
			}
		} else {
			// clip camera location
			if (x1 < 0) {
				x1 = 0;
			}
			if (x1 >= GameCanvas.mapRenderer.map.mapPixelWidth - 176) {
				x1 = GameCanvas.mapRenderer.map.mapPixelWidth - 176 - 1;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			if (y1 >= GameCanvas.mapRenderer.map.mapPixelHeight - 205) {
				y1 = GameCanvas.mapRenderer.map.mapPixelHeight - 205 - 1;
			}
		}

		if (smooth) {
			// relative distance to target:
			x2 = x1 - cameraX;
			y2 = y1 - cameraY;

			int dx = (x2 >= 0 ? x2 : -x2),
					dy = (y2 >= 0 ? y2 : -y2);

			// limit the step to 30 pixels along the longer axis
			if (dx > dy) {
				if (dx > 30) {
					// An 8.8 fixed-point ratio keeps the direction: x2=60, y2=20 gives ratio 85
					// and a step of 30 and 9.
					int ratio = (y2 << 8) / x2;

					x2 = x2 > 0 ? 30 : -30;
					y2 = x2 * ratio >> 8;
				}
			} else if (dx < dy) {
				if (dy > 30) {
					int ratio = (x2 << 8) / y2;

					y2 = y2 > 0 ? 30 : -30;
					x2 = y2 * ratio >> 8;
				}
			}

			// Steps over 5 pixels are halved, so the step above moves 15 and 4.
			if (Math.abs(x2) > 5) {
				cameraX += x2 / 2;
			} else {
				cameraX += x2;
			}
			if (Math.abs(y2) > 5) {
				cameraY += y2 / 2;
			} else {
				cameraY += y2;
			}
		} else {
			cameraX = x1;
			cameraY = y1;
			// Snapping also recentres the target on the clamped corner, so later smooth updates
			// start from a reachable point.
			cameraTargetX = x1 + 88;
			cameraTargetY = y1 + 102;
		}

		// set bounds
		viewBounds[0] = (short) cameraX;
		viewBounds[1] = (short) cameraY;
		viewBounds[2] = (short) (cameraX + 176);
		viewBounds[3] = (short) (cameraY + 205);

		if ((GameCanvas.isFlagSet((byte) 2) || GameCanvas.isFlagSet((byte) 4))) {

			// A 10-pixel move right gives -5; the Java modulo keeps scrollX within one image width
			// and keeps its sign.
			int scrollStep = (Math.abs(oldCameraX - cameraX) < 2 ? oldCameraX - cameraX : (oldCameraX - cameraX) / 2);
			MapRenderer.scrollX += 
					scrollStep;
			MapRenderer.scrollX %= MapRenderer.tileImage.getWidth();
		}
	}

	public static final void setCameraTarget(int x, int y) {
		cameraTargetX = x;
		cameraTargetY = y;
	}
}
