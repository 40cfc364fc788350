// Stand-in for the carrier's handset API com.sprintpcs.util.System, which no registry serves.
// A handset would open the registered URI after the MIDlet exits; here it is only kept.
package com.sprintpcs.util;

public final class System {

    private static String exitUri;

    private System() {
    }

    public static void setExitURI(String uri) {
        exitUri = uri;
    }
}
