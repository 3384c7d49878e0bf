package com.lanvezo.pas.content.commons.util.webservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.rpc.handler.HandlerInfo;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.configuration.NullProvider;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSS4JHandler;
import org.apache.ws.security.util.XMLUtils;

/**
 * <p>
 * A wrapper class for the Apache WSS4J library. Used to implement some security features in SOAP messages
 * </p>
 */
public class WSSESecurity {
    public enum PASSWORD_TYPE {
        TEXT, DIGEST;
    }

    private static final String KEY_KEYSTORE_TYPE = "org.apache.ws.security.crypto.merlin.keystore.type";
    private static final String KEY_KEYSTORE_PASSWORD = "org.apache.ws.security.crypto.merlin.keystore.password";
    private static final String KEY_KEYSTORE_ALIAS = "org.apache.ws.security.crypto.merlin.keystore.alias";
    private static final String KEY_KEYSTORE_ALIAS_PASSWORD = "org.apache.ws.security.crypto.merlin.alias.password";
    private static final String KEY_KEYSTORE_FILE = "org.apache.ws.security.crypto.merlin.file";

    private String username;
    private String password;
    private boolean encrypt;
    private boolean sign;
    /**
     * The timestamp is on by default, while encryption and signing start off.
     */
    private boolean timestamp = true;
    private PASSWORD_TYPE passwordType;
    /**
     * Stays null until setKeystore is called. process reads it whenever sign or encrypt is set, so
     * setKeystore must come first.
     */
    Properties keystore;

    public WSSESecurity() {
        this.encrypt = false;
        this.sign = false;
    }

    public void setAuthenticationDetails(String username, String password, PASSWORD_TYPE type) {
        this.username = username;
        this.password = password;
        this.passwordType = type;
    }

    public void setEncrypt(boolean doEncrypt) {
        this.encrypt = doEncrypt;
    }

    public void setSign(boolean doSign) {
        this.sign = doSign;
    }

    public void setTimeStamp(boolean doStamp) {
        this.timestamp = doStamp;
    }

    public void setKeystore(String keystore, String alias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType) {
        this.keystore = getCryptoProperties(alias, aliasPassword, keystorePassword, keystoreFile, keystoreType);
    }

    /**
     * With no username, encryption or signing, the input is returned without being parsed.
     * Otherwise the output is re-serialized pretty-printed, so its whitespace can differ from the
     * input. getBytes uses the platform default charset.
     */
    public String process(String xmlTemplate) throws Exception {
        if (this.username == null && !this.encrypt && !sign) {
            //Nothing to do here
            return xmlTemplate;
        }
        //Construct the message
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(this.process(message).getSOAPEnvelope().getAsDocument());
    }

    /**
     * With a username, this adds a token alone, a token plus signature, or a token plus
     * encryption. Without one, only signing is allowed. Encrypting and signing together, or
     * encrypting without a username, throw UnsupportedOperationException. A username needs both a
     * password and a password type.
     */
    public Message process(Message message) throws Exception {
        if (username != null) {
            if (password == null || passwordType == null) {
                throw new Exception("A password must be provided for the username");
            }
            if (encrypt) {
                if (sign) {
                    throw new UnsupportedOperationException("Unsupported: Cannot both encrypt and sign");
                } else {
                    return addWSSEUsernameTokenAndEncrypt(message, username, password, passwordType, keystore.getProperty(KEY_KEYSTORE_ALIAS), keystore.getProperty(KEY_KEYSTORE_ALIAS_PASSWORD), keystore.getProperty(KEY_KEYSTORE_PASSWORD), keystore.getProperty(KEY_KEYSTORE_FILE), keystore.getProperty(KEY_KEYSTORE_TYPE), timestamp);
                }
            } else if (sign) {
                return addWSSEUsernameTokenAndX509Signature(message, username, password, passwordType, keystore.getProperty(KEY_KEYSTORE_ALIAS), keystore.getProperty(KEY_KEYSTORE_ALIAS_PASSWORD), keystore.getProperty(KEY_KEYSTORE_PASSWORD), keystore.getProperty(KEY_KEYSTORE_FILE), keystore.getProperty(KEY_KEYSTORE_TYPE), timestamp);
            } else {
                return addWSSEUsernameToken(message, username, password, passwordType, timestamp);
            }
        }
        //No username
        else if (sign) {
            if (encrypt) {
                throw new UnsupportedOperationException("Unsupported: Cannot both encrypt and sign");
            } else {
                return addX509Signature(message, keystore.getProperty(KEY_KEYSTORE_ALIAS), keystore.getProperty(KEY_KEYSTORE_ALIAS_PASSWORD), keystore.getProperty(KEY_KEYSTORE_ALIAS), keystore.getProperty(KEY_KEYSTORE_ALIAS_PASSWORD), keystore.getProperty(KEY_KEYSTORE_PASSWORD), keystore.getProperty(KEY_KEYSTORE_FILE), keystore.getProperty(KEY_KEYSTORE_TYPE), timestamp);
            }
        } else if (encrypt) {
            throw new UnsupportedOperationException("Unsupported: Cannot encrypt without providing a username and password for authentication");
        } else {
            //Nothing to do here
            return message;
        }
    }

