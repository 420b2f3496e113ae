/*
 * Calls static methods on a flavor class looked up by name at run time, so this code builds
 * without that class present. Each launcher packs its arguments, loads the class and hands
 * everything to LaunchMethod. A missing class or a failed call only prints a stack trace.
 */
package com.renravia.flavors;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Flavors {
    private static String QCareFlavorClassPath= "com.renravia.quantiacare.QCareFlavor";

    public static void LaunchQCareFlavorHome(String data, Context c) {
        Object[] args = new Object[2];
        args[0] = data;
        args[1] = c;
        try {
            Class cl = Class.forName(QCareFlavorClassPath);
            if (cl != null) {
                Method[] methods = cl.getMethods();
                LaunchMethod(cl, methods, "OpenQCareHome", args);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void AnnounceLoginSuccess(Context c){
        Flavors.LaunchQCareFlavorHandleLoginSuccess(c);
    }

    public static void LaunchQCareFlavorHandleLoginSuccess(Context c) {
        Object[] args = new Object[1];
        args[0] = c;
        try {
            Class cl = Class.forName(QCareFlavorClassPath);
            if (cl != null) {
                Method[] methods = cl.getMethods();
                LaunchMethod(cl, methods, "HandleLoginSuccess", args);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Matches by name only, so overloads are not told apart. The first public match is invoked and
     * the loop stops; no match does nothing.
     */
    public static void LaunchMethod(Class cl, Method[] methods, String methodName, Object[] args){
        for (int i=0; i<methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(methodName)) {
                try {
                    // The Class object is passed as receiver, which suits only static methods,
                    // where the receiver is ignored. The args must fit the method's parameters.
                    method.invoke(cl, args);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
