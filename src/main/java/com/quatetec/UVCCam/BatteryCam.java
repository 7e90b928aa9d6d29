/*
 * Drives one USB camera that has a UVC video-streaming interface and a mass-storage interface, and
 * hands out a single instance through getInstance. A caller finds the device with
 * getConnectDevice, asks for permission, then calls openDevice to claim both interfaces; this
 * records one bulk IN endpoint for media and a bulk OUT/IN pair for commands. startRead then runs
 * a fixed sequence of control transfers and starts a reader thread, which syncs the clock and
 * loops over 16384-byte bulk reads. combineData parses each block: video subframes go to a
 * per-channel Channel for reassembly, and finished frames, audio and event flags reach
 * Framecallback on the reader thread. Outbound audio goes out on the mass-storage endpoints as a
 * command wrapper, a payload block and a status read, while all control transfers share one static
 * lock.
 */
package com.quatetec.UVCCam;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BatteryCam {

    /**
     * Vendor and product IDs that getConnectDevice matches to pick the camera out of the attached
     * devices.
     */
    public static final int VID = 0x0C45;
    public static final int PID = 0x8200;
    /**
     * Size of each bulk read into mBlock; combineData reads header fields at fixed offsets below
     * 32 and the payload after them, all from one such block.
     */
    private static final int BLOCK_SIZE = 16384;
    /**
     * Length of a command wrapper: 4-byte signature, tag and data length, one byte each for
     * direction, LUN and CDB length, then a 16-byte CDB (4+4+4+1+1+1+16 = 31).
     */
    private static final int CBW_SIZE = 31;
    private static final String PATH = Environment.getExternalStorageDirectory() + "/frame";
    /**
     * Static, so control transfers from the caller's thread (uvcInit, setAPICmd) and from the
     * reader thread (sendSyncTime) never overlap, even across instances.
     */
    private static final Lock controlTransferLock = new ReentrantLock();
    static int counter = 0;
    Thread mBulkReadThread;
    Framecallback mFramecallback;
    private final int CBW_SIGNATURE = 0x43425355; //"USBC" in ASCII
    int REQUEST_TYPE_SET = 0x21;
    int REQUEST_TYPE_GET = 0xA1;
    int EXTENSION_UINT_ID = 0x03;
    int E_SET_CUR = 0x01;
    int E_GET_CUR = 0x81;
    int E_GET_MIN = 0x82;
    int E_GET_MAX = 0x83;
    int E_GET_RES = 0x84;
    int E_GET_LEN = 0x85;
    int E_GET_INFO = 0x86;
    int E_GET_DEF = 0x87;
    int E_XU_SYS_REG_CTRL = 0x0001;
    int E_XU_SYS_I2C_CTRL = 0x0002;
    int E_XU_SYS_SF_CTRL = 0x0003;
    int E_XU_SYS_MPT_CTRL = 0x0009;
    int E_XU_SYS_MN_ISP_TUNING_CTRL = 0x000A;
    int E_XU_SYS_DEV_INFO_CTRL = 0x000B;
    int E_XU_SYS_USBD_CLASS_CTRL = 0x000C;
    int E_XU_SYS_NVR_CTRL = 0x000D;
    int E_XU_SYS_AE_CTRL = 0x0011;
    int E_XU_SYS_AWB_CTRL = 0x0012;
    int CUR_TRANS_AUDIO_BUF_SIZE = 0xF00;
    int CUR_TRANS_FW_CODE_BUF_SIZE = 0x8000;
    int E_TRANS_HEADER_LEN = 16;
    int MAX_TRANS_BUF_SIZE = 0x1000; //4096
    int E_SCSI_CDB_DATA_LEN = 16;
    byte E_SCSI_CMD_WRITE_10 = 0x2A;
    int E_USB_MAX_BLOCK_SIZE = 512;
    byte LIBUSB_ENDPOINT_OUT = 0x00;
    /**
     * Set by startRead and stopRead, cleared by the reader on a failed read and polled by its
     * loop; volatile so a change made on one thread is seen on the other.
     */
    volatile boolean mIsPreview = false;
    /**
     * Tag for the next command wrapper; it is incremented before each use, so the first wrapper
     * carries 1.
     */
    int mTag = 0;
    private Channel mChannel0;
    private Channel mChannel1;
    private Channel mChannel2;
    private Channel mChannel3;
    private Channel mChannel6;
    private Channel mChannel7;
    private Channel mChannel8;
    private Channel mChannel9;
    private UsbDeviceConnection mConnection;
    private UsbInterface uvcInterface;
    private String DEVICE_DEFAULT_TIME = "";
    private String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent mPermissionIntent = null;
    private Context mContext;

    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outMSCEndpoint = null;
    private UsbEndpoint inMSCEndpoint = null;
    /**
     * Single receive buffer reused for every bulk read; combineData parses it in place, and
     * everything handed to callbacks is copied out first.
     */
    private byte[] mBlock = new byte[BLOCK_SIZE];
    private UsbManager mUsbManager;
    private static volatile BatteryCam instance;

    /**
     * Private, so instances come only from getInstance; the pending intent broadcasts the
     * permission action when the user answers requestPermission.
     */
    private BatteryCam(Context context) {
        this.mContext = context;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        initChannel();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context passed on
     * later calls is ignored.
     */
    public static BatteryCam getInstance(Context context) {
        if (instance == null) {
            synchronized (BatteryCam.class) {
                if (instance == null) {
                    instance = new BatteryCam(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the first 8 bytes as a little-endian long; an array shorter than 8 throws
     * BufferUnderflowException. Bytes 01 00 00 00 00 00 00 00 give 1.
     */
    private static long convertToLong(byte[] array) {
        ByteBuffer buf = ByteBuffer.wrap(array);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getLong();
    }

    public static int byteArrayToLeInt(byte[] b) {
        final ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt();
    }

    /**
     * Reversing the bytes and then writing in ByteBuffer's default big-endian order yields
     * little-endian bytes, so 1 becomes 01 00 00 00 00 00 00 00, the inverse of convertToLong.
     */
    private static byte[] longToBytes(long input) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(0, Long.reverseBytes(input));
        return buffer.array();
    }

    /**
     * Parses in the default time zone; a string that does not match the pattern is logged and
     * gives 0.
     */
    private static long dateToMillisecond(String input) {
        long output = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        try {
            Date date = formatter.parse(input);
            output = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public boolean isPreview() {
        return mIsPreview;
    }

    private void initChannel() {
        mChannel0 = new Channel(0);
        mChannel6 = new Channel(6);

        mChannel1 = new Channel(1);
        mChannel7 = new Channel(7);

        mChannel2 = new Channel(2);
        mChannel8 = new Channel(8);

        mChannel3 = new Channel(3);
        mChannel9 = new Channel(9);
    }

    public void setFrameCallback(Framecallback callback) {
        mFramecallback = callback;
    }

    /**
     * Sends a 64-byte command, as built by getCombineCmd, as SET_CUR on the extension unit's NVR
     * selector (high byte of value), with the unit ID in the high byte of index; returns the bytes
     * sent or -1.
     */
    public int setAPICmd(byte[] cmd) {
        return uvc_control_cmd(REQUEST_TYPE_SET, E_SET_CUR, E_XU_SYS_NVR_CTRL << 8, EXTENSION_UINT_ID << 8, 64, cmd);
    }

    /**
     * Packs a 64-byte command: API id little-endian in bytes 0-1, length little-endian in bytes
     * 2-3, payload from byte 4. For apiId 0x10 and length 8 the header is 10 00 08 00. A length
     * above 60, or above data.length, makes arraycopy throw.
     */
    public byte[] getCombineCmd(int apiId, byte[] data, int length) {
        byte[] combine = new byte[64];
        combine[1] = (byte) (apiId >> 8);
        combine[0] = (byte) (apiId & 0xFF);

        combine[3] = (byte) (length >> 8);
        combine[2] = (byte) (length & 0xFF);
        System.arraycopy(data, 0, combine, 4, length);
        return combine;
    }

    /**
     * Write then read: the command goes out with request 1 (the same value as SET_CUR), and only
     * if that succeeds is the reply read back into the same array, overwriting cmd. Returns the
     * GET's byte count or -1.
     */
    public int getAPICmd(byte[] cmd) {
        int result = uvc_control_cmd(REQUEST_TYPE_SET, 1, E_XU_SYS_NVR_CTRL << 8, EXTENSION_UINT_ID << 8, 64, cmd);
        if (result > 0) {
            result = uvc_control_cmd(REQUEST_TYPE_GET, E_GET_CUR, E_XU_SYS_NVR_CTRL << 8, EXTENSION_UINT_ID << 8, 64, cmd);
            return result;
        }
        return -1;
    }

    /**
     * Runs before the reader thread starts. One 26-byte buffer is reused for every request, so
     * each GET overwrites it and each SET sends back whatever the preceding GET left there; the
     * order of the calls decides which values are sent.
     */
    private void uvcInit() {
        byte[] buf = {

                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0
        };

        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_CUR, 0x0100, 0x0001, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MAX, 0x0100, 0x0001, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MIN, 0x0100, 0x000A, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_SET, E_SET_CUR, 0x0100, 0x0001, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_CUR, 0x0100, 0x000A, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MAX, 0x0100, 0x0001, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MIN, 0x0100, 0x000A, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_CUR, 0x0100, 0x000A, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MAX, 0x0100, 0x0001, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MIN, 0x0100, 0x000A, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_SET, E_SET_CUR, 0x0100, 0x0001, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_CUR, 0x0100, 0x000A, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MAX, 0x0100, 0x0001, buf.length, buf);
        uvc_control_cmd(REQUEST_TYPE_GET, E_GET_MIN, 0x0100, 0x000A, buf.length, buf);

        uvc_control_cmd(REQUEST_TYPE_SET, E_SET_CUR, 0x0200, 0x0001, buf.length, buf);

        // The last request has no data stage: its length is 0 and its buffer is null.
        uvc_control_cmd(0x01, E_XU_SYS_DEV_INFO_CTRL, 0x0000, 0x0001, 0x0000, null);
    }

    /**
     * Every control transfer goes through here with a 100 ms timeout. Any exception, including one
     * from a null connection before openDevice, is printed and gives -1, and the finally block
     * releases the lock in every case.
     */
    private int uvc_control_cmd(int requestType, int request, int value, int index, int length, byte[] data) {
        int result = -1;
        controlTransferLock.lock();
        try {
            result = mConnection.controlTransfer(
                    requestType, request, value, index, data, length, 100);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            controlTransferLock.unlock();
        }
        return result;
    }


    public boolean hasPermission(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        if (mPermissionIntent != null && device != null) {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * Dispatches one received block by the low three bits of byte 13. Header bytes read here: 12
     * is the channel, 14-21 a little-endian timestamp, 24-25 a little-endian payload length and 27
     * the event flags; the payload starts at byte 32.
     */
    private void combineData(byte[] buffer) {
        int channelID = buffer[12] & 0x000000FF;
        int aux_info = buffer[13] & 0x07;
        if (aux_info == AUX_INFO.I_FRAME || aux_info == AUX_INFO.P_FRAME) {
            Channel channel = null;
            // Only channels 0-3 and 6-9 have a Channel; blocks for any other channel number are
            // dropped.
            switch (channelID) {
                case 0:
                    channel = mChannel0;
                    break;
                case 6:
                    channel = mChannel6;
                    break;
                case 1:
                    channel = mChannel1;
                    break;
                case 7:
                    channel = mChannel7;
                    break;
                case 2:
                    channel = mChannel2;
                    break;
                case 8:
                    channel = mChannel8;
                    break;
                case 3:
                    channel = mChannel3;
                    break;
                case 9:
                    channel = mChannel9;
                    break;
            }
            if (channel != null) {
                // Returns null until the last subframe of a frame arrives, so onVideo fires once
                // per completed frame, with a copy that outlives mBlock.
                byte[] combineFrame = channel.combineFrame(buffer);
                if (combineFrame != null) {
                    if (mFramecallback != null) {
                        byte[] timestamp = new byte[8];
                        System.arraycopy(buffer, 14, timestamp, 0, timestamp.length);
                        long ts = convertToLong(timestamp);
                        mFramecallback.onVideo(channelID, combineFrame, ts);
                    }
                }
            }
        } else if (aux_info == AUX_INFO.AUDIO_FRAME) {
            // Parse data len - 24,25
            if (mFramecallback != null) {
                // The length is little-endian: byte 24 = 0x40 and byte 25 = 0x01 give 0x0140 = 320
                // bytes. A length that runs past the end of the block makes arraycopy throw; the
                // catch below swallows it, so that block's audio is lost.
                int dataLen = ((buffer[25] & 0x000000FF) << 8 | (buffer[24] & 0x000000FF));
                try {
                    byte[] audioData = new byte[dataLen];
                    System.arraycopy(buffer, 32, audioData, 0, audioData.length);
                    byte[] timestamp = new byte[8];
                    System.arraycopy(buffer, 14, timestamp, 0, timestamp.length);
                    long ts = convertToLong(timestamp);
                    mFramecallback.onAudio(channelID, audioData, ts);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (aux_info == AUX_INFO.EVENT_DATA) {
            // The flags are bits 0-3 of byte 27; a value of 0x05 gives motion 1, audio 0, rec 1
            // and silent video 0.
            int motion_flag = buffer[27] & 0x01;
            int audio_flag = (buffer[27] >> 1) & 0x01;
            int rec_flag = (buffer[27] >> 2) & 0x01;
            int silent_video_flag = (buffer[27] >> 3) & 0x01;

            if (mFramecallback != null) {
                mFramecallback.onEvent(channelID, motion_flag, audio_flag, rec_flag, silent_video_flag);
            }
        }
    }

    /**
     * Builds the 31-byte wrapper in field order, writing multi-byte fields little-endian by
     * swapping them before ByteBuffer's big-endian putInt. A 16-byte CDB fills the buffer exactly,
     * and a longer one overflows it.
     */
    private byte[] getCWBuffer(int length, byte endpoint_IN_OUT, byte LUN, byte cdb_len, byte[] CDB) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(CBW_SIZE);
        byteBuffer.putInt(swapEndianess(CBW_SIGNATURE)); // CBW_signature
        mTag++;
        byteBuffer.putInt(swapEndianess(mTag)); // CBW_tag
        byteBuffer.putInt(swapEndianess(length)); // CBW_data_len
        byteBuffer.put(endpoint_IN_OUT); // CSW_endpoint_IN_OUT
        byteBuffer.put(LUN); // LUN
        byteBuffer.put((byte) 10);
        byteBuffer.put(CDB);

        return byteBuffer.array();
    }

    /**
     * Reverses the four bytes of an int: 0x43425355 becomes 0x55534243.
     */
    private int swapEndianess(int param) {
        return ((param & 0x000000ff) << 24) + ((param & 0x0000ff00) << 8) + ((param & 0x00ff0000) >> 8) + ((param >> 24) & 0xff & 0x000000ff);
    }

    private int generateTag() {
        return (new Random().nextInt());
    }

    /**
     * Sends audio to the device through the mass-storage endpoints; returns the byte count of the
     * status read, or -1.
     */
    public int sendAudioData(int channelId, byte[] data) {
        return sendData(channelId, data, AUX_INFO.AUDIO_FRAME);
    }

    /**
     * One call makes three bulk transfers in a fixed order, each with a 1 s timeout: the command
     * wrapper out, the full 4096-byte buffer out, then a 13-byte status in. A payload larger than
     * 4096-16 = 4080 bytes makes the copy below throw after the wrapper has been sent.
     */
    private int sendData(int channelId, byte[] data, int aux_info) {
        byte[] transBuf = new byte[MAX_TRANS_BUF_SIZE];
        int count;
        // Trans_buf header = 16 bytes
        transBuf[0] = (byte) aux_info;
        // Bytes 0-3 as written here: the message type from AUX_INFO, the channel, a fixed 1, and
        // 0.
        transBuf[1] = (byte) channelId;
        transBuf[2] = (byte) 0x01;
        transBuf[3] = (byte) 0;

        int dataLen = data.length;
        // Data_len = 2 bytes
        transBuf[4] = (byte) (dataLen & 0xFF);
        transBuf[5] = (byte) (dataLen >> 8);

        // Reserved
        transBuf[6] = (byte) 0;
        transBuf[7] = (byte) 0;

        // The block count rounds up to whole 512-byte blocks: 1000 bytes leaves a remainder and
        // gives 2, and 1024 gives exactly 2.
        byte[] cdb = new byte[E_SCSI_CDB_DATA_LEN];

        // get count
        if ((dataLen % E_USB_MAX_BLOCK_SIZE) == 0) {
            count = (dataLen / E_USB_MAX_BLOCK_SIZE);
        } else {
            count = (dataLen / E_USB_MAX_BLOCK_SIZE) + 1;
        }

        // WRITE(10) opcode; bytes 7-8 carry the block count big-endian, as that command layout
        // expects.
        cdb[0] = E_SCSI_CMD_WRITE_10;
        cdb[7] = (byte) ((count >> 8) & 0xFF);
        cdb[8] = (byte) (count & 0xFF);

        byte[] cwBuffer = getCWBuffer(E_SCSI_CDB_DATA_LEN, LIBUSB_ENDPOINT_OUT, (byte) 0x00, (byte) cdb.length, cdb);
        int result = mConnection.bulkTransfer(outMSCEndpoint, cwBuffer, CBW_SIZE, 1000);

        System.arraycopy(data, 0, transBuf, E_TRANS_HEADER_LEN, data.length);
        // The whole buffer is sent whatever the payload size; bytes after the header and payload
        // stay zero.
        result = mConnection.bulkTransfer(outMSCEndpoint, transBuf, MAX_TRANS_BUF_SIZE, 1000);

        byte[] cswBuffer = new byte[13];
        result = mConnection.bulkTransfer(inMSCEndpoint, cswBuffer, 13, 1000);
        byte[] temp = new byte[4];
        System.arraycopy(cswBuffer, 4, temp, 0, temp.length);

        // Returns the status read's result: 13 on a full read, -1 on failure.
        return result;
    }


    /**
     * Each read blocks with no timeout (0) until the device sends a block, so stopRead takes
     * effect only after the current read returns. Returns 0 in every case.
     */
    private int readFrame() {
        do {
            // A reader that stopRead left blocked here goes on after startRead starts the next
            // one, so readers take turns with mBlock.
            synchronized (mBlock) {
                if (mConnection.bulkTransfer(inEndpoint, mBlock, BLOCK_SIZE, 0) == -1) {
                    // The device is gone or closed: reading stops.
                    mIsPreview = false;
                    return 0;
                }
                combineData(mBlock);
            }
        } while (mIsPreview);
        return 0;
    }

    /**
     * Formats the time in UTC with English day and month names, followed by the literal suffix
     * UTC.
     */
    private String getCurrentTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("EEE,dd MMM yyyy HH:mm:ss ", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strTime = sdf.format(date);

        return strTime + "UTC";
    }

    private String getTimeZone() {
        Calendar localCalendar = Calendar.getInstance(Locale.US);
        Date localTime = localCalendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("");
        return "GMT" + formatter.format(localTime).replace("0", "");
    }

    /**
     * Runs first on the reader thread. It takes the seconds elapsed since the instant parsed from
     * DEVICE_DEFAULT_TIME, packs them as 8 little-endian bytes and sends them as API 0x10 through
     * setAPICmd.
     */
    private void sendSyncTime() {
        long diff = dateToMillisecond(DEVICE_DEFAULT_TIME);

        long diff2 = (System.currentTimeMillis() - diff);
        diff2 = diff2 / 1000;
        byte[] epoch_time = longToBytes(diff2);
        setAPICmd(getCombineCmd(0x10, epoch_time, epoch_time.length));
    }

    /**
     * Only clears the flag; the reader thread finishes its current blocking read and handles that
     * block before it leaves the loop.
     */
    public synchronized void stopRead() {
        mIsPreview = false;
    }

    /**
     * Needs a successful openDevice first. The guard and the lock make a second call while reading
     * a no-op, and uvcInit runs on the caller's thread before the reader thread exists, so all its
     * control transfers finish before sendSyncTime.
     */
    public synchronized void startRead() {
        if (mIsPreview) {
            return;
        }
        mIsPreview = true;

        uvcInit();

        mBulkReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendSyncTime();
                while (mIsPreview) {
                    readFrame();
                }
            }
        });

        mBulkReadThread.setPriority(Thread.MAX_PRIORITY);
        mBulkReadThread.start();
    }

    /**
     * Returns the first attached device whose vendor and product IDs both match, or null if none
     * does.
     */
    public UsbDevice getConnectDevice() {
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (device != null) {
                if (device.getVendorId() == VID && device.getProductId() == PID) {
                    return device;
                }
            }
        }
        return null;
    }

    public void closeDevice() {
        if (mConnection != null) {
            mConnection.close();
        }

    }

    /**
     * Scans every interface. A video-streaming interface (class video, subclass 2) supplies the
     * first bulk IN endpoint for media, and a bulk-only SCSI mass-storage interface (subclass
     * 0x06, protocol 0x50) supplies the bulk OUT and IN endpoints for commands. Both are claimed
     * with force, which detaches any kernel driver, and the method succeeds only if all three
     * endpoints were found.
     */
    public boolean openDevice(UsbDevice device) {
        mConnection = mUsbManager.openDevice(device);
        if (mConnection == null) {
            return false;
        }
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            uvcInterface = device.getInterface(i);
            if ((uvcInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) && (uvcInterface.getInterfaceSubclass() == 0x0002) && (uvcInterface.getInterfaceProtocol() == 0x0000)) {
                if (mConnection.claimInterface(uvcInterface, true)) {
                    int endpointCount = uvcInterface.getEndpointCount();
                    for (int j = 0; j < endpointCount; j++) {
                        UsbEndpoint ep = uvcInterface.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = ep;
                            break;
                        }
                    }
                }
            } else if ((uvcInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) && (uvcInterface.getInterfaceSubclass() == 0x06) && (uvcInterface.getInterfaceProtocol() == 0x50)) {
                mConnection.claimInterface(uvcInterface, true);
                int endpointCount = uvcInterface.getEndpointCount();
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint ep = uvcInterface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outMSCEndpoint = ep;
                    } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        inMSCEndpoint = ep;
                    }
                }
            }
        }

        if ((inEndpoint != null) && (outMSCEndpoint != null) && inMSCEndpoint != null)
            return true;
        else {
            // Closing releases the claimed interfaces too.
            mConnection.close();
            return false;
        }
    }

    /**
     * Called on the reader thread from combineData; the arrays passed are fresh copies that belong
     * to the receiver.
     */
    public interface Framecallback {
        void onVideo(int channelIndex, byte[] byteArray, long timestamp);

        void onAudio(int channelIndex, byte[] byteArray, long timestamp);

        void onEvent(int channelIndex, int motion_flag, int audio_flag, int rec_flag, int silent_video_flag);
    }

    /**
     * Message types carried in the low three bits of header byte 13; combineData has no branch for
     * FW_CODE, so such blocks are ignored.
     */
    public class AUX_INFO {
        public static final int I_FRAME = 0;
        public static final int P_FRAME = 1;
        public static final int AUDIO_FRAME = 2;
        public static final int FW_CODE = 3;
        public static final int EVENT_DATA = 4;
    }

}
