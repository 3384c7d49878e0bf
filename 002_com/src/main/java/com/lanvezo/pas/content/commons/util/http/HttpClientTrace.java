/*
 * Runs an HTTP TRACE through the HTTPClient base, then adds a "urls" result listing the links
 * found in the returned document. execute delegates to the base first. Only on a zero return code
 * does it read the "document" and "URL" results and pass them to getURLs. getActionTemplate
 * advertises followRedirects and the extra result field. caughtInitMethod copies the redirect
 * setting onto the TraceMethod that getMethod builds.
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

import org.apache.commons.httpclient.methods.TraceMethod;

public class HttpClientTrace extends HTTPClient<TraceMethod> implements IAction {

	@Override
	protected String getOperationName() {

		return "TRACE";
	}

	@Override
	public ActionResult execute(ISessionContext sessionContext, ActionRequest anActionRequest, IActionRegistry actionRegistry) throws Exception
	{

		// get the base implimentation
		ActionResult result = super.execute(sessionContext, anActionRequest, actionRegistry);

		try {
			// check for error condition
			if (result.getReturnCode() != 0) {
				return result;
			}

			String document = (String) result.map("document");
			// A missing document is treated as empty, so getURLs still runs and the urls entry is
			// added instead of failing on null.
			if (document == null) {
				document = "";
			}
			// add the list of urls .. one each
			result.add("urls", getURLs(document, (String) result.map("URL")));

		} catch (Exception e) {
			// A failure while extracting links turns a successful result into return code -4 with
			// the exception text, while the entries already in the result stay.
			result.setReturnCode(-4);
			result.setException(StringUtils.toString(e));
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ActionTemplate getActionTemplate() {

		ActionTemplate actionTemplate = new ActionTemplate();

		String description = this.getBaseDescription() +
				this.getInputsDescription() +
				"followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +
				this.getResultsDescription() +
				"urls - a list of urls linked to by this page. Each url is only listed once.\n" +
				this.getResponseDescription();

		// Set Action Template Info
		actionTemplate.setDescription(description);

		// Set parameters
		RASBinding bin = RASBindingFactory.createEmptyRASBinding();
		bin.assignTo = false;
		bin.assignFrom = false;
		Map parameters = this.getParameters();
		parameters.add("followRedirects", bin);
		actionTemplate.setParameters(parameters);

		// set result fields
		Map results = this.getResultFields();
		// Declares the extra result field with an empty default, so the template lists it
		// alongside the base fields.
		results.add("urls", "");
		actionTemplate.setResultFields(results);

		// set return codes
		actionTemplate.setResponses(this.getResponses());

		return actionTemplate;

	}

	@Override
	protected TraceMethod getMethod(String url) {

		TraceMethod trace = new TraceMethod(url);
		trace.setRequestHeader("Connection", "Close");
		return trace;
	}

	@Override
	protected void caughtInitMethod(TraceMethod method, ActionRequest parameters) {

		method.setFollowRedirects(followRedirects(parameters));

	}

	public static void main(String[] args)
	{
		ActionRequest ar = new ActionRequest();
		Map map = new Map();
		// Without an argument no url parameter is set at all, and the base has to handle the
		// missing input.
		if (args.length > 0)
			map.add("url", args[0]);
		ar.setParameters(map);

		HttpClientTrace mw = new HttpClientTrace();

		try
		{
			ActionResult ares = mw.execute(null, ar, null);
			System.out.println(ares.getReturnCode());
			System.out.println(ares.getException());
			System.out.println(ares.getEntries()[0].getValue());
			System.out.println(ares.getEntries()[1].getName() + "---" + ares.getEntries()[1].getValue());
			System.out.println(ares.getEntries()[2].getName() + "---" + ares.getEntries()[2].getValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
