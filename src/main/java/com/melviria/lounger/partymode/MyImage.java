/*
 * Holds no state. Decoding runs in two passes: the first reads only the bounds, and the second
 * decodes at a power-of-two sample size, so a large photo is never loaded at full size. The other
 * helpers turn pictures into base64 JPEG and back, crop to a circle, make new file paths in the
 * public Pictures folder or in the app's profile-picture folder, and download a picture over HTTP.
 * The Uri decoder and the download log a failure and return null.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers for the pictures: sampled decoding, base64 JPEG, circle crop, new file paths
 * and downloads.
 */
public class MyImage {

    private static final String TAG = "MyImage";

    /**
     * Returns null for a null path or a file that can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first pass fills only outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen sample size and returns null if the
        // file can't be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the first decode uses it up, and
            // try-with-resources closes each one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: a 4000x3000 picture for 500x500 goes to 2 (2000x1500), then to 4 (1000x750),
        // then stops because 3000/8 = 375 is under 500, so it returns 4. A picture already smaller
        // than requested keeps 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 0 when the external storage can be written, else the id of the string that says why not.
     */
    public static int getExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // Only a writable mount gives 0. The resource ids returned otherwise are nonzero, so
        // callers can test for 0.
        if (Environment.MEDIA_MOUNTED.equals(state)) return 0;
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return R.string.storage_read_only;
        return R.string.storage_not_available;
    }

    public static String getNewAbsoluteExternalImagePath() {
        // IMAGE_PATH is the app's subfolder under the public Pictures folder.
        return newImagePath(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Globals.IMAGE_PATH));
    }

    public static String getNewAbsoluteInternalImagePath(Context context) {
        return newImagePath(new File(context.getFilesDir(), Globals.INTERNAL_PROFILE_PIC_DIR));
    }

    /**
     * Creates an empty file with a unique name in the folder, so two calls never share a path.
     */
    private static String newImagePath(File dir) {
        // The result of mkdirs is ignored, so a folder that can't be made shows up as the
        // IOException below.
        dir.mkdirs();
        try {
            // createTempFile inserts random characters between prefix and suffix and creates the
            // file, giving names like IMG_<millis>_<random>.jpg.
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir).getAbsolutePath();
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            // If creating the file fails, a path named by nanoTime in the same folder is returned
            // without creating the file.
            return new File(dir, "IMG_" + System.nanoTime() + ".jpg").getAbsolutePath();
        }
    }

    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP gives a single line with no line breaks, so the text can go into a JSON field as
        // it is.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        // A string that isn't base64 makes Base64.decode throw IllegalArgumentException; bytes
        // that aren't a picture give null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The largest centred circle of the bitmap, transparent outside.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The side is the shorter dimension, so an 80x60 bitmap gives a 60x60 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque disc drawn first serves as the mask for the next draw.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the source pixels only where the disc is already opaque, so the output
        // stays transparent outside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the bitmap: 80x60 into 60 draws at x = -10 and y = 0, which cuts 10
        // pixels off each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Downloads and decodes a picture; null when it can't be had.
     */
    public static Bitmap getBitmapFromURL(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // HttpURLConnection throws an IOException for an error status such as 404, so a
                // missing picture gives null. A body that isn't a picture gives null from
                // decodeStream.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.i(TAG, e.toString());
            return null;
        }
    }
}
