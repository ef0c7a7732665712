package au.com.evrevex.interfaces;

import au.com.evrevex.exceptions.SaveFileException;

import java.io.File;

/**
 * Outcome of an ImageCopyTask, called on the UI thread.
 */
public interface ImageCopyTaskListener
{
    void onCopyImageComplete(File newFile);

    void onCopyImageFailed(SaveFileException e);
}
