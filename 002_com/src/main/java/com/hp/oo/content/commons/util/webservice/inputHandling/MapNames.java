package com.hp.oo.content.commons.util.webservice.inputHandling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>This class is intended to serve as a container object mapping xml names to user presented names that follow the RSD input naming convention</p>
 * <p>
 *     The basic algorithm for creating names is as follows:
 *     <ul>
 *         <li>Remove any 0th arrays from the xml input names, replacing them with *s</li>
 *         <li>For each name, chop off the text until a * shows up, then move on to the next name</li>
 *         <li>Continue the prior step until all duplicate names are gone and set aside non-duplicates</li>
 *     </ul>
 * </p>
 */
public class MapNames {
    /**
     * Keyed by the short RSD name and sorted by it. Each value keeps both spellings of the xml
     * name.
     */
    SortedMap<String, Names> nameMap;
    List<String> reserved;

    /**
     * <p>Constructor that provides convenient access to the map</p>
     *
     * @param xmlNames The names of each field in the xml body for the soap request
     *                 Names should be separated by a delimiter and follow the rules for arrays and complex type nesting indicated in the RSD
     * @param xmlNameDelimiter The delimiter separating the parts of each of the xmlNames
     * @param reservedNames A predefined set of names to treat as already taken.  This is expected to meet any reserved names in RSD inputs
     */
    public MapNames(Collection<String> xmlNames, char xmlNameDelimiter, Collection<String> reservedNames) {
        reserved = new ArrayList<String> (reservedNames);
        nameMap = createMap(xmlNames, xmlNameDelimiter);
    }

    /**
     * <p>This method processes the names to work out a set of results that follow the RSD input format.</p>
     *
     * @param xmlNames A collection of information about the names to be used in the RSD
     * @param delimiter The delimiter to use when splitting xmlNames to process them
     * @return A map from names following RSD format to names as they appear in the xml created for this web service
     */
    private SortedMap<String, Names> createMap(Collection<String> xmlNames, char delimiter) {
        Map<Names, List<String>> detailMap = new HashMap<Names, List<String>>();
        for (String name: xmlNames) {
            // Only a part that is exactly "0" is starred, so "a|0|b" becomes [a, *, b]. Any other
            // index is kept as text.
            List<String> originalList = AnalyzerUtils.split(name, delimiter);
            List<String> starredList = new ArrayList<String>();
            for (String part: originalList) {
                if (part.equals("0")) {
                    starredList.add("*");
                } else {
                    starredList.add(part);
                }
            }

            Names names = new Names();
            names.originalName = name;
            names.modifiedName = AnalyzerUtils.join(starredList, delimiter);
            // Names does not override equals or hashCode, so every xml name gets its own entry
            // even when two have identical text.
            detailMap.put(names, starredList);
        }
        Map<Names, List<String>> resultMap = findShortNames(detailMap);
        //construct the actual return string as correctly formed dependencies
        SortedMap<String, Names> result = new TreeMap<String, Names>();
        for (Map.Entry<Names, List<String>> entry: resultMap.entrySet()) {
            StringBuilder name = new StringBuilder();
            Iterator<String> it = entry.getValue().iterator();
            while (it.hasNext()) {
                String element = it.next();
                // Parts of the RSD name are always joined with '.', whatever the xml delimiter is.
                if (name.length() > 0) {
                    //this block indicates if this isn't the first pass
                    name.append('.');
                }
                // A star is moved after the part that follows it, so [*, b] renders as "b*". A
                // trailing star with no following part is rendered alone.
                if (element.equals("*") && it.hasNext()) {
                    //the * is rendered after the part that follows it
                    name.append(it.next() + element);
                } else {
                    name.append(element);
                }
            }
            result.put(name.toString(), entry.getKey());
        }
        return result;
    }

