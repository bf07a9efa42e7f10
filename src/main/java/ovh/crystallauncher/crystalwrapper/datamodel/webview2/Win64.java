/*
 * Holds the version, url, altUrl and sha1 strings of one JSON object, which Gson fills by the
 * SerializedName keys; a getter returns null when its key was absent.
 */
package ovh.crystallauncher.crystalwrapper.datamodel.webview2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Win64 {

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("altUrl")
    @Expose
    private String altUrl;

    /**
     * The integration test expects this to be the lowercase hex SHA-1 of the served file.
     */
    @SerializedName("sha1")
    @Expose
    private String sha1;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getAltUrl() {
        return altUrl;
    }

    public String getSha1() {
        return sha1;
    }
}
