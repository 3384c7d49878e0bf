package com.lanvezo.pas.content.commons.util.ssl;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public final class DirtySSL {
    public static void AllowDirtySSL() {
        AllowDirtySSL(443);
    }

    public static void AllowDirtySSL(int port) {
        Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(), port);
        Protocol.registerProtocol("https", easyhttps);
        /* javax.net.ssl below; its hostname verification stays as it is */
        XTrustProvider.install();
    }

    public static void AllowDirtySSL(String url, String password, int port, boolean trustAllRoots) throws java.net.MalformedURLException {
        if (!url.contains("http")) {
            url = "file:" + url;
        }
        java.net.URL keystoreUrl = new java.net.URL(url);
        ProtocolSocketFactory sf = new EasySSLProtocolSocketFactory(keystoreUrl, password, trustAllRoots);
        Protocol easyhttps = new Protocol("https", sf, port);
        Protocol.registerProtocol("https", easyhttps);
        /* javax.net.ssl below; its hostname verification stays as it is */
        XTrustProvider.install();
    }
}
