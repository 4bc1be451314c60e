package com.ibm.rdci.surgery;

/**
 * A plugin class that describes itself in the usage text.
 */
public interface IDescriptionProvider {
    /**
     * A one-line description of the class.
     */
    String getDescription();
}
