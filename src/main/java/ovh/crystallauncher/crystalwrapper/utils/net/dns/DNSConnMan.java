package ovh.crystallauncher.crystalwrapper.utils.net.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.xbill.DNS.Address;

import ovh.crystallauncher.crystalwrapper.Environment;

/**
 * The one HttpClient connection manager that every download and text request shares.
 */
public class DNSConnMan {

    private static PoolingHttpClientConnectionManager connMan;
    private static ConnectionSocketFactory trustingFactory;

    public static synchronized HttpClientConnectionManager getConnMan() {
        if (connMan == null) {
            connMan = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", trustingFactory != null ? trustingFactory : SSLConnectionSocketFactory.getSystemSocketFactory())
                    .build(), DNSConnMan::resolve);
        }
        return connMan;
    }

    /**
     * With true, HTTPS accepts any certificate and host name; with false, it checks against the
     * JVM's trust store. Clients built afterwards get a manager made this way.
     */
    public static synchronized void trustEveryone(boolean trust) throws GeneralSecurityException {
        trustingFactory = trust
                ? new SSLConnectionSocketFactory(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE)
                : null;
        connMan = null;
    }

    /**
     * Through dnsjava when Environment.NET_USE_INTERNAL_DNS is set, otherwise through the system
     * resolver.
     */
    static InetAddress[] resolve(String host) throws UnknownHostException {
        return Environment.NET_USE_INTERNAL_DNS ? Address.getAllByName(host) : InetAddress.getAllByName(host);
    }
}
