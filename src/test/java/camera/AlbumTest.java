/*
 * Drives the album through the shared screen: pictures are stored directly with addPicture, then
 * menu choices and commands go through Screen as keys would, and each step is checked against
 * Camera.album, the record stores and what the screen shows. Every test starts from an empty album
 * with video stopped, so picture counts and order begin from nothing.
 */
package camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5, 6 and 8: the album, deleting, and the debug console. */
public class AlbumTest extends MidletTest {

	@Before
	public void emptyAlbumAndIdleCamera() throws Exception {
		// stopVideo leaves the screen in camera mode with the camera thread idle, and deleteAll
		// then clears every picture that earlier tests stored.
		stopVideo();
		Camera.album.deleteAll();
	}

	/**
	 * Checks the current picture, the preview's width and the three-line text of name, resolution
	 * label and byte size; a picture added at width 160 has a preview 40 wide, since addPicture
	 * stores a preview a quarter of the width.
	 */
	static void shows(PictureInfo info, int previewWidth, String resolution) {
		assertSame(info, Camera.album.currentInfo);
		assertEquals(previewWidth, s.image.getWidth());
		assertEquals(info.name + "\n" + resolution + "\n" + info.size + " bytes", s.text);
	}

	/**
	 * listRecordStores gives null when no record store exists at all, hence the check before
	 * contains.
	 */
	static boolean exists(String store) {
		String[] stores = RecordStore.listRecordStores();
		return stores != null && Arrays.asList(stores).contains(store);
	}

	@Test
	public void albumShowsPreviewsAndNextWrapsAndCameraReturns() throws Exception {
		// Resolution codes 3, 5 and 7 are shown as 160x120, 320x200 and 640x480, with previews 40,
		// 50 and 60 pixels wide.
		PictureInfo a = addPicture(160, 3), b = addPicture(200, 5), c = addPicture(240, 7);
		choose("Album");
		assertEquals(Screen.MODE_ALBUM, s.mode);
		assertTrue(commands(s).contains(s.cmdNext) && !commands(s).contains(s.cmdCapture));
		// The album opens on the newest picture c; Next wraps from the last to the first, a, then
		// moves on to b, and Previous goes back to a.
		shows(c, 60, "640x480");
		s.commandAction(s.cmdNext, s);
		shows(a, 40, "160x120");
		s.commandAction(s.cmdNext, s);
		shows(b, 50, "320x200");
		choose("Previous");
		shows(a, 40, "160x120");

		choose("Camera");
		assertEquals(Screen.MODE_CAMERA, s.mode);
		assertTrue(commands(s).contains(s.cmdCapture) && !commands(s).contains(s.cmdNext));
		// Returning to the camera must bring live video back, which nextFrame waits for.
		nextFrame();
	}

	@Test
	public void deleteDeleteAllAndDeletePreviewsAskFirst() throws Exception {
		PictureInfo a = addPicture(160, 3), b = addPicture(200, 5);
		choose("Album");
		choose("Delete");
		assertArrayEquals(new String[] { "No - Do nothing", "Yes - Delete picture" }, s.menu);
		choose("No - Do nothing");
		assertEquals(2, Camera.album.infos.size());
		choose("Delete");
		choose("Yes - Delete picture");
		assertEquals(1, Camera.album.infos.size());
		// Deleting the current picture b makes a current, and the pictures store keeps one record.
		assertSame(a, Camera.album.currentInfo);
		RecordStore pictures = RecordStore.openRecordStore("pictures", false);
		assertEquals(1, pictures.getNumRecords());
		pictures.closeRecordStore();

		choose("Delete All");
		assertArrayEquals(new String[] { "No - Do nothing", "Yes - Delete All" }, s.menu);
		choose("No - Do nothing");
		assertEquals(1, Camera.album.infos.size());
		choose("Delete All");
		choose("Yes - Delete All");
		assertTrue(Camera.album.infos.isEmpty());
		assertNull(Camera.album.currentInfo);
		assertNull(s.image);
		// Delete All removes the three record stores themselves, not only their records.
		assertFalse(exists("pictures") || exists("infos") || exists("previews"));

		addPicture(160, 3);
		choose("Delete previews");
		// The Yes item of Delete previews carries more text after "and save ", so it is later
		// selected by reading s.menu[1] rather than by a fixed label.
		assertTrue(s.menu[1], s.menu[1].startsWith("Yes - and save "));
		choose("No - Do nothing");
		assertTrue(exists("previews"));
		choose("Delete previews");
		choose(s.menu[1]);
		assertFalse(exists("previews"));
		// With the previews store gone, the current picture has no preview; b was deleted before,
		// so it cannot be current.
		assertNull(Camera.album.getCurrentPreview());
		assertFalse(b == Camera.album.currentInfo);
	}

	@Test
	public void debugConsoleShowsPrintedLinesAndExitClearsIt() throws Exception {
		Camera.console.print("250 Ok");
		Camera.console.println(" queued");
		Camera.console.println("221 Bye");
		choose("Album");
		choose("Debug Console");
		waitFor("the console", () -> current() == Camera.console);
		// print followed by println makes one console line, "250 Ok queued", so the last two lines
		// are that and "221 Bye".
		assertEquals("250 Ok queued", Camera.console.getString(Camera.console.size() - 2));
		assertEquals("221 Bye", Camera.console.getString(Camera.console.size() - 1));

		// Exit empties the console, returns to the screen and leaves no menu open.
		Camera.console.commandAction(command(Camera.console, "Exit"), Camera.console);
		assertEquals(0, Camera.console.size());
		waitFor("the screen", () -> current() == s);
		assertNull(s.menu);
	}
}
