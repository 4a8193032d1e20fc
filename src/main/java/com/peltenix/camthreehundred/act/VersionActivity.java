/*
 * Shows the app's and the camera's version information and drives a firmware update of the camera
 * over Wi-Fi. On creation, two background tasks query the camera's settings and its preview
 * property, then post to mHandler, which writes the parsed firmware version into the
 * device-version label. Tapping that label opens a popup when the connection conditions hold and
 * the version differs from Communs.VERSION. Its confirm option chains the update: GoUpdateMode
 * requests update mode, and otaUpdate copies the bundled firmware asset and uploads it while
 * progress drives a dialog through mHandler. At 100 percent, a delayed message starts OtaFlash and
 * then GoUpdate, which restarts the app.
 */
package com.peltenix.camthreehundred.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.mdc.CameraSniffer;
import com.peltenix.camthreehundred.util.Communs;
import com.peltenix.camthreehundred.util.Dbug;
import com.peltenix.camthreehundred.util.PreferencesHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class VersionActivity extends BaseAct {
	TextView tv_app_name, tv_dev_version, tv_version, tv_dev_sign;
	/**
	 * Firmware version parsed from the settings reply; stays empty when the reply has no FWversion
	 * entry, and mHandler writes it into tv_dev_version.
	 */
	private String mFWVersionRet = "";
	/**
	 * Preview stream label; starts as the placeholder " [k/MJPEG]" and is replaced from the
	 * preview property reply.
	 */
	private String mszCameraPreviewInfo = "";
	/**
	 * Created by the first progress message of an upload and set back to null after a failed
	 * upload.
	 */
	private ProgressDialog mProgressDialog;
	TextView tv_left1, tv_left2, tv_left3;
	View viewBg;
	boolean active;
	private View view_dialog;
	public static final String OTA_UPDATE_START = "start";
	public static final String OTA_UPDATE_SUCCESS = "pass";
	public static final String OTA_UPDATE_FAIL = "fail";
	/**
	 * True from when the firmware file is handed to the upload until the upload fails or message 6
	 * is handled; while true, onKeyDown consumes back and home keys.
	 */
	private boolean ISOTA = false;
	View err_tip;

	@Override protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		setBackActionListener(new OnBaseActBarBackActionListener() {
			@Override
			public void backeAction() {
				finish();
			}
		});

		// Both tasks deliver their results on the main thread after onCreate returns, so the views
		// looked up below are already set when the results reach mHandler.
		new GetMenuSettingsValues().execute();
		new GetCameraPreview_Property().execute();
		err_tip = findViewById(R.id.err_tip);
		tv_dev_version = findViewById(R.id.tv_dev_version);
		tv_dev_sign = findViewById(R.id.tv_dev_sign);
		tv_app_name = findViewById(R.id.text_app_name);
		tv_version = findViewById(R.id.tv_version);
		tv_left1 = findViewById(R.id.tv_left1);
		tv_left2 = findViewById(R.id.tv_left2);
		tv_left3 = findViewById(R.id.tv_left3);
		viewBg = findViewById(R.id.view_bg);
		// Stored device version, with "0" as the default; it is only logged here.
		String mszFWVersion_send = PreferencesHelper.getSharedPreferences(VersionActivity.this).getString(Communs.DEVICE_VERSION_MSG, "0");
		Dbug.e(tag, mszFWVersion_send);
		tv_dev_version.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The update popup is offered only for camera type 5, after a login click, with a
				// station IP whose hotspot camera IP matches the fixed address.
				if (Communs.CAMERA_TYPE == 5 && Communs.CLICK_LOGIN && Communs.STATION_IP != null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP) != null && CameraSniffer.getHotspot_CameraIP(Communs.STATION_IP).equals("192.72.1.1")) {
					String deviceVersion = tv_dev_version.getText().toString();
					// An equal version means no popup; only a differing one offers the update.
					if (!deviceVersion.equals(Communs.VERSION)) {
						showPopwindow();
					}
				}
			}
		});
		tv_version.setText("V3 2018-12-06 16:40");
	}

	@Override protected void onResume() {
		super.onResume();
		// Hides the error tip each time the screen comes back to the foreground.
		err_tip.setVisibility(View.GONE);
		tv_dev_sign.setText("1.7");
	}

	@Override public void changeBg(Boolean islogin) {
		// Dark background with white text when a login click has a station IP; light gray with
		// black text otherwise.
		if (Communs.CLICK_LOGIN && Communs.STATION_IP != null) {
			viewBg.setBackgroundColor(getResources().getColor(R.color.dark_slate_blue_bg));
			tv_dev_version.setTextColor(Color.WHITE);
			tv_dev_sign.setTextColor(Color.WHITE);
			tv_app_name.setTextColor(Color.WHITE);
			tv_version.setTextColor(Color.WHITE);
			tv_left1.setTextColor(Color.WHITE);
			tv_left2.setTextColor(Color.WHITE);
			tv_left3.setTextColor(Color.WHITE);
		} else {
			viewBg.setBackgroundColor(getResources().getColor(R.color.main_light_gray));
			tv_dev_version.setTextColor(getResources().getColor(R.color.main_black));
			tv_dev_sign.setTextColor(getResources().getColor(R.color.main_black));
			tv_app_name.setTextColor(getResources().getColor(R.color.main_black));
			tv_version.setTextColor(getResources().getColor(R.color.main_black));
			tv_left1.setTextColor(getResources().getColor(R.color.main_black));
			tv_left2.setTextColor(getResources().getColor(R.color.main_black));
			tv_left3.setTextColor(getResources().getColor(R.color.main_black));
		}
	}

	public void otaUpdate() {
		// The upload goes to the camera's IP with CameraCommand.OTA_URL appended, as an http URL.
		String url = "http://" + CameraCommand.getCameraIp() + CameraCommand.OTA_URL;
		// The firmware is copied into app storage first because the upload body reads a File and
		// takes its length.
		File tempFile = new File(this.getFilesDir().getAbsoluteFile(), "SD_CarDV.bin");
		copyAssets(VersionActivity.this, tempFile);
		// A failed asset copy leaves no file, so nothing is uploaded.
		if (tempFile.exists()) {
			Log.e("tempFile", "File exists");
			ISOTA = true;
			uploadFile(url, tempFile);
		}
	}

	/**
	 * Copies the asset SD_CarDV.bin into file, overwriting it. The asset list is fetched first as
	 * a check: if listing fails, no copy is tried. Each stream is closed in its own try, so a
	 * failing close does not skip the other.
	 */
	private void copyAssets(Context context, File file) {
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("DanmakuTextureView", "Failed to get asset file list.", e);
		}
		if (files != null) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("SD_CarDV.bin");
				out = new FileOutputStream(file);
				copyFile(in, out);
			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + file, e);
				// A part or an old copy must not be uploaded.
				file.delete();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e("in.close()", e.toString());
					}

				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(" out.close()", e.toString());
					}

				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read, so a short
	 * last chunk is not padded; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Sends the file asynchronously and returns at once; the outcome arrives on OkHttp's callback
	 * thread. The flash is not started from the response but from the progress listener reaching
	 * 100 percent.
	 */
	public void uploadFile(String url, File filePath) {
		try {
			OkHttpClient client = new OkHttpClient();
			// The file goes, as binary data, in a multipart/form-data part named "fileupload".
			MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
			builder.addFormDataPart("fileupload", filePath.getName(), createCustomRequestBody(MediaType.parse("application/octet-stream"), filePath, new ProgressListener() {
				@Override public void onProgress(long totalBytes, long remainingBytes, boolean done) {
					// Integer percent of bytes sent: a 4096-byte file after one 2048-byte chunk
					// has 2048 remaining, so 2048*100/4096 = 50 gives "50%".
					String strRate = ((totalBytes - remainingBytes) * 100) / totalBytes + "%";
					// Called on OkHttp's writing thread, so the dialog is changed through mHandler
					// instead of directly.
					updateProgressMessageDialog(strRate);
					System.out.print(strRate);
					// Only the final "100%" contains 100; it schedules message 6 for 4000 ms
					// later, and onFailure removes it if the request fails first.
					if (strRate.contains("100")) {
						Message msg = new Message();
						msg.what = 6;
						mHandler.sendMessageDelayed(msg, 4000);
					}
				}
			}));
			RequestBody requestBody = builder.build();

			final Request request = new Request.Builder().url(url).post(requestBody).build();

			client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override public void onFailure(Request request, IOException e) {
					// The upload did not get through: no flash, the screen may be left, and the
					// user is told.
					runOnUiThread(new Runnable() {
						@Override public void run() {
							mHandler.removeMessages(6);
							ISOTA = false;
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							// A new upload gets a new dialog: a dismissed one is not shown again.
							mProgressDialog = null;
							Toast.makeText(VersionActivity.this, R.string.fail, Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override public void onResponse(Response response) throws IOException {
					// Only prints the reply body; the flash does not wait for this response.
					System.out.print("response.body().string() = " + response.body().string());
				}
			});
		} catch (Exception e) {
			Log.e("IOException", e.toString());
		}
	}

	/**
	 * Wraps file as a request body whose length is the file's size and which reports to listener
	 * after each chunk it writes.
	 */
	public static RequestBody createCustomRequestBody(final MediaType contentType, final File file, final ProgressListener listener) {
		return new RequestBody() {
			@Override public MediaType contentType() {
				return contentType;
			}

			@Override public long contentLength() {
				return file.length();
			}

			@Override public void writeTo(BufferedSink sink) throws IOException {
				try (Source source = Okio.source(file)) {
					Buffer buf = new Buffer();
					// Starts at the full length and is reduced by each chunk, reaching 0 on the
					// last one.
					Long remaining = contentLength();
					// Reads at most 2048 bytes per pass until the file ends with -1.
					for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
						sink.write(buf, readCount);
						// Arguments are evaluated left to right, so remaining is reduced before
						// done is computed: a 3000-byte file gives (3000, 952, false) and then
						// (3000, 0, true).
						listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The request must fail rather than end with a short body.
					throw new IOException(e);
				}
			}
		};
	}

	/**
	 * Called from writeTo with the total size, the bytes still to send and whether all were sent.
	 */
	interface ProgressListener {
		void onProgress(long totalBytes, long remainingBytes, boolean done);
	}

	/**
	 * Created on the main thread with the activity, so its messages run there. Message 5 carries
	 * progress text, message 6 ends the upload and starts the flash, and any other message, such
	 * as the empty ones from the query tasks, only refreshes the label.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 5) {
				// An existing dialog only gets new text while it is shown; a missing one is
				// created with the progress text as its message.
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.setMessage((String) msg.obj);
					}
				} else {
					if (mProgressDialog == null) {
						mProgressDialog = ProgressDialog.show(VersionActivity.this, getString(R.string.otaupdata), (String) msg.obj, false);
					}
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
			if (msg.what == 6) {
				// The flash request is sent first, and the dialog is closed and key blocking
				// lifted in the same pass.
				new OtaFlash().execute();
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				ISOTA = false;
			} else {
				// Reached for every message except 6, progress messages included, so the label is
				// rewritten with the last parsed firmware version.
				tv_dev_version.setText(mFWVersionRet);
			}

		}
	};

	/**
	 * Posts s as message 5 so the dialog changes on the main thread, whatever thread calls this.
	 */
	public void updateProgressMessageDialog(String s) {
		Message message = new Message();
		message.what = 5;
		message.obj = s;
		mHandler.sendMessage(message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back and home while an upload runs so the screen cannot be left mid-transfer.
		if (ISOTA && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(URL... params) {
			// A null command URL skips the request and yields null.
			URL cmdSendUrl = CameraCommand.commandGetMenuSettingsValuesUrl();
			String szRet = null;
			if (cmdSendUrl != null) {
				szRet = CameraCommand.sendRequest(cmdSendUrl);
			}
			return szRet;
		}

		@Override
		protected void onPostExecute(String result) {
			String szFWVersion = null;
			if (result != null) {
				try {
					// Takes the text after "FWversion=" up to the line separator: with "\n" as
					// separator, "FWversion=1.2\nX=3" gives "1.2". A reply without the key throws
					// and is ignored, leaving mFWVersionRet unchanged.
					String[] prop = result.split("FWversion=");
					String[] versionLines = prop[1].split(System.getProperty("line.separator"));
					szFWVersion = versionLines[0];
					mFWVersionRet = szFWVersion;
				} catch (Exception e) {
				}

				// Posted only when a reply came back; its what is 0, so the handler just refreshes
				// the label.
				mHandler.sendMessage(mHandler.obtainMessage());
			}

			super.onPostExecute(result);
		}

	}

	private class GetCameraPreview_Property extends AsyncTask<URL, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(URL... params) {
			URL cmdSendUrl = CameraCommand.commandQueryCameraPreviewProperty();
			String szRet = null;
			if (cmdSendUrl != null) {
				szRet = CameraCommand.sendRequest(cmdSendUrl);
			}
			return szRet;
		}

		@Override
		protected void onPostExecute(String result) {
			// This default stays when the reply is null, lacks the key or holds a non-number.
			mszCameraPreviewInfo = " [k/MJPEG]";
			if (result != null) {
				try {
					String av = result.split("Camera.Preview.RTSP.av=")[1].split(System.getProperty("line.separator"))[0];
					// Maps the av value to a stream label, e.g. 2 gives " [RTSP/H.264]"; values
					// outside 0 to 4 get the same HTTP/MJPEG label as 0.
					switch (Integer.valueOf(av)) {
					case 0:
						mszCameraPreviewInfo = " [HTTP/MJPEG]";
						break;
					case 1:
						mszCameraPreviewInfo = " [RTSP/MJPEG+AAC]";
						break;
					case 2:
						mszCameraPreviewInfo = " [RTSP/H.264]";
						break;
					case 3:
						mszCameraPreviewInfo = " [RTSP/H.264+AAC]";
						break;
					case 4:
						mszCameraPreviewInfo = " [RTSP/H.264+PCM]";
						break;
					default:
						mszCameraPreviewInfo = " [HTTP/MJPEG]";
					}
				} catch (Exception e) {
				}

			}

			// Posted even when the reply is null, unlike in the settings task; it also only
			// refreshes the label.
			mHandler.sendMessage(mHandler.obtainMessage());

			super.onPostExecute(result);
		}

	}

	/**
	 * Shows a full-width focusable popup centered on the window and shifted 240 pixels down; the
	 * first option starts the update chain, and the second only closes the popup.
	 */
	private void showPopwindow() {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.share_layout, null);
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		window.showAtLocation((View) findViewById(R.id.tv_version), Gravity.CENTER, 0, 240);
		TextView mTextWeChat = view.findViewById(R.id.text_sharewe);
		TextView mTextOther = view.findViewById(R.id.text_shareoth);
		mTextWeChat.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View arg0) {
				new GoUpdateMode().execute();
				window.dismiss();
			}

		});
		mTextOther.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				window.dismiss();
			}

		});
	}

	/**
	 * Requests update mode from the camera, then calls otaUpdate on the main thread whatever the
	 * reply, null included.
	 */
	public class GoUpdateMode extends AsyncTask<URL, Integer, String> {

		@Override
		protected String doInBackground(URL... params) {
			URL cmdSt = CameraCommand.commandOtaModeUrl();
			String szRet = null;
			if (cmdSt != null) {
				szRet = CameraCommand.sendRequest(cmdSt);
			}
			return szRet;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("GoUpdateMode", result + "?");
			otaUpdate();
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the flash command, then starts GoUpdate whatever the reply.
	 */
	public class OtaFlash extends AsyncTask<URL, Integer, String> {

		@Override
		protected String doInBackground(URL... params) {
			URL cmdSt = CameraCommand.commandOtaFlash();
			String szRet = null;
			if (cmdSt != null) {
				szRet = CameraCommand.sendRequest(cmdSt);
			}
			return szRet;
		}

		@Override
		protected void onPostExecute(String result) {
			new GoUpdate().execute();
			super.onPostExecute(result);
		}
	}


	public class GoUpdate extends AsyncTask<URL, Integer, String> {

		@Override
		protected String doInBackground(URL... params) {
			URL cmdSt = CameraCommand.commandOtaUpdateUrl();
			String szRet = null;
			if (cmdSt != null) {
				szRet = CameraCommand.sendRequest(cmdSt);
			}
			return szRet;
		}

		@Override protected void onPostExecute(String result) {
			Log.e("GoUpdate", result + "?");
			// Relaunches SplashActivity as the only activity in a new task, then ends this
			// process.
			Intent mIntent = new Intent(VersionActivity.this, SplashActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mIntent);
			Process.killProcess(Process.myPid());
			System.exit(0);
			super.onPostExecute(result);
		}
	}
}
