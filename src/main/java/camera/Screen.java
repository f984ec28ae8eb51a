package camera;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/* Draw picture and text to screen. Process keys. */
public class Screen extends Canvas
	implements CommandListener {

	// Commands
	public Command
		cmdCapture = new Command("Capture", Command.OK, 0),
		cmdMenu = new Command("Menu", Command.OK, 0),
		cmdNext = new Command("Next >>", Command.OK, 0),
		cmdSelect = new Command("Select", Command.OK, 0),
		cmdSave = new Command("Save", Command.OK, 0),
		cmdDiscard = new Command("Discard", Command.OK, 0);


	// ------------------
	// Menu item names
	// ------------------
	protected static final String
		MI_ALBUM    = "Album",
		MI_IMAGE_SIZE = "Image Size",
		MI_LIGHT_LEVEL = "Light Level",
		MI_TIMER    = "Timer",
		MI_STOP_VIDEO = "Stop Video",
		MI_QUIT     = "Quit";

	protected static final String
		MI_SIZE_160 = "160x120",
		MI_SIZE_320 = "320x200",
		MI_SIZE_640 = "640x480";

	protected static final String
		MI_LIGHT_NORMAL = "Normal",
		MI_LIGHT_LOW = "Low";

	protected static final String
		MI_CAMERA   = "Camera",
		MI_PREVIOUS = "Previous",
		MI_DELETE   = "Delete",
		MI_DELETE_ALL = "Delete All",
		MI_EMAIL    = "Email",
		MI_EMAIL_ALL    = "Email All",
		MI_DEBUG_CONSOLE = "Debug Console",
		MI_DELETE_PREVIEWS = "Delete previews";

	protected static final String
		MI_DELETE_YES = "Yes - Delete picture",
		MI_DELETE_NO = "No - Do nothing",
		MI_DELETE_ALL_YES =   "Yes - Delete All",
		MI_DELETE_ALL_NO =    "No - Do nothing";

	// Rebuilt each time to show the current size of the previews
	protected static String
		MI_DELETE_PREVIEWS_YES = "";

	protected static final String
		MI_DELETE_PREVIEWS_NO =  "No - Do nothing";


	// Created dynamically because vary in length
	protected String[]
		emailMenu = null,
		emailAllMenu = null;

	protected static final String
		MI_TIMER_NONE = "None";

	// Created dynamically because the value changes
	protected static String
		MI_TIMER_PLUS = "";



	// List of menu item names
	public String[] menu = null;

	// State: Selected menu item
	public int selectedMenuItem = 0;

	// Modes
	public static final int
		MODE_CAMERA = 0,
		MODE_ALBUM = 1;

	// State: Current mode (album or camera)
	public int mode = MODE_CAMERA;

	// State: What to draw on the screen
	public Image image;
	private int fontHeight = Font.getDefaultFont().getHeight();
	public String text = "";

	// State: Picture name
	public String picName;

	// State: Progress counters for email all progress bar
	public int progressDone;
	public int progressTodo;


	public Screen() {
		addCommand(cmdCapture);
		addCommand(cmdMenu);
		setCommandListener(this);
	}


	// Set the text to display and redraw
	public void setText(String text) {
		this.text = text;
		repaint();
	}



	/**
	 * Commands are swapped so that Select is present only while a menu is open, with Capture
	 * (camera mode) or Next >> (album mode) otherwise. Every branch that opens or closes a menu
	 * keeps that pairing.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cmdMenu && mode == MODE_CAMERA) {
			// The status text is cleared because the menu is drawn over the same bottom rows.
			text = "";
			if (menu == null) {
				menu = new String[] {
					MI_ALBUM, MI_IMAGE_SIZE, MI_LIGHT_LEVEL,
					MI_TIMER, MI_STOP_VIDEO, MI_QUIT };

				removeCommand(cmdCapture);
				addCommand(cmdSelect);
			} else {
				menu = null;
				removeCommand(cmdSelect);
				addCommand(cmdCapture);
			}
			repaint();
		}

		if (c == cmdMenu && mode == MODE_ALBUM) {
			text = "";
			if (menu == null) {
				menu = new String[] {
					MI_CAMERA, MI_PREVIOUS, MI_DELETE, MI_DELETE_ALL,
					MI_EMAIL, MI_EMAIL_ALL, MI_DEBUG_CONSOLE, MI_DELETE_PREVIEWS, MI_QUIT };

				removeCommand(cmdNext);
				addCommand(cmdSelect);
			} else {
				menu = null;
				removeCommand(cmdSelect);
				addCommand(cmdNext);
			}
			repaint();
		}

		if (c == cmdCapture) {
			removeCommand(cmdMenu);
			removeCommand(cmdCapture);

			// Stop video
			Camera.omniCam.OvVideoStop();

			// Make copy of last preview
			Camera.preview = new byte[Camera.bufferLen];
			// Save stores Camera.buffer as the full picture, so the last video frame is copied out
			// here first to keep it as the preview.
			System.arraycopy(Camera.buffer, 0, Camera.preview, 0, Camera.bufferLen);

			// Take picture
			setText("Taking image...");
			// Delay before taking the picture
			if (Camera.timer > 0) {
				// Busy-waits Camera.timer milliseconds before the still capture.
				long startTime = new Date().getTime();
				while (new Date().getTime() - startTime < Camera.timer);
			}

			Camera.omniCam.OvGetStillImage();
		}

		if (c == cmdNext) {
			Camera.album.next();
			showCurrentImage();
			repaint();
		}

		if (c == cmdSelect) {
			// Select behaves exactly like key code -5 on the highlighted item.
			keyPressed(-5);
		}

		if (c == cmdSave) {
			// Save picture and preview to recordstore
			PictureInfo pi = new PictureInfo();
			// stillParams[2] holds the resolution code SIZE160, SIZE320 or SIZE640 chosen in the
			// Image Size menu.
			pi.resolution = Camera.stillParams[2];
			pi.size = Camera.bufferLen;
			Camera.album.addPicture(pi, Camera.buffer, Camera.preview);

			// Set text to display
			text = "Picture saved\nsize: " + (Camera.bufferLen / 1024) + "kb\n";
			// If the store can't be opened, the remaining-space line is left out.
			try {
				RecordStore rs = RecordStore.openRecordStore("pictures",
					true);
				text += "Remaining space: " + (rs.getSizeAvailable() / 1024) + "kb";
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			removeCommand(cmdSave);
			removeCommand(cmdDiscard);
			addCommand(cmdCapture);
			addCommand(cmdMenu);

			// Restart video
			Camera.omniCam.OvVideoStart();
		}

		if (c == cmdDiscard) {
			removeCommand(cmdSave);
			removeCommand(cmdDiscard);
			addCommand(cmdCapture);
			addCommand(cmdMenu);

			// Restart video
			Camera.omniCam.OvVideoStart();
		}
	}


	// Called when repaint() is called
	// Draw image and text. Display menu.
	public void paint(Graphics g) {
		// Clear screen
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0xff0000);

		// If no image, display "No image" message
		if (image != null)
			g.drawImage(image, 0, 0, 0);
		else
			g.drawString("No image", 32, 8, 0);


		// Draw text (lines separated by '\n')
		int y = getHeight() - fontHeight;
		// Lines are drawn bottom-up. Scanning backwards, each '\n' (or the start of the text) ends
		// a line, which is drawn without its '\n' one font height above the line after it. For
		// "a\nb", "b" is on the bottom row and "a" is above it. Empty text draws nothing.
		int tokend = text.length() - 1;
		for (int r = tokend; r >= 0 &&
			text.length() > 0; r--) {
			if (text.charAt(r) != 0xa && r != 0)
				continue;

			String s = new String(text.substring(text.charAt(r) == 0xa ? r + 1 : r, tokend + 1));
			g.drawString(s, 0, y, 0);
			y -= fontHeight;
			tokend = r - 1;
		}


		// Draw bar when sending all photos via email
		g.setColor(0x00ff00);
		if (progressDone > 0)
			g.drawLine(0, getHeight() - 2,
				getWidth() - (progressDone *
					getWidth()) / progressTodo,
				getHeight() - 2);

		// Display menu
		g.setColor(0xff0000);
		drawMenu(g);
	}



	/**
	 * Returns at once with no menu open, as the up, down and -5 codes all index into menu. Entries are
	 * matched by reference (==), so each entry must be the very constant it is compared against.
	 * That is why MI_TIMER_PLUS and MI_DELETE_PREVIEWS_YES are reassigned just before their menus
	 * are built.
	 */
	protected void keyPressed(int keyCode) {
		if (menu == null) return;
		switch (keyCode) {
			case -11:
			case -2:
				selectedMenuItem--;
				// Adding menu.length keeps the index non-negative, because % keeps the sign of the
				// dividend. From 0 in a 6-item menu, (-1 + 6) % 6 = 5.
				selectedMenuItem = (selectedMenuItem + menu.length) % menu.length;
				break;
			case -10:
			case -1:
				// Item 0 is drawn at the bottom, so increasing the index moves the highlight up.
				selectedMenuItem++;
				selectedMenuItem %= menu.length;
				break;
		}


		// -5 selects the current menu item
		if (keyCode != -5) {
			repaint();
			return;
		}


		// Enter album mode
		if (menu[selectedMenuItem] == MI_ALBUM) {
			// The camera is powered down while browsing the album, and video restarts on return to
			// camera mode.
			if (Camera.omniCam != null)
				Camera.omniCam.OvPowerDownCam();

			mode = MODE_ALBUM;
			hideCameraMenu();

			removeCommand(cmdCapture);
			addCommand(cmdNext);

			showCurrentImage();
			return;
		}

		// Enter camera mode
		if (menu[selectedMenuItem] == MI_CAMERA) {
			if (Camera.omniCam != null)
				Camera.omniCam.OvVideoStart();

			mode = MODE_CAMERA;
			hideAlbumMenu();

			removeCommand(cmdNext);
			addCommand(cmdCapture);
			return;
		}


		// Previous
		if (menu[selectedMenuItem] == MI_PREVIOUS) {
			hideAlbumMenu();
			Camera.album.previous();
			showCurrentImage();
			repaint();
			return;
		}


		// Image Resolution
		if (menu[selectedMenuItem] == MI_IMAGE_SIZE) {
			menu = new String[]{
				MI_SIZE_160,
				MI_SIZE_320,
				MI_SIZE_640 };

			// Highlights the current setting.
			switch (Camera.stillParams[2]) {
				case Camera.SIZE160:
					selectedMenuItem = 0;
					break;
				case Camera.SIZE320:
					selectedMenuItem = 1;
					break;
				case Camera.SIZE640:
					selectedMenuItem = 2;
					break;
			}
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_SIZE_160) {
			Camera.stillParams[2] = Camera.SIZE160;
			menu = null;
			hideCameraMenu();
			return;
		}
		if (menu[selectedMenuItem] == MI_SIZE_320) {
			Camera.stillParams[2] = Camera.SIZE320;
			menu = null;
			hideCameraMenu();
			return;
		}
		if (menu[selectedMenuItem] == MI_SIZE_640) {
			Camera.stillParams[2] = Camera.SIZE640;
			menu = null;
			hideCameraMenu();
			return;
		}

		// Light level
		if (menu[selectedMenuItem] == MI_LIGHT_LEVEL) {
			menu = new String[]{
				MI_LIGHT_NORMAL,
				MI_LIGHT_LOW };

			// LUX12 is Normal and LUX25 is Low; any other value highlights Low.
			if (Camera.light == Camera.LUX12)
				selectedMenuItem = 0;
			else
				selectedMenuItem = 1;

			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_LIGHT_NORMAL) {
			Camera.light = Camera.LUX12;
			menu = null;
			hideCameraMenu();
			return;
		}
		if (menu[selectedMenuItem] == MI_LIGHT_LOW) {
			Camera.light = Camera.LUX25;
			menu = null;
			hideCameraMenu();
			return;
		}


		// Stop video
		if (menu[selectedMenuItem] == MI_STOP_VIDEO) {
			if (Camera.omniCam != null)
				Camera.omniCam.OvVideoStop();
			hideCameraMenu();
			return;
		}


		// Delete current picture
		if (menu[selectedMenuItem] == MI_DELETE) {
			menu = new String[]{
				MI_DELETE_NO,
				MI_DELETE_YES };
			selectedMenuItem = 0;
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_DELETE_YES) {
			Camera.album.deleteCurrentPicture();

			image = Camera.album.getCurrentPreview();
			menu = null;
			hideAlbumMenu();
			return;
		}

		// The three "No" labels have identical constant text and so are the same interned string,
		// which lets any one test match all of them.
		if (menu[selectedMenuItem] == MI_DELETE_NO ||
			menu[selectedMenuItem] == MI_DELETE_ALL_NO ||
			menu[selectedMenuItem] == MI_DELETE_PREVIEWS_NO) {
			menu = null;
			hideAlbumMenu();
			showCurrentImage();
			return;
		}


		// Delete all
		if (menu[selectedMenuItem] == MI_DELETE_ALL) {
			menu = new String[]{
				MI_DELETE_ALL_NO,
				MI_DELETE_ALL_YES };
			selectedMenuItem = 0;
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_DELETE_ALL_YES) {
			Camera.album.deleteAll();

			image = null;
			menu = null;
			hideAlbumMenu();
			return;
		}

		// Delete previews
		if (menu[selectedMenuItem] == MI_DELETE_PREVIEWS) {
			try {
				RecordStore rs = RecordStore.openRecordStore("previews",
					true);
				// The label shows the current previews store size in kb. If opening fails, the
				// error is shown and the label keeps its previous value.
				MI_DELETE_PREVIEWS_YES = "Yes - and save " + (rs.getSize() / 1024) + "kb";
				rs.closeRecordStore();
			} catch (Exception e) {
				Camera.showError(e);
			}

			menu = new String[]{
				MI_DELETE_PREVIEWS_NO,
				MI_DELETE_PREVIEWS_YES };
			selectedMenuItem = 0;
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_DELETE_PREVIEWS_YES) {
			Camera.album.deletePreviews();

			menu = null;
			hideAlbumMenu();

			showCurrentImage();
			return;
		}

		// Email picture/s
		if (menu[selectedMenuItem] == MI_EMAIL) {
			// The last entry, at index emailTo.length, is "<New Email>". The selected index is
			// passed to EmailFrm unchanged.
			emailMenu = new String[Camera.emailTo.length + 1];
			emailMenu[Camera.emailTo.length] = "<New Email>";
			for (int a = 0; a < Camera.emailTo.length; a++)
				emailMenu[a] = Camera.emailTo[a];

			selectedMenuItem = 0;
			menu = emailMenu;
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_EMAIL_ALL) {
			emailAllMenu = new String[Camera.emailTo.length + 1];
			emailAllMenu[Camera.emailTo.length] = "<New Email>";
			for (int a = 0; a < Camera.emailTo.length; a++)
				emailAllMenu[a] = Camera.emailTo[a];

			selectedMenuItem = 0;
			menu = emailAllMenu;
			repaint();
			return;
		}

		// Email menus are recognised by array identity, because their entries come from
		// Camera.emailTo rather than from the constants above.
		if (menu == emailMenu ||
			menu == emailAllMenu) {
			boolean sendAll = (menu == emailAllMenu);

			// Enter edit mode
			Camera.setDisplay(new EmailFrm(selectedMenuItem, sendAll));
			hideAlbumMenu();
			return;
		}


		// Show debug console
		if (menu[selectedMenuItem] == MI_DEBUG_CONSOLE) {
			Camera.setDisplay(Camera.console);
			hideAlbumMenu();
			return;
		}

		// Quit
		if (menu[selectedMenuItem] == MI_QUIT) {
			Camera.quitApp();
			return;
		}


		// Timer
		if (menu[selectedMenuItem] == MI_TIMER) {
			// The label is the next timer value in whole seconds. From 50 ms it reads "1s", and
			// selecting it sets 2*50+1000 = 1100 ms. Next time it reads "3s" and sets 3200 ms.
			MI_TIMER_PLUS = (2 * Camera.timer / 1000 + 1) + "s";
			menu = new String[]{ MI_TIMER_NONE, MI_TIMER_PLUS };
			selectedMenuItem = 0;
			repaint();
			return;
		}

		if (menu[selectedMenuItem] == MI_TIMER_NONE) {
			// "None" still leaves a 50 ms wait before capture.
			Camera.timer = 50;
			hideCameraMenu();
			return;
		}
		if (menu[selectedMenuItem] == MI_TIMER_PLUS) {
			Camera.timer = 2 * Camera.timer + 1000;
			hideCameraMenu();
			return;
		}
	}


	// Hide camera menu
	private void hideCameraMenu() {
		menu = null;

		removeCommand(cmdSelect);
		addCommand(cmdCapture);

		repaint();
	}

	// Hide album menu
	private void hideAlbumMenu() {
		menu = null;

		removeCommand(cmdSelect);
		addCommand(cmdNext);

		repaint();
	}


	// Draw menu
	private void drawMenu(Graphics g) {
		// Rows are stacked upward from the bottom edge, with item 0 lowest.
		if (menu == null) return;

		int y = getHeight() - fontHeight;
		g.setColor(0xff0000);
		for (int a = 0; a < menu.length; a++) {
			String s = menu[a];

			// Draw selection rectangle
			if (a == selectedMenuItem)
				g.drawRoundRect(0, y - 1,
					Font.getDefaultFont().stringWidth(s) + 4,
					fontHeight, 1, 1);

			// Draw menu item text
			g.drawString(s, 2, y, 0);
			y -= fontHeight;
		}
	}


	// Display current image
	public void showCurrentImage() {
		// Does nothing when the album has no current picture, leaving image and text unchanged.
		if (Camera.album.currentInfo != null) {
			image = Camera.album.getCurrentPreview();
			// Description
				text = Camera.album.currentInfo.name + "\n";
				switch (Camera.album.currentInfo.resolution) {
					case Camera.SIZE160:
						text += "160x120";
						break;
					case Camera.SIZE320:
						text += "320x200";
						break;
					case Camera.SIZE640:
						text += "640x480";
						break;
				}
				text += "\n" + Camera.album.currentInfo.size + " bytes";
				repaint();
		}
	}
}
