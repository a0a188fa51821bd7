// Stand-in for com.android.internal.util.Predicate, an interface of older Android versions that
// Fresco 1.7.1 refers to and that Robolectric's android-all 15 no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
