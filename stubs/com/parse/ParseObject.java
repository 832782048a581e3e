// Stand-in for a Parse object: keeps its fields; a save (there is no server) marks them stored,
// and a save in the background does so later, on the main looper.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {

    private final Map<String, Object> fields = new HashMap<String, Object>();
    private boolean dirty;

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
        dirty = true;
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void save() throws ParseException {
        if (Parse.getApplicationId() == null)
            throw new ParseException(ParseException.NOT_INITIALIZED, "Parse is not initialized");
        dirty = false;
    }

    public void saveInBackground() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    save();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
