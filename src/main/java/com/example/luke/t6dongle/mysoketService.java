/*
 * Holds two public static fields, a status flag and a user name, shared across the process.
 */
package com.example.luke.t6dongle;

class mysoketService {
    public static boolean status=false;
    public static String username="";
}
