/*
 * Checks Canvas drawing, rendering, bit-matrix helpers, graphs and ASCII art, mostly by comparing
 * byte arrays in which each byte is a column and bit 0 is the top row. The first test renders into
 * a MockDevice and reads back registers 1 to 11, which hold the eleven columns of the 5x11 matrix.
 */
package net.quamefen.scrollphat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Tests of {@link Canvas}.
 */
public class CanvasTest {

	/** A drawn canvas renders flipped, reversed and scrolled to the device */
	@Test
	public void drawnCanvasRendersToTheDevice() throws IOException {
		MockDevice device = new MockDevice();
		device.configure(Device.CONFIG_MATRIX_5X11);
		Canvas canvas = new Canvas(device.getWidth(), device.getHeight());
		canvas.setPixel(0, 0, true);
		canvas.setColumn(3, 0x03);
		canvas.setPixel(3, 0, false);
		canvas.setFlip(true);
		canvas.setReverse(true);
		device.setDisplay(canvas.render());
		// Flipping five rows moves 0x01 to 0x10 and 0x02 to 0x08; reversing moves column 0 to
		// index 10 and column 3 to index 7.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x08, 0, 0, 0x10 }, Arrays.copyOfRange(device.registers, 1, 12));
		canvas.scroll(1);
		device.setDisplay(canvas.render());
		// Scrolling by one drops column 0 without wrapping and moves column 3 to column 2, which
		// reversal places at index 8.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0x08, 0, 0 }, Arrays.copyOfRange(device.registers, 1, 12));
		canvas.setFlip(false);
		canvas.setReverse(false);
		assertArrayEquals(new byte[] { 0, 0, 0x02, 0, 0, 0, 0, 0, 0, 0, 0 }, canvas.render());
		// getMatrix still shows the drawing before scrolling, so scrolling is applied only when
		// rendering.
		assertArrayEquals(new byte[] { 0x01, 0, 0, 0x02, 0, 0, 0, 0, 0, 0, 0 }, canvas.getMatrix());
	}

	/** The bit matrix utilities set, crop and flip bits */
	@Test
	public void bitMatrixUtilitiesCropAndFlip() {
		// fill sets every bit, so clearing bit 7 of column 0 leaves 0x7F.
		byte[] matrix = Canvas.fill(new byte[4]);
		Canvas.setBit(matrix, 0, 7, false);
		assertEquals(0x7F, matrix[0]);
		Canvas.empty(matrix);
		Canvas.setBit(matrix, 1, 2, true);
		Canvas.setBit(matrix, 2, 3, true);
		// The lit bits (1, 2) and (2, 3) sit at (0, 0) and (1, 1) of the 3-wide, 2-high crop,
		// giving {1, 2, 0}.
		byte[] cropped = Canvas.crop(matrix, 1, 2, 3, 2, new byte[3]);
		assertArrayEquals(new byte[] { 1, 2, 0 }, cropped);
		// Over a height of 2, row 0 (value 1) becomes row 1 (value 2), and row 1 becomes row 0.
		assertArrayEquals(new byte[] { 2, 1, 0 }, Canvas.flip(cropped, 2, new byte[3]));
		assertEquals((byte) 0x01, Canvas.flip((byte) 0x80));
	}

	/** Graphs draw bars or points, scaled to the values or to low and high */
	@Test
	public void graphDrawsBarsAndPoints() throws IOException {
		byte[] matrix = new byte[5];
		// With no low or high the scale runs from 0 to 10, and bars grow from the bottom row (bit
		// 4): 5 lights three rows (0x1C) and 10 lights all five (0x1F).
		Canvas.graph(matrix, 5, 5, new int[] { 0, 5, 10 }, null, null, true);
		assertArrayEquals(new byte[] { 0, 0x1C, 0x1F, 0, 0 }, matrix);
		// Points light a single row instead: 5 lights the middle row (0x04), 10 the top row
		// (0x01), and 0 lights nothing.
		Canvas.graph(matrix, 5, 5, new float[] { 0, 5, 10 }, null, null, false);
		assertArrayEquals(new byte[] { 0, 0x04, 0x01, 0, 0 }, matrix);
		Canvas canvas = new Canvas(matrix, 5);
		// With low -10 and high 5, the value -20 draws nothing, 0 lights the bottom four rows
		// (0x1E), and 10, above high, fills the column.
		canvas.graph(new int[] { -20, 0, 10 }, -10f, 5f, true);
		assertArrayEquals(new byte[] { 0, 0x1E, 0x1F, 0, 0 }, matrix);
		try {
			// Three values do not fit in a width of 2 columns.
			Canvas.graph(matrix, 2, 5, new int[3], null, null, true);
			fail();
		} catch (IllegalArgumentException e) {}
	}

	/** Crops shift by negative amounts, and reverse works in place and into another array */
	@Test
	public void cropsShiftAndReverseMirrors() {
		byte[] matrix = { 1, 2, 3 };
		// A negative start shifts the columns right with zero padding; start 2 keeps only the last
		// column.
		assertArrayEquals(new byte[] { 0, 1, 2 }, Canvas.cropX(matrix, -1, 3, new byte[3]));
		assertArrayEquals(new byte[] { 3, 0, 0 }, Canvas.cropX(matrix, 2, 3, new byte[3]));
		// Shifting down by 2 turns 1 into 4, and 0x87 (bits 0, 1, 2 and 7) into bits 2, 3 and 4
		// (0x1C); bit 7 would land on row 9, outside the height of 5, and is dropped.
		assertArrayEquals(new byte[] { 4, 0x1C }, Canvas.cropY(new byte[] { 1, (byte) 0x87 }, -2, 5, new byte[2]));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Canvas.reverse(new byte[] { 1, 2, 3, 4 }, new byte[4]));
		// Reversing with the same array as source and destination works in place.
		assertArrayEquals(new byte[] { 3, 2, 1 }, Canvas.reverse(matrix, matrix));
		try {
			// A destination shorter than the source is refused.
			Canvas.reverse(matrix, new byte[2]);
			fail();
		} catch (IllegalArgumentException e) {}
	}

	/** ASCII art has a line a row, and a shade a column */
	@Test
	public void asciiArtHasALineARow() {
		byte[] matrix = { 1, 2 };
		// Column 0 (1) is lit in row 0 and column 1 (2) is lit in row 1, and each row ends with a
		// line break.
		assertEquals("\u2593\u2591\n\u2591\u2593\n", Canvas.toAsciiArt(matrix, 2));
		// Offset 1, width 1 and height 3 show only column value 2, so only the middle row is lit.
		assertEquals("\u2591\n\u2593\n\u2591\n", Canvas.toAsciiArt(matrix, 1, 1, 3));
		// A width of 0 gives an empty string, not empty lines.
		assertEquals("", Canvas.toAsciiArt(matrix, 0, 0, 2));
	}
}
