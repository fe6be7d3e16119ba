package com.larvalabs.slidescreen.util;

public class ClassUtil {
    /**
     * Returns just the class name, without the package information prepended.
     *
     * @param c the class to examine
     * @return the the class name minus any package qualifiers.
     */
    public static String getClassName(Class c) {
        String FQClassName = c.getName();
        // lastIndexOf gives -1 when there is no dot, so firstChar becomes 0 and the name is
        // returned whole; "a.b.Foo" gives firstChar 4 and "Foo".
        int firstChar = FQClassName.lastIndexOf('.') + 1;
        if (firstChar > 0) {
            FQClassName = FQClassName.substring(firstChar);
        }
        return FQClassName;
    }

    /**
     * Returns the fulll class name, including package info.
     *
     * @param c the class to examine
     * @return the full class name, including any package qualifiers
     */
    public static String getFullClassName(Class c) {
        return c.getName();
    }

    /**
     * Returns the package name of the passed-in class without any trailing dot.
     *
     * @param c the class to examine the package name
     * @return the package name minus any trailing dots.  No dots at all if the class is in the default package.
     */
    public static String getPackageName(Class c) {
        String fullyQualifiedName = c.getName();
        return getPackageName(fullyQualifiedName);
    }

    /**
     * Returns the package name of the passed-in class name (name is fully qualified and could be a subclass delineated by $ rather than .)
     */
    public static String getPackageName(String fullyQualifiedName) {
        int lastDot = fullyQualifiedName.lastIndexOf('.');
        if (lastDot == -1) {
            // A class in the default package has no dot in its name, so the result is the empty
            // string.
            return "";
        }
        // Only dots count as separators, so for "a.b.Outer$Inner" the result is "a.b", with the
        // nested class part dropped along with the outer name.
        return fullyQualifiedName.substring(0, lastDot);
    }

}
