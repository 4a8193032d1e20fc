/*
 * Keeps the dashcam media on external storage and the settings in SharedPreferences. Photos go
 * into DASHCAM, videos into DASHCAM/DASHCAM_videos and PNG thumbnails into that folder's thumb
 * subfolder, so the listing methods skip subfolders. Thumbnail names drop the video name's
 * extension, and getThumbWithName repeats that rule so deletePhotos can remove a thumbnail
 * together with its file. Settings are one JSON string under the "settings" key, written by
 * saveSettings, read by getSettings and removed by clearSettings.
 */
package com.peltenix.camthreehundred.tool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peltenix.camthreehundred.base.MainApplication;
import com.peltenix.camthreehundred.model.ImageModel;
import com.peltenix.camthreehundred.model.SetModel;
import com.peltenix.camthreehundred.util.Dbug;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Creates the folder, DASHCAM included, on first use so the returned path can be written to at
     * once.
     */
    public static String getVideoRecordPath() {
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/DASHCAM/DASHCAM_videos");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file.getPath();
    }
    /**
     * 保存截取到的图片到sd卡
     */
    public static void saveBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and every failure inside is caught and only printed, so
        // callers learn of a result only through the "image_save" broadcast.
        if (bitmap != null) {
            try {
                //判断SDCard是否存在
                boolean sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                File storePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "DASHCAM");
                if (!storePath.isDirectory()) {
                    storePath.mkdirs();
                }
                //新建文件，将截取到的图片保存到新建的文件中
                File imgFile = new File(storePath, Long.toString(System.currentTimeMillis()) + ".jpg");

                // When external storage is not mounted the file is removed and the exception jumps
                // to the catch, so nothing is written.
                if (sdCardExit) {
                } else {
                    //删除文件
                    imgFile.delete();
                    throw new Exception("创建文件失败!");
                }
                FileOutputStream fos = new FileOutputStream(imgFile);
                // Quality 90 is on the 0–100 JPEG scale; compress reports failure through its
                // return value, which the check below relies on.
                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                Uri uri = Uri.fromFile(imgFile);
                // The media scanner is asked to index the file before the success check, so it
                // also runs for a file that is then deleted.
                MainApplication.getContext().sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                // Listeners get the saved path in the "img" extra of an "image_save" broadcast
                // only when compression succeeded.
                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra("img", imgFile.toString());
                    intent.setAction("image_save");
                    MainApplication.getApplication().sendBroadcast(intent);
                } else {
                    imgFile.delete();//删除文件
                    Dbug.e("photo save", "照片保存失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static long getFileSize(File f) throws Exception {

        long size = 0;
        // Returns the byte count that available() reports for an existing file; a missing file is
        // created empty and reported as 0.
        if (f.exists()) {

            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();

        } else {
            f.createNewFile();
        }

        return size;
    }

    public static List<ImageModel> getPhotos(){
        List<ImageModel> list=new ArrayList<>();
        File storePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
        + File.separator + "DASHCAM");
        // A missing folder yields an empty list rather than null.
        if(!storePath.isDirectory()){
            return list;
        }

        File[] files=storePath.listFiles();
        if(files!=null&&files.length>0) {
            for (File file : files) {
                // Skips subfolders such as DASHCAM_videos, so only plain files, of any extension,
                // become entries.
                if (!file.isDirectory()) {
                    ImageModel model = new ImageModel();
                    model.setName(file.getName());
                    model.setPath(file.getPath());
                    list.add(model);
                }
            }
        }
        return list;
    }
    public static List<ImageModel> getVideos(){
        List<ImageModel> list=new ArrayList<>();
        File sdcard_filedir=Environment.getExternalStorageDirectory();
        File snapFileDir = new File(sdcard_filedir.toString() + "/DASHCAM/DASHCAM_videos");
        // Unlike getVideoRecordPath this does not create the folder; a missing one yields an empty
        // list, and the thumb subfolder is skipped below.
        if(!snapFileDir.isDirectory()){
            return list;
        }

        File[] files=snapFileDir.listFiles();
        if(files!=null&&files.length>0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    ImageModel model = new ImageModel();
                    model.setName(file.getName());
                    model.setPath(file.getPath());
                    list.add(model);
                }
            }
        }
        return list;
    }

    /**删除照片*/
    public static void deletePhotos(List<ImageModel> images){
        // Each file's thumbnail is deleted with it, its path derived from the file name; a name
        // without a dot makes getThumbWithName throw, which stops the loop and leaves the later
        // entries. Delete results are not checked, so files that are already gone pass quietly.
        for(ImageModel imageModel:images){
            File  file=new File(imageModel.getPath());
            String path=getThumbWithName(file.getName());
            File thumb=new File(path);
            thumb.delete();
            file.delete();
        }
    }

    public static void saveThumb(Bitmap bitmap,String name){
        // Returns after a log entry when either argument is null; other failures are caught and
        // printed.
        if(bitmap==null||name==null){
            Dbug.e("saveThumb","no bitmib or no name");
            return;
        }
        try {
            //判断SDCard是否存在
            boolean sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            //获取SDCard的根目录
            File storePath = Environment.getExternalStorageDirectory();
            File snapFileDir = new File(storePath.toString() + "/DASHCAM/DASHCAM_videos/thumb");
            if (!snapFileDir.isDirectory()) {
                snapFileDir.mkdirs();
            }
            // The name is used as given, so it must already lack the extension for
            // getThumbWithName to find it, e.g. "clip" is stored as thumb/clip.png.
            File imgFile = new File(snapFileDir, name+ ".png");
            if (sdCardExit) {
            } else {
                imgFile.delete();//删除文件
                throw new Exception("创建文件失败!");
            }
            FileOutputStream fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getThumbWithName(String videoName){
        File sdcard_filedir=Environment.getExternalStorageDirectory();
        // Cuts at the first dot, so "clip.mp4" maps to .../DASHCAM/DASHCAM_videos/thumb/clip.png
        // and "a.b.mp4" to .../thumb/a.png; without a dot indexOf gives -1 and substring throws.
        String str_temp=videoName.substring(0,videoName.indexOf("."));
        return sdcard_filedir.toString() + "/DASHCAM/DASHCAM_videos/thumb/"+str_temp+".png";
    }

    public static void saveViedoBitmap(Bitmap mbitmap,String videoName){
        if(mbitmap==null)
            return;
        // Strips the extension the same way as getThumbWithName, so this thumbnail is the one that
        // method points to; this runs outside the try, so a name without a dot throws to the
        // caller.
        String str_temp=videoName.substring(0,videoName.indexOf("."));
        try {
            //判断SDCard是否存在
            boolean sdCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            //获取SDCard的根目录
            File storePath = Environment.getExternalStorageDirectory();
            Log.e("ssh",storePath.toString());
            File snapFileDir = new File(storePath.toString() + "/DASHCAM/DASHCAM_videos/thumb");
            if(!snapFileDir.isDirectory()){
                snapFileDir.mkdirs();
            }
            File imgFile = new File(snapFileDir, str_temp+ ".png");
            if (sdCardExit) {
            } else {
                imgFile.delete();//删除文件
                throw new Exception("创建文件失败!");
            }
            FileOutputStream fos = new FileOutputStream(imgFile);
            Dbug.i("视频缩略图保存:","成功");
            mbitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettings(List<SetModel> settings, Context context) {
        Gson gson = new Gson();
        // The whole list becomes one JSON array string; commit writes synchronously, so the value
        // is stored when this returns.
        String settingsJson = gson.toJson(settings);
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Dbug.i("save settings",settingsJson);
        editor.putString("settings",settingsJson);
        editor.commit();
    }

    public static List<SetModel> getSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String settingsJson = sp.getString("settings",null);
        List<SetModel> settings;
        if(settingsJson!=null){
            Gson gson = new Gson();
            settings = gson.fromJson(settingsJson,new TypeToken<List<SetModel>>(){}.getType());
            // A missing key, a JSON null or an empty array all give null, so callers treat null as
            // no saved settings.
            if(settings!=null&&settings.size()!=0)
                return settings;
        }
        return null;
    }

    public static void clearSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Storing null for a key removes it, so getSettings returns null afterwards.
        editor.putString("settings",null);
        editor.commit();
    }

    /**
     * Closes each stream that was opened, however the work with it ended.
     */
    public static void close(Closeable... streams) {
        for (Closeable stream : streams) {
            // Null entries are skipped and an IOException from one stream is printed without
            // stopping the rest, so every non-null stream gets a close attempt.
            if (stream == null) continue;
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
