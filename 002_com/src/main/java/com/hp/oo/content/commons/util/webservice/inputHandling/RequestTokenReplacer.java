/*
 * Fills a request template in place. Each element's text and each "?" attribute is set to the
 * value stored under its delimited input name, and a missing name yields the empty string.
 */
package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

class RequestTokenReplacer extends TokenProcessor<String> {
    private boolean trimNullOptional;

    public RequestTokenReplacer(boolean trimNullOptional, char delimiter) {
        this.trimNullOptional = trimNullOptional;
        this.delimiter = delimiter;
    }

    @Override
    @SuppressWarnings("CatchGenericClass")
    public boolean process(Map<String, String> inputs, Element element, String beginning) throws Exception {
        String name = getInputName(element, beginning);
        String value = resolve(inputs, name);
        element.setText(value);
        // An empty value reports no content, so the analyzer may comment out an optional or
        // complex type that received nothing.
        if (value.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    @SuppressWarnings("CatchGenericClass")
    public void processAttribute(Map<String, String> inputs, Attribute element, String beginning) throws Exception {
        String name = getInputName(element, beginning);
        String value = resolve(inputs, name);
        element.setValue(value);
    }

    @Override
    public boolean trimNullOptional() {
        return trimNullOptional;
    }

    /**
     * False, so an array with no indexed inputs is not expanded to a 0th element while filling.
     */
    @Override
    public boolean descendUndefined() {
        return false;
    }
}
