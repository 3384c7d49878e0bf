/*
 * Registers a provider named XTrustJSSE that maps the trust manager factory algorithm XTrust509 to
 * TrustAllFactory, whose managers are EasySSLProtocolSocketFactory.TrustAllManager. install() adds
 * the provider once and makes XTrust509 the default trust algorithm. It then replaces the default
 * SSLContext and the HttpsURLConnection socket factory with a context built from that factory.
 */
package com.lanvezo.pas.content.commons.util.ssl;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * A security provider whose trust manager factory accepts every certificate. install() makes it
 * the default, so javax.net.ssl users trust all too.
 */
public final class XTrustProvider extends Provider
{
    private static final String NAME = "XTrustJSSE";
    private static final String ALGORITHM = "XTrust509";

    public XTrustProvider()
    {
        super(NAME, "1.0", "Trust manager factory that accepts every certificate");
        // The service is registered by class name, so the JCA instantiates TrustAllFactory
        // reflectively; that is why it must be public with a no-argument constructor.
        put("TrustManagerFactory." + ALGORITHM, TrustAllFactory.class.getName());
    }

    public static synchronized void install()
    {
        // The check runs under the class lock, so a second call, even from another thread, returns
        // without adding the provider twice.
        if (Security.getProvider(NAME) != null)
            return;
        // Positions are one-based, so the provider comes right after the first one in preference
        // order.
        Security.insertProviderAt(new XTrustProvider(), 2);
        // From here on, TrustManagerFactory.getDefaultAlgorithm returns XTrust509 for factories
        // created later.
        Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
        try
        {
            // The default context may already be made; one made now takes the new factory.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, TrustManagerFactory.getInstance(ALGORITHM).getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        catch (Exception e)
        {
            throw new AuthSSLInitializationError(e.toString());
        }
    }

    public static final class TrustAllFactory extends TrustManagerFactorySpi
    {
        /**
         * Both init methods ignore their input; the managers accept every chain regardless.
         */
        protected void engineInit(KeyStore keystore)
        {
        }

        protected void engineInit(ManagerFactoryParameters parameters)
        {
        }

        protected TrustManager[] engineGetTrustManagers()
        {
            // Each call returns a new manager.
            return new TrustManager[] { new EasySSLProtocolSocketFactory.TrustAllManager() };
        }
    }
}
