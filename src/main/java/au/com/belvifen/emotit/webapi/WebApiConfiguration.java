/*
 * Holds the Android context and service URL that WebApi reads for each request, built through a
 * nested Builder that refuses a missing URL. Both values are final, so a built configuration
 * cannot change.
 */
package au.com.belvifen.emotit.webapi;

import android.content.Context;

import au.com.evrevex.extensions.ELog;

public class WebApiConfiguration {

    private static final String LOG_TAG = "WebApiConfiguration";

    private final Context _context;
    private final String _serviceURL;

    /**
     * Private, so instances exist only through Builder.build, which has already checked the URL.
     */
    private WebApiConfiguration(Builder builder) {
        _context = builder._context;
        _serviceURL = builder._serviceURL;
    }

    public static class Builder {

        private final Context _context;
        private String _serviceURL;

        private static final String
                ERR_INVALID_SERVICE_URL = "Service URL cannot be null or empty.";

        public Builder(Context context) {
            _context = context;
        }

        public WebApiConfiguration build() {
            // Catches a build without any webServiceOptions call, since the setter itself already
            // rejects null or empty values.
            if (_serviceURL == null || _serviceURL.isEmpty()) {
                throw new IllegalArgumentException(ERR_INVALID_SERVICE_URL +
                        " Have you set webServiceOptions?");
            }

            ELog.d(LOG_TAG, "WebApi configuration OK");
            return new WebApiConfiguration(this);
        }

        public Builder webServiceOptions(String serviceURL) {
            if (serviceURL == null || serviceURL.isEmpty()) {
                throw new IllegalArgumentException(ERR_INVALID_SERVICE_URL);
            }

            this._serviceURL = serviceURL;
            return this;
        }
    }

    public Context getContext() {
        return this._context;
    }

    public String getServiceURL() {
        return this._serviceURL;
    }

}
