// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

public class AVCloud {
    private static boolean productionMode = true;

    /** Accepted setting: this stand-in has a single environment. */
    public static void setProductionMode(boolean production) {
        productionMode = production;
    }

}
