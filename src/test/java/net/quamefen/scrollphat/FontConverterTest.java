/*
 * Checks that a TrueType font and a Python-style glyph map convert into LEDFont, that the written
 * file loads back, and that rendering it gives the expected ASCII art. The art helper maps the
 * shades to '#' and '.' before comparing. The first test reads DejaVu Sans from a fixed system
 * path, so that font must be installed.
 */
package net.quamefen.scrollphat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Tests of {@link FontConverter} and {@link LEDFont}.
 */
public class FontConverterTest {

	/** A TTF font converts to glyphs of the given height */
	@Test
	public void convertsTTF() throws IOException {
		Font font = FontConverter.loadTTF("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		LEDFont ledfont = FontConverter.convert(font.deriveFont(Font.PLAIN, 8f), 5, 0);
		String art = ledfont.toAsciiArt("H", 80);
		// A 5-row font renders a single block of five lines.
		assertEquals(5, art.split("\n").length);
		assertTrue(art.indexOf('\u2593') >= 0);
		// A glyph wider than the 20 pixel image is cut to the image width.
		art = FontConverter.convert(font.deriveFont(Font.PLAIN, 24f), 5, 0).toAsciiArt("W", 80);
		assertEquals(20, art.indexOf('\n'));
	}

	/** A Python font map converts to a file beside it, which loads back */
	@Test
	public void convertsPythonAndLoadsBack() throws IOException {
		File dir = Files.createTempDirectory("font").toFile();
		File py = new File(dir, "tiny.py");
		// Each column list becomes one glyph, keyed by the code points 65 and 66.
		Files.write(py.toPath(), "font = {65: [30, 5, 30], 66: [31, 21, 10]}\n".getBytes("UTF-8"));
		// With -i, the converter writes tiny.ledfont next to the input file.
		FontConverter.main(new String[] { "-i", py.getPath() });
		LEDFont ledfont = new LEDFont(new File(dir, "tiny.ledfont").getPath());
		// A space glyph is present although the map has none; code point 32 sorts before A.
		assertEquals(" AB", ledfont.getSupportedCharsAsString());
		// A's columns 30, 5, 30 become four columns, so each glyph gains an empty column on its
		// right.
		String a = ".#..\n#.#.\n###.\n#.#.\n#.#.\n";
		String b = "##..\n#.#.\n##..\n#.#.\n##..\n";
		// Z has no glyph and is skipped, so "AZB" renders like "AB".
		assertEquals(".#..##..\n#.#.#.#.\n###.##..\n#.#.#.#.\n#.#.##..\n", art(ledfont.toAsciiArt("AZB", 80)));
		// Width 4 puts A and B in separate blocks with an empty line between them.
		assertEquals(a + "\n" + b, art(ledfont.toAsciiArt("AB", 4)));
		assertEquals("", ledfont.toAsciiArt("Z", 80));
		// Column values of 128 and more light the eighth row.
		ledfont = FontConverter.parsePython(new ByteArrayInputStream("{65: [129]}".getBytes("UTF-8")), 8);
		assertEquals("#.\n..\n..\n..\n..\n..\n..\n#.\n", art(ledfont.toAsciiArt("A", 80)));
	}

	/** A Python file with no map, and a bad flag, are refused */
	@Test
	public void refusesBadInput() throws IOException {
		try {
			FontConverter.parsePython(new ByteArrayInputStream("font = 1".getBytes("UTF-8")), 5);
			fail();
		} catch (IOException e) {
			assertEquals("invalid python font definition", e.getMessage());
		}
		// A -i flag with no file name and the unknown flag -x are both refused.
		for (String[] args : new String[][] { { "-i" }, { "-x", "1" } }) {
			try {
				FontConverter.main(args);
				fail();
			} catch (IllegalArgumentException e) {}
		}
	}

	/** Return the ASCII art with # for a lit and . for an unlit pixel */
	static String art(String asciiArt) {
		return asciiArt.replace('\u2593', '#').replace('\u2591', '.');
	}
}
