/*
 * Downloads a URL to a file, with SHA-1 verification, a local cache and progress reporting.
 * downloadFile copies file: URLs directly. Otherwise it reuses cache/downloads/<sha>.bin when its
 * hash matches, or else fetches the URL through Apache HttpClient, with resolveRedirects following
 * redirects by hand. The body streams into the cache file on a worker thread while the caller's
 * thread polls the byte count to report percent and ETA. The cache file is then hash-checked and
 * copied to the target. encodeLocation, convertCookies and the remaining static helpers support
 * this path or stand alone.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

import ovh.crystallauncher.crystalwrapper.Environment;
import ovh.crystallauncher.crystalwrapper.datamodel.IProgressHandler;
import ovh.crystallauncher.crystalwrapper.utils.CrystalSettings;
import ovh.crystallauncher.crystalwrapper.utils.Sha1;
import ovh.crystallauncher.crystalwrapper.utils.net.dns.DNSConnMan;

public class Download {

    static final Logger logger = Logger.getLogger(Download.class.getName());

    /**
     * sha must be the expected SHA-1; it both names the cache entry and verifies the result.
     * retry=true allows two attempts. A knownSize above 0 overrides Content-Length for progress
     * only.
     */
    public static void downloadFile(URL url, File location, IProgressHandler hndl, CookieManager cookieManager, boolean retry, String sha, long knownSize)
            throws Exception {
        if (hndl != null) {
            hndl.setETA("");
        }
        location.getParentFile().mkdirs();
        logger.log(Level.INFO, "Download: {0} -> {1}", new Object[]{url, location});
        // Check filetype first
        URLConnection conn;
        // Each failed attempt decrements this count; the loop ends when it reaches 0 or is set to
        // 0 after success.
        int tries = retry ? 2 : 1;
        while (tries != 0) {
            // The target is removed at the start of every attempt, so an older file is never left
            // in place of the new download.
            if (location.exists()) {
                location.delete();
            }
            conn = url.openConnection();
            // Local file URLs are copied directly, with no checksum or cache. A bad file URI is
            // logged and thrown.
            if (conn.getClass().toString().contains("FileURLConnection")) {
                try {
                    File source = new File(url.toURI());
                    FileUtils.copyFile(source, location);
                    return;
                } catch (URISyntaxException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    throw ex;
                }
            }

            // Downloads to cache if can to improve downloading speed
            File cache = new File("cache/downloads");
            // The expected hash is the cache key. Requests with the same hash share one entry
            // whatever their URL; for example, sha "abc123" maps to cache/downloads/abc123.bin.
            File cacheFile = new File(cache, sha + ".bin");
            cache.mkdirs();

            if (cacheFile.exists()) {
                // The comparison ignores case, so an upper-case expected hash still matches.
                if (Sha1.calcSHA1(cacheFile).equalsIgnoreCase(sha)) {
                    FileUtils.copyFile(cacheFile, location);

                    return;
                } else {
                    cacheFile.delete();
                }
            }

            RequestConfig reqCfg = RequestConfig.custom()
                    .setConnectTimeout(10000)
                    .setSocketTimeout(10000)
                    .build();
            // Redirects are disabled here because resolveRedirects follows them itself.
            // useSystemProperties makes the client read JVM properties such as the javax.net.ssl
            // settings.
            HttpClientBuilder httpCli = HttpClients.custom()
                    .useSystemProperties()
                    .disableRedirectHandling()
                    .setConnectionManager(DNSConnMan.getConnMan())
                    .setUserAgent(Environment.getUserAgentString())
                    .setDefaultRequestConfig(reqCfg);
            // Cookies are converted only when the manager holds at least one.
            if (cookieManager != null
                    && !cookieManager.getCookieStore().getCookies().isEmpty()) {
                httpCli.setDefaultCookieStore(convertCookies(cookieManager.getCookieStore()));
            }
            CloseableHttpClient cli = httpCli.build();
            // The request is inside the try, so a failed connection is retried too.
            try {
                HttpResponse response = resolveRedirects(cli, url.toString(), HttpGet.class);
                HttpEntity entity = response.getEntity();
                try (InputStream in = entity.getContent()) {
                    // With knownSize 0, Content-Length is used, which is -1 when unknown. A length
                    // of 0 is also turned into -1, so the percent division never divides by zero;
                    // with -1 the percent comes out negative and is clamped to 0.
                    long filesize = knownSize > 0 ? knownSize : entity.getContentLength();
                    if (filesize == 0) {
                        filesize = -1;
                    }
                    logger.info("File size: " + filesize);
                    // Blocks! Do in other thread
                    CountingInputStream cis = new CountingInputStream(in);
                    DownloadResult result = new DownloadResult();
                    // The worker records any exception, then clears isWorking in every case, so
                    // the polling loop below always ends.
                    new Thread(() -> {
                        try {
                            FileUtils.copyInputStreamToFile(cis, cacheFile);
                        } catch (Exception e) {
                            result.lastException = e;
                        }
                        result.isWorking = false;
                    }).start();
                    long startTime = System.nanoTime();
                    // This loop polls continuously, without sleeping, until the worker finishes.
                    while (result.isWorking) {
                        int totalDataRead = cis.getCount();
                        // Example: 5,000,000 of 20,000,000 bytes read gives 25.
                        double percent = Math.max(0L, totalDataRead * 100L / filesize);
                        if (hndl != null) {
                            hndl.setProgress((int) percent);
                        }
                        long elapsedTime = System.nanoTime() - startTime;
                        // Projects the total time from the rate so far. Example: 5 s spent on 5 MB
                        // of 20 MB gives 20 s in total, so 15 s remain.
                        long allTimeForDownloading = (totalDataRead > 0)
                                ? (elapsedTime * filesize) / totalDataRead
                                : 0L;
                        long remainingTime = Math.max(0L, allTimeForDownloading - elapsedTime);

                        // Bytes per second; the max() guards against an elapsed time of zero.
                        double speed = 1000000000.0
                                * ((1.0 * totalDataRead) / Math.max(1.0 * elapsedTime, 0.1));

                        String eta = "ETA: " + remainingTime / 1000000000 + " sec. [ "
                                + humanReadableByteCount((int) speed, true) + "/s ]";
                        if (hndl != null) {
                            hndl.setETA(eta);
                        }
                    }
                    cis.close();
                    // The worker's failure is rethrown here, so the catch below counts it as a
                    // failed attempt and retries.
                    if (result.lastException != null) {
                        throw new IOException(result.lastException);
                    }
                    String shaNew = Sha1.calcSHA1(cacheFile);
                    // On a mismatch the bad cache file stays on disk. On the next attempt, the
                    // hash check above deletes it before downloading again.
                    if (!shaNew.equalsIgnoreCase(sha)) {
                        throw new Exception("Invalid checksum: " + sha + "!=" + shaNew);
                    }
                    FileUtils.copyFile(cacheFile, location);
                    // Setting this to zero ends the retry loop after a verified copy.
                    tries = 0;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // With retry=true, the first failure takes tries from 2 to 1 and sleeps before
                // retrying; the second failure takes it to 0 and rethrows.
                if (--tries == 0) {
                    throw e;
                }
                logger.info("Download failed, retrying...");
                Thread.sleep(Environment.NET_RETRY_THRESHOLD);
            }
        }
        // Reached only after an HTTP download; the file-URL and cache-hit paths return earlier
        // without clearing the ETA.
        if (hndl != null) {
            hndl.setETA("");
        }
    }

    // Does cyclic redirects
    public static HttpResponse resolveRedirects(HttpClient cli, String startLocation, Class baseClass)
            throws IOException {
        // baseClass must have a public constructor taking a URL string, such as HttpGet; one
        // request is built from it for each hop.
        String lastUrl = encodeLocation(startLocation);
        // The counter is decremented before each request, so at most 19 requests are sent; the
        // 20th pass throws.
        int redirects = 20;
        while (true) {
            // Dead end
            if (--redirects <= 0) {
                throw new IOException("Too many redirects!");
            }
            HttpResponse response;
            try {
                response = cli.execute(
                        (HttpUriRequest) baseClass.getConstructor(String.class).newInstance(lastUrl));
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
                throw new RuntimeException(
                        "Wrong type; class " + baseClass + " should be extended from HttpUriRequest(String)!",
                        ex);
            }
            int code = response.getStatusLine().getStatusCode();
            // Only 300-303, 305 and 307 with a Location are followed. Everything else, including
            // 304, 306 and 308, is returned to the caller.
            Header location = response.getLastHeader("Location");
            if (code < 300 || code > 307 || code == 306 || code == 304 || location == null) {
                return response;
            }
            // The redirect's body is read to its end, so its connection goes back to the pool.
            EntityUtils.consume(response.getEntity());
            String oldLoc = lastUrl;
            logger.info("Lookup url: " + oldLoc);
            String newLoc = location.getValue();
            lastUrl = new URL(new URL(oldLoc), encodeLocation(newLoc)).toString(); // Ensure URL
            // is OK
            logger.info("HTTP/" + code + " Redirect to: " + lastUrl);
            logger.info("Test: " + response.getStatusLine().getReasonPhrase());
            logger.info("--------");
            logger.info("Response headers:");
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
                logger.info(header.toString());
            }
            logger.info("--------");
        }
    }

    /**
     * Encodes only non-ASCII characters, '^', '[', ']' and spaces; '%' passes through, so input
     * that is already encoded stays unchanged. Example: "a b?c d" becomes "a%20b?c+d", because
     * spaces after the first '?' become '+'. Non-ASCII characters are UTF-8 percent-encoded, for
     * example 'é' becomes "%C3%A9".
     */
    public static String encodeLocation(String location) {
        StringBuilder sb = new StringBuilder();
        boolean left = true;
        for (char ch : location.toCharArray()) {
            switch (ch) {
                case '?':
                    // No break: '?' falls through to default and is appended as-is after the flag
                    // changes.
                    left = false;
                default:
                    if (ch >= 128) {
                        sb.append(encodeURL(Character.toString(ch)));
                    } else {
                        sb.append(ch);
                    }
                    break;
                case '^':
                case '[':
                case ']':
                    sb.append(encodeURL(Character.toString(ch)));
                    break;
                case ' ':
                    if (left) {
                        sb.append("%20");
                    } else {
                        sb.append('+');
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Only name, value, domain, path and the secure flag are copied; other attributes, such as the
     * expiry, are not carried over.
     */
    public static BasicCookieStore convertCookies(CookieStore store) {
        BasicCookieStore cookieStore = new BasicCookieStore();
        for (HttpCookie httpCookie : store.getCookies()) {
            BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
            cookie.setDomain(httpCookie.getDomain());
            cookie.setPath(httpCookie.getPath());
            cookie.setSecure(httpCookie.getSecure());
            cookieStore.addCookie(cookie);
        }
        return cookieStore;
    }

    public static String encodeURL(String toEncode) {
        try {
            return URLEncoder.encode(toEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(); // Can't happen
        }
    }

    public static String decodeURL(String toDecode) {
        try {
            return URLDecoder.decode(toDecode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(); // Can't happen
        }
    }

    /**
     * Shared between the worker thread and the polling loop. lastException is written before the
     * volatile isWorking is cleared, so the loop sees the exception once it sees false.
     */
    static class DownloadResult {

        Exception lastException = null;
        volatile boolean isWorking = true;
    }

    /**
     * Tries a TCP connect to port 80 on the "net.check_host" setting's host, with a 5 s timeout.
     * No HTTP is exchanged: it returns true only when the connect succeeds.
     */
    public static boolean checkNetworkAccess() {
        try {
            String host = CrystalSettings.getSettings().get("net.check_host", "203.0.113.10");
            int port = 80;
            int timeOutInMilliSec = 5000;
            Socket sock = new Socket();
            SocketAddress address = new InetSocketAddress(host, port);
            sock.connect(address, timeOutInMilliSec);
            logger.info("Internet is Available");
            sock.close();
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Example: 1500 with si gives exponent 1 and "1.5 kB"; 1536 without si gives "1.5 KiB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
