package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

class ResponseTokenRecorder extends TokenProcessor<ResponseInfo> {

    public ResponseTokenRecorder(char delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public boolean process(Map<String, ResponseInfo> inputs, Element element, String beginningStr) throws Exception {
        String beginning = "";
        if (beginningStr != null) {
            beginning = beginningStr;
        }

        List<String> partsList = AnalyzerUtils.split(beginning, this.delimiter);

        //Check if we're processing an array and if so find the start index
        int arrayContainerOffset = 0; //the number of parts before the first array index
        boolean isArray = false;
        // The offset ends at the index of the first integer part, or at the part count when there
        // is none. For "Body|list|0|item" it is 2.
        for (String part : partsList) {
            if (AnalyzerUtils.isInteger(part)) {
                isArray = true;
                break;
            }
            arrayContainerOffset++;
        }

        Element e = element;
        ResponseInfo ri = new ResponseInfo();
        String name;
        if (isArray) {
            // For arrays, the key is only the path before the first index, e.g. "Body|list". Every
            // element of that array shares one key, and the last put wins.
            beginning = AnalyzerUtils.join(partsList.subList(0, arrayContainerOffset), this.delimiter);
            // Walks up once for the element itself and once per non-index part after the first
            // index. This reaches the element that contains the array.
            e = e.getParentElement();
            //ignore the items before the first array container.
            for (String part : partsList.subList(arrayContainerOffset, partsList.size())) {
                if (!AnalyzerUtils.isInteger(part)) {
                    if (e != null)
                        e = e.getParentElement();
                }
            }
            //todo: consider adding item index to the path to show what was the index of the item in the array?
            ri.xPath = getElementXPath(e);
            name = beginning;
        } else {
            // Simple outputs point at their text node, e.g. /Envelope/Body/value/text().
            ri.xPath = getElementXPath(e) + "/text()";
            name = getInputName(e, beginning);
        }

        ri.description = "The output given by the XPath: " + ri.xPath;
        inputs.put(name, ri);

        return true;
    }

    @Override
    public void processAttribute(Map<String, ResponseInfo> inputs, Attribute element, String beginning) throws Exception {
        //todo: work with attribute element?
    }

    @Override
    public boolean trimNullOptional() {
        return true;
    }

    @Override
    public boolean descendUndefined() {
        return true;
    }

    /**
     * Builds an absolute path from local names only, with no prefixes or positions. The element
     * must not be null.
     */
    String getElementXPath(Element element) {
        StringBuilder result = new StringBuilder();
        Element e = element;
        do {
            result.insert(0, "/" + e.getName());
            e = e.getParentElement();
        } while (e != null);
        return result.toString();
    }

}
