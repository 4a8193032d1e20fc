/*
 * Hosts the app's two-tab main screen and an over-the-air firmware update for the camera. Tapping
 * a tab swaps a HomeFragment and a LoadedFragment in one container, with index recording which is
 * shown, and each tab installs its own cached custom top bar. The orientation sensor helper runs
 * only while the home tab is up. The update runs as a chain: the share popup's first option sends
 * the OTA mode command, then the bundled firmware asset is copied to internal storage and posted
 * to the camera, and progress arrives on a main-thread Handler. Once the body is fully written,
 * the flash and update commands are sent before the app restarts at SplashActivity. Static fields
 * for the context, tab bar and app folder path are set in onCreate and read by static helpers, so
 * those helpers need onCreate to have run first.
 */
package com.peltenix.camthreehundred.act;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.CameraCommand;
import com.peltenix.camthreehundred.fragment.HomeFragment;
import com.peltenix.camthreehundred.fragment.LoadedFragment;
import com.peltenix.camthreehundred.tool.MySensorHelper;
import com.peltenix.camthreehundred.util.Communs;
import com.squareup.okhttp.Callback;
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

public class MainActivity extends BaseAct {

	View item1, item2;
	View v_main;
	public ImageView wifi_off;
	View actionBarHome;
	View actionBarDownload;
	Button btn_select;
	ActionBar.LayoutParams lpHome;
	ActionBar.LayoutParams lpDown;
	TextView tv_item1, tv_item2;
	WifiManager manager;
	HomeFragment mainFragment;
	LoadedFragment loadedFragment;
	/**
	 * Set to this activity in onCreate and handed out by getAppContext, so static helpers such as
	 * displayButtom can reach resources.
	 */
	public static Context mContext;

	AlertDialog dialog;

	/**
	 * Which tab is shown: 0 for the home page, 1 for the loaded page; the tab listeners use it to
	 * ignore taps on the tab already shown, and onResume uses it to decide whether the sensor
	 * helper runs.
	 */
	int index = 0;

	/**
	 * Static so that the static displayButtom and smellToobarHigh can resize it; assigned in
	 * onCreate.
	 */
	static View v_tabbar;
	View viewBg;
	public static String sAppName = "";

	public MySensorHelper sensorHelper;

