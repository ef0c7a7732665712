/*
 * Sends form-encoded POST requests to one configured web service URL and returns the running async
 * task that handles each request. A single shared instance must be given a configuration through
 * init before any request. The configuration supplies the Android context, used to look up
 * parameter names from string resources and the device ID, and the service URL. The per-action
 * methods check the access token, build their own parameter list and hand it to callService.
 * callService adds the action name, API key, device type and device ID, encodes the list and
 * starts a GetJSON task with the caller's listener, request ID, progress bar and force value.
 */
package au.com.belvifen.emotit.webapi;

import android.os.AsyncTask;
import android.os.Build;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.R;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.OnGetJSONListener;
import au.com.evrevex.net.GetJSON;
import au.com.evrevex.utils.DeviceHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class acts as a bridge to reach the web services. For using this class, a
 * WebApiConfiguration object must have already been created.
 */
public class WebApi {

    /**
     * Tag used for every log line this class writes through ELog.
     */
    private static final String LOG_TAG = "WebApi";

    private static final String ERROR_ACTION_NULL = "Action is null";
    private static final String ERROR_CALLBACK_NULL = "Callback is null";
    private static final String ERROR_INIT_CONFIG_WITH_NULL = "Configuration is null";
    private static final String ERROR_NOT_INIT = "WebApi must be init with configuration before using";

    private static final String LOG_INIT_CONFIG = "Initialize WebApi with configuration";
    private static final String WARNING_RE_INIT_CONFIG = "Try to initialize WebApi which had " +
            "already been initialized before. To re-init WebApi with new configuration call " +
            "WebApi.destroy() at first.";

    /**
     * Request ID passed to GetJSON by the five-argument callService, which every per-action method
     * uses.
     */
    private static final int DEFAULT_REQUEST_ID = -999;

    /**
     * Null until init stores a configuration; init ignores later calls, so it is not replaced
     * afterwards. Every request reads the context and service URL from it.
     */
    private WebApiConfiguration _configuration;

    /* ***********************
       SINGLETON methods/members
       *********************** */

    /**
     * Gets the instance of {@link WebApi} singleton
     */
    public static WebApi getInstance() {
        // Double lock for thread safety
        if (_instance == null) {
            // The outer null check skips locking once the instance exists; the inner check, made
            // while holding the class lock, stops two threads that both saw null from each
            // creating an instance.
            synchronized (WebApi.class) {
                if (_instance == null) {
                    _instance = new WebApi();
                }
            }
        }
        return _instance;
    }

    /**
     * Created lazily on the first getInstance call; it starts unconfigured.
     */
    private static WebApi _instance;

    /**
     * Not public, so other callers go through getInstance; being protected, it stays open to
     * subclasses and classes in this package.
     */
    protected WebApi() {
    }


    /* ***********************
       PUBLIC methods/members
       *********************** */

    public GetJSON callService(OnGetJSONListener callback,
                               String webServiceAction,
                               ArrayList<NameValuePair> postData,
                               SmoothProgressBar progressBar,
                               int force) throws UnsupportedEncodingException {
        // Short form: default request ID and pooled execution, so the request may run in parallel
        // with other pooled tasks.
        return callService(callback, webServiceAction, postData, progressBar, force, DEFAULT_REQUEST_ID, true);
    }