    /**
     * Adds a ws-security ltoken with the specified username and password to the SOAP message.
     * 
     * @param message
     *            A valid SOAP message.
     * @param username
     *            The username to set as the text in the 'UsernameToken'.
     * @param password
     *            The password to set in the 'Password' token.
     * @param passwordType
     *            The {@link PASSWORD_TYPE} to set as the 'Type' value.
     * 
     * @return The modified message.
     */
    public static Message addWSSEUsernameToken(Message message, String username, String password, PASSWORD_TYPE passwordType, boolean timestamp) throws Exception {
        // A token alone needs no crypto properties, so null is passed.
        return updateMessage(message, username, password, passwordType, "UsernameToken", null, timestamp);
    }

    /**
     * Adds a ws-security ltoken with the specified username and password to the SOAP message template.
     * 
     * @param xmlTemplate
     *            A valid SOAP message template.
     * @param username
     *            The username to set as the text in the 'UsernameToken'.
     * @param password
     *            The password to set in the 'Password' token.
     * @param passwordType
     *            The {@link PASSWORD_TYPE} to set as the 'Type' value.
     * 
     * @return The modified xmlTemplate.
     */
    public static String addWSSEUsernameToken(String xmlTemplate, String username, String password, PASSWORD_TYPE passwordType, boolean timestamp) throws Exception {
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(addWSSEUsernameToken(message, username, password, passwordType, timestamp).getSOAPEnvelope().getAsDocument());
    }

    /**
     * Adds a WS-Security 509 signature to the SOAP message template.
     * 
     * @param message
     *            {@link Message} to be modified
     * @param username
     *            The username to be signed into the message
     * @param password
     *            The password key associated with the username
     * @param keystoreAlias
     *            The keystore alias to use for the signature
     * @param aliasPassword
     *            The password required to get use the alias
     * @param keystorePassword
     *            The password required to access the keystore
     * @param keystoreFile
     *            THe physical path to the keystore
     * @param keystoreType
     *            The type of the keystore
     * @param timestamp
     *            Indicates if a timestamp should be added to the request
     * 
     * @return {@link Message} modified
     */
    public static Message addX509Signature(Message message, String username, String password, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        // passwordType is null, so the signature pass sets no password type.
        return updateMessage(message, username, password, null, "Signature", getCryptoProperties(keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType), timestamp);
    }

    /**
     * Adds a WS-Security 509 signature to the SOAP message template.
     * 
     * @param xmlTemplate
     *            The SOAP message template as a string
     * @param timestamp
     *            Indicates if a timestamp should be added to the request
     */
    public static String addX509Signature(String xmlTemplate, String username, String password, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(addX509Signature(message, username, password, keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType, timestamp).getSOAPEnvelope().getAsDocument());
    }

