/*
 * Copies a bundled firmware image into an app-private file, uploads it to a camera over HTTP and
 * tracks progress in a dialog. otaUpdate starts the flow: copyAssets writes the asset SD_CarDV.bin
 * into the files directory, then uploadFile posts it as a multipart form whose body reports each
 * written chunk. When the body reaches 100%, the flash command is sent to the camera. The call is
 * queued with OkHttp, so otaUpdate returns before the upload finishes. One shared dialog is
 * created by showProgressDialog; the other dialog methods change it only while it is showing, and
 * uploadFileResultCallBack moves it along with the camera's reported progress.
 */
package com.peltenix.camthreehundred.comment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.peltenix.camthreehundred.mdc.adapter.CustomCallBack;
import com.peltenix.camthreehundred.util.NetworkUtil;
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
import java.net.URLConnection;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OTAUpdate {
    // OTA update status values
    public static final String OTA_UPDATE_START = "start";
    public static final String OTA_UPDATE_SUCCESS = "pass";
    public static final String OTA_UPDATE_FAIL = "fail";
    /**
     * setContext and deleteUpdateFile replace this, so the context set most recently is the one
     * used for dialogs, toasts and files.
     */
    private Context context;
    /**
     * Created lazily by showProgressDialog and reused afterwards.
     */
    private ProgressDialog mProgressDialog;
    private OtaUpdateListener mListener;


    public OTAUpdate(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public interface OtaUpdateListener {
        void updateStatus(boolean status);
    }

    /**
     * Expects text that starts with CameraCommand.UPLOAD_RESULT followed by a number, for example
     * a report of 4 is shown as (40/100).
     */
    public CustomCallBack uploadFileResultCallBack = new CustomCallBack() {
        @Override
        public void TaskCallBack(Object result) {
            String responseData = (String) result;
            Log.e("TaskCallBack", responseData + "?");
            String str = responseData.substring(CameraCommand.UPLOAD_RESULT.length()).trim();
            Log.e("uploadFile:", str);
            try {
                int index = Integer.parseInt(str);
                uploadProgressDialog(index, 100);
                // From 10 onward the counter is replaced by the update message.
                if (index >= 10) {
                    updateProgressMessageDialog("camera_is_updating_to_new_firmware");
                }
            } catch (Exception e) {
                // result is not a progress value: close the dialog
                dismissProgressDialog();
            }

        }
    };


    public void deleteUpdateFile(Context context) {
        this.context = context;
        Log.d("DanmakuTextureView", "deleteUpdateFile");
        File appDir = context.getFilesDir().getAbsoluteFile();
        final String myFile = "SD_CarDV.bin";
        File tempFile = new File(appDir, myFile);
        if (tempFile.exists()) {
            Log.d("DanmakuTextureView", "deleteUpdateFile: to be delete");
            tempFile.delete();

        }

    }

    /**
     * Errors while building the request are only logged; errors of the call itself arrive in
     * onFailure, which closes the dialog and reports false to the listener.
     */
    public void uploadFile(String url, File tempFile) {


        try {
            OkHttpClient client = new OkHttpClient();
            // Network.getSocketFactory exists from API 21, so older versions keep the client's
            // default sockets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                client.setSocketFactory(NetworkUtil.sWifiNetwork.getSocketFactory());
            }


            MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
            multipartBuilder.addFormDataPart("fileupload", tempFile.getName(), createCustomRequestBody(MediaType.parse("application/octet-stream"), tempFile, new ProgressListener() {
                @Override
                public void onProgress(long totalBytes, long remainingBytes, boolean done) {
                    // Whole percent sent so far: 5000 bytes with 904 remaining gives 4096*100/5000
                    // = 81. Integer division stays below 100 until remaining is 0, so the flash
                    // request is sent once per upload. For an empty file writeTo never calls this,
                    // so no flash request is sent.
                    long progress = (totalBytes - remainingBytes) * 100 / totalBytes;

                    String pro = progress + "%";
                    System.out.print(pro);
                    // once the upload is complete, tell the camera to flash the firmware
                    if (pro.contains("100")) {
                        CameraCommand.sendRequest(CameraCommand.commandOtaFlash());
                    }
                    Log.e("进度", "response.body().string() = " + pro);
                }
            }));

            RequestBody requestBody = multipartBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    dismissProgressDialog();
                    callUpdateListener(false);
                }

                @Override
                public void onResponse(Response response) throws IOException {


                    // The listener is called only from onFailure in this class, so a successful
                    // response is not reported here.
                    System.out.print("response.body().string() = " + response.body().string());
                }
            });

        } catch (Exception ex) {
            Log.e("IOException", ex.toString());
        }

    }

    public void showToastMsg(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Falls back to application/octet-stream when the JDK file name map knows no type for the
     * extension.
     */
    private String guessMimeType(String filename) {

        String type = URLConnection.getFileNameMap().getContentTypeFor(filename);
        if (type == null) {

            type = "application/octet-stream";

        }
        return type;
    }


    public void showProgressDialog() {
        // The format string has no placeholders, so the extra arguments are ignored.
        String message = String.format("OTA updating", 0, 100);
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(context, "OTA", message, false);
        }
        if (mProgressDialog.isShowing() == false) {
            mProgressDialog.show();
        }
    }

    public void uploadProgressDialog(int preSend, int total) {
        // preSend is scaled by 10, so preSend 7 with total 100 shows (70/100).
        String message = String.format("Uploading new firmware to camera. This may take about 3 minutes.(%d/%d)", preSend * 10, total);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    public void updateProgressMessageDialog(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Copies the bundled firmware asset to the given file.
     */

    private void copyAssets(Context context, File filesDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            // Listing only checks that assets can be read; on failure nothing is copied and the
            // target file is left as it was.
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("DanmakuTextureView", "Failed to get asset file list.", e);
            return;
        }
        if (files == null) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open("SD_CarDV.bin");
            // FileOutputStream truncates an existing file, so a previous copy is overwritten, not
            // appended to.
            out = new FileOutputStream(filesDir);
            copyFile(in, out);
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + filesDir, e);
            // A part or an old copy must not be uploaded.
            filesDir.delete();
        } finally {
            // Each stream is closed separately so a failure closing one does not skip the other.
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

    /**
     * Writes only the bytes read on each pass and leaves both streams open for the caller to
     * close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void callUpdateListener(boolean success) {
        if (mListener != null) {
            mListener.updateStatus(success);
        }
    }

    public void otaUpdate(String url) {
        File appDir = context.getFilesDir().getAbsoluteFile();
        final String myFile = "SD_CarDV.bin";
        File tempFile = new File(appDir, myFile);
        // copyAssets deletes the file on a copy error, so the exists check then skips the upload.
        copyAssets(context, tempFile);
        if (tempFile.exists()) {
            Log.e("tempFile", "File exists");
            uploadFile(url, tempFile);
        }
    }

    /**
     * Receives upload progress of a request body.
     */
    interface ProgressListener {
        void onProgress(long totalBytes, long remainingBytes, boolean done);
    }

    /**
     * Streams the file in chunks of at most 2048 bytes, calling the listener after each chunk with
     * the total size and the bytes left.
     */
    public static RequestBody createCustomRequestBody(final MediaType contentType, final File file,
                                                      final ProgressListener listener) {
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
                        // Arguments are evaluated left to right, so done sees the decreased
                        // remaining: a 5000-byte file read as 2048, 2048 and 904 bytes gives 2952,
                        // 904 and 0, and only the last call has done true.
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

    public static void main(String[] args) {

    }

}
