/*
 * Declares an empty Activity subclass that adds no behavior to Activity.
 */
package com.fenvemex.notify;

import android.app.Activity;

public class MyAction extends Activity {
}
