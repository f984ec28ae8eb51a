package camera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that shows the live camera picture and controls the OmniCam camera
 * module, the picture album and the email client.
 */

public class Camera extends MIDlet implements OmniCamStkIntf {

	// ovcam modes and parameters
	/** 80x60 picture resolution */
	public static final int SIZE80 = 1;
	/** 160x128 picture resolution */
	public static final int SIZE160 = 3;
	/** 320x240 picture resolution */
	public static final int SIZE320 = 5;
	/** 640x480 picture resolution */
	public static final int SIZE640 = 7;
	/** 128x128 picture resolution */
	public static final int SIZE128 = 9;
	/** 160x120 picture resolution */
	public static final int SIZE160S = 11;
	/** 96x96 picture resolution */
	public static final int SIZE96 = 13;
	/** 112x96 picture resolution */
	public static final int SIZE112 = 15;
	/** 50Hz light frequency */
	public static final int FREQ50 = 50;
	/** 60Hz light frequency */
	public static final int FREQ60 = 60;
	/** gain */
	public static final int LUX25 = 25;
	/** gain */
	public static final int LUX12 = 12;
	/** 3 colormap(3bit) grayscale image pixel format */
	public static final byte GRAY3 = 0x01;
	/** 4 colormap(4 bit) grayscale image pixel format */
	public static final byte GRAY4 = 0x02;
	/** 8 colormap(8 bit) grayscale image pixel format */
	public static final byte GRAY8 = 0x03;
	/** 8 colormap(RGB 3:3:2) color image pixel format */
	public static final byte COLOR8 = 0x04;
	/** 12 colormap(RGB 4:4:4) color image pixel format */
	public static final byte COLOR12 = 0x05;
	/** 16 colormap(RGB 5:6:5) color image pixel format */
	public static final byte COLOR16 = 0x06;
	/** 7 JPEG image pixel format */
	public static final byte JPEG = 0x07;
	/** JPEG quality - best */
	public static final byte JPEG_BEST = 0;
	/** JPEG quality - better, not used */
	public static final byte JPEG_BETTER = 1;
	/** JPEG quality - normal, not used*/
	public static final byte JPEG_NORMAL = 2;

	public int baudrate = 115200;

	private static Camera instance; // instance of this midlet - used for example
									// to display user alerts

	/** Instance of main application module */
	public static Screen screen = new Screen();

	/** Debug console for displaying debug output */
	public static Console console = new Console();

	/**
	 * Order is format, quality, resolution; stillParams[2] is the only entry kept in settings.
	 */
	public static byte[] previewParams = { JPEG, JPEG_BEST, SIZE128 };
	public static byte[] stillParams = { JPEG, JPEG_BEST, SIZE640 };

	public static int freq = FREQ50;
	public static int light = LUX25;
	public static byte imageQuality = JPEG_BEST; // 0-best
	public static int timer = 50;

	// info for sending pictures via email

	public static String[] smtpHosts = new String[] { "203.0.113.10",
			"203.0.113.20" };

	public static String[] emailFrom = new String[] { "user1@mail.example",
			"user2@mail.example" };

	public static String[] emailTo = new String[] { "user1@mail.example",
			"user2@mail.example" };

	/** Picture buffer */
	public static byte[] buffer = new byte[0x4000]; // 16kb buffer used to
													// receive pict
	public static int bufferLen;
	public static byte[] preview = null;

	/** ASIC camera interface module */
	public static OmniCamStk omniCam;

	/** Email module */
	public static SmtpClient smtpClient = new SmtpClient();

	/** Image database module */
	public static Album album = new Album();

