/*
 * Prints stack frames above the caller to Android's verbose log for tracing. Only logMethodAlways
 * does anything: it delegates to log, which skips its own two frames and prints the caller's frame
 * plus extraLines more.
 */
package com.zaldavio.vault.helpers;

import android.util.Log;

public class LogMethods {

    // Stack logging is disabled here; only logMethodAlways prints.
    public static void logMethod(String tag) {
    }

    public static void logMethod(String tag, int extraLines) {
    }

    public static void logMethodAlways(String tag, int extraLines) {
        log(tag, extraLines, true);
    }

    public static void logMethodShort(String tag, int extraLines) {
    }

    private static void log(String tag, int extraLines, boolean shortLog) {
        StackTraceElement[] stacks = (new Throwable()).fillInStackTrace().getStackTrace();
        // stacks[0] is log and stacks[1] is its public caller, so printing starts at stacks[2].
        // With extraLines = 1, max is 3, so frames 2 to 4 print, stopping earlier if the stack is
        // shorter.
        int max = extraLines + 2; // never serve logs up to this method or a prior one
        if (max >= stacks.length) {
            max = stacks.length;
        }
        for (int i = 0; i < max; i++) {
            if (stacks.length <= i + 2) {
                break;
            }
            StackTraceElement s = stacks[i + 2];
            // logMethodAlways always passes true, giving class.method(file:line); the other branch
            // adds a -LogMethods suffix to the tag and leads with the line number.
            if (shortLog) {
                Log.v(tag, s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
            } else Log.v(tag + "-LogMethods", "Line #: " + s.getLineNumber() + ", " + s.getClassName() + "." + s.getMethodName());
        }
    }
}
