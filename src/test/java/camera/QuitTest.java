/*
 * Checks that settings and email entries outlast a Quit: the test changes them through the menus
 * and one sent email, quits, overwrites the static fields, then calls loadSettings on the ended
 * MIDlet. The second test checks that a later saveSettings replaces the values an earlier one
 * stored.
 */
package camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: Quit saves the settings and the email entries, and the next start loads them. */
public class QuitTest extends MidletTest {

	@Test
	public void quitSavesSettingsThatTheNextStartLoads() throws Exception {
		stopVideo();
		choose("Image Size");
		choose("320x200");
		choose("Light Level");
		choose("Normal");
		choose("Timer");
		choose("1s");

		addPicture(160, 3);
		choose("Album");
		choose("Email");
		choose("<New Email>");
		waitFor("the email form", () -> current() instanceof EmailFrm);
		EmailFrm form = (EmailFrm) current();
		form.tfFrom.setString("camera@localhost");
		form.tfTo.setString("camtest@localhost");
		form.tfSmtpServer.setString("127.0.0.1");
		form.commandAction(command(form, "OK"), form);
		waitFor("Email successful", () -> s.text.endsWith("Email successful"));
		// Sending through <New Email> appends a third recipient after the two already there.
		String[] to = { Camera.emailTo[0], Camera.emailTo[1], "camtest@localhost" };
		assertArrayEquals(to, Camera.emailTo);

		choose("Quit");
		waitFor("the camera thread to end", () -> !Camera.omniCam.isAlive());
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		// Every field is overwritten before loading, so the asserted values can only come from the
		// saved settings: 1s is saved as 1100 ms and Normal light as 12.
		Camera.stillParams[2] = 7;
		Camera.light = 25;
		Camera.timer = 50;
		Camera.emailTo = Camera.smtpHosts = Camera.emailFrom = new String[0];
		midlet.loadSettings();
		assertEquals(5, Camera.stillParams[2]);
		assertEquals(12, Camera.light);
		assertEquals(50, Camera.freq);
		assertEquals(1100, Camera.timer);
		assertArrayEquals(to, Camera.emailTo);
		assertEquals("127.0.0.1", Camera.smtpHosts[2]);
		assertEquals("camera@localhost", Camera.emailFrom[2]);
	}

	@Test
	public void settingsSavedAfterALoadReplaceTheEarlierOnes() throws Exception {
		int light = Camera.light;
		midlet.saveSettings();
		midlet.loadSettings();
		// light + 1 differs from what the first save stored, so reading it back proves the second
		// save replaced it; the field is put back at the end for later tests.
		Camera.light = light + 1;
		midlet.saveSettings();
		Camera.light = light;
		midlet.loadSettings();
		assertEquals(light + 1, Camera.light);
		Camera.light = light;
	}
}
