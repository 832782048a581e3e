// Stand-in for AdColony's V4VC reward (shrunk name): a() tells whether it was earned.
package com.jirbo.adcolony;

public class av {

    private final boolean success;

    av(boolean success) {
        this.success = success;
    }

    public boolean a() {
        return success;
    }
}
