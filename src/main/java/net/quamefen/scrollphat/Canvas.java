package net.quamefen.scrollphat;

import java.io.IOException;
import java.util.Arrays;

/**
 * Mirror of the {@link Device} display that draws content on it,
 * then {@link #render rendered} to the LED display matrix,
 * after performing optional transformations.
 */
public class Canvas {

	//////////////// Basic bit matrix utilities ////////////////

	/** Create an ASCII art rendering of the given bit matrix */
	public static String toAsciiArt(byte[] matrix, int offset, int len, int height) {
		if (len == 0) return "";
		StringBuilder sb = new StringBuilder((len + 2) * height);
		for (int row = 0; row < height; row++) {
			for (int col = offset, end = offset + len; col < end; col++) {
				boolean bit = (matrix[col] >> row & 1) == 1;
				sb.append(bit ? (char) 0x2593 : (char) 0x2591); // dark/light shade char
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Create an ASCII art rendering of the given bit matrix */
	public static String toAsciiArt(byte[] matrix, int height) {
		return toAsciiArt(matrix, 0, matrix.length, height);
	}

	/** Flip a bit matrix vertically (for an 8-bit column) */
	public static byte flip(byte b) {
		// reverse the bit order by swapping nibbles, then bit pairs, then single bits
		b = (byte) ((b & 0xF0) >>> 4 | (b & 0x0F) << 4);
		b = (byte) ((b & 0xCC) >>> 2 | (b & 0x33) << 2);
		b = (byte) ((b & 0xAA) >>> 1 | (b & 0x55) << 1);
		return b;
	}

	/** Flip a bit matrix vertically (for a column with given height) */
	public static byte flip(byte b, int height) {
		// The full 8-bit reverse moves row 0 to bit 7. Shifting right by 8 - height brings it back
		// into the low height bits. For example, height 5 and b = 0x01 give 0x80 >>> 3 = 0x10,
		// which is row 4. Masking with 0xFF first keeps a negative byte from sign-extending.
		return (byte) ((flip(b) & 0xFF) >>> (8 - height));
	}

	/** Flip a bit matrix vertically (each column has given height) */
	public static byte[] flip(byte[] matrix, int height, byte[] out) {
		int len = matrix.length;
		if (len != out.length) throw new IllegalArgumentException("array length mismatch");
		for (int i = 0; i < len; i++)
			out[i] = flip(matrix[i], height);
		return out;
	}

	/** Reverse a bit matrix horizontally (mirror the columns) */
	public static byte[] reverse(byte[] matrix, byte[] out) {
		int len = matrix.length;
		if (len != out.length) throw new IllegalArgumentException("array length mismatch");
		// With distinct arrays, columns can be copied reversed directly. Writing reversed into the
		// same array would overwrite the back half before it is read, so that case swaps pairs
		// instead.
		if (matrix != out) {
			for (int i = 0; i < len; i++)
				out[i] = matrix[len - 1 - i];
		} else {
			// in place
			System.arraycopy(matrix, 0, out, 0, len);
			// reverse out
			for (int i = 0, j = out.length - 1, jj = len >> 1; i < jj; i++, j--) {
				byte temp = out[i];
				out[i] = out[j];
				out[j] = temp;
			}
		}
		return out;
	}

	/** Crop a bit matrix horizontally */
	public static byte[] cropX(byte[] matrix, int x, int width, byte[] out) {
		int dest = 0;
		// A negative x shifts content right. It leaves -x blank leading columns and shrinks the
		// copied width by the same amount. For example, x = -2 and width 5 copy matrix[0..2] into
		// out[2..4].
		if (x < 0) {
			dest = -x;
			width += x;
			x = 0;
		}
		// This clamps the width to the columns that exist from x onward. The max(0, ...) keeps it
		// non-negative when x is past the end. out must still hold dest + width columns, or
		// arraycopy throws.
		width = Math.min(width, Math.max(0, matrix.length - x));
		int len = out.length;
		// System.arraycopy tolerates overlapping source and destination, so matrix and out may be
		// the same array, as render passes them.
		if (dest < len && width > 0)
			System.arraycopy(matrix, x, out, dest, width);
		// Columns outside the copied range are zeroed so earlier contents of out never show
		// through.
		for (int i = 0; i < dest && i < len; i++)
			out[i] = 0;
		for (int i = dest + width; i < len; i++)
			out[i] = 0;
		return out;
	}

	/** Crop a bit matrix vertically (leave only given number of LSBs) */
	public static byte[] cropY(byte[] matrix, int y, int height, byte[] out) {
		// The mask keeps the low height bits. For y = 2 and height 5, 0xB4 becomes 0xB4 >>> 2 =
		// 0x2D, then & 0x1F = 0x0D. out must be at least as long as matrix.
		int mask = (1 << height) - 1;
		int len = matrix.length;
		if (y >= 0) {
			// The & 0xFF lets a negative byte shift in zeros instead of sign bits.
			for (int i = 0; i < len; i++)
				out[i] = (byte)(((matrix[i] & 0xFF) >>> y) & mask);
		} else {
			y = -y;
			for (int i = 0; i < len; i++)
				out[i] = (byte)((matrix[i] << y) & mask);
		}
		return out;
	}

	/** Crop a bit matrix along all dimensions */
	public static byte[] crop(byte[] matrix, int x, int y, int width, int height, byte[] out) {
		// cropY reads and writes the same index, so it can run in place on cropX's output.
		return cropY(cropX(matrix, x, width, out), y, height, out);
	}

	/** Empty a bit matrix (set all values to 0) */
	public static byte[] empty(byte[] matrix) {
		return fill(matrix, 0);
	}

	/** Fill a bit matrix with the given pattern */
	public static byte[] fill(byte[] matrix, int value) {
		Arrays.fill(matrix, (byte)value);
		return matrix;
	}

	/** Fill a bit matrix (set all values to 255) */
	public static byte[] fill(byte[] matrix) {
		return fill(matrix, 255);
	}

	/** Set the given bit at the given column */
	public static void setBit(byte[] matrix, int x, int y, boolean value) {
		// Only rows 0-7 take effect, because the compound assignment narrows to byte. A larger y
		// sets or clears nothing.
		if (value)
			matrix[x] |= (1 << y);
		else
			matrix[x] &= ~(1 << y);
	}

	/** Graph the given values on given bitmap */
	public static void graph(byte[] matrix, int width, int height, float[] values, Float low, Float high, boolean bars) {
		int len = values.length;
		if (len > width)
			throw new IllegalArgumentException("too many values (max " + width + ")");
		if (len == 0) return;
		// The extremes are seeded so the first value sets both min and max.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float value : values) {
			if (value < min) min = value;
			if (value > max) max = value;
		}
		// Explicit bounds override the data range. Values below low produce blank columns, and
		// values above high are capped in bar mode.
		if (low != null) min = low;
		if (high != null) max = high;
		// When all values are equal and no bounds are given, range is 0 and every column comes out
		// empty.
		float range = max - min;
		for (int i = 0; i < width; i++) {
			// Ceil makes any value above min light at least one row. Columns past values.length
			// are cleared. For height 5, min 0 and max 10, a value of 3 gives ceil(1.5) = 2.
			byte val = (i < len) ? (byte)Math.ceil((values[i] - min) / range * height) : 0;
			if (val <= 0)
				val = 0;
			else if (bars)
				val = (byte)(((1 << height) - 1) & ~((1 << (height - ((val > height) ? height : val))) - 1));
			else
				val = (byte)(1 << (height - val));
			matrix[i] = val;
		}
	}

	/** Graph the given values on given bitmap */
	public static void graph(byte[] matrix, int width, int height, int[] values, Float low, Float high, boolean bars) {
		float[] floats = new float[values.length];
		for (int i = 0; i < values.length; i++)
			floats[i] = values[i];
		graph(matrix, width, height, floats, low, high, bars);
	}

	//////////////// Public interface /////////////////

	/** The internal bit matrix */
	byte[] matrix;
	/** Render buffer */
	byte[] buffer;
	/** Canvas width, set on {@link #setMatrix} calls */
	int width;
	/** Canvas height */
	int height;
	/** Render offset (for scolling) */
	int offset;
	/** Whether to flip on render */
	boolean flip;
	/** Whether to reverse on render */
	boolean reverse;

	/**
	 * Create a new canvas for the given matrix.
	 * You may freely {@link #setMatrix change the matrix} later.
	 * @param matrix the mirrored matrix (array of column values)
	 * @param height the canvas height (e.g 8 for a 8x8 matrix)
	 */
	public Canvas(byte[] matrix, int height) throws IOException {
		this.height = height;
		setMatrix(matrix);
	}

	/**
	 * Create a new canvas for a new matrix of given size.
	 * You may freely {@link #setMatrix change the matrix} later.
	 * @param width the canvas width
	 * @param height the canvas height (e.g 8 for a 8x8 matrix)
	 */
	public Canvas(int width, int height) throws IOException {
		this(new byte[width], height);
	}

	/** Return the canvas width */
	public int getWidth() {
		return width;
	}

	/** Return the canvas height */
	public int getHeight() {
		return height;
	}

	/** Set whether to invert rows on {@link #render} */
	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	/** Set whether to invert columns on {@link #render} */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	/** Return the canvas matrix */
	public byte[] getMatrix() {
		return matrix;
	}

	/** Set the canvas matrix */
	public void setMatrix(byte[] matrix) {
		this.matrix = matrix;
		this.width = matrix.length;
		// The array is stored by reference, so later changes by the caller show on the next
		// render. The buffer is resized because flip and reverse reject length mismatches.
		this.buffer = new byte[matrix.length];
	}

	/** Set the column bits (values) for the given column */
	public void setColumn(int column, int value) {
		matrix[column] = (byte)value;
	}

	/** Set the column bits (values) starting from given start column */
	public void setColumns(int startColumn, byte[] columns, int offset, int length) {
		System.arraycopy(columns, offset, matrix, startColumn, length);
	}

	/** Set the pixel at given column and row to given value */
	public void setPixel(int x, int y, boolean value) {
		setBit(matrix, x, y, value);
	}

	/** Fill the canvas with the given pattern */
	public void fill(int value) {
		fill(matrix, value);
	}

	/** Empty the canvas (set all values to 0) */
	public void empty() throws IOException {
		fill(0);
		// Unlike fill, this also resets the scroll position.
		offset = 0;
	}

	/** Return the rendered canvas (applying transformation and offset) */
	public byte[] render() throws IOException {
		byte[] b = matrix;
		int offset = this.offset;
		// Every transform writes into buffer and never into matrix, so the canvas content is left
		// untouched by rendering.
		if (flip)
			b = flip(b, height, buffer);
		if (reverse) {
			offset = b.length - width - offset;
			b = reverse(b, buffer);
		}
		buffer = cropX(b, offset, width, buffer);
		// The same buffer is returned each time and is overwritten by the next render.
		return buffer;
	}

	/** Set the rendering offset (scroll to the given column) */
	public void setOffset(int offset) {
		// The offset is not bounded. cropX renders columns past the end as blank, and a negative
		// offset shifts content right.
		this.offset = offset;
	}

	/** Scroll by the given amount of columns */
	public void scroll(int delta) {
		setOffset(offset + delta);
	}

	/** Graph the given values on canvas */
	public void graph(int[] values, Float low, Float high, boolean bars) {
		graph(matrix, getWidth(), getHeight(), values, low, high, bars);
	}
}
