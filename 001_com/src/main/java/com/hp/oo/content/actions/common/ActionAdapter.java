/*
 * Bridges the host's action call to a simpler method that takes string inputs and returns an
 * ActionResultMap, for subclasses to override. The three-argument execute builds the input map
 * from the request parameters and calls the two-argument execute, which by default passes on to
 * the one-argument one. It then copies the outputs and the return code into an ActionResult.
 * getActionTemplate publishes the two responses and one result field per name from getResults.
 */
package com.hp.oo.content.actions.common;

import com.bravetec.webservices.extensions.java.interfaces.IAction;
import com.bravetec.webservices.extensions.java.interfaces.IActionRegistry;
import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;
import com.bravetec.webservices.extensions.java.types.ActionRequest;
import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.bravetec.webservices.extensions.java.types.ActionTemplate;
import com.bravetec.webservices.extensions.java.types.MapEntry;
import com.lanvezo.pas.content.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionAdapter extends Constants implements IAction {
	
	/**
	 * Default for subclasses that override nothing: an empty output map, with the return code left
	 * at FAILED by the ActionResultMap constructor.
	 */
	public ActionResultMap execute(Map<String,String> inputs ) throws Exception {
		return new ActionResultMap();
	}
	
	public ActionResultMap execute(ISessionContext ctx, Map<String,String> inputs) throws Exception {
		return execute(inputs);
	}
	
	public List<String> getResults() {
        List<String> result = new ArrayList<String>();
        result.add(RETURNRESULT);
		return result;
	}
	
	public ActionResult execute(ISessionContext ctx, ActionRequest request, IActionRegistry registry) throws Exception {
		ActionResult result = new ActionResult();
		
		try {
			Map<String, String> inputs = new HashMap<String, String>();
			for(MapEntry entry: request.getParameters().getEntries()) {
				inputs.put(entry.getName(), StringUtils.resolveString(request, entry.getName()));
			}
			// The call goes through the two-argument overload, so a subclass may override either
			// that one or the one-argument form.
			ActionResultMap results = execute(ctx, inputs);
			for(Map.Entry<String, String> entry: results.getOutputs().entrySet()) {
				result.add(entry.getKey(), entry.getValue());			
			}
			result.setReturnCode(results.getReturnCode());
			
		}catch (Exception e) {
			String exceptionDetails = StringUtils.toString(e);
			result.setException(exceptionDetails);
			result.add(RETURNRESULT, e.getMessage());
			result.setReturnCode(FAILED);
		}
		return result;
	}

    public ActionTemplate getActionTemplate() {
    	ActionTemplate actionTemplate = new ActionTemplate();
    	
    	com.bravetec.webservices.extensions.java.types.Map responses = new com.bravetec.webservices.extensions.java.types.Map();
        // Response names are paired with return codes as strings: "success" with "0" and "failure"
        // with "-1".
        responses.add(RESPONSEPASSED, String.valueOf(PASSED));
        responses.add(RESPONSEFAILED, String.valueOf(FAILED));
         
    	com.bravetec.webservices.extensions.java.types.Map resultFields = new com.bravetec.webservices.extensions.java.types.Map();
		// Each result name is listed with an empty value; by default that is only returnResult.
		for(String result : getResults()) {
			resultFields.add(result,"");
		}
		
        actionTemplate.setResultFields(resultFields);
		actionTemplate.setResponses(responses);
		return actionTemplate;
    }

}
