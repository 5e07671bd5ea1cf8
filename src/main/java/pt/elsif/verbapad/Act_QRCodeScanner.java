/*
 * Drives the android.hardware.Camera preview into ZXing one frame at a time. onResume opens the
 * camera and onPause releases it, while the surface callbacks record in mHolderPronto whether the
 * surface exists. Preview starts only when both an open camera and a ready surface are present,
 * from whichever of onResume or surfaceChanged comes second. Each start asks for a single frame,
 * and onPreviewFrame either finishes with the decoded text or asks for one more frame, so decoding
 * runs as a chain of one-shot callbacks.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Camera scanner started by MainMod.Lanca_Scanner (request 11). Shows the prompt given in the
 * "texto" extra, decodes the camera's preview frames (QR codes and barcodes) and returns the text
 * read with RESULT_OK in the "barcode" extra. Back returns RESULT_CANCELED.
 */
public class Act_QRCodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed, so that onResume knows whether it can
	 * attach the camera it has just opened to the surface.
	 */
	private boolean mHolderPronto = false;
	/**
	 * Preview frame size read in IniciaPreview before the frame callback is requested, so
	 * onPreviewFrame always has it when it reads the raw bytes.
	 */
	private Camera.Size mTamanho;
	/**
	 * One reader is reused for every frame and tries each format it supports.
	 */
	private MultiFormatReader mLeitor = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this returns true, the layout is never set and mHolder stays null, so no surface
		// callback is registered.
		if (MainMod.SetActivityOrientation(this))
			return;

		setContentView(R.layout.act_qrcodescanner);

		((TextView) findViewById(R.id.act_qrcodescanner_info)).setText(getIntent().getStringExtra("texto"));
		mHolder = ((SurfaceView) findViewById(R.id.act_qrcodescanner_cameraview)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is opened on every resume because onPause releases it. When the surface is
		// still ready from before the pause, preview starts here; otherwise surfaceChanged starts
		// it.
		mCamera = Camera.open();
		if (mHolderPronto)
			IniciaPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before stopping, so no frame is delivered to a released
			// camera. mCamera goes back to null so that IniciaPreview does nothing until the next
			// onResume.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Shows the preview on the surface and asks for the next frame.
	 */
	private void IniciaPreview() {
		// Reached from both onResume and surfaceChanged, and it does nothing while no camera is
		// open.
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Camera frames come in landscape, so the shown preview is turned 90 degrees in portrait;
		// this only rotates the display, and the bytes given to onPreviewFrame keep the sensor
		// orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mCamera.setDisplayOrientation(90);
		mTamanho = mCamera.getParameters().getPreviewSize();
		mCamera.startPreview();
		// A one-shot callback delivers exactly one frame; onPreviewFrame asks again when that
		// frame holds no code.
		mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The surface is usable only once it has a size, so preview is started from here rather
		// than from surfaceCreated.
		mHolderPronto = true;
		IniciaPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolderPronto = false;
	}

	/**
	 * Decodes the luminance (Y) plane of the NV21 frame; a frame without a code asks for the next.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Scans the whole frame without mirroring. The first width × height bytes of an NV21 frame
		// are its luminance plane, e.g. 307200 bytes for 640 × 480.
		PlanarYUVLuminanceSource fonte = new PlanarYUVLuminanceSource(data, mTamanho.width, mTamanho.height,
				0, 0, mTamanho.width, mTamanho.height, false);
		try {
			Result res = mLeitor.decode(new BinaryBitmap(new HybridBinarizer(fonte)));
			Intent it = new Intent();
			it.putExtra("barcode", res.getText());
			setResult(RESULT_OK, it);
			// No new frame is requested after a successful decode, so scanning stops here and the
			// caller receives the text.
			finish();
		} catch (ReaderException e) {
			// ReaderException covers both a frame with no code and a code that fails its checks;
			// the next frame is requested from the camera that delivered this one.
			camera.setOneShotPreviewCallback(this);
		}
	}
}
