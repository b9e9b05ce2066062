/*
 * Wraps every https connection the JVM opens in an AndroidHttps that hands each call to a real JDK
 * connection, except for chunked streaming mode. That mode is held back and given to the JDK only
 * if output is enabled when the connection is first used. install() registers a URL stream handler
 * factory once. For https it opens a JDK connection through the JDK's own handler and wraps it.
 * For any other protocol it returns null, so the JVM keeps its default handler.
 */
package com.garrera.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Makes the JVM's https connections behave as Android's do where the two differ for the code under
 * test: Android sends a GET with chunked streaming mode set as a plain GET, the JDK insists on a
 * request body. Facebook's SDK sets that mode on every Graph request. Installed once per JVM.
 */
public class AndroidHttps extends HttpsURLConnection {
    /**
     * Guards the one-time factory registration: URL.setURLStreamHandlerFactory throws an Error if
     * it is called a second time in a JVM, so repeated install() calls must return early.
     */
    private static boolean installed;

    /**
     * The real connection. Every override reads from or writes to it, so the state this object
     * inherits through super(url) goes unused.
     */
    private final HttpsURLConnection jdk;
    /**
     * Pending chunk length from setChunkedStreamingMode; -1 means nothing is pending.
     */
    private int chunkLength = -1;

    public static synchronized void install() throws Exception {
        if (installed) {
            return;
        }
        // The JDK's https handler is built by reflection because, once the factory is set, plain
        // https URLs route through the factory. Opening the inner connection through it again
        // would wrap forever.
        final URLStreamHandler jdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                .getConstructor().newInstance();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected java.net.URLConnection openConnection(URL u) throws IOException {
                // Re-parsing the external form with jdkHandler given explicitly bypasses the
                // factory, so the inner object is the JDK's own HttpsURLConnection.
                return new AndroidHttps(u, (HttpsURLConnection) new URL(null, u.toExternalForm(), jdkHandler).openConnection());
            }
        });
        installed = true;
    }

    private AndroidHttps(URL url, HttpsURLConnection jdk) {
        super(url);
        this.jdk = jdk;
    }

    /**
     * Example: setChunkedStreamingMode(4096) followed by getResponseCode() on a GET with doOutput
     * false never passes 4096 on, so the request goes out without a body. With doOutput true the
     * JDK gets 4096 before it connects. The JDK rejects streaming mode once connected, so this
     * must run before the first call that can connect.
     */
    private void applyStreaming() {
        if (chunkLength >= 0 && jdk.getDoOutput()) {
            jdk.setChunkedStreamingMode(chunkLength);
        }
        // Cleared even when not applied, so only the first connecting call acts on it and later
        // calls do not set the mode on a connection already in use.
        chunkLength = -1;
    }

    /**
     * Only records the length; the JDK does not see it until applyStreaming runs.
     */
    @Override public void setChunkedStreamingMode(int length) { chunkLength = length; }
    /**
     * This call and the three below it can open the connection, so each applies any pending
     * streaming mode first.
     */
    @Override public void connect() throws IOException { applyStreaming(); jdk.connect(); }
    @Override public OutputStream getOutputStream() throws IOException { applyStreaming(); return jdk.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { applyStreaming(); return jdk.getInputStream(); }
    @Override public int getResponseCode() throws IOException { applyStreaming(); return jdk.getResponseCode(); }
    /**
     * From here on, each method passes straight through to the JDK connection.
     */
    @Override public String getResponseMessage() throws IOException { return jdk.getResponseMessage(); }
    @Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
    @Override public void disconnect() { jdk.disconnect(); }
    @Override public boolean usingProxy() { return jdk.usingProxy(); }
    @Override public String getCipherSuite() { return jdk.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jdk.getServerCertificates(); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jdk.setRequestMethod(method); }
    @Override public String getRequestMethod() { return jdk.getRequestMethod(); }
    @Override public void setDoOutput(boolean b) { jdk.setDoOutput(b); }
    @Override public boolean getDoOutput() { return jdk.getDoOutput(); }
    @Override public void setDoInput(boolean b) { jdk.setDoInput(b); }
    @Override public boolean getDoInput() { return jdk.getDoInput(); }
    @Override public void setUseCaches(boolean b) { jdk.setUseCaches(b); }
    @Override public boolean getUseCaches() { return jdk.getUseCaches(); }
    @Override public void setInstanceFollowRedirects(boolean b) { jdk.setInstanceFollowRedirects(b); }
    @Override public void setConnectTimeout(int t) { jdk.setConnectTimeout(t); }
    @Override public int getConnectTimeout() { return jdk.getConnectTimeout(); }
    @Override public void setReadTimeout(int t) { jdk.setReadTimeout(t); }
    @Override public int getReadTimeout() { return jdk.getReadTimeout(); }
    @Override public void setFixedLengthStreamingMode(int n) { jdk.setFixedLengthStreamingMode(n); }
    @Override public void setFixedLengthStreamingMode(long n) { jdk.setFixedLengthStreamingMode(n); }
    @Override public void setRequestProperty(String k, String v) { jdk.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { jdk.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return jdk.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return jdk.getRequestProperties(); }
    @Override public String getHeaderField(String name) { return jdk.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return jdk.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return jdk.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return jdk.getHeaderFields(); }
    @Override public String getContentType() { return jdk.getContentType(); }
    @Override public String getContentEncoding() { return jdk.getContentEncoding(); }
    @Override public int getContentLength() { return jdk.getContentLength(); }
    /**
     * Reports the inner connection's URL, which was parsed from the same external form as this
     * one's.
     */
    @Override public URL getURL() { return jdk.getURL(); }
}
