/*
 * Stand-in for the maker's SDK (com.common.android, not to be had): makes a text safe inside a
 * URL query.
 */
package com.common.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    public static String replaceSpecialSign(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
