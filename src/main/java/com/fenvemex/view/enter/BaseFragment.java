package com.fenvemex.view.enter;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tab fragments (Tab1-Tab3).
 */
public class BaseFragment extends Fragment {
}
