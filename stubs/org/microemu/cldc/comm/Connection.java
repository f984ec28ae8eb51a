/*
 * Stand-in for the serial camera module on the comm: port. It is not the device: MicroEmulator has
 * no comm: protocol, so its Connector loads this class for comm: URLs, and it answers the 8-byte
 * command frames that camera.OmniCamStk writes the way OmniCamStk reads the replies, with JPEG
 * pictures drawn on request.
 */
package org.microemu.cldc.comm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection {

	public static final byte FIRMWARE_MAJOR = 1, FIRMWARE_MINOR = 2;

	/** Register values belong to the device, so they outlast an opening of the port. */
	public static final int[] registers = new int[256];

	/** Frames of each opcode that reached the device. */
	public static final int[] received = new int[256];

	static int frameNumber;

	/** Set by a test: no module answers on the port, so opening it fails. */
	public static boolean unplugged;

	/** Set by a test: this many stray bytes reach the line before the next picture, as line noise does. */
	public static int strayBytes;

	private final byte[] command = new byte[8];
	private int commandLength;
	private byte[] replies = new byte[0];
	private int replyStart;
	private boolean closed;
	private boolean streaming;
	private int streamType;
	private int sizeCode = 9;
	private int baudRate;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (unplugged)
			throw new IOException("no such port");
		// Only the baudrate option of the URL is read, and the port name before it is not checked;
		// a real comm: connection also applies options such as bitsperchar, stopbits and parity.
		int i = name.indexOf("baudrate=");
		if (i >= 0) {
			int end = name.indexOf(';', i);
			baudRate = Integer.parseInt(name.substring(i + 9, end < 0 ? name.length() : end));
		}
		return this;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudrate) {
		int old = baudRate;
		baudRate = baudrate;
		return old;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public InputStream openInputStream() {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return take(b, off, len);
			}

			public int available() {
				return pending();
			}

			public void close() {
				Connection.this.close();
			}
		};
	}

	public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				commandByte((byte) b);
			}

			public void close() {
				Connection.this.close();
			}
		};
	}

	public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	private synchronized int pending() {
		return replies.length - replyStart;
	}

	/** Blocks until bytes are there and returns those that are, or -1 once the port is closed. */
	private synchronized int take(byte[] b, int off, int len) throws IOException {
		while (!closed && pending() == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
		if (closed)
			return -1;
		int n = Math.min(len, pending());
		System.arraycopy(replies, replyStart, b, off, n);
		replyStart += n;
		return n;
	}

	private synchronized void reply(byte[] b) {
		byte[] all = new byte[pending() + b.length];
		System.arraycopy(replies, replyStart, all, 0, pending());
		System.arraycopy(b, 0, all, pending(), b.length);
		replies = all;
		replyStart = 0;
		notifyAll();
	}

	private void reply(int opcode, int b4, int b5, int b6, int b7) {
		reply(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) opcode, (byte) b4,
				(byte) b5, (byte) b6, (byte) b7 });
	}

	/** Bytes that do not start with FF FF FF, such as the 0x55 wake-up pattern, are skipped. */
	private void commandByte(byte b) throws IOException {
		if (closed)
			throw new IOException("PORT CLOSED");
		if (commandLength < 3 && b != (byte) 0xFF) {
			commandLength = 0;
			return;
		}
		command[commandLength++] = b;
		if (commandLength == 8) {
			commandLength = 0;
			execute(command[3] & 0xff, command[4] & 0xff, command[6] & 0xff, command[7] & 0xff);
		}
	}

	private void execute(int opcode, int b4, int b6, int b7) throws IOException {
		received[opcode]++;
		switch (opcode) {
		case 0x0D: // sync
			reply(0x0E, opcode, 0, 0, 0);
			reply(0x0D, 0, 0, 0, 0);
			break;
		case 0x0E: // the app's ACK asks for the next preview frame
			if (streaming) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				sendPicture();
			}
			break;
		case 0x01: // initial: byte 7 is the picture size
			sizeCode = b7;
			reply(0x0E, opcode, 0, 0, 0);
			break;
		case 0x03: // set register
			registers[b4] = b6;
			reply(0x0E, opcode, 0, 0, 0);
			break;
		case 0x0B: // get register
			reply(0x0E, opcode, 0, 0, 0);
			reply(0x0A, b4, 0, 0, 0);
			reply(b4 == 0xF0 ? new byte[] { FIRMWARE_MAJOR, FIRMWARE_MINOR } : new byte[] { (byte) registers[b4], 0 });
			break;
		case 0x08: // reset
			streaming = false;
			reply(0x0E, opcode, 0, 0, 0);
			break;
		case 0x09: // power off
			streaming = false;
			break;
		case 0x04: // get picture: 0x05 or 0x02 stream previews, 0x01 is one still
			reply(0x0E, opcode, 0, 0, 0);
			streamType = b4;
			streaming = b4 == 0x05 || b4 == 0x02;
			sendPicture();
			break;
		case 0x10: // quality
		case 0x05: // snapshot
		case 0x07: // baud rate
			reply(0x0E, opcode, 0, 0, 0);
			break;
		}
	}

	private void sendPicture() throws IOException {
		byte[] jpeg = drawPicture();
		reply(new byte[strayBytes]);
		strayBytes = 0;
		reply(0x0A, streamType, jpeg.length & 0xff, (jpeg.length >> 8) & 0xff, (jpeg.length >> 16) & 0xff);
		reply(jpeg);
	}

	/**
	 * Draws the frame number and size on a picture of the size set by the last initial command,
	 * brighter while register 0x11 holds the low-light gain; previews stay under 3000 bytes.
	 */
	private byte[] drawPicture() throws IOException {
		int w = 128, h = 128;
		switch (sizeCode) {
		case 3:
			w = 160;
			break;
		case 5:
			w = 320;
			h = 240;
			break;
		case 7:
			w = 640;
			h = 480;
			break;
		}
		int frame = ++frameNumber;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(registers[0x11] == 0x1 ? new Color(0xB0C8E0) : new Color(0x304860));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.ORANGE);
		g.fillOval(frame * 7 % (w - 20), h / 2, 20, 20);
		g.setColor(Color.WHITE);
		g.drawString("frame " + frame, 4, 14);
		g.drawString(w + "x" + h, 4, 30);
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(sizeCode == 9 ? 0.4f : 0.75f);
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		stream.close();
		writer.dispose();
		return out.toByteArray();
	}
}
