import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs under the locale qa, whose files are in src/test/resources. */
public class ResourceLoaderTest {
	@BeforeClass
	public static void start() {
		Emulator.start("qa.jad");
	}

	@Test
	public void messagesFollowThePropertiesRules() throws Exception {
		assertNull(ResourceLoader.getMessage("#"));
		assertNull(ResourceLoader.getMessage("!"));
		assertEquals("value one", ResourceLoader.getMessage("spaced"));
		assertEquals("value two", ResourceLoader.getMessage("colon"));
		assertEquals("value three", ResourceLoader.getMessage("blank"));
		assertEquals("first second", ResourceLoader.getMessage("joined"));
		assertEquals("kept", ResourceLoader.getMessage("ends\\"));
		assertEquals("a\tb", ResourceLoader.getMessage("tab"));
		assertEquals("A\u00e9", ResourceLoader.getMessage("uni"));
		assertEquals("???", ResourceLoader.getMessage("bad"));
		assertEquals("v", ResourceLoader.getMessage("esc=key"));
		assertEquals("Lap 2/5", ResourceLoader.formatMessage("lap", new Object[] { new Integer(2), new Integer(5) }));
		// A continued line ending in CRLF joins the next line, not the empty string after CR
		assertEquals("one two", ResourceLoader.getMessage("crlf"));
		assertNull(ResourceLoader.getMessage("two"));
		// With no messages file for the locale, the static initializer's load reports false
		Method load = ResourceLoader.class.getDeclaredMethod("loadMessagesFor", String.class);
		load.setAccessible(true);
		assertEquals(Boolean.FALSE, load.invoke(null, "none"));
	}

	@Test
	public void tablesKeepKeysInFileOrder() throws Exception {
		assertArrayEquals(new String[] { "Red Car", "Blue Car ", "Green Car", "Yellow Car" }, ResourceLoader.loadTable("cars"));
		try {
			ResourceLoader.loadTable("missing");
			fail();
		} catch (LoadException e) {
		}
	}

	@Test
	public void tableSliceReadsTheAskedEntries() throws Exception {
		assertArrayEquals(new String[] { "Blue Car ", "Green Car" }, ResourceLoader.loadTableSlice("cars", 1, 2));
	}

	@Test
	public void localisedCopiesComeFirst() throws Exception {
		assertEquals("/properties/qa/cars.tbl", ResourceLoader.resolvePath("/cars.tbl"));
		assertEquals("/pic.png", ResourceLoader.resolvePath("/pic.png"));
		// /qa/pic.png is 2 pixels wide and 68 bytes long, /pic.png 1 pixel; /border.png has no copy
		assertEquals(2, ResourceLoader.loadImage("/pic.png").getWidth());
		assertEquals(320, ResourceLoader.loadImage("/border.png").getWidth());
		assertEquals(68, ResourceLoader.openResource("/pic.png").available());
		assertEquals(34, ResourceLoader.openResource("/short.mid").available());
	}
}
