// Stand-in for one AdColony ad's outcome (shrunk name): a() no ad in the zone, b() not shown
// because the app was paused, c() skipped, d() canceled; all false when it played through. The
// stand-in plays every shown ad through, so c() and d() stay false.
package com.jirbo.adcolony;

public class al {

    private final boolean noFill;
    private final boolean paused;

    al(boolean noFill, boolean paused) {
        this.noFill = noFill;
        this.paused = paused;
    }

    public boolean a() {
        return noFill;
    }

    public boolean b() {
        return paused;
    }

    public boolean c() {
        return false;
    }

    public boolean d() {
        return false;
    }
}
