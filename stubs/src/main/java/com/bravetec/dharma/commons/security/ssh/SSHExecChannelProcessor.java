package com.bravetec.dharma.commons.security.ssh;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import com.bravetec.dharma.commons.util.StringUtils;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

/**
 * Stand-in for the maker's other library: runs Command (with Args after a blank) on an exec
 * channel, with Env (A="x y",B=z) and Pty, decoding output in Characterset (UTF-8 by default).
 * A command still running after Timeout ms is left and reported as timed out.
 */
public class SSHExecChannelProcessor
{
    public SSHOperationResult process(Session session, Map<?, ?> operation) throws Exception
    {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        String command = (String) operation.get("Command");
        if (operation.get("Args") != null)
            command = command + " " + operation.get("Args");
        channel.setCommand(command);
        if (operation.get("Env") != null)
        {
            for (String pair : StringUtils.splitQuoted((String) operation.get("Env"), '"', ",", '\\', true))
            {
                String[] nameValue = pair.split("=", 2);
                if (nameValue[0].trim().length() > 0)
                    channel.setEnv(nameValue[0].trim(), nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        if (operation.get("Pty") != null)
            channel.setPty((Boolean) operation.get("Pty"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        channel.setOutputStream(out);
        channel.setErrStream(err);
        long timeout = Long.parseLong(String.valueOf(operation.get("Timeout")));
        long start = System.currentTimeMillis();
        channel.connect((int) timeout);

        boolean timedOut = false;
        while (!channel.isClosed())
        {
            if (System.currentTimeMillis() - start > timeout)
            {
                timedOut = true;
                break;
            }
            Thread.sleep(20);
        }
        channel.disconnect();

        Object characterSet = operation.get("Characterset");
        Charset charset = Charset.forName(characterSet == null ? "UTF-8" : characterSet.toString());
        return new SSHOperationResult(out.toString(charset), err.toString(charset), channel.getExitStatus(), timedOut);
    }
}
