/*
 * Sends an HTTP POST whose body is a list of name/value pairs built from the inputNameList and
 * inputValueList parameters, which an optional delimiter splits. getActionTemplate adds these
 * three parameters to the ones HTTPClient supplies. caughtInitMethod turns the inputs into
 * NameValuePair entries on the PostMethod that getMethod creates.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.RASBinding;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.StringUtils;
import com.lanvezo.pas.content.commons.util.listProc;

import java.util.ArrayList;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpClientPost extends HTTPClient<PostMethod> implements IAction
{

	@Override
	protected String getOperationName() {

		return "POST";
	}

	@Override
	public ActionTemplate getActionTemplate()
	{

		ActionTemplate actionTemplate = new ActionTemplate();

		String description = this.getBaseDescription() +
				this.getInputsDescription() +
				"inputNameList - A list containing the names of inputs that should be used for the post operation\n" +
				"inputValueList - A list containing the values of inputs that should be used for the operation MUST be the same length as the list of names\n" +
				"delimiter - A delimiter that seperates the elements in the name and value list.\n" +
				this.getResultsDescription() +
				this.getResponseDescription();

		// Set Action Template Info
		actionTemplate.setDescription(description);

		// Set parameters
		RASBinding bin = RASBindingFactory.createEmptyRASBinding(true, false);
		bin.assignFrom = false;
		bin.assignTo = false;
		Map parameters = this.getParameters();
		// Values are matched to names by position once both lists are split, and caughtInitMethod
		// rejects lists of different lengths.
		parameters.add("inputValueList", bin);
		parameters.add("inputNameList", bin);
		parameters.add("delimiter", bin);
		actionTemplate.setParameters(parameters);

		// set result fields
		actionTemplate.setResultFields(this.getResultFields());

		// set return codes
		actionTemplate.setResponses(this.getResponses());

		return actionTemplate;

	}

	@Override
	protected void caughtInitMethod(PostMethod method, ActionRequest parameters) throws Exception
	{
		
		String delim = StringUtils.resolveString(parameters, "delimiter");
		String inNames = StringUtils.resolveString(parameters, "inputNameList");
		String inVals = StringUtils.resolveString(parameters, "inputValueList");
		
		// Both inputs must be non-empty. If either is empty, this throws before any body is set.
		if(inNames.length() > 0 && inVals.length() > 0)
		{
			NameValuePair[] postInputs; 
			// With no delimiter, each input is taken whole as one pair. For example, names "q" and
			// values "a,b" give the single pair q=a,b.
			if(delim.length() == 0) //just add the 1 name and value
			{
				postInputs = new NameValuePair[] {new NameValuePair(inNames, inVals)};
			}
			else
			{
				ArrayList<String> inNamesList = listProc.toList(inNames, delim);
				ArrayList<String> inValsList = listProc.toList(inVals, delim);
				
				// Pairs are built by index, so the two lists must line up. With delimiter ",",
				// names "a,b" and values "1,2" give a=1 and b=2, while values "1" throws here.
				if(inNamesList.size() != inValsList.size())
					throw new Exception("Invalid inputs: input name list and input value list must have the same length");
				
				postInputs = new NameValuePair[inNamesList.size()];
				
				for(int cnt = 0; cnt < postInputs.length; cnt++)
					postInputs[cnt] = new NameValuePair(inNamesList.get(cnt), inValsList.get(cnt));
			}
			method.setRequestBody(postInputs);
		}
		else throw new Exception("required input not provided: input names and values are required");
				
	}

	@Override
	protected PostMethod getMethod(String url)
	{
		PostMethod post = new PostMethod(url);
		post.setRequestHeader("Connection", "Close");
		return post;
	}


}
