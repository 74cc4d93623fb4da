/*
 * Static handle takes a tag and a message; its body is empty.
 */
package com.pelvevan.dfu.util;

public class DfuUtils {

    public static void handle(String tag, String printMessage) {
    }

}
