package net.quamefen.scrollphat;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Implementation of {@link Device} using the {@code /dev/i2c-*} device
 * files directly with the {@code ioctl} native method via JNA.
 */
public class JNADevDevice extends Device {

	/** Output stream for I2C device */
	protected FileOutputStream out;
	/** Byte buffer for writes */
	protected byte[] buf = new byte[257];

	/**
	 * Returns the underlying integer file descriptor of a {@link FileDescriptor}
	 * @param fd the file descriptor wrapper
	 */
	protected int getNativeFileDescriptor(FileDescriptor fd) throws IOException {
		try {
			// This reads the private fd field by reflection. Any failure surfaces as an
			// IOException.
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			return (Integer) field.get(fd);
		} catch (Exception e) {
			throw new IOException("error getting native file descriptor: " + e);
		}
	}

	/**
	 * Invoke the {@code ioctl} native method via JNA.
	 */
	protected void ioctl(int fd, int request, int data) throws IOException {
		try {
			Object[] args = { fd, request, data };
			NativeLibrary library = NativeLibrary.getInstance(Platform.C_LIBRARY_NAME);
			int res = library.getFunction("ioctl").invokeInt(args);
			if (res != 0) throw new IOException("ioctl returned " + res);
		} catch (Throwable t) { // java.lang.UnsatisfiedLinkError
			throw new IOException("error invoking ioctl: " + t);
		}
	}

	@Override
	protected Device openImpl(int busNumber, int address) throws IOException {
		out = new FileOutputStream("/dev/i2c-" + busNumber);
		try {
			int fd = getNativeFileDescriptor(out.getFD());
			// Binding the descriptor to the slave address makes every later write a plain
			// register-then-data byte stream.
			ioctl(fd, 0x0703, address); // I2C_SLAVE
		} catch (IOException ioe) {
			out.close();
			out = null;
			throw ioe;
		}
		return this;
	}

	@Override
	protected void closeImpl() throws IOException {
		if (out != null) {
			try {
				// Reset must be sent while the stream is still open.
				reset();
			} finally {
				out.close();
				// Null marks the device closed, so a second close, such as from the shutdown hook,
				// does nothing.
				out = null;
			}
		}
	}

	@Override
	protected void writeImpl(byte register, int data) throws IOException {
		buf[0] = register;
		buf[1] = (byte)data;
		out.write(buf, 0, 2);
	}

	@Override
	protected void writeImpl(byte register, byte[] data, int offset, int length) throws IOException {
		// buf grows to fit one register byte plus the data and never shrinks. The initial 257
		// covers 256 data bytes.
		if (length >= buf.length)
			buf = new byte[length + 1];
		buf[0] = register;
		System.arraycopy(data, offset, buf, 1, length);
		out.write(buf, 0, length + 1);
	}
}
