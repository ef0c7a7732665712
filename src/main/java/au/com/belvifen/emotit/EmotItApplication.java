/*
 * Sets up process-wide services when the app starts and holds small pieces of state that screens
 * hand to one another. onCreate registers the crash reporter, starts analytics, configures the web
 * API and upload namespace, the image loader, the font and StrictMode logging. It then starts a
 * copy of the bundled database if the file is missing. A held conversation and a temporary JSON
 * array stay on this object until they are replaced, so any component that can reach the
 * application can read them.
 */
package au.com.belvifen.emotit;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.StrictMode;

import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.emotit.webapi.WebApi;
import au.com.belvifen.emotit.webapi.WebApiConfiguration;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.DatabaseCopyTaskListener;
import au.com.evrevex.tasks.DatabaseCopyTask;
import au.com.evrevex.utils.DatabaseHelper;
import au.com.evrevex.utils.FacebookHelper;

import com.alexbbb.uploadservice.UploadService;
import com.lorvivan.bugsreport.ExceptionHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;

public class EmotItApplication extends Application implements DatabaseCopyTaskListener
{
    private static final String LOG_TAG = "EmotItApplication";

    private JSONArray _data;
    private Typeface _robotoLight;
    private Conversation _conversation;

    public Typeface getRobotoLight ()
    {
        return (_robotoLight);
    }

    /**
     * Returns null until setTempData has been called.
     */
    public JSONArray getTempData()
    {
        return (_data);
    }

    /**
     * The conversation must not be null, because its id is logged straight away; a later call
     * replaces the one held.
     */
    public void holdConversation (Conversation conversation)
    {
        _conversation = conversation;
        ELog.d(LOG_TAG, "holding on to conversation : " + _conversation.getId());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Bug Report
        ExceptionHandler.register(this, EmotItSettings.DEBUG_URL);

        // Analytics
        AnalyticsTrackers.initialize(this);
        // initialize must run before this line or getInstance throws. Calling get here builds the
        // APP tracker at startup rather than on first use.
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

        // web api
        WebApiConfiguration apiConfig = new WebApiConfiguration.Builder(this).webServiceOptions(EmotItSettings.WEB_SERVICE_URL).build();
        // AB Upload
        UploadService.NAMESPACE = "au.com.belvifen.emotit";

        // The web API receives the configuration built above, which carries the service URL.
        WebApi.getInstance().init(apiConfig);

        initUIL();

        initFonts();

        initPanelties();

        // The copy starts only when the database file is absent, so an existing database is never
        // overwritten; its outcome is logged through the two listener methods below.
        if (!DatabaseHelper.databaseExists(this, EmotItSettings.DATABASE_FILE_NAME))
        {
            new DatabaseCopyTask(this, EmotItSettings.DATABASE_FILE_NAME).execute();
        }

        FacebookHelper.getKeyHash(this, "au.com.belvifen.emotit");
    }

    @Override
    public void onDatabaseCopyComplete()
    {
        ELog.v(LOG_TAG, "database " + EmotItSettings.DATABASE_FILE_NAME + " successfully copied");
    }

    @Override
    public void onDatabaseCopyFail(String reason)
    {
        ELog.e(LOG_TAG, reason);
    }

    /**
     * Throws if holdConversation was never called. Retrieving does not clear the field, so
     * repeated calls return the same object.
     */
    public Conversation retrieveConversation()
    {
        if (_conversation == null)
            throw new RuntimeException("no _conversation object to give back");

        ELog.d(LOG_TAG, "giving back conversation : " + _conversation.getId());
        return (_conversation);
    }

    public void setTempData(JSONArray data)
    {
        _data = data;
    }

    private void initFonts()
    {
        // roboto light font
        _robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    }

    /**
     * Every StrictMode check is enabled for the main thread and the VM, and violations are only
     * logged, so they show up in the log without stopping the app.
     */
    private void initPanelties()
    {
        // ANDROID application debug, helps find errors more easily
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    /**
     * Display defaults cache images both in memory and on disk, decode at ARGB_8888 (four bytes
     * per pixel) and scale to the exact target size; ImageLoader must be initialized before any
     * image is displayed.
     */
    private void initUIL()
    {
        // build configuration
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.EXACTLY).build();

        ImageLoaderConfiguration uilConfig = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();

        ImageLoader.getInstance().init(uilConfig);
    }
}
