package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.Map;

/**
 * Stand-in for the host's action registry. The registry actions this code asks for run a command
 * on another machine (WMI remote execution, the HPOM tool action); this stand-in runs the requested
 * command on this machine with "sh -c" and answers with the result names each caller reads.
 */
public class LocalActionRegistry implements IActionRegistry
{
    static final String WMI_ACTION = "dotNETWebActions_RemoteExecution.RemoteExecution";
    static final String HPOM_ACTION = "com.hp.oo.content.actions.hpom.tool.ExecuteCommand";

    public ActionResult execute(ActionRequest request) throws Exception
    {
        String action = request.getActionId().getActionName().replaceAll("\\.class$", "");
        Map inputs = request.getParameters();
        ActionResult result = new ActionResult();

        if (!action.equals(WMI_ACTION) && !action.equals(HPOM_ACTION))
        {
            result.setReturnCode(-1);
            result.setException("No such action: " + action);
            return result;
        }

        ProcessBuilder builder = new ProcessBuilder("sh", "-c", String.valueOf(inputs.map("command")));
        Object dir = inputs.map("currentDirectory");
        if (dir != null && dir.toString().length() > 0)
            builder.directory(new File(dir.toString()));
        Object timeout = inputs.map("timeout");

        try
        {
            Process process = builder.start();
            CompletableFuture<String> out = readAll(process.getInputStream());
            CompletableFuture<String> err = readAll(process.getErrorStream());
            if (timeout != null && !process.waitFor(((Integer) timeout).longValue(), TimeUnit.MILLISECONDS))
            {
                process.destroyForcibly();
                throw new Exception("The command timed out after " + timeout + " ms");
            }
            int exit = process.waitFor();

            if (action.equals(WMI_ACTION))
            {
                result.add("StdOut", out.get());
                result.add("StdErr", err.get());
                result.setReturnCode(exit);
            }
            else
            {
                result.add("returnResult", out.get());
                result.add("commandExitCode", Integer.valueOf(exit));
                result.setReturnCode(0);
            }
        }
        catch (Exception e)
        {
            result.setReturnCode(-1);
            result.setException(e.toString());
        }
        return result;
    }

    private static CompletableFuture<String> readAll(InputStream in)
    {
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                return new String(in.readAllBytes(), Charset.defaultCharset());
            }
            catch (IOException e)
            {
                return "";
            }
        });
    }
}
