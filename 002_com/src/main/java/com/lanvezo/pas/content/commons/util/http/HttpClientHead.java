/*
 * Sends an HTTP HEAD through the HTTPClient base, which receives the HeadMethod factory, the HEAD
 * operation name and a redirect hook from this class. addHttpResults reads the response headers
 * into a 'header' entry. When the return code is zero, execute also runs getURLs over the
 * 'document' text and adds the result as 'urls'. getActionTemplate declares both result fields
 * next to the inherited ones, and main calls execute for a manual check.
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
import com.lanvezo.pas.content.commons.util.StringUtils;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.HeadMethod;

public class HttpClientHead extends HTTPClient<HeadMethod> implements IAction
{
    protected String getOperationName()
    {
        // Reports HEAD as this action's operation to the HTTPClient base.
        return "HEAD";
    }

    public ActionResult execute(ISessionContext sessionContext,
        ActionRequest anActionRequest,
        IActionRegistry actionRegistry) throws Exception
    {
        // The base sends the request; the code below only adds link data to its result.
        ActionResult result = super.execute(sessionContext,
            anActionRequest,
            actionRegistry);

        try {
            // Links are extracted only after a successful request; any other code leaves the
            // result as the base built it.
            if (result.getReturnCode() == 0) {

                String document = (String) result.map("document");
                if (document == null) {
                    // A null document becomes an empty string so getURLs always receives text.
                    document = "";
                }
                
                String baseURL = (String) result.map("URL");
    
                // The 'URL' entry serves as getURLs' baseURL argument.
                result.add("urls", getURLs(document, baseURL));
            }
        }
        catch (Exception e) {
            // An exception here replaces the result code with -4 and stores the exception text,
            // rather than propagating.
            result.setReturnCode(-4);
            result.setException(StringUtils.toString(e));
        }
        return result;
    }

    public ActionTemplate getActionTemplate()
    {
        ActionTemplate actionTemplate =
            new ActionTemplate();

        // Adds the followRedirects input, and both urls and header result lines, each inside the
        // matching base section.
        actionTemplate.setDescription(
            getBaseDescription() +

            getInputsDescription() +

            "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +

            getResultsDescription() +

            "urls - a list of urls linked to by this page. Each url is only listed once.\n" +

            "header - the response header\n" + 

            getResponseDescription()
            );

        // The followRedirects input uses an empty binding with both assign flags turned off.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignTo = false;
        binding.assignFrom = false;

        Map parameters = getParameters();

        parameters.add("followRedirects", binding);

        actionTemplate.setParameters(parameters);

        Map results = getResultFields();

        results.add("urls", "");
        // Declares 'header', the field that addHttpResults fills from the response headers.
        results.add("header", "");

        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#getMethod(java.lang.String)
     */
    @Override
    protected HeadMethod getMethod(String url) 
    {
        HeadMethod method = new HeadMethod(url);
        // Connection: Close asks the server to close the connection after replying.
        method.setRequestHeader("Connection", "Close");
        return method;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#caughtInitMethod(org.apache.commons.httpclient.HttpMethod, com.bravetec.webservices.extensions.java.types.ActionRequest)
     */
    @Override
    protected void caughtInitMethod(HeadMethod method, ActionRequest req)
    {
        // Applies the request's followRedirects flag to the HeadMethod.
        method.setFollowRedirects(followRedirects(req));
    }

    /*
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#addHttpResults(org.apache.commons.httpclient.HttpMethod, com.bravetec.webservices.extensions.java.types.ActionResult)
     */
    @Override
    protected void addHttpResults(HeadMethod method, ActionResult result)
    throws Exception
    {
        // Builds one 'Name: value' line per response header, each ending in a newline, so repeated
        // header names each get their own line; with no headers the entry is an empty string.
        // Example: headers A=1 and B=2 give "A: 1\nB: 2\n".
        String header = "";
        Header[] responseHeaders = method.getResponseHeaders();
        for (Header h : responseHeaders) {
            header += h.getName() + ": " + h.getValue() + "\n";
        }
        // Stored under 'header', the result field declared in getActionTemplate.
        result.add("header", header);
    }

    /**
     * Manual test: the first argument is the target url, otherwise a built-in default; context and
     * registry are null.
     */
    public static void main(String[] args)
    {
        ActionRequest ar = new ActionRequest();
        Map map = new Map();
        map.add("url", args.length > 0 ? args[0] : "http://10.50.0.162");

        ar.setParameters(map);
        HttpClientHead mw = new HttpClientHead();
        try
        {
            ActionResult ares = mw.execute(null,ar,null);
            System.out.println(ares.getReturnCode());
            System.out.println(ares.getException());
            // Prints the first three entries; fewer entries cause an index exception that the
            // catch block prints.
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
