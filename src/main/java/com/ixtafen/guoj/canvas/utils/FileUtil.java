/*
 * Groups file, network and conversion helpers. Objects are read and written with Java object
 * streams, and files are copied byte for byte; saveImageToGallery builds on copyFile. Failures are
 * printed and reported as null or false, or not reported at all in copyFile, rather than thrown.
 * The toMyPainting overloads turn PaintingData or PaintingDraft records into a MyPainting.
 */
package com.ixtafen.guoj.canvas.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ixtafen.guoj.canvas.action.base.BaseAction;
import com.ixtafen.guoj.canvas.bean.MyPainting;
import com.ixtafen.guoj.canvas.bean.base.Point;
import com.ixtafen.guoj.canvas.painting.PaintingData;
import com.ixtafen.guoj.canvas.painting.PaintingDraft;
import com.ixtafen.guoj.canvas.painting.record.PointRecord;
import com.ixtafen.guoj.canvas.records.base.ActionRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {

    /**
     * Returns null when the file is missing or unreadable, when it names a class that cannot be
     * loaded, or when the stored object is itself null.
     */
    public static Serializable readSerializable(String path) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
            ois = new ObjectInputStream(fis);
            return (Serializable) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Creates or truncates the file at path. Both streams are flushed here because fos is closed
     * before oos in the finally block, so buffered object data must already be written. An
     * IOException, such as an unserializable field, returns false and may leave a partial file.
     */
    public static boolean writeSerializable(Serializable serializable, String path) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(path));
            oos = new ObjectOutputStream(fos);
            oos.writeObject(serializable);
            oos.flush();
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Overwrites toPath in 1 KB chunks. Errors are only printed, so a failed copy can leave toPath
     * partly written with no sign to the caller, and failures on close are ignored.
     */
    public static void copyFile(String fromPath, String toPath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(new File(fromPath));
            fos = new FileOutputStream(new File(toPath));
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Keeps the source file name, so /x/a.png becomes <external>/doodle/a.png and replaces any
     * earlier file with that name. The destination path is returned even if the copy failed. The
     * broadcast asks the media scanner to index the file so gallery apps can list it.
     */
    public static String saveImageToGallery(Context context, String path, boolean postBroadcast) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "doodle";
        File folderFile = new File(filePath);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        String name = new File(path).getName();
        copyFile(path, filePath + File.separator + name);
        if (postBroadcast) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(filePath + File.separator + name);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
        return filePath + File.separator + name;
    }

    /**
     * Makes a blocking HTTP request on the calling thread, which Android rejects on the main
     * thread. Returns null for a malformed url, a connection or read error, or data that
     * BitmapFactory cannot decode.
     */
    public static Bitmap downloadBitmap(String url) {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (u == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream stream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Copies the name, the draw-in-picture flag and the color. It then builds one BaseAction per
     * action record, in order, with that record's color, radius, brush name and a Point for each
     * recorded point.
     */
    public static MyPainting toMyPainting(PaintingData paintingData){
        Log.i("FileUtil", "toMyPainting: PaintingData");
        MyPainting myPainting = new MyPainting();
        myPainting.setName(paintingData.getName());
        myPainting.setDrawInPic(paintingData.isDrawInPic());
        myPainting.setColor(paintingData.getColor());
        for (int p = 0; p < paintingData.getActions().size(); p++) {
            ActionRecord action = paintingData.getAction(p);
            BaseAction baseAction = new BaseAction();
            baseAction.setColor(action.getColor());
            baseAction.setRadius(action.getRadius());
            baseAction.setBrushName(action.getBrushName());
            for (int i = 0; i < action.getPoints().size(); i++) {
                PointRecord pointRecord = action.getPoint(i);
                Point point = new Point(pointRecord.getX(), pointRecord.getY());
                baseAction.getPoints().add(point);
            }
            myPainting.addAction(baseAction);
        }
        return myPainting;
    }

    /**
     * Applies the same conversion as the PaintingData overload, here to a draft.
     */
    public static MyPainting toMyPainting(PaintingDraft painting){
        Log.i("FileUtil", "toMyPainting: PaintingDraft");
        MyPainting myPainting = new MyPainting();
        myPainting.setName(painting.getName());
        myPainting.setDrawInPic(painting.isDrawInPic());
        myPainting.setColor(painting.getColor());
        for (int p = 0; p < painting.getActions().size(); p++) {
            ActionRecord action = painting.getAction(p);
            BaseAction baseAction = new BaseAction();
            baseAction.setColor(action.getColor());
            baseAction.setRadius(action.getRadius());
            baseAction.setBrushName(action.getBrushName());
            for (int i = 0; i < action.getPoints().size(); i++) {
                PointRecord pointRecord = action.getPoint(i);
                Point point = new Point(pointRecord.getX(), pointRecord.getY());
                baseAction.getPoints().add(point);
            }
            myPainting.addAction(baseAction);
        }
        return myPainting;
    }
}