	public Camera() {
		instance = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
		// A resume after pauseApp keeps the running camera thread and the settings in use.
		if (omniCam == null || !omniCam.isAlive()) {
			loadSettings();
			try {
				// Port and speed are passed to OmniCamStk as strings.
				omniCam = new OmniCamStk(this, "0", Integer.toString(baudrate));
				omniCam.start();
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		omniCam.OvVideoStart();
	}

	public void pauseApp() {
		omniCam.OvPowerDownCam();
	}

	public void destroyApp(boolean unconditional) {
		if (omniCam != null)
			omniCam.OvShutDown();
	}

	/**
	 * Saves the settings and shuts the program down.
	 */
	public static void quitApp() {
		instance.saveSettings();
		// notifyDestroyed does not call destroyApp itself, so camera shutdown has to happen first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// From here on setDisplay and showError would fail on the null instance.
		instance = null;
	}

	public static void setDisplay(Displayable d) {
		instance.getDisplay().setCurrent(d);
	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * Unified method to handle an exception: shows an alert and writes the
	 * message to the debug console.
	 * 
	 * @param e
	 */
	public static void showError(Exception e, String msg) {
		// The alert replaces the current screen; its title is the exception class name.
		setDisplay(new Alert(e.getClass().getName(), msg+" "+e.getMessage(), null, AlertType.ERROR));
		
		console.println(msg);
		console.println(e.getMessage());
		console.println(e.getClass().getName());
		e.printStackTrace();
	}

	public static void showError(Exception e){
		showError(e, "");
	}
	
	public static void showError(String msg) {
		setDisplay(new Alert("", msg, null, AlertType.ERROR));
	}

	// callbacks for thread in OmniCamStk

	/** Capture live picture - callback */
	public void OvVideoStartResp(byte[] pix, int length, int size) {
		// Each live frame is decoded from pix and shown at once; only the first length bytes are
		// used.
		bufferLen = length;
		screen.image = Image.createImage(pix, 0, bufferLen);
		screen.repaint();
	}

	/** Take a picture - callback */
	public void OvGetStillImageResp(byte[] pix, int length, int resp) {
		// The still image is not shown; Capture is swapped for Save and Discard and the camera
		// stays powered down until the user chooses.
		bufferLen = length;
		screen.setText("Save or discard?");
		screen.removeCommand(screen.cmdCapture);
		screen.addCommand(screen.cmdSave);
		screen.addCommand(screen.cmdDiscard);
		omniCam.OvPowerDownCam();
	}

	/** Debug output of omnicam status - callback - partially unused */
	public void OvCameraStatus(int command, String message, int status) {
		screen.text = message;
	}

	/**
	 * Save program settings and parameters to persistent record store.
	 */
	public void saveSettings() {
		try {
			try {
				// Deleting the store first lets the new record get id 1, the only id loadSettings
				// reads.
				RecordStore.deleteRecordStore("settings");
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bs);
			// Layout: resolution, light, freq and timer as ints, then the entry count and, per
			// entry, host, sender and recipient as UTF strings; loadSettings reads in the same
			// order.
			dos.writeInt(stillParams[2]);
			dos.writeInt(light);
			dos.writeInt(freq);
			dos.writeInt(timer);
			dos.writeInt(emailTo.length);
			// The loop is bounded by emailTo, so smtpHosts and emailFrom must be at least as long.
			for (int i = 0; i < emailTo.length; i++) {
				dos.writeUTF(smtpHosts[i]);
				dos.writeUTF(emailFrom[i]);
				dos.writeUTF(emailTo[i]);
			}
			dos.close();
			// Any id other than 1 means an older record is still there, and nothing is written.
			if (rs.getNextRecordID() != 1) {
				showError("Settings couldnt be saved");
			} else {
				byte[] b = bs.toByteArray();
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Load program settings and parameters from persistent record store.
	 */
	public void loadSettings() {
		RecordStore rs;
		try {
			// Opened without create, so a first start keeps the built-in defaults.
			rs = RecordStore.openRecordStore("settings", false);
		} catch (Exception e) {
			// no settings saved yet
			return;
		}
		try {
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bs = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bs);
			// Written as an int; only the low byte is kept.
			stillParams[2] = (byte) dis.readInt();
			light = dis.readInt();
			freq = dis.readInt();
			timer = dis.readInt();
			int emailsCount = dis.readInt();
			// The arrays are replaced whole, so their length follows the stored count.
			smtpHosts = new String[emailsCount];
			emailFrom = new String[emailsCount];
			emailTo = new String[emailsCount];
			for (int i = 0; i < emailsCount; i++) {
				smtpHosts[i] = dis.readUTF();
				emailFrom[i] = dis.readUTF();
				emailTo[i] = dis.readUTF();
			}
			dis.close();
		} catch (Exception e) {
			showError(e);
		}
	}

}
