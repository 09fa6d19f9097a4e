/*
 * Loads locale-specific text and resources for the game, using the locale from GameMain.getLocale.
 * A static initializer reads /properties/<locale>/rally.messages into a shared key-to-text table,
 * which getMessage and formatMessage read. Table files follow the same line, comment and
 * continuation rules, but only their keys are kept, in file order. Image and stream lookups try a
 * locale-prefixed path first and fall back to the plain name.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	
	// i18n
	
	private static Hashtable messages = new Hashtable();
	
	/**
	 * Parses properties-style lines: leading whitespace is skipped, lines starting with # or ! are
	 * ignored, and a later duplicate key replaces the earlier value in messages.
	 */
	private static void loadMessages( InputStream is ) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		String in;
		while ((in = readLine(isr)) != null) {
			if (in.length() <= 0) {
				continue;
			}
			int len = in.length();
			int keyStart;
			for (keyStart = 0; keyStart < len; keyStart++)
				if (" \t\r\n\f".indexOf(in.charAt(keyStart)) == -1) {
					break;
				}
			if (keyStart == len) {
				continue;
			}
			char firstChar;
			if ((firstChar = in.charAt(keyStart)) == '#' || (firstChar == '!')) {
				continue;
			}

			// A line ending in an odd run of backslashes loses its last backslash and is joined to
			// the next line, minus that line's leading whitespace; at end of input an empty string
			// is joined instead.
			while (isLineContinued(in)) {
				String in1;
				if ((in1 = readLine(isr)) == null)
					in1 = "";
				in = in.substring(0, len - 1);
				// Advance beyond whitespace on new line
				int startIndex;
				for (startIndex = 0; startIndex < in1.length(); startIndex++)
					if (" \t\r\n\f".indexOf(in1.charAt(startIndex)) == -1)
						break;
				in1 = in1.substring(startIndex, in1.length());
				in = in + in1;
				len = in.length();
			}

			int separatorIndex;
			// The key ends at the first unescaped =, : or whitespace; a backslash skips the
			// following character, so an escaped = stays in the key.
			for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
				char currentChar;
				if (((currentChar = in.charAt(separatorIndex)) == '\\')) separatorIndex++;
				else if ("=: \t\r\n\f".indexOf(currentChar) != -1) break;
			}

			int valueIndex;
			for (valueIndex = separatorIndex; valueIndex < len; valueIndex++)
				if (" \t\r\n\f".indexOf(in.charAt(valueIndex)) == -1)
					break;

			// One = or : after the separator whitespace is consumed, so 'a = b', 'a:b' and 'a b'
			// all give the value b.
			if (valueIndex < len)
				if ("=:".indexOf(in.charAt(valueIndex)) != -1)
					valueIndex++;

			while (valueIndex < len)
				if (" \t\r\n\f".indexOf(in.charAt(valueIndex)) == -1)
					break;
				else
					valueIndex++;

			// With no separator, the whole rest of the line is the key and the value is empty.
			String key = separatorIndex < len ? in.substring(keyStart,
					separatorIndex) : in.substring(keyStart, len);
			String element = separatorIndex < len ? in.substring(valueIndex,
					len) : "";
			key = unescape(key);
			element = unescape(element);
			messages.put(key, element);
		}
	}
	/**
	 * Returns the unescaped keys of a table file; -1 lifts either bound, and lastEntry counts
	 * entries onward from firstEntry.
	 */
	private static String[] readTable( InputStream is, int firstEntry, int lastEntry ) throws IOException {
		Vector table = new Vector();
		InputStreamReader isr = new InputStreamReader(is);
		String in;
		int currentEntry = -1;
		while ((in = readLine(isr)) != null) {
			if (in.length() <= 0) {
				continue;
			}
			int len = in.length();
			int keyStart;
			for (keyStart = 0; keyStart < len; keyStart++)
				if (" \t\r\n\f".indexOf(in.charAt(keyStart)) == -1) {
					break;
				}
			if (keyStart == len) {
				continue;
			}
			char firstChar;
			if ((firstChar = in.charAt(keyStart)) == '#' || (firstChar == '!')) {
				continue;
			}

			while (isLineContinued(in)) {
				String in1;
				if ((in1 = readLine(isr)) == null)
					in1 = "";
				in = in.substring(0, len - 1);
				// Advance beyond whitespace on new line
				int startIndex;
				for (startIndex = 0; startIndex < in1.length(); startIndex++)
					if (" \t\r\n\f".indexOf(in1.charAt(startIndex)) == -1)
						break;
				in1 = in1.substring(startIndex, in1.length());
				in = in + in1;
				len = in.length();
			}
			//	entry boundary check, past comment, blank and continuation lines
			currentEntry++;
			if (firstEntry != -1 && currentEntry < firstEntry) {
				continue;
			}
			if (lastEntry != -1 && currentEntry >= firstEntry + lastEntry) {
				break;
			}

			int separatorIndex;
			// Unlike loadMessages, space and colon do not end the key, so 'Red Car=x' gives the
			// key 'Red Car', and a space before = stays in the key.
			for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
				char currentChar;
				if (((currentChar = in.charAt(separatorIndex)) == '\\')) separatorIndex++;
				else if ("=\t\r\n\f".indexOf(currentChar) != -1) break;
			}

			int valueIndex;
			for (valueIndex = separatorIndex; valueIndex < len; valueIndex++)
				if (" \t\r\n\f".indexOf(in.charAt(valueIndex)) == -1)
					break;

			if (valueIndex < len)
				if ("=:".indexOf(in.charAt(valueIndex)) != -1)
					valueIndex++;

			while (valueIndex < len)
				if (" \t\r\n\f".indexOf(in.charAt(valueIndex)) == -1)
					break;
				else
					valueIndex++;

			String key = separatorIndex < len ? in.substring(keyStart,
					separatorIndex) : in.substring(keyStart, len);
			key = unescape(key);
			table.addElement( key );
		}
		
		String[] list = new String[table.size()];
		table.copyInto(list);
		return list;
	}
	
	/** The last character readLine read, so that the LF of a CRLF pair ends no line of its own */
	private static int lastRead;

	/**
	 * Returns the text up to a CR, LF or CRLF pair; null comes only when input is exhausted and
	 * nothing is buffered.
	 */
	private static String readLine( InputStreamReader reader ) throws IOException {

		StringBuffer b = new StringBuffer("");
		int c;
		while ((c = reader.read()) != -1) {
			int previous = lastRead;
			lastRead = c;
			if (c == '\n' && previous == '\r')
				continue;
			if(c == '\r' || c == '\n')
			{
				return b.toString();
			}
			b.append((char)c);
		}
		if (b.length() > 0) {
			return b.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * An odd count means the final backslash is not itself escaped: a line ending in one backslash
	 * continues, but one ending in two does not.
	 */
	private static boolean isLineContinued( String in ) {
		int count = 0;
		for (int i = in.length() - 1; i >= 0;) {
			if (in.charAt(i--) != '\\')
				break;
			else
				count++;
		}
		if (count % 2 == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	private static String unescape( String in ) {
		int len = in.length();
		StringBuffer b = new StringBuffer(len);
		char c;
		for (int i = 0; i < len;) {
			if ((c = in.charAt(i++)) != '\\') {
				b.append(c);
				continue;
			}
			c = in.charAt(i++);
			// A u escape followed by four hex digits becomes one char, so 0041 gives A; any
			// non-hex digit makes the whole result '???'.
			if (c == 'u') {
				int value = 0;
				for (int j = 0; j < 4; j++) {
					char aChar;
					switch (aChar = in.charAt(i++)) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						value = (value << 4) + aChar - '0';
						break;

					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						value = (value << 4) + 10 + aChar - 'a';
						break;

					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						value = (value << 4) + 10 + aChar - 'A';
						break;

					default:
						return "???";
					}
				}
				b.append((char)value);
			} else {
				// t, r, n and f become control characters; any other escaped char is kept as it
				// is, so an escaped colon yields a colon.
				if (c == 't')
					c = '\t';
				else if (c == 'r')
					c = '\r';
				else if (c == 'n')
					c = '\n';
				else if (c == 'f')
					c = '\f';
				b.append(c);
			}
		}
		return b.toString();
	}
	
	// i18n tables
	
	public static String[] loadTableSlice( String filename, int firstEntry, int entries ) throws LoadException, IOException {
		
		// Reads as many keys as entries asks, from firstEntry on, of the named table for the current locale.
		return loadLocalizedTable(filename, GameMain.getLocale(), firstEntry, entries );
	}
	
	public static String[] loadTable( String filename ) throws LoadException, IOException {
		
		// Both bounds are -1, so every key in the file is returned.
		return loadLocalizedTable(filename, GameMain.getLocale(), -1, -1 );
	}
	
	private static String[] loadLocalizedTable( String filename, String locale, int firstEntry, int entries ) throws LoadException, IOException {
		// For example, filename 'cars' under locale 'en' opens /properties/en/cars.tbl; if that
		// resource is absent, LoadException is thrown.
		String path = new StringBuffer().append( "/properties/" ).append( locale ).append( "/" ).append( filename ).append( ".tbl" ).toString();
		InputStream in = GameMain.class.getResourceAsStream(path);
		if( in != null )
			try {
				return readTable(in, firstEntry, entries);
			} finally {
				in.close();
			}
		else throw new LoadException();
	}
	
	/**
	 * Returns false when the file is missing or reading fails with an IOException; the static
	 * initializer ignores the result.
	 */
	private static boolean loadMessagesFor( String locale ) {
		// locale -> /properties/<locale>/rally.messages file
		String path = new StringBuffer().append( "/properties/" ).append( locale ).append( "/" ).append( "rally" ).append( ".messages" ).toString();
		InputStream in = GameMain.class.getResourceAsStream(path);
		if( in == null )
			return false;
		try {
			loadMessages(in);
			return true;
		} catch( IOException e ) {
			return false;
		} finally {
			try {
				in.close();
			} catch( IOException e ) {}
		}
	}
	
	static {
		// Runs on first use of the class, so GameMain's constructor must already have run for
		// getLocale to work.
		loadMessagesFor( GameMain.getLocale() );
	}
	
	public static String getMessage( String key ) {
		// Returns null for a key that is not in the messages file.
		return (String)messages.get(key);
	}
	
	public static String resolvePath( String filename ) {
		return resolveResourcePath(filename, GameMain.getLocale());
	}
	
	private static String resolveResourcePath( String filename, String locale ) {
		// No slash is added after the locale, so filename must start with one: '/a.png' under 'en'
		// checks /properties/en/a.png.
		String path = new StringBuffer().append( "/properties/" ).append( locale ).append( filename ).toString();
		// The stream is opened only to test whether the resource exists, and it is closed before
		// either the localized path or the unchanged filename is returned.
		InputStream in = GameMain.class.getResourceAsStream(path);
		String ret;
		if (in == null) {
			ret = filename;
		} else {
			ret = path;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {}
		}
		return ret;
	}
	
	public static InputStream openResource( String name ) {
		String locale = GameMain.getLocale();
		// Tries /<locale><name> first, such as /en/a.png, then name itself; the caller
		// owns the returned stream, which may be null.
		String path = new StringBuffer().append( "/" ).append( locale ).append( name ).toString();
		InputStream res = GameMain.class.getResourceAsStream(path);
		if (res == null) {
			res = GameMain.class.getResourceAsStream(name);
		}
		return res;
	}
	
	public static Image loadImage( String name ) {
		// 지역화된 리소스가 있으면 그를 사용
		try {
			Image ret;
			
			String locale = GameMain.getLocale();
			String path = new StringBuffer().append( "/" ).append( locale ).append( name ).toString();
			// This stream only tests existence; createImage opens the chosen path again by itself.
			InputStream res = GameMain.class.getResourceAsStream(path);
			if (res == null) {
				ret = Image.createImage(name);
			} else {
				ret = Image.createImage(path);
			}
			if (res != null) {
				res.close();
			}
			return ret;
		} catch (Throwable t) {
			// Any failure, including an IOException from close, propagates unchecked through
			// rethrow.
			throw rethrow(t);
		}
	}
	
	public static String formatMessage( String key, Object[] arguments ) {
		String pattern = getMessage(key);
		StringBuffer ret = new StringBuffer();
		// The digits between braces index into arguments: 'Lap {0}/{1}' with 2 and 5 gives 'Lap
		// 2/5'. There is no escape for literal braces.
		int len = pattern.length();
		boolean parsing = false;
		StringBuffer indexnum = new StringBuffer();
		int index;
		char c;
		for( int i = 0; i< len; i++ ) {
			if( (c = pattern.charAt(i)) == '{' ) {
				parsing = true;
			} else if( c == '}' ) {
				index = Integer.parseInt(indexnum.toString());
				ret.append(arguments[index]);
				parsing = false;
				indexnum.delete(0, indexnum.length());
			} else if( parsing ) {
				indexnum.append(c);
			} else {
				ret.append(c);
			}
		}
		return ret.toString();
	}
	
	// Passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		// The cast to T is erased, so thrown leaves unchanged; the RuntimeException return type
		// only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
