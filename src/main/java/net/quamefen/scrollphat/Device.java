package net.quamefen.scrollphat;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface to the scroll pHAT device. Implementation-agnostic.
 */
public abstract class Device implements Closeable {

	//////////////// Protocol constants //////////////////

	/** Slave address pin GND (96). */
	public static final int ADDR_GND = 0x60;

	/** Slave address pin SCL (97). */
	public static final int ADDR_SCL = 0x61;

	/** Slave address pin SDA (98). */
	public static final int ADDR_SDA = 0x62;

	/** Slave address pin VCC (99). */
	public static final int ADDR_VCC = 0x63;

	/** Configuration register. */
	public static final byte REG_CONFIG = 0x00;

	/** Start of first matrix data (column 0). */
	public static final byte REG_MATRIX1_DATA_START = 0x01;

	/** Start of second matrix data (column 0). */
	public static final byte REG_MATRIX2_DATA_START = 0x0E;

	/** Update command. */
	public static final byte REG_UPDATE = 0x0C;

	/** Brightness configuration. Set (as bitmask) which matrix brightness to setup. */
	public static final byte REG_BRIGHTNESS_CONFIG = 0x0D;

	/** Brightness PWM (write-only). Writing 0-255 value to register sets the brightness for previously selected matrices. */
	public static final byte REG_BRIGHTNESS_PWM = 0x19;

	/** Reset command (write-only). Data value is ignored. */
	public static final byte REG_RESET = (byte) 0xFF;

	/** Matrix configuration: 8 columns 8 rows (default). */
	public static final byte CONFIG_MATRIX_8X8 = 0x00;

	/** Matrix configuration: 7 columns 9 rows. */
	public static final byte CONFIG_MATRIX_7X9 = 0x01;

	/** Matrix configuration: 6 columns 10 rows. */
	public static final byte CONFIG_MATRIX_6X10 = 0x02;

	/** Matrix configuration: 5 columns 11 rows. */
	public static final byte CONFIG_MATRIX_5X11 = 0x03;

	/** Enable audio input (on the AIN0 pin; matrix maps FFT results). */
	public static final byte CONFIG_AUDIO_INPUT = 0x04;

	/** Display (enabled) matrix configuration: 1 (default). */
	public static final byte CONFIG_DISPLAY_MATRIX_1 = 0x00;

	/** Display (enabled) matrix configuration: 2 . */
	public static final byte CONFIG_DISPLAY_MATRIX_2 = 0x08;

	/** Display (enabled) matrix configuration: 1 and 2. */
	public static final byte CONFIG_DISPLAY_MATRIX_1_AND_2 = 0x18;

	/** Software shutdown bitmask. On shutdown and reset this bit is set. */
	public static final byte CONFIG_SOFTWARE_SHUTDOWN = (byte) 0x80;

	//////////////// Instance state //////////////////

	/** Count of repeating errors */
	protected int errors;
	/** Number of repeating errors after which we log a warning */
	protected int warnErrorCount = 10;
	/** Number of repeating errors after which we throw an exception */
	protected int throwErrorCount = 1000;

	/** Cached width */
	protected int width;
	/** Cached height */
	protected int height;

	/** Shutdown hook */
	protected Thread shutdownHook;

	/** Create a new instance based on default implementation */
	public static Device newInstance() {
		return newInstance(null);
	}

	/**
	 * Create a new instance based on given implementation.
	 * Currently supported options: jnadev, pi4j, mock
	 * Pass null to keep default.
	 */
	public static Device newInstance(String impl) {
		// The system property scrollphat.impl chooses the implementation, with pi4j as the
		// default. The name is matched case-insensitively.
		if (impl == null)
			impl = System.getProperty("scrollphat.impl", "pi4j");
		impl = impl.toLowerCase();
		if (impl.equals("pi4j"))
			return new Pi4JDevice();
		if (impl.equals("jnadev"))
			return new JNADevDevice();
		if (impl.equals("mock"))
			return new MockDevice();
		throw new IllegalArgumentException("unknown device implementation: " + impl);
	}

