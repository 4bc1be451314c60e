package com.ibm.websphere.runtime;

/**
 * Stand-in for WebSphere's ServerName: the name the stand-in host was started with, and its PID.
 */
public class ServerName {
    static String fullName;

    /**
     * Sets the server name; called by the stand-in host's main.
     */
    public static void setFullName(String name) {
        fullName = name;
    }

    public static String getFullName() {
        return fullName;
    }

    public static int getAsid() {
        return (int) ProcessHandle.current().pid();
    }
}
