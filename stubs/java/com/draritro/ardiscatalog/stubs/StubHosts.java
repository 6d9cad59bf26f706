package com.draritro.ardiscatalog.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the servers the app names: the catalog host (www.catalog.example, which serves
 * bookcatalog.zip over https and the pictures the catalog lists) and the push host
 * (www.books-host.example, https). It serves the files under a folder, one folder per host
 * name (stubs/www), with a Last-Modified header from the file's time; a folder whose name ends
 * in ".zip" is served as a zip of its files. It listens on loopback only, and the app reaches it
 * unchanged through the JVM's proxy settings: plain http as a proxy, https as a CONNECT tunnel
 * with a certificate for both hosts that the JVM trust store is pointed at while it runs.
 */
public final class StubHosts extends Dispatcher {

    public static final File WWW = new File("stubs/www");
    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort",
            "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final File root;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private File trustStore;

    public StubHosts(File root) {
        this.root = root;
    }

    /** Starts both listeners on loopback and points the JVM's proxy and trust settings at them. */
    public StubHosts start() throws Exception {
        HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate host = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.catalog.example")
                .addSubjectAlternativeName("www.books-host.example").signedBy(authority).build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(host, authority.certificate()).build();
        SERVER_LOG.setLevel(Level.WARNING);
        https.useHttps(certificates.sslSocketFactory(), true);
        // HTTP/1.1 only: a request in the tunnel names its host in the Host header, which h2 lacks.
        https.setProtocolNegotiationEnabled(false);
        http.setDispatcher(this);
        https.setDispatcher(this);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http.start(loopback, 0);
        https.start(loopback, 0);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stub-authority", authority.certificate());
        trustStore = File.createTempFile("stub-trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, "stubhosts".toCharArray());
        }
        String[] values = {loopback.getHostAddress(), String.valueOf(http.getPort()),
                loopback.getHostAddress(), String.valueOf(https.getPort()),
                trustStore.getAbsolutePath(), "stubhosts", "PKCS12"};
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], values[i]);
        }
        return this;
    }

    public void stop() throws IOException {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        http.shutdown();
        https.shutdown();
        trustStore.delete();
    }

    /** The file that answers a URL, e.g. stubs/www/www.catalog.example/pics/banner.png. */
    public File fileFor(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        return new File(new File(root, parsed.host()), parsed.encodedPath());
    }

    /** Requests answered so far, CONNECTs included. */
    public int requestCount() {
        return http.getRequestCount() + https.getRequestCount();
    }

    /** Switches the tunnel to TLS once the CONNECT has been answered. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        // A proxied request carries the whole URL in its request line; one in a tunnel names the
        // host in its Host header.
        String target = request.getRequestLine().split(" ")[1];
        String url = target.startsWith("/") ? "https://" + request.getHeader("Host") + target : target;
        File file = fileFor(url);
        try {
            if (file.isDirectory() && file.getName().endsWith(".zip")) {
                return answer(file, zip(file));
            }
            if (file.isFile()) {
                return answer(file, Files.readAllBytes(file.toPath()));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse answer(File file, byte[] body) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new MockResponse().setHeader("Last-Modified", format.format(new Date(lastModified(file))))
                .setBody(new Buffer().write(body));
    }

    /** A file's time; for a zip folder, the newest of its files, not the folder's own time. */
    private static long lastModified(File file) {
        File[] files = file.isDirectory() ? file.listFiles(File::isFile) : new File[]{file};
        long time = 0;
        for (File f : files) {
            time = Math.max(time, f.lastModified());
        }
        return time;
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File f : files) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
