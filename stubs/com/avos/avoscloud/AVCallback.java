// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

public abstract class AVCallback<T> {
    public void internalDone(T t, AVException e) {
        internalDone0(t, e);
    }

    public void internalDone(AVException e) {
        internalDone0(null, e);
    }

    protected abstract void internalDone0(T t, AVException e);
}
