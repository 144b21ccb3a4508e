package com.belderex.yanote.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.belderex.yanote.YaNoteApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Small helpers for units, distances, the radius seek bar scale, picture files and the test log.
 */
public class MixUtils {
    /** Radius at seek bar progress 0, in metres. */
    private static final double MIN_RADIUS = 50;
    /** Radius at the seek bar's max progress is MIN_RADIUS times this. */
    private static final double RADIUS_RANGE = 1000;
    /** Must match android:max of the seek bar in the map layout. */
    private static final int MAX_POINTS = 100;
    /** Longest side of a picture loaded by getScaledBitmap is at most this, in pixels. */
    private static final int MAX_PICTURE_SIDE = 1024;
    private static final String LOG_FILE_NAME = "yanote_log.txt";

    public static float dipToPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * For example, 850 gives "850 m" and 1234 gives "1.2 km".
     */
    public static String formatDist(double metres) {
        if (metres < 1000) {
            return (int) metres + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    /**
     * Seek bar progress 0..MAX_POINTS to a radius from 50 m to 50 km on an exponential scale.
     */
    public static double getExpFromPoints(int points) {
        return MIN_RADIUS * Math.pow(RADIUS_RANGE, (double) points / MAX_POINTS);
    }

    /**
     * Inverse of getExpFromPoints, rounded to the nearest progress.
     */
    public static int getPointsFromExp(double radius) {
        return (int) Math.round(MAX_POINTS * Math.log(radius / MIN_RADIUS) / Math.log(RADIUS_RANGE));
    }

    public static Bitmap getBitmapFromFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes the picture subsampled by a power of two until its longest side is at most
     * MAX_PICTURE_SIDE.
     */
    public static Bitmap getScaledBitmap(String path) {
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (side / sampleSize > MAX_PICTURE_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A file Uri gives its path; a content Uri gives MediaStore's DATA column, or null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Writes the bitmap as JPEG to a new file in dir. Null for a null bitmap or a write failure.
     */
    public static String getSavedBitmapFileName(File dir, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        try {
            File file = File.createTempFile("picture_", ".jpg", dir);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getSavedBitmapTempFileName(Context context, Bitmap bitmap) {
        return getSavedBitmapFileName(context.getCacheDir(), bitmap);
    }

    /**
     * Loads a picture that getSavedBitmapTempFileName wrote, then deletes its file. A null path
     * gives null.
     */
    public static Bitmap takeBitmapFromTempFile(String path) {
        Bitmap bitmap = getScaledBitmap(path);
        if (path != null)
            new File(path).delete();
        return bitmap;
    }

    public static String getBase64StringFromBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file's bytes as Base64. Null for a null, empty or missing path or a read failure.
     */
    public static String getBase64StringFromFile(String path) {
        if (path == null || path.length() == 0)
            return null;
        File file = new File(path);
        if (!file.exists())
            return null;
        try {
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the Base64 picture into a new file in dir. Null for null or a write failure.
     */
    public static String getSavedBase64TempFileName(File dir, String base64) {
        if (base64 == null)
            return null;
        try {
            File file = File.createTempFile("picture_", ".jpg", dir);
            FileOutputStream out = new FileOutputStream(file);
            out.write(Base64.decode(base64, Base64.DEFAULT));
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In test mode appends the line to a log file in external storage. Failures are ignored.
     */
    public static void writeLog(String line) {
        if (!YaNoteApplication.IS_TEST_MODE)
            return;
        try {
            FileWriter writer = new FileWriter(
                    new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME), true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            // logging must not stop the caller
        }
    }
}
