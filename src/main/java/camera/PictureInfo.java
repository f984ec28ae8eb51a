/*
 * Describes one stored picture and converts itself to and from record bytes: the name as UTF, then
 * picture id, preview id, size and resolution as ints.
 */
package camera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Information about a stored picture.
 */

public class PictureInfo {

	public String name;
	public int pictureId;
	public int previewId;
	public int size;
	public int resolution;
	/**
	 * Record id of the info itself; it is never written to the bytes.
	 */
	public int id;

	public PictureInfo() {

	}

	public PictureInfo(String n, int s, int r) {
		name = n;
		size = s;
		resolution = r;
	}

	/**
	 * Fields must be read in toBytes order; on a read failure an error is shown and the rest keep
	 * their defaults.
	 */
	public PictureInfo(byte[] data) {
		try {
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bs);

			name = dis.readUTF();
			pictureId = dis.readInt();
			previewId = dis.readInt();
			size = dis.readInt();
			resolution = dis.readInt();

			dis.close();
		} catch (Exception e) {
			Camera.showError(e);
		}
	}

	public byte[] toBytes() {

		ByteArrayOutputStream bs = null;
		try {
			bs = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bs);

			ds.writeUTF(name);
			ds.writeInt(pictureId);
			ds.writeInt(previewId);
			ds.writeInt(size);
			ds.writeInt(resolution);

			ds.close();
		} catch (Exception e) {
			Camera.showError(e);
		}

		return bs.toByteArray();
	}
}
