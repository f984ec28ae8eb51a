package camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class LsmsConnector {

	private StreamConnection comm;

	public void open(String config, String speed) throws IOException, Exception{
		
		// the port name is the serialport.name system property up to the
		// first comma; the rest, a port parameter, is not used
		String deviceName = System.getProperty("serialport.name");
		if (deviceName == null)
			deviceName = "";

		String name;
		// A comma at index 0, or none at all, leaves the whole property as the name.
		int idx = deviceName.indexOf(",");
		if (idx <= 0) {
			name = deviceName;
		} else {
			name = deviceName.substring(0, idx);
		}
		// For name "COM0" and speed "115200" this gives
		// "comm:COM0;baudrate=115200;autorts=on;autocts=on;blocking=on".
		StringBuffer sb = new StringBuffer();
		sb.append ("comm:");
		sb.append (name);
		sb.append(";baudrate=");
		sb.append(speed);
		sb.append(";autorts=on;autocts=on;blocking=on");
		comm = (StreamConnection) Connector.open(new String (sb), Connector.READ_WRITE, false);
	}
	
	public void close() throws IOException{
		comm.close();
	}

	/**
	 * open must have succeeded first.
	 */
	public InputStream openInputStream() throws IOException, Exception{
		return comm.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException, Exception{
		return comm.openOutputStream();
	}

}
