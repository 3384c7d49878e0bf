/*
 * Turns enum constants into display text read from two properties files, one of names and one of
 * descriptions, both keyed by the constant's name. The constructor loads both through PropsLoader
 * and wraps each in an inner resolver. get and getDescription join the two lookups, while the
 * static report lists constants missing from a file as ready-to-paste lines.
 */
package com.lanvezo.pas.content.commons.util.enumeration;

import com.bravetec.webservices.extensions.java.types.ActionResult;
import com.lanvezo.pas.content.commons.util.jar.PropsLoader;

import java.util.ArrayList;
import java.util.Properties;

public class EnumResolutionProvider<k extends Enum<k>> implements EnumResolver<k> {
    /**
     * ResultBuilder implements this, and its toActionResult calls getResults to give every listed
     * constant at least an empty value.
     */
    public interface IResultCreator<K>{
        K[] getResults();
        ActionResult createResult(K[] results) throws Exception;
    }
    
    private class PropertyEnumResolver implements EnumResolver<k>{
        Properties props;
        public PropertyEnumResolver(Properties props) {
            this.props = props;
        }
        /**
         * The key must match the constant's name exactly, case included, and a constant with no
         * entry gives null.
         */
        public String get(k in) {
            String key = in.name();
            return props.getProperty(key);
        }
    }
    
    EnumResolver<k> nameResolver;
    EnumResolver<k> descriptionResolver;
    
    /**
     * Create a resolver for the specified classes of enums based on the name
     * @param inJar The class inside the jar that contains the properties files. PropsLoader will look for this in a folder called "Properties"
     * @param identifier Will look for two different files, one called IdentifierNames(.properties) and the other is IdentifierDescriptions(.properties)
     */
    public EnumResolutionProvider(Class<?> inJar, String identifier) {
        Properties nameProps = PropsLoader.getProperties(inJar, identifier+"Names");
        Properties descProps = PropsLoader.getProperties(inJar, identifier+"Descriptions");
        nameResolver = new PropertyEnumResolver(nameProps);
        descriptionResolver = new PropertyEnumResolver(descProps);
    }
    
    public EnumResolver<k> getDescriptionProvider(){
        return descriptionResolver;
    }
    
    public EnumResolver<k> getNameProvider(){
        return nameResolver;
    }
    
    public String getRawDescription(k in){
        return descriptionResolver.get(in);
    }
    
    public String getDescription(k in){
        // A missing entry shows as the text "null", so name "Open" with no description gives "Open
        // - null"; the combined string itself is never null.
        return getName(in) + " - " + getRawDescription(in);
    }

    public String get(k in) {
        return getDescription(in);
    }
   
    public String getName(k in){
        return nameResolver.get(in);
    }
    
    public static <k extends Enum<k>> String getUnresolvedProperties(k[] results, EnumResolver<k> resolver){
        // Collects, in array order, each constant the resolver returns null for.
        ArrayList<k> list = new ArrayList<k>(results.length);
        for (int count = 0; count < results.length; count++)
            if (resolver.get(results[count]) == null)
                list.add(results[count]);
        String soFar = null;
        while(list.size() > 0){
            String curr = list.get(0).name().toLowerCase();
            // Each underscore is dropped and the next letter upper-cased, so ORDER_DATE becomes
            // "order_date", then "orderDate", giving the line "ORDER_DATE=orderDate".
            while(curr.contains("_")) {
                int index = curr.indexOf("_");
                curr = curr.substring(0, index) + curr.substring(index+1, index+2).toUpperCase()+curr.substring(index+2);
            }
            curr = list.remove(0).name() + "=" + curr;
            if(soFar == null){
                soFar = curr;
            }else{
                soFar = soFar + "\n" + curr;
            }
        }
        // With nothing unresolved, an empty string is returned rather than null.
        if(soFar == null)
            soFar = "";
        return soFar;
    }
    
    public String GetUnresolvedNames(k[] results){
        return getUnresolvedProperties(results, nameResolver);
    }
    
    public String GetUnresolvedDescriptions(k[] results){
        return getUnresolvedProperties(results, descriptionResolver);
    }
    
    /**
     * Both reports use the same results array, so a constant can appear under both headings.
     */
    public String GetUnresolvedProperties(k[] results) {
        return "Names:\n" + GetUnresolvedNames(results) + "\n\nDescriptions:\n" + GetUnresolvedDescriptions(results);
    }
}
