/*
 * Sends pictures from the album through the email form to a local SMTP server and reads the result
 * back from the mailbox file. Each test stores pictures with addPicture, fills EmailFrm through
 * form, presses a command, waits for the screen's status text, then finds the message by its
 * subject and compares its attachments with Album.loadPicture. The subject carries
 * System.nanoTime, so a message left in the mailbox by another test or run is not matched.
 */
package camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 7, with job 8's console: pictures reach the local postfix at 127.0.0.1 and land in the
 * mailbox of the local user camtest, which .ci/run makes.
 */
public class EmailTest extends MidletTest {

	static final File MAILBOX = new File("/var/mail/camtest");
	/**
	 * The attachments helper uses this boundary, newline included, to find where each base64 body
	 * ends.
	 */
	static final String BOUNDARY = "\n---1029829296-2038854175-1072513489=:10670";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own subject.
	 */
	final String subject = "pictures " + System.nanoTime();

	@Before
	public void emptyAlbumAndIdleCamera() throws Exception {
		stopVideo();
		Camera.album.deleteAll();
	}

	/** Picks the recipient in the Email or Email All menu and fills EmailFrm as a user does. */
	EmailFrm form(String menuItem, String recipient, String server) throws Exception {
		choose("Album");
		choose(menuItem);
		choose(recipient);
		// The form may not be current right after the recipient is chosen, so it is polled for up
		// to 20 seconds.
		waitFor("the email form", () -> current() instanceof EmailFrm);
		EmailFrm form = (EmailFrm) current();
		form.tfSubject.setString(subject);
		form.tfText.setString("Greetings from the camera");
		form.tfFrom.setString("camera@localhost");
		form.tfTo.setString("camtest@localhost");
		form.tfSmtpServer.setString(server);
		return form;
	}

	void press(EmailFrm form, String label) throws Exception {
		form.commandAction(command(form, label), form);
	}

	/** The message with this test's subject, read from the mailbox as bytes. */
	String message() throws Exception {
		// The mailbox is read as ISO-8859-1, so each byte becomes one char and every byte decodes;
		// the wait ends once a message with this subject is in the file.
		waitFor("the message", () -> MAILBOX.exists()
				&& new String(Files.readAllBytes(MAILBOX.toPath()), "ISO-8859-1").contains("Subject: " + subject));
		String box = new String(Files.readAllBytes(MAILBOX.toPath()), "ISO-8859-1");
		int start = box.indexOf("Subject: " + subject);
		// A message in an mbox file starts with a "From " line, so this message runs from its
		// Subject header to the next such line, or to the end of the file.
		int end = box.indexOf("\nFrom ", start);
		return box.substring(start, end < 0 ? box.length() : end);
	}

	/** Each attachment as its file name and the hash of its decoded bytes, "name=hash". */
	static Vector attachments(String message) {
		Vector v = new Vector();
		// Each filename=" starts an attachment: the name runs from after those 10 characters to
		// the next quote, the base64 body starts after the first blank line and ends at BOUNDARY,
		// and the MIME decoder skips the line breaks in it.
		for (int i = message.indexOf("filename=\""); i >= 0; i = message.indexOf("filename=\"", i + 1)) {
			String name = message.substring(i + 10, message.indexOf('"', i + 10));
			int data = message.indexOf("\n\n", i) + 2;
			// Hashes stand in for the bytes so that Vector's toString yields a short "[name=hash,
			// ...]" for the tests to compare.
			v.addElement(name + "=" + Arrays.hashCode(Base64.getMimeDecoder().decode(message.substring(data, message.indexOf(BOUNDARY, data)))));
		}
		return v;
	}

	static String attachment(PictureInfo info) {
		// The same name=hash form, built from the stored picture, so equal strings mean the mailed
		// bytes match the album's.
		return info.name + "=" + Arrays.hashCode(Album.loadPicture(info));
	}

	@Test
	public void emailSendsTheCurrentPicture() throws Exception {
		PictureInfo info = addPicture(200, 5);
		press(form("Email", Camera.emailTo[0], "127.0.0.1"), "OK");
		waitFor("Email successful", () -> s.text.endsWith("Email successful"));
		// The status text starts with "Sending, please wait..." and then the server's greeting,
		// whose 220 code is SMTP's ready reply.
		assertTrue(s.text, s.text.startsWith("Sending, please wait...\n220 "));
		// Sending keeps the server and recipient typed into the form as the first entries.
		assertEquals("127.0.0.1", Camera.smtpHosts[0]);
		assertEquals("camtest@localhost", Camera.emailTo[0]);

		String message = message();
		assertTrue(message.contains("Greetings from the camera"));
		assertEquals("[" + attachment(info) + "]", attachments(message).toString());

		boolean greeting = false;
		for (int i = 0; i < Camera.console.size(); i++)
			greeting |= Camera.console.getString(i).startsWith("220 ");
		assertTrue("the server's greeting in the console", greeting);
	}

	@Test
	public void emailAllSendsEveryPicture() throws Exception {
		PictureInfo a = addPicture(160, 3), b = addPicture(240, 7);
		press(form("Email All", Camera.emailTo[0], "127.0.0.1"), "OK");
		waitFor("Email successful", () -> s.text.endsWith("Email successful"));
		// Both pictures are attached, in album order, a before b.
		assertEquals("[" + attachment(a) + ", " + attachment(b) + "]", attachments(message()).toString());
	}

	@Test
	public void exitSendsNothingAndKeepsNoEdits() throws Exception {
		addPicture(160, 3);
		int lines = Camera.console.size();
		// Exit follows an edit of the server field; a second later no console line has been added
		// and the first server entry is not localhost, so nothing was sent or kept.
		press(form("Email", Camera.emailTo[0], "localhost"), "Exit");
		waitFor("the screen", () -> current() == s);
		Thread.sleep(1000);
		assertEquals(lines, Camera.console.size());
		assertFalse("localhost".equals(Camera.smtpHosts[0]));
	}

	@Test
	public void anEmptyServerGivesAnErrorAlert() throws Exception {
		addPicture(160, 3);
		// An empty server makes sending fail: an Alert is shown, the last console line begins with
		// "Writing error", and the screen text is "Email failed".
		press(form("Email", Camera.emailTo[0], ""), "OK");
		waitFor("an error alert", () -> current() instanceof Alert);
		waitFor("the sender to end", () -> Camera.console.size() > 0
				&& Camera.console.getString(Camera.console.size() - 1).startsWith("Writing error"));
		assertEquals("Email failed", s.text);
	}

	@Test
	public void aNewEntryLeftWithExitIsSavedEmpty() throws Exception {
		addPicture(160, 3);
		// The expected entries are the existing recipients plus one empty entry for the new one.
		String[] to = new String[Camera.emailTo.length + 1];
		System.arraycopy(Camera.emailTo, 0, to, 0, to.length - 1);
		to[to.length - 1] = "";
		press(form("Email", "<New Email>", "127.0.0.1"), "Exit");
		waitFor("the screen", () -> current() == s);
		midlet.saveSettings();
		// emailTo is emptied before loadSettings, so the compared array can only come from the
		// saved settings.
		Camera.emailTo = new String[0];
		midlet.loadSettings();
		assertArrayEquals(to, Camera.emailTo);
	}
}
