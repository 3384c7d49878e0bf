package com.hp.oo.content.commons.util.webservice.inputHandling;

import com.lanvezo.pas.content.commons.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Parent;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>
 *     This class handles the transformation of the request/response as defined in SOAPUI into an RSD.
 *     The name convention shall represent the nesting of complex types.
 *     If an input is in some complex type that should be represented with field.subField.subsubField.
 *     <ul>
 *         <li>
 *             If the user updates the request and the number of fields under some attribute changes the relationship of nesting for each level is
 *             strictly maintained, where on a level by level basis any nesting that exists in the base request either prefixes the input or does not.
 *             However, it can be dynamic for example if subField changes from one set of inputs to another the maintained relationship between levels would be that whatever inputs nest under subField
 *             are now under subField.
 *         </li>
 *         <li>
 *             Optional elements are supported
 *         </li>
 *         <li>
 *             Arrays are ONLY supported when the array has a 0th element in the soapui template.
 *         </li>
 *     </ul>
 * </p>
 */
public class SoapTemplateAnalyzer<T> {
    /**
     * When true, complex types and arrays with no filled input are turned into comments.
     */
    boolean sendNullComplexTypes;
    char delimiter;

    /**
     *
     * @param sendNullTypes True to turn complex types and arrays without any filled input into comments
     * @param delimiter The character separating the parts of an input name
     */
    public SoapTemplateAnalyzer(boolean sendNullTypes, char delimiter) {
        this.sendNullComplexTypes = sendNullTypes;
        this.delimiter = delimiter;
    }

    /**
     * Only the recorded map is returned; the serialized template is discarded.
     */
    public Map<String, T> getInputs(String soapRequestTemplate) throws Exception {
        Map<String, T> results = new TreeMap<String, T>(); //todo: figure out if ordering is important, seems like a waste of time
        process(soapRequestTemplate, results, new RequestTokenRecorder(this.delimiter));
        return results;
    }

    /**
     * Input keys must match the names getInputs produced with the same delimiter.
     */
    public String fillInputs(String soapRequestTemplate, Map<String, T> inputs, boolean trimNullOptional) throws Exception {
        return process(soapRequestTemplate, inputs, new RequestTokenReplacer(trimNullOptional, this.delimiter));
    }

    public Map<String, T> getOutputs(String soapResponseTemplate) throws Exception {
        Map<String, T> results = new TreeMap<String, T>(); //todo: figure out if ordering is important, seems like a waste of time
        process(soapResponseTemplate, results, new ResponseTokenRecorder(this.delimiter));
        return results;
    }

    /**
     * Processes each top-level element, then serializes the document, including any changes op
     * made.
     */
    private String process(String rawTemplate, Map<String, T> inputs, TokenProcessor op) throws Exception {
        Document template = XMLUtil.read(rawTemplate);
        Iterator<Content> content = template.getContent().iterator();
        while (content.hasNext()) {
            Content curr = content.next();
            if (curr instanceof Element) {
                Element element = (Element) curr;
                findSoapEnvElements(op, inputs, element);
            }
        }
        String toSend = XMLUtil.write(template);
        return toSend;
    }


    private void findSoapEnvElements(TokenProcessor op, Map<String, T> inputs, Element element) throws Exception {
        String name = element.getName();
        String namespacePrefix = element.getNamespacePrefix();
        // The prefix check ignores case. Processing begins at each soap or soapenv element other
        // than the Envelope, e.g. Body. Elements with other prefixes are searched recursively.
        if ((namespacePrefix.equalsIgnoreCase("soapenv") || namespacePrefix.equalsIgnoreCase("soap"))
                && !name.equalsIgnoreCase("envelope")) {
            // A null prefix keeps this element's own name out of every input name.
            processComplexType(op, inputs, element, null);
        } else {
            //xml reading is polymorphic
            //noinspection unchecked
            Iterator<Content> iter = element.getContent().iterator();
            while (iter.hasNext()) {
                Content curr = iter.next();
                if (curr instanceof Element) {
                    Element currElement = (Element) curr;
                    findSoapEnvElements(op, inputs, currElement);
                }
            }
        }
    }