	/**
	 * Return the width of the display (number of columns accessible),
	 * according to the {@link #configure device configuration}.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Return the height of the display (number of rows accessible),
	 * according to the {@link #configure device configuration}.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Handle an IO error
	 */
	protected void handleError(IOException ioe) throws IOException {
		// The count is never cleared. With the defaults, a warning prints at the 10th, 20th and
		// later errors, and an exception surfaces at the 1000th and 2000th. All other errors are
		// swallowed and the write returns normally. A non-positive count disables that action.
		errors++;
		if (warnErrorCount > 0 && (errors % warnErrorCount) == 0)
			System.err.println("warning: accumulated " + errors + " errors, check your connections (last error: " + ioe + ")");
		if (throwErrorCount > 0 && (errors % throwErrorCount) == 0)
			throw ioe;
	}

	/**
	 * Open the device (with default I2C bus).
	 * @param address the slave address
	 */
	public Device open(int address) throws IOException {
		return open(1, address);
	}

	/**
	 * Open the device for the given I2C bus and slave address.
	 * @param busNumber the I2C bus
	 * @param address the slave address
	 */
	public Device open(int busNumber, int address) throws IOException {
		if (busNumber < 0)
			throw new IllegalArgumentException("invalid bus number: " + busNumber);
		// Only the four addresses selectable by the address pin, 0x60 to 0x63, are accepted.
		if (address < ADDR_GND || address > ADDR_VCC)
			throw new IllegalArgumentException("invalid address: " + address);
		return openImpl(busNumber, address);
	}

	/**
	 * Open the device for the given I2C bus and slave address
	 * @param busNumber the I2C bus
	 * @param address the slave address
	 */
	protected abstract Device openImpl(int busNumber, int address) throws IOException;

	/**
	 * Close the device.
	 */
	public void close() throws IOException {
		closeImpl();
	}

	/**
	 * Close the device.
	 */
	protected abstract void closeImpl() throws IOException;

	/**
	 * Write to the given register.
	 * @param register the register to write to
	 * @param data the data to write
	 */
	public void write(byte register, int data) throws IOException {
		try {
			writeImpl(register, data);
		} catch (IOException ioe) {
			handleError(ioe);
		}
	}

	/**
	 * Write to the given register.
	 * @param register the register to write to
	 * @param data the data to write
	 */
	protected void writeImpl(byte register, int data) throws IOException {
		write(register, new byte[] { (byte) data }, 0, 1);
	}

	/**
	 * Write to the given register.
	 * @param register the register to write to
	 * @param data the data to write
	 * @param offset the offset in the data to write
	 * @param length the length of the data to write
	 */
	public void write(byte register, byte[] data, int offset, int length) throws IOException {
		try {
			writeImpl(register, data, offset, length);
		} catch (IOException ioe) {
			handleError(ioe);
		}
	}

	/**
	 * Write to the given register.
	 * @param register the register to write to
	 * @param data the data to write
	 * @param offset the offset in the data to write
	 * @param length the length of the data to write
	 */
	protected abstract void writeImpl(byte register, byte[] data, int offset, int length) throws IOException;

