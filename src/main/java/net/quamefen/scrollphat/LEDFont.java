/*
 * Keeps one column array per code point and writes and reads them as a binary layout whose field
 * order is the same in the constructor and in save(), so a saved font loads back unchanged. The
 * sorted map makes both saving and getSupportedCharsAsString visit code points in ascending order.
 * toAsciiArt joins the glyphs of a text into one column strip and hands it to Canvas.toAsciiArt in
 * slices of at most the given width.
 */
package net.quamefen.scrollphat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A bitmap font for the display: a height in rows and, per Unicode code point,
 * the glyph columns, one byte a column with bit 0 the top row.
 * <p>
 * The {@code .ledfont} file is written with {@link DataOutputStream}: the height (int),
 * the number of glyphs (int), then for each glyph in code point order its code point (int),
 * its column count (int) and its columns (one byte each).
 */
public class LEDFont {

	/** Height in rows */
	protected int height;
	/** Glyph columns by code point, in code point order */
	protected TreeMap<Integer, byte[]> chars = new TreeMap<Integer, byte[]>();

	/**
	 * Create an empty font.
	 * @param height the height in rows
	 */
	public LEDFont(int height) {
		this.height = height;
	}

	/**
	 * Load a font from the given {@code .ledfont} file.
	 * @param filename the file to read
	 */
	public LEDFont(String filename) throws IOException {
		// The finally block closes the stream even when a short file makes readInt or readFully
		// throw EOFException.
		DataInputStream in = new DataInputStream(Utils.getInputStream(filename));
		try {
			height = in.readInt();
			// The count is read once, before the first glyph; a code point that appears twice in
			// the file keeps only its last columns, because put replaces the earlier entry.
			for (int i = 0, count = in.readInt(); i < count; i++) {
				int codePoint = in.readInt();
				// A negative column count in the file throws NegativeArraySizeException here,
				// before any column is read.
				byte[] columns = new byte[in.readInt()];
				in.readFully(columns);
				chars.put(codePoint, columns);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Add (or replace) the glyph of a code point, keeping a copy of its columns.
	 * @param codePoint the Unicode code point
	 * @param columns the column data
	 * @param offset the offset of the first column
	 * @param length the number of columns
	 */
	public void addChar(int codePoint, byte[] columns, int offset, int length) {
		// The copy means later changes to the caller's array do not reach the font; for columns
		// {1, 2, 3, 4}, offset 1 and length 2 store {2, 3}, and an end past the array pads with
		// zero columns.
		chars.put(codePoint, Arrays.copyOfRange(columns, offset, offset + length));
	}

	/**
	 * Save the font to the given {@code .ledfont} file.
	 * @param file the file to write
	 */
	public void save(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			// The height, the count, and then each entry's code point, length and bytes are
			// written in exactly the order the loading constructor reads them.
			out.writeInt(height);
			out.writeInt(chars.size());
			for (Map.Entry<Integer, byte[]> entry : chars.entrySet()) {
				out.writeInt(entry.getKey());
				out.writeInt(entry.getValue().length);
				out.write(entry.getValue());
			}
		} finally {
			out.close();
		}
	}

	/** Return every code point of the font, ascending, as a string */
	public String getSupportedCharsAsString() {
		StringBuilder sb = new StringBuilder();
		// A code point above U+FFFF is appended as a surrogate pair, so the string can hold more
		// chars than the font has glyphs.
		for (int codePoint : chars.keySet())
			sb.appendCodePoint(codePoint);
		return sb.toString();
	}

	/**
	 * Create an ASCII art rendering of the given text, in blocks at most width columns
	 * wide, one under the other with an empty line between. Code points the font lacks
	 * are left out.
	 * @param text the text to render
	 * @param width the maximum block width
	 */
	public String toAsciiArt(String text, int width) {
		ByteArrayOutputStream columns = new ByteArrayOutputStream();
		// Stepping by charCount treats a surrogate pair as one code point, so supplementary
		// characters are looked up whole.
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			byte[] glyph = chars.get(text.codePointAt(i));
			if (glyph != null)
				columns.write(glyph, 0, glyph.length);
		}
		// The strip holds every found glyph back to back; an empty text or one made only of
		// missing code points gives an empty strip and so an empty result.
		byte[] matrix = columns.toByteArray();
		StringBuilder sb = new StringBuilder();
		// For a 10-column strip and width 4 the blocks start at 0, 4 and 8 and are 4, 4 and 2
		// columns wide.
		for (int offset = 0; offset < matrix.length; offset += width) {
			// Each Canvas block already ends its last row with a line break, so this extra break
			// makes the empty line between blocks.
			if (offset > 0)
				sb.append('\n');
			sb.append(Canvas.toAsciiArt(matrix, offset, Math.min(width, matrix.length - offset), height));
		}
		return sb.toString();
	}
}
