/*
 * Stand-in for the ZXing Barcode Scanner's CaptureActivity
 * (com.google.zxing.client.android.CaptureActivity), an outside app that no registry serves. This
 * is a small working replacement written from the app's calls, not the original: the camera is a
 * device, so its frame is a picture file instead.
 *
 * The picture is the intent's data Uri when one is given, else the file "capture.png" in
 * getExternalFilesDir(null). It is decoded with ZXing's core library (com.google.zxing:core),
 * only as QR codes when the extra "SCAN_MODE" is "QR_CODE_MODE". The activity answers RESULT_OK
 * with the decoded text in the extra "SCAN_RESULT", or RESULT_CANCELED when the picture cannot
 * be read or holds no code, and finishes.
 */
package com.google.zxing.client.android;

import java.io.File;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {

	private static final String TAG = "CaptureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = null;
		try {
			Bitmap frame;
			Uri picture = getIntent().getData();
			if (picture != null) {
				InputStream in = getContentResolver().openInputStream(picture);
				frame = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				frame = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), "capture.png").getPath());
			}
			if (frame != null)
				text = decode(frame, getIntent().getStringExtra("SCAN_MODE"));
		} catch (Exception e) {
			Log.d(TAG, "nothing decoded: " + e);
		}
		if (text != null) {
			Intent result = new Intent(getIntent().getAction());
			result.putExtra("SCAN_RESULT", text);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decode(Bitmap frame, String scanMode) throws Exception {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A picture is a single frame, so it gets the slower, more thorough search.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if ("QR_CODE_MODE".equals(scanMode))
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		return new MultiFormatReader().decode(bitmap, hints).getText();
	}
}
