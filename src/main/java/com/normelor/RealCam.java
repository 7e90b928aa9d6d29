/*
 * Wraps a native camera library as one static, process-wide interface: it loads the library,
 * starts and stops it, and passes its video, audio, notification and firmware-progress events to a
 * single registered Callback. libInit turns on native state and opens a UDP socket. The socket's
 * listener hands packet payloads to onFWInfo and events to onHeartBeatEvent, while a background
 * thread sends a 16-byte heartbeat to the device port every 200 ms. All state is static, so one
 * Callback and one socket serve the whole process. libUninit stops the heartbeat and the socket
 * before native teardown.
 */
package com.normelor;

import android.content.Context;
import android.util.Log;

import com.module.UDP;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class RealCam {
	/**
	 * Gates the UDP listener: packets and events that arrive while this is false are dropped, even
	 * when a callback is set.
	 */
	private static boolean mIsInit = false;
	private static boolean mIsFileInit = false;
	public static final byte[] BEACON_DATA1 = new byte[]{0x00,0x0f,0x1c,0x00,0x07,0x00,0x40,0x7f}; //8 byte
	public static final byte[] BEACON_DATA2 = new byte[]{0x53,0x4e,0x39,0x33,0x35,0x37,0x32,0x2d,0x2d,0x42,0x55,0x43,0x2d}; //13 byte
	// BEACON_DATA1 followed by BEACON_DATA2
	public static final byte[] BEACON_DATA = new byte[]{0x00,0x0f,0x1c,0x00,0x07,0x00,0x40,0x7f,
			0x53,0x4e,0x39,0x33,0x35,0x37,0x32,0x2d,0x2d,0x42,0x55,0x43,0x2d};
	private static final int DEVICE_PORT = 50035;
	private static byte[] mSyncData = BEACON_DATA;

	public static int mSyncThreadSleep = 45;
	private static byte[] mAudio32header = new byte[100];
	private static int mAudio32HeaderLen = 0;
	/**
	 * Holds the length of BEACON_DATA2, which is 13.
	 */
	public static int packetSize = BEACON_DATA2.length;
	/**
	 * Shared output buffer for every audio32Encode call; the native encoder writes up to this many
	 * bytes into it before the result is copied out.
	 */
	private static byte[] mAudio32Encode = new byte[16000];
	/**
	 * Filled from the native port array when receiving starts; its first two bytes are then
	 * overwritten with the bound UDP port in big-endian order.
	 */
	private static byte[] mAppPort;
	private static boolean mIsReceiveUdp = false;
	private static UDP mUdp;
	private static Thread mSyncThread = null;
	private static Callback mCallback = null;
	public static int[] DEVICE_FW_TX_VERSION    = new int[4];
    public static int[] DEVICE_FW_BT_VERSION    = new int[4];

	private static byte[] mFwVersion = new byte[60];
	private static final int PSTRM_STREAM = 0x01;
	private static final int PSTRM_PRTCL = 0x02;
	private static final int PSTRM_STATE = 0x04;
	private static final int PSTRM_DEBUG = 0x08;
	private static final int PSTRM_INFO = 0x10;
	private static final int PSTRM_RPT = 0x20;

	public static final int WD_OP_VDO_START = 0;
	public static final int WD_OP_VDO_STOP = 1;
	public static final int WD_OP_FRM_OK = 7;
	public static final int WD_OP_STA_ALIVE = 11;
    public static final int WD_OP_NOTIFY_FW_UPDATE = 20;
    public static final int WD_OP_SEND_FWUPDATE_OK = 21;
    public static final int WD_OP_SEND_FWUPDATE_FAIL = 22;
	public static final int WD_OP_STA_ALIVE_AGAIN = 23;
	public static int UI_TXPLY_PLAYCU = 0;
	public static int UI_TXPLY_PLAYCAM = 1;
	public static int UI_TXPLY_STOPCU = 2;
	public static int UI_TXPLY_STOPCAM = 3;
	public static int UI_TXPLY_JMPFW = 4;
	public static int UI_TXPLY_JMPBW = 5;
	public static int UI_TXPLY_JMPPAUSE = 6;
	public static int UI_TXPLY_UPDATE = 7;
	public static int UI_TXPLY_PHOTOCAPTURE = 8;

	public static final int WD_OP_VDO_SENSOR_POWER_FREQ = 64;
	public static final int WD_OP_VDO_PARM_MIRROR_FLIP = 48;
	public static final int WD_OP_VDO_IQ_BRIGHTNESS = 128;
	public static final int WD_OP_VDO_IQ_CHROMA = 129;
	public static final int WD_OP_VDO_IQ_CONTRACT = 130;
	public static final int WD_OP_VDO_IQ_SATURATION = 131;

	public static final int E_FW_DATA_TX = 1;
	public static final int E_FW_DATA_BT = 4;
	/**
	 * Equals 5, the two firmware data types combined with bitwise OR.
	 */
	public static final int E_FW_DATA_MASK = E_FW_DATA_TX | E_FW_DATA_BT;


	private static final int WD_OP_PROP_BEACON		= 127;

	private static final int VDO_SEN_NOCHANGE = 0;
	private static final int VDO_SEN_MIRROR = 1;
	private static final int VDO_SEN_FLIP = 2;
	private static final int VDO_SEN_MIRROR_FLIP = 3;
	public static final int E_TWC_CMD_OK = 0;
	public static final int UI_TWC_ADD_VOL_CTL = 140;
	public static final int UI_TWC_PUSHTALK_FUNC = 141;
	public static final int UI_TWC_CHANGE_RF_MODE = 142;
	public static final int UI_TWC_PAIRING = 145;
	public static final int UI_APPTWC_SET_PRVSRC = 146;
	public static final int UI_TWC_SET_PF_PASSWORD = 144;

	//E_OPCODE
	public static final int  E_OPCODE_SET	= 0;
	public static final int  E_OPCODE_GET	= 1;

	//E_TWC_STOP_VDO
	public static final int E_VDO_STOP_NO_RESOURCE_CONNECT = 1;
	public static final int E_VDO_STOP_CERTIFICATE_FAIL = 2;

	public static final int FW_OTA_UPDT_FAIL_CRC_ERR = 0x0001;
	public static final int FW_OTA_UPDT_FAIL_FS_ERR = 2;
	public static final int FW_OTA_UPDT_FAIL_IMG_ERR = 3;
	public static final int FW_OTA_UPDT_FAIL_TAG_ERR = 4;
	public static final int FW_OTA_UPDT_FAIL_TYPE_ERR = 5;
	public static final int FW_OTA_UPDT_FAIL_PROFILE_ERR = 6;
	public static final int FW_OTA_UPDT_FAIL_IQ_ERR = 7;
	public static final int FW_OTA_UPDT_FAIL_SIZE_IMG_HS_ERR = 8;
	public static final int FW_OTA_UPDT_FAIL_SIZE_PROFILE_ERR = 9;
	public static final int FW_OTA_UPDT_FAIL_SIZE_IQ_ERR = 10;
	public static final int FW_OTA_UPDT_FAIL_TOTAL_SIZE_ERR = 11;
	public static final int FW_OTA_UPDT_FAIL_WIFI_LOST_ERR = 12;
	public static final int FW_OTA_UPDT_FAIL_APP_ERR = 20;
	public static final int APP_OTA_UPDT_SUCCESS = 0x0000;
	public static final int APP_OTA_UPDT_SF_TRAN_OK = 0x0001;
	public static final int APP_OTA_UPDT_HDR_TAG_OK = 0x0002;
	public static final int APP_OTA_UPDT_BURN_SF = 0x0004;
	/**
	 * Its value 3 equals APP_OTA_UPDT_SF_TRAN_OK | APP_OTA_UPDT_HDR_TAG_OK, so it is a combined
	 * bit pattern rather than a separate bit.
	 */
	public static final int APP_OTA_UPDT_CRC_OK = 0x0003;

	private static UDP.OnUdpReceiveListener mUdpListener = new UDP.OnUdpReceiveListener() {
		@Override
		public void onReceive(byte[] data) {
			if(!mIsInit) {
				return;
			}
			if(mCallback != null){
				// skip the 8-byte packet header
				if(data == null || data.length < 8){
					return;
				}
				// The buffer is sized to each packet, so onFWInfo gets no bytes of an earlier one.
				if(mFwVersion == null || mFwVersion.length != data.length - 8){
					mFwVersion = new byte[data.length - 8];
				}
				System.arraycopy(data, 8, mFwVersion, 0, data.length - 8);
				mCallback.onFWInfo(mFwVersion);
			}
		}

		@Override
		public void onEvent(int event) {
			if(!mIsInit) {
				return;
			}
			if(mCallback != null){
				mCallback.onHeartBeatEvent(event);
			}
		}
	};

	/**
	 * Replaces any previous callback; passing null makes every forwarder below drop its data.
	 */
	public static void setCallback(Callback cb) {
		mCallback = cb;
	}

	public static boolean isFileinit(){
		return mIsFileInit;
	}

	public static void deviceFileInit(){
		// The flag is set only when deviceFileMenuInit succeeds. deviceFileUninit always calls the
		// native uninit, even when init never ran.
		if (!mIsFileInit){
			mIsFileInit = deviceFileMenuInit();
		}
	}
	/**
	 * Clears the flag after the native call regardless of that call's boolean result, so
	 * deviceFileInit will try again next time.
	 */
	public static void deviceFileUninit(){
		deviceFileMenuUnInit();
		mIsFileInit = false;
	}


	public static void setLibraryLogEnable(boolean enable) {
		// All six categories, 0x3F, when enabled; none otherwise.
		int mode = PSTRM_PRTCL | PSTRM_STREAM | PSTRM_STATE | PSTRM_DEBUG | PSTRM_INFO | PSTRM_RPT;
		setLogLevel(enable ? mode : 0);
	}

	/**
	 * 设置WEP加密
	 *
	 * @param key:密码
	 * @return 是否操作成功
	 */
	public static boolean setWEP(byte[] key) {
		int len = 0;
		if (null != key) {
			len = key.length;
		}
		if (len > 20) {
			return false;
		}
		// The layout is mode byte 1, one random byte, the key length, then the key. For example, a
		// 5-byte key gives an 8-byte array. A null key gives 3 bytes with length 0.
		byte[] wep = new byte[3 + len];
		wep[0] = 1;
		// nextInt(255) yields 0 to 254; the cast turns 128 to 254 into negative bytes.
		wep[1] = (byte) new Random().nextInt(255);
		if (null != key) {
			wep[2] = (byte) key.length;
			System.arraycopy(key, 0, wep, 3, wep[2]);
		} else {
			wep[2] = 0;
		}
		// Returns true whenever the key fits, because the native call reports no result.
		setWEPEncrypt(wep, wep.length);
		return true;
	}

	public static void setHeartBeatSleep(int sync, byte[] data) {
		mSyncThreadSleep = sync;
		mSyncData = data;
	}

	/**
	 * Each call starts a new thread, so commands sent back to back can reach the native side in
	 * any order. A null data array throws inside that thread, not in the caller. This overload
	 * passes flag 1.
	 */
	public static void sendTWCCmd(final byte opcode, final byte[] data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendTwcCmd(opcode, data, data.length, 1);
			}
		}).start();
	}

	public static void sendTWCCmd(final byte opcode, final byte[] data, final int opcode2) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendTwcCmd(opcode, data, data.length, opcode2);
			}
		}).start();
	}

	private static native void test();

	private static native void init();

	private static native void uninit();

	private native static void sendTwcCmd(byte opcode, byte[] data, int size, int flag);

	private native static void setWEPEncrypt(byte[] data, int len);

	private static native void setLogLevel(int mode);

	private native static int audio32Encode(byte[] buf, byte[] out, int size);

	private native static byte[] getPortArray();

	/**
	 * Forwards to the registered callback, or drops the frame when none is set. Note that the
	 * buffer and time are reversed relative to Callback.onAudio.
	 */
	private static void nativeOnAudio(byte[] buf, long time) {
		if (mCallback != null) {
			mCallback.onAudio(time, buf);
		}

	}

	private static void nativeOnVideo(byte[] buf, long time) {
		if (mCallback != null) {
			mCallback.onVideo(time, buf);
		}
	}

	private static void nativeOnNotify(int result, byte[] data){
		if(mCallback != null){
			mCallback.onNotify(result, data);
		}
	}

	private static void nativeOnUpdateFWPercent(int type, int percent){
		if(mCallback != null){
			mCallback.onUpdateFWPercent(type, percent);
		}
	}

	// firmware data starts with the ASCII characters "510"
	public static boolean checkFw(byte[] data) {
		// Throws ArrayIndexOutOfBoundsException when data has fewer than three bytes, and
		// NullPointerException when data is null.
		return data[0] == '5' && data[1] == '1' && data[2] == '0';
	}

	public native static boolean isDeviceSdCardExist();

	public native static void parseVideoFileInfo(boolean clear);

	public static native boolean audio32EncodeInit();

	public static native boolean audio32DecodeInit();

	public static native int audio32Decode(byte[] in, byte[] out, int size);

	public static native void sendSyncCmd();

	public static native void stopSyncCmd();

	public static native void sendStartCmd(byte[] data);

	public static native void stopStartCmd();

	public static native void sendStopCmd();

	public static native void setPreviewInfo(int width, int height);

	public static native void sendAudioData(byte[] data, int len, boolean device);

	public static native int getBitrate();

	public static native void testFile();

	public static native int genAudio32Header(byte[] out, int size);

	public static native boolean startDeviceFilePlay(int iSTWCMode, int index, int pos);

	public static native boolean stopDeviceFilePlay();

	public static native boolean switchToFileFolder(int iSFolder);

	public static native boolean switchToDCIMFolder();

	public native static int getFileItemCount(int folder);

	public native static String getFileNameInIndex(int index, int folder);

	public native static boolean devicePlayControl(int type, int par);

	public native static void exitDeviceFile();

	public native static int getVideoLength(int iSFileIndex);

	public static native boolean deviceFileMenuInit();
	public static native boolean deviceFileMenuUnInit();

	public native static int updateFw(int para, int len, int tag, byte[] data, String fileName);

	public native static void interruptUpdateFw();

	/**
	 * Writes the short in big-endian order. For example, port 50035 is stored as the short -15501
	 * and comes out as 0xC3, 0x73, which the receiver reads back as 50035.
	 */
	public static byte[] intToByteShort(short res) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putShort(res);
		return buffer.array();
	}

    public static byte[] audio32Encode(byte[] data, int audioRaw32Size, boolean addHeader) {
        // The native encoder returns the number of encoded bytes; zero or a negative value means
        // failure and makes this method return null.
        int res = audio32Encode(data, mAudio32Encode, audioRaw32Size);

        Log.d("CamDev","audio32Encode res="+ res);

        int audioHeaderLength ;
        if(res <= 0){
            return null;
        }
        byte[] out;
        if(addHeader){
            // The header length is cached. If the generator returns zero or less, the last good
            // length is reused, and the header buffer's old bytes with it. Before any success that
            // length is 0, so no header is added.
            audioHeaderLength = genAudio32Header(mAudio32header,res);
            if(audioHeaderLength > 0){
                mAudio32HeaderLen = audioHeaderLength;
                Log.d("CamDev","Audio32Headerlength111 ="+ mAudio32HeaderLen);
            }
            // For example, 320 encoded bytes with a 7-byte header give a 327-byte array: header
            // first, then the audio.
            out = new byte[res + mAudio32HeaderLen];
            System.arraycopy(mAudio32header, 0, out, 0, mAudio32HeaderLen);
            System.arraycopy(mAudio32Encode, 0, out, mAudio32HeaderLen, res);
        }  else{
            out = new byte[res];
            System.arraycopy(mAudio32Encode, 0, out, 0, res);
        }

        return out;
    }

	/**
	 * Native init runs only once per init/uninit cycle. startUdpReceive is called every time but
	 * returns early if the socket is already receiving.
	 */
	public static void libInit(Context context, int port) {
		if(!mIsInit) {
			mIsInit = true;
			init();
		}
		startUdpReceive(context, port);
	}


	public static void libUninit() {
		// Stops the heartbeat and closes the socket before native teardown; mIsInit is cleared
		// first, so late packets are ignored.
		stopUdpReceive();
		if(mIsInit) {
			mIsInit = false;
			uninit();
		}
	}


	/**
	 * Synchronized only on this getter; the setters in libInit and libUninit are not synchronized.
	 */
	public synchronized static boolean isInit(){
		return mIsInit;
	}

	private static void startUdpReceive(Context context, int port){
		if(mIsReceiveUdp){
			return;
		}
		// Set before the socket is built, so a second call made during setup returns without
		// creating another socket.
		mIsReceiveUdp = true;
		mUdp = new UDP(context, port);
		mUdp.setUDPListener(mUdpListener);
		mUdp.create();
		mAppPort = getPortArray();
		// Read before startReceive, so this is whatever port the UDP object reports right after
		// create.
		byte[] port0 = intToByteShort((short)getUdpPort());
		// heartbeat: beacon header + local UDP port + bytes 2..7 of the native port array
		byte[] hbData = new byte[8 + BEACON_DATA1.length];
		System.arraycopy(BEACON_DATA1, 0, hbData, 0, BEACON_DATA1.length);
		System.arraycopy(port0,        0, hbData, BEACON_DATA1.length,      2);
		System.arraycopy(mAppPort,     2, hbData, BEACON_DATA1.length + 2,  6);

		mUdp.startReceive();

		byte[] byteBind = intToByteShort((short)mUdp.getPort());
		System.arraycopy(byteBind, 0, mAppPort, 0, 2);
		mSyncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(mIsReceiveUdp) {
					try {
						mUdp.send(System.getProperty("realcam.device", "192.168.0.1"), DEVICE_PORT, hbData);
						// Resets the interval to 200 ms before every sleep, so the heartbeat
						// period is fixed at 200 ms plus send time.
						mSyncThreadSleep = 200;
						// An interrupt from stopUdpReceive ends this sleep early. The catch
						// swallows it and the loop condition then sees the cleared flag.
						Thread.sleep(mSyncThreadSleep);
					} catch (Exception e) {

					}
				}
			}
		});
		mSyncThread.setName("SyncThread");
		mSyncThread.start();
	}

	private static void stopUdpReceive(){
		// Clearing the flag first ends the heartbeat loop at its next check; the interrupt below
		// wakes it if it is sleeping.
		mIsReceiveUdp = false;
		if(mSyncThread != null){
			mSyncThread.interrupt();
			mSyncThread = null;
		}
		if(mUdp != null){
			// The field keeps the closed instance, so getUdpPort still queries it rather than
			// returning -1.
			mUdp.close();
		}
	}
	public static int getUdpPort(){
		if(mUdp != null){
			return mUdp.getPort();
		}
		return -1;
	}

	static {
		// Runs on class initialization, so the library is loaded before any native method here can
		// be called.
		System.loadLibrary("native-lib");
	}

	public interface Callback {
		void onVideo(long time, byte[] data);

		void onAudio(long time, byte[] data);

		void onFWInfo(byte[] mac);

		void onHeartBeatEvent(int event);

		void onNotify(int result, byte[] data);

		void onUpdateFWPercent(int type, int percent);
	}
}
