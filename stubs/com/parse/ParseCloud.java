// Stand-in for Parse Cloud Code: runs the functions that a test's or a run's own call defined on it;
// any other function fails as the server would.
package com.parse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParseCloud {

    public interface Function {
        Object call(Map<String, ?> params);
    }

    private static final Map<String, Function> functions = new ConcurrentHashMap<String, Function>();

    public static void define(String name, Function function) {
        functions.put(name, function);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        Function function = functions.get(name);
        if (function == null)
            throw new ParseException(ParseException.SCRIPT_ERROR, "function not found: " + name);
        return (T) function.call(params);
    }
}
