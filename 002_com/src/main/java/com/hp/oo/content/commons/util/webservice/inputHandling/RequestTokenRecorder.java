/*
 * Records each input of a request template, element or attribute alike, as a map entry from its
 * delimited input name to a generated description. The analyzer's walk thereby produces the list
 * of inputs a user can fill.
 */
package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

class RequestTokenRecorder extends TokenProcessor<String> {
    public RequestTokenRecorder(char delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    @SuppressWarnings("CatchGenericClass")
    public boolean process(Map<String, String> inputs, Element element, String beginning) throws Exception {
        String name = getInputName(element, beginning);
        String description = getDescription(beginning, name);
        inputs.put(name, description);
        // Always reporting content means enclosing optional elements and arrays are kept while
        // recording.
        return true;
    }

    /**
     * A null or empty beginning gives the top-level wording; for example, beginning "a.b" and name
     * "a.b.c" gives "...of the complex type: a.b".
     */
    public String getDescription(String beginning, String name) {
        String description;
        if (beginning == null || beginning.length() == 0) {
            description = "The input named " + name + " at the top level of the request.";
        } else {
            description = "The input named " + name + " of the complex type: " + beginning;
        }
        return description;
    }

    @Override
    @SuppressWarnings("CatchGenericClass")
    public void processAttribute(Map<String, String> inputs, Attribute element, String beginning) throws Exception {
        String name = getInputName(element, beginning);

        String description = getDescription(beginning, name);
        inputs.put(name, description);
    }

    @Override
    public boolean trimNullOptional() {
        return true;
    }

    /**
     * True, so an array with no indexed inputs is still walked as its 0th element and the names
     * under it get recorded.
     */
    @Override
    public boolean descendUndefined() {
        return true;
    }

}
