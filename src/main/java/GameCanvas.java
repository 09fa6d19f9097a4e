/*
 * Runs a full-screen MIDP canvas whose own thread drives a loop of about 30 ms per frame. Each
 * frame samples key bits, starts a queued track, calls the GameScreen update chosen by variant,
 * then repaints with the 240x320 play area centered and any margins filled. Static shared state
 * sits alongside it: MIDI players with one current and one queued track, a list of resource paths
 * that loadNextImage pops from the end, key bitmasks, a pausable millisecond timer, a fixed-point
 * sine table, and bitmap-font layout and drawing. A PNG builder works inside pngBuffer in a fixed
 * order: encodeImageCore writes the header, palette and IDAT start; callers fill rows through
 * writeEmptyRows or copyRect; buildImage adds the checksums and IEND and then creates the Image.
 * Palette recoloring runs scanChunks first, then fillTransparent, adjustLuma or shiftHue, then
 * fixChunkCrc.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor stores itself in instance, and loadTrack registers that object as every player's
 * listener, so the canvas must exist before any track is loaded.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Selects which GameScreen methods the loop, paint, player actions, decoding and chunk loading
	 * call. Only 0 and 1 are handled; any other value makes those calls do nothing.
	 */
	static int variant;
	static final Image[] images = new Image[64];
	/**
	 * Holds the frame count passed at queue time until loadNextImage replaces it with the
	 * per-frame height, for example a 96-pixel-high image with 4 frames becomes 24.
	 */
	static final short[] imageFrames = new short[64];
	private static GameCanvas instance;
	private static Thread thread;
	/**
	 * hidden, resumePending and exiting are set from UI callbacks and polled by the loop thread.
	 */
	private static boolean hidden;
	private static boolean resumePending;
	private static boolean exiting;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Centers the 240x320 play area on larger screens, for example a width of 320 gives offsetX
	 * (320-240)/2 = 40. Smaller screens keep 0.
	 */
	private static int offsetX;
	private static int offsetY;
	private static boolean clearScreen;
	private static boolean musicEnabled;
	private static boolean effectsEnabled;
	/**
	 * Evaluated once at class load from the lowercased platform property. It only decides whether
	 * loadTrack sets a volume level.
	 */
	private static boolean isNokia = System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") >= 0;
	private static final Player[] players = new Player[16];
	/**
	 * A slot marked true is gated by effectsEnabled in playTrack, and an unmarked slot by
	 * musicEnabled. loadTrack marks every slot it loads.
	 */
	private static final boolean[] playerLoaded = new boolean[16];
	/**
	 * The one player treated as playing. It is cleared on end of media, by pauseTrack on that same
	 * player, or by reset.
	 */
	private static Player currentPlayer;
	/**
	 * pendingTrack starts at 0, so the first frame with no current player calls playTrack(0).
	 * After that, -1 means nothing is queued.
	 */
	private static int pendingTrack;
	private static int pendingDelay;
	private static int reservedValue = 0;

	/**
	 * Only drops the reference to the current player and sets the flags. No player is stopped, and
	 * resetPlayer is not read.
	 */
	static void reset(boolean resetPlayer, boolean effectsOn) {
		currentPlayer = null;
		musicEnabled = false;
		effectsEnabled = effectsOn;
	}

	static boolean isPlaying() {
		if (currentPlayer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Called by a player's event thread. Clearing currentPlayer at end of media lets the next loop
	 * frame start the queued track.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (player == currentPlayer && event.equals(END_OF_MEDIA)) {
			currentPlayer = null;
		}
	}

	/**
	 * pauseTrack runs first so the player is stopped and no longer current before its resources
	 * are released. The slot is always emptied, even if the state check skips close().
	 */
	static void stopTrack(int index) {
		if (players[index] == null) {
			return;
		}
		pauseTrack(index);
		// Deallocating first drops a prefetched player to REALIZED so it can then be closed.
		if (players[index].getState() == Player.PREFETCHED) {
			players[index].deallocate();
		}
		if (players[index].getState() == Player.REALIZED || players[index].getState() == Player.UNREALIZED) {
			players[index].close();
		}
		players[index] = null;
	}

	/**
	 * When a player is still current, the request is only remembered. A later call overwrites an
	 * earlier queued track, and the loop starts it once currentPlayer becomes null. A
	 * MediaException leaves nothing current.
	 */
	static void playTrack(int track) {
		if (!musicEnabled && !playerLoaded[track]) {
			return;
		}
		if (!effectsEnabled && playerLoaded[track]) {
			return;
		}
		if (currentPlayer != null) {
			if (pendingDelay <= 0) {
				pendingTrack = track;
				pendingDelay = 0;
			}
			return;
		}
		try {
			if (players[track] != null) {
				players[track].start();
				currentPlayer = players[track];
			}
			return;
		} catch (MediaException ex) {
			return;
		}
	}

	/**
	 * When both music and effects are off this does nothing. stop() keeps the player prefetched so
	 * playTrack can start it again.
	 */
	static void pauseTrack(int index) {
		if (!musicEnabled && !effectsEnabled) {
			return;
		}
		try {
			if (players[index] != null) {
				players[index].stop();
				if (currentPlayer == players[index]) {
					currentPlayer = null;
				}
			}
			return;
		} catch (MediaException ex) {
			return;
		}
	}

	/**
	 * The MIDI stream comes from the class's resources. Realizing and prefetching here moves
	 * decoding cost out of playTrack. The listener is the canvas instance. IO and media failures
	 * end silently and can leave a partly set slot.
	 */
	static void loadTrack(int index, String path) {
		// Any earlier player in the slot is stopped and closed first.
		if (players[index] != null) {
			stopTrack(index);
		}
		try {
			InputStream stream = players.getClass().getResourceAsStream(path);
			players[index] = Manager.createPlayer(stream, "audio/midi");
			playerLoaded[index] = true;
			if (players[index] != null) {
				players[index].addPlayerListener(instance);
				players[index].realize();
				players[index].prefetch();

				// Sets the volume control to level 50 only when the platform check matched.
				if (isNokia) {
					((VolumeControl) players[index].getControl("VolumeControl")).setLevel(50);
				}
			}
			stream.close();
			return;
		} catch (IOException ex) {
			return;
		} catch (MediaException ex) {
			return;
		}
	}

	/**
	 * Loops until count bytes have been read. Any exception, checked or not, is passed on
	 * unchanged through rethrow, so callers need no throws clause.
	 */
	private static void readFully(InputStream stream, byte[] buffer, int offset, int count) {
		try {
			while (true) {
				int i = stream.read(buffer, offset, count);
				offset += i;
				if ((count -= i) <= 0) {
					break;
				}
			}
		} catch (Throwable oe) {
			throw rethrow(oe);
		}
	}

	/**
	 * skip() may skip fewer bytes than asked, so it repeats until count reaches zero or below.
	 */
	static void skipBytes(InputStream stream, int count) {
		try {
			while (true) {
				int i = (int) stream.skip(count);
				if ((count -= i) <= 0) {
					break;
				}
			}
		} catch (Throwable oe) {
			throw rethrow(oe);
		}
	}

	/**
	 * The standard 8-byte PNG signature that every built image starts with.
	 */
	private static final byte[] pngSignature = {
			-119, 80, 78, 71, 13, 10, 26, 10
	};

	/**
	 * Both overloads build a palette image. The extra palette rows are appended after the colors
	 * read from the stream.
	 */
	static int encodeImage(int width, int height, InputStream stream, boolean unusedFlag) {
		return encodeImageCore(width, height, stream, false, null);
	}

	static int encodeImage(int width, int height, InputStream stream, int[][] palette) {
		return encodeImageCore(width, height, stream, false, palette);
	}

	/**
	 * outPos is the write cursor into pngBuffer. After encodeImageCore it points at the first
	 * row's filter byte, and buildImage advances it past all rows.
	 */
	private static int outPos;
	private static int imageDataPos;
	/**
	 * chunkPos marks the IDAT type field, so buildImage can compute that chunk's CRC once the
	 * pixel data is complete.
	 */
	private static int chunkPos;
	private static int imageWidth;
	private static int imageHeight;
	private static int trailerSize;
	/**
	 * One buffer is shared by every image being built. The whole PNG, including the RGBA color
	 * trailer at its end, must fit in 65536 bytes.
	 */
	static final byte[] pngBuffer = new byte[65536];

	/**
	 * Stream layout: one transparency byte, one color count, count*3 RGB bytes, then one interlace
	 * byte. Writes the signature, IHDR, PLTE (plus tRNS) or an RGBA trailer, and the IDAT headers.
	 * Returns the offset where pixel rows start, each row being one filter byte followed by its
	 * pixels.
	 */
	private static int encodeImageCore(int width, int height, InputStream stream, boolean trueColor, int[][] palette) {
		try {
			outPos = 0;
			GameCanvas.trueColor = trueColor;
			imageWidth = width;
			imageHeight = height;
			for (int p = 0; p < pngSignature.length; ++p) {
				pngBuffer[outPos++] = pngSignature[p];
			}
			// 13 is the IHDR data length. chunkStart is taken after it because the CRC covers only
			// the type and the data.
			writeInt(13);
			int chunkStart = outPos;
			// IHDR
			writeInt(1229472850);
			writeInt(width);
			writeInt(height);
			// Bit depth 8 and color type 6 (RGBA) or 3 (indexed), followed by compression, filter
			// and interlace methods, all zero.
			writeByte(8);
			writeByte(trueColor ? 6 : 3);
			writeByte(0);
			writeByte(0);
			writeByte(0);
			writeChunk(chunkStart);
			boolean transparent = stream.read() != 0;
			int colorCount = stream.read();
			int pad;
			if (!trueColor) {
				int total = colorCount;
				if (palette != null) {
					for (int p = 0; p < palette.length; p++) {
						total += palette[p].length;
					}
				}
				// Pads the palette to 256 entries so PLTE always has 768 bytes. For example, 20
				// stream colors plus palette rows of 8 and 4 gives pad 224.
				pad = 256 - total;
				writeInt(768);
				int paletteStart = outPos;
				// PLTE
				writeInt(1347179589);
				// imageDataPos keeps the start of the palette bytes for getDataPos and
				// writeChunkCrc.
				imageDataPos = outPos;
				int remaining = colorCount * 3;
				int read;
				// read may return fewer bytes than asked, so it repeats until all count*3 palette
				// bytes are in place.
				do {
					read = stream.read(pngBuffer, outPos, remaining);
					outPos += read;
				} while ((remaining -= read) > 0);
				if (palette != null) {
					for (int p = 0; p < palette.length; p++) {
						int[] entries = palette[p];
						for (int e = 0; e < entries.length; e++) {
							// Each entry is packed 0xRRGGBB. The byte casts in writeByte drop the
							// higher bits.
							writeByte(entries[e] >> 16);
							writeByte(entries[e] >> 8);
							writeByte(entries[e]);
						}
					}
				}
				for (int p = 0; p < pad; ++p) {
					writeByte(0);
					writeByte(0);
					writeByte(0);
				}
				writeChunk(paletteStart);
				if (transparent) {
					// A one-byte tRNS gives palette entry 0 alpha 0. Under PNG rules all later
					// entries stay opaque.
					writeInt(1);
					int tStart = outPos;
					// tRNS: palette entry 0 is transparent
					writeInt(1951551059);
					writeByte(0);
					writeChunk(tStart);
				}
			} else {
				// In RGBA mode the colors go to the end of pngBuffer as 4-byte quads. They are
				// read as 3-byte triples just before their final place and expanded forward. dst
				// starts n bytes before src and never passes it, so no unread byte is overwritten.
				trailerSize = colorCount << 2;
				int src = pngBuffer.length - colorCount * 3;
				readFully(stream, pngBuffer, src, colorCount * 3);
				int dst = pngBuffer.length - trailerSize;
				while (src < pngBuffer.length) {
					pngBuffer[dst++] = pngBuffer[src++];
					pngBuffer[dst++] = pngBuffer[src++];
					pngBuffer[dst++] = pngBuffer[src++];
					// Alpha 255, so every color is opaque unless the transparency flag clears the
					// first one below.
					pngBuffer[dst++] = -1;
				}
				if (transparent) {
					pngBuffer[pngBuffer.length - trailerSize + 3] = 0;
				}
			}
			int chunkLength;
			if (trueColor) {
				// Each row is one filter byte plus 4 bytes per pixel (RGBA) or 1 byte per pixel
				// (palette). A 16x16 palette image gives 16*17 = 272.
				chunkLength = height * ((width << 2) + 1);
			} else {
				chunkLength = height * (width + 1);
			}
			// The 11 extra IDAT bytes are 2 for the zlib header, 5 for the stored-block header and
			// 4 for the Adler-32 that buildImage appends.
			writeInt(chunkLength + 11);
			chunkPos = outPos;
			// IDAT with a zlib header and one stored block
			writeInt(1229209940);
			// 0x08 0x1D is a deflate zlib header whose 16-bit value, 2077, is a multiple of 31 as
			// the format's check requires.
			writeByte(8);
			writeByte(29);
			// Starts a single final stored block, followed by LEN little-endian and its ones'
			// complement NLEN. This only fits if chunkLength is at most 65535.
			writeByte(1);
			writeByte(chunkLength & 255);
			writeByte(chunkLength >> 8);
			// Subtraction binds tighter than &, so this is (65535 - chunkLength) & 255.
			writeByte(65535 - chunkLength & 255);
			writeByte(65535 - chunkLength >> 8);
			interlaced = stream.read() != 0;
			return outPos;
		} catch (Throwable oe) {
			throw rethrow(oe);
		}
	}

	/**
	 * Gives callers the palette bytes of the last palette image, so they can edit colors before
	 * buildImage. Returns -1 in RGBA mode.
	 */
	static int getDataPos() {
		if (trueColor) {
			return -1;
		}
		return imageDataPos;
	}

	/**
	 * PLTE's CRC was written when the chunk was built, so this must run after any palette edit.
	 * Only the low 16 bits of the length are read; 768 is stored as 3 and 0.
	 */
	static void writeChunkCrc() {
		if (trueColor) {
			return;
		}
		// start is the chunk type field, 4 bytes before the palette data. Moving start by len+4
		// lands on the CRC that follows the data.
		int start = imageDataPos - 4;
		int len = (pngBuffer[start - 2] & 255) << 8 | pngBuffer[start - 1] & 255;
		start += len + 4;
		int crc = crc32(pngBuffer, imageDataPos - 4, len + 4);
		pngBuffer[start] = (byte) (crc >> 24);
		pngBuffer[start + 1] = (byte) (crc >> 16);
		pngBuffer[start + 2] = (byte) (crc >> 8);
		pngBuffer[start + 3] = (byte) crc;
	}

	/**
	 * Zeroes the pixel area without moving outPos. In palette mode every byte, including filter
	 * bytes, becomes 0. In RGBA mode the filter byte is skipped, and buildImage sets it later.
	 */
	static void writeEmptyRows(int unusedValue) {
		int pos = outPos;
		if (trueColor) {
			int y = 0;
			while (y < imageHeight) {
				y++;
				++pos;
				int x = 0;
				while (x < imageWidth) {
					x++;
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
				}
			}
		} else {
			int remaining = imageHeight * (imageWidth + 1);
			do {
				pngBuffer[pos++] = 0;
			} while (--remaining != 0);
		}
	}

	/**
	 * Copies a block inside the pixel area, mirrored horizontally: destination column x takes
	 * source column width-1-x, so with width 4, column 0 gets source column 3. The +1 skips each
	 * row's filter byte. Only the destination is clipped; the source coordinates are used as
	 * given.
	 */
	static void copyRect(int srcX, int srcY, int width, int height, int unusedValue, int dstX, int dstY, boolean unusedFlag) {
		int stride = trueColor ? (imageWidth << 2) + 1 : imageWidth + 1;
		int shift = trueColor ? 2 : 0;
		// startOffset is the byte offset of the last source pixel in the row, and step moves one
		// pixel left (1 byte, or 4 in RGBA).
		int startOffset = (width - 1) << shift;
		int step = -1 << shift;
		int src = outPos + srcY * stride + (srcX << shift) + 1;
		int dst = outPos + dstY * stride + (dstX << shift) + 1;
		int w = width;
		if (dstX + width > imageWidth) w = imageWidth - dstX;
		int h = height;
		if (dstY + height > imageHeight) h = imageHeight - dstY;
		int skipX = dstX < 0 ? -dstX : 0;
		int skipY = dstY < 0 ? -dstY : 0;
		src += stride * skipY;
		dst += stride * skipY;
		// Each row is copied mirrored horizontally
		for (int y = skipY; y < h; y++) {
			// Destination columns cut off on the left must also skip source columns from the right
			// end. With width 4 and dstX -1, skipX is 1, sx starts at 2, and destination column 1
			// gets source column 2.
			int sx = startOffset + step * skipX;
			if (trueColor) {
				for (int x = skipX << 2; x < (w << 2); x += 4) {
					int out = dst + x;
					pngBuffer[out++] = pngBuffer[src + sx];
					pngBuffer[out++] = pngBuffer[src + sx + 1];
					pngBuffer[out++] = pngBuffer[src + sx + 2];
					pngBuffer[out] = pngBuffer[src + sx + 3];
					sx += step;
				}
			} else {
				for (int x = skipX; x < w; x++) {
					pngBuffer[dst + x] = pngBuffer[src + sx];
					sx += step;
				}
			}
			src += stride;
			dst += stride;
		}
	}

	/**
	 * Must be called with outPos still at the value encodeImageCore returned. It sets each row's
	 * filter byte to 0 (None), moves outPos past all rows, appends Adler-32, the IDAT CRC and an
	 * empty IEND, then decodes the buffer into an Image.
	 */
	static Image buildImage() {
		int size;
		if (trueColor) {
			int y = 0;
			while (y < imageHeight) {
				y++;
				pngBuffer[outPos] = 0;
				outPos += (imageWidth << 2) + 1;
			}
			size = ((imageWidth << 2) + 1) * imageHeight;
		} else {
			int y = 0;
			while (y < imageHeight) {
				y++;
				pngBuffer[outPos] = 0;
				outPos += imageWidth + 1;
			}
			size = (imageWidth + 1) * imageHeight;
		}
		int remaining = size;
		// p0 is the start of the pixel rows, which are the exact bytes of the stored deflate
		// block.
		int p0 = outPos - size;
		byte[] data1 = pngBuffer;
		// Adler-32 of the image data
		int s1 = 1;
		int s2 = 0;
		// Taking the modulus every 3600 bytes keeps s2 in int range. Its worst case after a group
		// is 65520*3601 + 255*3600*3601/2, about 1.89 billion, just under Integer.MAX_VALUE.
		while (remaining >= 3600) {
			remaining -= 3600;
			int group = 450;
			do {
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
			} while (--group != 0);
			s1 %= 65521;
			s2 %= 65521;
		}
		if (remaining != 0) {
			while (remaining >= 8) {
				remaining -= 8;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
				s1 += data1[p0++] & 255;
				s2 += s1;
			}
			while (remaining-- != 0) {
				s1 += data1[p0++] & 255;
				s2 += s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}
		// Adler-32 is stored as s2 in the high half and s1 in the low half, big-endian, closing
		// the zlib stream.
		writeInt(s1 | s2 << 16);
		writeChunk(chunkPos);
		// IEND carries no data, so its length is 0 and its CRC covers only the type.
		writeInt(0);
		int start = outPos;
		// IEND
		writeInt(1229278788);
		writeChunk(start);
		return Image.createImage(pngBuffer, 0, outPos);
	}

	/**
	 * Writes big-endian, as PNG lengths, types and CRCs require, and advances outPos by 4.
	 */
	private static void writeInt(int value) {
		pngBuffer[outPos++] = (byte) (value >> 24);
		pngBuffer[outPos++] = (byte) (value >> 16);
		pngBuffer[outPos++] = (byte) (value >> 8);
		pngBuffer[outPos++] = (byte) value;
	}

	private static void writeByte(int value) {
		pngBuffer[outPos++] = (byte) value;
	}

	/**
	 * start must be the chunk's type field, not its length, because PNG CRCs cover the type plus
	 * the data.
	 */
	private static void writeChunk(int start) {
		int crc = crc32(pngBuffer, start, outPos - start);
		writeInt(crc);
	}

	private static final int[] crcTable;

	static {
		// Builds the standard reflected CRC-32 table used by PNG, with -306674912 as the signed
		// form of its polynomial. c is incremented before the body, so c-1 is the entry index.
		crcTable = new int[256];
		int c = 0;
		int limit = crcTable.length;
		while (c < limit) {
			c++;
			int crc = c - 1;
			int k = 0;
			while (k < 8) {
				k++;
				if ((crc & 1) != 0) {
					crc = -306674912 ^ crc >>> 1;
				} else {
					crc >>>= 1;
				}
			}
			crcTable[c - 1] = crc;
		}
	}


	/**
	 * Standard CRC-32: the register starts at all ones and is inverted at the end. The main loop
	 * is unrolled eight bytes at a time, and the tail loop handles the remaining bytes.
	 */
	static int crc32(byte[] bytes, int pos, int remaining) {
		int crc = -1;

		while (remaining >= 8) {
			remaining -= 8;
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
		}

		while (remaining-- != 0) {
			crc = crcTable[(crc ^ bytes[pos++]) & 0xFF] ^ (crc >>> 8);
		}

		return ~crc;
	}

	private static boolean trueColor;
	private static boolean interlaced;
	private static int paletteSize;

	/**
	 * Walks chunks from just after the signature. It stops at IEND or at the first PLTE, whose
	 * data position, length and entry count it records; 768 bytes gives 256 entries. Skipped
	 * chunks advance by their data plus 4 CRC bytes. If no PLTE is found, pngData stays null.
	 */
	static void scanChunks(int end) {
		byte[] buf = pngBuffer;
		int pos = 0;
		pngData = null;
		pos += pngSignature.length;
		while (pos < end) {
			int len = (buf[pos++] & 255) << 24 | (buf[pos++] & 255) << 16 | (buf[pos++] & 255) << 8 | buf[pos++] & 255;
			int type = (buf[pos++] & 255) << 24 | (buf[pos++] & 255) << 16 | (buf[pos++] & 255) << 8 | buf[pos++] & 255;
			switch (type) {
				case 1229278788:
					return;
				case 1347179589:
					dataFlag = false;
					paletteSize = len / 3;
					rowIndex = 0;
					pngData = buf;
					dataOffset = pos;
					dataLength = len;
					return;
				default:
					pos += len + 4;
			}
		}
	}

	private static byte[] pngData;
	private static int dataOffset;
	private static int dataLength;
	private static int rowIndex;
	private static boolean dataFlag;

	/**
	 * Recomputes the PLTE CRC after recoloring. The type field begins 4 bytes before dataOffset,
	 * and the CRC sits right after the data.
	 */
	static void fixChunkCrc() {
		if (pngData == null) {
			return;
		}
		int crc = crc32(pngData, dataOffset - 4, dataLength + 4);
		int pos = dataOffset + dataLength;
		pngData[pos++] = (byte) (crc >> 24);
		pngData[pos++] = (byte) (crc >> 16);
		pngData[pos++] = (byte) (crc >> 8);
		pngData[pos] = (byte) crc;
	}

	/**
	 * Replaces every pure black palette entry (0x000000) with the low 24 bits of color. Other
	 * entries are left as they are.
	 */
	static void fillTransparent(int unusedValue, int color) {
		if (pngData == null) {
			return;
		}
		byte[] data = pngData;
		int pos = dataOffset;
		int end = pos + dataLength;
		// The inner loop covers the whole palette, so the outer loop makes one pass.
		while (pos < end) {
			int col = 0;
			while (col < paletteSize) {
				++col;
				int px = (data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos + 2] & 255;
				if (px == 0) {
					data[pos] = (byte) (color >> 16);
					data[pos + 1] = (byte) (color >> 8);
					data[pos + 2] = (byte) color;
				}
				pos += 3;
			}
		}
	}

	/**
	 * Maps each channel byte v on its own to offset + (v-128)*scale/128, where both arguments are
	 * first shifted by 128, then clamps to 0..256 and scales back by 255/256. With (0,0), 200
	 * gives 200 and then 199. With scale 64 (factor 1.5), 200 gives 236 and then 235.
	 */
	static void adjustLuma(int offset, int scale) {
		if (pngData == null) {
			return;
		}
		byte[] data = pngData;
		int pos = dataOffset;
		int end = pos + dataLength;
		scale += 128;
		offset += 128;
		while (pos < end) {
			int col = 0;
			while (col < paletteSize) {
				++col;
				int channel = 0;
				while (channel < 3) {
					++channel;
					// Multiplying by 65793 and shifting by 16 stretches 0..255 slightly, so 128
					// stays 128 and 200 stays 200.
					int gray = (data[pos] & 255) * 65793 >> 16;
					int value = offset + ((gray - 128) * scale >> 7);
					if (value < 0) {
						value = 0;
					} else if (value > 256) {
						value = 256;
					}
					data[pos++] = (byte) (value * 65280 >> 16);
				}
			}
		}
	}

	/**
	 * Converts each palette entry to HSL with hue on 0..384 and saturation and lightness on
	 * 0..256. It adds hueShift, multiplies saturation by (saturation+128)/128, and converts back.
	 * Lightness is kept. For example, pure red shifted by 128 becomes (0,253,0). The third
	 * argument is not read.
	 */
	static void shiftHue(int hueShift, int saturation, int unusedValue) {
		byte[] data = pngData;
		int pos = dataOffset;
		int end = pos + dataLength;
		// Hue uses a 384-step circle, 64 steps per sixth. A shift of 192 is half a turn, and
		// taking the value modulo 384 keeps the base within one turn.
		int hueBase = hueShift % 384;
		saturation += 128;
		while (pos < end) {
			int col = 0;
			while (col < paletteSize) {
				++col;
				int red = (data[pos] & 255) * 65793 >> 16;
				int green = (data[pos + 1] & 255) * 65793 >> 16;
				int blue = (data[pos + 2] & 255) * 65793 >> 16;
				int maxC;
				if (green > red) maxC = green;
				else maxC = red;
				if (blue > maxC) maxC = blue;
				int minC;
				if (green < red) minC = green;
				else minC = red;
				if (blue < minC) minC = blue;
				int lightness = minC + maxC >> 1;
				int hue = 0;
				int sat = 0;
				// Gray entries keep hue and saturation 0. Otherwise the hue is centered at 0 for a
				// red maximum, 128 for green and 256 for blue, and spans 64 steps either side.
				if (maxC != minC) {
					if (maxC == red) {
						hue = maxC - minC;
						hue = (green - blue << 6) / hue;
						if (hue < 0) hue += 384;
					} else if (maxC == green) {
						hue = maxC - minC;
						hue = (blue - red << 6) / hue + 128;
					} else if (maxC == blue) {
						hue = maxC - minC;
						hue = (red - green << 6) / hue + 256;
					}
					// The standard HSL saturation, scaled so 256 is full. Pure red has max 255 and
					// min 0, giving (255<<8)/255 = 256.
					if (lightness < 128) sat = (maxC - minC << 8) / (minC + maxC);
					else sat = (maxC - minC << 8) / (512 - (minC + maxC));
				}
				hue += hueBase;
				int satScaled = sat * saturation >> 7;
				int lightClamped = lightness;
				if (hue < 0) hue += 384;
				else if (hue > 384) hue -= 384;
				if (satScaled > 256) satScaled = 256;
				else if (satScaled < 0) satScaled = 0;
				if (lightClamped > 256) lightClamped = 256;
				else if (lightClamped < 0) lightClamped = 0;
				int q;
				// q and p are the usual HSL-to-RGB upper and lower channel levels. Red at
				// lightness 127 and saturation 256 gives q 254 and p 0.
				if (lightClamped < 128) q = lightClamped * (satScaled + 256) >> 8;
				else q = lightClamped + satScaled - (lightClamped * satScaled >> 8);
				int p = (lightClamped << 1) - q;
				// Adds a third of a turn for red; each later channel subtracts 128 to read green,
				// then blue.
				hue += 128;

				int channel = 0;
				while (channel < 3) {
					++channel;
					if (hue < 0) hue += 384;
					else if (hue > 384) hue -= 384;
					int out;
					// A piecewise hue ramp: rising over 0..64, flat at q up to 192, falling to
					// 256, then p.
					if (hue < 64) out = p + ((q - p) * hue >> 6);
					else if (hue < 192) out = q;
					else if (hue < 256) out = p + ((q - p) * (256 - hue) >> 6);
					else out = p;
					data[pos++] = (byte) (out * 65280 >> 16);
					hue -= 128;
				}
			}
		}
	}

	/**
	 * startTime -1 means the timer has not been read or started. It starts paused, so the loop
	 * resumes it in run.
	 */
	private static long startTime = -1;
	private static long pauseTime;
	private static boolean timerPaused = true;

	/**
	 * While paused, returns the elapsed time frozen at the pause. The first call with startTime
	 * still -1 fixes the start to now.
	 */
	static int getElapsedTime() {
		if (startTime == -1) {
			startTime = System.currentTimeMillis();
		}
		if (timerPaused) {
			return (int) (pauseTime - startTime);
		}
		return (int) (System.currentTimeMillis() - startTime);
	}

	private static final long[] lastHitTime = new long[20];
	private static final long[] lastTapTime = new long[20];
	private static final boolean[] heldOnce = new boolean[20];
	private static boolean bordersDrawn = true;

	/**
	 * Auto-repeat for a held key. It fires at once on the first call, then pushes the next hit 250
	 * ms into the future, so repeats come at 500, 750, 1000 ms and so on. keyReleased resets the
	 * state.
	 */
	static boolean canFire(int index, int unused) {
		if ((keyState & 1 << index) == 0) {
			return false;
		}
		if (frameTime - lastHitTime[index] < 250L) {
			return false;
		}
		if (!heldOnce[index]) {
			lastHitTime[index] = frameTime + 250L;
		} else {
			lastHitTime[index] = frameTime;
		}
		heldOnce[index] = true;
		return true;
	}

	/**
	 * keyPressedMask is rebuilt each frame from bits that were off in the previous frame, so this
	 * is true for one frame per press.
	 */
	static boolean isJustPressed(int key) {
		if ((keyPressedMask & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True once when the key is up and its last press was at most 750 ms before this frame's time.
	 * Zeroing the tap time stops a second report.
	 */
	static boolean wasRecentlyReleased(int key) {
		if ((keyState & 1 << key) != 0) {
			return false;
		}
		if (frameTime - lastTapTime[key] > 750L) {
			return false;
		}
		lastTapTime[key] = 0L;
		return true;
	}

	static boolean isHeld(int key) {
		if ((keyState & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	private static int keyPressedMask;
	private static int prevKeyState;

	private static final byte[] keyMap = new byte[64];
	private static long frameTime;
	private static int keyState;

	/**
	 * -6 and -7 become indexes 5 and 6. Other non-negative codes below 64, such as the digits, '*'
	 * and '#', go through keyMap. Anything else maps to 0, which acts as a discard bit.
	 */
	private static int mapKeyCode(int keyCode) {
		if (keyCode == -6) {
			return 5;
		}
		if (keyCode == -7) {
			return 6;
		}
		if (keyCode >= 0 && keyCode < keyMap.length) {
			return keyMap[keyCode];
		}
		return 0;
	}

	/**
	 * Returns a game action constant that keyPressed then runs through keyMap. KEY_NUM2 becomes UP
	 * (1) and then keyMap[1] = 3, the same bit the UP action sets.
	 */
	private static int mapNumpadKey(int keyCode) {
		if (keyCode == KEY_NUM2) return UP;
		if (keyCode == KEY_NUM8) return DOWN;
		if (keyCode == KEY_NUM6) return RIGHT;
		if (keyCode == KEY_NUM4) return LEFT;
		if (keyCode == KEY_NUM5) return FIRE;
		return 0;
	}

	private static final short[] sineTable = new short[128];

	// Quarter-wave sine table from a fixed-point polynomial
	static {
		// Builds 128 entries of the first quarter wave. Each entry is computed from a 64-bit phase
		// whose upper 32 bits feed the polynomial, and stored shifted right by 14 into a short.
		long pos = 0L;
		for (int p = 0; p < sineTable.length; p++) {
			int x = (int) (pos >> 32);
			int x2 = (int) ((long) x * x >> 29);
			int poly = (int) (-13L * x2 >> 29) + 1479;
			poly = (int) ((long) poly * x2 >> 29) - 106522;
			poly = (int) ((long) poly * x2 >> 29) + 4473924;
			poly = (int) ((long) poly * x2 >> 29) - 89478485;
			sineTable[p] = (short) ((int) (((long) poly * x2 >> 29) * x >> 29) + x >> 14);
			pos += 28296951007019008L;
		}
	}

	/**
	 * A full turn is 2097152 units after the 21-bit mask. Bits 12 and up give 512 steps, and the
	 * top two select the quadrant. Quadrants 1 and 3 read the table backwards through ~step&127,
	 * and quadrants 2 and 3 negate. A quarter turn, 524288, reads the last entry.
	 */
	static int sineValue(int angle) {
		angle &= 2097151;
		int step = angle >> 12;
		int quadrant = step >> 7;
		if (quadrant <= 1) {
			if (quadrant == 0) {
				return sineTable[step & 127] << 5;
			}
			return sineTable[~step & 127] << 5;
		}
		if (quadrant == 2) {
			return -sineTable[step & 127] << 5;
		}
		return -sineTable[~step & 127] << 5;
	}

	static int cosValue(int angle) {
		// Adding a quarter turn shifts sine to cosine.
		return sineValue(angle + 524288);
	}

	/**
	 * Selection sort over the first count entries. The descending branch moves each remaining
	 * maximum forward, the ascending branch each remaining minimum, with one swap per position.
	 */
	static void sortInts(int[] values, int count, boolean descending) {
		int i;
		int maxVal;
		int maxIdx;
		int j;
		if (descending) {
			i = 0;
			while (i < count) {
				++i;
				maxVal = values[i - 1];
				maxIdx = i - 1;
				j = i;
				while (j < count) {
					++j;
					if (values[j - 1] > maxVal) {
						maxVal = values[j - 1];
						maxIdx = j - 1;
					}
				}

				values[maxIdx] = values[i - 1];
				values[i - 1] = maxVal;
			}
			return;
		}
		i = 0;
		while (i < count) {
			++i;
			maxVal = values[i - 1];
			maxIdx = i - 1;
			j = i;
			while (j < count) {
				++j;
				if (values[j - 1] < maxVal) {
					maxVal = values[j - 1];
					maxIdx = j - 1;
				}
			}

			values[maxIdx] = values[i - 1];
			values[i - 1] = maxVal;
		}

	}

	/**
	 * Up to 32 parallel entries of text, value and flag. A flag of -1 means the entry fills no
	 * image slot.
	 */
	private static String[] stringTexts = new String[32];
	private static int stringCount;
	private static final short[] stringFlags;
	private static final int[] stringValues;

	static void resetStrings() {
		stringCount = 0;
	}

	static int getStringCount() {
		return stringCount;
	}

	static void addString(String text, int value) {
		insertString(text, value, -1);
	}

	/**
	 * New text is appended at the end. Text equal to an existing entry shifts that entry and all
	 * later ones up by one and writes the new value and flag at its old index, so both copies stay
	 * in the list.
	 */
	private static void insertString(String text, int value, int flag) {
		int index = stringCount;
		int i = 0;
		while (i < stringCount) {
			if (text.compareTo(stringTexts[i]) == 0) {
				index = i;
				break;
			}
			i++;
		}
		
		if (index == stringCount) {
			stringTexts[index] = text;
		} else {
			for (i = stringCount - 1; i >= index; i--) {
				stringTexts[i + 1] = stringTexts[i];
				stringValues[i + 1] = stringValues[i];
				stringFlags[i + 1] = stringFlags[i];
			}
			
		}
		
		stringValues[index] = value;
		stringFlags[index] = (short) flag;
		stringCount++;
	}

	static int getStringTotal() {
		return stringCount;
	}

	/**
	 * Takes the last entry, so the caller must make sure the count is above zero. Png and jpg
	 * paths whose value has all 16 low bits set are read raw into pngBuffer and decoded by the
	 * variant. Other png and jpg paths load directly. Img paths are decoded from the stream, and
	 * any other path goes to the variant's chunk loader. IOExceptions are swallowed.
	 */
	static void loadNextImage() {
		stringCount--;
		Image image = null;
		String path = stringTexts[stringCount];
		
		try {
			// Plain png/jpg files are loaded directly, everything else goes through a stream
			if ((path.endsWith("png") || path.endsWith("jpg"))
					&& (stringValues[stringCount] & 65535) != 65535) {
				image = ResourceLoader.loadImage(path);
			} else {
				InputStream stream;
				if ((stream = ResourceLoader.openResource(path)) != null) {
					// The available byte count is used as the resource size, so it is read before
					// anything consumes the stream.
					int available = stream.available();
					if (path.endsWith("png") || path.endsWith("jpg")) {
						if ((stringValues[stringCount] & 65535) == 65535) {
							readFully(stream, pngBuffer, 0, available);
							image = decodeImage(null, available, stringValues[stringCount]);
						}
					} else if (path.endsWith("img")) {
						image = decodeImage(stream, available, stringValues[stringCount]);
					} else {
						switch (GameCanvas.variant) {
							case 0: {
								GameScreen.loadChunk(stream, available, stringValues[stringCount]);
								break;
							}
							case 1: {
								GameScreen.readChunk(stream, available, stringValues[stringCount]);
								break;
							}
						}

					}
					stream.close();
				}
			}
		} catch (IOException ex) {
		}
	
		short slot;
		if ((slot = stringFlags[stringCount]) >= 0 && image != null) {
			images[slot] = image;
			// Turns the queued frame count into the per-frame height.
			imageFrames[slot] = (short) (images[slot].getHeight() / imageFrames[slot]);
		}
	}

	static {
		stringFlags = new short[32];
		stringValues = new int[32];
	}

	static final StringBuffer textBuffer = new StringBuffer(768);

	/**
	 * Clears slots from the given index upward, then asks for garbage collection and sleeps 100 ms
	 * to give the collector time to run.
	 */
	static void releaseImages(int from) {
		for (int i = from; i < images.length; i++) {
			images[i] = null;
		}
		try {
			System.gc();
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}
	}

	static void loadImage(int index, String path) {
		loadImageScaled(index, path, 1);
	}

	/**
	 * The slot goes in the high 16 bits of the value and also as the flag. The scale is stored now
	 * as a frame count and divided into the height once loaded.
	 */
	static void loadImageScaled(int index, String path, int scale) {
		insertString(path, index << 16, index);
		imageFrames[index] = (short) scale;
	}

	static void loadImageFlipped(int index, String path, int scale) {
		// Setting all 16 low bits routes the file through the raw decoding path in loadNextImage.
		insertString(path, index << 16 | 0xFFFF, index);
		imageFrames[index] = (short) scale;
	}

	static void addColorString(int red, int green, int blue, String text) {
		// Packs the color as red in the low byte, green, blue, then a marker bit at bit 24. Red is
		// not masked.
		int color = red | (green & 0xff) << 8 | (blue & 0xff) << 16 | 0x1000000;
		insertString(text, color, -1);
	}

	/**
	 * The descriptor's bytes, from high to low, are: a nonzero marker, the alternate image slot,
	 * the image slot and the font index (0..5). A slot of 255 means none. Returns false only when
	 * the marker byte is zero. A stream without the 0xAB00 header leaves glyphs and slots
	 * untouched.
	 */
	static boolean loadFont(InputStream source, int descriptor) {
		if (descriptor >> 24 == 0) {
			return false;
		}
		int imageIndex = descriptor >> 8 & 0xff;
		int altImageIndex = descriptor >> 16 & 0xff;
		int fontIndex = descriptor & 0xff;
		int altSlot = altImageIndex == 255 ? -1 : altImageIndex;
		int imageSlot = imageIndex == 255 ? -1 : imageIndex;
		int base = fontIndex << 3;
		try {
			if ((source.read() << 8 | source.read()) != 43776) {
				return true;
			}
			int glyphCount = source.read() << 8 | source.read();
			int pageCount = source.read();
			// Font header: glyphInfo[base] is the line height and base+1 the shadow inset that
			// drawText uses. base+2 is filled below with the largest byte-2 value, and base+3 and
			// base+4 hold the image slots.
			glyphInfo[base] = (byte) source.read();
			glyphInfo[base + 1] = (byte) source.read();
			if (glyphPages[fontIndex] == null) {
				glyphPages[fontIndex] = new short[256];
			}
			short[] pages = glyphPages[fontIndex];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = -1;
			}
			int nextPage = 0;
			// Each page holds 256 glyphs of 8 bytes, which is 2048 bytes. The high byte of a char
			// picks its page through glyphPages, which stores the page's glyph base or -1.
			glyphData[fontIndex] = new byte[pageCount << 11];
			byte[] glyphBytes = glyphData[fontIndex];
			byte maxAscent = 0;
			for (int i = 0; i < glyphCount; i++) {
				int high = source.read();
				int low = source.read();
				short page;
				if ((page = pages[high]) < 0) {
					// A page is allocated the first time a high byte appears. The first page gets
					// base 0 and the next 256, so 'A' in the first page has g = 65*8 = 520.
					// pageCount must cover every distinct high byte.
					page = pages[high] = (short) nextPage;
					nextPage += 256;
				}
				int g = page + low << 3;
				// Glyph layout: bytes 0-1 are the 16-bit x of the glyph in the font image, high
				// byte at g+1. Byte 2 is the vertical offset from the pen y, byte 3 the gap after
				// the glyph, byte 4 the width and byte 5 the height.
				glyphBytes[g + 1] = (byte) source.read();
				glyphBytes[g] = (byte) source.read();
				glyphBytes[g + 4] = (byte) source.read();
				glyphBytes[g + 5] = (byte) source.read();
				glyphBytes[g + 2] = (byte) source.read();
				glyphBytes[g + 3] = (byte) source.read();
				if (glyphBytes[g + 2] > maxAscent) {
					maxAscent = glyphBytes[g + 2];
				}
			}
			glyphInfo[base + 2] = maxAscent;
		} catch (IOException ex) {
		}
		// The slots are set even when reading failed partway. With no alternate slot, both images
		// are the main one.
		glyphInfo[base + 3] = (short) imageSlot;
		if (altSlot < 0) {
			glyphInfo[base + 4] = (short) imageSlot;
		} else {
			glyphInfo[base + 4] = (short) altSlot;
		}
		return true;
	}

	static int convertTempo(int tempo) {
		// For example, 120 becomes 120*651/8 = 9765.
		return tempo * 651 >> 3;
	}

	/**
	 * Op 0 pauses, op 1 resumes, op 5 sets the elapsed time to arg, and op 16 reports whether the
	 * timer is paused. Resuming moves startTime forward by the paused span: paused at 5000 ms
	 * elapsed and resumed 2000 ms later, the time continues from 5000.
	 */
	static boolean controlTimer(int op, int arg) {
		switch (op) {
			case 0:
				if (!timerPaused) {
					long now = System.currentTimeMillis();
					if (startTime == -1) {
						startTime = now;
					}
					pauseTime = now;
					timerPaused = true;
				}
				return true;
			case 1:
				if (timerPaused) {
					long now = System.currentTimeMillis();
					if (startTime == -1) {
						startTime = now;
					}
					startTime += now - pauseTime;
					timerPaused = false;
				}
				return true;
			case 5:
				if (timerPaused) {
					startTime = pauseTime - arg;
				} else {
					startTime = System.currentTimeMillis() - arg;
				}
				return true;
			case 16:
				return timerPaused;
		}
		return false;
	}

	/**
	 * Forwards lifecycle codes to the variant: 0 when hidden, then 1 and 6 when resuming.
	 */
	private static boolean playerAction(int code) {
		switch (variant) {
			case 0:
				return GameScreen.handleKey(code, 0);
			case 1:
				return GameScreen.onEvent(code, 0);
		}
		return false;
	}

	private static Image decodeImage(InputStream stream, int size, int value) {
		switch (variant) {
			case 0:
				return GameScreen.renderSprite(size, value);
			case 1:
				return GameScreen.decodeImage(stream, size, value);
		}
		return null;
	}

	static boolean isQuit() {
		return exiting;
	}

	/**
	 * GameMain.instance must already be set. instance is assigned before the thread starts, so
	 * loop code and loadTrack see it.
	 */
	public GameCanvas() {
		instance = this;
		Display.getDisplay(GameMain.instance).setCurrent(this);
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Only a show that follows a hide schedules a resume and a full black clear.
	 */
	public final void showNotify() {
		if (hidden) {
			resumePending = true;
			clearScreen = true;
		}
	}

	/**
	 * The loop thread sees hidden and switches to its 200 ms wait.
	 */
	public final void hideNotify() {
		hidden = true;
		playerAction(0);
	}

	public final void run() {
		try {
			// A short pause before loading, so the canvas can become current first.
			Thread.sleep(200L);
		} catch (InterruptedException ex) {
		}
		GameScreen.startSubmitThread();
		GameScreen.loadResources();
		GameScreen.openRecords();
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Only screens larger than 240x320 get margins. Smaller ones draw the play area at the
		// origin.
		if (screenWidth > 240) offsetX = screenWidth - 240 >> 1;
		if (screenHeight > 320) offsetY = screenHeight - 320 >> 1;
		bordersDrawn = false;
		// keyMap is indexed both by raw key codes and by the game action constants. Entry 0 stays
		// 0 so unmapped keys land on the discard bit.
		for (int i = 0; i < keyMap.length; i++) {
			keyMap[i] = 0;
		}
		keyMap[KEY_NUM0] = 9;
		keyMap[KEY_NUM1] = 10;
		keyMap[KEY_NUM2] = 11;
		keyMap[KEY_NUM3] = 12;
		keyMap[KEY_NUM4] = 13;
		keyMap[KEY_NUM5] = 14;
		keyMap[KEY_NUM6] = 15;
		keyMap[KEY_NUM7] = 16;
		keyMap[KEY_NUM8] = 17;
		keyMap[KEY_NUM9] = 18;
		keyMap[KEY_POUND] = 8;
		keyMap[KEY_STAR] = 7;
		keyMap[FIRE] = 19;
		keyMap[LEFT] = 1;
		keyMap[RIGHT] = 2;
		keyMap[UP] = 3;
		keyMap[DOWN] = 4;
		// The timer starts paused, so resuming and then setting the elapsed time to 0 starts it
		// counting from this moment.
		controlTimer(1, 0);
		controlTimer(5, 0);

		try {
			while (!exiting) {
				if (!hidden) {
					long frameStart = System.currentTimeMillis();
					frameTime = frameStart;
					// Bits set now but not in the last frame. For example, previous 0110 and
					// current 1100 give 1000.
					keyPressedMask = keyState & (keyState ^ prevKeyState);
					prevKeyState = keyState;
					if (pendingTrack != -1 && currentPlayer == null) {
						playTrack(pendingTrack);
						pendingTrack = -1;
						pendingDelay = 0;
					}
					switch (variant) {
						case 0:
							GameScreen.updateScreen();
							break;
						case 1:
							GameScreen.stepGame();
							break;
					}
					repaint();
					serviceRepaints();
					
					long elapsed = System.currentTimeMillis() - frameStart;
					
					// Pads each frame to 30 ms: 12 ms of update and paint waits 18 ms. Slower
					// frames only yield.
					if (elapsed < 30L) {
						synchronized (this) {
							wait(30L - elapsed);
						}
					} else {
						Thread.yield();
					}
					continue;
				}
				// Hidden: wait until shown again, then resume
				while (!resumePending && !exiting) {
					synchronized (this) {
						wait(200L);
					}
				}
				playerAction(1);
				playerAction(6);
				// Clearing bordersDrawn makes the next paint redraw the margins after the black
				// clear.
				bordersDrawn = false;
				resumePending = false;
				hidden = false;
			}
		} catch (InterruptedException iex) {
		}
		// Reached when exiting is set or the wait is interrupted.
		GameMain.instance.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		if (hidden) return;

		// Full black clear after being shown again, before the borders are drawn
		if (clearScreen) {
			clearScreen = false;
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Fill screen borders for non-240x320 displays
		if (!bordersDrawn) {
			bordersDrawn = true;
			if (offsetX != 0 || offsetY != 0) {
				
				// translate is relative, so subtracting the current translation resets the origin
				// to the screen corner before drawing margins.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
				Image img;
				
				// Left/right borders use a strip of image 0
				if ((img = images[0]) != null) {
					// Image 0 is drawn straddling each vertical edge of the play area. The left
					// clip shows its left half in the left margin, and the right clip shows its
					// right half just past x 240.
					int half = img.getWidth() >> 1;
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(offsetX - half, offsetY, half, img.getHeight());
					graphics.drawImage(img, offsetX - half, offsetY, 0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(offsetX + 240, offsetY, screenWidth - offsetX - 240, img.getHeight());
					graphics.drawImage(img, offsetX + 240 - half, offsetY, 0);
				} else {
					// Fill borders with black if border image is missing
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0x000000);
					graphics.fillRect(0, offsetY, offsetX, 320);
					graphics.fillRect(offsetX + 240, offsetY, screenWidth - offsetX - 240, 320);
				}
				
				// Top/bottom borders
				if ((img = images[0]) != null) {
					int half = img.getHeight() >> 1;
					// The image is centered over the 240-pixel width. Its upper half fills the
					// area above the play area and its lower half the area below y 320.
					int centerX = offsetX + 120 - (img.getWidth() >> 1);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(centerX, offsetY - half, img.getWidth(), half);
					graphics.drawImage(img, centerX, offsetY - half, 0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.clipRect(centerX, offsetY + 320, img.getWidth(), screenHeight - offsetY - 320);
					graphics.drawImage(img, centerX, offsetY + 320 - half, 0);
				} else {
					// Fill top/bottom borders with black
					graphics.setColor(0x000000);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, offsetY);
					graphics.fillRect(0, offsetY + 320, screenWidth, screenHeight - offsetY - 320);
				}
			}
		}

		// Leaves the origin at the play area's corner, so GameScreen draws in 240x320 coordinates.
		graphics.translate(offsetX - graphics.getTranslateX(),
				offsetY - graphics.getTranslateY());

		switch (variant) {
			case 0:
				GameScreen.paint(graphics);
				return;
			case 1:
				GameScreen.paint2(graphics);
				break;
		}
	}

	/**
	 * Sets up to three bits per press: the raw mapping, the numpad mapping and the game action
	 * mapping. Soft keys stop after the first. Unmatched routes set bit 0. Each set bit records
	 * the press time for wasRecentlyReleased.
	 */
	public final void keyPressed(int keyCode) {
		int key = mapKeyCode(keyCode);
		lastTapTime[key] = frameTime;
		keyState |= 1 << key;
		if (key == 5 || key == 6) {
			return;
		}
		key = keyMap[mapNumpadKey(keyCode)];
		lastTapTime[key] = frameTime;
		keyState |= 1 << key;
		key = keyMap[this.getGameAction(keyCode)];
		lastTapTime[key] = frameTime;
		keyState |= 1 << key;
	}

	/**
	 * Clears the same bits keyPressed set and resets auto-repeat, so the next canFire fires at
	 * once.
	 */
	public final void keyReleased(int keyCode) {
		int key = mapKeyCode(keyCode);
		heldOnce[key] = false;
		lastHitTime[key] = 0L;
		keyState &= ~(1 << key);
		if (key == 5 || key == 6) {
			return;
		}
		key = keyMap[mapNumpadKey(keyCode)];
		heldOnce[key] = false;
		lastHitTime[key] = 0L;
		keyState &= ~(1 << key);
		key = keyMap[this.getGameAction(keyCode)];
		heldOnce[key] = false;
		lastHitTime[key] = 0L;
		keyState &= ~(1 << key);
	}

	/**
	 * The loop notices exiting at its next check, which can take up to one 200 ms wait while
	 * hidden.
	 */
	static void shutdown() {
		GameScreen.closeRecords();
		exiting = true;
	}

	/**
	 * Index of the active font, used as glyphInfo[currentSprite*8] and as the index into the glyph
	 * arrays. altFrame makes drawText start with the alternate image.
	 */
	private static int currentSprite;
	private static int textAlign;
	private static boolean altFrame;

	static int getLineHeight() {
		return glyphInfo[currentSprite << 3];
	}

	static int getSpriteBaseline() {
		return glyphInfo[(currentSprite << 3) + 2];
	}

	static int getSpriteHeight() {
		return images[glyphInfo[(currentSprite << 3) + 3]].getHeight();
	}

	static void setSprite(int sprite) {
		currentSprite = sprite;
		altFrame = false;
	}

	static void toggleAltFrame() {
		altFrame = !altFrame;
	}

	/**
	 * Counts newlines plus one, so an empty buffer counts as 1 line.
	 */
	static int countLines(StringBuffer buffer) {
		int length = buffer.length();
		int lines = 0;
		for (int pos = 0; pos < length; pos++) {
			if (buffer.charAt(pos) == '\n') {
				lines++;
			}
		}
		return lines + 1;
	}

	private static boolean flipFlag;
	private static boolean spacingFlag;
	private static int spacing;

	/**
	 * pos points at '{', which is read and ignored. '^' sets flipFlag, and a digit reads a
	 * two-digit spacing, so "{05}" gives 5. Returns the index of '}' so the caller's increment
	 * steps past it. Without a closing '}', charAt throws.
	 */
	private static int parseMarkup(StringBuffer buffer, int pos) {
		spacingFlag = false;
		flipFlag = false;
		char ch = buffer.charAt(pos++);
		while (ch != '}') {
			if (ch == '^') {
				flipFlag = true;
			} else if (ch >= '0' && ch <= '9') {
				spacingFlag = true;
				spacing = (ch - '0') * 10 + buffer.charAt(pos++) - '0';
			}
			ch = buffer.charAt(pos++);
		}
		pos--;
		return pos;
	}

	/**
	 * Each glyph adds its width plus its gap, and markup adds its spacing. After a space turns
	 * into a newline, pos is set there, so the loop resumes at the next word with the width reset.
	 * An inserted break pushes the current character right, and the next pass measures it again on
	 * the new line.
	 */
	static void wrapText(StringBuffer buffer, int maxWidth) {
		short[] pageTable = glyphPages[currentSprite];
		byte[] glyphBytes = glyphData[currentSprite];
		int length = buffer.length();
		int lastSpace = -1;
		int lineW = 0;
		for (int pos = 0; pos < length; pos++) {
			char ch = buffer.charAt(pos);
			if (ch == ' ') {
				lastSpace = pos;
			} else {
				if (ch == '\n') {
					lineW = 0;
					lastSpace = -1;
					continue;
				}
				if (ch == '{') {
					pos = parseMarkup(buffer, pos);
					if (spacingFlag) {
						lineW += spacing;
					}
					continue;
				}
			}
			short w;
			if ((w = pageTable[ch >> 8 & 255]) >= 0) {
				int glyphPos = w + (ch & 255) << 3;
				lineW += glyphBytes[glyphPos + 4] + glyphBytes[glyphPos + 3];
			}
			// Wraps at maxWidth. With no earlier space on the line it
			// inserts a break at the current character. Otherwise it turns the last space into a
			// newline and rescans from there.
			if (lineW > maxWidth) {
				if (lastSpace < 0) {
					buffer.insert(pos, '\n');
					length++;
				} else {
					buffer.setCharAt(lastSpace, '\n');
					pos = lastSpace;
					lastSpace = -1;
				}
				lineW = 0;
			}
		}
	}

	/**
	 * Measures only up to the first newline. The last glyph's gap is removed, so two glyphs of
	 * width 6 and gap 1 measure 7+7-1 = 13.
	 */
	static int measureText(StringBuffer buffer) {
		short[] pageTable = glyphPages[currentSprite];
		byte[] glyphBytes = glyphData[currentSprite];
		int length = buffer.length();
		int width = 0;
		int lastGlyph = -1;
		char ch;
		for (int pos = 0; pos < length && (ch = buffer.charAt(pos)) != '\n'; pos++) {
			if (ch == '{') {
				pos = parseMarkup(buffer, pos);
				if (spacingFlag) {
					width += spacing;
				}
			} else {
				short w;
				if ((w = pageTable[ch >> 8 & 255]) >= 0) {
					int glyph;
					lastGlyph = glyph = w + (ch & 255) << 3;
					width += glyphBytes[glyph + 4] + glyphBytes[glyph + 3];
				}
			}
		}
		if (lastGlyph >= 0) {
			width -= glyphBytes[lastGlyph + 3];
		}
		return width;
	}

	/**
	 * Six fonts with 8 shorts each. In lineWidths and lineHeights, index 0 holds the line count
	 * and index n the width and height of line n.
	 */
	private static final short[] glyphInfo = new short[48];
	private static final int[] lineWidths = new int[64];
	private static final int[] lineHeights = new int[64];

	private static Graphics graphics;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;

	static void setGraphics(Graphics target) {
		graphics = target;
	}

	/**
	 * Saves a single level, so a second push before popClip overwrites the saved rectangle.
	 */
	static void pushClip(int x, int y, int w, int h) {
		savedClipX = clipX;
		savedClipY = clipY;
		savedClipW = clipW;
		savedClipH = clipH;
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipW;
	private static int savedClipH;

	static void popClip() {
		clipX = savedClipX;
		clipY = savedClipY;
		clipW = savedClipW;
		clipH = savedClipH;
	}

	static void setTextAlign(int align) {
		textAlign = align;
	}

	private static final byte[][] glyphData = new byte[6][];
	private static final short[][] glyphPages = new short[6][];

	/**
	 * A nonzero shadow first draws the text with the shadow set to 0, then restores it and draws
	 * again with each glyph's clip inset by the shadow on every side. The clip rectangle from
	 * pushClip bounds all drawing, and lines wholly above or below it are skipped.
	 */
	static void drawText(StringBuffer buffer, int x, int y) {
		int base = currentSprite << 3;
		short shadow;
		if ((shadow = glyphInfo[base + 1]) != 0) {
			glyphInfo[base + 1] = 0;
			drawText(buffer, x, y);
			glyphInfo[base + 1] = shadow;
		}
		Image image = images[glyphInfo[base + 3]];
		Image altImage = images[glyphInfo[base + 4]];
		Image current;
		int height = (current = altFrame ? altImage : image).getHeight();
		byte[] glyphBytes = glyphData[currentSprite];
		short[] pageTable = glyphPages[currentSprite];
		short lineHeight = glyphInfo[base];
		int startX = x;
		int alignX = x;
		// A line whose baseline is above clipY - lineHeight is skipped, and drawing stops at the
		// first line at or below the clip's bottom.
		int top = clipY - lineHeight;
		int bottom = clipY + clipH;
		int length = buffer.length();
		// The first line's width is lineWidths[1], so the next newline reads index 2.
		int lineIdx = 2;
		// Bit 4 centers the text on (x,y). Bit 1 centers it horizontally in the clip, and bit 2
		// vertically in the clip. All lines are measured first, and the line count is capped at 63
		// to fit the arrays.
		if (textAlign != 0) {
			int[] lw = lineWidths, lb = lineHeights;
			short w;
			int g;
			short[] ww = glyphPages[currentSprite];
			byte[] gd = glyphData[currentSprite];
			short h = glyphInfo[currentSprite << 3];
			int len = buffer.length();
			int runW = 0;
			int lineNo = 1;
			int lastGlyph = -1;
			for (int p = 0; p < len; p++) {
				char ch = buffer.charAt(p);
				if (ch == '\n') {
					lw[lineNo] = runW;
					if (lastGlyph >= 0) {
						lw[lineNo] -= gd[lastGlyph + 3];
						lastGlyph = -1;
					}
					lb[lineNo] = h;
					runW = 0;
					lineNo++;
				} else if (ch == '{') {
					p = parseMarkup(buffer, p);
					if (spacingFlag) {
						runW += spacing;
					}
				} else if ((w = ww[ch >> 8 & 255]) >= 0) {
					lastGlyph = g = w + (ch & 255) << 3;
					runW += gd[g + 4] + gd[g + 3];
				}
			}
			if (lineNo >= lw.length) {
				lineNo = lw.length - 1;
			}
			lw[lineNo] = runW;
			if (lastGlyph >= 0) {
				lw[lineNo] -= gd[lastGlyph + 3];
			}
			lb[lineNo] = h;
			lw[0] = lineNo;
			lb[0] = lineNo;
			if ((textAlign & 4) != 0) {
				x -= lineWidths[1] >> 1;
				// Moves y up by half the block height (line count times line height), then
				// corrects by the byte-2 maximum and half the font image height.
				y = y - (lineWidths[0] * glyphInfo[base] >> 1) - glyphInfo[base + 2] + (height >> 1);
			} else {
				if ((textAlign & 1) != 0) {
					alignX = clipX + (clipW >> 1);
					x = alignX - (lineWidths[1] >> 1);
				}
				if ((textAlign & 2) != 0) {
					y = clipY + (clipH >> 1) - (lineWidths[0] * glyphInfo[base] >> 1) - glyphInfo[base + 2] + (height >> 1);
				}
			}
		}
		int idx = 0;
		if (y >= bottom) return;
		// Steps through lines above the clip without drawing, but still applies flip markup so the
		// right image is active at the first visible line.
		if (y < top) {
			
			while (idx < length && y < top) {
				char ch = buffer.charAt(idx);
				if (ch == '\n') {
					lineIdx++;
					y += lineHeight;
				} else if (ch == '{') {
					idx = parseMarkup(buffer, idx);
					if (flipFlag) {
						if (current == image) {
							current = altImage;
						} else {
							current = image;
						}
					}
				}
				idx++;
			}
			// Bits 1 and 4 center each line on alignX. It holds the clip center for bit 1 and the
			// original x for bit 4.
			if ((textAlign & 5) != 0) {
				x = alignX - (lineWidths[lineIdx - 1] >> 1);
			} else {
				x = startX;
			}

		}

		while (idx < length) {
			char ch = buffer.charAt(idx);
			if (ch == '\n') {
				if ((y += lineHeight) >= bottom) {
					return;
				}
				if ((textAlign & 5) != 0) {
					x = alignX - (lineWidths[lineIdx++] >> 1);
				} else {
					x = startX;
				}
			} else if (ch == '{') {
				idx = parseMarkup(buffer, idx);
				if (flipFlag) {
					if (current == image) {
						current = altImage;
					} else {
						current = image;
					}
				}

				if (spacingFlag) {
					x += spacing;
				}

			} else {
				short w;
				if ((w = pageTable[ch >> 8 & 255]) >= 0) {
					int g = w + (ch & 255) << 3;

					// The software clip is reapplied before intersecting with the glyph cell. The
					// cell's bottom and the font image's bottom both land byte 2 below y, and the
					// image shifts left by the glyph's 16-bit x, so only that glyph shows.
					graphics.setClip(clipX, clipY, clipW, clipH);
					graphics.clipRect(x + shadow, y - glyphBytes[g + 5] + glyphBytes[g + 2] + shadow, glyphBytes[g + 4] - (shadow << 1), glyphBytes[g + 5] - (shadow << 1));
					graphics.drawImage(current, x - (((glyphBytes[g + 1] & 255) << 8) + (glyphBytes[g] & 255)), y - height + glyphBytes[g + 2], 0);

					x += glyphBytes[g + 4] + glyphBytes[g + 3];


				}
			}
			idx++;
		}

	}

	/**
	 * T is inferred as RuntimeException at the call sites, so checked exceptions pass through
	 * undeclared. Declaring a return type lets callers write throw rethrow(e). It never returns
	 * normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
