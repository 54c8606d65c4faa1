/*
 * List of WNObject items that converts to and from a JSON array, one JSON object per element.
 */
package com.elvevo.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class WNArray<T extends WNObject> extends ArrayList<T> {
    public void deserialize(JSONArray array, Class<T> t) {
        for (int i=0; i<array.length(); i++) {
            try {
                // Needs a no-argument constructor on t; if building or deserializing an element
                // fails, the stack trace is printed and the element is skipped, so the list may
                // end up shorter than the array.
                T object = (T) t.newInstance();                
                object.deserialize(array.getJSONObject(i));
                this.add(object);                 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }    
    }

    public void serialize(JSONArray a) 
            throws java.lang.Exception {
        for (Object o : this) {
            WNObject object = (WNObject) o;        
            JSONObject jsonObject = new JSONObject();
            object.serialize(jsonObject);
            a.put(jsonObject);                
        }
    }    
}
