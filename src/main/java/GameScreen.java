/*
 * The game's own screens over the engine in GameCanvas: the title menu, the resources it loads,
 * the hooks the engine calls back (image decoding, font data, pause and resume events) and the
 * settings record, which a thread of its own writes so the frame loop never waits on it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen implements Runnable {
	static final int IMAGE_BORDER = 0;
	static final int IMAGE_FONT = 1;
	static final int IMAGE_FONT_SELECTED = 2;
	static final int FONT = 0;
	static final int MENU_SOUND = 0;
	static final int MENU_EXIT = 1;
	private static final String MUSIC = "/title.mid";
	private static final String RECORD_STORE = "settings";

	private static String[] menu;
	private static int selected;
	private static boolean loaded;
	private static boolean soundOn = true;
	private static boolean musicPaused;
	private static RecordStore records;
	private static Thread submitThread;
	private static boolean submitPending;
	private static final Object submitLock = new Object();

	private GameScreen() {
	}

	static void startSubmitThread() {
		submitThread = new Thread(new GameScreen());
		submitThread.start();
	}

	public void run() {
		while (true) {
			synchronized (submitLock) {
				while (!submitPending && submitThread != null) {
					try {
						submitLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// What is pending is written before the thread ends
				if (!submitPending)
					return;
				submitPending = false;
			}
			writeRecord();
		}
	}

	private static void submit() {
		synchronized (submitLock) {
			submitPending = true;
			submitLock.notify();
		}
	}

	private static void writeRecord() {
		byte[] data = { (byte) (soundOn ? 1 : 0) };
		try {
			if (records.getNumRecords() == 0)
				records.addRecord(data, 0, data.length);
			else
				records.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException e) {
		}
	}

	static void openRecords() {
		try {
			records = RecordStore.openRecordStore(RECORD_STORE, true);
			if (records.getNumRecords() > 0)
				soundOn = records.getRecord(1)[0] != 0;
		} catch (RecordStoreException e) {
		}
		GameCanvas.reset(false, soundOn);
	}

	static void closeRecords() {
		Thread thread = submitThread;
		synchronized (submitLock) {
			submitThread = null;
			submitLock.notify();
		}
		try {
			thread.join();
			records.closeRecordStore();
		} catch (InterruptedException e) {
		} catch (RecordStoreException e) {
		}
	}

	static void loadResources() {
		// The queue loads the last added first
		GameCanvas.resetStrings();
		GameCanvas.addColorString(FONT, IMAGE_FONT, IMAGE_FONT_SELECTED, "/font.fnt");
		GameCanvas.loadImageFlipped(IMAGE_FONT_SELECTED, "/font.png", 1);
		GameCanvas.loadImage(IMAGE_FONT, "/font.png");
		GameCanvas.loadImage(IMAGE_BORDER, "/border.png");
		while (GameCanvas.getStringCount() > 0)
			GameCanvas.loadNextImage();
		try {
			menu = ResourceLoader.loadTable("menu");
		} catch (Exception e) {
			throw new RuntimeException("menu table: " + e);
		}
		GameCanvas.loadTrack(0, MUSIC);
		loaded = true;
	}

	static void updateScreen() {
		if (GameCanvas.isJustPressed(3)) {
			selected = (selected + menu.length - 1) % menu.length;
		} else if (GameCanvas.isJustPressed(4)) {
			selected = (selected + 1) % menu.length;
		} else if (GameCanvas.isJustPressed(19) || GameCanvas.isJustPressed(5)) {
			if (selected == MENU_SOUND) {
				toggleSound();
			} else if (selected == MENU_EXIT) {
				GameCanvas.shutdown();
			}
		}
	}

	private static void toggleSound() {
		if (soundOn)
			pauseMusic();
		soundOn = !soundOn;
		// MicroEmulator's MIDI player closes itself at the end of its track, so an ended track is
		// loaded anew, while sound is still off so that loadTrack does not stop a closed player
		if (soundOn && !musicPaused)
			GameCanvas.loadTrack(0, MUSIC);
		GameCanvas.reset(false, soundOn);
		if (soundOn) {
			musicPaused = false;
			GameCanvas.playTrack(0);
		}
		submit();
	}

	private static void pauseMusic() {
		if (GameCanvas.isPlaying()) {
			// The host closes the player at the end of its track before it tells endOfMedia, and
			// stopping a closed player throws: that track has ended, not paused
			try {
				GameCanvas.pauseTrack(0);
				musicPaused = true;
			} catch (IllegalStateException e) {
			}
		}
	}

	static boolean handleKey(int event, int unused) {
		switch (event) {
			case 0:
				GameCanvas.controlTimer(0, 0);
				pauseMusic();
				return true;
			case 1:
				GameCanvas.controlTimer(1, 0);
				return true;
			case 6:
				if (soundOn && musicPaused) {
					musicPaused = false;
					GameCanvas.playTrack(0);
				}
				return true;
		}
		return false;
	}

	static void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x102040);
		g.fillRect(0, 0, 240, 320);
		if (!loaded)
			return;
		GameCanvas.setGraphics(g);
		GameCanvas.pushClip(0, 0, 240, 320);
		GameCanvas.setSprite(FONT);
		// Centred in the clip
		GameCanvas.setTextAlign(1);
		StringBuffer text = GameCanvas.textBuffer;
		text.setLength(0);
		text.append(ResourceLoader.getMessage("title"));
		GameCanvas.drawText(text, 0, 80);
		for (int i = 0; i < menu.length; i++) {
			text.setLength(0);
			// '^' switches to the recoloured font image
			if (i == selected)
				text.append("{^}");
			text.append(menu[i]);
			if (i == MENU_SOUND)
				text.append(' ').append(ResourceLoader.getMessage(soundOn ? "sound.on" : "sound.off"));
			GameCanvas.drawText(text, 0, 160 + i * 30);
		}
		GameCanvas.popClip();
	}

	static void loadChunk(InputStream stream, int size, int descriptor) {
		GameCanvas.loadFont(stream, descriptor);
	}

	static Image decodeImage(InputStream stream, int size, int value) {
		if (stream == null) {
			// The PNG that loadNextImage read into pngBuffer, recoloured for its slot
			GameCanvas.scanChunks(size);
			if (value >> 16 == IMAGE_FONT_SELECTED)
				GameCanvas.shiftHue(160, 0, 0);
			GameCanvas.fixChunkCrc();
			return Image.createImage(GameCanvas.pngBuffer, 0, size);
		}
		try {
			int width = stream.read();
			int height = stream.read();
			int pos = GameCanvas.encodeImage(width, height, stream, false);
			DataInputStream rows = new DataInputStream(stream);
			for (int y = 0; y < height; y++)
				rows.readFully(GameCanvas.pngBuffer, pos + y * (width + 1) + 1, width);
			return GameCanvas.buildImage();
		} catch (IOException e) {
			return null;
		}
	}

	static Image renderSprite(int size, int value) {
		return decodeImage(null, size, value);
	}

	static void stepGame() {
		updateScreen();
	}

	static void paint2(Graphics g) {
		paint(g);
	}

	static boolean onEvent(int event, int unused) {
		return handleKey(event, unused);
	}

	static void readChunk(InputStream stream, int size, int value) {
		loadChunk(stream, size, value);
	}
}