	@Override
	protected void onStart() {
		super.onStart();
		// Asks for the whole permission set, with request code 0, only when camera or read-storage
		// access is missing; the other permissions in the list are not checked on their own.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_PHONE_STATE,Manifest.permission.MODIFY_AUDIO_SETTINGS,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.READ_CALENDAR},
					0);
		}
		// Locks the screen to portrait on every start; onResume and onConfigurationChanged reapply
		// the same lock.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setMainTopBar();

		manager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		sensorHelper = new MySensorHelper(this);
		// Created disabled; onResume turns it on only while the home tab is shown.
		sensorHelper.disable();

		mContext = this;
		sAppName = getResources().getString(R.string.app_name);

		try {
			// If building the path throws, the exception is swallowed and sAppDir keeps its
			// previous value.
			String appDir = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + sAppName;
			MainActivity.sAppDir = appDir;
		} catch (Exception e) {
		}
		checkGoogle();

		v_main = findViewById(R.id.v_main);
		v_tabbar = findViewById(R.id.v_tabbar);
		item1 = findViewById(R.id.item1);
		item2 = findViewById(R.id.item2);
		tv_item1 = findViewById(R.id.tv_item1);
		tv_item2 = findViewById(R.id.tv_item2);
		viewBg = findViewById(R.id.view_bg);
		// Needs v_tabbar, found just above; sets the tab bar to its full 44dp height.
		setToobarHigh();

		item1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores a tap on the home tab while it is already shown; after switching back it
				// calls the fragment's onResume directly, since hiding and showing a fragment does
				// not run its lifecycle callbacks.
				if (index != 1) {
					return;
				}
				showFirstPage();
				index = 0;
				mainFragment.onResume();
			}
		});

		item2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (index != 0) {
					return;
				}
				showSecondPage();
				index = 1;
			}
		});

		// The first call creates and adds the HomeFragment; index starts at 0 to match.
		showFirstPage();

		// Loads the FFmpeg binary in the background; all callbacks are empty and an unsupported
		// device is ignored, so nothing here reports whether loading worked.
		FFmpeg ffmpeg = FFmpeg.getInstance(getApplicationContext());
		try {
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure() {
				}

				@Override
				public void onSuccess() {
				}

				@Override
				public void onFinish() {
				}
			});
		} catch (FFmpegNotSupportedException e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the sensor helper only on the home tab; onPause always disables it.
		if (index == 0) {
			sensorHelper.enable();
		} else {
			sensorHelper.disable();
		}
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static Context getAppContext() {
		return MainActivity.mContext;
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorHelper.disable();
	}

	void showFirstPage() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The HomeFragment is created once and kept; on later calls the loaded page is hidden
		// instead, which relies on loadedFragment existing, as it does whenever index is 1.
		if (mainFragment == null) {
			mainFragment = new HomeFragment(manager);
			mainFragment.setTabarView(v_tabbar);
			ft.add(R.id.v_main, mainFragment);
		} else {
			ft.hide(loadedFragment);
		}
		ft.show(mainFragment);
		ft.commit();

		tv_item1.setTextColor(Color.WHITE);
		tv_item2.setTextColor(getResources().getColor(R.color.main_black));
		setMainTopBar();
		// Starts the sensor helper only when the home fragment's checkState reports true.
		if (mainFragment.checkState()) {
			sensorHelper.enable();
		}
	}

	void showSecondPage() {
		// Stops the sensor helper first, so it does not run behind the loaded page.
		sensorHelper.disable();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (loadedFragment == null) {
			loadedFragment = new LoadedFragment();
			ft.add(R.id.v_main, loadedFragment);
		}

		ft.hide(mainFragment);
		ft.show(loadedFragment);
		ft.commit();

		tv_item1.setTextColor(getResources().getColor(R.color.main_black));
		tv_item2.setTextColor(Color.WHITE);
		setLoadedTopBar();
	}

	void setMainTopBar() {
		// The top bar view is inflated and wired once and cached in actionBarHome; later calls
		// only reapply it through setCustomTopBar.
		if (actionBarHome == null) {
			lpHome = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			actionBarHome = LayoutInflater.from(this).inflate(
					R.layout.topbar_main, null);
			setCustomTopBar(lpHome, actionBarHome);
			ImageView img_setting = actionBarHome
					.findViewById(R.id.img_setting);
			img_setting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opening settings is blocked while the home fragment shows an alert.
					if (mainFragment.alertIsShowing()) {
						return;
					}
					Intent intet = new Intent(MainActivity.this,
							SettingActivity.class);
					startActivity(intet);
				}
			});
			wifi_off = actionBarHome
					.findViewById(R.id.img_wifi_off);
			wifi_off.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing CLICK_LOGIN here means a later portrait configuration change locks
					// portrait again instead of passing the rotation to the fragment.
					Communs.ISPORTIONT = true;
					showButtom();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					Communs.CLICK_LOGIN = false;
					mainFragment.wifiOffClick();

				}
			});
			// On the first call from onCreate the fragment does not exist yet, so the button is
			// not passed to it here.
			if (mainFragment != null) {
				mainFragment.wifi_off = wifi_off;
			}
			wifi_off.setVisibility(View.VISIBLE);
			btn_select = null;
		} else {
			setCustomTopBar(lpHome, actionBarHome);
		}
	}

	void setLoadedTopBar() {
		// Same caching as the home bar: inflate and look up the select button once, then reapply
		// the stored view.
		if (actionBarDownload == null) {
			lpDown = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			actionBarDownload = LayoutInflater.from(this).inflate(
					R.layout.topbar_loaded, null);
			setCustomTopBar(lpDown, actionBarDownload);
			btn_select = actionBarDownload
					.findViewById(R.id.btn_select);
			btn_select.setText(getResources().getString(
					R.string.second_page_selected));
		} else {
			setCustomTopBar(lpDown, actionBarDownload);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change hides the tab bar and shrinks it to 1dp; showButtom is what
		// restores it.
		displayButtom();
		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the fragment gets
		// screenChange(1) only while CLICK_LOGIN is set, otherwise portrait is locked again; any
		// other orientation sends screenChange(0).
		if (getResources().getConfiguration().orientation == 1) {
			if (Communs.CLICK_LOGIN) {
				mainFragment.screenChange(1);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			mainFragment.screenChange(0);
		}

	}

	@Override
	public void changeBg(Boolean isPlay) {
		if (isPlay) {
			viewBg.setBackgroundColor(getResources().getColor(
					R.color.dark_slate_blue_bg));
		} else {
			viewBg.setBackgroundColor(getResources().getColor(
					R.color.dark_slate_blue));
		}
	}

	@Override
	public void showDialog() {
		// The dialog is built once with its dismiss button, then only shown again on later calls.
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this).create();
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_tip, null);
			TextView dialog_button = view
					.findViewById(R.id.dialog_button);
			dialog_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setCancelable(false);
			dialog.setContentView(view, new LinearLayout.LayoutParams(300,
					180));
			dialog.setView(view);
			dialog.show();
		} else {
			dialog.show();
		}
	}

	public static String sAppDir = "";

	/**
	 * Creates the folder, with any missing parents, on first use; the mkdirs result is not
	 * checked.
	 */
	public static File getAppDir() {
		File retDir = new File(sAppDir);
		if (!retDir.exists()) {
			retDir.mkdirs();
		}
		return retDir;
	}
	public static void displayButtom() {
		v_tabbar.setVisibility(View.GONE);
		// Static, so it reaches the tab bar through the static field and the stored context, and
		// needs onCreate to have run.
		smellToobarHigh(MainActivity.getAppContext());
	}

	public void showButtom() {
		v_tabbar.setVisibility(View.VISIBLE);
		setToobarHigh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Back first leaves full screen on the shared video player, if there is one, and is
			// then still passed on to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (Communs.mNiceVideoPlayer != null && Communs.mNiceVideoPlayer.isFullScreen()) {
					Communs.mNiceVideoPlayer.exitFullScreen();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static flag so a new instance does not start with it set.
		Communs.CLICK_LOGIN = false;
	}

	public void setToobarHigh() {
		ViewGroup.LayoutParams lp = v_tabbar.getLayoutParams();
		lp.height = Communs.dip2px(this, 44);
		// The cast requires the tab bar's parent to be a RelativeLayout; any other layout would
		// throw ClassCastException here.
		RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
		v_tabbar.setLayoutParams(mlp);
	}

	public static void smellToobarHigh(Context mContext) {
		ViewGroup.LayoutParams lp = v_tabbar.getLayoutParams();
		// Shrinks the bar to 1dp rather than removing it; setToobarHigh returns it to 44dp.
		lp.height = Communs.dip2px(mContext, 1);
		RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
		v_tabbar.setLayoutParams(mlp);
	}

	private void checkGoogle() {
		try {
			boolean isEnable = true;
			GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
			// Records the result in Communs.GOOGLE_ENABLE, and when the user can resolve the
			// problem, also shows the platform's error dialog. Any exception is swallowed and
			// leaves the flag as it was.
			int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
			if (status != ConnectionResult.SUCCESS) {
				if (googleApiAvailability.isUserResolvableError(status)) {
					googleApiAvailability.getErrorDialog(this, status, 2404).show();
				}
				isEnable = false;
			} else {
				Communs.GOOGLE_ENABLE = true;
				Log.e("checkGoogle", "支持谷歌paly");
			}

			if (isEnable == false) {
				Communs.GOOGLE_ENABLE = false;
				Log.e("checkGoogle", "不支持谷歌paly");
			}
		} catch (Exception e) {
		}
	}

	public void showPopwindow() {
		View contentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.share_layout, null);
		final PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		// Shown centred over the main container and shifted 240 pixels down.
		window.showAtLocation((View) this.findViewById(R.id.v_main), Gravity.CENTER, 0, 240);

		TextView shareWe = contentView.findViewById(R.id.text_sharewe);
		TextView shareOther = contentView.findViewById(R.id.text_shareoth);
		shareWe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first option starts the firmware update chain: GoUpdateMode sends the mode
				// command and then calls otaUpdate.
				GoUpdateMode goUpdateMode = new GoUpdateMode();
				goUpdateMode.execute();

				window.dismiss();
			}
		});
		shareOther.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window.dismiss();

			}
		});
	}

	public void otaUpdate() {
		String url = "http://"+CameraCommand.getCameraIp()+CameraCommand.OTA_URL;
		// The firmware is copied from the assets into the app's private files folder, overwriting
		// any earlier copy, and uploaded only if the file exists afterwards.
		File tempFile = new File(getFilesDir().getAbsoluteFile(), "SD_CarDV.bin");
		copyAssets(this,tempFile);
		if (tempFile.exists()) {
			Log.e("tempFile","File exists");
			uploadFile(url, tempFile);
		}
	}

	private void copyAssets(Context mContext,File tempFile) {
		AssetManager assetManager = mContext.getAssets();
		String[] files = null;
		try {
			// Listing the asset root serves only as a check: if it throws, files stays null and
			// the copy is skipped.
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("DanmakuTextureView", "Failed to get asset file list.", e);
		}
		if (null != files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("SD_CarDV.bin");
				out = new FileOutputStream(tempFile);
				copyFile(in, out);

			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + tempFile, e);
				// A part or an old copy must not be uploaded.
				tempFile.delete();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e("in.close()",e.toString());
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(" out.close()",e.toString());
					}
				}
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies in chunks of up to 1024 bytes until read returns -1; the caller closes both
		// streams.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public void uploadFile(String url, File file) {
		VersionActivity.ProgressListener listener = new VersionActivity.ProgressListener() {
			@Override
			public void onProgress(long totalBytes, long remainingBytes, boolean done) {
				// Percent of bytes written, truncated: after a first 2048-byte read of a
				// 10000-byte file, (10000 - 7952) * 100 / 10000 = 20, giving "20%". It reaches 100
				// only when nothing remains, so the finish message is posted once per complete
				// write of the body.
				long lengh = (totalBytes - remainingBytes) * 100 / totalBytes;
				String percent = lengh + "%";
				updateProgressMessageDialog(percent);
				System.out.print(percent);
				if (percent.contains("100")) {
					Message message = new Message();
					message.what = 6;
					// The 4-second delay leaves onFailure time to remove message 6 before the
					// flash step starts.
					mHandler.sendMessageDelayed(message, 4000);
				}
			}
		};
		try {
			OkHttpClient client = new OkHttpClient();
			MultipartBuilder multipartBuilder = new MultipartBuilder();
			multipartBuilder.type(MultipartBuilder.FORM);
			// The firmware goes as a multipart form part named fileupload, under the file's own
			// name, through the counting body built below.
			multipartBuilder.addFormDataPart("fileupload", file.getName(), createCustomRequestBody(MediaType.parse("application/octet-stream"), file, listener));

			RequestBody requestBody = multipartBuilder.build();
			Request request = new Request.Builder().url(url).post(requestBody).build();
			// Asynchronous; a failed upload drops the flash step and says so.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mHandler.removeMessages(6);
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							// A new upload gets a new dialog: a dismissed one is not shown again.
							mProgressDialog = null;
							Toast.makeText(MainActivity.this, R.string.fail, Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// The response body is only printed; the flash step waits not for this but for
					// the progress listener's message 6.
					System.out.print("response.body().string() = " + response.body().string());
				}
			});
		} catch (Exception e) {
			Log.e("IOException", e.toString());
		}
	}

	interface ProgressListener {
		void onProgress(long totalBytes, long remainingBytes, boolean done);
	}

	/**
	 * Streams the file into the request in reads of up to 2048 bytes and reports after each write;
	 * the length comes from file.length(), read again on each call.
	 */
	public static RequestBody createCustomRequestBody(final MediaType contentType, final File file, final VersionActivity.ProgressListener listener) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return contentType;
			}

			@Override
			public long contentLength() {
				return file.length();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				try (Source source = Okio.source(file)) {
					Buffer buf = new Buffer();
					Long remaining = contentLength();
					for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
						sink.write(buf, readCount);
						// Arguments are evaluated left to right, so the done flag sees remaining
						// already reduced: a 4096-byte file reports 2048 and then 0, the second
						// time with done true.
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

	public void updateProgressMessageDialog(String progress) {
		Message message = new Message();
		message.what = 5;
		message.obj = progress;
		mHandler.sendMessage(message);
	}

	/**
	 * Created lazily by the what-5 branch; only onFailure sets it back to null.
	 */
	private ProgressDialog mProgressDialog;
	// what 5: show or update the upload progress; what 6: upload finished, flash the firmware
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage((Message) msg);

			// handleMessage runs on the main thread because the Handler took the activity's looper
			// at field initialisation, which lets progress from the upload thread reach the dialog
			// as messages.
			if (msg.what == 5) {
				// An existing but hidden dialog is left hidden, so progress that arrives after a
				// dismissal is dropped.
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.setMessage((String) msg.obj);
					}
				} else {
					if (mProgressDialog == null) {
						mProgressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.otaup), (String) msg.obj, false);
					}
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
			if (msg.what == 6) {
				// The flash task is started before the dialog is dismissed; OtaFlash then chains
				// to GoUpdate.
				OtaFlash otaFlash = new OtaFlash();
				otaFlash.execute();

				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		}
	};

	public class OtaFlash extends AsyncTask<URL, Integer, String> {
		@Override
		protected String doInBackground(URL... urls) {
			// The flash command is sent only when CameraCommand returns a URL; either way
			// onPostExecute goes on to GoUpdate.
			URL req = CameraCommand.commandOtaFlash();
			if (req != null) {
				CameraCommand.sendRequest(req);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			GoUpdate goUpdate = new GoUpdate();
			goUpdate.execute();
		}
	}

	public class GoUpdate extends AsyncTask<URL, Integer, String> {
		@Override
		protected String doInBackground(URL... urls) {
			URL req = CameraCommand.commandOtaUpdateUrl();
			if (req != null) {
				CameraCommand.sendRequest(req);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Log.e("GoUpdate",s+"?");
			// Restarts the app at SplashActivity in a fresh task, then ends this process, so no
			// state survives the firmware update.
			Intent i = new Intent(MainActivity.this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			MainActivity.this.startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	public class GoUpdateMode extends AsyncTask<URL, Integer, String> {
		@Override
		protected String doInBackground(URL... urls) {
			// Mode command first; onPostExecute then runs otaUpdate on the main thread, which
			// copies and uploads the firmware.
			URL req = CameraCommand.commandOtaModeUrl();
			if (req != null) {
				CameraCommand.sendRequest(req);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Log.e("GoUpdateMode",s+"?");
			otaUpdate();
		}
	}


	/**
	 * Turns an int holding the IPv4 bytes lowest first into dotted text: 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	public static String intToIp(int i) {
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				(i >> 24 & 0xFF);
	}

}
