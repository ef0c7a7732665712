package au.com.evrevex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;

public class BitmapHelper
{
    /**
     * Throws FileNotFoundException for a missing file and, like FileHelper.getBitmapFromFile,
     * NullPointerException for one that cannot be decoded.
     */
    public static Bitmap imageFileToBitmap(File file) throws FileNotFoundException
    {
        if (!file.exists())
        {
            throw new FileNotFoundException(file.getAbsolutePath() + " does not exist");
        }
        return FileHelper.getBitmapFromFile(file);
    }

    /**
     * Returns a new bitmap of 2 * radius pixels square holding a circle cut from the centre square
     * of bitmap; the corners are transparent.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int radius)
    {
        int diameter = radius * 2;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);
        // Keeps the picture only where the circle was drawn
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, diameter, diameter), paint);

        return output;
    }
}
