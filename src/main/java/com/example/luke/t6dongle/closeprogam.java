/*
 * Holds a single public static status flag, starting false, reachable from anywhere in the
 * package.
 */
package com.example.luke.t6dongle;

class closeprogam {
    public static boolean status=false;
}
