package com.solrotix.radio.io.bitmaps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static helpers for API-level checks, cache locations and the Now Playing image effects. The
 * class has no instances.
 */
public class BitmapUtils {

	/**
	 * Default buffer size, used in BufferedInputStream and BufferedOutputStream.
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	private BitmapUtils() {}
	/**
	 * Workaround for bug pre-Froyo.
	 */
	public static void disableConnectionReuseIfNecessary() {
	    // HTTP connection reuse which was buggy pre-froyo
	    if (BitmapUtils.hasHttpConnectionBug()) {
	        // This turns off HTTP keep-alive for the whole process, so every request opens a new
	        // connection. It applies only below Froyo.
	        System.setProperty("http.keepAlive", "false");
	    }
	}

	/**
	 * Get the size in bytes of a bitmap.
	 * @param bitmap
	 * @return size in bytes
	 */
	@SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
	    // getByteCount exists from API 12. Below that, row bytes × height gives the same count,
	    // e.g. 400 × 100 = 40,000.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) 
	        return bitmap.getByteCount();
	    // Pre HC-MR1
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	@SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
	        return Environment.isExternalStorageRemovable();
	    // Before Gingerbread there is no way to ask, so storage is treated as removable.
	    return true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	@SuppressLint("NewApi")
    public static File getExternalCacheDir(Context context) {
	    if (BitmapUtils.hasExternalCacheDir()) {
	        return context.getExternalCacheDir();
	    }
	    // Before Froyo we need to construct the external cache dir ourselves
	    String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
	    // This builds the same layout by hand: <external root>/Android/data/<package>/cache/.
	    return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * Check how much usable space is available at a given path.
	 *
	 * @param path The path to check
	 * @return The space available in bytes
	 */
	@SuppressLint("NewApi")
    public static long getUsableSpace(File path) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        return path.getUsableSpace();
	    }
	    StatFs stats = new StatFs(path.getPath());
	    // Both factors are widened to long before multiplying. For example, 4,096-byte blocks ×
	    // 1,000,000 free blocks = 4,096,000,000, which is past the int range.
	    return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * Get the memory class of this device (approx. per-app memory limit)
	 *
	 * @param context
	 * @return
	 */
	public static int getMemoryClass(Context context) {
	    // The memory class is given in megabytes.
	    return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static boolean hasHttpConnectionBug() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasActionBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	    * Given an ARGB_8888 image, transform it into an image with a river of Now Playing.
	    * @param original
	    * @return modified image
	    */
	   public static Bitmap createNowPlayingImage(Context context, Bitmap original) {
	       File file = DiskLruCache.getDiskCacheDir(context, "temp.png");
	       file.getParentFile().mkdirs();
	       try {
	           RandomAccessFile dst = new RandomAccessFile(file, "rw");
	           int circleWidth = original.getWidth();
	           int circleHeight = original.getHeight();
	           // circleHeight / 5 is already an int, so heights 100 and 104 both give a 20-row
	           // strip.
	           int riverOfNowPlayingHeight = Math.round(circleHeight / 5);
	           
	           FileChannel channel = dst.getChannel();
	           // This maps twice the ARGB_8888 size (4 bytes per pixel) so the taller copy still
	           // fits. For 100×100, 80,000 bytes are mapped, the pixels fill 40,000, and the
	           // 100×120 bitmap reads 48,000.
	           MappedByteBuffer buffer = channel.map(
	                   FileChannel.MapMode.READ_WRITE,
	                   0,
	                   circleWidth * circleHeight * 8);
	           original.copyPixelsToBuffer(buffer);

	           // The input bitmap is recycled here, so callers must not use it after this call.
	           original.recycle();
	           original = Bitmap.createBitmap(
	                   circleWidth,
	                   circleHeight + riverOfNowPlayingHeight,
	                   Bitmap.Config.ARGB_8888);
	           ((Buffer) buffer).position(0);
	           // copyPixelsToBuffer moved the position past the pixels, and the rewind above
	           // restarts at the first one. Rows past the original height take the bytes that
	           // follow in the mapping.
	           original.copyPixelsFromBuffer(buffer);
	           channel.close();
	           dst.close();

	           // The new bitmap is mutable, so both effects draw into it in place. For a height of
	           // 120, both compute 120 / 6 = 20, which matches the 20 rows added here.
	           original = BitmapUtils.createShineImage(context, original);
	           original = BitmapUtils.createReflectedImage(context, original);
	       } catch (FileNotFoundException e) {
	       } catch (IOException e) {
	       }

	       // Exceptions are ignored, so on an I/O failure the caller gets whatever original refers
	       // to at that point, without the effects.
	       return original;
	   }
	   
    /**
     * Given an ARGB_8888 image, transform it into an image with shine.
     * @param originalImage
     * @return modified image
     */
    public static Bitmap createShineImage(Context context, Bitmap originalImage) {
        
        int circleWidth = originalImage.getWidth();
        int circleHeight = originalImage.getHeight();
        // On a bitmap already extended by a fifth, height / 6 recovers the added strip, e.g. 120 /
        // 6 = 20.
        int riverOfNowPlayingHeight = Math.round(circleHeight / 6);
        // The canvas draws straight into the passed bitmap, which must be mutable.
        Canvas canvas = new Canvas(originalImage);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(2);
        // Opaque white; alpha 33 of 255 then leaves it about 13% opaque.
        paint.setColor(Color.WHITE);
        paint.setAlpha(33);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        Path p = new Path();
		// The outline runs from the top-left corner to 70% across the top edge. It then curves
		// down to the left edge at 70% of the height above the strip, with the control point at
		// 20% of each, and closes back at the origin.
		final float x0 = 0.0f;
		final float y0 = 0.0f;
		// DEFINES THE BIG SPOTLIGHT
		final float x10 = 0.7f * circleWidth;
		final float y10 = 0.0f;
		final float x1 = 0.2f * circleWidth;
		final float y1 = 0.2f * (circleHeight-riverOfNowPlayingHeight);
		// DEFINES THE LOWER LEFT SMALLER SHINE
		final float x20 = 0.0f;
		final float y20 = 0.7f * (circleHeight-riverOfNowPlayingHeight);
		// BACK TO THE ORIGIN 
		final float x30 = 0.0f;
		final float y30 = 0.0f;
		p.setFillType(Path.FillType.EVEN_ODD);
		p.moveTo(x0,y0);
		p.lineTo(x10,y10);
		p.quadTo(x1, y1, x20, y20);
		p.lineTo(x30,y30);
		p.close();
		canvas.drawPath(p, paint);
        
        return originalImage;
    }

	    /**
	     * Given an ARGB_8888 image, transform it into an image with a reflection.
	     * @param originalImage
	     * @return modified image
	     */
	    public static Bitmap createReflectedImage(Context context, Bitmap originalImage) {
	        int circleWidth = originalImage.getWidth();
	        int circleHeight = originalImage.getHeight();
	        int riverOfNowPlayingHeight = Math.round(circleHeight / 6);

	        // Vertical flip
	        Matrix matrix = new Matrix();        
	        matrix.preScale(1, -1);
	        // This takes the strip-high band just above the bottom strip, flipped vertically. For
	        // a height of 120, that band is rows 80–99.
	        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
	                circleHeight - riverOfNowPlayingHeight * 2, circleWidth, riverOfNowPlayingHeight, matrix, false);

	        Canvas canvas = new Canvas(originalImage);
	        // The reflection starts 2 pixels below the strip's top edge. For a height of 120 it
	        // covers rows 102–121, so its last 2 rows fall outside the bitmap.
	        canvas.drawBitmap(reflectionImage, 0, circleHeight - riverOfNowPlayingHeight + 2, null);

	        Paint paint = new Paint();
	        LinearGradient shader = new LinearGradient(0, circleHeight - riverOfNowPlayingHeight, 0, 
	                circleHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
	        paint.setShader(shader);
	        // DST_IN keeps the pixels already there, scaled by the gradient's alpha. The strip
	        // fades from 0x70 (about 44%) at its top to fully transparent at the bottom. The
	        // gradient's RGB is not used.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        canvas.drawRect(0, circleHeight - riverOfNowPlayingHeight, circleWidth, 
	                circleHeight, paint);

	        return originalImage;
	    }
}
