/*
 * Maps the win64 section of a JSON document that get fetches. A plain new Gson() ignores @Expose,
 * so the marks matter only to a Gson built to require them.
 */
package ovh.crystallauncher.crystalwrapper.datamodel.webview2;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ovh.crystallauncher.crystalwrapper.utils.net.URLConnectionReader;

public class WebView2Model {

    @SerializedName("win64")
    @Expose
    private Win64 win64;

    public Win64 getWin64() {
        return win64;
    }

    public void setWin64(Win64 win64) {
        this.win64 = win64;
    }

    public static WebView2Model get() throws Exception {
        return new Gson().fromJson(URLConnectionReader.getText("https://api.appsite.example/webview2.json"), WebView2Model.class);
    }

}
