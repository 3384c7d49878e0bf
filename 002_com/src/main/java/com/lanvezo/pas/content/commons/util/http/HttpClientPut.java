/*
 * Sends an HTTP PUT that uploads the bytes of a local file, named by the file parameter, to the
 * action's url. getActionTemplate adds the file parameter to HTTPClient's parameters. getMethod
 * builds a PutMethod that asks for the connection to be closed. caughtInitMethod applies the
 * followRedirects setting and loads the file into the request body. main runs the action once from
 * the command line and prints the outcome.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.RASBinding;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.StringUtils;

import java.io.FileInputStream;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

public class HttpClientPut extends HTTPClient<PutMethod> implements IAction
{

	@Override
	protected String getOperationName() {

		return "PUT";
	}

	@SuppressWarnings("deprecation")
	@Override
	public ActionTemplate getActionTemplate()
	{

		ActionTemplate actionTemplate = new ActionTemplate();

		String description = this.getBaseDescription() +
				this.getInputsDescription() +
				"file - The file to put on the specified url.\n" +
				this.getResultsDescription() +
				this.getResponseDescription();

		// Set Action Template Info
		actionTemplate.setDescription(description);

		// Set parameters
		RASBinding bin = RASBindingFactory.createEmptyRASBinding();
		bin.assignFrom = false;
		bin.assignTo = false;
		Map parameters = this.getParameters();
		parameters.add("file", bin);
		actionTemplate.setParameters(parameters);

		// set result fields
		actionTemplate.setResultFields(this.getResultFields());

		// set return codes
		actionTemplate.setResponses(this.getResponses());

		return actionTemplate;

	}

	@Override
	protected PutMethod getMethod(String url) {
		 
		PutMethod put = new PutMethod(url);
		put.setRequestHeader("Connection", "Close");
		return put;
	}

	@Override
	protected void caughtInitMethod(PutMethod method, ActionRequest parameters) throws Exception
	{
		
		method.setFollowRedirects(followRedirects(parameters));
		
		String fileStr = StringUtils.resolveString(parameters, "file");
		// A null or empty path leaves the PUT without a request entity. A path that cannot be
		// opened throws FileNotFoundException out of this hook.
		if(fileStr != null && fileStr.compareTo("") != 0)
		{
			// The file is read whole, as the request needs its length, and closed at once.
			try (FileInputStream in = new FileInputStream(fileStr))
			{
				method.setRequestEntity(new ByteArrayRequestEntity(in.readAllBytes()));
			}
		}

	}	

	public static void main(String[] args)
	{
		// The request uses a fixed sample file path, and the target URL is the first argument when
		// one is given.
		ActionRequest ar = new ActionRequest();
		Map map = new Map();
		map.add("file", "C:\\temp\\sample.txt");
		map.add("url", args.length > 0 ? args[0] : "http://203.0.113.10:8032/test.txt");
		ar.setParameters(map);

		HttpClientPut mw = new HttpClientPut();

		try
		{
			// Null session context and registry are passed. The prints below read the first three
			// result entries, so a shorter result raises an exception that the catch prints.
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
