/*
 * Holds what an action produced: string outputs by name, an int return code and a separate map of
 * objects stored under string keys. The no-argument constructor starts with empty outputs and
 * FAILED, so the code must be set for success.
 */
package com.hp.oo.content.actions.common;

import java.util.HashMap;
import java.util.Map;

public class ActionResultMap {
	
	private Map<String,String> outputs;
	private int returnCode;
    private Map<String, Object> shareMap = new HashMap<String, Object>();
	
	public ActionResultMap() {
		outputs = new HashMap<String,String>();
		// Starts at FAILED until it is set.
		returnCode = Constants.FAILED;
	}
	
	/**
	 * The map is kept as given and may be null; toString copes with that, but add and addOutputs
	 * need a non-null map.
	 */
	public ActionResultMap(int returnCode, Map<String,String> outputs) {
		this.returnCode = returnCode;
		this.outputs = outputs;
	}

	public Map<String, String> getOutputs() {
		return outputs;
	}

	public void setOutputs(Map<String, String> outputs) {
		this.outputs = outputs;
	}

	/**
	 * putAll replaces the value of any name that is already present.
	 */
	public void addOutputs(Map<String, String> outputs) {
		this.outputs.putAll(outputs);
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public Map<String, Object> getShareMap()
    {
        return shareMap;
    }

    public Object getShareData(String key)
    {
        return shareMap.get(key);
    }

    public void setShareData(String key, Object data)
    {
        shareMap.put(key, data);
    }

    public void add(String name, String value) {
		outputs.put(name, value);
	}
	
	/**
	 * Gives e.g. "0, {returnResult=ok}".
	 */
	@Override
	public String toString() {
		if(outputs == null)
		{
			return returnCode + " (outputs is null)";
		}
		return returnCode + ", " + outputs.toString();
	}
}
