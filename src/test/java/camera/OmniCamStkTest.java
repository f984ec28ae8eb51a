package camera;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.comm.Connection;

/** Job 10: OmniCamStk's public calls reach the camera and report through OmniCamStkIntf. */
public class OmniCamStkTest extends MidletTest implements OmniCamStkIntf {

	static final String FIRMWARE = OmniCamStk.GETCAMFIRMWARE + " " + Connection.FIRMWARE_MAJOR + "."
			+ Connection.FIRMWARE_MINOR + " 0";

	final Vector status = new Vector();
	int frames;
	OmniCamStk driver = new OmniCamStk(this, "0", "115200");

	public void OvVideoStartResp(byte[] pix, int length, int size) {
		frames++;
	}

	public void OvGetStillImageResp(byte[] pix, int length, int size) {
	}

	public void OvCameraStatus(int device, String name, int code) {
		status.addElement(device + " " + name + " " + code);
	}

	void report(final String expected) throws Exception {
		waitFor(expected, () -> status.contains(expected) && !driver.OmniActiveStatus());
	}

	@Before
	public void idleDrivers() throws Exception {
		stopVideo();
		driver.start();
		waitFor("an idle driver", () -> !driver.OmniActiveStatus());
	}

	@Test
	public void firmwareLightFrequencyAndShutdownReport() throws Exception {
		driver.OvGetCamFirmware();
		report(FIRMWARE);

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
		final int resets = Connection.received[0x08];
		driver.OvResetDevice();
		waitFor("a reset frame", () -> Connection.received[0x08] > resets && !driver.OmniActiveStatus());
		driver.OvGetCamFirmware();
		report(FIRMWARE);
	}
}
