/*
 * Loads a palettized, run-length-encoded sprite sheet from a stream and turns its frames into RGB
 * images, one image per frame for each palette. read parses the header, expands the 4-bit colors
 * and keeps the packed bytes; setPalette then selects which block of colors and which block of the
 * frames array later decodes use. Frames are decoded on first draw by drawFrame, or all at once by
 * buildFrames, through createFrame and fillPixels, which write into a static pixel array shared by
 * every instance. A sprite read without its own frame sizes must borrow them through
 * shareFrameData before drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CompressedSprite {
	/**
	 * Reused by every instance for any frame of fewer than 4000 pixels, so only one decode may be
	 * in progress at a time.
	 */
	private static int[] sharedBuffer = new int[4000];
	/**
	 * Points at whichever array the latest fillPixels call filled; createFrame reads it right
	 * after.
	 */
	private static int[] pixels;
	/**
	 * True when the stream's first byte is 0; only then does the stream carry frame sizes.
	 */
	private boolean compressed;
	private short frameCount;
	/**
	 * Width and height pairs: entry 2i is the width of frame i and entry 2i+1 its height.
	 */
	private short[] frameSizes;
	private byte paletteCount;
	private short paletteSize;
	private byte shift;
	private int[] palette;
	/**
	 * Byte offsets into pixelData; frame i spans from entry i up to, but not including, entry i+1,
	 * and the last entry is the total length.
	 */
	private int[] frameOffsets;
	private byte[] pixelData;
	/**
	 * Decoded images indexed as palette * frameCount + frame, filled lazily.
	 */
	public Image[] frames;
	private int currentPalette;
	private int paletteOffset;
	private int frameBase;
	/**
	 * Mask for the run-count bits left after a packed byte is shifted right by shift.
	 */
	private int countMask;
	/**
	 * Mask for the low shift bits of a packed byte, which hold the palette index.
	 */
	private int indexMask;
	private boolean keepData;
	private int frameWidth;
	private int frameHeight;
	public static int createdCount;
	public static int pixelsCreated;
	static {
		System.out.println(">>ContractionMLG format is 'draw_image'.");

		createdCount = 0;
		pixelsCreated = 0;
	}

	/**
	 * Switches the palette used by later decodes and draws; e.g. index 2 with 16 colors per
	 * palette and 10 frames gives paletteOffset 32 and frameBase 20. Repeating the current index
	 * returns at once, and an index outside 0 to paletteCount-1 throws.
	 */
	public final void setPalette(int index) {
		if (index == this.currentPalette) {
			return;
		}
		if (index >= 0 && index < this.paletteCount) {
			if (this.currentPalette != index) {
				this.currentPalette = index;
				paletteOffset = this.currentPalette * this.paletteSize;
				frameBase = this.currentPalette * this.frameCount;
			}
			return;
		}
		throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
	}

	/**
	 * Takes another sprite's frame sizes, then selects a palette; a sprite whose stream carried
	 * its own sizes ignores the call entirely.
	 */
	public final void shareFrameData(CompressedSprite other, int index) {
		if (!this.compressed) {
			this.frameSizes = other.frameSizes;
			setPalette(index);
		}
	}

	/**
	 * Reads the frame size, decodes the image on first use for the current palette, then draws it
	 * at x, y; the parameter named height is passed to drawRegion as the transform and width as
	 * the anchor.
	 */
	public final void drawFrame(Graphics graphics, int index, int x, int y, int width, int height) {
		if (TileMap.sprites[0] == this) {
			System.out.println("");
		}
		frameWidth = this.frameSizes[index << 1];
		frameHeight = this.frameSizes[(index << 1) + 1];
		if (this.frames[this.frameBase + index] == null) {
			this.frames[this.frameBase + index] = createFrame(index, frameWidth, frameHeight);
		}
		if (this.frames[this.frameBase + index] != null) {
			// A frame is drawn whole, whatever clip an earlier blit or fill left behind.
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRegion(this.frames[this.frameBase + index], 0, 0, frameWidth, frameHeight, height, x, y, width);
		}
	}

	/**
	 * Decodes every frame not yet built for every palette, counting each new image in the static
	 * totals; e.g. a 30 by 30 frame adds 600 to pixelsCreated.
	 */
	public final Image[] buildFrames(boolean keepData) {
		for (int paletteIndex = 0; paletteIndex < this.paletteCount; paletteIndex++) {
			setPalette(paletteIndex);
			for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++) {
				if (this.frames[this.frameBase + frameIndex] == null) {
					short width = this.frameSizes[frameIndex << 1];
					short height = this.frameSizes[(frameIndex << 1) + 1];
					this.frames[this.frameBase + frameIndex] = createFrame(frameIndex, width, height);
					createdCount++;
					pixelsCreated += width * height * 2 / 3;
				}
			}
		}
		this.keepData = keepData;
		// With a true flag the palette, offsets and packed bytes are dropped once all images
		// exist, so createFrame can no longer be called on this sprite.
		if (this.keepData) {
			this.palette = null;
			this.frameOffsets = null;
			this.pixelData = null;
			this.palette = null;
			this.frameOffsets = null;
			this.pixelData = null;
		}
		// The loop leaves the last palette selected, so palette 0 is restored before returning.
		setPalette(0);
		return this.frames;
	}

	/**
	 * The image is built from the shared static pixel array, so each frame's image is created
	 * before the next decode overwrites it.
	 */
	public final Image createFrame(int index, int width, int height) {
		fillPixels(index, width * height);
		return Image.createRGBImage(pixels, width, height, true);
	}

	public final int getFrameWidth(int index) {
		return this.frameSizes[index << 1];
	}

	public final int getFrameHeight(int index) {
		return this.frameSizes[(index << 1) + 1];
	}

	// Decodes the run-length encoded palette indices of a frame into ARGB pixels.
	private void fillPixels(int index, int size) {
		// Frames of 4000 pixels or more get their own array; smaller ones reuse the shared one,
		// and any stale tail past size is ignored because createRGBImage reads only width * height
		// values.
		if (size < 4000) {
			pixels = sharedBuffer;
		} else {
			pixels = new int[size];
		}
		int pixelIndex = 0;
		for (int offset = this.frameOffsets[index]; offset < this.frameOffsets[index + 1]; offset++) {
			// The high bits hold a run length stored minus one and the low shift bits a palette
			// index; e.g. with shift 4, byte 0x32 writes 4 pixels of color 2 of the current
			// palette. A frame's runs should fill width * height pixels; more would run past the
			// array.
			int count = (this.pixelData[offset] >> this.shift & this.countMask) + 1;
			int color = this.palette[paletteOffset + (this.pixelData[offset] & this.indexMask)];
			while (true) {
				int remaining = count;
				count = remaining - 1;
				if (remaining <= 0) {
					break;
				}
				pixels[pixelIndex++] = color;
			}
		}
	}

	/**
	 * Parses one sprite in this order: flag byte, frame count, optional size pairs, palette count,
	 * colors per palette, shift, every color as a 16-bit value, frameCount + 1 offsets, then the
	 * packed pixel bytes.
	 */
	public static final CompressedSprite read(DataInputStream stream) throws Exception {
		CompressedSprite sprite;
		(sprite = new CompressedSprite()).compressed = stream.readByte() == 0;
		sprite.frameCount = stream.readShort();
		if (sprite.compressed) {
			sprite.frameSizes = new short[sprite.frameCount << 1];
			for (int i = 0; i < sprite.frameCount; i++) {
				sprite.frameSizes[i << 1] = stream.readShort();
				sprite.frameSizes[(i << 1) + 1] = stream.readShort();
			}
		}
		sprite.paletteCount = stream.readByte();
		sprite.paletteSize = stream.readShort();
		sprite.shift = stream.readByte();
		int colors = sprite.paletteCount * sprite.paletteSize;
		sprite.palette = new int[colors];
		for (int c = 0; c < colors; c++) {
			// Expands a 4-bit-per-channel ARGB color to 8 bits per channel.
			int rgb4 = stream.readShort() & 0xffff;
			// Each nibble is multiplied by 0x11 in its channel position, so a nibble n becomes the
			// byte nn; e.g. 0xF84C becomes 0xFF8844CC.
			sprite.palette[c] = ((rgb4 & 0xf000) >>> 12) * 285212672 & ~0xffffff | ((rgb4 & 0xf00) >>> 8) * 1114112 & 0xff0000
					| ((rgb4 & 0xf0) >>> 4) * 4352 & 0xff00 | (rgb4 & 0xf) * 17;
		}
		int frameEntries = sprite.frameCount + 1;
		sprite.frameOffsets = new int[frameEntries];
		for (int e = 0; e < frameEntries; e++) {
			sprite.frameOffsets[e] = stream.readInt();
		}
		// The last offset is the total length of the packed bytes for all frames.
		sprite.pixelData = new byte[sprite.frameOffsets[sprite.frameCount]];
		stream.readFully(sprite.pixelData);
		sprite.frames = new Image[sprite.frameCount * sprite.paletteCount];
		// E.g. shift 3 gives countMask 31 and indexMask 7, so runs of 1 to 32 pixels over 8
		// colors.
		sprite.countMask = 255 >> sprite.shift;
		sprite.indexMask = ~(-1 << sprite.shift);
		// Starting at -1 keeps setPalette(0) from returning early, so the offsets are computed.
		sprite.currentPalette = -1;
		sprite.setPalette(0);
		return sprite;
	}

	/**
	 * Drops every array this sprite holds and the static pixel reference; the next fillPixels on
	 * any sprite assigns pixels again, so other sprites can still decode.
	 */
	public final void release() {
		pixels = null;
		this.frameSizes = null;
		this.palette = null;
		this.frameOffsets = null;
		this.pixelData = null;
		this.frames = null;
		this.palette = null;
		this.frameOffsets = null;
		this.pixelData = null;
		this.frames = null;
	}
}
