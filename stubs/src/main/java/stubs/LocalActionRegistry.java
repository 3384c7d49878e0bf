package stubs;

import java.io.File;
import java.io.IOException;

import com.bravetec.dharma.commons.util.AbstractChildProcess.ExecResult;
import com.bravetec.dharma.commons.util.ChildProcess;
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

        Object dir = inputs.map("currentDirectory");
        Object timeout = inputs.map("timeout");
        ExecResult run = shell(String.valueOf(inputs.map("command")),
            dir == null || dir.toString().length() == 0 ? null : new File(dir.toString()),
            timeout == null ? 0 : ((Integer) timeout).longValue());

        if (run.isTimeout())
        {
            result.setReturnCode(-1);
            result.setException("The command timed out after " + timeout + " ms");
        }
        else if (action.equals(WMI_ACTION))
        {
            result.add("StdOut", run.getStdout());
            result.add("StdErr", run.getStderr());
            result.setReturnCode(run.getExitCode());
        }
        else
        {
            result.add("returnResult", run.getStdout());
            result.add("commandExitCode", Integer.valueOf(run.getExitCode()));
            result.setReturnCode(0);
        }
        return result;
    }

    /** Runs command with "sh -c" on this machine, in dir (null: here), stopped after timeoutMs when above 0. */
    public static ExecResult shell(String command, File dir, long timeoutMs) throws IOException
    {
        String quoted = command.replace("\\", "\\\\").replace("\"", "\\\"");
        ChildProcess child = new ChildProcess("sh -c \"" + quoted + "\"", "");
        child.setCurrentWorkingDirectory(dir);
        return child.execute(timeoutMs);
    }
}
