/*
 * Performs a GET through the HTTPClient base but gives it, from getBaseClientInstance, a
 * BaseClient whose processIncoming copies the response stream into a local file. The destination
 * comes from the request's 'file' input and is captured when the client is created. That handler
 * returns a message naming the file's absolute path in place of the body text. execute only
 * returns the base result early on failure and converts its own exceptions to code -4, and
 * getActionTemplate adds the 'file' and followRedirects inputs.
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
import com.bravetec.webservices.extensions.java.util.ActionRequestUtils;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.StringUtils;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Performs an HTTP GET and writes the response body to the file given by
 * the "file" input instead of returning it.
 */

public class HttpClientGetToFile extends HTTPClient<GetMethod>
    implements IAction
{
    @Override
    protected String getOperationName()
    {
        return "GET";
    }

    @Override
    protected BaseClient getBaseClientInstance(ActionRequest req)
    {
        // Resolved once per request from the 'file' parameter and captured by the anonymous
        // client, so each request can target a different file.
        final File dest =
            new File(ActionRequestUtils.resolveStringParam(req, "file"));


        // Anonymous BaseClient that overrides only processIncoming; everything else is inherited
        // from BaseClient.
        return new BaseClient()
        {
            @Override
            protected String processIncoming(InputStream docStream, String charset)
            throws IOException
            {
                // Opening the stream creates the file or truncates an existing one; an IOException
                // from opening goes to the caller.
                FileOutputStream fw = new FileOutputStream(dest);

                try {
                    int b;
                    byte buff[] = new byte[1024];

                    // Copies in chunks of up to 1024 bytes until read returns -1; only the b bytes
                    // actually read are written each pass.
                    while ((b = docStream.read(buff, 0, buff.length)) >= 0) {
                        fw.write(buff, 0, b);
                    }

                    fw.flush();
                }
                finally {
                    // The file and the response stream are both closed even when reading or
                    // writing throws.
                    fw.close();
                    docStream.close();
                }
                // This message is returned in place of the body content and gives the absolute
                // path of the written file.
                return "Document is not returned. Document was written to: " + dest.getAbsolutePath();
            }
        };
    }

    public ActionResult execute(ISessionContext sessionContext,
        ActionRequest anActionRequest,
        IActionRegistry actionRegistry) throws Exception
    {
        ActionResult result = super.execute(sessionContext,
            anActionRequest,
            actionRegistry);

        try
        {
            // A nonzero code means the base already failed, so its result goes back unchanged.
            if (result.getReturnCode() != 0)
                return result;

            String document = (String) result.map("document");
            if (document == null) {
                document = "";
            }
        }
        catch (Exception e)
        {
            // An exception in this step becomes code -4 with its text recorded in the result.
            result.setReturnCode(-4);
            result.setException(StringUtils.toString(e));
        }
        return result;
    }

    public ActionTemplate getActionTemplate()
    {
        ActionTemplate actionTemplate =
            new ActionTemplate();

        // The 'file' line is placed among the inputs; no urls line or result field is declared,
        // because links are not extracted here.
        actionTemplate.setDescription(
            getBaseDescription() +

            getInputsDescription() +

            "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +

            "file - The file in which to store the read data from the specified utl.\n" +

            getResultsDescription() +

            getResponseDescription()
            );

        RASBinding fileBinding = RASBindingFactory.createEmptyRASBinding();

        // followRedirects and file each get their own binding object rather than sharing one.
        RASBinding followRedirectsBinding = RASBindingFactory.createEmptyRASBinding(true, false);

        Map parameters = getParameters();

        parameters.add("followRedirects", followRedirectsBinding);
        parameters.add("file", fileBinding);

        actionTemplate.setParameters(parameters);

        Map results = getResultFields();

        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#getMethod(java.lang.String)
     */
    @Override
    protected GetMethod getMethod(String url) {
        // No Connection header is set on this GET, unlike the other actions' getMethod.
        return new GetMethod(url);
    }

    @Override
    protected void caughtInitMethod(GetMethod method, ActionRequest parameters) {
        // Applies the request's followRedirects choice to the GetMethod.
        method.setFollowRedirects(followRedirects(parameters));
    }

}