    /**
     *
     * @return True if there were tokenized children or grandchildren, false otherwise
     * @throws Exception
     */
    private boolean processComplexType(TokenProcessor op, Map<String, T> inputs, Element element, String beginning) throws Exception {
        boolean initialized = false;

        // this conditional determines if the complex type is under another complex type or not and then modifies the path to the element agordingly.
        if (beginning == null) {
            beginning = "";
        } else if (beginning.length() == 0) {
            beginning = element.getName();
        } else {
            beginning = beginning + this.delimiter + element.getName();
        }

        // The loop iterates over a copy because children are replaced, removed or cloned during
        // the walk.
        List elementList = new ArrayList(element.getContent());
        Iterator iter = elementList.iterator();
        while (iter.hasNext()) {
            Content curr = (Content) iter.next();
            if (curr instanceof Element) {
                Element currElement = (Element) curr;
                if (isSimple(currElement)) {
                    initialized |= processSimpleType(op, inputs, currElement, beginning);
                } else {
                    initialized |= processComplexType(op, inputs, currElement, beginning);
                }
            }
            // Comment handlers consume the following element from this same iterator, so that
            // element is not processed twice.
            if (curr instanceof Comment) {
                initialized |= processComment(op, inputs, (Comment) curr, iter, beginning);
            }
        }
        // Each pass takes the first child. An element child is swapped for a comment, and that
        // comment is removed on the next pass, so the loop ends with no content.
        if (!initialized && this.sendNullComplexTypes) {
            while (element.getContent().size() > 0) {
                Content curr = (Content) element.getContent().get(0);
                if (curr instanceof Element) {
                    remove(curr, beginning + this.delimiter + ((Element) curr).getName());
                } else {
                    remove(curr, beginning + this.delimiter + "unknown content");//TODO: make this a constant?
                }
            }
        }
        return initialized;
    }

    private boolean processSimpleType(TokenProcessor op, Map<String, T> inputs, Element element, String beginning) throws Exception {
        // Only attributes whose value is exactly "?" are treated as inputs.
        for (Object o : element.getAttributes()) {
            Attribute att = (Attribute) o;
            if (att.getValue().equals("?")) {
                op.processAttribute(inputs, att, AnalyzerUtils.getInputName(element, beginning, this.delimiter));
            }
        }

        return op.process(inputs, element, beginning);
    }

    private boolean processComment(TokenProcessor<T> op, Map<String, T> inputMap, Comment c, Iterator<Content> iter, String beginning) throws Exception {
        boolean initialized = false;
        // The whole lowercased comment text must match, e.g. "Zero or more repetitions:".
        // Surrounding spaces prevent a match.
        if (c.getText().toLowerCase().matches("\\S+ or more repetitions.*")) { //this is a method, find a textual representation in the first part of the comment
            initialized = processArray(op, inputMap, iter, beginning);
        } else if (c.getText().toLowerCase().equals("optional:")) {
            initialized = processOptional(op, inputMap, iter, beginning);
        }

        return initialized;
    }

    private boolean processOptional(TokenProcessor<T> op, Map<String, T> inputMap, Iterator<Content> iter, String beginning) throws Exception {
        boolean initialized = false;
        // Only the next element after the comment is optional. Text in between is skipped.
        Element nextElement = getNextElement(iter);
        if (nextElement != null) {
            String name = AnalyzerUtils.getInputName(nextElement, beginning, this.delimiter);
            if (isSimple(nextElement)) {
                initialized |= this.processSimpleType(op, inputMap, nextElement, beginning);
            } else {
                initialized |= this.processComplexType(op, inputMap, nextElement, beginning);
            }
            // An optional element that got no input becomes a comment when op trims.
            if (!initialized && op.trimNullOptional()) {
                this.remove(nextElement, name);
            }
        }
        return initialized;
    }