    /**
     * <p>This method takes a map from A set of names {@link Names} to the parts that will make those names then replaces the full names with a minimum name as per the RSD</p>
     *
     * @param detailMap A map from names to the parts of those names, see {@link Candidate#getList} for an explanation of how to use these parts to remove part of a name
     */
    private Map<Names, List<String>> findShortNames(Map<Names, List<String>> detailMap) {
        //use the reserved names to create a table of which names are already taken
        Set<List<String>> unavailable = new HashSet<List<String>>();
        // Each reserved name becomes a one-part list, so it can only collide with a candidate that
        // is currently one part long.
        for (String s: reserved) {
            unavailable.add(Arrays.asList(s));
        }

        Queue<Candidate> q = new ArrayDeque<Candidate>();
        for (Names names: detailMap.keySet()) {
            //fill the queue
            q.add(new Candidate(names, detailMap.get(names)));
        }
        List<Candidate> solution = new ArrayList<Candidate> ();
        while (!q.isEmpty()) {
            Candidate c = q.remove();
            // Every pass widens the name by one part, including the first pass. For [a, *, b] the
            // constructor sets start to 2 and the first pass uses [*, b]. For [a, b, c] the first
            // pass uses [c].
            if (c.start > 0) {
                //widen the name by one more leading part
                c.start--;
            }
            // When no leading part is left, the first part is prefixed with another "_" until the
            // list is free. This changes the shared parts list in place; its size, and so end,
            // stays the same.
            while (unavailable.contains(c.getList())) {
                if (c.start > 0) {
                    //this is dicey and requires external logic to manage against infinite looping and out of bounds errors
                    c.start--;
                } else {
                    //if we can't go back anymore just add a character at the front
                    //this character is intended to avoid any of the defined delimiters
                    c.parts.add(0, "_".concat(c.parts.remove(0)));
                }
            }
            boolean foundDuplicate = false;
            Iterator<Candidate> i = solution.iterator();
            while (i.hasNext()) {
                Candidate placed = i.next();
                // On a clash, both candidates are requeued and the clashing list is marked
                // unavailable. Neither can settle on it again, and each widens on its next pass.
                if (placed.getList().equals(c.getList())) {
                    //TODO optimization opportunity for quick detection of the uniqueness condition, not sure how to do it
                    i.remove();
                    q.add(placed);
                    q.add(c);
                    unavailable.add(placed.getList());
                    foundDuplicate = true;
                    break;
                }
            }
            if (!foundDuplicate) {
                solution.add(c);
            }
        }

        Map<Names,List<String>> result = new HashMap<Names, List<String>>();
        for (Candidate c : solution) {
            // getList returns a view over the parts list, not a copy.
            result.put(c.xmlNames, c.getList());
        }
        return result;
    }

    /**
     * The current short name is parts[start, end). end is fixed at the part count; only start
     * moves, and only downward.
     */
    private class Candidate {
        Names xmlNames;
        List<String> parts;
        /**
         * The start of the name to use for this candidate
         */
        int start;
        /**
         * The end of the name to use for this candidate
         */
        int end;

        public Candidate(Names xmlNames, List<String> parts) {
            this.xmlNames = xmlNames;
            this.parts = parts;
            end = parts.size();
            start = 0;
            // start ends one past the first "*", or at parts.size() when there is none, so the
            // initial list is the parts after the first array marker, or empty.
            for (String part: parts) {
                start++;
                //the element that *SHOULD* be at 'start' is the first element after the end of an array
                if (part.equals("*")) {
                    break;
                }
            }
        }

        /**
         * 
         * @return The subarray of name that will be used to create the minimal name that follows the specs in the rsd
         */
        public List<String> getList() {
            return parts.subList(start, end);
        }
    }
    private class Names {
        String originalName;
        String modifiedName;
    }

    public Set<String> keySet() {
        return nameMap.keySet();
    }

    /**
     *
     * @param name The RSD simple name for the field that was requested
     * @return     The XML name used to access the associated field in the actual request
     */
    public String getModifiedXmlName(String name) {
        // Throws NullPointerException for a name that is not in keySet().
        return nameMap.get(name).modifiedName;
    }

    /**
     *
     * @param name The RSD simple name for the field that was requested
     * @return     The XML name used to access the associated field in the template request
     */
    public String getOriginalXmlName(String name) {
        return nameMap.get(name).originalName;
    }
}
