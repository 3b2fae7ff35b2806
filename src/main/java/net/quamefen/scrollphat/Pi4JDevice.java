/*
 * Passes register writes to a Pi4J I2C device: openImpl fetches the bus and the device at the
 * address, writeImpl forwards each write unchanged, and closeImpl resets the chip before it closes
 * the bus. The device field stays null until openImpl has run, so writes need an open device
 * first.
 */
package net.quamefen.scrollphat;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

import java.io.IOException;

/**
 * Implementation of {@link Device} using the I2C API of Pi4J.
 */
public class Pi4JDevice extends Device {

	/** The I2C bus */
	protected I2CBus bus;
	/** The I2C device on the bus */
	protected I2CDevice device;

	@Override
	protected Device openImpl(int busNumber, int address) throws IOException {
		try {
			bus = I2CFactory.getInstance(busNumber);
		} catch (I2CFactory.UnsupportedBusNumberException e) {
			// Pi4J's checked exception becomes an IOException so the method keeps the signature it
			// overrides.
			throw new IOException("unsupported I2C bus: " + busNumber);
		}
		device = bus.getDevice(address);
		return this;
	}

	@Override
	protected void closeImpl() throws IOException {
		if (bus != null) {
			try {
				// Reset must be sent while the bus is still open.
				reset();
			} finally {
				bus.close();
				// Null marks the device closed, so a second close, such as from the shutdown hook,
				// does nothing.
				bus = null;
			}
		}
	}

	@Override
	protected void writeImpl(byte register, byte[] data, int offset, int length) throws IOException {
		// The whole array is passed with its offset and length rather than as a copied slice.
		device.write(register, data, offset, length);
	}
}
