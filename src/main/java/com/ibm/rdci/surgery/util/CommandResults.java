package com.ibm.rdci.surgery.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents the result of commands.
 */
public class CommandResults implements Serializable {
    /**
     * Fixed so both sides agree on the serialized form; change it only on both sides together.
     */
    private static final long serialVersionUID = 8907794250508748883L;

    /**
     * Maps the keys to the return values (if any) of the commands.
     */
    public Map<String, Object> Map = new ConcurrentHashMap<String, Object>();
}
