/*
 * Draws the tile map into a 192 by 224 off-screen buffer that wraps in both directions, then
 * copies the visible 176 by 205 window from it to the screen. scrollTo redraws only the columns
 * and rows newly exposed since its last call, tracked in the lastCol and lastRow fields, and paint
 * cuts the window into up to four clipped pieces where it crosses the buffer edges. Under game
 * flag 2 or 4, setLevel turns on scaled mode: a background image named by tileNames is drawn after
 * the buffer copy, world coordinates are scaled to the level size, and objects are drawn straight
 * to the screen by drawObjects. Debug mode replaces all of this with coloured tile codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

	public TileMap map;
	public static int viewWidth,  viewHeight;
	public static Image buffer;
	public static Graphics bufferGraphics;
	/**
	 * Inclusive tile ranges last written by scrollTo; the next call compares against them to find
	 * which columns and rows are new.
	 */
	public static int lastColStart,  lastColEnd,  lastRowStart,  lastRowEnd;

	/**
	 * scaled mirrors the flag test in setLevel; hasLevel gates all map drawing in paint.
	 */
	public static boolean hasLevel,  scaled;
	public static int levelWidth,  levelHeight;
	/**
	 * Read in pairs by level type: entry levelType*2 becomes levelWidth and the next one
	 * levelHeight.
	 */
	public static short[] tileCoords = /* width, height */ {
		0,
		0,
		384,
		480,
		0,
		0,
		384,
		384,
		608,
		320,
		384,
		384,
		384,
		384,
		0,
		0,
		608,
		320,
		0,
		0,
		384,
		480,
		384,
		384,
		0,
		0,
		384,
		480,
		384,
		480,
		0,
		0,
	};
	/**
	 * One vertical anchor per level type, copied to offsetY by setLevel.
	 */
	public static short[] tileOffsetY = {
		0,
		-16 + 416,
		0,
		288,
		320,
		288,
		288,
		0,
		320,
		0,
		560,
		304,
		0,
		560,
		400,
		0,};
	public static String[] tileNames = {
		"",
		"wall",
		"",
		"grass",
		"tree",
		"grass",
		"grass",
		"",
		"tree",
		"",
		"wall",
		"tree",
		"",
		"wall",
		"wall",
		""
	};
	public static Image tileImage;
	public static short offsetY,  offsetX;

	/**
	 * Horizontal offset of the background image, changed by Camera.updateCamera; paintTiles draws
	 * a second copy to fill the gap it opens.
	 */
	public static int scrollX;

	public static  byte LAYER_GROUND = 0, LAYER_OBJECT = 1, LAYER_OVERLAY = 2;
	/**
	 * When false, paint skips the buffer and draws every tile straight to the screen with
	 * drawObjects.
	 */
	public static boolean enabled = true;

	public MapRenderer(TileMap tiles) {
		map = tiles;
	}

	/**
	 * Must run before scaled drawing, since scrollTo and paint scale coordinates with levelWidth
	 * and levelHeight.
	 */
	public static final void setLevel(int levelType) {
		if (GameCanvas.isFlagSet((byte) 2) || GameCanvas.isFlagSet((byte) 4)) {
			scaled = true;
			levelWidth = tileCoords[levelType * 2];
			levelHeight = tileCoords[levelType * 2 + 1];
			loadTileImage(levelType);
			offsetY = tileOffsetY[levelType];
		} else {
			scaled = false;
			tileImage = null;
		}
	}

	private static void loadTileImage(int tiles) {
		tileImage = Renderer.loadImage(tileNames[tiles]);
	}

	public static final void paintTiles(Graphics g) {
		if (GameCanvas.isFlagSet((byte) 2) || GameCanvas.isFlagSet((byte) 4)) {
			if (hasLevel) {


				g.setClip(0, 0, 176, 205);
				// Flag 4 pins the background vertically; otherwise it moves up with the camera.
				// With a BOTTOM anchor, offsetY - cy is where the image's bottom edge sits.
				int cy = !GameCanvas.isFlagSet((byte) 4) ? Camera.cameraY : 0;
				g.drawImage(tileImage, offsetX + scrollX, offsetY - cy,
						Graphics.BOTTOM | Graphics.LEFT);

				// second copy so the horizontally scrolled image wraps around
				int offSec = (scrollX < 0 ? -1 : 1);
				// A positive scrollX leaves a gap on the left, so the second copy sits one image
				// width to the left; a negative one puts it one width to the right.
				g.drawImage(tileImage, offsetX + scrollX - (offSec
						* tileImage.getWidth()), offsetY - cy,
						Graphics.BOTTOM | Graphics.LEFT);

			}
		}
	}

	/**
	 * Sixteen pixels wider and nineteen taller than the 176 by 205 view, leaving room to draw a
	 * fresh column or row before it scrolls into sight.
	 */
	public static final void createBuffer() {
		viewWidth = 192;
		viewHeight = 224;
		buffer = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public final void scrollTo(int worldX, int worldY, boolean jump) {
		if (Settings.debugMode) {
			return;
		}
		// Maps the camera onto the level's range: with levelWidth 384 and mapPixelWidth 800,
		// worldX 312 becomes 312*208/624 = 104.
		if (scaled) {
			worldX = (worldX * (levelWidth - 176))
					/ (map.mapPixelWidth - 176);
			worldY = (worldY * (levelHeight - 205))
					/ (map.mapPixelHeight - 205);
		}
		int colStart,  colEnd,  rowStart,  rowEnd;

		colStart = worldX / TileMap.tileWidth;
		colEnd = colStart + 11;
		rowStart = worldY / TileMap.tileHeight;
		rowEnd = rowStart + 12 + 1;

		// A jump redraws the whole window and resets the tracking, so the two delta checks below
		// find nothing to do.
		if (jump) {
			drawTileRange(colStart, rowStart, colEnd, rowEnd);
			lastColStart = colStart;
			lastRowStart = rowStart;
			lastColEnd = colEnd;
			lastRowEnd = rowEnd;
		}

		// Moving right draws only the columns after the old end; moving left draws only those
		// before the old start. The column pass uses the new row range and the row pass the new
		// column range, so a diagonal move covers its corner cells.
		if (lastColStart != colStart || lastColEnd != colEnd) {
			int first, last;
			if (lastColStart < colStart) {
				first = lastColEnd + 1;
				last = colEnd;
			} else {
				first = colStart;
				last = lastColStart - 1;
			}
			drawTileRange(first, rowStart, last, rowEnd);
			lastColStart = colStart;
			lastColEnd = colEnd;
		}
		if (lastRowStart != rowStart || lastRowEnd != rowEnd) {
			int first, last;
			if (lastRowStart < rowStart) {
				first = lastRowEnd + 1;
				last = rowEnd;
			} else {
				first = rowStart;
				last = lastRowStart - 1;
			}
			drawTileRange(colStart, first, colEnd, last);
			lastRowStart = rowStart;
			lastRowEnd = rowEnd;
		}
	}

	public final void drawTileRange(int colStart, int rowStart, int colEnd,
			int rowEnd) {
		// The range is clamped to the map below, so callers may pass indices past any edge.
		int tileIndex = 0;

		if (colStart < 0) {
			colStart = 0;
		}
		if (rowStart < 0) {
			rowStart = 0;
		}
		if (colEnd >= map.columns) {
			colEnd = map.columns - 1;
		}
		if (rowEnd >= map.rows) {
			rowEnd = map.rows - 1;
		}

		int drawX,  drawY;

		// Buffer positions wrap; for a 16-pixel tile height, row 15 lands at 240 % 224 = 16.
		drawY = rowStart * TileMap.tileHeight % viewHeight;


		for (int row = rowStart; row <= rowEnd; row++) {
			drawX = colStart * TileMap.tileWidth % viewWidth;
			for (int col = colStart; col <= colEnd; col++) {
				for (int layer = 0; layer < map.layerCount; layer++) {
					int mapOffset = col + (row * map.columns);
					int labelRow = row;

					if (layer == LAYER_GROUND) {
						tileIndex = map.groundIds[mapOffset];
						// Ids are signed bytes: -1 means empty and any lower value is read as
						// unsigned, so -56 becomes 200.
						if (tileIndex < -1) {
							tileIndex = tileIndex & 0xFF;
						}
					} else if (layer == LAYER_OBJECT) {
						tileIndex = map.objectIds[mapOffset];
						if (tileIndex < -1) {
							tileIndex = tileIndex & 0xFF;
						}
					} else if (layer == LAYER_OVERLAY) {
						tileIndex = map.tileAt(col, row);
					}
					if (tileIndex >= 0) {

						//tiles
						if (layer == 0) {
							// Each id owns two attribute bytes (frame set, sprite set), and each
							// frame set owns two frame bytes (sprite type, frame number), which
							// pick the sprite and frame to draw.
							int frameSet = map.groundAttrs[tileIndex << 1] & 0xFF;
							byte spriteSet = map.groundAttrs[(tileIndex << 1) + 1];

							tileIndex = frameSet << 1;
							byte spriteType = map.groundFrames[tileIndex++];
							int frame = map.groundFrames[tileIndex] & 0xFF;
							TileMap.sprites[spriteType].drawFrame(bufferGraphics, frame,
									drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteSet);
						} else if (layer == 1) {
							//sprites
							if (!scaled) {
								// Reached only when not scaled; in scaled mode drawObjects draws
								// objects every frame instead.
								int frameSet = map.objectAttrs[tileIndex << 1] & 0xFF;
								byte spriteSet = map.objectAttrs[(tileIndex << 1) + 1];

								tileIndex = frameSet << 1;
								byte spriteType = map.objectFrames[tileIndex++];
								int frame = map.objectFrames[tileIndex] & 0xFF;
								TileMap.sprites[spriteType].drawFrame(bufferGraphics, frame,
										drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteSet);
							}
						} else if (layer == 2) {
							if (Settings.showTileCodes) {
								drawTileLabel(tileIndex, drawX, drawY, labelRow);
							}
						}
					} else if (layer == 0) {
						// Empty ground cells get a flat colour so pixels left from an earlier wrap
						// are covered.
						bufferGraphics.setColor(0x80FFFF);
						bufferGraphics.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileHeight);
						bufferGraphics.fillRect(drawX, drawY, TileMap.tileWidth, TileMap.tileHeight);
					}
				}

				drawX += TileMap.tileWidth;
				// Columns and rows wrap separately, so each strip stays in step with the modulo
				// start computed above.
				if (drawX >= viewWidth) {
					drawX -= viewWidth;
				}
			}

			drawY += TileMap.tileHeight;
			if (drawY >= viewHeight) {
				drawY -= viewHeight;
			}
		}

	}

	/**
	 * Debug overlay for the third layer: codes without a case draw nothing, and codes 3 and 10
	 * also print the row. The clip is reset to the whole buffer because the empty-ground fill
	 * leaves it set to one cell.
	 */
	public final void drawTileLabel(int tileIndex, int drawX, int drawY, int labelRow) {
		bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
		switch (tileIndex) {
			case 12:
				bufferGraphics.setColor(0xFFFF06);
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				break;
			case 1:
				bufferGraphics.setColor(0x123456);
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				break;
			case 17:
				bufferGraphics.setColor((0x0000FF));
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				break;
			case 4:
			case 5:
			case 6:
				bufferGraphics.setColor((0x000123));
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				break;
			case 3: {
				bufferGraphics.setColor(0xFF);
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				bufferGraphics.setColor(0x00);
				bufferGraphics.drawString(String.valueOf(labelRow), drawX, drawY, Graphics.TOP
						| Graphics.LEFT);
				break;
			}
			case 8:
			case 9:
				bufferGraphics.setColor((0xFF0E06));
				bufferGraphics.fillRect(drawX, drawY, 15, 15);
				break;
			case 10: {
				bufferGraphics.setColor((0x00FF00));
				bufferGraphics.fillRect(drawX, drawY, 15, 15);

				bufferGraphics.setColor(0x00);
				bufferGraphics.drawString(String.valueOf(labelRow), drawX, drawY, Graphics.TOP
						| Graphics.LEFT);
				break;
			}
		}



	}

	/**
	 * worldX and worldY are the camera's top-left corner; startX and startY keep the unscaled
	 * values for drawObjects.
	 */
	public final void paint(Graphics g, int worldX, int worldY) {
		if (Settings.debugMode) {
			g.setClip(0, 0, 176, 205);
			int color = 0x9F9F9F;
			g.setColor(color);
			g.fillRect(0, 0, 176, 205);
			drawTileCodes(worldX, worldY, g);
			return;
		}
		int viewX = 0, viewY = 0;
		int scy = 205;
		int scx = 176;
		int offX;
		int offY = 0;
		int startX = worldX;
		int startY = worldY;
		if (scaled) {
			worldX = (worldX * (levelWidth - 176))
					/ (map.mapPixelWidth - 176);
			worldY = (worldY * (levelHeight - 205))
					/ (map.mapPixelHeight - 205);
			// offX is where the view's right edge falls in the buffer; when it is not beyond
			// viewX, the view wraps past the buffer's right edge.
			viewX = worldX % viewWidth;

			offX = worldX + 176;
			offX %= viewWidth;
		} else {
			viewX = worldX % viewWidth;

			offX = worldX + 176;
			offX %= viewWidth;
		}
		// In scaled mode worldY stops at the last full view of the level and is not reduced modulo
		// viewHeight.
		if (scaled) {
			if (worldY >= levelHeight - 205) {
				worldY = levelHeight - 205;
				viewY = worldY;
			} else {
				viewY = worldY;

				offY = worldY + scy;
				offY %= viewHeight;
			}

		} else {
			viewY = worldY % viewHeight;

			offY = worldY + scy;
			offY %= viewHeight;
		}
		if (hasLevel) {
			// Without the buffer, every tile is drawn straight to the screen on each paint.
			if (!enabled) {
				{
					final short colIndex = (short) (startX / TileMap.tileWidth),
							rowIndex = (short) (startY / TileMap.tileHeight);
					final byte pixelOffsetX = (byte) (startX % TileMap.tileWidth),
							pixelOffsetY = (byte) (startY % TileMap.tileHeight);

					drawObjects(g, colIndex, rowIndex, pixelOffsetX, pixelOffsetY);
				}
			} else {
				// the buffer wraps around, so the view may need up to four pieces
				if (offX > viewX) {
					if (offY > viewY) {
						drawClippedImage(g, viewX, viewY, (scx), (scy), 0, 0);
					} else {
						drawClippedImage(g, viewX, viewY, (scx), (scy - offY), 0, 0);
						drawClippedImage(g, viewX, 0, (scx), offY, 0, (scy - offY));
					}
				} else if (offY > viewY) {
					drawClippedImage(g, viewX, viewY, (scx - offX), (scy), 0, 0);
					drawClippedImage(g, 0, viewY, (offX), (scy), (scx - offX), 0);
				} else {
					drawClippedImage(g, viewX, viewY, (scx - offX), (scy - offY), 0, 0);
					drawClippedImage(g, viewX, 0, (scx - offX), offY, 0, (scy - offY));
					drawClippedImage(g, 0, viewY, (offX), (scy - offY), (scx - offX), 0);
					drawClippedImage(g, 0, 0, (offX), offY, (scx - offX), (scy - offY));
				}
			}
		}

		// Drawn over the buffer copy and under the objects; it does nothing unless flag 2 or 4 is
		// set and hasLevel is true.
		paintTiles(g);

		if (scaled && hasLevel) {
			{
				final short colIndex = (short) (startX / TileMap.tileWidth),
						rowIndex = (short) (startY / TileMap.tileHeight);
				final byte pixelOffsetX = (byte) (startX % TileMap.tileWidth),
						pixelOffsetY = (byte) (startY % TileMap.tileHeight);

				drawObjects(g, colIndex, rowIndex, pixelOffsetX, pixelOffsetY);
			}
		}

	}

	/**
	 * Draws ground, then objects, for a 12 by 14 tile window straight to the screen, shifted left
	 * and up by the pixel offsets so partial tiles line up. Ground is skipped in scaled mode,
	 * where the buffer already holds it.
	 */
	private void drawObjects(Graphics g, int startCol, int startRow, int pixelOffsetX, int pixelOffsetY) {
		final byte pivot = Graphics.TOP | Graphics.LEFT;
		final int endRow = (startRow + 13);
		final int endCol = (startCol + 11);

		for (int row = startRow; row <= endRow; row++) {
			// Rows above the map are skipped; the first row past the bottom ends the method, since
			// every later row is out too.
			if (row < 0) {
				continue;
			}
			if (row >= map.rows) {
				return;
			}

			for (int col = startCol; col <= endCol; col++) {
				if (col < 0) {
					continue;
				}
				if (col >= map.columns) {
					break;
				}
				int drawX = (col - startCol) * TileMap.tileWidth - pixelOffsetX;
				int drawY = (row - startRow) * TileMap.tileHeight - pixelOffsetY;

				final int colOffset = (row * map.columns + col);
				// tiles
				{
					int type = map.groundIds[colOffset];
					// Unlike drawTileRange, every id except -1 is made unsigned, so every
					// non-empty cell is drawn.
					if (type != -1) {
						type = (type & 0xFF);
					}
					if (!scaled && type > -1) {
						// format: frame set + sprite set
						final int frameSet = map.groundAttrs[(type << 1)] & 0xFF;
						final byte spriteSet = map.groundAttrs[(type << 1) + 1];

						int frameType = frameSet << 1;
						byte spriteType = map.groundFrames[frameType++];
						final int frameIndex = map.groundFrames[frameType] & 0xFF;
						TileMap.sprites[spriteType].drawFrame(g, frameIndex, drawX, drawY, pivot, spriteSet);
					}
				}

				// sprites
				{
					int type = map.objectIds[colOffset];
					if (type != -1) {
						type = (type & 0xFF);
					}

					if (type > -1) {
						// format: frame set + sprite set
						final int frameSet = map.objectAttrs[(type << 1)] & 0xFF;
						final byte spriteSet = map.objectAttrs[(type << 1) + 1];
						int frameType = frameSet << 1;
						final byte spriteType = map.objectFrames[frameType++];
						int frameIndex = map.objectFrames[frameType] & 0xFF;

						TileMap.sprites[spriteType].drawFrame(g, frameIndex, drawX, drawY, pivot, spriteSet);

					}
				}

			}
		}

	}

	/**
	 * Debug view: colours each visible cell by its tileAt code at screen position, labelling most
	 * with that code. Code 10 is instead labelled with the column and coloured by bit 0x40 of the
	 * tile read through GameCanvas.mapRenderer.
	 */
	public final void drawTileCodes(int worldX, int worldY, Graphics g) {
		int py;
		final int col1 = (worldX) / TileMap.tileWidth,
				col2 = (worldX + 176) / TileMap.tileWidth,
				row1 = (worldY) / TileMap.tileHeight,
				row2 = (worldY + 205) / TileMap.tileHeight;
		int px;

		for (int row = row1; row <= row2; row++) {
			for (int col = col1; col <= col2; col++) {
				px = col * TileMap.tileWidth;
				py = row * TileMap.tileHeight;
				g.setClip(0, 0, viewWidth, viewHeight);
				switch (map.tileAt(col, row)) {
					case 7: {
						g.setColor(0xF0C0);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(7), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 4: {
						g.setColor(0xFFFFE0);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(4), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 5: {
						g.setColor(0xFFF000);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(5), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 6: {
						g.setColor(0x0FF0E0);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(6), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 8: {
						g.setColor(0xFFE0);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(8), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 9: {
						g.setColor(0xFFC0);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						g.setColor(0x000000);
						g.drawString(String.valueOf(9), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);
						break;
					}
					case 17: {
						g.setColor(0xFEEE);
						g.fillRect(px - worldX, py - worldY, 15, 15);
						break;
					}
					case 10: {
						byte tile = GameCanvas.mapRenderer.map.tileAt(col, row);

						if ((tile & 0x40) == 64) {
							g.setColor(0xAA00AA);
							g.fillRect(px - worldX, py - worldY, 15, 15);
						} else {
							g.setColor(0xAA0000);
							g.fillRect(px - worldX, py - worldY, 15, 15);
						}

						g.setColor(0x000000);
						g.drawString(String.valueOf(col), px - worldX, py - worldY, Graphics.TOP
								| Graphics.LEFT);

						break;
					}
				}
			}
		}
	}

	/**
	 * Clips to the destination rectangle and offsets the whole buffer so buffer point (xSrc, ySrc)
	 * lands on screen point (x, y).
	 */
	public static final void drawClippedImage(Graphics g, int xSrc, int ySrc, int width, int height, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(buffer, x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
	}
}
