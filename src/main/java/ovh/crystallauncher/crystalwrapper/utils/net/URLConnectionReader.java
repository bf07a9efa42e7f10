/*
 * Fetches a URL's body as text, with an on-disk cache for URLs matching Environment.CACHEABLE. The
 * cache is the source in offline mode and the fallback when requests fail. getText(url, skipCache)
 * uses HttpClient through Download.resolveRedirects with three attempts. getText(url, timeout,
 * tries) uses a plain URLConnection. Both strip a leading BOM. checkIfURLExists and
 * checkIfUrlIsGood only probe the status code.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import ovh.crystallauncher.crystalwrapper.Environment;
import ovh.crystallauncher.crystalwrapper.Globals;
import ovh.crystallauncher.crystalwrapper.utils.net.dns.DNSConnMan;

/*
 * This methods fetch website into one big string
 *
 * @returns fetched site at a String
 *
 */
public class URLConnectionReader {

    static final Logger logger = Logger.getLogger(URLConnectionReader.class.getName());
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Any failure is logged and returned as null; offline getText also returns null, so callers
     * cannot tell the two apart.
     */
    public static String tryGetText(String url) {
        try {
            return getText(url);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The flag is inverted: useCache=true means skipCache=false.
     */
    public static String tryGetText(String url, boolean useCache) {
        try {
            return getText(url, !useCache);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public static String getText(String url) throws Exception {
        return getText(url, false);
    }

    public static String getText(String url, boolean skipCache)
            throws Exception {

        // Check if URL allowed to read from cache in offline mode
        File cacheFileName = null;

        String urlWithoutParams = getUrlWithoutParameters(url);

        // Skip cache search if specified
        if (!skipCache) {
            for (String cacheUrl : Environment.CACHEABLE) {
                String cacheWithoutParams = getUrlWithoutParameters(cacheUrl);

                if (urlWithoutParams.equalsIgnoreCase(cacheWithoutParams)) {
                    if (url.startsWith(cacheUrl)) {
                        cacheFileName = new File("cache/" + DigestUtils.md5Hex(urlWithoutParams) + ".cache");
                        break;
                    }
                }
            }
            if (cacheFileName != null) {
                // Online, the cache is not read here; it is used only after every attempt has
                // failed.
                if (Globals.isOffline() && cacheFileName.exists()) {
                    logger.info("Using cached file " + cacheFileName.getAbsolutePath());

                    return FileUtils.readFileToString(cacheFileName, "UTF-8");
                }
            }
        }

        // In offline mode cacheFileName may be null - no chance to read
        if (Globals.isOffline()) {
            logger.info("Launcher is in offline mode - skipping request!");
            return null;
        }

        // Three attempts in total, with a pause between them.
        int tries = 3;

        RequestConfig reqCfg = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setSocketTimeout(10000)
                .build();

        HttpClientBuilder httpCli = HttpClients.custom()
                .useSystemProperties()
                .disableRedirectHandling()
                .setConnectionManager(DNSConnMan.getConnMan())
                .setUserAgent(Environment.getUserAgentString())
                .setDefaultRequestConfig(reqCfg);

        while (tries != 0) {
            try {
                // A new client is built for each attempt, but all of them share the connection
                // manager.
                CloseableHttpClient cli = httpCli.build();

                HttpResponse response = Download.resolveRedirects(cli, url, HttpGet.class);
                int code = response.getStatusLine().getStatusCode();
                logger.info("Response code is " + code);

                // The body is read before the status check, so the connection is freed even for
                // error codes.
                String result = EntityUtils.toString(response.getEntity());
                // An error page is no document: it is retried, and it never replaces the cache.
                if (code < 200 || code > 299) {
                    throw new HttpResponseException(code, "HTTP " + code + " for " + url);
                }
                // Calling it twice strips up to two leading markers, such as one of each form.
                String noBOM = removeUTF8BOM(removeUTF8BOM(result));

                if (cacheFileName != null) {
                    if (cacheFileName.exists()) {
                        cacheFileName.delete();
                    }

                    logger.info("Store request in cache: " + cacheFileName.getAbsolutePath());
                    // Written only after a 2xx response, so the cache always holds the last good
                    // body.
                    FileUtils.writeStringToFile(cacheFileName, noBOM, "UTF-8");
                }

                return noBOM;
            } catch (IOException e) {
                if (--tries == 0) {
                    logger.log(Level.SEVERE, "Error! " + e.getMessage(), e);

                    // After the last failure, an older cached body is returned in place of the
                    // error.
                    if (cacheFileName != null && cacheFileName.exists()) {
                        logger.info("Exception detected... using cached file " + cacheFileName.getAbsolutePath());

                        return FileUtils.readFileToString(cacheFileName, "UTF-8");
                    }
                    if (cacheFileName != null) {
                        logger.info("Cache file not found:\n" + cacheFileName.getAbsolutePath() + "\nThrowning exception...");
                    }

                    logger.log(Level.SEVERE, "File download task failed!");

                    throw e;
                }
                logger.info("Download failed, retrying...");
                Thread.sleep(Environment.NET_RETRY_THRESHOLD);
            }
        }
        return null;
    }

    // Cut off parameters from URL, and compare rest of it
    private static String getUrlWithoutParameters(String url) throws URISyntaxException {
        URI uri = new URI(url);
        URI result = new URI(uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null, // Ignore the query part of the input url
                uri.getFragment());

        return result.toString();
    }

    /**
     * Makes a single attempt.
     */
    public static String getText(String url, int timeout) throws IOException {
        return getText(url, timeout, 1);
    }

    /**
     * Here the cache file is named by the MD5 of the matching CACHEABLE entry, not of the request
     * URL, so every URL under one entry shares a file. Offline, a cached URL returns its file or
     * null without a request; an uncached URL still goes to the network.
     */
    public static String getText(String url, int timeout, int tries)
            throws IOException {
        // Check if cache file exists, and URL occurs at cache
        File cacheFileName = null;
        for (String cacheUrl : Environment.CACHEABLE) {
            if (url.startsWith(cacheUrl)) {
                cacheFileName = new File("cache/" + DigestUtils.md5Hex(cacheUrl) + ".cache");
                break;
            }
        }

        // In offline mode read from cache only
        if (cacheFileName != null) {
            if (Globals.isOffline()) {
                if (cacheFileName.exists()) {
                    return FileUtils.readFileToString(cacheFileName, "UTF-8");
                }
                return null;
            }
        }

        while (tries != 0) {
            try {
                URL website = new URL(url);
                URLConnection connection = website.openConnection();
                // Only the read timeout is set; the connect timeout is left unset.
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                StringBuilder response;
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream(),
                                Charset.forName("UTF-8")))) {
                    response = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        // Lines are rejoined with "\n", so CRLF becomes LF and every line,
                        // including the last, ends with a newline.
                        response.append(inputLine).append("\n");
                    }
                }
                String s = response.toString();

                // Store as cache if needed
                if (cacheFileName != null) {
                    if (cacheFileName.exists()) {
                        cacheFileName.delete();
                    }
                    // The text is cached before BOM removal, so an offline read of this file
                    // returns any BOM as it was stored.
                    FileUtils.writeStringToFile(cacheFileName, s, "UTF-8");
                }
                // Delete BOM if present
                return removeUTF8BOM(removeUTF8BOM(s));
            } catch (IOException e) {
                if (--tries == 0) {
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Strips one leading U+FEFF or, failing that, the fixed three-character prefix; any other
     * string is returned unchanged.
     */
    private static String removeUTF8BOM(String s) {
        if (s.startsWith(UTF8_BOM)) {
            s = s.substring(1);
        } else if (s.startsWith("\u010f\u00bb\u017c")) {
            s = s.substring(3);
        }
        return s;
    }

    // Check if file exists
    public static boolean checkIfURLExists(String targetUrl) {
        try {
            HttpURLConnection httpUrlConn = (HttpURLConnection)new URL(targetUrl).openConnection();
            httpUrlConn.setUseCaches(false);
            httpUrlConn.setRequestMethod("HEAD");
            httpUrlConn.setReadTimeout(10000);

            boolean result = (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK);
            if (result) {
                logger.log(Level.INFO, "File ''{0}'' is online", targetUrl);
            } else {
                logger.log(Level.WARNING, "File ''{0}'' is not avaialbe", targetUrl);
            }
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    // Check if url returns code 200
    public static boolean checkIfUrlIsGood(String targetUrl) {
        try {
            URL url = new URL(targetUrl);
            // Create connection
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.connect();
            // Get Response
            int code = connection.getResponseCode();
            connection.disconnect();
            // Determine if it was successful or not
            return code == HttpURLConnection.HTTP_OK; // 200
        } catch (ProtocolException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }
}
