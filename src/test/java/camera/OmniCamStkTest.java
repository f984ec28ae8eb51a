/*
 * Runs a second OmniCamStk driver, with this test as its listener, against the stubbed serial
 * Connection and checks that each call is answered through the callbacks. The callbacks count
 * frames, copy the still and record each status as "command message code"; report waits until an
 * expected status is seen and the driver is idle. The stub's static registers and received counts
 * show what reached the device, and its unplugged and strayBytes fields make the port fail or the
 * line noisy.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.comm.Connection;

/** Job 10: OmniCamStk's public calls reach the camera and report through OmniCamStkIntf. */
public class OmniCamStkTest extends MidletTest implements OmniCamStkIntf {

	/**
	 * The expected firmware status: the command, major.minor as the stub answers for register
	 * 0xF0, and code 0.
	 */
	static final String FIRMWARE = OmniCamStk.GETCAMFIRMWARE + " " + Connection.FIRMWARE_MAJOR + "."
			+ Connection.FIRMWARE_MINOR + " 0";
	/**
	 * The expected status when the port will not open, ending in the stub's "no such port" text.
	 */
	static final String OPEN_FAILED = OmniCamStk.OPENSERIAL + " Open comm failed:no such port 8";

	final Vector status = new Vector();
	int frames;
	byte[] still;
	boolean shutDownOnReport;
	OmniCamStk driver = new OmniCamStk(this, "0", "115200");

	public void OvVideoStartResp(byte[] pix, int length, int size) {
		frames++;
	}

	public void OvGetStillImageResp(byte[] pix, int length, int size) {
		// Only length bytes of pix are kept.
		still = new byte[length];
		System.arraycopy(pix, 0, still, 0, length);
	}

	public void OvCameraStatus(int command, String message, int code) {
		status.addElement(command + " " + message + " " + code);
		// Shutting down from inside the first report, once, lets a test ask for shutdown while a
		// query is still being handled.
		if (shutDownOnReport) {
			shutDownOnReport = false;
			driver.OvShutDown();
		}
	}

	void report(final String expected) throws Exception {
		waitFor(expected, () -> status.contains(expected) && !driver.OmniActiveStatus());
	}

	@Before
	public void idleDrivers() throws Exception {
		// The MIDlet's own camera thread is idled first, so this driver is the one talking to the
		// stub.
		stopVideo();
		driver.start();
		waitFor("an idle driver", () -> !driver.OmniActiveStatus());
	}

	@Test
	public void firmwareLightFrequencyAndShutdownReport() throws Exception {
		driver.OvGetCamFirmware();
		report(FIRMWARE);

		// The light frequency query must report this value back, as "null 50".
		Camera.freq = 50;
		driver.OvVideoStart();
		waitFor("frames", () -> frames > 1);
		driver.OvVideoStop();
		waitFor("an idle driver", () -> !driver.OmniActiveStatus());
		driver.OvGetCamLightFreq();
		report(OmniCamStk.GETCAMLIGHTFREQ + " null 50");

		driver.OvShutDown();
		report(OmniCamStk.EXIT + " shutdown: complete 0");
		driver.join(5000);
		assertTrue(!driver.isAlive());
	}

	@Test
	public void resetOnAnIdleDriverReachesTheCameraAndKeepsTheThread() throws Exception {
		// The count of reset frames (opcode 0x08) before the call; a reset must raise it.
		final int resets = Connection.received[0x08];
		driver.OvResetDevice();
		waitFor("a reset frame", () -> Connection.received[0x08] > resets && !driver.OmniActiveStatus());
		driver.OvGetCamFirmware();
		report(FIRMWARE);
	}

	@Test
	public void shutdownAskedForDuringAQueryIsCarriedOut() throws Exception {
		shutDownOnReport = true;
		driver.OvGetCamFirmware();
		report(OmniCamStk.EXIT + " shutdown: complete 0");
		driver.join(5000);
		assertTrue(!driver.isAlive());
	}

	@Test
	public void callsOnAPortThatWillNotOpenReportItAndKeepTheThread() throws Exception {
		// unplugged makes the stub's open throw; it is cleared in finally so that later tests,
		// which share the static, can open the port.
		Connection.unplugged = true;
		try {
			driver.OvGetCamFirmware();
			report(OPEN_FAILED);
			status.removeAllElements();
			driver.OvGetStillImage();
			report(OPEN_FAILED);
			status.removeAllElements();
			driver.OvResetDevice();
			report(OPEN_FAILED);
		} finally {
			Connection.unplugged = false;
		}
		driver.OvGetCamFirmware();
		report(FIRMWARE);
	}

	@Test
	public void aStillBehindStrayBytesArrivesWhole() throws Exception {
		// Three zero bytes arrive before the picture's header; the still must still decode as a
		// whole 640-pixel-wide JPEG.
		Connection.strayBytes = 3;
		driver.OvGetStillImage();
		waitFor("the still", () -> still != null && !driver.OmniActiveStatus());
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(still)).getWidth());
	}

	@Test
	public void resetDuringVideoReachesTheCameraAndKeepsTheThread() throws Exception {
		driver.OvVideoStart();
		waitFor("frames", () -> frames > 1);
		driver.OvResetDevice();
		waitFor("an idle driver", () -> !driver.OmniActiveStatus());
		driver.OvGetCamFirmware();
		report(FIRMWARE);
	}
}
