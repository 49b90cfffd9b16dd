/*
 * Runs the shared backend tests against memcached on localhost:11211 and adds two of its own. The
 * first checks that after shutDown each cached call runs the method. The second runs the counter
 * through a local relay that slows traffic. The relay serves a single connection: it dials the
 * server, forwards one direction on a daemon thread and the other on its accept thread, and sleeps
 * before passing on each chunk.
 */
package wang.ramboll.extend.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static wang.ramboll.extend.data.cache.CachingService.CALLS;
import static wang.ramboll.extend.data.cache.CachingService.RUN;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MemCachedCacheTest extends CacheBackendTest {

    @Override
    CacheWrapper createWrapper() {
        return new DefaultMemCachedWrapper("localhost", 11211);
    }

    @Test
    void shutDownMakesEveryCallRunTheMethod() throws Exception {
        // A separate wrapper, so shutting it down leaves the class's shared wrapper working for
        // the other tests.
        DefaultMemCachedWrapper ownWrapper = new DefaultMemCachedWrapper("localhost", 11211);
        try (AnnotationConfigApplicationContext own = CachingService.context(() -> ownWrapper)) {
            CachingService ownService = own.getBean(CachingService.class);
            ownService.users("shut" + RUN);
            ownService.users("shut" + RUN);
            assertEquals(1, CALLS.get());
            ownWrapper.shutDown();
            ownService.users("shut" + RUN);
            ownService.users("shut" + RUN);
            // After shutDown, both calls run the body, taking CALLS from 1 to 3 instead of being
            // served from the cache.
            assertEquals(3, CALLS.get());
        }
    }

    @Test
    void counterCountsOverANetworkWithSomeLatency() throws Exception {
        // The wrapper connects to the relay's port instead of the server's.
        DefaultMemCachedWrapper slowWrapper = new DefaultMemCachedWrapper("localhost", delayingProxyTo(11211));
        CacheOperations operations = slowWrapper.getCacheOperations();
        try {
            assertEquals(1L, operations.increment("slow" + RUN, 60, TimeUnit.SECONDS));
            assertEquals(2L, operations.increment("slow" + RUN, 60, TimeUnit.SECONDS));
        } finally {
            // In finally, so the wrapper's connection is released even when an assertion fails.
            slowWrapper.shutDown();
        }
    }

    /** Relays one connection to the port, holding each chunk for 20 ms each way. */
    static int delayingProxyTo(int port) throws Exception {
        // Port 0 asks the system for any free port, which the caller reads back below.
        ServerSocket proxy = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            // The listening socket is a resource of this try, so it closes after the single
            // accepted connection is served.
            try (proxy; Socket client = proxy.accept(); Socket server = new Socket("localhost", port)) {
                Thread upstream = new Thread(() -> relay(client, server));
                upstream.setDaemon(true);
                upstream.start();
                // This thread relays server to client. When that ends, all three sockets close,
                // which makes the upstream relay fail out of its loop.
                relay(server, client);
            } catch (Exception e) {
                // the client has closed
            }
        });
        // A daemon thread, so a relay left blocked does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return proxy.getLocalPort();
    }

    static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[4096];
        try {
            // read returns -1 at end of stream, which ends the loop, and a blocking read into a
            // non-empty buffer does not return 0.
            for (int read; (read = from.getInputStream().read(buffer)) > 0; ) {
                Thread.sleep(20);
                to.getOutputStream().write(buffer, 0, read);
            }
        } catch (Exception e) {
            // either side has closed
        }
    }
}
