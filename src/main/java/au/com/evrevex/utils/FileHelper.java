/*
 * Static helpers for files on Android external storage: building paths in public media folders,
 * deriving names and extensions, reading a file as bytes or a Bitmap, and writing bitmaps,
 * thumbnails and copies. Several methods chain together: extractFileName relies on
 * getFileExtension, so the file must already exist, and generateVideoThumbnail hands its frame to
 * saveBitmapToFile. writeFromUriToFile writes into a file from getTempFile. The two
 * saveFileToExternalStoragePublicDirectory overloads copy only when StorageHelper reports mounted
 * storage. Bad arguments, including empty strings, are reported as NullPointerException.
 */
package au.com.evrevex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import au.com.evrevex.extensions.ELog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper
{
    private static final String LOG_TAG = "File Helper";

    /**
     * Builds <public directory for type>/<folderName>/<fileName> and creates the folder chain if
     * it is missing; the returned File itself is not created on disk here.
     */
    public static File createFileInExternalStoragePublicDirectory(String type, String folderName,
            String fileName) throws NullPointerException
    {
        if (type == null || folderName == null || fileName == null || folderName.isEmpty()
                || fileName.isEmpty())
        {
            // Empty strings are reported with the same NullPointerException as nulls, so callers
            // handle one exception type for any bad argument.
            throw new NullPointerException("Please check all parameters. They cannot be "
                    + "null or empty.");
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(type),
                folderName);
        if (!mediaStorageDir.exists())
        {
            mediaStorageDir.mkdirs();
        }
        
        // For example, Environment.DIRECTORY_PICTURES with folder "MyApp" and name "a.jpg" gives
        // ".../Pictures/MyApp/a.jpg".
        return new File((mediaStorageDir.getPath()) + File.separator + fileName);
    }

    /**
     * Returns the name without its extension, e.g. "photo.jpg" gives extension "jpg" and the
     * substring drops ".jpg" to give "photo"; a name with no dot is returned whole. Throws
     * FileNotFoundException if the file does not exist, because getFileExtension requires it.
     */
    public static String extractFileName(File file) throws NullPointerException,
            FileNotFoundException
    {
        if (file == null)
        {
            throw new NullPointerException("file cannot be null");
        }
        
        String extension = getFileExtension(file);
        String fileName = file.getName();
        // A name made only of an extension, such as ".nomedia", splits to ["", "nomedia"], ends
        // with ".nomedia" and therefore yields the empty string; "a.tar.gz" yields "a.tar".
        return fileName.endsWith("." + extension) ? fileName.substring(0, fileName.length() - extension.length() - 1) : fileName;
    }

    /**
     * Only the video must exist; thumbFile is created or overwritten as a full-quality JPEG of the
     * MINI_KIND thumbnail. Returns false when the video cannot be decoded into a thumbnail.
     */
    public static boolean generateVideoThumbnail(File videoFile, File thumbFile)
            throws NullPointerException, IOException
    {
        if (videoFile == null || thumbFile == null)
        {
            throw new NullPointerException("videoFile or thumbFile is null");
        }
        else if (!videoFile.exists())
        {
            throw new FileNotFoundException("videoFile or thumbFile does not exist");
        }

        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        // The && short-circuits, so thumbFile is neither opened nor truncated when the video gives
        // no thumbnail.
        return thumbnail != null && saveBitmapToFile(thumbFile, thumbnail, Bitmap.CompressFormat.JPEG, 100);
    }

    public static Bitmap getBitmapFromFile(File file) throws NullPointerException
    {
        if (file == null)
        {
            throw new NullPointerException("file cannot be null");
        }
        else if (BitmapFactory.decodeFile(file.getAbsolutePath()) == null)
        {
            throw new NullPointerException("The file (" + file.getAbsolutePath()
                    + ") could not be decoded to a Bitmap.");
        }
        
        ELog.i(LOG_TAG, FileHelper.getFileSize(file, FileSizeUnit.BYTES));
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Reads the whole file into memory in one array; an empty file gives a zero-length array.
     */
    public static byte[] getByteArrayFromFile(File file) throws NullPointerException, IOException
    {
        if (file == null)
        {
            throw new NullPointerException("file cannot be null");
        }
        byte[] data = null;
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try
        {
            long longlength = f.length();
            // Narrowing to int and comparing detects sizes above Integer.MAX_VALUE: 3,000,000,000
            // bytes becomes -1,294,967,296 as an int, differs from the long, and is rejected.
            int length = (int) longlength;
            if (length != longlength)
            {
                throw new IOException("File size >= 2 GB");
            }
            data = new byte[length];
            // readFully keeps reading until the array is full and throws EOFException if the file
            // ends first.
            f.readFully(data);
        }
        catch (IOException e)
        {
            // Callers see a plain IOException that carries only the original message.
            throw new IOException(e.getMessage());
        }
        finally
        {
            // Closing in finally releases the file on both the success and the failure path.
            f.close();
        }
        return data;
    }

    /**
     * Returns the text after the last dot, or the whole name when there is none. Trailing empty
     * pieces are dropped by split, so "photo." gives "photo".
     */
    public static String getFileExtension(File file) throws NullPointerException,
            FileNotFoundException
    {
        if (file == null)
        {
            throw new NullPointerException("file cannot be null");
        }
        else if (!file.exists())
        {
            throw new FileNotFoundException(file.getAbsolutePath() + " does not exist");
        }
        
        // The dot is escaped because split takes a regular expression, in which a bare "." matches
        // any character.
        String[] filenameArray = file.getName().split("\\.");
        String extension = filenameArray[filenameArray.length - 1];
        return extension;
    }

    public static String getFileExtension(String path) throws NullPointerException,
            FileNotFoundException
    {
        return getFileExtension(new File(path));
    }

    /**
     * Produces prefix_yyyyMMdd_HHmmss followed by fileFormat as given, so fileFormat must include
     * its own dot, e.g. ".jpg". Two calls within the same second return the same name.
     */
    public static String generateFileName(String prefix, String fileFormat)
            throws NullPointerException
    {
        if (prefix == null || prefix.equals("") || fileFormat == null || fileFormat.equals(""))
        {
            throw new NullPointerException("prefix or fileFormat is null or empty");
        }
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
                new Date());
        return prefix + "_" + timeStamp + fileFormat;
    }

    /**
     * Integer division truncates: 1,572,864 bytes gives "1536 kilobyte(s)" and "1 megabyte(s)". A
     * missing file is also reported as NullPointerException, and a null unit throws in the switch.
     */
    public static String getFileSize(File file, FileSizeUnit unit) throws NullPointerException
    {
        if (file == null || !file.exists())
        {
            throw new NullPointerException("file cannot be null");
        }
        String output = "";
        long fileSize = file.length();
        switch (unit)
        {
            case BYTES:
                output = fileSize + " byte(s)";
                break;

            case KILOBYTES:
                output = fileSize / 1024 + " kilobyte(s)";
                break;

            case MEGABYTES:
                output = fileSize / 1024 / 1024 + " megabyte(s)";
                break;
            default:
                break;
        }
        // The "=====" framing makes the value stand out when it is written to the log.
        return "===== " + output + " =====";
    }

    /**
     * Storage is checked before the name, and an existing file is returned as it is, with its
     * contents intact; otherwise an empty file is created.
     */
    public static File getTempFile(Context context, String fileName) throws IOException,
            NullPointerException
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            throw new IOException("External storage not mounted");
        }
        else if (fileName == null || fileName.equals(""))
        {
            throw new NullPointerException("fileName cannot be null or empty");
        }

        // The cast requires the context to be an Activity; an application or service Context
        // throws ClassCastException.
        File file = new File(((Activity) context).getExternalFilesDir(null), fileName);
        if (!file.exists() && !file.createNewFile())
        {
            throw new IOException(file + " could not be created");
        }
        return file;
    }

    /**
     * Opening the stream creates or truncates the file. The result is the value from
     * Bitmap.compress, which reports whether the encoding succeeded.
     */
    public static boolean saveBitmapToFile(File file, Bitmap bitmap,
            Bitmap.CompressFormat compressFormat, int quality) throws FileNotFoundException,
            IOException
    {
        try
        {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
                // The return value is computed before finally runs. Closing then flushes the
                // buffered bytes to disk, and if close throws, that IOException replaces the
                // result.
                return bitmap.compress(compressFormat, quality, os);
            }
            finally
            {
                os.close();
            }
        }
        catch (FileNotFoundException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Makes sure the type/folderName directory exists, then copies source to destination, which is
     * given separately and need not lie in that directory. Returns false when storage is not
     * writable-mounted or both paths are the same.
     */
    public static boolean saveFileToExternalStoragePublicDirectory(String type, String folderName,
            File source, File destination) throws NullPointerException, IOException
    {
        if (type == null || folderName == null || source == null || destination == null
                || type.equals("") || folderName.equals(""))
        {
            throw new NullPointerException("Please check all parameters. They cannot be "
                    + "null or empty.");
        }

        if (StorageHelper.getStorageStatus().equals(Environment.MEDIA_MOUNTED))
        {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(type),
                    folderName);
            if (!mediaStorageDir.exists())
            {
                mediaStorageDir.mkdirs();
            }

            // Opening a FileOutputStream truncates its file, so copying a file onto itself would
            // empty it before any byte was read.
            if (!source.getAbsolutePath().equals(destination.getAbsolutePath()))
            {
                try (FileInputStream is = new FileInputStream(source);
                        FileOutputStream os = new FileOutputStream(destination))
                {
                    FileChannel ic = is.getChannel();
                    FileChannel oc = os.getChannel();
                    // Copies from position 0 through the source's size at this moment;
                    // try-with-resources closes both streams and their channels.
                    ic.transferTo(0, ic.size(), oc);
                }
                return true;
            }
        }
        
        return false;
    }

    /**
     * The same copy as the overload above, without creating any directory first.
     */
    public static boolean saveFileToExternalStoragePublicDirectory(File source, File destination)
            throws NullPointerException, IOException
    {
        if (source == null || destination == null)
        {
            throw new NullPointerException("source or destination is null");
        }

        if (StorageHelper.getStorageStatus().equals(Environment.MEDIA_MOUNTED))
        {
            if (!source.getAbsolutePath().equals(destination.getAbsolutePath()))
            {
                try (FileInputStream is = new FileInputStream(source);
                        FileOutputStream os = new FileOutputStream(destination))
                {
                    FileChannel ic = is.getChannel();
                    FileChannel oc = os.getChannel();
                    ic.transferTo(0, ic.size(), oc);
                }
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reads fromFilePath as a plain file path and writes into getTempFile(context, toFilePath), so
     * toFilePath is a name under the app's external files directory. The target is overwritten,
     * not appended. Returns true or throws.
     */
    public static boolean writeFromUriToFile(Context context, String fromFilePath, String toFilePath) throws IOException
    {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(fromFilePath));
            bos = new BufferedOutputStream(new FileOutputStream(FileHelper.getTempFile(context, toFilePath), false));
            
            byte[] buf = new byte[1024];
            int len;
            
            // Write only the bytes actually read in each chunk
            while ((len = bis.read(buf)) != -1)
            {
                bos.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (bis != null)
                {
                    bis.close();
                }
                if (bos != null)
                {
                    // Closing the buffered output stream flushes the last chunk still held in its
                    // buffer.
                    bos.close();
                }
            }
            catch (IOException e)
            {
                throw e;
            }
        }
        
        return true;
    }
    
    /**
     * Overwrites destination. The input channel is opened before the try, so a failure to open the
     * destination still closes it in finally.
     */
    public static void copyFile(File source, File destination) throws IOException {

        FileChannel inChannel = new FileInputStream(source).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(destination).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } 
        finally
        {
            if (inChannel != null)
            {
                inChannel.close();              
            }
            
            if (outChannel != null)
            {
                outChannel.close();
            }
        }
     }

    /**
     * Units for getFileSize, each step a factor of 1024.
     */
    public enum FileSizeUnit
    {
        BYTES, KILOBYTES, MEGABYTES
    }

    /**
     * toString gives the bare lowercase extension, e.g. JPG gives "jpg", without the dot that
     * generateFileName expects.
     */
    public enum FileType
    {
        JPG("jpg"), MP4("mp4");

        private final String _inString;

        private FileType(String s)
        {
            this._inString = s;
        }

        @Override
        public String toString()
        {
            return _inString;
        }
    }
}
