/*
 * Reads the pointer count and per-pointer coordinates of a MotionEvent through reflection, so the
 * same code runs whether or not the platform has the multi-pointer methods. The constructor looks
 * up getX(int), getY(int) and getPointerCount() and sets multitouch. The getters then either
 * invoke those methods or fall back to the single-pointer getX()/getY(). An instance must be
 * constructed before its getters are used, because the Method fields start out null.
 */
package com.zaldavio.vault.helpers;

import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MultiTouchHelper {

    private static final String tag = "Vaulty-MultiTouchHelper";
    private final static Class[] mMotionEvent_GetXSignature = new Class[]{int.class};
    private final static Class[] mMotionEvent_GetYSignature = new Class[]{int.class};
    private final static Class[] mMotionEvent_GetPointerCountSignature = new Class[]{};
    /**
     * These argument arrays are reused by every call on this instance, so one instance should not
     * serve concurrent getX/getY calls from different threads.
     */
    private final Object[] mMotionEvent_GetXArgs = new Object[1];
    private final Object[] mMotionEvent_GetPointerCountArgs = new Object[]{};
    private final Object[] mMotionEvent_GetYArgs = new Object[1];
    private Method mMotionEvent_GetY;
    private Method mMotionEvent_GetPointerCount;
    /**
     * multitouch and mMotionEvent_GetX are static and shared by all instances. The other Methods
     * are per instance. Every constructor call resets the shared ones.
     */
    private static boolean multitouch;
    private static Method mMotionEvent_GetX;

    public MultiTouchHelper() {
        // Try to reference the methods that are available in the platform to see if it is running multi-touch enabled OS.
        try {
            mMotionEvent_GetX = MotionEvent.class.getMethod("getX",
                    mMotionEvent_GetXSignature);
            mMotionEvent_GetY = MotionEvent.class.getMethod("getY",
                    mMotionEvent_GetYSignature);
            mMotionEvent_GetPointerCount = MotionEvent.class.getMethod("getPointerCount", mMotionEvent_GetPointerCountSignature);
            // Set only when all three lookups succeed; any failed lookup leaves the helper in
            // single-pointer mode.
            multitouch = true;
        } catch (SecurityException e) {
            multitouch = false;
        } catch (NoSuchMethodException e) {
            multitouch = false;
        }

    }

    public int getPointerCount(MotionEvent motionEvent) {
        int out = 0;
        // Without multi-pointer support exactly one pointer is reported.
        if (!multitouch) {
            out = 1;
        } else {
            try {
                // If invocation fails, the exception is swallowed and the count stays 0.
                out = (Integer) mMotionEvent_GetPointerCount.invoke(motionEvent,
                        mMotionEvent_GetPointerCountArgs);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return out;
    }

    public float getX(int pointerIndex, MotionEvent motionEvent) {
        float out = 0;
        // In single-pointer mode only index 0 has coordinates, so any other index returns 0, as
        // does a failed invocation.
        if (!multitouch && pointerIndex == 0) {
            out = motionEvent.getX();
        } else if (multitouch) {
            try {
                // The boxed index is stored in the shared argument array before each invoke.
                mMotionEvent_GetXArgs[0] = Integer.valueOf(pointerIndex);
                // Uses the static getX Method, which the most recently constructed instance
                // assigned.
                out = (Float) mMotionEvent_GetX.invoke(motionEvent,
                        mMotionEvent_GetXArgs);

            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return out;
    }

    public float getY(int pointerIndex, MotionEvent motionEvent) {
        float out = 0;
        if (!multitouch && pointerIndex == 0) {
            out = motionEvent.getY();
        } else if (multitouch) {
            try {
                mMotionEvent_GetYArgs[0] = Integer.valueOf(pointerIndex);
                out = (Float) mMotionEvent_GetY.invoke(motionEvent,
                        mMotionEvent_GetYArgs);

            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return out;

    }

}
