/*
 * Checks live video, capture, save, discard and the camera settings through the shared screen,
 * with the serial camera answered by the stubbed Connection, which draws numbered JPEG frames.
 * capture presses Capture and waits until the save-or-discard state is shown and the camera thread
 * is idle before copying Camera.buffer. Tests that change Image Size or Timer set them back to
 * 640x480 and None at the end, because Camera's fields are static and every test in the JVM sees
 * them.
 */
package camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.comm.Connection;

/** Jobs 1 to 4: live video, capture, save or discard, camera settings. */
public class CameraTest extends MidletTest {

	/**
	 * Only the first length bytes are read; ImageIO gives null for bytes it cannot read as a
	 * picture, so getWidth on the result would then throw.
	 */
	static BufferedImage decode(byte[] b, int length) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(b, 0, length));
	}

	/** Presses Capture and returns the still once "Save or discard?" is shown. */
	static byte[] capture() throws Exception {
		s.commandAction(s.cmdCapture, s);
		// Waiting also for an idle camera thread means the still is no longer being written when
		// it is copied.
		waitFor("Save or discard?", () -> s.text.equals("Save or discard?")
				&& commands(s).contains(s.cmdDiscard) && !Camera.omniCam.OmniActiveStatus());
		assertTrue(commands(s).contains(s.cmdSave));
		assertFalse(commands(s).contains(s.cmdCapture));
		// The copy keeps the still as it was at this point, whatever later writes into
		// Camera.buffer.
		byte[] still = new byte[Camera.bufferLen];
		System.arraycopy(Camera.buffer, 0, still, 0, still.length);
		return still;
	}

	@Test
	public void startShowsLiveFrames() throws Exception {
		assertSame(s, current());
		assertTrue(commands(s).contains(s.cmdMenu) && commands(s).contains(s.cmdCapture));
		nextFrame();
		nextFrame();
	}

	@Test
	public void pauseAndResumeKeepTheCameraThreadAndTheSettingsInUse() throws Exception {
		nextFrame();
		midlet.saveSettings();
		choose("Image Size");
		choose("320x200");
		// After pause the camera must go idle, and after resume video must run on the same
		// OmniCamStk thread: exactly one live OmniCamStk thread is counted.
		midlet.pauseApp();
		waitFor("an idle camera", () -> !Camera.omniCam.OmniActiveStatus());
		midlet.startApp();
		nextFrame();
		int cameras = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			cameras += t instanceof OmniCamStk && t.isAlive() ? 1 : 0;
		assertEquals(1, cameras);
		// stillParams[2] holds the size code, and 320x200 is code 5.
		assertEquals(5, Camera.stillParams[2]);
		choose("Image Size");
		choose("640x480");
	}

	@Test
	public void captureThenSaveStoresPictureAndPreviewAndRestartsVideo() throws Exception {
		nextFrame();
		int pictures = Camera.album.infos.size();
		byte[] still = capture();
		// The stub draws code 7 as a 640x480 still and its previews 128 pixels wide.
		assertEquals(640, decode(still, still.length).getWidth());
		byte[] preview = Camera.preview;
		assertEquals(128, decode(preview, preview.length).getWidth());

		s.commandAction(s.cmdSave, s);
		assertEquals(pictures + 1, Camera.album.infos.size());
		PictureInfo info = Camera.album.currentInfo;
		assertArrayEquals(still, Album.loadPicture(info));
		assertArrayEquals(preview, Album.loadPreview(info));
		RecordStore infos = RecordStore.openRecordStore("infos", false);
		assertEquals(info.name, new PictureInfo(infos.getRecord(info.id)).name);
		infos.closeRecordStore();
		// The size is given in whole kilobytes by integer division, so a 30000-byte still shows as
		// 29kb.
		assertTrue(s.text, s.text.startsWith("Picture saved\nsize: " + still.length / 1024 + "kb\nRemaining space: "));
		assertTrue(commands(s).contains(s.cmdCapture) && commands(s).contains(s.cmdMenu));
		nextFrame();
	}

	@Test
	public void discardStoresNothingAndRestartsVideo() throws Exception {
		nextFrame();
		int pictures = Camera.album.infos.size();
		capture();
		s.commandAction(s.cmdDiscard, s);
		assertEquals(pictures, Camera.album.infos.size());
		assertTrue(commands(s).contains(s.cmdCapture) && !commands(s).contains(s.cmdSave));
		nextFrame();
	}

	@Test
	public void imageSizeAndTimerShapeTheNextStill() throws Exception {
		choose("Image Size");
		choose("320x200");
		choose("Timer");
		// The second Timer item is used as the label; it sets Camera.timer to 1100 and must read
		// "1s", since 1100 / 1000 is 1 in integer division.
		String label = s.menu[1];
		choose(label);
		assertEquals(1100, Camera.timer);
		assertEquals(Camera.timer / 1000 + "s", label);
		nextFrame();

		long start = System.currentTimeMillis();
		byte[] still = capture();
		// The still must not arrive before the timer delay has passed since Capture was pressed.
		assertTrue(System.currentTimeMillis() - start >= Camera.timer);
		BufferedImage image = decode(still, still.length);
		// Size code 5 gives a 320x240 still from the stub, though the menu item reads 320x200, and
		// the album records the code 5.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		s.commandAction(s.cmdSave, s);
		assertEquals(5, Camera.album.currentInfo.resolution);

		choose("Timer");
		choose("None");
		choose("Image Size");
		choose("640x480");
		// None sets the timer to 50 ms, not 0, and 640x480 restores size code 7.
		assertEquals(50, Camera.timer);
		assertEquals(7, Camera.stillParams[2]);
	}

	@Test
	public void lightLevelReachesTheCameraAtTheNextVideoStart() throws Exception {
		// Normal sets Camera.light to 12 and Low to 25; once video starts again, the stub's
		// register 0x11 must hold 0x3 or 0x1 in turn.
		String[] level = { "Normal", "Low" };
		int[] light = { 12, 25 }, gain = { 0x3, 0x1 };
		for (int i = 0; i < 2; i++) {
			choose("Light Level");
			choose(level[i]);
			assertEquals(light[i], Camera.light);
			// The level is checked only after video is stopped and started again through Album and
			// Camera, the point at which it reaches the camera.
			stopVideo();
			choose("Album");
			choose("Camera");
			nextFrame();
			assertEquals(gain[i], Connection.registers[0x11]);
		}
	}

	@Test
	public void stopVideoStopsTheFrames() throws Exception {
		nextFrame();
		stopVideo();
		// If frames still arrived, s.image would be replaced within the half second.
		Object last = s.image;
		Thread.sleep(500);
		assertSame(last, s.image);
		choose("Album");
		choose("Camera");
		nextFrame();
	}

	@Test
	public void navKeysWithNoMenuOpenLeaveMenuAndVideoWorking() throws Exception {
		nextFrame();
		// -1 and -5 are the codes choose uses to move up and to select; pressed with no menu open,
		// they must not stop the first Menu press from opening a menu that starts with Album, or
		// the second from closing it.
		s.keyPressed(-1);
		s.keyPressed(-2);
		s.keyPressed(-5);
		s.commandAction(s.cmdMenu, s);
		assertEquals("Album", s.menu[0]);
		s.commandAction(s.cmdMenu, s);
		nextFrame();
	}
}