    private boolean processArray(TokenProcessor<T> op, Map<String, T> inputMap, Iterator<Content> iter, String beginning) throws Exception { //todo: add narrowing parameter
        boolean initialized = false;
        Element found = getNextElement(iter);
        if (found == null) {
            return false; //todo: confirm this is a proper way to react when there is an array definition with no corresponding XML
        } else {
            String name = AnalyzerUtils.getInputName(found, beginning, delimiter);
            List<Integer> inputs = new ArrayList<Integer> ();
            // Collects indices from names such as "order|2|item|x", which gives 2 for base
            // "order|".
            inputs.addAll(getArrayInputNumbers(op, inputMap, beginning + delimiter, found.getName()));
            Collections.sort(inputs);
            // Recording pretends element 0 exists, so the array's names are still recorded.
            if (op.descendUndefined() && inputs.size() == 0) {
                inputs.add(0);
            }
            if (inputs.size() == 0) {
                if (sendNullComplexTypes) {
                    remove(found, name);
                } else {
                    if (this.isSimple(found)) {
                        initialized |= this.processSimpleType(op, inputMap, found, beginning);
                    } else {
                        initialized |= this.processComplexType(op, inputMap, found, beginning);
                    }
                }
            } else {
                // Index 0 fills the template element. Later indices fill clones of the element as
                // it was before filling, which are appended at the end of the parent's content in
                // ascending order. Indices are used as given, so inputs 0 and 5 yield two elements.
                Element unfilled = (Element) found.clone();
                for (int count = 0; count < inputs.size(); count++) {
                    Element toFill = (count == 0 ? found : (Element) unfilled.clone());
                    String processBegin = beginning + this.delimiter + inputs.get(count);
                    if (this.isSimple(found)) {
                        initialized |= this.processSimpleType(op, inputMap, toFill, processBegin);
                    } else {
                        initialized |= this.processComplexType(op, inputMap, toFill, processBegin);
                    }
                    if (count > 0) {
                        found.getParent().getContent().add(toFill);
                    }
                }
            }
            if (!initialized && sendNullComplexTypes) {
                this.remove(found, AnalyzerUtils.getInputName(found, beginning, delimiter));
            }
            return initialized;
        }
    }

    private Set<Integer> getArrayInputNumbers(TokenProcessor<T> op, Map<String, T> inputMap, String baseName, String inName) throws Exception {
        Set<Integer> inputs = new HashSet<Integer> ();
        Iterator<String> entries = inputMap.keySet().iterator();
        while (entries.hasNext()) {
            String name = entries.next();
            if (name.startsWith(baseName)) {
                // Only this element's name counts, not one that contains it, such as "itemList"
                // for "item".
                if ((name + delimiter).contains(delimiter + inName + delimiter)) {
                    // The text after the base supplies the index, e.g. "3|item|x" gives 3. A name
                    // whose text does not start with a digit is skipped.
                    String end = name.substring(baseName.length(), name.length());
                    //TODO: this check would get _a_ number but not necessarily _the_ index
                    try {
                        inputs.add(getLeadingInt(end));
                    } catch (NumberFormatException e) {
                        //If we are ignoring hitting an input that isn't of the right format for example [0].[basic]input then it is acceptable to just ignore that entry
                    }
                }
            }
        }
        return inputs;
    }

    /**
     * e.g. "12|a" gives 12. No leading digit, or more digits than fit in an int, throws
     * NumberFormatException.
     */
    private int getLeadingInt(String toConvert) throws NumberFormatException {
        for (int index = 0; index < toConvert.length(); index++) {
            if (!Character.isDigit(toConvert.charAt(index))) {
                toConvert = toConvert.substring(0, index);
                break;
            }
        }
        if (toConvert.length() == 0) {
            throw new NumberFormatException("Index had 0 length");
        }
        return Integer.parseInt(toConvert);
    }

    /**
     * Advances the caller's iterator. Non-element content passed over is consumed for the caller
     * too.
     */
    private Element getNextElement(Iterator<Content> iter) {
        Element found = null;
        while (iter.hasNext()) {
            Content curr = iter.next();
            if (curr instanceof Element) {
                found = (Element) curr;
                break;
            }
        }
        return found;
    }

    private boolean isSimple(Element e) {
        // An element with no child elements is simple, even if it has attributes or text.
        return e.getChildren().size() <= 0;
    }

    /**
     * An element is emptied, stripped of its namespace and replaced in place by a comment holding
     * its compact tag, e.g. <item/>. An element with no parent element is changed but not
     * replaced. Other content is removed outright.
     */
    private void remove(Content found, String name) throws Exception {
        if (found instanceof Element) {
            XMLOutputter xml = new XMLOutputter();
            Format f = Format.getCompactFormat();
            f.setExpandEmptyElements(false); //We really don't want our XML expanded AT ALL
            xml.setFormat(f);
            Element p = found.getParentElement();
            Element e = (Element) found;
            e.setNamespace(Namespace.NO_NAMESPACE); //This shouldn't have anything we are interested in
            e.removeContent();
            Comment comment = new Comment(xml.outputString(e));
            if (p != null) {
                p.setContent(p.indexOf(found), comment);
            }
        } else {
            Parent p = found.getParent();
            if (!p.removeContent(found)) {
                throw new Exception("Unable to remove array with no inputs " + name + " from the xml");
            }
        }
    }
}
