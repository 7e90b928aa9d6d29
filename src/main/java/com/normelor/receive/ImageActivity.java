/*
 * Shows a snapshot received from the camera device. onCreate reads the file name and position from
 * the intent and registers a RealCam callback. onVideo turns flagged frames back into JPEG data,
 * decodes them and posts the bitmap to the image view on the UI thread. Destroying the activity
 * stops device file playback.
 */
package com.normelor.receive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.maiheng.rearcamera.R;
import com.normelor.RealCam;
import com.quatetec.decoder.AudioObject;

public class ImageActivity extends BaseActivity {

	ImageView iv_photo;
	BitmapFactory.Options options;
	Bitmap mbMap;
	private String mFileName;
	private int mFilePos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		options = new BitmapFactory.Options();
		// A sample size of 1 decodes the image at full resolution.
		options.inSampleSize = 1;
		
		getExtraFromIntent();
		RealCam.setCallback(mCallback);
		iv_photo = this.findViewById(R.id.iv_photo);
	}

	@Override
	protected void onDestroy() {
		RealCam.stopDeviceFilePlay();
		super.onDestroy();
	}

	private void getExtraFromIntent() {
		
		 // The keys are the string forms of the PlaybackActivity.INTENT_DATA constants, and a
		 // missing position defaults to 0.
		 mFileName=getIntent().getStringExtra(PlaybackActivity.INTENT_DATA.NAME
		 +"");
		 mFilePos=getIntent().getIntExtra(PlaybackActivity.INTENT_DATA.POS+"",	0);
		 Log.d("allen", " mFilePos file length=" +
		 RealCam.getVideoLength(mFilePos));
		 Log.d(TAG,"getExtraFromIntent nam="+mFileName);
	}

	enum INTENT_DATA {
		NAME, POS, TOTAL_FILE_COUNT
	};

	RealCam.Callback mCallback = new RealCam.Callback() {

		@Override
		public void onNotify(int event, byte[] payload) {

		}

		@Override
		public void onUpdateFWPercent(int state, int percent) {

		}

		@Override
		public void onFWInfo(byte[] info) {

		}

		@Override
		public void onHeartBeatEvent(int event) {

		}

		@Override
		public void onVideo(long timestamp, byte[] data) {

			// A frame marked with 0xAA whose next bytes are D8 FF becomes a JPEG start-of-image
			// sequence once byte 0 is set to 0xFF. This edits the caller's buffer in place.
			if ((data[0] & 0xFF) == 0xAA) 
			{//Find 'JPEG' header

				if ((data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF)
				{//Check JPEG Start Code
					data[0] = (byte) 0xFF;
					Log.d("Allen", "Snapshot-JPEG frame");

					final Bitmap bm = BitmapFactory.decodeByteArray(data, 0,
							data.length, options);
					if (bm != null) {
						// Decoding runs on the callback thread, and only the view update is
						// posted, because views may only be touched on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								iv_photo.setImageBitmap(bm);
							}
						});
					} else {
						Log.d("Allen", "Snapshot-bm is null");
					}

				}
				else
				{//NOT JPEG
					// Other flagged frames are not decoded; their first four bytes are overwritten
					// with 00 00 00 01.
					data[0] = 0x00;
					data[1] = 0x00;
					data[2] = 0x00;
					data[3] = 0x01;
				}
			}

			Log.d("allen","ImageActivity onVideo");
		}

		@Override
		public void onAudio(long timestamp, byte[] data) {
			new AudioObject(data, timestamp);
		}
	};
}
