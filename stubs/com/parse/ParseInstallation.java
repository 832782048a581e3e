// Stand-in for Parse's installation: the one object that stands for this device.
package com.parse;

public class ParseInstallation extends ParseObject {

    private static ParseInstallation current;

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null)
            current = new ParseInstallation();
        return current;
    }
}
