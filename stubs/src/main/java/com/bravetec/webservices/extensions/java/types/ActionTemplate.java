package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: what an action declares of itself to the host.
 */
public class ActionTemplate
{
    private String description;
    private Map parameters;
    private Map resultFields;
    private Map responses;

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

    public void setResultFields(Map resultFields)
    {
        this.resultFields = resultFields;
    }

    public void setResponses(Map responses)
    {
        this.responses = responses;
    }
}
