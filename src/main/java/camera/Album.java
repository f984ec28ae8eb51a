/*
 * Keeps a list of stored pictures backed by three record stores: "infos" holds each picture's
 * serialized PictureInfo, "pictures" the full image bytes and "previews" a smaller image. The
 * constructor loads every readable info record, and next and previous move a current selection
 * through the list. Adding and deleting keep the stores and the in-memory list in step. Errors are
 * reported through Camera.showError.
 */
package camera;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Album {

	/**
	 * PictureInfo entries in record-id order as loaded, with new pictures appended at the end.
	 */
	protected Vector infos;
	/**
	 * Null when the list is empty; adding, deleting and loading set it again.
	 */
	public PictureInfo currentInfo = null;

	public Album() {
		try {
			RecordStore rs = RecordStore.openRecordStore("infos", true);
			infos = new Vector(rs.getNumRecords());
			PictureInfo info = null;
			// Record ids start at 1 and deleted ids leave gaps, so id 0 and every gap throw and
			// are skipped by the continue.
			for (int i = 0; i < rs.getNextRecordID(); i++) {
				try {
					byte[] b = rs.getRecord(i);
					info = new PictureInfo(b);
					// The info's own record id is not part of its bytes, so it comes from the loop
					// index.
					info.id = i;
				} catch (Exception e) {
					continue;
				}
				infos.addElement(info);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			Camera.showError(e);
		}

		if (!infos.isEmpty()) {
			currentInfo = (PictureInfo) infos.firstElement();
		}
	}

	public Image getCurrentPreview() {
		if (null == currentInfo) {
			return null;
		}

		byte[] b = loadPreview(currentInfo);
		try {
			// A failed preview load leaves b null; the exception from b.length is caught here too,
			// so the result is null.
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	public Image getCurrentPicture() {
		if (null == currentInfo) {
			return null;
		}

		byte[] b = loadPicture(currentInfo);

		try {
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	public void next() {
		if (infos.size() < 2) {
			return;
		}

		Enumeration e = infos.elements();
		// Skips up to and including currentInfo, which must be in the list; the element after it,
		// or the first when it is last, becomes current.
		while (e.nextElement() != currentInfo)
			;

		if (e.hasMoreElements()) {
			currentInfo = (PictureInfo) e.nextElement();
		} else {
			currentInfo = (PictureInfo) infos.firstElement();
		}
	}

	public void previous() {
		if (infos.size() < 2) {
			return;
		}

		Enumeration e = infos.elements();
		PictureInfo prevInfo = null;
		PictureInfo tmpInfo = currentInfo;

		// Keeps the element read before the current one: with A, B, C and current C the loop ends
		// with prevInfo B. If currentInfo is first, prevInfo is still currentInfo, so the
		// selection stays.
		do {
			prevInfo = tmpInfo;
			tmpInfo = (PictureInfo) e.nextElement();
		} while (tmpInfo != currentInfo);

		currentInfo = prevInfo;
	}

	public void deletePicture(PictureInfo info) {
		try {
			RecordStore prs = RecordStore.openRecordStore("pictures", true);
			RecordStore pvrs = RecordStore.openRecordStore("previews", true);
			RecordStore irs = RecordStore.openRecordStore("infos", true);

			// A failure deleting the picture or the info record skips the rest and leaves the info
			// in the list; only a preview failure is ignored.
			prs.deleteRecord(info.pictureId);
			try {
				pvrs.deleteRecord(info.previewId);
			} catch (Exception e) {
				// the preview may be missing
			}
			irs.deleteRecord(info.id);

			prs.closeRecordStore();
			pvrs.closeRecordStore();
			irs.closeRecordStore();

			infos.removeElement(info);
		} catch (Exception e) {
			Camera.showError(e);
		}

		// The selection moves to the first picture even after a failed delete.
		if (infos.isEmpty()) {
			currentInfo = null;
		} else {
			currentInfo = (PictureInfo) infos.firstElement();
		}
	}

	public void deleteCurrentPicture() {
		deletePicture(currentInfo);
	}

	public void addPicture(PictureInfo info, byte[] picture, byte[] preview) {
		try {
			RecordStore irs = RecordStore.openRecordStore("infos", true);
			RecordStore prs = RecordStore.openRecordStore("pictures", true);
			RecordStore pvrs = RecordStore.openRecordStore("previews", true);

			// Only the first info.size bytes of picture are stored; both ids must be set before
			// toBytes so the info record points at its data.
			info.pictureId = prs.addRecord(picture, 0, info.size);
			info.previewId = pvrs.addRecord(preview, 0, preview.length);
			info.name = createImageName();

			byte[] b = info.toBytes();
			info.id = irs.addRecord(b, 0, b.length);

			prs.closeRecordStore();
			pvrs.closeRecordStore();
			irs.closeRecordStore();
		} catch (Exception e) {
		    Camera.showError(e);
		    // an info whose records were not all stored is not listed
		    return;
		}
		
		infos.addElement(info);
		currentInfo=info;
	}

	/**
	 * Builds month, day, hour, minute and second without zero padding: March 5 at 14:07:09 gives
	 * MAR5_14_7_9.jpg.
	 */
	protected String createImageName() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		StringBuffer name = null;
		switch (now.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			name = new StringBuffer("JAN");
			break;
		case Calendar.FEBRUARY:
			name = new StringBuffer("FEB");
			break;
		case Calendar.MARCH:
			name = new StringBuffer("MAR");
			break;
		case Calendar.APRIL:
			name = new StringBuffer("APR");
			break;
		case Calendar.MAY:
			name = new StringBuffer("MAY");
			break;
		case Calendar.JUNE:
			name = new StringBuffer("JUN");
			break;
		case Calendar.JULY:
			name = new StringBuffer("JUL");
			break;
		case Calendar.AUGUST:
			name = new StringBuffer("AUG");
			break;
		case Calendar.SEPTEMBER:
			name = new StringBuffer("SEP");
			break;
		case Calendar.OCTOBER:
			name = new StringBuffer("OCT");
			break;
		case Calendar.NOVEMBER:
			name = new StringBuffer("NOV");
			break;
		case Calendar.DECEMBER:
			name = new StringBuffer("DEC");
			break;
		}
		name.append(day + "_");
		name.append(now.get(Calendar.HOUR_OF_DAY) + "_");
		name.append(now.get(Calendar.MINUTE) + "_");
		name.append(now.get(Calendar.SECOND));
		name.append(".jpg");
		return name.toString();
	}

	public static byte[] loadPicture(PictureInfo info) {
		byte[] b = null;
		try {
			// Opens without creating, so a missing store shows an error and returns null.
			RecordStore prs = RecordStore.openRecordStore("pictures", false);
			b = prs.getRecord(info.pictureId);
			prs.closeRecordStore();
		} catch (Exception e) {
		    Camera.showError(e);
		}
		return b;
	}

	public static byte[] loadPreview(PictureInfo info) {
		byte[] b = null;
		try {
			// Failures are silent here and return null, which getCurrentPreview turns into a null
			// image.
			RecordStore pvrs = RecordStore.openRecordStore("previews", false);
			b = pvrs.getRecord(info.previewId);
			pvrs.closeRecordStore();
		} catch (Exception e) {
		}
		return b;
	}

	public void deleteAll() {
		try {
			// A failed delete skips the stores after it, but the list and selection are cleared in
			// any case.
			RecordStore.deleteRecordStore("infos");
			RecordStore.deleteRecordStore("pictures");
			RecordStore.deleteRecordStore("previews");
		} catch (Exception e) {
		}

		infos = new Vector();
		currentInfo = null;
	}
	
	public void deletePreviews() {
		try {
			// Only the previews store goes; info and picture records, and the previewIds they
			// hold, stay.
			RecordStore.deleteRecordStore("previews");
		} catch (Exception e) {
			Camera.showError(e);
		}
	}
}
