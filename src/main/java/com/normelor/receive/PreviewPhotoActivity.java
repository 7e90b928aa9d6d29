/*
 * Shows one image, loaded by BitmapUtil from the file path in the "path" intent extra, in an
 * ImageView. A tap on the image finishes the activity.
 */
package com.normelor.receive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.maiheng.rearcamera.R;

public class PreviewPhotoActivity extends Activity {

	private ImageView ivPreviewPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_photo);
		
		String path = getIntent().getStringExtra("path");
		
		ivPreviewPhoto = findViewById(R.id.iv_preview_photo);
		ivPreviewPhoto.setImageBitmap(BitmapUtil.getBitmapFromSDCard(path));
		
		ivPreviewPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
