// Replacement for the utility's customer-portal server, written from the app's calls.
package portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the HTTPS server on the loopback address. Settings are system properties:
 * portal.seed (seed.json), portal.keystore (PKCS12 with the server key), portal.keystorePassword,
 * portal.port (443). Stops on SIGTERM or SIGINT.
 */
public final class PortalServer {

    private PortalServer() {
    }

    public static void main(String[] args) throws Exception {
        Path seed = Path.of(System.getProperty("portal.seed", "seed.json"));
        Path keystore = Path.of(System.getProperty("portal.keystore", "target/server.p12"));
        char[] password = System.getProperty("portal.keystorePassword", "").toCharArray();
        int port = Integer.parseInt(System.getProperty("portal.port", "443"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        Portal portal = new Portal(Store.load(seed));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", portal::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pool.shutdownNow();
            System.out.println("portal-server stopped");
        }));
        System.out.println("portal-server ready on port " + port);
    }
}
