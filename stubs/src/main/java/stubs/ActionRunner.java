package stubs;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.MapEntry;

/**
 * Stand-in for the automation host: loads an action by its class name, hands it name=value inputs,
 * a session context and the registry stand-in, calls execute as the host would, and prints the
 * return code, the exception and each result entry.
 *
 * java -cp <classpath> stubs.ActionRunner <action class> [name=value ...]
 */
public class ActionRunner
{
    public static ActionResult run(String actionClass, ISessionContext session, String... inputs) throws Exception
    {
        IAction action = (IAction) Class.forName(actionClass).getDeclaredConstructor().newInstance();
        Map parameters = new Map();
        for (String input : inputs)
        {
            int equals = input.indexOf('=');
            parameters.add(input.substring(0, equals), input.substring(equals + 1));
        }
        ActionRequest request = new ActionRequest();
        request.setParameters(parameters);
        return action.execute(session, request, new LocalActionRegistry());
    }

    public static void main(String[] args) throws Exception
    {
        String[] inputs = new String[args.length - 1];
        System.arraycopy(args, 1, inputs, 0, inputs.length);
        ActionResult result = run(args[0], new MapSessionContext(), inputs);

        System.out.println("returnCode: " + result.getReturnCode());
        System.out.println("exception: " + result.getException());
        for (MapEntry entry : result.getEntries())
            System.out.println(entry.getName() + ": " + entry.getValue());
    }
}
