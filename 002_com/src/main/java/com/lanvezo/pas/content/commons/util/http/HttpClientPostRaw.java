/*
 * Sends an HTTP POST whose body is the postDocument parameter exactly as given, labelled with the
 * caller's contentType. getActionTemplate adds url, postDocument and contentType to HTTPClient's
 * parameters. caughtInitMethod pulls a charset out of the content type to encode the text, then
 * sets the Content-Type header on the PostMethod that getMethod builds.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.Map;
import com.bravetec.webservices.extensions.java.types.RASBinding;
import com.bravetec.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.StringUtils;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Posts a document as is. The caller can supply a content type that includes a charset,
 * which is then used to encode the document.
 */
public class HttpClientPostRaw extends HTTPClient<PostMethod> implements IAction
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
				"The data to be send is contained in a document, which the server stores in a temporary location." +
				this.getInputsDescription() +
				"contentType - The content type\n" +
				"postDocument - the document to post (as is)\n" +
				this.getResultsDescription() +
				this.getResponseDescription();

		// Set Action Template Info
		actionTemplate.setDescription(description);

		// Set parameters
		RASBinding bin = RASBindingFactory.createEmptyRASBinding();
		bin.assignFrom = false;
		bin.assignTo = false;
		Map parameters = this.getParameters();
		parameters.add("url", bin);
		parameters.add("postDocument", bin);
		parameters.add("contentType", bin);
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
		
		String data = StringUtils.resolveString(parameters, "postDocument");
		String contentType = StringUtils.resolveString(parameters, "contentType");
		String charset = null;
				
		// The charset is parsed by hand. For example, "text/xml; charset=UTF-8" gives
		// "charset=UTF-8", which becomes "UTF-8" after splitting on "=" and ";" and trimming. A
		// capitalised "Charset" is not matched and leaves the charset null.
		if (contentType.contains("charset"))
		{
			//Case is important...
			String temp = contentType.substring(contentType.indexOf("charset"));
			if(temp.contains("="))
				charset = temp.split("=")[1].split(";")[0].trim();
			
		}
		// The entity gets no content type of its own, so the header added next is what labels the
		// body. With a null charset, the library's default encoding applies.
		method.setRequestEntity(new StringRequestEntity(data, null, charset));
		method.addRequestHeader("Content-Type", contentType);
	}

	@Override
	protected PostMethod getMethod(String url)
	{
		PostMethod post = new PostMethod(url);
		post.setRequestHeader("Connection", "Close");
		return post;
	}


}
