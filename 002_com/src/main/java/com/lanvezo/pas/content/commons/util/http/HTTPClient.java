/*
 * Provides a base action that performs one HTTP request through commons-httpclient and reports the
 * outcome as an ActionResult. execute resolves the URL, has the subclass build and configure the
 * method K, adds header_ parameters, sets up SSL, then builds a BaseClient in initClient with
 * session cookies, user agent, charset and proxy. After the call it fills the result fields,
 * stores the client's cookies back in the session under "HTTPcookies" and maps the status code to
 * a return code. The static helpers at the end pull href links out of a document and resolve them
 * against a starting URL.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.MapEntry;
import com.bravetec.webservices.extensions.java.types.RASBinding;
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.StringUtils;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClientResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.params.HttpMethodParams;

public abstract class HTTPClient<K extends HttpMethodBase>
    implements IAction
{
    
    /**
     * initClient uses this when the characterSet parameter resolves to null or empty text.
     */
    protected static String DEFAULT_CHARACTER_SET = "UTF-8";
    
    /**
     * getBaseDescription, getInputsDescription, getResultsDescription and getResponseDescription
     * all insert this name into their text.
     */
    protected abstract String getOperationName();
    
    /**
     * The finally block in execute adds an empty value for each of these names that is still
     * unset, so every name listed here is present in every result, including after a failure.
     */
    protected Map getResultFields()
    {
        Map resultFields = new Map();
        resultFields.add("resultText", "");
        resultFields.add("document", "");
        resultFields.add("URL", "");
        resultFields.add("pageLoadTimeInMs", "");
        resultFields.add("responseTimeInMs", "");
        return resultFields;
    }
    
    /**
     * The description is built from four parts in a fixed order: base, inputs, results, then
     * responses.
     */
    public ActionTemplate getActionTemplate()
    {
        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setDescription(getBaseDescription() +
                                      getInputsDescription() + 
                                      getResultsDescription() +
                                      getResponseDescription());
        Map parameters = getParameters();
        actionTemplate.setParameters(parameters);
        Map results = getResultFields();
        actionTemplate.setResultFields(results);
        actionTemplate.setResponses(getResponses());
        return actionTemplate;
    }
    
    /**
     * These values are the return codes that checkResponse and the handle methods set.
     */
    protected Map getResponses()
    {
        Map responses = new Map();
        responses.add("success", "0");
        responses.add("PAGE_NOT_FOUND", "-1");
        responses.add("INFORMATIONAL", "1");
        responses.add("REDIRECTION", "2");
        responses.add("failure", "-4");
        return responses;
    }
    
    /**
     * Subclasses can override this and start from the static getBaseParameters to add their own
     * inputs.
     */
    public Map getParameters()
    {
        return getBaseParameters();
    }
    
    /**
     * One defaultBinding instance is shared by most entries, and one passwordBinding by all three
     * password inputs.
     */
    public static final Map getBaseParameters()
    {
        RASBinding urlBinding = RASBindingFactory.createEmptyRASBinding(true, false);
        urlBinding.assignFrom = false;
        urlBinding.assignTo = false;
        RASBinding passwordBinding = RASBindingFactory.createEmptyRASBinding(false, true);
        passwordBinding.assignFrom = false;
        passwordBinding.assignTo = false;
        RASBinding defaultBinding = RASBindingFactory.createEmptyRASBinding();
        defaultBinding.assignFrom = false;
        defaultBinding.assignTo = false;
        // The template binds encodeURL to "true", but getUrl falls back to false when the
        // parameter does not resolve.
        RASBinding encodeUrlBinding = RASBindingFactory.createStaticBinding("true");
        
        Map parameters = new Map();
        parameters.add("url", urlBinding);
        parameters.add("username", defaultBinding);
        parameters.add("password", passwordBinding);
        parameters.add("timeout", defaultBinding);
        parameters.add("useCookies", defaultBinding);
        parameters.add("trustAllRoots", defaultBinding);
        parameters.add("proxy", defaultBinding);
        parameters.add("proxyPort", defaultBinding);
        parameters.add("proxyUsername", defaultBinding);
        parameters.add("proxyPassword", passwordBinding);
        parameters.add("keystore", defaultBinding);
        parameters.add("keystorePassword", passwordBinding);
        parameters.add("encodeURL", encodeUrlBinding);
       parameters.add("userAgent", defaultBinding);
       parameters.add("characterSet", defaultBinding);
        return parameters;
    }
    
    protected String getBaseDescription()
    {
        return "Service to perform an HTTP "+getOperationName()+" via the Java HTTP Client\n";
    }
    
    protected String getResultsDescription()
    {
        
        return "\nResults: \n"+
             "document - The Complete document returned by the "+getOperationName()+" operation\n"+
             "PageLoadTimeInMS - The number of milliseconds it took the page to load.\n"+
             "ResponseTimeInMS - The number of milliseconds it took before the server responded.\n";
    }
    
    protected String getResponseDescription()
    {
        return "\nResponses:\n"+
            "success - The "+getOperationName()+" command completed\n"+
            "PAGE_NOT_FOUND - The url specified to "+getOperationName()+" from could not be found.\n"+
            "INFORMATIONAL - The "+getOperationName()+" was not fully processed, the server responded with an informational response\n"+
	        "REDIRECTION - The specified URL has moved.\n"+
            "failure - The "+getOperationName()+" operation failed.\n";
    }
    
    /**
     * Inputs are listed in the same order in which getBaseParameters adds them.
     */
    protected String getInputsDescription()
    {
        return "\ninputs:\n"+
        "url - the url to "+getOperationName()+" from.\n"+
        "username - The username to use for basic authentication to the url\n"+
        "password - The password to use for basic authentication to the url\n"+
        "timeout - a timeout after which the connection should be terminated, or 0 for no timeout.\n"+
        "useCookies - Enables cookie tracking. Cookies will be stored between consecutive calls. valied options are: true/false\n"+
        "trustAllRoots - enables weak security over SSL. A SSH certificate is trusted even if no trusted CA issued it. valied options are: true/false\n" +
        "proxy - a proxy to use when accessing the web site.\n"+
        "proxyPort - a port on the proxy to connect to.\n"+
        "proxyUsername - a username to use when connecting to the proxy.\n"+
        "proxyPassword - a password to use when connecting to the proxy.\n"+
        "keystore - the path to the keystore to use for SSL Client Certificates\n"+
        "keystorePassword - the password for the keystore\n"+
        "encodeURL - perform URL encoding\n" +
        "userAgent - if the HTTP header USER_AGENT needs to be overridden, pass in the value here\n" +
        "charaterSet - character set for request. Default is UTF-8" ;
    }
    
    /**
     * Reads the String[][] that execute stores through CookieUtil.fromCookies. A null session or a
     * missing entry gives an empty array. A malformed row makes toCookie throw, and execute then
     * reports a general error.
     */
    public static Cookie[] getCookies(ISessionContext sessionContext) throws Exception
    {
        Object cooks = (sessionContext == null) ? null : sessionContext.get("HTTPcookies");
        Cookie[] cookies = null;
        if (cooks != null)
        {
            cookies = CookieUtil.toCookies((String[][])cooks);
        }
        if (cookies != null)
        {
            return cookies;
        }
        return new Cookie[0];
    }
    
    /**
     * Maps the HTTP status to a code and resultText. For example, 2xx gives 0, 4xx gives -1, 3xx
     * gives 2 and 99 to 199 gives 1. Anything else, such as 503 or 0, gives -4 GENERAL_ERROR.
     */
    protected void checkResponse(int response, ActionResult result)
    {
        if(response >= 200 && response < 300)
        {
            result.setReturnCode(0);
            result.add("resultText", "SUCCESS");
        }
        else if(response >= 400 && response < 500)
        {
            result.setReturnCode(-1);
            result.add("resultText", "PAGE_NOT_FOUND");
        }
        else if(response >= 300 && response < 400)
        {
            result.setReturnCode(2);
            result.add("resultText", "REDIRECTION");
        }
        else if(response >= 99 && response <200)
        {
            result.setReturnCode(1);
            result.add("resultText", "INFORMATIONAL");
        }
        else
        {
            result.setReturnCode(-4);
            result.add("resultText", "GENERAL_ERROR");
        }
    }
    
    /**
     * A protocol failure is reported like a missing page, with return code -1.
     */
    public void handle(HttpException e, ActionResult result)
    {
        result.setReturnCode(-1);
        result.setException(StringUtils.toString(e));
        result.add("resultText", "PAGE_NOT_FOUND");
    }
    
    public void handle(IOException e, ActionResult result)
    {
        result.setReturnCode(-4);
        result.setException(e.toString());
        result.add("resultText", "GENERAL_ERROR");
    }
    
    /**
     * Checks HttpException before IOException because in commons-httpclient HttpException extends
     * IOException and would otherwise take the I/O branch. execute's catch has a static type of
     * Exception, so it always enters here.
     */
    public void handle(Exception e, ActionResult result)
    {
        if(e instanceof HttpException)
        {
            handle((HttpException)e, result);
        }
        else if(e instanceof IOException)
        {
            handle((IOException)e, result);
        }
        else
        {
            result.setReturnCode(-4);
            result.setException(StringUtils.toString(e));
            result.add("resultText", "GENERAL_ERROR");
        }
    }
    
    
    /*
     * Set up this VM to allow SSL connections. If trustAllRoots is true, do not
     * perform security checks against certificates.
     * 
     * If a keystore path was provided, its password is resolved as well so the
     * keystore can be used for SSL client certificates.
     */    
    public static void setupSSLConnection(ActionRequest aRequest)
        throws Exception
    {
        boolean trustAllRoots = StringUtils.resolve(aRequest, "trustAllRoots", 
                                                    false);
        String keystore = StringUtils.resolveString(aRequest, "keystore");
        boolean useClientCert = (keystore.length() > 0);
        String keystorePassword = "";
        if(useClientCert)
        {
            ActionRequestUtils.addResolver("keystorePassword", ActionRequestUtils.passwordResolver);
            keystorePassword = StringUtils.resolveString(aRequest, "keystorePassword");
        }
        BaseClient.setupSSLConnection(trustAllRoots, keystore, keystorePassword);
    }
    
    /**
     * execute calls this with the URL's external form, then immediately passes the result to
     * caughtInitMethod.
     */
    protected abstract K getMethod(String url);
    
    /**
     * Runs before the header_ parameters are added. Anything it throws is caught in execute and
     * mapped by handle.
     */
    protected abstract void caughtInitMethod(K method, ActionRequest parameters)
        throws Exception;
    
    /**
     * Runs after the request completes and before document, URL and timing fields are added.
     */
    protected void addHttpResults(K method, ActionResult result)
        throws Exception
    {
        // default do nothing, used to set output variables derived
        // from HTTP Response
    }
    
    /**
     * initClient calls this once per execute, so a subclass can supply its own client type for
     * each request.
     */
    protected BaseClient getBaseClientInstance(ActionRequest req)
    {
    	return new BaseClient();
    }
    
    private BaseClient initClient(ISessionContext sessionContext, ActionRequest anActionRequest)
    	throws Exception
    {
        // Cookies are on unless the request says otherwise. execute rereads the same flag before
        // saving cookies.
        boolean useCookies = StringUtils.resolve(anActionRequest, "useCookies", true);
        BaseClient client = getBaseClientInstance(anActionRequest);
        if (useCookies)
        {
            client.SetCookies(getCookies(sessionContext));
        }
        
        /*
         * Add the User Agent
         */
        String userAgent = StringUtils.resolveString(anActionRequest, "userAgent");
        if ((userAgent != null) && (userAgent.length() != 0)) {
            client.setParameter( HttpMethodParams.USER_AGENT, userAgent);
        }
        
        String characterSet = StringUtils.resolveString(anActionRequest, "characterSet");
        // An unknown charset name makes Charset.forName throw a runtime exception, which execute
        // reports as GENERAL_ERROR with code -4.
        if (characterSet == null || characterSet.length() == 0) {
        	characterSet = HTTPClient.DEFAULT_CHARACTER_SET;
        }

        client.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, Charset.forName(characterSet).name());
        
        /*
         * Setup any remaing proxy info.
         */
        String proxyHost = StringUtils.resolveString(anActionRequest, "proxy");
        // Proxy settings are applied only when a proxy host is given. Without one, proxyPort and
        // proxy credentials are ignored.
        if (proxyHost.length() > 0)
        {
            int proxyPort = StringUtils.resolve(anActionRequest, "proxyPort", 8080);
            // A negative or unresolved port falls back to 8080. For example, proxyPort "-1" gives
            // 8080.
            if (proxyPort < 0)
            {
                proxyPort = 8080;
            }
            // The resolvers are registered before the proxy credentials are resolved so that the
            // lookups below use them.
            ActionRequestUtils.addResolver("proxyUsername", ActionRequestUtils.usernameResolver);
            ActionRequestUtils.addResolver("proxyPassword", ActionRequestUtils.passwordResolver);
            String proxyUser = getProxyUsername(anActionRequest);
            String proxyPass = getProxyPassword(anActionRequest);
            client.configProxy(proxyHost, proxyUser, proxyPass, proxyPort);
        }
        return client;
    }
    
    public static String getProxyUsername(ActionRequest anActionRequest)
    {
        return StringUtils.resolveString(anActionRequest, "proxyUsername");
    }
    /**
     * Registers its own resolver, so static callers outside initClient also get password
     * resolution.
     */
    public static String getProxyPassword(ActionRequest anActionRequest)
    {
        ActionRequestUtils.addResolver("proxyPassword", ActionRequestUtils.passwordResolver);
        return StringUtils.resolveString(anActionRequest, "proxyPassword");
    }
    
    
	/**
	 * The order matters: the method must exist before headers are added, and SSL setup runs before
	 * the client is built and executed. Cookies are saved after any request that completes,
	 * whatever the status, and checkResponse runs last so its return code is the final one on
	 * success.
	 */
	public ActionResult execute(ISessionContext sessionContext,
                                ActionRequest anActionRequest,
                                IActionRegistry actionRegistry) throws Exception
    {
        ActionResult result = new ActionResult();
        URL url = null;
        K base = null;

        String document = "";
        try
        {
            url = getUrl(anActionRequest);
            base = getMethod(url.toExternalForm());
            caughtInitMethod(base, anActionRequest);
            
            /*
             * add headers
             */
            for(MapEntry entry : anActionRequest.getParameters().getEntries())
            {
                // The first seven characters are dropped, matching the length of the prefix. For
                // example, "header_Accept" with value "text/xml" sends "Accept: text/xml".
                if(entry.getName().contains("header_"))
                base.addRequestHeader(entry.getName().substring(7), entry.getValue().toString());
            }
        
            // The requested URL is recorded before any network work, so a result that fails later
            // still shows what was attempted.
            result.add("URL", url.toString());
            setupSSLConnection( anActionRequest );
            /*
             * Initialize with any existing cookies. Configure Proxy.
             */
            BaseClient client = initClient(sessionContext, anActionRequest);
            
            /*
             * Actually do the fetch.
             */
            BaseClientResponse resp = client.execute(base, url, 
            		StringUtils.resolveString(anActionRequest, "username"), 
            		StringUtils.resolveString(anActionRequest, "password"), 
            		StringUtils.resolve(anActionRequest, "timeout", -1));
            
            /*
             * Add HTTP specific results HTTPPost and HTTPGet elements.
             */
            addHttpResults(base, result );
        
            document = resp.getDocument();
            
            // Adds the URL the client reports as resolved, which can differ from the requested
            // one.
            result.add("URL", resp.getResolvedURL());
            result.add("document", document);
            result.add("pageLoadTimeInMs", resp.getLoadTime());
            result.add("responseTimeInMs", resp.getResponseTime());
            /*
             * Save cookies for the next request.
             */
            Cookie[] cookies = client.getCookies();
    
            // Cookies are written back only when tracking is on and a session exists to hold them
            // for the next call.
            if(StringUtils.resolve(anActionRequest, "useCookies", true) 
                && sessionContext != null)
            {
                sessionContext.put("HTTPcookies", CookieUtil.fromCookies(cookies));
            }    
            
            checkResponse(resp.getResponse(), result);
            
        }
        catch(Exception e)
        {
            handle(e, result);
        }
        catch(Error e)
        {
            // An Error sets -4 without a resultText, so the finally block leaves resultText empty
            // in this case.
            result.setReturnCode(-4);
            result.setException(StringUtils.toString(e));
        }
        finally
        {
            /*
             * Make sure the output variables that are native actionresults are added.
             */
            try
            {
                // Fills every declared result field that is still unset with an empty string,
                // whatever path execute took.
                MapEntry[] entries = getResultFields().getEntries();
                for (int count = 0; count < entries.length; count++)
                {
                    if(result.map(entries[count].getName()) == null)
                    {
                        result.add(entries[count].getName(), "");
                    }
                }
            }
            catch (Exception e)
            {
                 result.setReturnCode(-4);
                 // A failure here is appended to any exception text already recorded rather than
                 // replacing it.
                 result.setException(result.getException() + "\n\n" + StringUtils.toString(e));
           }
        }
        return result;
    }
    
 
    
    public static boolean followRedirects(ActionRequest parameters)
    {
        // Defaults to false when the parameter is absent.
        return StringUtils.resolve(parameters, "followRedirects", false);
    }
    
    public static URL getUrl(ActionRequest req) throws MalformedURLException
    {
    	// Uses encodeURL with a default of false.
    	return BaseClient.getUrl(StringUtils.resolveString(req, "url"), StringUtils.resolve(req, "encodeURL", false));
    }
    
    /**
     * Rejects empty strings, links that start with "mailto:" (case ignored), fragment-only links
     * such as "#top", and stylesheets such as "style.CSS".
     */
    public static boolean isGoodURL(String toTest)
    {
        if (toTest.length() <= 0)
        {
            return false;
        }
        if (toTest.toLowerCase().indexOf("mailto:") == 0)
        {
            return false;
        }
        if (toTest.indexOf("#") == 0)
        {
            return false;
        }
        if (toTest.toLowerCase().endsWith(".css"))
        {
            return false;
        }
        return true;
    }
    public static URI getURI( String url ) throws URIException
    {
    	if( url.contains("https://"))
    	{
    		return new HttpsURL( url.toCharArray() );
    	}
    	return new HttpURL( url.toCharArray() );
    }
    public static String normalizeURL( String url, String startingURL)
    {
        if(!(startingURL.startsWith("http://") || startingURL.startsWith("https://")))
        {
            startingURL = "http://" + startingURL;
        }
        
        try
        {
            URI uri = getURI( url );
            URI parent = getURI( startingURL );
            if(!uri.isAbsoluteURI())
            {
            	if( startingURL.contains("http://"))
            		uri = new HttpURL( (HttpURL) parent, (HttpURL) uri);
            	else
            	{
            		// getURI parsed the relative link as HttpURL, so it is parsed again as
            		// HttpsURL to match the parent's type in the resolving constructor.
            		uri = new HttpsURL( url.toCharArray() );
            		uri = new HttpsURL( (HttpsURL) parent, (HttpsURL) uri);
            	}
            	
            }
            url = uri.toString();
            // Semicolons are percent-encoded because getURLs joins its results with ";".
            url = url.replaceAll( ";", "%3b");
            return url;
        }
        catch (Exception e)
        {
            // Any parse or resolve failure gives an empty string, which getURLs treats as a link
            // to skip.
            return "";
        }
    }
    
    /**
     * Returns the distinct resolved links in order of first appearance, joined by ";", or an empty
     * string when none remain.
     */
    public static String getURLs(String document, String startingURL)
    {
        // The non-greedy match stops each capture at the first closing quote after href=.
        Pattern href = Pattern.compile("href=\".*?\"", Pattern.MULTILINE);
        Matcher matcher = href.matcher(document);
        ArrayList<String> urls = new ArrayList<String>();
        while (matcher.find())
        {
            try
            {
                String current = matcher.group();
                current = current.replaceAll("^href=\"", "");
                current = current.replaceAll("\"$", "");
                // Removes one trailing slash, so a link ending in "dir/" and the same link ending
                // in "dir" collapse into one entry.
                current = current.replaceAll("/$", "");
                if(current.indexOf("javascript:") > -1)
                {
                    // Takes the text between "('" and the next quote, so
                    // javascript:open('page.html') yields page.html. A javascript: link without
                    // "('" throws here, is caught, and is skipped.
                    String[] insplit = current.split("\\('");
                    insplit = insplit[1].split("'"); 
                    current = insplit[0];
                }
                if(!isGoodURL(current))
                {
                    continue;
                }
                current = normalizeURL(current, startingURL);
                // normalizeURL gives "" for a link it cannot resolve, which is left out.
                if (current.length() > 0 && !urls.contains(current))
                {
                    urls.add(current);
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
        Iterator<String> iter = urls.iterator();
       
        if (!iter.hasNext())
        {
            return "";
        }
        String out = iter.next();
        
        while(iter.hasNext())
        {
            out = out + ";" + iter.next();
        }
        return out;
    }
    
    /**
     * Cookies default to on. Only a non-empty value is read; it is cast to String, and
     * Boolean.valueOf treats anything other than "true" (case ignored) as false.
     */
    public static boolean useCookies(Map parameters)
    {
        boolean useCookies = true;
        if (parameters != null
            && parameters.map("useCookies") != null
            && parameters.map("useCookies").toString().length() > 0)
        {
            useCookies = Boolean.valueOf((String) parameters.map("useCookies"))
                    .booleanValue();
        }
        return useCookies;
    }
    
    protected static int getTimeout(ActionRequest parameters)
    {
        // Uses the same -1 default that execute passes to the client.
        return StringUtils.resolve(parameters, "timeout", -1);
    }
}
