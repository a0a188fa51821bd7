package com.fenvemex.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 通用校验
 */
public class CommonUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * A mainland mobile number: 11 digits, "1" then 3-9 then nine digits.
     */
    public static boolean isMobileNO(String mobiles) {
        return !TextUtils.isEmpty(mobiles) && MOBILE.matcher(mobiles).matches();
    }
}
