package net.quamefen.scrollphat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link LEDFont} file generator. Supports two input formats:
 * <ul>
 * <li>A TTF font, rendered at the given point size and height</li>
 * <li>A Python map definition as used with scrollphat HD</li>
 * </ul>
 *
 * Run without arguments for usage details.
 */
public class FontConverter {

	/**
	 * Load a TTF font from given file
	 */
	public static Font loadTTF(String filename) throws IOException {
		InputStream in = null;
		try {
			in = Utils.getInputStream(filename);
			return Font.createFont(Font.TRUETYPE_FONT, in);
		} catch (FontFormatException ffe) {
			throw new IOException(ffe.toString());
		} finally {
			if (in != null) in.close();
		}
	}

	/**
	 * Convert pixels at column, starting at baseline,
	 * and extending up to given height
	 */
	static void convertPixels(byte[] out, BufferedImage image, int baseline, int width, int height) throws IOException {
		int imageHeight = image.getHeight();
		for (int col = 0; col < width; col++) {
			byte b = 0;
			for (int row = 0; row < height; row++) {
				// The window covers the height pixel rows ending just above the baseline, with row
				// 0 at the top. Baseline 8 and height 5 sample y = 3..7. Rows outside the image
				// stay unlit.
				int y = baseline - height + row;
					if (y >= 0 && y < imageHeight) {
						// Alpha is dropped. The background is painted black, so any nonzero colour
						// counts as lit.
						int rgb = image.getRGB(col, y) & 0x00FFFFFF;
						if (rgb != 0)
							b |= (1 << row);
					}
			}
			out[col] = b;
		}
	}

	/**
	 * Convert the given TTF font with the given render height.
	 */
	public static LEDFont convert(Font font, int height, int offset) throws IOException {
		// Render the font to a BufferedImage
		int imageWidth = height * 4;
		int imageHeight = height * 4;
		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setFont(font);
		FontMetrics m = g.getFontMetrics();
		// baseline is m.getAscent
		int baseline = m.getAscent();
		// This falls back to the render height when the font reports no ascent.
		if (baseline == 0) baseline = height;

		LEDFont ledfont = new LEDFont(height);
		char[] chars = new char[2];
		byte[] buf = new byte[256];
		// Every Unicode code point is tried, and canDisplay filters out those the font lacks.
		for (int c = Character.MIN_CODE_POINT; c <= Character.MAX_CODE_POINT; c++) {
			if (font.canDisplay(c)) {
				// clear the image and draw the character at the baseline
				g.setColor(Color.BLACK);
				// The one image is reused, so it is cleared before each glyph.
				g.fillRect(0, 0, imageWidth, imageHeight);
				g.setColor(Color.WHITE);
				// Supplementary code points need two chars.
				int charCount = Character.toChars(c, chars, 0);
				g.drawChars(chars, 0, charCount, 0, baseline);
				Rectangle2D bounds = m.getStringBounds(chars, 0, charCount, g);
				int width = Math.min((int)bounds.getWidth(), imageWidth);
				// skip chars with zero width
				if (width > 0) {
					// A positive offset raises the sampling window above the baseline.
					convertPixels(buf, image, baseline - offset, width, height);
					ledfont.addChar(c, buf, 0, width);
				}
			}
		}
		g.dispose();
		return ledfont;
	}

	/**
	 * Convert the given TTF font to a ledfont file
	 */
	public static void convert(Font font, int height, int offset, File out) throws IOException {
		convert(font, height, offset).save(out);
	}

	/**
	 * Parse a python scrollhat HD font definition
	 */
	public static LEDFont parsePython(InputStream in, int height) throws IOException {
		String script = new String(Utils.readBytes(in), "UTF-8");
		// Only the first brace-enclosed dictionary in the script is used.
		Matcher matcher = Pattern.compile("\\{(\\s*(\\d+)\\s*:\\s*\\[([\\s\\d,]*)\\][\\s,]*)*\\}").matcher(script);
		if (!matcher.find())
			throw new IOException("invalid python font definition");
		script = matcher.group().replaceAll("\\s", ""); // remove spaces and newlines

		LEDFont ledfont = new LEDFont(height);
		byte[] buf = new byte[256];
		// Space is added as 3 blank columns, since buf is still all zero here.
		ledfont.addChar(' ', buf, 0, 3);
		matcher = Pattern.compile("\\s*(\\d+)\\s*:\\s*\\[([\\s\\d,]*)\\][\\s,]*").matcher(script);
		// parse lines of format CODEPOINT: [DATA]
		// where DATA is a comma-separated list of integers, each describing the column data
		while (matcher.find()) {
			int codePoint = Integer.parseInt(matcher.group(1));
			String data = matcher.group(2).replace("\\s", "");
			if (data.length() > 0) {
				String[] cols = data.split(",");
				int len = cols.length;
				for (int i = 0; i < len; i++)
					buf[i] = (byte)Integer.parseInt(cols[i]);
				// Each glyph gets one blank trailing column as spacing.
				buf[len++] = 0; // padding
				ledfont.addChar(codePoint, buf, 0, len);
			}
		}
		return ledfont;
	}

	/**
	 * Convert a python scrollphat HD font definition to a ledfont file
	 */
	public static void convertFromPython(File in, int height, File out) throws IOException {
		parsePython(new FileInputStream(in), height).save(out);
	}

	public static void main(String[] args) throws IOException {
		String in = null, text = null;
		float points = 8.0f;
		int height = 5, offset = 0;
		File out = null;
		boolean dump = false;
		// Arguments come in flag/value pairs, and a trailing flag without a value is rejected.
		// Only the second character of a flag counts, so -out acts like -o.
		for (int i = 0; i < args.length; ) {
			String val, arg = args[i++];
			if (i == args.length || arg.length() < 2 || arg.charAt(0) != '-')
				throw new IllegalArgumentException("invalid argument: " + arg);
			val = args[i++];
			switch (arg.charAt(1)) {
				case 'o': out = new File(val); break;
				case 'i': in = val; break;
				case 'p': points = Float.parseFloat(val); break;
				case 'h': height = Integer.parseInt(val); break;
				case 'f': offset = Integer.parseInt(val); break;
				case 't': text = val; break;
				case 'd': dump = val.equals("true"); break;
				default: throw new IllegalArgumentException("invalid argument: " + arg);
			}
		}
		if (in == null) {
			System.out.println("Usage: FontConverter -i input [-o output] [-p points] [-h height] [-f offset] [-t text] [-d true]");
			System.exit(-1);
		}
		// With no -o, the output goes beside the input. The last extension is swapped for
		// .ledfont, so fonts/tiny.ttf becomes fonts/tiny.ledfont.
		if (out == null)
			out = new File(in).getAbsoluteFile().getParentFile();
		if (out.isDirectory())
			out = new File(out, new File(in).getName().replaceAll("[.][^.]+$", "") + ".ledfont");
		// A .py suffix selects the Python parser. -p and -f apply only to TTF input.
		if (in.toLowerCase().endsWith(".py")) {
			convertFromPython(new File(in), height, out);
		} else {
			Font font = loadTTF(in);
			font = font.deriveFont(font.getStyle(), points);
			convert(font, height, offset, out);
		}
		if (text != null || dump) {
			// The saved file is reloaded so the preview shows what was written.
			LEDFont ledfont = new LEDFont(out.getAbsolutePath());
			if (dump)
				text = ledfont.getSupportedCharsAsString();
			System.out.println(ledfont.toAsciiArt(text, 80));
		}
	}
}
