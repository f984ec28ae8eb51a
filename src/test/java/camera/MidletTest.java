/*
 * Keeps one running MIDlet and its Screen for all test classes in static fields: the first
 * @BeforeClass starts it, and later classes reuse it. The helpers act through Screen's commands
 * and keys as a user does: choose opens the menu and presses up until the item is selected, and
 * waitFor polls a condition every 10 ms for up to 20 seconds, failing with its name. Tests
 * therefore begin with whatever Camera's static fields and stores earlier tests left.
 */
package camera;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts camera.Camera once per JVM with MicroEmulator's headless launcher and acts as a user. */
public abstract class MidletTest {

	static Camera midlet;
	static Screen s;

	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Only the first class to run starts the emulator; the rest reuse the same MIDlet and
		// screen.
		if (midlet != null)
			return;
		// --rms memory keeps record stores in memory, and the system class loader makes the MIDlet
		// the same Camera class the tests reference, so the cast and the static fields they read
		// work.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "camera.Camera" });
		midlet = (Camera) MIDletBridge.getCurrentMIDlet();
		s = Camera.screen;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Opens the menu when none is shown, moves up to the item and selects it. */
	static void choose(String item) {
		if (s.menu == null)
			s.commandAction(s.cmdMenu, s);
		// Each -1 press moves the selection up one item; with 5 items, reaching i = 5 without
		// finding the item fails the assertion.
		for (int i = 0; !item.equals(s.menu[s.selectedMenuItem]); i++) {
			assertTrue(item + " is not in the menu", i < s.menu.length);
			s.keyPressed(-1);
		}
		// -5 selects the highlighted item.
		s.keyPressed(-5);
	}

	static Vector commands(Displayable d) throws Exception {
		// Displayable has no public way to list its commands, so getCommands is reached by
		// reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	static Command command(Displayable d, String label) throws Exception {
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getLabel().equals(label))
				return (Command) v.elementAt(i);
		throw new AssertionError(label + " is not a command");
	}

	static void nextFrame() throws Exception {
		// A frame counts only when s.image becomes a different object from the one before.
		final Image old = s.image;
		waitFor("a live frame", () -> s.image != null && s.image != old);
	}

	/** Stops live video the way a user does and waits until the camera thread is idle. */
	static void stopVideo() throws Exception {
		// In album mode the test first returns to the camera and waits for a frame before choosing
		// Stop Video.
		if (s.mode == Screen.MODE_ALBUM) {
			choose("Camera");
			nextFrame();
		}
		choose("Stop Video");
		waitFor("an idle camera", () -> !Camera.omniCam.OmniActiveStatus());
	}

	static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The red level depends on width, so pictures of different widths have different bytes;
		// width 160 gives 480 % 256 = 224.
		g.setColor(new Color(width * 3 % 256, 90, 160));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}

	/** Stores a picture as Screen's Save does and returns its info. */
	static PictureInfo addPicture(int width, int resolution) throws Exception {
		// The picture is square, width by width, and its preview is a quarter of the width on each
		// side.
		byte[] picture = jpeg(width, width);
		PictureInfo info = new PictureInfo(null, picture.length, resolution);
		Camera.album.addPicture(info, picture, jpeg(width / 4, width / 4));
		return info;
	}
}
