package com.ibm.rdci.surgery.util;

import com.ibm.rdci.surgery.ISurgeryCommand;

/**
 * A command for debugging: it runs by name but is left out of the usage list.
 */
public interface IDebugCommand extends ISurgeryCommand {
}
