/*
 * Keeps objects in one static HashMap, keyed by string and shared by the whole process.
 * putCashData replaces any existing entry, and getCashData returns null for absent keys.
 */
package net.welvabex.android.data;

import java.util.HashMap;

public class CashDatas {
    
    private static HashMap<String, Object> sCashData;
    
    static {
        sCashData = new HashMap<String, Object>();
    }
    
    public static void putCashData(String key, Object obj) {
        if(!sCashData.containsKey(key))
            sCashData.put(key, obj);
        else updateCashData(key, obj);
    }
    
    public static Object getCashData(String key) {
        Object obj = null;
        
        if(sCashData.containsKey(key)) {
        	Object o = sCashData.get(key);
            obj = sCashData.get(key);
        }return obj;
    }
    
    public static boolean hasCashData(String key) {
        // Returns false both for absent keys and for keys mapped to null.
        return (sCashData.get(key) != null);
    }
    
    private static void updateCashData(String key, Object obj) {
        sCashData.remove(key);
        sCashData.put(key, obj);
    }
}
