/*
 * Drives a serial camera from one worker thread, speaking in fixed frames of three 0xFF bytes, an
 * opcode byte and four argument bytes, and checking the camera's acknowledgement after most
 * commands. Public Ov methods record a request in currentCommand and notify the worker when it is
 * parked in wait() inside run(); when it is busy, they raise the stop flags or run a handler on
 * the caller's thread. Handlers open the port on demand through InitCommPort (open, sync, wake-up,
 * second sync) and configure the camera. For pictures they read a data header that gives the
 * length, then the image into Camera.buffer, and report through the OmniCamStkIntf callbacks.
 * After each command run() powers the camera down and closes the port, so the static command
 * arrays and gCmdBuffer, rewritten in place, serve one exchange at a time.
 */
package camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * This implements the OmniVision framebuffer camera.
 */

public class OmniCamStk extends Thread {
    /**
     * Initialisation frame. InitialCamera sets byte 4 to zero and copies three parameter bytes
     * into bytes 5 to 7 before every send, so the declared zeros are always overwritten.
     */
    private static byte[] CmdInitial = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x01,
        (byte)0x14,
        (byte)0,
        (byte)0,
        (byte)0
    };

   /**
    * Register-write frame shared by setFreqLight and setLowLight, which overwrite bytes 4 to 6 in
    * place. Because the array is static, bytes they do not set keep whatever the previous writer
    * left there.
    */
   private static byte[] CmdSetReg = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x03,
       (byte)0,
       (byte)0,
       (byte)0,
       (byte)0
    };

   /**
    * Picture-request frame. ReadImagedata sets byte 4 to the image type and byte 5 to zero, and
    * GetPicCmd clears bytes 6 and 7 before sending it.
    */
   private static byte[] CmdGetPic = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x04,
       (byte)0,
       (byte)0,
       (byte)0,
       (byte)0
    };

    /**
     * Sent unchanged by GetStillImage after the camera has been initialised with the still
     * parameters.
     */
    private static byte[] CmdSnapShot = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x05,
       (byte)0,
       (byte)0,
       (byte)0,
       (byte)0
    };

   private static byte[] CmdSetBaud = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x07,
       (byte)0,
       (byte)1,
       (byte)0,
       (byte)0
    };

    /**
     * PowerDownCam sets byte 7 to 0xff, and since nothing resets it, every later reset sent by
     * SendResetWhenError carries that value too.
     */
    private static byte[] CmdReset = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x08,
       (byte)1,
       (byte)0,
       (byte)0,
       (byte)0
    };

   /**
    * Sent right after the reset in PowerDownCam, with no acknowledgement read.
    */
   private static byte[] CmdPowerOff = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x09,
       (byte)0,
       (byte)0,
       (byte)0,
       (byte)0
    };

   /**
    * Never sent by this class; its opcode byte is the marker that register replies and the image
    * header must carry at offset 3, after three 0xFF bytes.
    */
   private static byte[] CmdData = {
       (byte)0xFF,
       (byte)0xFF,
       (byte)0xFF,
       (byte)0x0A,
       (byte)0,
       (byte)0,
       (byte)0,
       (byte)0
    };

    /**
     * Register-read frame: byte 4 is the register address and byte 5 is set to 0x1 by
     * GetCamLightFreq. The camera answers with an acknowledgement and then a 10-byte data frame
     * whose value sits at bytes 8 and 9.
     */
    private static byte[] CmdGetReg = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x0B,
        (byte)0,
        (byte)0,
        (byte)0,
        (byte)0
    };

    /**
     * SyncCamera sends this frame, expects an acknowledgement and a second 8-byte frame, and then
     * answers with CmdAck.
     */
    private static byte[] CmdSYNC = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x0D,
        (byte)0,
        (byte)0,
        (byte)0,
        (byte)0
    };

    /**
     * Replies are accepted when byte 3 equals this opcode and byte 4 echoes the opcode that was
     * sent. The frame is also sent as-is after each image frame and after a sync.
     */
    private static byte[] CmdAck = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x0E,
        (byte)0,
        (byte)0,
        (byte)0,
        (byte)0
    };

    /**
     * Only the opcode byte is used: GetPicCmd resends its request while replies carry it.
     */
    private static byte[] CmdNak = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x0F,
        (byte)0,
        (byte)0,
        (byte)0,
        (byte)0
    };

    /**
     * setImageQuality writes the quality level into byte 4 before sending.
     */
    private static byte[] CmdImgQuality = {
        (byte)0xFF,
        (byte)0xFF,
        (byte)0xFF,
        (byte)0x10,
        (byte)0,
        (byte)0,
        (byte)0,
        (byte)0
    };

    /**
     * Ten 0x55 bytes with no frame header. WakeUpCam sends the block five times and reads no
     * reply.
     */
    private static final byte[] CmdWakeUp = {
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
        (byte)0x55,
    };


    /*************************************************
     *        COMMANDS OPCODE
     *************************************************/

    public static final int INITCOMMPORT      = 1;
    /**
     * Values held in currentCommand, and also passed as the first argument of OvCameraStatus so
     * the application can tell which request a status belongs to.
     */
    public static final int VIDEOSTART        = 2;
    public static final int VIDEOSTOP         = 3;
    public static final int READREGISTER      = 4;
    public static final int WRITEREGISTER     = 5;
    public static final int GETSTILLIMAGE     = 6;
    public static final int RESETDEVICE       = 7;
    public static final int READI2CREGISTER   = 8;
    public static final int WRITEI2CREGISTER  = 9;
    /**
     * run() returns after ShutDown on this value. It also checks for it after a preview ends, so a
     * shutdown requested during preview ends the thread.
     */
    public static final int EXIT              = 10;
    public static final int OPENSERIAL        = 11;
    public static final int CLOSESERIAL       = 12;
    public static final int SYNCCAMERA        = 13;
    public static final int SERIALDATA        = 14;
    public static final int GETCAMFIRMWARE    = 15;
    public static final int GETCAMLIGHTFREQ   = 16;
    public static final int POWERDOWNCAM      = 17;
    /**
     * Used for diagnostic status messages, most of them sent only when debug is set.
     */
    public static final int GENERIC           = 99;   /*  <-- For Debug Messages   */

    private static final int MAX_IMG_SIZE        = 500;
    /**
     * Only the non-blocking reader counts retries; with bT720 set, ReadSerialData ignores this
     * value.
     */
    private static final int MAX_RETRIES         = 3000;    // retries passed to serial reads
    /**
     * Worked case: the header search shifts out one byte per round, so after 21 discarded bytes
     * the count exceeds 20 and the search returns 0.
     */
    private static final int MAX_SEARCH_BYTES    = 20;    // max bytes to search for image format

   public static final byte COLOR_4_GRAY     = 0x01;
   public static final byte COLOR_16_GRAY    = 0x02;
   public static final byte COLOR_256_GRAY   = 0x03;
   public static final byte COLOR_8_BIT      = 0x04;
   public static final byte COLOR_12_BIT     = 0x05;
   public static final byte COLOR_16_BIT     = 0x06;
   /**
    * ReadImagedata compares the first preview parameter byte with this value to choose between the
    * JPEG preview and the plain preview image type.
    */
   public static final byte COLOR_JPG        = 0x07;

   /* format for JPG picture (in pixels) */
   public static final byte JPEG_SIZE_80_64     = 0x01;
   public static final byte JPEG_SIZE_88_72     = 0x02;
   public static final byte JPEG_SIZE_160_128   = 0x03;
   public static final byte JPEG_SIZE_176_144   = 0x04;
   public static final byte JPEG_SIZE_320_240   = 0x05;
   public static final byte JPEG_SIZE_352_288   = 0x06;
   public static final byte JPEG_SIZE_640_480   = 0x07;

   public static final byte PREV_80_60          = 0x01;
   public static final byte PREV_88_72          = 0x02;
   public static final byte PREV_160_120        = 0x03;
   public static final byte PREV_176_144        = 0x04;
   public static final byte PREV_320_240        = 0x05;
   public static final byte PREV_352_288        = 0x06;
   public static final byte PREV_640_480        = 0x07;

   /* types of image */
   public static final byte TYPE_JPEG                = 0x01;
   public static final byte TYPE_PREVIEW             = 0x02;
   public static final byte TYPE_SERIAL_FLASH        = 0x03;
   public static final byte TYPE_PARALLEL_FLASH      = 0x04;
   public static final byte TYPE_JPEG_PREVIEW        = 0x05;
   /************************************************
    * image quality
    ************************************************/
   public static final byte IMG_BEST                = 0x00;
   public static final byte IMG_BETTER              = 0x01;
   public static final byte IMG_NORMAL              = 0x02;
   /************************************************
    * status codes
    ************************************************/
   public static final int ST_VALID              = 0;
   public static final int ST_INVALID            = 1;
   public static final int ST_IMG_CORRUPT        = 2;
   public static final int ST_SERIAL_ERROR       = 3;
   public static final int ST_COMM_PORT_FAILED   = 4;
   public static final int ST_RETRIES_EXHAUSTED  = 5;
   public static final int ST_SENDCMD_FAILED     = 6;
   public static final int ST_PREVIEW_ERROR      = 7;
   public static final int ST_PORT_CLOSED        = 8;
   public static final int ST_NO_MEMORY          = 9;
   public static final int ST_IMAGE_TOO_LARGE    = 10;
    /************************************************
     * supported Baud rates
     ***********************************************
     * 38400, 57600, 115200 	(default:115200)
     ****************************/
    private static final String gDefaultBaud = "115200";


    /**
     * Three-byte parameter set taken from Camera.previewParams or Camera.stillParams by the Ov
     * methods. InitialCamera reads indexes 0 to 2, both in VideoStart and when ReadImagedata
     * re-initialises after a failed header read.
     */
    private byte [] gDataParam;
    private int  gRegisterAdd = 0x0;
    private int  gRegisterValue = 0x0;
    /**
     * Port name and baud used by InitCommPort. They are set by the three-argument constructor or
     * OvInitComPort; while either is null, openSerial fails.
     */
    private String gCommPort = null;
    private String gCommBaud = null;
    /**
     * Each Ov method overwrites this value, so the worker runs whichever request was stored last
     * when it wakes.
     */
    private int currentCommand = 0;
    /**
     * run() clears this just before wait() and sets it on waking, so the Ov methods read it as
     * "worker busy". It starts true from the constructor, so until the worker first waits they
     * take the busy branch.
     */
    private boolean gOmniCamStkStayAlive;
    /**
     * Ends the ReadImagedata frame loop when true; only OvVideoStart clears it.
     */
    private boolean bPreviewStop = true;
    /**
     * Makes blocking reads return early and ReadImagedata abandon a frame. closeSerial and
     * OvVideoStop set it; openSerial, InitCommPort, GetStillImage and OvVideoStart clear it.
     */
    private boolean gReadStop = false;
    /**
     * A null connector means the port is closed; handlers that find it null open the port through
     * InitCommPort first.
     */
    public LsmsConnector lsConnector= null;
    public InputStream inputChannel;
    public OutputStream outputChannel;
    /**
     * Shared reply buffer: 8-byte acknowledgements, 10-byte register replies and the image-header
     * search all read into it, so only one exchange may be in flight at a time. That is why the
     * handlers an Ov method may run on the caller's thread (InitCommPort, SyncCamera, ResetDevice)
     * are synchronized: there they wait until the worker is in wait().
     */
    byte [] gCmdBuffer=new byte[20];

    /**
     * Receives every status, preview-frame and still-image callback, on the worker thread or on
     * the caller's thread depending on which path ran the handler.
     */
    private OmniCamStkIntf mainApp;
    private boolean debug = false;
    /**
     * Selects ReadSerialData_block and flushSerial_chunk. It is assigned nowhere else, so those
     * two are the paths used.
     */
    private boolean bT720 = true; // blocking reads and chunk flush
    /**
     * When false, PowerDownCam only closes the port and sends nothing to the camera.
     */
    private boolean bUsePowerDown = true;
    /**
     * When false, setImageQuality sends nothing.
     */
    private boolean bUseImageQuality = true;
    /**
     * Frame counters are incremented only when debug is set, and VideoStart resets both to zero.
     */
    public int goodFrame = 0;
    public int badFrame = 0;

    private static final int MAX_BUFFER_COUNT    = 2;
    private static final int MAX_PREVIEW_SIZE    = 8000;



    protected Thread myThread = null;

    /**
     * Port and baud stay null here, so they must be supplied through OvInitComPort before any
     * handler can open the port.
     */
    public OmniCamStk( OmniCamStkIntf mainApp ) {
        this.mainApp = mainApp;
        gOmniCamStkStayAlive = true;
     }

    public OmniCamStk( OmniCamStkIntf mainApp, String commport, String baudrate ) {
        this(mainApp);
        this.gCommPort = commport;
        this.gCommBaud = baudrate;
    }


    /*
     * This runs in its own thread
     */

    public synchronized void run() {
        // run() is synchronized, so the worker holds the monitor for the whole loop and releases
        // it only inside wait(). Synchronized methods called from other threads therefore block
        // until the worker is idle.
        while (true) {
            try{
                gOmniCamStkStayAlive = false;
                // Skipping the wait when EXIT is already stored lets a shutdown requested before
                // the worker reached this point take effect at once. An interrupt is swallowed,
                // and the switch then runs whatever currentCommand holds.
                if(currentCommand != EXIT) wait();
            }catch(InterruptedException  ie){};

            gOmniCamStkStayAlive = true;
            switch (currentCommand) {
                case INITCOMMPORT:
                    InitCommPort();
                    break;
                case OPENSERIAL:
                    break;
                case CLOSESERIAL:
                    closeSerial();
                    break;
                case SYNCCAMERA:
                    SyncCamera();
                    break;
                case VIDEOSTART:
                    VideoStart();
                    // OvGetStillImage, called during a preview, stores GETSTILLIMAGE and stops the
                    // preview, so the still is taken here in the same wake-up.
                    if(currentCommand == GETSTILLIMAGE)
                        GetStillImage();
                    // OvShutDown stores EXIT and stops the preview loop, so the shutdown is
                    // handled here rather than after another wait.
                    if(currentCommand == EXIT) {
                        ShutDown();
                        return;
                    }
                    break;
                case GETSTILLIMAGE:
                    GetStillImage();
                    break;

                case VIDEOSTOP:
                    break;

                case RESETDEVICE:
                    ResetDevice();
                    break;

                case SERIALDATA:
                    break;

                case GETCAMFIRMWARE:
                    GetCamFirmware();
                    break;

                case GETCAMLIGHTFREQ:
                    GetCamLightFreq();
                    break;

                case EXIT:
                    ShutDown();
                    gOmniCamStkStayAlive = false;
                    return;
                case POWERDOWNCAM:
                    PowerDownCam();
                    break;
                default:
                    break;
            }
            // Every command that reaches this point ends with the camera powered down and the port
            // closed, so the next request reopens the port and syncs again.
            PowerDownCam();
            // Only ShutDown clears the flag during a command, and its paths return before this
            // point, so the loop normally goes back to wait().
            if(!gOmniCamStkStayAlive) break;
        }

        Camera.showError("OmniCam Thread Died");
    }



    /**
     * Runs on the worker for EXIT. PowerDownCam closes an open port first, so the closeSerial that
     * follows then finds no connector and just clears the streams and sets gReadStop. The EXIT
     * status is reported with ST_VALID.
     */
    public void ShutDown() {
        PowerDownCam();
        gOmniCamStkStayAlive = false;
        bPreviewStop = true;
        closeSerial();
        lsConnector = null;
        mainApp.OvCameraStatus(EXIT, "shutdown: complete", ST_VALID );
    }


    /**
     * When busy, stopping the preview ends a preview loop; run() sees EXIT once the running command
     * ends, and shuts down instead of waiting again.
     */
    public void OvShutDown() {
        // The request must be stored before waking or stopping, because the worker reads
        // currentCommand as soon as wait() returns or the preview loop ends.
        currentCommand = EXIT;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            OvVideoStop();
        }
    }



    /*
     * Initiailze the comm port
     *
     */

    public void  OvInitComPort(String port, String baud) {
        // Port and baud are stored before the worker is woken, because InitCommPort reads the
        // fields and takes no arguments.
        this.gCommPort = port;
        this.gCommBaud = baud;
        currentCommand = INITCOMMPORT;

        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            // Busy branch: the connector is tested first, then the synchronized InitCommPort
            // blocks until the worker releases the monitor in wait(). By that time the worker's
            // post-command PowerDownCam has already run, and the port is opened on the caller's
            // thread.
            if(lsConnector == null)
                InitCommPort();
        }

    }
    /*
     * get Camera Firmware Version
     */
    public synchronized void OvGetCamFirmware() {
        // Being synchronized, the caller blocks while the worker runs a command. Once a running
        // worker is inside wait(), the flag is false, so the notify reaches it.
        currentCommand = GETCAMFIRMWARE;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        }

    }

    /*
     * Sync Camera
     */
    public void OvSyncCamera()
    {
        currentCommand = SYNCCAMERA;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            // Busy branch: the synchronized SyncCamera runs on the caller's thread once the worker
            // waits. It returns false without a connector, and its result is discarded here.
            SyncCamera();
        }
    }
    /*
     * Start Preview
     */
    public void OvVideoStart() {

        // Both stop flags are cleared before waking so the frame loop runs. When busy nothing is
        // woken; clearing bPreviewStop keeps a running preview going, and the new parameters are
        // used only if that loop re-initialises the camera.
        gDataParam = Camera.previewParams;
        currentCommand = VIDEOSTART;
        bPreviewStop = false;
        gReadStop = false;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            return;
        }
    }

    public void OvVideoStop() {
        // Only flags are set and the caller does not wait. The worker notices at its next loop
        // test, or when a blocking read returns, since a read already in progress is not cut
        // short.
        bPreviewStop = true;
        gReadStop = true;
    }
    public void OvResetDevice() {
        currentCommand = RESETDEVICE;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            // Busy branch: the preview is stopped, then the synchronized ResetDevice blocks until
            // the worker releases the monitor and resets on the caller's thread.
            bPreviewStop = true;
            ResetDevice();
        }
    }

    public void OvCloseSerial() {
        if(!gOmniCamStkStayAlive ) {
            // When idle, the port is closed on the caller's thread. When busy, only reads are
            // stopped, and the worker's PowerDownCam closes the port after the command.
            closeSerial();
        } else {
            bPreviewStop = true;
            gReadStop = true;
        }
    }

    public void OvGetStillImage() {
        gDataParam = Camera.stillParams;
        currentCommand = GETSTILLIMAGE;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            // When busy, stopping the preview lets run() continue from VideoStart straight into
            // GetStillImage.
            bPreviewStop = true;
        }
    }
    public void OvPowerDownCam() {
        currentCommand = POWERDOWNCAM;
        // Acts only when busy: stopping the preview ends the running command, and run() powers the
        // camera down as it does after every command. When idle, nothing is sent.
        if( gOmniCamStkStayAlive ) {
            bPreviewStop = true;
            OvVideoStop();
        }
    }

    public void OvGetCamLightFreq() {
        currentCommand = GETCAMLIGHTFREQ;
        if(!gOmniCamStkStayAlive ) {
            WakeUpThread();
        } else {
            // When busy this only stops the preview; the worker is not woken for the
            // light-frequency request.
            OvVideoStop();
        }
    }

    private synchronized void WakeUpThread() {
        // notify() requires the monitor, hence the synchronized method; a caller blocks here while
        // the worker runs a command.
        notify();
    }


    /*
     * command handlers
     */
    private void GetCamFirmware() {
        // Reads register 0xf0; byte 5 keeps whatever an earlier register read left. The reply must
        // be a 10-byte data frame, and bytes 8 and 9 become the string through Integer.toString of
        // signed bytes: 0x01 and 0x05 give "1.5", while bytes of 0x80 or more print negative. A
        // failed send or reply reports null with code 0.
        int result;
        int byteCount = 10;
        String strParam = null;

        // Opens the port on demand and returns without any callback if that fails.
        if( lsConnector == null && !InitCommPort() )
            return;
        CmdGetReg[4] = (byte)0xf0;
        if(SendCamCommand(CmdGetReg)) {
            result = ReadSerialData(gCmdBuffer, byteCount, 0, MAX_RETRIES);
            if(result <= 0 || gCmdBuffer[0] != (byte)0xFF || gCmdBuffer[1] != (byte)0xFF || gCmdBuffer[2] != (byte)0xFF || gCmdBuffer[3] != CmdData[3]) {
                result = 0;
            }
            else {
                byte bHV = gCmdBuffer[8];
				byte bLV = gCmdBuffer[9];
                String strHV = Integer.toString(bHV);
				String strLV = Integer.toString(bLV);

                strParam =  new String(strHV+"."+strLV);
            }
        }
        mainApp.OvCameraStatus(GETCAMFIRMWARE, strParam, 0);
    }

    /**
     * Sends SYNC and needs its acknowledgement, then reads a further 8-byte frame whose contents
     * are not checked, and answers it with CmdAck. It returns false with no connector, on a failed
     * or unacknowledged send, or when that read returns -1. Being synchronized, callers on other
     * threads wait for the worker.
     */
    private synchronized boolean SyncCamera() {
        int result = 0;
        int byteCount = 8;
        if( lsConnector == null )
            return false;

        if (SendCamCommand(CmdSYNC)) {
            result = ReadSerialData(gCmdBuffer, byteCount, 0, MAX_RETRIES);
            if (result == -1) {
                if(debug) mainApp.OvCameraStatus(GENERIC,"no cam sync",11);
                return false;
            }
            SendCommand(CmdAck);
            result = 0;
        } else {
            result = 0;
            return false;
        }
        return true;
    }

    /**
     * Writes registers 0x2a and 0x2b with byte 5 kept at 0x1; any freq other than FREQ50 is
     * treated as FREQ60. Only the second write's acknowledgement is returned.
     */
    private boolean setFreqLight(int freq) {
        boolean result;
        CmdSetReg[4] = 0x2a;
        CmdSetReg[5] = 0x1;
        if(freq == Camera.FREQ50)
            CmdSetReg[6] = (byte)0xa4;
        else//60
            CmdSetReg[6] = (byte)0x84;
        result = SendCamCommand(CmdSetReg);

        CmdSetReg[4] = 0x2b;
        if(freq == Camera.FREQ50)
            CmdSetReg[6] = 0xa;
        else//60
            CmdSetReg[6] = 0x50;

        result = SendCamCommand(CmdSetReg);
        return result;
    }

    /**
     * Reads register 0x2a, the one setFreqLight writes first, and maps byte 8 of the data reply:
     * 0xa4 gives FREQ50, 0x84 gives FREQ60 and any other value gives 0. If the send or the reply
     * fails, freq keeps its FREQ60 default, which is reported as the status code.
     */
    private void GetCamLightFreq() {
        int result;
        int byteCount = 10;
        int freq=Camera.FREQ60;

        // Unlike the other handlers this tests inputChannel rather than lsConnector before opening
        // the port.
        if( inputChannel == null && !InitCommPort() )
            return ;
        CmdGetReg[4] = 0x2a; //single byte read
        CmdGetReg[5] = 0x1;
        if(SendCamCommand(CmdGetReg)) {
            result = ReadSerialData(gCmdBuffer, byteCount, 0, MAX_RETRIES);
            if (result <= 0|| gCmdBuffer[0] != (byte)0xFF || gCmdBuffer[1] != (byte)0xFF || gCmdBuffer[2] != (byte)0xFF || gCmdBuffer[3] != CmdData[3]) {
                result = 0;
            }
            else {
                byte b = gCmdBuffer[8];
                if(b == (byte)0xa4)  freq = Camera.FREQ50;
                else if (b == (byte)0x84)  freq = Camera.FREQ60;
                else freq = 0;
            }
        }
        mainApp.OvCameraStatus(GETCAMLIGHTFREQ, null, freq);
    }

    /**
     * Writes register 0x11: 0x1 when light is LUX25, otherwise 0x3.
     */
    private boolean setLowLight(int light)
    {
        boolean result;

        CmdSetReg[4] = 0x11;
        CmdSetReg[5] = 0x1;
        if(light == Camera.LUX25){
            CmdSetReg[6] = 0x1;
        }else{
            CmdSetReg[6] = 0x3;
        }
        result = SendCamCommand(CmdSetReg);
        return  result;
    }
    /**
     * gReadStop is set first, so blocking reads on the worker return once their current read
     * completes. If any close throws, false is returned and the three fields keep their values.
     * With no connector, the method only clears the fields.
     */
    private boolean closeSerial(){
        gReadStop = true;
        try{
            if(lsConnector != null) {
                inputChannel.close();
                outputChannel.close();
                lsConnector.close();
            }
        }catch(IOException ioe){
            return false;
        }

        inputChannel = null;
        outputChannel = null;
        lsConnector = null;
        return true;
    }


    /**
     * An existing connector is closed and reused; on failure all three fields are cleared and
     * ST_PORT_CLOSED is reported. A null port or baud fails without touching the fields.
     */
    private boolean openSerial(String gCommPort, String gCommBaud ) {

        if(lsConnector == null){
            lsConnector = new LsmsConnector();
        }
        else{
            try{
                lsConnector.close();
            }catch(Exception e)
            {
                return false;
            }
        }
        try{
                // By this point an existing connector has already been closed by the step above.
                if( gCommPort == null || gCommBaud == null ) {
                    return false;
                }
                lsConnector.open(gCommPort, gCommBaud);
                inputChannel = lsConnector.openInputStream();
                outputChannel = lsConnector.openOutputStream();
                // Reads are re-enabled only after both streams have been opened.
                gReadStop = false;
        }
        catch(Exception e){
                lsConnector = null;
                inputChannel = null;
                outputChannel = null;
                mainApp.OvCameraStatus(OPENSERIAL,"Open comm failed:"+e.getMessage(), ST_PORT_CLOSED);
                return false;
        }
        return true;
    }




    /**
     * Opens the port if needed, sets NORMAL quality, light frequency and low-light mode (their
     * acknowledgements are ignored), then requires a reset and an initialisation with gDataParam
     * to succeed before streaming preview frames.
     */
    private void VideoStart() {

        final int TMP_DELAY = 50;
        goodFrame = 0;
        badFrame = 0;
        if( inputChannel == null && ! InitCommPort() ) {
            return; //Do Nothing
        }
        setImageQuality(IMG_NORMAL);
        setFreqLight(Camera.freq);
        setLowLight(Camera.light);
        if(SendResetWhenError() != true )
            return ;

        if( InitialCamera(gDataParam) != true) {
            mainApp.OvCameraStatus(VIDEOSTART,"Failed to Init Camera",ST_INVALID);
            return ;
        }

        // Called under run()'s monitor, so wait() pauses for up to 50 ms while releasing the
        // monitor. A synchronized Ov method can run in that window, and a notify ends the pause
        // early.
        try{ wait(TMP_DELAY); } catch( Exception e ) { };
        ReadImagedata(gDataParam, false);
    }

    public void setImageQuality(byte bLevel) {
        // The acknowledgement is ignored. The frame and gCmdBuffer are shared, so calling this
        // while another exchange is in flight mixes replies.
        if (bUseImageQuality) {
            CmdImgQuality[4] = bLevel;
            SendCamCommand(CmdImgQuality);
        }
    }


    /**
     * Synchronized so a caller-thread invocation waits until the worker is idle. The reset's
     * outcome is not reported.
     */
    private synchronized void ResetDevice()
    {
        if( lsConnector == null && !InitCommPort() )
            return;
        if(!SendResetWhenError()){
        }
    }

    /**
     * Uses Camera.stillParams directly rather than gDataParam, and reports failures through
     * Camera.showError instead of the mainApp callbacks.
     */
    private void GetStillImage() {
        if( lsConnector == null ) {
            if( !InitCommPort() ) {
                if(debug) Camera.showError("GetStillImage: serial port open failed");
                return;
            }
        }

        // A preceding stop or close leaves gReadStop set, which would make every blocking read
        // return -1 at once.
        gReadStop = false;
        setImageQuality(Camera.imageQuality);

        if(InitialCamera(Camera.stillParams) != true) {
            Camera.showError("Failed to Init Camera");
            return ;
        }
        if(SendCamCommand(CmdSnapShot) != true) {
            Camera.showError("SnapShot Command Failed");
            return ;
        }
        // With bStillImage true, ReadImagedata ignores the buffer's first byte; the frame lands in
        // Camera.buffer either way.
        ReadImagedata(Camera.buffer, true);
    }

    // Reads the expected image size from the data header
    //
    private int GetExpectedImageSize() {
        // Returns -1 on a read failure, 0 when no header is found and otherwise the image length.
        return(GetExpectedImageSize_array());
    }

    /**
     * Reads 8 bytes, then slides on one byte at a time, until a data header appears, so no byte
     * after the header is taken from the image. Returns -1 when a read fails, 0 when no header
     * starts within the first MAX_SEARCH_BYTES positions, otherwise the image length.
     */
    private int GetExpectedImageSize_array() {
        int result=0;
        int byteStartCount = 8;
        int byteCount=byteStartCount;
        int readIndex = 0;
        int startIndex = 0;
        int tempSum = 0;
        int tempCount = 0;
        while(true) {
            // The first read asks for 8 bytes at index 0. After each shift the count shrinks to
            // top the buffer back up to exactly 8, and a short read keeps reading at the next
            // offset.
            tempCount=ReadSerialData(gCmdBuffer, byteCount, readIndex, MAX_RETRIES);
            if(tempCount == -1) return -1;
            startIndex=0;
            tempSum+=tempCount;
            if(tempSum<byteStartCount) {
                readIndex+=tempCount;
                continue;
            }
            // With 8 bytes held, only position 0 passes the bound, so each round tests one
            // alignment and then shifts by one.
            for( ; startIndex+byteStartCount<=tempSum; startIndex++ ) {
                if(gCmdBuffer[startIndex]== (byte)0xFF &&
                        gCmdBuffer[startIndex+1]== (byte)0xFF &&
                        gCmdBuffer[startIndex+2]== (byte)0xFF &&
                        gCmdBuffer[startIndex+3]==CmdData[3]) {

                    // Bytes 5 to 7 form a little-endian 24-bit length and byte 4 is ignored. For
                    // example, FF FF FF, the data opcode, xx, 10 27 00 gives 0x002710 = 10000.
                    return ((((gCmdBuffer[startIndex+7]) & 0xff) << 8 |
                            (gCmdBuffer[startIndex+6]) & 0xff)<<8 | (gCmdBuffer[startIndex+5]) & 0xff);
                }
            }
            //discard the bytes search not found so far; result counts them
            result+=startIndex;
            if(result>MAX_SEARCH_BYTES)
                return 0;
            tempSum-=startIndex;
            // The unmatched bytes are shifted out so the kept tail starts at index 0, and the next
            // read appends after it.
            System.arraycopy(gCmdBuffer, startIndex, gCmdBuffer, 0, tempSum);
            readIndex = tempSum;
            byteCount = byteStartCount-tempSum;
        }
    }

    private int GetExpectedImageSize_ch() {
        int result=-1,count=0,iFound=0,tmp;

        try{
            while((result = inputChannel.read()) > 0){
                if(count >= 10)
                    break;
                else {
                    count+=2;
                }
                if(result == 0xFF)
                    iFound=1;
                result=inputChannel.read();
                if(result == CmdData[3] && iFound==1){
                    tmp = ReadSerialData(gCmdBuffer, 4, 0, MAX_RETRIES);
                    if(tmp == 4)
                    {
                        return (((gCmdBuffer[3]) & 0xff) << 8 |
                                (gCmdBuffer[2]) & 0xff)<<8 | (gCmdBuffer[1]) & 0xff;
                    }
                    else if(tmp < 0) return -1;
                }
                else iFound=0;
            }
        } catch(Exception e){
        }
        return -1;
    }

    /**
     * Sends the picture request once, then loops: read a header, read that many bytes, hand them
     * on and ACK so the camera sends the next frame. A still asks for TYPE_JPEG; preview asks for
     * TYPE_JPEG_PREVIEW when the first parameter byte is COLOR_JPG, else TYPE_PREVIEW.
     */
    private void ReadImagedata(byte [] localBuffer, boolean bStillImage) {
        int result = 0;
        boolean bRecovered;

        if(bStillImage){
            CmdGetPic[4] = TYPE_JPEG;
            CmdGetPic[5] = 0x00;
        }
        else{
            if(localBuffer[0] == COLOR_JPG)
                CmdGetPic[4] = TYPE_JPEG_PREVIEW;
            else
                CmdGetPic[4] = TYPE_PREVIEW;
            CmdGetPic[5] = 0x0;
        }
        CmdGetPic[5] = 0x0;
        // A failed picture request is reported as ST_PREVIEW_ERROR for stills as well.
        if(GetPicCmd() != true)
        {
            mainApp.OvCameraStatus( VIDEOSTART, null, ST_PREVIEW_ERROR );
            return ;
        }

        do
        {
            // A negative size is a read failure. During a running preview the loop flushes,
            // resets, re-initialises with gDataParam and resends the request, and continue then
            // goes to the loop test. A failed recovery reports ST_COMM_PORT_FAILED. Stills and
            // stopped previews return quietly, and a size of 0 (no header within the search
            // window) also returns.
            int curSize = GetExpectedImageSize();
            if(curSize  < 0) {
                if(!bPreviewStop && !bStillImage) {
                    flushSerial();
                    bRecovered = SendResetWhenError();
                    if(bRecovered) {
                        bRecovered=InitialCamera(gDataParam);
                        if(bRecovered) bRecovered = GetPicCmd();
                        if(bRecovered) continue;
                    }
                    if (!bRecovered) {
                        // Recovery failed.
                        mainApp.OvCameraStatus(OPENSERIAL, null, ST_COMM_PORT_FAILED);
                        return;
                    }
                }
                else return; //Do Nothing
            } else if(curSize <= 0)
                return;

            // Camera.buffer only grows and is refilled for every frame. Bytes past curSize may be
            // left from an earlier, larger frame, and callbacks receive curSize as the length.
            Camera.bufferLen = curSize;
            if( curSize > Camera.buffer.length )
                Camera.buffer = new byte[curSize];
            result = ReadSerialData(Camera.buffer, curSize, 0, MAX_RETRIES);
            // A stop wins over a complete frame: the method returns with no callback and no ACK.
            if(gReadStop)
                return;
            if(result == curSize){
                if(bPreviewStop && !bStillImage) return;
                else{
                    if(debug) goodFrame++;
                    if ( !bStillImage ) {
                        mainApp.OvVideoStartResp( Camera.buffer, curSize, 0 );
                        if(bPreviewStop) return;
                    }else mainApp.OvGetStillImageResp( Camera.buffer, curSize, 0 );

                    // The ACK follows the callback, so the camera sends the next frame only after
                    // the application has handled this one.
                    SendCommand(CmdAck);
                }
            }
            else{
                if(bPreviewStop || bStillImage){
                    if(bStillImage) Camera.showError("Image Data Incomplete. Please Try Again");
                    return;
                }
                if(debug) badFrame++;

				// A short preview frame is counted as bad but still acknowledged, so the camera
				// moves on to the next frame.
				SendCommand(CmdAck);
            }
        } while(!bPreviewStop);
    }

    private int VerifyJpegSize(byte [] dataCheck){
        int validSize = -1;
        int check = dataCheck.length;
        for(int i = check-1; i > check-6; i--)
        {
            if(dataCheck[i] == (byte)0xD9 && dataCheck[i-1] == (byte)0xFF)
            {
                validSize = i+1;
                break;
            }
        }
        return validSize;
    }

    /**
     * Needs at least three parameter bytes. If the frame is not acknowledged, the input is flushed
     * and the frame sent once more, and the second attempt's result is returned.
     */
    private boolean InitialCamera(byte [] cameraParam) {
        boolean result;

        CmdInitial[4] = 0x00;
        CmdInitial[5] = cameraParam[0];
        CmdInitial[6] = cameraParam[1];
        CmdInitial[7] = cameraParam[2];
        result = SendCamCommand(CmdInitial);
        if(!result) {
            flushSerial();
            result = SendCamCommand(CmdInitial);
            if(!result) {
                if(debug) mainApp.OvCameraStatus(GENERIC,"InitCam: failed", ST_SENDCMD_FAILED);
                else if(debug) mainApp.OvCameraStatus(GENERIC,"InitCam: success", ST_VALID);
            }
        }
        return result;
    }

    /**
     * Sends the frame and reads 8 bytes into gCmdBuffer. It returns true only if byte 3 is the ACK
     * opcode and byte 4 echoes cmd's opcode; the leading 0xFF bytes are not checked.
     */
    private boolean SendCamCommand(byte [] cmd) {
        final int byteCount = 8;
        int tempCount = 0;
        int result = 0;
        result = SendCommand(cmd);
        if( result > 0) {
            tempCount = ReadSerialData(gCmdBuffer, byteCount, 0, MAX_RETRIES);
            if(tempCount == -1)
                return false;
            if(gCmdBuffer[3] == CmdAck[3]  && gCmdBuffer[4] == cmd[3] )
                return true;
        }
        else return false;

        return false;
    }

    /**
     * Each NAK reply leads to a resend. Any other reply, a failed send or a read shorter than 8
     * bytes returns false; an exception from SendCommand is caught and logged.
     */
    private boolean GetPicCmd() {
        final int byteCount = 8;
        int result = 0;
        int tempCount=0;
        int errcount= 0;
        CmdGetPic[6] = 0;
        CmdGetPic[7] = 0;
        while (true) {
            // after 100 NAKs give up asking and carry on
            if(errcount >= 100) {
                return true;
            }
            try{
                result = SendCommand(CmdGetPic);
            }catch(Exception e){
                System.out.println("GetPicCmd:"+e.getMessage());
            }
            if(result <= 0) {
                return false;
            }
            tempCount=ReadSerialData(gCmdBuffer, byteCount, 0, MAX_RETRIES);
            if(tempCount == -1)
                return false;
            else if(tempCount < byteCount)
                return false;
            else if(gCmdBuffer[3] == CmdAck[3]  && gCmdBuffer[4] == CmdGetPic[3]) {
                return true;
            }
            else if(gCmdBuffer[3] == CmdNak[3]) {
                errcount++;
                continue;
            }
            return false;
        }
    }

    /*************************************************************************
     * Send a command
     *
     * @param cmd byte[] comand
     *
     * @return number of bytes sent - success
     * 		  -1  - error
     *************************************************************************/
    private int SendCommand(byte [] cmd) {
        // Returns the frame length on success and -1 on IOException, so callers test for a result
        // above zero. A "PORT CLOSED" message is also reported as ST_COMM_PORT_FAILED.
        int result = 0;
        try{
            // Only IOException is caught here; GetPicCmd is the one caller that wraps this call in
            // a broader catch.
            outputChannel.write(cmd,0,cmd.length);
            result = cmd.length;
        }
        catch(IOException ie){
            if("PORT CLOSED".equals(ie.getMessage())){
                mainApp.OvCameraStatus( OPENSERIAL, null, ST_COMM_PORT_FAILED );
            }
            return -1;
        }
        return result;
    }

    /********************************************************************
     *	Read data from the serial port
     *
     *	@params byte buffer[], int byteCount, int start, int retries
     *
     ********************************************************************/
    private int ReadSerialData(byte [] dataArray, int dataSize, int startArray, int retries) {
        // bT720 is assigned only at its declaration, so the blocking reader is the one used and
        // retries is passed over.
        if( bT720 )
            return(ReadSerialData_block(dataArray, dataSize, startArray) );
        else
            return(ReadSerialData_noblock(dataArray, dataSize, startArray, retries) );
    }


    private int ReadSerialData_noblock(byte [] dataArray, int dataSize, int startArray, int retries) {
        int totalCount = 0;
        int result = 0;
        int sum = 0;
        int waitCount = 0;
        int MAX_RETRY = retries;
        int index = startArray;		/* starting position	*/
        if( dataArray == null )
            return -1;
        try {
            while(inputChannel != null) {
                if((sum = inputChannel.available()) > 0){
                    try {
                        if(sum < (dataSize-totalCount))
                            result = inputChannel.read(dataArray, index+totalCount, sum);
                        else
                            result = inputChannel.read(dataArray, index+totalCount, dataSize-totalCount);

                    } catch (Exception se) {
                        return -1;
                    }
                    waitCount = 0;
                    if (result >= 0) {
                        totalCount += result;
                        if(totalCount >= dataSize)
                            return totalCount;
                    } else {
                        if (totalCount > 0)       /* if we had data read, return it     */
                            return totalCount;
                        return -1;
                    }
                } else {
                    if ((++waitCount) > MAX_RETRY) {
                        if(debug) System.out.println("ReadSerialData_noblock: retries exhausted");
                        if (totalCount > 0) {
                            return totalCount;       /* if we had data read, return it     */
                        } else {
                            return -1;
                        }
                    }
                }
            } /* end while */
        }
        catch (Exception ioe) {
            return -1;
        }
        return -1;
    }

    /**
     * Reads until dataSize bytes are stored from startArray onward: chunks of 4 and 6 for a
     * 10-byte request return 10, while a stream that ends after 4 returns 4. It returns -1 for a
     * null array, for gReadStop already set, on IOException, or when nothing was read. A dataSize
     * of 0 returns 0 before any read.
     */
    private int ReadSerialData_block(byte [] dataArray, int dataSize, int startArray) {
        int totalCount = 0;
        int result = 0;
        int index = startArray;		/* starting position	*/
        if( dataArray == null || gReadStop ) {
            return -1;
        }
        while(true) {
            if(totalCount >= dataSize)
                return totalCount;
            try{
                result = inputChannel.read(dataArray, index+totalCount, dataSize-totalCount);
            }catch(IOException ie) {
                return -1;
            }
            // gReadStop is seen only after a read returns; the bytes of that last chunk are not
            // added to the total.
            if (result < 0|| gReadStop) {
                break;
            }
            else {
                totalCount += result;
            }
        } /*end while*/
        return totalCount > 0? totalCount:-1;
    }



    /*************************************************************************************
     * Power down the camera and close port
     *************************************************************************************/
    private void PowerDownCam() {
        // Acts only with an open connector. The reset and power-off frames are sent without
        // reading replies, then the port is closed.
        if( lsConnector != null ) {
            if( bUsePowerDown ) {
                CmdReset[7] = (byte)0xff;
                SendCommand (CmdReset);
                SendCommand (CmdPowerOff);
            }
            closeSerial();
        }
    }


    /************************************************
     * Wake up the camera prompt
     ********************************************/
    private boolean WakeUpCam() {
        // Sends 50 wake-up bytes, ignoring send results. Callers hold the monitor through
        // InitCommPort, so wait(20) pauses while releasing it, and a notify can end the pause
        // early.
        for(int i=0;i<5;i++)
            SendCommand (CmdWakeUp);

        if(gReadStop) {
            mainApp.OvCameraStatus(GENERIC, "WakeUpCam: readstop", 0);
            return false;
        }
        try{ wait(20); } catch( Exception e ) { };

        return true;
    }

    /**
     * Synchronized, so a caller on another thread waits until the worker is idle. It fails when
     * the port cannot be opened, when reads were stopped during the wake-up, or when the second
     * sync fails. After a failed sync the port is left open.
     */
    private synchronized boolean InitCommPort() {
        boolean result;
        boolean bOk = true;
        gReadStop = false;
        result  = openSerial(gCommPort,gCommBaud);
        if(result == false) {
            if (debug) mainApp.OvCameraStatus(GENERIC, "openSerial failed", 0);
            lsConnector = null;
            return false;
        }
        result = SyncCamera();
        if(result == false) {
            result= WakeUpCam();
            if( gReadStop) {
                if(debug) mainApp.OvCameraStatus(GENERIC,"stop read.",3);
                return false;
            }
            if(result)	{
                result= SyncCamera();
                bOk = result;
                if(result== false) {
                    if(debug) mainApp.OvCameraStatus(GENERIC,"2nd Sync failed",ST_COMM_PORT_FAILED);
                    mainApp.OvCameraStatus(SYNCCAMERA, "Open comm failed:", ST_COMM_PORT_FAILED);
                }

            }
        }
        return bOk? true:false;
    }


    private boolean ChangeBaudRate( String rate )
    {
        final int MAX_CAM_RETRY = 3;
        int count = 0;
        boolean result = false;

        if(rate.compareTo(gDefaultBaud)== 0)
            CmdSetBaud[4] = 0x0f;
        else if(rate.compareTo("57600")== 0)
            CmdSetBaud[4] = 0x1f;
        else if(rate.compareTo("38400")== 0)
            CmdSetBaud[4] = 0x2f;
        for(count = 0; count < MAX_CAM_RETRY; count++)
        {
            SendResetWhenError();
            result = SendCamCommand(CmdSetBaud);
            if(result == true)
                break;
        }
        return result;
    }

    /**
     * Up to three reset attempts, each needing an acknowledgement. After a failed attempt the
     * input is flushed, and the loop stops at the first acknowledged reset or returns false as
     * soon as a flush fails.
     */
    private boolean SendResetWhenError()
    {
        boolean result = false;
        final int MAX_COUNT = 3;

        for(int count = 0; count < MAX_COUNT; count++) {
            result = SendCamCommand(CmdReset);

            if(!result) {
                result = flushSerial();
                if( !result ) {
                    return false;
                }
            }
            else {
                break;
            }
        }

        return result;
    }
    /*************************************************
     * Flush the input buffer
     *
     ************************************************/
    private boolean flushSerial() {
        // With bT720 fixed true, the chunk flush is the one used.
        if(bT720)
            return flushSerial_chunk();
        else
            return flushSerial_char();

    }

    /**
     * A single read of up to 3000 bytes into a throwaway buffer. It blocks until at least one byte
     * arrives or the stream ends, and does not drain beyond that read. Any exception, including a
     * null inputChannel, yields false.
     */
    private boolean flushSerial_chunk() {
        int totalCount = 0;
        int index = 0;
        byte [] buf = null;
        try {
            buf = new byte[3000];
            totalCount = inputChannel.read(buf, index+totalCount, buf.length );
            buf = null;
        } catch (IOException ioe) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean flushSerial_noblock() {
        int sum = 0;
        int total = 0;
        int result = 0;
        int index = 0;		/* starting position	*/
        if( inputChannel == null ) {
            return false;
        }
        try {
            if((sum = inputChannel.available()) > 0){
                byte [] buf = new byte[sum];
                do {
                    result = inputChannel.read(buf,index,sum-total);
                    if (result >= 0) {
                        total += result;
                        if( total >= sum ) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } while(true);
            } else {
                return true;
            }
        }
        catch (Exception ioe) {
            return false;
        }
    }
    private boolean flushSerial_char() {
        int count = 0;
        if( inputChannel == null ) {
            return false;
        }
        try{
            while(inputChannel.available() > 0)
            {
                inputChannel.read();
                count++;
            }

        }catch (Exception ioe) {
            return false;
        }
        if( count > 0 )
            mainApp.OvCameraStatus( GENERIC, "Flush", count );
        return true;
    }

    /**
     * Reports the busy flag, which is true before the worker first reaches wait().
     */
    public boolean OmniActiveStatus(){
        return gOmniCamStkStayAlive;
    }
}
