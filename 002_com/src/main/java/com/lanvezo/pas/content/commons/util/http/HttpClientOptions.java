/*
 * Sends an HTTP OPTIONS request through the HTTPClient base, which receives the OptionsMethod
 * factory, the OPTIONS operation name and a redirect hook from this class. After the request,
 * addHttpResults joins the methods the response allows into a comma-separated 'allowedMethods'
 * entry. execute returns the base result without further processing. getActionTemplate declares
 * followRedirects, urls and allowedMethods, and main runs the action against a url from the
 * command line.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.RASBinding;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;

import java.util.Enumeration;

import org.apache.commons.httpclient.methods.OptionsMethod;

public class HttpClientOptions extends HTTPClient<OptionsMethod>
    implements IAction
{
    @Override
    protected String getOperationName()
    {
        // Reports OPTIONS as this action's operation to the HTTPClient base.
        return "OPTIONS";
    }

    public ActionResult execute(ISessionContext sessionContext,
        ActionRequest anActionRequest,
        IActionRegistry actionRegistry) throws Exception
    {
        // Returns the base result as is; the only entry specific to OPTIONS comes from
        // addHttpResults.
        ActionResult result = super.execute(sessionContext,
            anActionRequest,
            actionRegistry);
        /* just inherit from HTTPClient, ignore any urls */
        return result;
    }

    /*
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#caughtInitMethod(org.apache.commons.httpclient.HttpMethod, com.bravetec.webservices.extensions.java.types.ActionRequest)
     */
    @Override
    protected void caughtInitMethod(OptionsMethod method, ActionRequest req)
    {
        // Applies the request's followRedirects flag to the OptionsMethod.
        method.setFollowRedirects(followRedirects(req));
    }

    /*
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#addHttpResults(org.apache.commons.httpclient.HttpMethod, com.bravetec.webservices.extensions.java.types.ActionResult)
     */
    @Override
    protected void addHttpResults(OptionsMethod method, ActionResult result)
    throws Exception
    {
        // Appends each allowed method followed by a comma, e.g. GET, HEAD and POST give
        // "GET,HEAD,POST," before trimming.
        String allowed = "";
        Enumeration allowedMethods = method.getAllowedMethods();
        while (allowedMethods.hasMoreElements())
        {
            allowed += allowedMethods.nextElement() + ",";
        }

        // Removes the trailing comma; with no methods the string stays empty and is stored as is.
        if (allowed.length() > 1) {
            allowed = allowed.substring(0, allowed.length() - 1);
        }

        // Stored under 'allowedMethods', the result field declared in getActionTemplate.
        result.add("allowedMethods", allowed);
    }

    public ActionTemplate getActionTemplate()
    {
        ActionTemplate actionTemplate =
            new ActionTemplate();

        // Base sections are interleaved with this action's input and result lines so that each
        // line sits in its section.
        actionTemplate.setDescription(
            getBaseDescription() +

            getInputsDescription() +

            "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +

            getResultsDescription() +

            "urls - a list of urls linked to by this page. Each url is only listed once.\n" +

            "allowedMethods - a list of allowed HTTP methods\n" +

            getResponseDescription()
            );

        // The followRedirects input uses an empty binding with both assign flags off.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignTo = false;
        binding.assignFrom = false;

        Map parameters = getParameters();

        parameters.add("followRedirects", binding);

        actionTemplate.setParameters(parameters);

        Map results = getResultFields();

        results.add("urls", "");
        // Declares 'allowedMethods', which addHttpResults fills.
        results.add("allowedMethods", "");

        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#getMethod(java.lang.String)
     */
    @Override
    protected OptionsMethod getMethod(String url) 
    {
        OptionsMethod method = new OptionsMethod(url);
        // Connection: Close asks the server to close the connection after replying.
        method.setRequestHeader("Connection", "Close");
        return method;
    }

    /**
     * Manual test: the first argument is the target url, otherwise a built-in default; context and
     * registry are null.
     */
    public static void main(String[] args)
    {
        ActionRequest ar = new ActionRequest();
        Map map = new Map();
        map.add("url", args.length > 0 ? args[0] : "http://10.50.0.162/");

        ar.setParameters(map);
        HttpClientOptions mw = new HttpClientOptions();
        try
        {
            ActionResult ares = mw.execute(null,ar,null);
            System.out.println(ares.getReturnCode());
            System.out.println(ares.getException());
            // Prints the first three entries; if the result holds fewer, the catch block prints
            // the index exception.
            System.out.println(ares.getEntries()[0].getValue());
            System.out.println(ares.getEntries()[1].getName() + "---" + ares.getEntries()[1].getValue());
            System.out.println(ares.getEntries()[2].getName() + "---" + ares.getEntries()[2].getValue());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
}
