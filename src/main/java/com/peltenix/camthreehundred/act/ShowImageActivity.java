/*
 * Shows a photo decoded from a local file path in a `MatrixImageView`. The title is the passed
 * name or, failing that, the current file node's time. The path comes from the intent extra "img",
 * or else from the static `NET_MEDIA_URL` that `newInstance` sets. `saveImageToGallery` writes a
 * bitmap as JPEG into a DASHCAM folder on external storage and asks the media scanner to index it.
 */
package com.peltenix.camthreehundred.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.peltenix.camthreehundred.R;
import com.peltenix.camthreehundred.base.BaseAct;
import com.peltenix.camthreehundred.comment.MatrixImageView;
import com.peltenix.camthreehundred.util.Communs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowImageActivity extends BaseAct {

    /**
     * Static, so a path stored by `newInstance` is still there for the next `onCreate` and is
     * shared across instances.
     */
    private static String NET_MEDIA_URL;


    /**
     * Only stores the URL in the static field; the returned object is not started or shown.
     */
    public static ShowImageActivity newInstance(String url) {
        ShowImageActivity fragment = new ShowImageActivity();
        NET_MEDIA_URL = url;
        return fragment;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        this.setBackActionListener(new OnBaseActBarBackActionListener() {

            @Override
            public void backeAction() {
                ShowImageActivity.this.finish();
            }
        });


        // LoadPhotoFragment hands its photo over as the extras "img" (path) and "name".
        if (getIntent().getStringExtra("img") != null) {
            NET_MEDIA_URL = getIntent().getStringExtra("img");
        }
        // `BitmapFactory.decodeFile` returns null for a path it cannot decode, and that null is
        // then passed to the view.
        Bitmap imagebit = BitmapFactory.decodeFile(NET_MEDIA_URL);

        MatrixImageView imgShow = findViewById(R.id.img_show);
        imgShow.setImageBitmap(imagebit);

        String name = getIntent().getStringExtra("name");
        // If the "name" extra is absent, the title falls back to `Communs.FILE_NODE.mTime`.
        setCenterTitle(name != null ? name : Communs.FILE_NODE.mTime);

    }


    public boolean saveImageToGallery(Context context, Bitmap bmp) {

        // 注意，场景：SD卡的挂载，内部存储和外部存储的概念，需要添加用户权限
        // 首先保存图片
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DASHCAM";
        File appDir = new File(root);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Named by the current time in milliseconds, so two saves within the same millisecond
        // would share one file name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        boolean isSuccess = false;
        // The stream is closed however the write ends.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // JPEG quality 60 on the 0–100 scale. The method returns this compress result, while
            // the scan broadcast is sent whatever it was.
            isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();

            Uri uri = Uri.fromFile(file);

            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri));
        } catch (IOException e) {
            e.printStackTrace();
            // An open or write failure returns false and sends no scan broadcast.
            return false;
        }

        return isSuccess;
    }

}
