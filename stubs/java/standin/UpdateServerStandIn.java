/*
 * Stand-in for the update server: Jetty's ResourceHandler serves one folder over HTTP on this
 * machine's loopback address, byte ranges included. One server runs per class loader, on a port
 * the system picks; update_url.txt, the app's own setting, points the app at it (Device.boot()).
 */
package standin;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class UpdateServerStandIn {
    private static Server sServer;
    private static File sFolder;
    private static int sPort;

    private UpdateServerStandIn() {
    }

    /** Starts the server on first use and returns its base URL, ending with "/". */
    public static synchronized String start() throws Exception {
        if (sServer == null) {
            sFolder = Files.createTempDirectory("update-server").toFile();
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            // Files change between requests, so they are served as they are now, never cached.
            ResourceHandler handler = new ResourceHandler() {
                @Override
                protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
                    return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
                }
            };
            handler.setBaseResource(ResourceFactory.of(handler).newResource(sFolder.toPath()));
            handler.setDirAllowed(false);
            server.setHandler(handler);
            server.start();
            sServer = server;
            sPort = connector.getLocalPort();
        } else if (!sServer.isStarted()) {
            ((ServerConnector) sServer.getConnectors()[0]).setPort(sPort);
            sServer.start();
        }
        return "http://127.0.0.1:" + sPort + "/";
    }

    /** Stops answering, until the next start(), which takes the same port again. */
    public static synchronized void stop() throws Exception {
        sServer.stop();
    }

    /** The folder that is served; emptied by clear(). */
    public static synchronized File folder() {
        return sFolder;
    }

    public static synchronized void clear() throws IOException {
        org.apache.commons.io.FileUtils.cleanDirectory(sFolder);
    }
}
