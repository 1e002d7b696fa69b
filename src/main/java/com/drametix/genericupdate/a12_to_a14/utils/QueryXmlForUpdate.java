/*
 * Downloads an update description as XML from a fixed URL and returns what VersionXMLParser.parse
 * yields for a given version. SystemUpdateServerXmlInfo carries one update entry and can travel
 * through a Parcel, such as in an Intent or Bundle.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class QueryXmlForUpdate {

    private static final String TAG = "QueryXmlForUpdate";
    /**
     * Set once in the constructor and checked by URLUtil on every checkUpdate call.
     */
    private String mUrl = null;
    private int mRequestResult = -1;

    public static final int EMPTY_XML = 0;
    public static final int REQUEST_SUCCESS = 200;

    public QueryXmlForUpdate(String url) {
        mUrl = url;
    }

    /**
     * Each call builds a new client and blocks until the response arrives. An invalid URL, a call
     * that throws, or a non-2xx code all become ConnectException, the last with the code in its
     * message. A missing body becomes XmlFormatError. The body text and version then go to
     * VersionXMLParser.parse, whose result or exceptions pass straight to the caller.
     */
    public SystemUpdateServerXmlInfo checkUpdate(String version) throws IOException, VersionXMLParser.XmlFormatError, XmlPullParserException {
        OkHttpClient client = new OkHttpClient();
        Response response;
        Request request;

        if (URLUtil.isValidUrl(mUrl)) {
            request = new Request.Builder()
                    .url(mUrl)
                    .build();
        } else {
            throw new ConnectException("Invalid url");
        }

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            // The caught IOException is replaced, so its own message does not reach the caller.
            throw new ConnectException("Server no response!");
        }

        int responseCode = response.code();


        if (!response.isSuccessful()) {
            Log.e(TAG, "Error response code:" + responseCode);
            response.close();
            throw new ConnectException("Connection fail. response:" + responseCode);
        }

        if (response.body() == null) {
            throw new VersionXMLParser.XmlFormatError("Empty xml file");
        }
        String xmlString = response.body().string();

        return VersionXMLParser.parse(xmlString, version);
    }

    public int getRequestResult() {
        return mRequestResult;
    }

    /**
     * Holds one update entry. The Parcel constructor reads fields in exactly the order
     * writeToParcel writes them: url, configUrl, buildNumber, buildVersion, description, then
     * minimumVer. Adding or reordering a field means changing both methods together.
     */
    public static class SystemUpdateServerXmlInfo implements Parcelable {
        public String configUrl;
        public String url;
        public String buildNumber;
        public String buildVersion;
        public String description;
        public long minimumVer;

        /**
         * Parcelable requires this static CREATOR to rebuild single instances and arrays from a
         * Parcel.
         */
        public static final Creator<SystemUpdateServerXmlInfo> CREATOR = new Creator<SystemUpdateServerXmlInfo>() {
            @Override
            public SystemUpdateServerXmlInfo createFromParcel(Parcel in) {
                return new SystemUpdateServerXmlInfo(in);
            }

            @Override
            public SystemUpdateServerXmlInfo[] newArray(int size) {
                return new SystemUpdateServerXmlInfo[size];
            }
        };

        /**
         * The arguments start with url and then configUrl, which differs from the field
         * declaration order.
         */
        public SystemUpdateServerXmlInfo(String url, String configUrl, String buildNumber, String buildVersion, String description, long minimumVer) {
            this.url = url;
            this.configUrl = configUrl;
            this.buildNumber = buildNumber;
            this.minimumVer = minimumVer;
            this.description = description;
            this.buildVersion = buildVersion;
        }

        protected SystemUpdateServerXmlInfo(Parcel in) {
            url = in.readStringNoHelper();
            configUrl = in.readStringNoHelper();
            buildNumber = in.readStringNoHelper();
            buildVersion = in.readStringNoHelper();
            description = in.readStringNoHelper();
            minimumVer = in.readLong();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringNoHelper(url);
            dest.writeStringNoHelper(configUrl);
            dest.writeStringNoHelper(buildNumber);
            dest.writeStringNoHelper(buildVersion);
            dest.writeStringNoHelper(description);
            dest.writeLong(minimumVer);
        }
    }
}
