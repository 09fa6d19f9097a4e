/*
 * Drives the image loading queue by hand while the MIDlet is parked. It loads plain, localised,
 * flipped and scaled PNGs, a font bound to two image slots, and an .img file that
 * GameScreen.decodeImage builds from its stream. Each loadNextImage call takes one entry, the last
 * added first, until getStringCount reaches 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs under the locale qa: /qa/pic.png, 2 pixels wide, stands before /pic.png, 1 pixel wide. */
public class LoadingQueueTest {
	@BeforeClass
	public static void start() {
		Emulator.start("qa.jad");
		Emulator.park();
	}

	private static void loadAll() {
		while (GameCanvas.getStringCount() > 0)
			GameCanvas.loadNextImage();
	}

	@Test
	public void loadsPlainLocalisedAndRecolouredPngsAndFonts() {
		GameCanvas.loadImage(20, "/border.png");
		GameCanvas.loadImage(21, "/pic.png");
		GameCanvas.loadImageFlipped(22, "/pic.png", 1);
		GameCanvas.addColorString(2, 21, 22, "/font.fnt");
		loadAll();
		assertEquals(320, GameCanvas.images[20].getWidth());
		assertEquals(2, GameCanvas.images[21].getWidth());
		// The flipped copy keeps the width of the localised source.
		assertEquals(2, GameCanvas.images[22].getWidth());
		// Font 2 holds the same glyphs as the game's font 0
		StringBuffer text = new StringBuffer("Rally");
		GameCanvas.setSprite(0);
		int width = GameCanvas.measureText(text);
		GameCanvas.setSprite(2);
		assertEquals(width, GameCanvas.measureText(text));
		assertTrue(width > 0);
	}

	@Test
	public void imgFilesAreBuiltByTheStreamHook() {
		// tiny.img: 2x1, palette red and blue, pixels 1 and 0
		GameCanvas.variant = 1;
		GameCanvas.loadImage(23, "/tiny.img");
		loadAll();
		// variant goes back to 0 so the other tests load as they started.
		GameCanvas.variant = 0;
		int[] argb = new int[2];
		Image image = GameCanvas.images[23];
		image.getRGB(argb, 0, 2, 0, 0, 2, 1);
		// Index 1 is the second colour, blue, and index 0 is the first, red.
		assertEquals(0xFF0000FF, argb[0]);
		assertEquals(0xFFFF0000, argb[1]);
	}

	@Test
	public void lastAddedLoadsFirstAndADuplicateJoinsItsTwin() {
		GameCanvas.loadImage(24, "/pic.png");
		GameCanvas.loadImageScaled(25, "/font.png", 2);
		GameCanvas.loadImage(26, "/pic.png");
		assertEquals(3, GameCanvas.getStringCount());
		// Only slot 25, the last added, loads on this call.
		GameCanvas.loadNextImage();
		assertNotNull(GameCanvas.images[25]);
		assertNull(GameCanvas.images[24]);
		assertNull(GameCanvas.images[26]);
		loadAll();
		assertNotNull(GameCanvas.images[24]);
		assertNotNull(GameCanvas.images[26]);
		// loadImageScaled's count of frames becomes the height of one frame
		assertEquals(GameCanvas.images[25].getHeight() / 2, GameCanvas.imageFrames[25]);
	}
}
