// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

public class AVSaveOption {
    boolean fetchWhenSave;

    /** After the save the object also gets the fields that the cloud holds and it lacked. */
    public AVSaveOption setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
        return this;
    }
}