	/**
	 * Configure {@link #close} to be called on JVM shutdown.
	 * @param enable whether to close on shutdown
	 */
	public Device closeOnShutdown(boolean enable) {
		// The hook is registered at most once, so repeated enabling does nothing. Disabling
		// unregisters it.
		if (enable && shutdownHook == null) {
			shutdownHook = new Thread() {
				public void run() {
					try {
						// Failures while closing at JVM exit are ignored.
						close();
					} catch (IOException ioe) {}
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		} else if (!enable && shutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
			shutdownHook = null;
		}
		return this;
	}

	/**
	 * Configure the device with the given configuration bitmask.
	 * For each configuration option that requires a bit, the name
	 * of the option is the bit value.
	 */
	public Device configure(int config) throws IOException {
		// Reset runs first so no earlier setting survives. It happens even when the bitmask check
		// below then throws.
		reset();
		// The config register takes a single byte, so only the low 8 bits are accepted.
		if ((config & 0xFFFFFF00) != 0)
			throw new IllegalArgumentException("invalid config bitmask: " + config);
		write(REG_CONFIG, config);
		// update dimensions of matrix (cache)
		width = 8 + (config & 0x03);
		// The low two config bits select the shape. 0x03 gives width 11 and height 5, and 0x00
		// gives 8 by 8. Device writes are clipped to this cached width.
		height = 16 - width;
		return this;
	}

	/**
	 * Initialize the device as follows: {@link #closeOnShutdown}, {@link #open}, {@link #configure}.
	 */
	public Device init() throws IOException {
		// This opens bus 1 at ADDR_GND and configures 5X11, giving width 11 and height 5.
		return closeOnShutdown(true).open(ADDR_GND).configure(CONFIG_MATRIX_5X11);
	}

	/**
	 * Reset the device. This will clear the configuration.
	 */
	public void reset() throws IOException {
		write(REG_RESET, 0);
	}

	/**
	 * Set the display brightness (also enabled matrix - 0 to disable)
	 * @param value the brightness to assign (0-255)
	 */
	public void setBrightness(int value) throws IOException {
		write(REG_BRIGHTNESS_PWM, value);
	}

	/** Update the display. Call after setting the desired data. */
	public void update() throws IOException {
		write(REG_UPDATE, 0);
	}

	/** Update the display, assigning given data. Set data and call {@link #update}. */
	public void update(byte[] columns) throws IOException {
		setDisplay(columns);
		update();
	}

	/** Set data for individual column. */
	public void setDisplay(int column, int value) throws IOException {
		if (column < 0 || column >= width)
			throw new IndexOutOfBoundsException("column " + column);
		write((byte)(REG_MATRIX1_DATA_START + column), value);
	}

	/** Set data starting from a given column. */
	public void setDisplay(int startColumn, byte[] columns, int offset, int length) throws IOException {
		// A negative start drops leading source columns. Start -2 with offset 0 and length 11
		// becomes start 0, offset 2, length 9.
		if (startColumn < 0) {
			offset -= startColumn;
			length += startColumn;
			startColumn = 0;
		}
		// The length is clipped to both the display width and the remaining source. Nothing is
		// written when no columns remain.
		length = Math.min(length, Math.min(width - startColumn, columns.length - offset));
		if (length > 0)
			write((byte)(REG_MATRIX1_DATA_START + startColumn), columns, offset, length);
	}

	/** Set data starting from a given column. */
	public void setDisplay(int startColumn, byte[] columns) throws IOException {
		// Passing width as the length is safe because the four-argument form clips it.
		setDisplay(startColumn, columns, 0, width);
	}

	/** Set data on the entire display. Array size should match the width. */
	public void setDisplay(byte[] columns) throws IOException {
		setDisplay(0, columns, 0, width);
	}

	/**
	 * Display 4 rounds of test patterns.
	 * In each round the columns are lit one by one, the brightness
	 * fades in and out, and then the columns are cleared one by one.
	 */
	public void displayTestPatterns() throws IOException, InterruptedException {
		int width = getWidth();
		byte[] matrix = new byte[width];
		for (int round = 0; round < 4; round++) {
			setBrightness(1);
			for (int i = 0; i < 2 * width; i++) {
				if (i == width) {
					// fade in/out between lighting and clearing
					for (int j = 0, levels = 60; j < levels; j++) {
						// Integer math ramps brightness from 1 up to 11 at j = 30 and back to 1.
						// There are 60 steps of 13 ms each, about 0.8 s.
						setBrightness(1 + (20 * Math.min(j, levels - j) / levels));
						Thread.sleep(800 / levels);
					}
				}
				// The first width steps light one column each, and the next width steps clear them
				// in the same order.
				matrix[i % width] = (i < width) ? (byte) 0xFF : 0x00;
				update(matrix);
				// Each column step takes 800/width ms, which is 72 ms for width 11.
				Thread.sleep(800 / width);
			}
		}
	}

	/** The main method. Display test patterns if run standalone. */
	public static void main(String[] args) throws IOException, InterruptedException {
		newInstance().init().displayTestPatterns();
	}
}
