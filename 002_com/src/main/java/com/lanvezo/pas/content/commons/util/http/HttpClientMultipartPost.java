/*
 * Builds a multipart POST on the HTTPClient base, using the operation name MULTIPARTPOST.
 * caughtInitMethod turns the request's delimited name and value lists into form fields, and
 * optional file lists into file parts, before the base uses the method. It requires the plain name
 * and value lists, pairs names with values by position and throws on missing or mismatched input.
 * getActionTemplate advertises the six list and redirect inputs, and main posts sample fields and
 * files.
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
import com.lanvezo.pas.content.commons.util.listProc;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.httpclient.methods.MultipartPostMethod;

public class HttpClientMultipartPost extends HTTPClient<MultipartPostMethod>
implements IAction {

    @Override
    protected String getOperationName() {
        // Operation name reported to the base; it is not a standard HTTP verb.
        return "MULTIPARTPOST";
    }

    @Override
    public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();

        // Adds six input lines after the base inputs; no extra result fields are declared for this
        // action.
        actionTemplate.setDescription(
                getBaseDescription() +

                getInputsDescription() +

                "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +

                "delimiter - A delimiter that seperates the elements in the name and value list.\n" +

                "nameList - A list containing the names of inputs that should be used for the post operation\n" +

                "valueList - A list containing the values of inputs that should be used for the operation MUST be the same length as the list of names\n" +

                "fileNameList - A list containing the names of file parameters that should be used for the post operation\n" +

                "fileValueList - A list containing the values of file parameters that should be used for the operation MUST be the same length as the list of file names\n" +

                getResultsDescription() +

                getResponseDescription()
        );

        // One binding instance is shared by all six parameters added below, so changing its fields
        // affects every one of them.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignFrom = false;
        binding.assignTo = false;

        Map parameters = getParameters();

        parameters.add("followRedirects", binding);
        parameters.add("delimiter", binding);
        parameters.add("nameList", binding);
        parameters.add("valueList", binding);
        parameters.add("fileNameList", binding);
        parameters.add("fileValueList", binding);

        actionTemplate.setParameters(parameters);

        Map results = getResultFields();

        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    @Override
    protected void caughtInitMethod(MultipartPostMethod method, ActionRequest parameters) throws Exception {
        method.setFollowRedirects(followRedirects(parameters));
        // The delimiter applies to both the plain lists and the file lists.
        String delimiter = StringUtils.resolveString(parameters, "delimiter");

        String inputNameList = StringUtils.resolveString(parameters, "nameList");
        String inputValueList = StringUtils.resolveString(parameters, "valueList");
        // Plain names and values are both required; if either is empty, the else branch at the end
        // throws and no fields are added.
        if ((inputNameList.length() > 0) && (inputValueList.length() > 0)) {
            // With an empty delimiter the whole name list is one field name and the whole value
            // list its value, e.g. names 'a,b' and values '1,2' give a single field 'a,b' with
            // value '1,2'.
            if (delimiter.length() == 0) {
                method.addParameter(inputNameList, inputValueList);
            } else {
                // Example: delimiter ',' with names 'a,b' and values '1,2' produces fields a=1 and
                // b=2, paired by position.
                ArrayList<String> inputs =
                    listProc.toList(inputNameList, delimiter);
                ArrayList<String> values =
                    listProc.toList(inputValueList, delimiter);

                // Pairing is by index, so differing counts are rejected before any field from
                // these lists is added.
                if (inputs.size() != values.size()) {
                    throw new Exception("Invalid inputs: input name list and input value list must have the same length");
                }

                int size = inputs.size();

                for (int count = 0; count < size; count++) {
                    method.addParameter(inputs.get(count), values.
                            get(count));
                }
            }

            // File lists are read only after the plain lists were present; unless both file lists
            // are non-empty, no file parts are added.
            inputNameList = StringUtils.resolveString(parameters, "fileNameList");
            inputValueList = StringUtils.resolveString(parameters, "fileValueList");
            if ((inputNameList.length() > 0) && (inputValueList.length() > 0)) {
                if (delimiter.length() == 0) {
                    // File lists always need a delimiter, even for a single file, unlike plain
                    // fields.
                    throw new Exception("Required input not provided: delimiter is required");
                } else {
                    ArrayList<String> inputs = listProc.toList(inputNameList, delimiter);
                    ArrayList<String> values = listProc.toList(inputValueList, delimiter);

                    // File names and paths are paired by index, so a count mismatch throws before
                    // any file part is added.
                    if (inputs.size() != values.size()) {
                        throw new Exception("Invalid inputs: input file name list and input file value list must have the same length");
                    }

                    int size = inputs.size();
                    for (int count = 0; count < size; count++) {
                        // Each value is a local path wrapped in a File and attached as a file part
                        // under the matching name.
                        method.addParameter(inputs.get(count), new File(values.get(count)));
                    }
                }
            }

        }
        else {
            // Reached when the plain name or value list is empty; the exception leaves this hook
            // uncaught.
            throw new Exception("Required input not provided: input names and values are required");
        }
    }

    /* (non-Javadoc)
     * @see com.lanvezo.pas.content.commons.util.http.HTTPClient#getMethod(java.lang.String)
     */
    @Override
    protected MultipartPostMethod getMethod(String url) {
        MultipartPostMethod multipartPost = new MultipartPostMethod(url);
        // Connection: Close asks the server to close the connection after the response.
        multipartPost.setRequestHeader("Connection", "Close");
        return multipartPost;
    }

    /**
     * Manual test posting three plain fields and two file parts, with both lists split on ','; the
     * first argument overrides the default url.
     */
    public static void main(String[] args)
    {
        ActionRequest ar = new ActionRequest();
        Map map = new Map();
        map.add("delimiter", ",");
        map.add("nameList", "name1,name2,name3");
        map.add("valueList", "value1,value2,value3");
        map.add("fileNameList", "file1,file2");
        map.add("fileValueList", "c:\\temp\\file1.txt,c:\\temp\\file2.txt");
        map.add("url", args.length > 0 ? args[0] : "http://10.51.0.153:8032/response.asp");

        ar.setParameters(map);
        HttpClientMultipartPost mw = new HttpClientMultipartPost();
        try
        {
            ActionResult ares = mw.execute(null,ar,null);
            System.out.println(ares.getReturnCode());
            System.out.println(ares.getException());
            // Prints entries 0 to 2; fewer entries raise an index exception that the catch block
            // prints.
            System.out.println(ares.getEntries()[0].getValue());
            System.out.println(ares.getEntries()[1].getName() + "---" + ares.getEntries()[1].getValue());
            System.out.println(ares.getEntries()[2].getName() + "---" + ares.getEntries()[2].getValue());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }


}
