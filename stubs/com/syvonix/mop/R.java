// Stand-in for the R class of the applet SDK's library package com.syvonix.mop (its resources are not
// served): as the build does for every library R, each type extends the app's R type, so the ids that
// the live screen takes from here (progress, rv) are the app's own.
package com.syvonix.mop;

public final class R {
    private R() {
    }

    public static class id extends com.evvilor.flutter_ahj_app.R.id {
    }
}
