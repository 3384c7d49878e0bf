package com.lanvezo.pas.content.commons.util.enumeration;

import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.lanvezo.pas.content.commons.util.DateProc;
import com.lanvezo.pas.content.commons.util.listProc;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Can be used to build results. It maps the enums of a key to a List<String> of values.
 */
public abstract class ResultBuilder<k extends Enum<k>> implements EnumResolutionProvider.IResultCreator<k> {
    /**
     * Created lazily by add or toActionResult. Values per key keep insertion order.
     */
    HashMap<k, List<String>> map;
    EnumResolutionProvider<k> resolver;
    public ResultBuilder(EnumResolutionProvider<k> resolver){
        this.resolver = resolver;
    }
  
    public void add(k r, String s) {
        if (map == null)
            map = new HashMap<k, List<String>>();
        if (map.get(r) == null)
            map.put(r, new LinkedList<String>());
        // Null is stored as an empty string, so the later join never sees null.
        if (s == null)
            s = "";
        map.get(r).add(s);
    }

    public void add(k r, Calendar c) {
        add(r, DateProc.toString(c));
    }

    /**
     * @param r    Enum to add 
     * @param c value of that enum
     */
    public void add(k r, int c) {
        add(r, "" + c);
    }

    /**
     * @param r    Enum to add 
     * @param c    The value of that enum
     */
    public void add(k r, boolean c) {
        add(r, "" + c);
    }

    public ActionResult toActionResult() {
        return toActionResult(",");
    }

    /**
     * Turns the collected values into an ActionResult, keyed by the resolved name of each enum.
     * The values of a key are joined with the delimiter, and every result that got no value
     * is added with an empty value.
     */
    public ActionResult toActionResult(String delimiter) {
        // An empty builder still yields a result with every getResults() entry present and blank.
        if (map == null)
            map = new HashMap<k, List<String>>();
        ActionResult res = new ActionResult();
        for(k curr: map.keySet())
            res.add(resolver.getName(curr), listProc.toString(map.get(curr).toArray(new String[0]), delimiter));
        // Adds results that were never given a value as "", keyed by resolved name. Names already
        // set by the first loop keep their joined value.
        for (int count = 0; count < getResults().length; count++) {
            k curr = getResults()[count];
            if (res.map(resolver.getName(curr)) == null)
                res.add(resolver.getName(curr), "");
        }
        return res;
    }
}
