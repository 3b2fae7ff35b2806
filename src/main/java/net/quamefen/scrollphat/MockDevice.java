/*
 * Writes go into a 256-byte register array instead of a bus, a reset write clears that array, and
 * an update write prints the matrix registers as ASCII art. Opening and closing do no I/O.
 */
package net.quamefen.scrollphat;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the scroll pHAT where there is none: implementation of {@link Device}
 * that keeps the chip's registers in memory and prints the display on each update.
 */
public class MockDevice extends Device {

	/** The chip's registers */
	protected byte[] registers = new byte[256];

	@Override
	protected Device openImpl(int busNumber, int address) throws IOException {
		return this;
	}

	@Override
	protected void closeImpl() throws IOException {
	}

	@Override
	protected void writeImpl(byte register, byte[] data, int offset, int length) throws IOException {
		// Masking with 0xFF turns the signed register byte into an index from 0 to 255; the data
		// is copied before the reset check, so reset data is stored and then wiped.
		System.arraycopy(data, offset, registers, register & 0xFF, length);
		if (register == REG_RESET)
			Arrays.fill(registers, (byte) 0);
		else if (register == REG_UPDATE)
			System.out.println(Canvas.toAsciiArt(registers, REG_MATRIX1_DATA_START, getWidth(), getHeight()));
	}
}
