/*
 * Loads the .properties files kept in a "Properties" folder at the location a class was loaded
 * from. It caches them in a static map keyed first by that location and then by the lowercased
 * file name without its suffix. The first request for a location runs a ResourceFetcher whose
 * handler stores each properties file it is given, and later requests read only the cache.
 * getProperties is synchronized, and the handler writes to the shared map during that call.
 */
package com.lanvezo.pas.content.commons.util.jar;

import com.lanvezo.pas.content.commons.util.ClassUtil;
import com.lanvezo.pas.content.commons.util.resource.IResourceHandler;
import com.lanvezo.pas.content.commons.util.resource.ResourceFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PropsLoader {
    private static final String EMBEDDED_FOLDER = "Properties";
    private static final String PROPERTY_SUFFIX = ".properties";
    private static Map<String, Map<String, Properties>> props;

    /**
     * Looks in the files at PropsLoader's own location and gives null when the file or key is
     * absent.
     */
    public static String get(String fileName, String key){
        Properties properties = getProperties(PropsLoader.class, fileName);
        return properties == null ? null : properties.getProperty(key);
    }

    public synchronized static Properties getProperties(Class<?> cls, String fileName) {
        if (props == null)
            props = new HashMap<String, Map<String, Properties>>();
        String resourcePath = ClassUtil.getLoadedFromPath(cls);
        String fileKey = fileName.toLowerCase();
        // A location is fetched only once, so a name not found there returns null with no retry.
        if (props.containsKey(resourcePath))
            return props.get(resourcePath).get(fileKey);
        try {
            IResourceHandler handler = new PropertiesResourceHandler(resourcePath);
            ResourceFetcher fetcher = new ResourceFetcher(resourcePath, EMBEDDED_FOLDER, handler);
            fetcher.fetchResources();
        } catch (IOException e) {
            // On failure the location gets a map holding only an empty Properties under the
            // requested name, replacing anything stored before the error, so this caller gets an
            // empty set rather than null.
            e.printStackTrace();
            Properties properties = new Properties();
            HashMap<String, Properties> map = new HashMap<String, Properties>();
            map.put(fileKey, properties);
            props.put(resourcePath, map);
        }
        // A path with no properties files under the folder gets an empty map of its own.
        if (!props.containsKey(resourcePath))
            props.put(resourcePath, new HashMap<String, Properties>());
        return props.get(resourcePath).get(fileKey);
    }
    private static class PropertiesResourceHandler implements IResourceHandler {
        String resourcePath;

        public PropertiesResourceHandler(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        public void handleResource(InputStream is, String name, Date modificationTime) throws IOException {
            if (name.endsWith(PROPERTY_SUFFIX)) {
                Properties properties = new Properties();
                properties.load(is);
                // For example, "StatusNames.properties" becomes "statusnames", which matches the
                // lowercased lookup key.
                String fileKey = name.toLowerCase().substring(0, name.indexOf(PROPERTY_SUFFIX));
                if (props.get(resourcePath) == null)
                    props.put(resourcePath, new HashMap<String, Properties>());
                props.get(resourcePath).put(fileKey, properties);
            }
        }
    }
}
