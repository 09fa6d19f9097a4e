/*
 * Tests the in-memory PNG builder. encodeImage reads a header stream and returns the offset in
 * pngBuffer of the first row. Each row is a filter byte and then one palette index byte per pixel,
 * and buildImage turns the buffer into an Image. Other tests edit the buffer in place: copyRect
 * between rows, a palette byte followed by writeChunkCrc, and the palette editors, which run after
 * scanChunks has found the palette.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PngTest {
	@BeforeClass
	public static void start() {
		Emulator.start("rally.jad");
	}

	/** The header encodeImage reads: transparent flag, colour count, RGB palette, interlace flag. */
	private static ByteArrayInputStream header(int transparent, int[] colours) {
		byte[] data = new byte[3 + colours.length * 3];
		data[0] = (byte) transparent;
		data[1] = (byte) colours.length;
		for (int i = 0; i < colours.length; i++) {
			data[2 + i * 3] = (byte) (colours[i] >> 16);
			data[3 + i * 3] = (byte) (colours[i] >> 8);
			data[4 + i * 3] = (byte) colours[i];
		}
		return new ByteArrayInputStream(data);
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	private static final int R = 0xFF0000, B = 0x0000FF, G = 0x00FF00;

	@Test
	public void rowsAreWrittenMirroredAndClipped() {
		int pos = GameCanvas.encodeImage(4, 4, header(0, new int[] { R, B }), false);
		GameCanvas.writeEmptyRows(0);
		// Byte pos begins row 0, so pos + 1 and pos + 3 are its pixels 0 and 2, which turn blue;
		// writeEmptyRows left every other pixel at index 0, red.
		GameCanvas.pngBuffer[pos + 1] = 1;
		GameCanvas.pngBuffer[pos + 3] = 1;
		// Row 0 mirrored into row 1, into row 2 moved 2 pixels left, and into row 3 moved 2
		// pixels right with a second row that falls below the image
		GameCanvas.copyRect(0, 0, 4, 1, 0, 0, 1, false);
		GameCanvas.copyRect(0, 0, 4, 1, 0, -2, 2, false);
		GameCanvas.copyRect(0, 0, 4, 2, 0, 2, 3, false);
		// Row 0 is B R B R and its mirror is R B R B; shifted left 2 that leaves R B R R, and
		// shifted right 2 it gives R R R B.
		assertArrayEquals(new int[] { B, R, B, R, R, B, R, B, R, B, R, R, R, R, R, B }, pixels(GameCanvas.buildImage()));
	}

	@Test
	public void paletteEditedInPlaceStillDecodes() {
		GameCanvas.encodeImage(2, 1, header(0, new int[] { R }), false);
		GameCanvas.writeEmptyRows(0);
		// The palette's first entry starts at getDataPos, so byte 1 is its green: red FF0000 turns
		// yellow FFFF00.
		GameCanvas.pngBuffer[GameCanvas.getDataPos() + 1] = (byte) 0xFF;
		GameCanvas.writeChunkCrc();
		assertArrayEquals(new int[] { 0xFFFF00, 0xFFFF00 }, pixels(GameCanvas.buildImage()));
	}

	@Test
	public void extraPaletteFollowsStreamColoursAtTheGivenSize() {
		int pos = GameCanvas.encodeImage(3, 2, header(0, new int[] { R }), new int[][] { { G } });
		GameCanvas.writeEmptyRows(0);
		// Rows are 4 bytes apart here, so pos + 6 is pixel 1 of row 1, set to index 1, the extra
		// palette's G.
		GameCanvas.pngBuffer[pos + 4 + 2] = 1;
		Image image = GameCanvas.buildImage();
		assertEquals(3, image.getWidth());
		assertArrayEquals(new int[] { R, R, R, R, G, R }, pixels(image));
	}

	@Test
	public void trueColourKeepsAlpha() throws Exception {
		Method encode = GameCanvas.class.getDeclaredMethod("encodeImageCore", int.class, int.class, java.io.InputStream.class, boolean.class, int[][].class);
		encode.setAccessible(true);
		int pos = (Integer) encode.invoke(null, 2, 1, header(1, new int[] { R, B }), true, null);
		assertEquals(-1, GameCanvas.getDataPos());
		// The palette waits at the end of pngBuffer as RGBA, colour 0 transparent
		byte[] buffer = GameCanvas.pngBuffer;
		// Colour 0's alpha is 5 bytes from the end and is 0; colour 1's alpha is the last byte,
		// 0xFF.
		assertEquals(0, buffer[buffer.length - 5]);
		assertEquals(-1, buffer[buffer.length - 1]);
		GameCanvas.writeEmptyRows(0);
		// Colour 1's four RGBA bytes become pixel 0; pixel 1 stays all zero, so its alpha is 0.
		System.arraycopy(buffer, buffer.length - 4, buffer, pos + 1, 4);
		Image image = GameCanvas.buildImage();
		int[] argb = new int[2];
		image.getRGB(argb, 0, 2, 0, 0, 2, 1);
		assertEquals(0xFF0000FF, argb[0]);
		assertEquals(0, argb[1] >>> 24);
	}

	/** Builds a PNG of one row, a pixel for each colour, and lets scanChunks find its palette. */
	private static int palettePng(int[] colours) {
		int pos = GameCanvas.encodeImage(colours.length, 1, header(0, colours), false);
		for (int i = 0; i < colours.length; i++)
			GameCanvas.pngBuffer[pos + 1 + i] = (byte) i;
		GameCanvas.buildImage();
		// signature, IHDR, PLTE of 256 entries, IDAT of one row, IEND
		int size = 8 + 25 + 780 + 23 + colours.length + 1 + 12;
		GameCanvas.scanChunks(size);
		return size;
	}

	private static int[] recoloured(int size) {
		// This is the same order as GameScreen.decodeImage: scanChunks, an editor, fixChunkCrc,
		// then Image.createImage over the first size bytes.
		GameCanvas.fixChunkCrc();
		return pixels(Image.createImage(GameCanvas.pngBuffer, 0, size));
	}

	@Test
	public void paletteEditorsRecolourAsTheirRulesSay() {
		int size = palettePng(new int[] { 0, 0xC86432 });
		GameCanvas.fillTransparent(0, 0x123456);
		assertArrayEquals(new int[] { 0x123456, 0xC86432 }, recoloured(size));
		// Each channel lifted by 64, clamped, and scaled back by 255/256
		GameCanvas.adjustLuma(64, 0);
		assertArrayEquals(new int[] { 0x517395, 0xFFA371 }, recoloured(size));

		size = palettePng(new int[] { 0xC86432 });
		GameCanvas.shiftHue(192, 0, 0);
		assertArrayEquals(new int[] { 0x3295C6 }, recoloured(size));
	}

	@Test
	public void hueShiftWrapsAtAFullTurn() {
		int size = palettePng(new int[] { 0xC86432 });
		// -128 and 256 lie 384 apart, which this test takes as one full turn.
		GameCanvas.shiftHue(-128, 0, 0);
		int[] back = recoloured(size);
		size = palettePng(new int[] { 0xC86432 });
		GameCanvas.shiftHue(256, 0, 0);
		assertArrayEquals(back, recoloured(size));
	}
}
