package com.ibm.rdci.surgery.util;

import java.io.Serializable;

/**
 * Message that represents the last message the agent will send to the client.
 */
public class ClosingMessage implements Serializable {
    /**
     * Fixed so client and agent agree on the serialized form; changing it breaks exchange with the
     * other side.
     */
    private static final long serialVersionUID = 721985870005543624L;

    /**
     * Reserved; currently unused.
     */
    public Object Reserved;
}
