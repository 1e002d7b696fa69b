/*
 * Stand-in for the update server: Jetty's ResourceHandler serves one folder over HTTP on this
 * machine's loopback address, byte ranges included, and can send whole files slowly and without
 * a length, as a streaming server on a slow network would. One server runs per class loader, on a
 * port the system picks; update_url.txt, the app's own setting, points the app at it
 * (Device.boot()).
 */
package standin;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class UpdateServerStandIn {
    private static Server sServer;
    private static File sFolder;
    private static int sPort;
    private static volatile long sPaceMillis;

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
            server.setHandler(new Handler.Wrapper(handler) {
                // The slow sending blocks its thread, so it must never run on a selector thread.
                @Override
                public InvocationType getInvocationType() {
                    return InvocationType.BLOCKING;
                }

                @Override
                public boolean handle(Request request, Response response, Callback callback) throws Exception {
                    File file = new File(sFolder, Request.getPathInContext(request));
                    if (sPaceMillis <= 0 || request.getHeaders().contains(HttpHeader.RANGE) || !file.isFile()) {
                        return super.handle(request, response, callback);
                    }
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = Content.Sink.asOutputStream(response)) {
                        byte[] chunk = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(chunk)) > 0) {
                            out.write(chunk, 0, read);
                            out.flush();
                            Thread.sleep(sPaceMillis);
                        }
                    }
                    callback.succeeded();
                    return true;
                }
            });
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

    /**
     * Sends whole files (not byte ranges) slowly and with no length, one 64 KiB chunk every
     * paceMillis, as a streaming server on a slow network would; 0 sends them at once, with length.
     */
    public static void setPace(long paceMillis) {
        sPaceMillis = paceMillis;
    }

    /** The folder that is served; emptied by clear(). */
    public static synchronized File folder() {
        return sFolder;
    }

    public static synchronized void clear() throws IOException {
        sPaceMillis = 0;
        org.apache.commons.io.FileUtils.cleanDirectory(sFolder);
    }
}
