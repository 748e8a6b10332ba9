package com.pridanor.util;

import java.util.Map;
import java.util.TreeMap;

public class MapUtil {

    /** The map's entries in key order. */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        return new TreeMap<String, String>(map);
    }
}
