/*
 * Callbacks that receive live frames, still images and status messages from the camera module.
 */
package camera;

public interface OmniCamStkIntf {
	
	public void OvVideoStartResp(byte[] pix, int length, int size);
	
	public void OvGetStillImageResp(byte[] pix, int length, int size);
	
	public void OvCameraStatus(int command, String message, int status);

}
