/*
 * Sends an HTTP DELETE by supplying the HTTPClient base with its operation name, a DeleteMethod
 * factory and a redirect hook. execute lets the base run the request and fill the result first.
 * Only when the return code is zero does it read the 'document' and 'URL' entries and add the
 * links from getURLs as 'urls'. getActionTemplate describes the same inputs and result fields to
 * callers, and main calls execute directly for a manual test.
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

import org.apache.commons.httpclient.methods.DeleteMethod;

/**
 * Provides a means to perform the DELETE http method using Jakarta Commons
 * HttpClient.
 * 
 * To test this method from the command line, you can invoke the main method
 */

public class HttpClientDelete extends HTTPClient<DeleteMethod> implements IAction
{
    /**
     * Reports DELETE as this action's operation to the HTTPClient base.
     */
    @Override
    protected String getOperationName()
    {
        return "DELETE";
    }
    
    public ActionResult execute(ISessionContext sessionContext,
        ActionRequest anActionRequest,
        IActionRegistry actionRegistry) throws Exception
    {
        // The base performs the request and fills the result; everything below only post-processes
        // that result.
        ActionResult result = super.execute(sessionContext,
            anActionRequest,
            actionRegistry);

        try
        {
            // A nonzero code means the base already failed, so the result is returned as is,
            // without looking for a document.
            if (result.getReturnCode() != 0)
                return result;

            String document = (String) result.map("document");
            // A null 'document' is replaced by an empty string so getURLs always receives a
            // string.
            if (document == null) {
                document = "";
            }
            
            // The 'URL' entry is passed to getURLs as its baseURL argument, together with the
            // document text.
            String baseURL = (String) result.map("URL");

            result.add("urls", getURLs(document, baseURL));
        }
        catch (Exception e)
        {
            // A failure while extracting links does not propagate: the result gets code -4 and the
            // exception's text, even though the request itself has already run.
            result.setReturnCode(-4);
            result.setException(StringUtils.toString(e));
        }
        return result;
    }

    public ActionTemplate getActionTemplate()
    {
        ActionTemplate actionTemplate =
            new ActionTemplate();

        // Base description sections are interleaved with this action's own lines, so
        // followRedirects appears under the inputs and urls under the results.
        actionTemplate.setDescription(
            getBaseDescription() +

            getInputsDescription() +

            "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +

            getResultsDescription() +

            "urls - a list of urls linked to by this page. Each url is only listed once.\n" +

            getResponseDescription()
            );

        // followRedirects gets a fresh empty binding with both assign flags off and is added to
        // the inherited parameter map.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignTo = false;
        binding.assignFrom = false;

        Map parameters = getParameters();

        parameters.add("followRedirects", binding);

        actionTemplate.setParameters(parameters);

        Map results = getResultFields();

        // Declares 'urls' as a result field, matching the entry that execute adds on success.
        results.add("urls", "");

        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#getMethod(java.lang.String)
     */
    @Override
    protected DeleteMethod getMethod(String url) {
        DeleteMethod delete = new DeleteMethod(url);
        // Connection: Close asks the server to close the connection after this response rather
        // than keep it open.
        delete.setRequestHeader("Connection", "Close");
        return delete;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#caughtInitMethod(org.apache.commons.httpclient.HttpMethod, com.bravetec.webservices.extensions.java.types.ActionRequest)
     */
    @Override
    protected void caughtInitMethod(DeleteMethod method, ActionRequest parameters) {
        // Copies the request's followRedirects choice onto the DeleteMethod.
        method.setFollowRedirects(followRedirects(parameters));
    }
    
    /**
     * Manual test: the first argument is the target url, otherwise a built-in default is used;
     * session context and registry are passed as null.
     */
    public static void main(String[] args)
    {
        ActionRequest ar = new ActionRequest();
        Map map = new Map();
        map.add("url", args.length > 0 ? args[0] : "http://10.51.0.153:8032/test.txt");

        ar.setParameters(map);
        HttpClientDelete mw = new HttpClientDelete();
        try
        {
            ActionResult ares = mw.execute(null,ar,null);
            System.out.println(ares.getReturnCode());
            System.out.println(ares.getException());
            // Prints the first three result entries; if the result holds fewer, the index
            // exception is caught below and its stack trace printed.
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
