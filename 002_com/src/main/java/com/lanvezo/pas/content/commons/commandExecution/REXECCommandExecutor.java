/*
 * Runs one command on a remote host over the BSD rexec protocol and wraps what it prints in a
 * command result. Callers set the target through setRemoteCredentials, and optionally the timeout
 * or character set through setArgument, before calling execute. Each execute call opens a fresh
 * client, sends the credentials and command, and reads standard output and error as text. It tears
 * the connection down in a finally block. The timeout and character set fields are used both for
 * the socket timeouts and for decoding both streams.
 */
package com.lanvezo.pas.content.commons.commandExecution;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.lanvezo.pas.content.commons.protocol.rsh.RExecClientI18n;
import com.lanvezo.pas.content.commons.util.io.IOUtil;

import java.io.InputStream;
import java.util.Collection;

import javax.security.auth.kerberos.KerberosTicket;

import org.apache.commons.net.bsd.RExecClient;

public class REXECCommandExecutor implements ICommandExecutor {

    private String host;
    private int port = RExecClient.DEFAULT_PORT;
    private String username;
    private String password;
    private String characterSet;
	
    /**
     * Milliseconds, passed to both the connect timeout and the socket read timeout, so 90000 means
     * 90 seconds.
     */
    private int timeout = 90000;

    Collection<KerberosTicket> tickets;

    public static final int PASSED = 0;
    public static final int FAILED = -1;

    public REXECCommandExecutor() throws DharmaException{
        this.characterSet = "UTF-8";
    }

    public ICommandResult execute(String command, String arguments) throws Exception {
        if (StringUtils.isBlank(command)) {
            throw new UnsupportedOperationException("command not specified");
        }
        RExecClientI18n rexecClient = null;
        try {
            rexecClient = new RExecClientI18n();
            // The default timeout covers the connect; the read timeout is set after connect
            // because it applies to the already open socket.
            rexecClient.setDefaultTimeout(this.timeout);
            rexecClient.connect(this.host, this.port);
            rexecClient.setSoTimeout(this.timeout);
            if (arguments != null && arguments.length() > 0) {
                // For example, command "ls" with arguments "-l /tmp" becomes "ls -l /tmp"; null or
                // empty arguments leave the command unchanged.
                command = command + " " + arguments;
            }
            rexecClient.rexec(this.username, this.password, command, true, this.characterSet);

            return validateResults(rexecClient);
        } finally {
            disconnect(rexecClient);
        }
    }

    public ICommandExecutor.Type getType() {
        return ICommandExecutor.Type.REXEC;
    }

    public String getProtocolName() {
        return "REXEC";
    }

    public void setArgument(ICommandExecutor.Argument name, Object value) {
        switch (name) {
            case TIMEOUT:
                // The value must be an Integer: another type throws ClassCastException, and null
                // fails on unboxing.
                this.timeout = ((Integer) value).intValue();
                break;
            case CHARACTERSET:
        	this.characterSet = (String) value;
        	break;
            default:
                throw new UnsupportedOperationException(getProtocolName() + " does not allow " + name.name() + " to be set");
        }
    }

    public void setRemoteCredentials(Address address, String username, String password, String privateKeyFile)
            throws UnsupportedOperationException {
        this.host = address.getBareHost();

        // The port stays at the rexec default unless the address carries one; a non-numeric port
        // throws NumberFormatException.
        if (!address.getPort().isEmpty()) {
            this.port = Integer.parseInt(address.getPort());
        }

        this.username = username;
        this.password = password;

        // Host and credentials are already stored when this rejects a key file.
        if (!StringUtils.isEmpty(privateKeyFile))
            throw new UnsupportedOperationException(getProtocolName() + " does not allow the privateKeyFile to be set.");
    }

    public void setActionRegistry(IActionRegistry actionRegistry) {
    }

    protected <T extends RExecClient> ICommandResult validateResults (T channel) throws Exception {
        InputStream inStream = channel.getInputStream();
        InputStream errStream = channel.getErrorStream();
        // Only both streams missing is an error; a single null stream is still handed to the
        // string conversion.
        if(null == inStream && null == errStream) {
            throw new Exception("Error retrieving output from command");
        }
        String inString = IOUtil.InputStreamToString(inStream, this.characterSet);
        String errString = IOUtil.InputStreamToString(errStream, this.characterSet);
        // The code comes from standard error, not the remote exit status. Output "ok" with empty
        // error gives 0 (PASSED), but any error text, even a warning, gives -1 (FAILED).
        int returnCode = -1;
        if (errString == null || errString.length() <= 0){
            errString = "";
            returnCode = 0;
        }
        return new SimpleCommandResult(inString, errString, returnCode);
    }

    /**
     * Disconnect the rexecClient from the remote host server
     */
    protected <T extends RExecClient> void disconnect(T channel) throws Exception{
        if(channel == null) return;
        // Each close has its own try, so a failure closing one stream does not prevent the
        // remaining close or the disconnect.
        try{
            if(null != channel.getInputStream()){
                channel.getInputStream().close();
            }
        }catch(Exception e){
            //try to close all connection even though some throw exceptions
        }
        try{
            if(null != channel.getErrorStream()) {
                channel.getErrorStream().close();
            }
        }catch(Exception e){
            //try to close all connection even though some throw exceptions
        }
        try{
            channel.disconnect();
        }catch(Exception e){
            //try to close all connection even though some throw exceptions
        }
    }
}