    /**
     * Two passes over the same message: the first adds the token, the second makes an X.509
     * signature with the keystore's key. With timestamp on, only the second pass adds the
     * Timestamp, since a security header holds one.
     */
    public static Message addWSSEUsernameTokenAndX509Signature(Message message, String username, String password, PASSWORD_TYPE passwordType, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {

        message = updateMessage(message, username, password, passwordType, "UsernameToken", null, false);
        return updateMessage(message, username, password, null, "Signature", getCryptoProperties(keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType), timestamp);
    }

    public static String addWSSEUsernameTokenAndX509Signature(String xmlTemplate, String username, String password, PASSWORD_TYPE passwordType, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(addWSSEUsernameTokenAndX509Signature(message, username, password, passwordType, keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType, timestamp).getSOAPEnvelope().getAsDocument());

    }

    public static Message encryptSOAPBody(Message message, String username, String password, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        // WSS4J actions are space-separated, so "Encrypt Signature" both encrypts and signs.
        return updateMessage(message, username, password, null, "Encrypt Signature", getCryptoProperties(keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType), timestamp);
    }

    /**
     * Encrypts and signs the SOAP message template.
     * 
     * @param xmlTemplate
     *            The SOAP message template as a string
     * @param username
     *            Security credential for signing
     * @param password
     *            Security credential for signing
     * @param keystoreAlias
     *            Alias of the certificate with they private key to sign the token
     * @param aliasPassword
     *            The password key for the alias certificate
     * @param keystorePassword
     *            password to the keystore, to open it.
     * @param keystoreFile
     *            file location with the PK certificate for signing.
     * @param keystoreType
     *            The type of keystore used.
     * @param timestamp
     *            Indicates if a timestamp should be added to the request
     */
    public static String encryptSOAPBody(String xmlTemplate, String username, String password, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(encryptSOAPBody(message, username, password, keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType, timestamp).getSOAPEnvelope().getAsDocument());

    }

    public static Message addWSSEUsernameTokenAndEncrypt(Message message, String username, String password, PASSWORD_TYPE passwordType, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        // The Timestamp is added once, by the second pass.
        message = updateMessage(message, username, password, passwordType, "UsernameToken", null, false);
        return updateMessage(message, username, password, null, "Encrypt Signature", getCryptoProperties(keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType), timestamp);
    }

    /**
     * Adds a WS-Security username token to the SOAP message template, then encrypts and signs it.
     * 
     * @param xmlTemplate
     *            The SOAP message template as a string
     * @param username
     *            Security credential for signing
     * @param password
     *            Security credential for signing
     * @param passwordType
     *            The type of the password
     * @param keystoreAlias
     *            Alias of the certificate with they private key to sign the token
     * @param aliasPassword
     *            The password key for the alias certificate
     * @param keystorePassword
     *            password to the keystore, to open it.
     * @param keystoreFile
     *            file location with the PK certificate for signing.
     * @param keystoreType
     *            The type of keystore used.
     * @param timestamp
     *            Indicates if a timestamp should be added to the request
     */
    public static String addWSSEUsernameTokenAndEncrypt(String xmlTemplate, String username, String password, PASSWORD_TYPE passwordType, String keystoreAlias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType, boolean timestamp) throws Exception {
        InputStream inStream = new ByteArrayInputStream(xmlTemplate.getBytes());
        Message message = new Message(inStream);
        return XMLUtils.PrettyDocumentToString(addWSSEUsernameTokenAndEncrypt(message, username, password, passwordType, keystoreAlias, aliasPassword, keystorePassword, keystoreFile, keystoreType, timestamp).getSOAPEnvelope().getAsDocument());
    }

    /**
     * Crypto properties for the signing or encrypting of the message with the x509 Certificate
     * 
     * @return {@link Properties} with the necessary information to encrypt
     */
    private static Properties getCryptoProperties(String alias, String aliasPassword, String keystorePassword, String keystoreFile, String keystoreType) {
        // Properties rejects null values, so every keystore argument must be non-null or this
        // throws.
        Properties properties = new Properties();
        properties.put("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
        properties.put(KEY_KEYSTORE_TYPE, keystoreType);
        properties.put(KEY_KEYSTORE_PASSWORD, keystorePassword);
        properties.put(KEY_KEYSTORE_ALIAS, alias);
        properties.put(KEY_KEYSTORE_ALIAS_PASSWORD, aliasPassword);
        properties.put(KEY_KEYSTORE_FILE, keystoreFile);
        return properties;
    }

    /**
     * Modifies the message using the security config specified and returns a modified soap message
     * 
     * @param message
     *            The {@link Message} as the request.
     * @param username
     *            The username to set as the text in the 'UsernameToken'.
     * @param password
     *            The password to set in the 'Password' token.
     * @param passwordType
     *            The {@link PASSWORD_TYPE} to set as the 'Type' value.
     * @param actionType
     *            The secure action to take (UsernameToken, Signature, or Encrypt)
     * @param timestamp
     *            Indicates if a timestamp should be added to the request
     * 
     * @return {@link Message} with the xml applied
     */
    @SuppressWarnings("unchecked")
    private static Message updateMessage(Message message, String username, String password, PASSWORD_TYPE passwordType, String actionType, Properties cryptoProperties, boolean timestamp) throws Exception {

        AxisClient tmpEngine = null;
        MessageContext msgContext = null;
        WSS4JHandler handler = null;

        HandlerInfo handlerInfo = new HandlerInfo();
        try {
            if (timestamp) {
                // Timestamp goes first in the action list, so it runs before the other actions.
                actionType = "Timestamp " + actionType;
            }

            // A message from an earlier WSS4J pass holds its content as a one-time stream, which
            // reading the envelope below would use up; a copy of it can be read again.
            message = new Message(message.getSOAPPartAsString());

            // The ds namespace is declared on the envelope for any signing or encrypting action,
            // and only when it is not already there.
            if ((actionType.contains("Encrypt") || actionType.contains("Signature") || actionType.contains("UsernameTokenSignature")) && null == message.getSOAPEnvelope().getAttribute("xmlns:ds")) {
                message.getSOAPEnvelope().addNamespaceDeclaration("ds", "http://www.w3.org/2000/09/xmldsig#");
            }

            // A throwaway client with an empty configuration only hosts the message context. It is
            // cleaned up in the finally block.
            tmpEngine = new AxisClient(new NullProvider());
            msgContext = new MessageContext(tmpEngine);
            msgContext.setRequestMessage(message);

            // A fresh config per call keeps one call's settings from reaching another.
            WSSConfig config = WSSConfig.getNewInstance();

            RequestData request = new RequestData();
            request.setWssConfig(config);
            request.setUsername(username);

            // A null passwordType leaves the password type unset on the request.
            if ((null != passwordType) && (passwordType == PASSWORD_TYPE.TEXT)) {
                request.setPwType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
            } else if ((null != passwordType) && (passwordType == PASSWORD_TYPE.DIGEST)) {
                request.setPwType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
            }

            request.setMsgContext(msgContext);

            // Signing and encryption both read their crypto settings from the "CryptoProperties"
            // property set below. Keys are referenced directly by their certificate.
            Map handlerInfoConfig = handlerInfo.getHandlerConfig();
            handlerInfoConfig.put("SignaturePropRefId", "CryptoProperties");
            handlerInfoConfig.put("encryptionPropRefId", "CryptoProperties");
            handlerInfoConfig.put("signatureKeyIdentifier", "DirectReference");
            handlerInfoConfig.put("encryptionKeyIdentifier", "DirectReference");

            if (timestamp) {
                // With a timestamp, the signature covers the Timestamp element and the SOAP Body.
                // Without one, signatureParts is left unset and the handler's default applies.
                handlerInfoConfig.put("signatureParts", "{Element}{http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd}Timestamp;"
                        + "{Element}{http://schemas.xmlsoap.org/soap/envelope/}Body");
            }

            handler = new WSS4JHandler();
            handler.init(handlerInfo);
            handler.setProperty(msgContext, "action", actionType);
            handler.setProperty(msgContext, "user", username);
            handler.setPassword(msgContext, password);

            if (null != cryptoProperties) {
                handler.setProperty(msgContext, "CryptoProperties", cryptoProperties);
            }

            // Applies the actions to the request message held in msgContext, which is read back at
            // the end.
            handler.doSender(msgContext, request, true);
        } catch (WSSecurityException e) {

            // throw more specific message here, but still get the underlying exception.
            if (null != cryptoProperties && null != username && !username.equalsIgnoreCase(cryptoProperties.get(KEY_KEYSTORE_ALIAS).toString())) {
                // A failure is reported as a mismatch when the username differs from the alias,
                // ignoring case, or when the password differs from the alias password. The
                // original exception is kept as the cause.
                throw new WSSecurityException("username and keystore alias do not match, unable to sign message!", e);
            } else if (null != cryptoProperties && null != password && !password.equalsIgnoreCase(cryptoProperties.get(KEY_KEYSTORE_ALIAS_PASSWORD).toString())) {
                throw new WSSecurityException("password and keystore alias password do not match, unable to sing message", e);
            } else {
                // With no crypto properties or no mismatch, the original exception is rethrown
                // unchanged.
                throw e;
            }
        } finally {
            // The handler and the engine are released even on failure. A cleanup error is ignored
            // so it never hides the original exception.
            if (null != handler) {
                handler.destroy();
            }

            if (null != tmpEngine) {
                // cleanup the temporary engine
                try {
                    tmpEngine.cleanup();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // msgContext is always set here, because any failure before its assignment leaves the
        // method by throwing.
        return msgContext.getRequestMessage();

    }

}
