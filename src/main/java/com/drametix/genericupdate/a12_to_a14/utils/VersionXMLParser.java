/*
 * Reads an update-server XML document and returns the first update entry it can complete. parse
 * walks the pull parser's events and treats each Firmware element, or the element whose name is
 * passed as buildNumberIncremental, as a block. Each block resets one shared ReadXmlTagInfo and a
 * set of per-field flags. Text under known child tags fills the holder, and a repeated tag in one
 * block raises XmlFormatError. A Firmware block returns a SystemUpdateServerXmlInfo once its
 * required fields are present, while the incremental block always returns when it closes, with an
 * empty result if it is incomplete. URL and CONFIG values pass through encode, which
 * percent-escapes the path segments of a link using the document's encoding.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionXMLParser {
    private static final String TAG = "VersionXMLParser";
    /**
     * Element names are matched with equals, so case must agree exactly with the XML.
     */
    private static final String TAG_FIRMWARE = "Firmware";
    private static final String TAG_NAME = "Name";
    private static final String TAG_ANDROID_VERSION = "AndroidVersion";
    private static final String TAG_MINIMUM = "Minimum";
    private static final String TAG_BUILD_NUMBER = "BuildNumber";
    private static final String TAG_URL = "URL";
    private static final String TAG_CONFIG = "CONFIG";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_BUILD_VERSION = "BuildVersion";

    /**
     * Incremental names are honoured only after the element named by buildNumberIncremental has
     * opened; the TEXT case then maps them onto the regular field names above.
     */
    private static final String TAG_INCREMENTAL_BUILD_NUMBER = "INCREMENTAL_BuildNumber";
    private static final String TAG_INCREMENTAL_URL = "INCREMENTAL_URL";
    private static final String TAG_INCREMENTAL_CONFIG = "INCREMENTAL_CONFIG";
    private static final String TAG_INCREMENTAL_DESCRIPTION = "INCREMENTAL_Description";
    private static final String TAG_INCREMENTAL_BUILD_VERSION = "INCREMENTAL_BuildVersion";

    /**
     * Thrown when a field tag repeats inside one block, or when the document ends without any
     * block that could be returned.
     */
    public static class XmlFormatError extends Exception {
        XmlFormatError(String s) {
            super(s);
        }
    }

    /**
     * Per-block holder: one instance lives for a whole parse call and is cleared by reset at each
     * block start, so values never leak from an earlier, incomplete block.
     */
    private static class ReadXmlTagInfo {
        String mName = "";
        String mAndroidVersion = "";
        /**
         * Long.MAX_VALUE is never returned from a Firmware block, since that return needs a
         * Minimum tag, which overwrites it.
         */
        Long mMinimum = Long.MAX_VALUE;
        String mBuildNumber = "";
        String mOtaUpdateUrl = "";
        String mUpdateConfigUrl = "";
        String mDescription = "";
        String mBuildVersion = "";

        void reset() {
            mName = "";
            mAndroidVersion = "";
            mMinimum = Long.MAX_VALUE;
            mBuildNumber = "";
            mOtaUpdateUrl = "";
            mUpdateConfigUrl = "";
            mDescription = "";
            mBuildVersion = "";
        }
    }

    /**
     * Returns the first block that completes; buildNumberIncremental names the element holding
     * incremental data, and null simply never matches. A malformed document raises
     * XmlPullParserException, and a non-numeric Minimum raises NumberFormatException.
     */
    public static QueryXmlForUpdate.SystemUpdateServerXmlInfo parse(String xml, String buildNumberIncremental)
            throws XmlPullParserException, NumberFormatException, XmlFormatError {
        // Each flag records that its field was read in the current block; the flags guard against
        // repeats and decide whether a block is complete. getIncrementalBuildNumber is never
        // cleared once set.
        boolean getIncrementalBuildNumber = false;
        boolean getName = false;
        boolean getAndroidVer = false;
        boolean getMinimum = false;
        boolean getBuildNumber = false;
        boolean getURL = false;
        boolean getConfig = false;
        boolean getDescription = false;
        boolean getBuildVersion = false;
        // Name of the most recent start tag; it is cleared at every end tag, so text between
        // sibling elements, such as indentation, matches no field.
        String startTag = "";
        ReadXmlTagInfo updateInfo = new ReadXmlTagInfo();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return the local name, so a prefixed element still
        // compares equal to the constants.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));
        int eventType = xpp.getEventType();
        String inputEncoding = "utf-8";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        eventType = xpp.next();
                        // The input came from a Reader, so the parser may report no encoding;
                        // utf-8 is then assumed when escaping links.
                        inputEncoding = xpp.getInputEncoding();
                        if (inputEncoding == null ) {
                            inputEncoding ="utf-8";
                        }
                        // continue skips the xpp.next() at the loop's end, because this case has
                        // already advanced the parser.
                        continue;
                    case XmlPullParser.START_TAG:
                        startTag = xpp.getName();
                        // Opening a block discards anything read from an earlier block that did
                        // not complete, e.g. a Firmware with no URL.
                        if (startTag.equals(TAG_FIRMWARE) || startTag.equals(buildNumberIncremental)) {
                            Log.d(TAG, "Restart to read update info. start tag:" + startTag);
                            updateInfo.reset();
                            if (startTag.equals(buildNumberIncremental)) {
                                Log.d(TAG, "Found incremental tag:" + buildNumberIncremental);
                                getIncrementalBuildNumber = true;
                            }
                            getName = false;
                            getAndroidVer = false;
                            getMinimum = false;
                            getBuildNumber = false;
                            getURL = false;
                            getConfig = false;
                            getDescription = false;
                            getBuildVersion = false;
                            break;
                        }
                       break;

                    case XmlPullParser.END_TAG:
                        System.out.println("End tag " + xpp.getName());
                        // The incremental block ends the parse either way: with BuildNumber and
                        // URL read it returns them with minimum 0, otherwise it returns an empty
                        // result with minimum Long.MAX_VALUE.
                        if (xpp.getName().equals(buildNumberIncremental) && getIncrementalBuildNumber) {
                            Log.d(TAG, "Stop read systemBuild ver");
                            if (getBuildNumber && getURL) {
                                Log.d(TAG, "incremental info read!! otaUrl:" + updateInfo.mOtaUpdateUrl +
                                        " configUrl: build number:" + updateInfo.mBuildNumber);
                                return new QueryXmlForUpdate.SystemUpdateServerXmlInfo(updateInfo.mOtaUpdateUrl,
                                        updateInfo.mUpdateConfigUrl, updateInfo.mBuildNumber,
                                        updateInfo.mBuildVersion, updateInfo.mDescription, 0L);
                            }
                            Log.d(TAG, "No incremental update available");
                            return new QueryXmlForUpdate.SystemUpdateServerXmlInfo("", "", "", "", "", Long.MAX_VALUE);

                        } else if (xpp.getName().equals(TAG_FIRMWARE) &&
                                getMinimum &&
                                getBuildNumber &&
                                getURL) {
                            // Reached only for a Firmware block holding Minimum, BuildNumber and
                            // URL; an incomplete one falls through and parsing continues with the
                            // next block.
                            Log.d(TAG, "An app info read successfully");
                            Log.d(TAG, "name:" + updateInfo.mName + " ver:" + updateInfo.mAndroidVersion +
                                    " build number:" + updateInfo.mBuildNumber + " url:" + updateInfo.mOtaUpdateUrl);
                            return new QueryXmlForUpdate.SystemUpdateServerXmlInfo(updateInfo.mOtaUpdateUrl,
                                    updateInfo.mUpdateConfigUrl, updateInfo.mBuildNumber,
                                    updateInfo.mBuildVersion, updateInfo.mDescription, updateInfo.mMinimum);
                        }
                        startTag = "";
                        break;

                    case XmlPullParser.TEXT:
                        // -1 marks a tag outside the incremental set, which keeps its own name in
                        // the default case; e.g. INCREMENTAL_URL gives 1 and is then handled as
                        // URL.
                        int buildNumberType = -1;
                        String tag = "";
                        if (getIncrementalBuildNumber) {
                            // Map incremental tag names onto the regular ones; other tags pass through.
                            switch (startTag) {
                                case TAG_INCREMENTAL_BUILD_NUMBER:
                                    buildNumberType = 0;
                                    break;

                                case TAG_INCREMENTAL_URL:
                                    buildNumberType = 1;
                                    break;

                                case TAG_INCREMENTAL_BUILD_VERSION:
                                    buildNumberType = 2;
                                    break;

                                case TAG_INCREMENTAL_CONFIG:
                                    buildNumberType = 3;
                                    break;

                                case TAG_INCREMENTAL_DESCRIPTION:
                                    buildNumberType = 4;
                                    break;
                            }

                            switch (buildNumberType) {
                                case 0:
                                    tag = TAG_BUILD_NUMBER;
                                    break;

                                case 1:
                                    tag = TAG_URL;
                                    break;

                                case 2:
                                    tag = TAG_BUILD_VERSION;
                                    break;

                                case 3:
                                    tag = TAG_CONFIG;
                                    break;

                                case 4:
                                    tag = TAG_DESCRIPTION;
                                    break;

                                default:
                                    tag = startTag;
                                    break;
                            }
                        } else {
                            tag = startTag;
                        }

                        switch (tag) {
                            // Text directly after <Firmware> opens, before its first child, lands
                            // here and clears the block again, which is harmless because no field
                            // has been read yet.
                            case TAG_FIRMWARE:
                                updateInfo.reset();
                                getName = false;
                                getAndroidVer = false;
                                getMinimum = false;
                                getBuildNumber = false;
                                getURL = false;
                                getConfig = false;
                                getDescription = false;
                                getBuildVersion = false;
                                break;

                            case TAG_NAME:
                                // A second Name in the same block is a format error rather than an
                                // overwrite; the other fields follow the same rule.
                                if (getName) {
                                    throw new XmlFormatError("Repeat name tag found!");
                                }
                                getName = true;
                                updateInfo.mName = xpp.getText();
                                break;

                            case TAG_ANDROID_VERSION:
                                if (getAndroidVer) {
                                    throw new XmlFormatError("Repeat android version tag found!");
                                }
                                getAndroidVer = true;
                                updateInfo.mAndroidVersion = xpp.getText();
                                break;

                            case TAG_URL:
                                if (getURL) {
                                    throw new XmlFormatError("Repeat update url tag found!");
                                }
                                getURL = true;
                                // Links are escaped with the document's encoding; the config link
                                // below gets the same treatment.
                                updateInfo.mOtaUpdateUrl = encode(xpp.getText(), inputEncoding);
                                break;

                            case TAG_CONFIG:
                                if (getConfig) {
                                    throw new XmlFormatError("Repeat update config url tag found!");
                                }
                                getConfig = true;
                                updateInfo.mUpdateConfigUrl = encode(xpp.getText(), inputEncoding);
                                break;

                            case TAG_MINIMUM:
                                if (getMinimum) {
                                    throw new XmlFormatError("Repeat minimum number tag found!");
                                }
                                getMinimum = true;
                                // Long.parseLong does not trim, so whitespace around the digits
                                // raises NumberFormatException, which propagates out of parse.
                                updateInfo.mMinimum = Long.parseLong(xpp.getText());
                                break;

                            case TAG_BUILD_NUMBER:
                                if (getBuildNumber) {
                                    throw new XmlFormatError("Repeat build number tag found!");
                                }
                                getBuildNumber = true;
                                updateInfo.mBuildNumber = xpp.getText();
                                break;

                            case TAG_DESCRIPTION:
                                if (getDescription) {
                                    throw new XmlFormatError("Repeat description tag found!");
                                }
                                getDescription = true;
                                updateInfo.mDescription = xpp.getText();
                                break;

                            case TAG_BUILD_VERSION:
                                if (getBuildVersion) {
                                    throw new XmlFormatError("Repeat build version tag found!");
                                }
                                getBuildVersion = true;
                                updateInfo.mBuildVersion = xpp.getText();
                                break;
                        }
                        break;
                }
                // Every case except START_DOCUMENT advances here; a return inside END_TAG ends the
                // loop early.
                eventType = xpp.next();
            } catch (IOException e) {
                throw  new XmlPullParserException("IO error when parsing xml!");
            }
        }
        // Reached when END_DOCUMENT arrives with no complete Firmware block and no incremental
        // block ever closed.
        throw new XmlFormatError("Cannot get update information from xml");
    }

    private static String encode(String text, String encoding) {
        if (text == null) {
            return "";
        }

        // A query is kept as it is; only the path before it is split, with a trailing slash kept.
        int query = text.indexOf('?');
        String path = query < 0 ? text : text.substring(0, query);
        // Limit -1 keeps trailing empty strings, so "a/b/" gives ["a","b",""] and the trailing
        // slash is rebuilt.
        String[] s = path.split("/", -1);
        String encoder = "utf-8";
        // Only these exact names are passed to URLEncoder; any other name, or a different spelling
        // such as "UTF-8", falls back to utf-8.
        if (encoding != null) {
            switch (encoding) {
                case "Shift_JIS":
                case "GB18030":
                case "Big5":
                case "utf-8":
                    encoder = encoding;
                    break;
            }
        }

        // Only the path segments are escaped: after a scheme, parts 1 and 2 are the empty part
        // of "//" and the host with its port, which stay as they are.
        int firstPathSegment = path.contains("://") ? 3 : 1;
        // Segments are rejoined onto s[0], which is itself never escaped: with a scheme it is e.g.
        // "http:", and with no scheme it is the first segment as written.
        for(int i = 1; i < s.length; i++){
            try {
                if (i >= firstPathSegment) {
                    // Escapes that are already in the text (%XX) are kept rather than escaped again.
                    s[i] = URLEncoder.encode(s[i], encoder).replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the charset is unsupported, the original text is returned whole with nothing
                // escaped.
                return text;
            }
            s[0] = s[0] + "/" + s[i];
        }
        // URLEncoder writes a space as '+' and a literal '+' as %2B, so this turns escaped spaces
        // into %20.
        s[0] = s[0].replaceAll("\\+", "%20");
        // The query, with its '?', is appended exactly as in the input.
        return query < 0 ? s[0] : s[0] + text.substring(query);
    }
}
