/*
 * Exercises Device through MockDevice, JNADevDevice and Pi4JDevice: choosing an implementation,
 * argument checks and clipping, register contents, error counting, and the bytes each
 * implementation sends. Tests that capture System.out or System.err, or that set the
 * implementation property, restore them in finally blocks so later tests are not affected.
 * JNADevDevice's out field is pointed at a temporary file and Pi4JDevice's device field at a
 * reflective proxy, so no I2C hardware is needed.
 */
package net.quamefen.scrollphat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pi4j.io.i2c.I2CDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Tests of {@link Device} and its implementations.
 */
public class DeviceTest {

	/** The mock device shows the frame set on an initialized display */
	@Test
	public void mockShowsTheFrameOnUpdate() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured as UTF-8 because the shade characters are not ASCII, and it is
		// decoded the same way for the comparison.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Device device = Device.newInstance("mock").init();
			// Column 0 (0x1F) lights all five rows, column 1 (0x01) the top row, and column 10
			// (0x10) the bottom row.
			device.setDisplay(new byte[] { 0x1F, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0x10 });
			device.update();
			device.close();
		} finally {
			System.setOut(stdout);
		}
		// Only the update prints a frame, five rows of eleven columns, and println's line break
		// after the last row's own break makes the trailing empty line.
		assertEquals("##.........\n#..........\n#..........\n#..........\n#.........#\n\n",
				out.toString("UTF-8").replace('\u2593', '#').replace('\u2591', '.'));
	}

	/** newInstance chooses by argument or property, in any case, and rejects unknown names */
	@Test
	public void newInstanceChoosesTheImplementation() {
		// With no argument and no property set, Pi4JDevice is the default.
		assertTrue(Device.newInstance() instanceof Pi4JDevice);
		assertTrue(Device.newInstance("JNADev") instanceof JNADevDevice);
		// The property is cleared in finally so that later newInstance() calls fall back to the
		// default again.
		System.setProperty("scrollphat.impl", "Mock");
		try {
			assertTrue(Device.newInstance() instanceof MockDevice);
		} finally {
			System.clearProperty("scrollphat.impl");
		}
		try {
			Device.newInstance("spi");
			fail();
		} catch (IllegalArgumentException e) {}
	}

	/** open, configure and setDisplay check and clip their arguments */
	@Test
	public void argumentsAreCheckedAndClipped() throws IOException {
		MockDevice device = new MockDevice();
		// Each pair is rejected: a negative bus, and addresses one below ADDR_GND and one above
		// ADDR_VCC.
		int[][] badBusAndAddress = { { -1, Device.ADDR_GND }, { 1, Device.ADDR_GND - 1 }, { 1, Device.ADDR_VCC + 1 } };
		for (int[] bad : badBusAndAddress) {
			try {
				device.open(bad[0], bad[1]);
				fail();
			} catch (IllegalArgumentException e) {}
		}
		// open returns the device, so configure can be chained on it.
		device.open(Device.ADDR_VCC).configure(Device.CONFIG_MATRIX_8X8);
		assertEquals(8, device.getWidth());
		assertEquals(8, device.getHeight());
		try {
			// 0x100 does not fit in the one-byte configuration.
			device.configure(0x100);
			fail();
		} catch (IllegalArgumentException e) {}
		device.configure(Device.CONFIG_MATRIX_5X11 | Device.CONFIG_AUDIO_INPUT);
		assertEquals(11, device.getWidth());
		assertEquals(5, device.getHeight());
		// The combined flags reach the REG_CONFIG register as 0x07.
		assertEquals(0x07, device.registers[Device.REG_CONFIG]);

		byte[] columns = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
		// Starting at column -2 drops the first two values, so registers 1 to 11 get 3 to 13 and
		// register 12 stays 0.
		device.setDisplay(-2, columns, 0, columns.length);
		assertArrayEquals(new byte[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0 }, Arrays.copyOfRange(device.registers, 1, 13));
		device.setDisplay(0, new byte[] { 0 });
		// These clear columns 0 and 10, which are registers 1 and 11.
		device.setDisplay(10, 0);
		assertArrayEquals(new byte[] { 0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 0 }, Arrays.copyOfRange(device.registers, 1, 13));
		// The single-column form throws for -1 and 11, while the array form above clips.
		for (int column : new int[] { -1, 11 }) {
			try {
				device.setDisplay(column, 0);
				fail();
			} catch (IndexOutOfBoundsException e) {}
		}
	}

	/** Write errors warn every 10th time and are thrown every 1000th time */
	@Test
	public void repeatedErrorsWarnThenThrow() throws IOException {
		JNADevDevice device = new JNADevDevice();
		File file = File.createTempFile("i2c", null);
		file.deleteOnExit();
		// Closing the stream straight away makes every later write fail.
		device.out = new FileOutputStream(file);
		device.out.close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// The first 999 failed updates only warn, once every ten errors (99 warnings); the
			// 1000th both warns and throws, giving the 100 lines counted below.
			for (int i = 1; i < 1000; i++)
				device.update();
			try {
				device.update();
				fail();
			} catch (IOException e) {}
		} finally {
			System.setErr(stderr);
		}
		String[] warnings = err.toString().split("\n");
		assertEquals(100, warnings.length);
		assertTrue(warnings[0].startsWith("warning: accumulated 10 errors"));
	}

	/** Each implementation sends the register, then the data */
	@Test
	public void implementationsSendRegisterThenData() throws IOException {
		byte[] data = { 9, 1, 2, 3 };
		JNADevDevice jna = new JNADevDevice();
		File file = File.createTempFile("i2c", null);
		file.deleteOnExit();
		jna.out = new FileOutputStream(file);
		// Only the slice {1, 2, 3} follows the register byte 1, and update then sends REG_UPDATE
		// with a 0 data byte.
		jna.write(Device.REG_MATRIX1_DATA_START, data, 1, 3);
		jna.update();
		jna.out.close();
		assertArrayEquals(new byte[] { 1, 1, 2, 3, Device.REG_UPDATE, 0 }, Files.readAllBytes(file.toPath()));

		final List<String> calls = new ArrayList<String>();
		Pi4JDevice pi4j = new Pi4JDevice();
		// The proxy records the method name and the first four arguments of every call, so it fits
		// only the four-argument write.
		pi4j.device = (I2CDevice) Proxy.newProxyInstance(I2CDevice.class.getClassLoader(), new Class<?>[] { I2CDevice.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				calls.add(method.getName() + " " + args[0] + " " + Arrays.toString((byte[]) args[1]) + " " + args[2] + " " + args[3]);
				return null;
			}
		});
		pi4j.write(Device.REG_MATRIX1_DATA_START, data, 1, 3);
		// Pi4JDevice passes the untouched array with its offset and length, while JNADevDevice
		// writes only the slice.
		assertEquals(Arrays.asList("write 1 [9, 1, 2, 3] 1 3"), calls);
	}
}
