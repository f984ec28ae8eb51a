/*
 * Emails album pictures as JPEG attachments in a MIME multipart message, over a plain SMTP socket,
 * on a separate thread. run calls startSending to connect and send RSET, HELO, MAIL FROM, RCPT TO
 * and DATA, then the headers and the text part. It then calls attach once for each picture and
 * ends with finish, which closes the message and sends QUIT. The socket and both streams are
 * fields shared by these methods, so startSending must run before attach and finish. Server
 * replies and progress lines are appended to Camera.screen.text and repainted.
 */
package camera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SmtpClient
	extends Thread {

	// SMTP properties, Internet host + port
	public String smtpHost;
	public int port = 25;
	public String from;
	public String to;
	public String text;
	public String subject;

	StreamConnection socket = null;
	DataInputStream in = null;
	DataOutputStream out = null;
	/**
	 * Separates the MIME parts. The header declares it, each part opens with "--" plus the
	 * boundary, and finish closes the message with a trailing "--".
	 */
	String boundary = "-1029829296-2038854175-1072513489=:10670";

	static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * True sends every entry of Camera.album.infos; false sends only Camera.album.currentInfo.
	 */
	public boolean sendAll;

	public void run() {
		Camera.screen.setText("Sending, please wait...\n");
		startSending();

		StringBuffer sb = new StringBuffer();
		sb.append(Camera.screen.text);
		sb.append("Sending picture:\n");
		Camera.screen.text = sb.toString();

		// Send all pictures
		if (sendAll) {
			Camera.screen.progressTodo =
				Camera.screen.progressDone =
				Camera.album.infos.size();
			for (Enumeration en = Camera.album.infos.elements();
				en.hasMoreElements();) {
				PictureInfo pi = (PictureInfo)en.nextElement();

				sb = new StringBuffer();
				sb.append(Camera.screen.text);
				sb.append(pi.name); sb.append("\n");
				Camera.screen.text = sb.toString();

				Camera.screen.progressDone--;
				Camera.screen.repaint();

				// Get picture data
				byte[] pic = Album.loadPicture(pi);

				// Send picture
				attach(pic, pic.length, pi.name);
			}
		} else {
			sb = new StringBuffer();
			sb.append(Camera.screen.text);
			sb.append(Camera.album.currentInfo.name);
			sb.append("\n");
			Camera.screen.text = sb.toString();

			// Get picture data
			byte[] pic = Album.loadPicture(Camera.album.currentInfo);

			// Send picture
			attach(pic, pic.length, Camera.album.currentInfo.name);
		}

		finish();
	}



	public void startSending() {
		try {
			socket = (StreamConnection)(Connector.open(
				"socket://" + smtpHost + ":" + port, Connector.READ_WRITE, false));
			in = socket.openDataInputStream();
			out = socket.openDataOutputStream();
		} catch (Exception e) {
			Camera.showError(e, "Can't connect to server " + smtpHost + ". You must specify ip adress of server with SMTP service");
			Camera.screen.text = "Email failed";
		}

		try {
			// Reads the server's greeting before any command is sent.
			processInput(in);


			// SMTP protocol
			out.write(("RSET\r\n").getBytes());
			processInput(in);
			// Each command is followed by processInput, which waits for and shows the reply before
			// the next write; reply codes are not checked.
			out.write(("HELO " + from + " \r\n").getBytes());
			processInput(in);
			out.write(("MAIL FROM: " + from + "\r\n").getBytes());
			processInput(in);
			out.write(("RCPT TO: <" + to + ">\r\n").getBytes());
			processInput(in);
			out.write(("DATA\r\n").getBytes());
			processInput(in);


			// Email header
			out.write(("To: " + to + "\r\n").getBytes());
			out.write(("Subject: " + subject + "\r\n").getBytes());
			out.write(("From: " + from + "\r\n").getBytes());
			out.write(("Content-Type: MULTIPART/MIXED; BOUNDARY=\"" + boundary + "\"\r\n").getBytes());
			// A blank line ends the header block; the multipart body follows.
			out.write("\r\n".getBytes());


			// Text message
			out.write(("\r\n--" + boundary + "\r\n").getBytes());
			out.write("Content-Type: TEXT/PLAIN; charset=US-ASCII\r\n".getBytes());
			out.write("\r\n".getBytes());
			out.write(text.getBytes());
			out.write(("\r\n").getBytes());

		} catch (Exception e) {
			Camera.showError(e, "Error while writing email data");
			Camera.screen.text = "Email failed";
		}
	}

	/**
	 * Adds one attachment part and must be called after startSending and before finish.
	 */
	public void attach(byte[] pic, int picSize, String picName) {
		try {
			out.write(("\r\n--" + boundary + "\r\n").getBytes());
			out.write("Content-Type: IMAGE/jpeg\r\n".getBytes());
			// Picture bytes are binary, so they are sent as BASE64 lines, which SMTP carries unchanged.
			out.write("Content-Transfer-Encoding: BASE64\r\n".getBytes());
			out.write(("Content-Disposition: attachment; filename=\"" + picName + "\"\r\n").getBytes());
			out.write("\r\n".getBytes());
			writeBase64(pic, picSize);
		} catch (Exception e) {
			Camera.showError(e, "Error while writing email data");
			Camera.screen.text = "Email failed";
		}
	}

	// Send the message and complete the dialogue
	public void finish() {
		// Tell the server we are done with this session.
		try {
			out.write(("\r\n--" + boundary + "--\r\n").getBytes());
			// A line holding only a dot ends the DATA section in SMTP.
			out.write((".\r\n").getBytes());
			out.write(("QUIT\r\n").getBytes());
			Camera.console.println("QUIT");
			processInput(in);

			StringBuffer sb = new StringBuffer();
			sb.append(Camera.screen.text);
			sb.append("Email successful");
			Camera.screen.text = sb.toString();
			Camera.screen.repaint();
			socket.close();
		} catch (Exception e) {
			Camera.showError(e, "Error while writing email data");
			Camera.screen.text = "Email failed";
			Camera.console.println("Writing error" + e.getMessage());
		}
	}

	/** Writes data[0..length) in BASE64 (RFC 2045), in lines of at most 76 characters. */
	private void writeBase64(byte[] data, int length) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < length; i += 3) {
			// Packs up to three bytes into a 24-bit value, first byte highest; missing bytes stay
			// zero.
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < length)
				b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < length)
				b |= data[i + 2] & 0xff;
			// n bytes give n + 1 characters, and '=' pads the group to four
			for (int j = 0; j < 4; j++)
				line.append(i + j - 1 < length ? BASE64.charAt((b >> (18 - 6 * j)) & 0x3f) : '=');
			// Groups add four characters at a time, so a line reaches exactly 76 after 19 groups;
			// the last partial line is flushed after the final group.
			if (line.length() == 76 || i + 3 >= length) {
				line.append("\r\n");
				out.write(line.toString().getBytes());
				line.setLength(0);
			}
		}
	}

	// Read and print all responses from server so far
	private void processInput(DataInputStream in) {
		byte reply[];

		try {
			// Spins with no timeout until the server sends something.
			while(in.available() == 0) { // No data from server
				Camera.screen.repaint();
			}

			// Takes exactly the bytes already buffered, so one call reads only what has arrived so
			// far.
			reply = new byte[in.available()];
			in.readFully(reply); // Read data from server

			// Display the response from the server
			String s = new String(reply);
			Camera.console.println(s);

			StringBuffer sb = new StringBuffer();
			sb.append(Camera.screen.text);
			sb.append(s);
			Camera.screen.text = sb.toString();

			Camera.screen.repaint();

		} catch (Exception e) {
			/* Catch exception and simply print the error */
			System.out.println(e.getMessage());
			Camera.console.println("Error in processInput: " + e.getMessage());
		}
	}
}
