/*
 * Builds one SSLContext in the constructor, and every createSocket overload takes sockets from
 * that context's socket factory, so trust and client key are fixed at construction. The
 * no-argument constructor trusts every server and has no client key. The other constructor loads a
 * keystore into key managers and installs TrustAllManager only when trustAllRoots is set,
 * otherwise using the JDK default trust. Setup failures become AuthSSLInitializationError.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for commons-httpclient that trust every server certificate, or, made with a
 * keystore, present its key as the client certificate and trust every server only when asked to.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
    /**
     * Set once by the constructor and shared by all sockets this factory makes.
     */
    private final SSLContext context;

    public EasySSLProtocolSocketFactory()
    {
        // No keystore and no password, with every server trusted.
        this(null, null, true);
    }

    public EasySSLProtocolSocketFactory(URL keystore, String password, boolean trustAllRoots)
    {
        try
        {
            KeyManager[] keyManagers = null;
            if (keystore != null)
            {
                // The same password opens the store and recovers its keys, so store and key
                // passwords must match. A null password is passed on as null.
                char[] secret = password == null ? null : password.toCharArray();
                // The store type is the JDK default from KeyStore.getDefaultType; it is not read
                // from the file.
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = keystore.openStream())
                {
                    store.load(in, secret);
                }
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(store, secret);
                keyManagers = factory.getKeyManagers();
            }
            context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null trust manager array
            // makes the context use the default trust managers of the installed providers.
            context.init(keyManagers, trustAllRoots ? new TrustManager[] { new TrustAllManager() } : null, null);
        }
        catch (Exception e)
        {
            // Any failure, such as a wrong password or an unreadable URL, is rethrown carrying
            // only the exception's text.
            throw new AuthSSLInitializationError(e.toString());
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Honours the connect timeout of the parameters; 0 waits as long as the system does.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
        throws IOException
    {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0)
            return createSocket(host, port, localAddress, localPort);
        // An unconnected socket is bound first, so the local address and port still apply; a null
        // local address binds the wildcard address. With a 5000 ms timeout, for example, connect
        // throws SocketTimeoutException if no connection is made within five seconds.
        Socket socket = context.getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return context.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over an existing socket, such as one already connected through a proxy.
        // autoClose decides whether closing the TLS socket also closes the underlying one.
        return context.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * Accepts every certificate chain.
     */
    static class TrustAllManager extends X509ExtendedTrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        /**
         * Because this class extends X509ExtendedTrustManager, JSSE calls these socket and engine
         * overloads directly instead of wrapping the manager with its own endpoint identification
         * check.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
        {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
