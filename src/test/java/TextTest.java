/*
 * Tests text measuring, wrapping and drawing with a font built here from three glyphs cut from a
 * solid 10x5 image in slot 10. Slot 11 is the image that '{^}' switches to. drawText draws into
 * the graphics given to setGraphics, placed within the clip from pushClip.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
	private static final int FONT = 1, IMAGE = 10, ALT_IMAGE = 11, INK = 0x00FF00, ALT_INK = 0xFF0000;

	private static Image solid(int width, int height, int colour) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		return image;
	}

	/** A font of 'A' and 'B', 4 pixels wide, and ' ', 2 wide, each followed by 1 pixel of spacing. */
	@BeforeClass
	public static void loadFont() throws Exception {
		Emulator.start("rally.jad");
		Emulator.park();
		GameCanvas.images[IMAGE] = solid(10, 5, INK);
		GameCanvas.images[ALT_IMAGE] = solid(10, 5, ALT_INK);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream font = new DataOutputStream(bytes);
		font.write(new byte[] { (byte) 0xAB, 0, 0, 3, 1, 6, 0 });
		int[][] glyphs = { { 'A', 0, 4 }, { 'B', 4, 4 }, { ' ', 8, 2 } };
		for (int[] glyph : glyphs)
			font.write(new byte[] { 0, (byte) glyph[0], 0, (byte) glyph[1], (byte) glyph[2], 5, 5, 1 });
		// The descriptor puts the alternate image slot in bits 16 to 23, the image slot in bits 8
		// to 15 and the font slot in the low byte.
		assertTrue(GameCanvas.loadFont(new ByteArrayInputStream(bytes.toByteArray()), 0x1000000 | ALT_IMAGE << 16 | IMAGE << 8 | FONT));
		GameCanvas.setSprite(FONT);
	}

	@Test
	public void measuresWithoutTheLastSpacingAndCountsLines() {
		assertEquals(9, GameCanvas.measureText(new StringBuffer("AB")));
		// 12 is the width of "A B", 4 + 1 + 2 + 1 + 4; the 19 pixel "AAAA" after the newline does
		// not count.
		assertEquals(12, GameCanvas.measureText(new StringBuffer("A B\nAAAA")));
		// {05} adds 5 pixels: 4 + 1 + 5 + 4 = 14.
		assertEquals(14, GameCanvas.measureText(new StringBuffer("A{05}B")));
		// The empty line after the last newline counts as the third.
		assertEquals(3, GameCanvas.countLines(new StringBuffer("A\nB\n")));
	}

	@Test
	public void wrapsAtTheGivenWidth() {
		StringBuffer text = new StringBuffer("AB AB AB");
		GameCanvas.wrapText(text, 12);
		assertEquals("AB\nAB\nAB", text.toString());
		// With no space on the line the break goes before the character that overflows
		text = new StringBuffer("ABABAB");
		// "ABA" would be 4 + 1 + 4 + 1 + 4 = 14, over 12, so each break falls after two letters.
		GameCanvas.wrapText(text, 12);
		assertEquals("AB\nAB\nAB", text.toString());
	}

	@Test
	public void wrapCountsTheFirstCharacterAfterABrokenSpace() {
		// The second line's first 'B' counts, so "BBB" (14 wide) does not fit in 10
		StringBuffer text = new StringBuffer("A BBB");
		GameCanvas.wrapText(text, 10);
		assertEquals("A\nBB\nB", text.toString());
	}

	/** Draws text on a white 30x5 image and returns the colour of each column. */
	private static int[] draw(String text, int align, int clipWidth) {
		Image target = solid(30, 5, 0xFFFFFF);
		GameCanvas.setGraphics(target.getGraphics());
		GameCanvas.pushClip(0, 0, clipWidth, 5);
		GameCanvas.setTextAlign(align);
		GameCanvas.drawText(new StringBuffer(text), 0, 0);
		GameCanvas.popClip();
		int[] row = new int[30];
		target.getRGB(row, 0, 30, 0, 2, 30, 1);
		for (int i = 0; i < row.length; i++)
			row[i] &= 0xFFFFFF;
		return row;
	}

	@Test
	public void drawsGlyphsWithSpacingMarkupAndImageSwitch() {
		// A covers columns 0 to 3, its spacing and the 5 pixels of {05} leave 4 to 9 white, and B
		// starts at 10.
		int[] row = draw("A{05}B", 0, 30);
		assertEquals(INK, row[3]);
		assertEquals(0xFFFFFF, row[4]);
		assertEquals(0xFFFFFF, row[9]);
		assertEquals(INK, row[10]);
		assertEquals(0xFFFFFF, row[14]);

		// {^} takes no width: B still starts at 5, now in ALT_INK from slot 11.
		row = draw("A{^}B", 0, 30);
		assertEquals(INK, row[0]);
		assertEquals(ALT_INK, row[5]);
	}

	@Test
	public void alignsAndClips() {
		// Centred in a 30 pixel clip: the 4 pixel 'A' covers 13 to 16
		int[] row = draw("A", 1, 30);
		assertEquals(0xFFFFFF, row[12]);
		// (30 - 4) / 2 = 13.
		assertEquals(INK, row[13]);
		assertEquals(INK, row[16]);
		assertEquals(0xFFFFFF, row[17]);
		// B starts at 5, so only its first column falls inside the 6 pixel clip.
		row = draw("AB", 0, 6);
		assertEquals(INK, row[5]);
		assertEquals(0xFFFFFF, row[6]);
	}
}