    public GetJSON callService(OnGetJSONListener callback,
                               String webServiceAction,
                               ArrayList<NameValuePair> postData,
                               SmoothProgressBar progressBar,
                               int force, int requestID, boolean pool) throws UnsupportedEncodingException, NullPointerException {
        // Ensure we have a callback and an action to send to the REST service.
        if (callback == null) {
            // Both checks run before checkConfiguration, so a missing callback or action is
            // reported even on an unconfigured instance.
            throw new NullPointerException(ERROR_CALLBACK_NULL);
        } else if (webServiceAction == null || webServiceAction.isEmpty()) {
            throw new NullPointerException(ERROR_ACTION_NULL);
        }

        // By default, we send an empty list
        if (postData == null) {
            // Null becomes an empty list so the common parameters below still have somewhere to
            // go; a non-null list belongs to the caller and is appended to in place.
            postData = new ArrayList<NameValuePair>();
        }

        // Must come before the lines below: getStringFromResource and the device ID lookup
        // dereference _configuration, and this turns a missing init into an IllegalStateException.
        checkConfiguration();

        // Parameter names come from string resources looked up through the configured context. The
        // four common pairs follow the caller's entries, so getConversations, for example, sends
        // access token, limit and offset, then action, API key, device type and device ID: seven
        // pairs.
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_action), webServiceAction));
        String apiKey = EmotItSettings.WEB_API_KEY;
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_api_key), apiKey));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_device_type), EmotItSettings.DEVICE_TYPE));
        // The device ID lookup receives the running SDK level along with the context.
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_device_id),
                DeviceHelper.getAndroidID(_configuration.getContext(), Build.VERSION.SDK_INT)));

        // Post data holds the API key and access tokens, so only the action is logged
        ELog.d(LOG_TAG, "preparing httpPost object for action : " + webServiceAction);

        HttpPost httpPost = new HttpPost(_configuration.getServiceURL());
        // UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded body; its
        // constructor is what can throw UnsupportedEncodingException.
        httpPost.setEntity(new UrlEncodedFormEntity(postData));

        // Build a GetJSON async task and pop the task to process the request.
        GetJSON getJSONTask = new GetJSON(_configuration.getContext(), callback, webServiceAction, requestID,
                progressBar, force);

        // With pool true the task runs on AsyncTask's shared thread pool and can overlap other
        // tasks; execute() uses AsyncTask's default executor, which on current Android runs tasks
        // one at a time.
        if (pool) {
            getJSONTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpPost);
        } else {
            getJSONTask.execute(httpPost);
        }

        // The task is returned already started, giving the caller a handle to the running request.
        return getJSONTask;
    }

    /**
     * Gets a conversation by calling getConversation service
     * @return The running GetJSON instance
     */
    public GetJSON getConversation(OnGetJSONListener callback,
                                   String accessToken,
                                   int limit, int offset,
                                   long conversationID, String conversationType,
                                   SmoothProgressBar progressBar,
                                   int force) throws UnsupportedEncodingException {
        // accessToken must be non-null, because a null value throws NullPointerException here
        // before the empty check. The resource lookups below also need init to have run, since
        // they read _configuration before callService checks it.
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("accessToken cannot be empty");
        }

        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_access_token), accessToken));
        // Numbers are sent as decimal strings; for example, limit 20 and offset 40 become "20" and
        // "40".
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_limit), Integer.toString(limit)));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_offset), Integer.toString(offset)));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_conversation_id), Long.toString(conversationID)));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_conversation_type), conversationType));

        return callService(callback, "getConversation", postData, progressBar, force);
    }

    /**
     * Gets the list of conversations by calling getConversations service
     * @return The running GetJSON instance
     */
    public GetJSON getConversations(OnGetJSONListener callback,
                                    String accessToken,
                                    int limit, int offset,
                                    SmoothProgressBar progressBar,
                                    int force) throws UnsupportedEncodingException {
        // Same token rule as getConversation; only the paging pair follows the token.
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("accessToken cannot be empty");
        }

        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_access_token), accessToken));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_limit), Integer.toString(limit)));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_offset), Integer.toString(offset)));

        return callService(callback, "getConversations", postData, progressBar, force);
    }

    /**
     * Lists the users participate in the group conversation
     * @return The running GetJSON instance
     */
    public GetJSON getGroupMessageInfo(OnGetJSONListener callback,
                                       String accessToken,
                                       long groupID,
                                       SmoothProgressBar progressBar,
                                       int force) throws UnsupportedEncodingException {
        // Same token rule; groupID goes out as a decimal string alongside the token.
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("accessToken cannot be empty");
        }

        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_access_token), accessToken));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_group_id), Long.toString(groupID)));

        return callService(callback, "getGroupMessageInfo", postData, progressBar, force);
    }

    public GetJSON getPresetMessages(OnGetJSONListener callback,
                                     String accessToken,
                                     SmoothProgressBar progressBar,
                                     int force) throws UnsupportedEncodingException {
        // Same token rule; the token is the only action-specific parameter.
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("accessToken cannot be empty");
        }

        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_access_token), accessToken));

        return callService(callback, "getPresetMessages", postData, progressBar, force);
    }

    /**
     * Initialize WebApi with proper {@link WebApiConfiguration}.
     * <p/>
     * You should call this method at the earliest time in the APP life. Ex: In the
     * App.onCreate()
     */
    public synchronized void init(WebApiConfiguration configuration) {
        // A null configuration is rejected even when one is already set.
        if (configuration == null) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }

        // The first configuration wins: once one is set, later calls only log a warning and leave
        // the stored configuration in place. The method is synchronized so two concurrent first
        // calls cannot both pass this check.
        if (!isInited()) {
            ELog.d(LOG_TAG, LOG_INIT_CONFIG);
            _configuration = configuration;
        } else {
            ELog.w(LOG_TAG, WARNING_RE_INIT_CONFIG);
        }
    }

    public GetJSON initializeSingleMessage(OnGetJSONListener callback,
                                           String accessToken,
                                           long receiverID,
                                           SmoothProgressBar progressBar,
                                           int force) throws UnsupportedEncodingException {
        // Same token rule; receiverID is sent as a decimal string.
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("accessToken cannot be empty");
        }

        ArrayList<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_access_token), accessToken));
        postData.add(new BasicNameValuePair(getStringFromResource(R.string.wsp_receiver_id), Long.toString(receiverID)));

        return callService(callback, "initializeSingleMessage", postData, progressBar, force);
    }


    /* ***********************
       PRIVATE/PROTECTED methods
       *********************** */

    private void checkConfiguration() throws IllegalStateException {
        // Called by callService before it touches the configuration.
        if (_configuration == null) {
            throw new IllegalStateException(ERROR_NOT_INIT);
        }
    }

    private String getStringFromResource(int resourceID) {
        // Needs a configuration; with none set, this dereferences null.
        return _configuration.getContext().getString(resourceID);
    }

    private boolean isInited() {
        // Used only by init.
        return _configuration != null;
    }

}
