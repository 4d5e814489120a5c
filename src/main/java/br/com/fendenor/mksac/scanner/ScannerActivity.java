/*
 * Ties the camera's lifetime to the activity: the camera is opened in onResume and released in
 * onPause, the surface arrives through the SurfaceHolder callbacks, and the preview starts once
 * both exist. Every preview frame is then decoded as a QR code by one shared QRCodeReader.
 */
package br.com.fendenor.mksac.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each preview frame; the first QR code found is returned
 * as extra "scan_result" with RESULT_OK. Back returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final String SCAN_RESULT = "scan_result";
	private static final String TAG = "ScannerActivity";

	private final QRCodeReader reader = new QRCodeReader();
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		camera = Camera.open();
		camera.setPreviewCallback(this);
		// The surface may already exist on a resume or appear later in surfaceCreated; whichever
		// of the two comes second starts the preview.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			// The callback is removed before release so no frame reaches onPreviewFrame with a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Falha ao iniciar a câmera", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		// After a successful decode the activity is finishing, so frames still queued do not set
		// the result again.
		if (isFinishing()) {
			return;
		}
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// Only the luminance (Y) plane at the start of the NV21 frame is read, over the whole
		// preview size and unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, result.getText()));
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame: wait for the next one
		} finally {
			// reset clears the reader's state after every attempt, decoded or not.
			reader.reset();
		}
	}
}
