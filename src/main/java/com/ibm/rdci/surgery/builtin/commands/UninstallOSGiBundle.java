/*
 * Stops an OSGi bundle if it is active, and uninstalls it when its state allows, with the bundle
 * named by the -bundle argument and driven entirely through reflection. It finds the bundle with
 * OSGiUtil.findBundle, reads the getState bit mask, and uses that mask to choose the calls. Every
 * failure, including its own checks, leaves run as a SurgeryException.
 */
package com.ibm.rdci.surgery.builtin.commands;

import com.ibm.rdci.surgery.ISurgeryCommand;
import com.ibm.rdci.surgery.ISurgeryConnection;
import com.ibm.rdci.surgery.SurgeryException;
import com.ibm.rdci.surgery.util.OSGiUtil;
import com.ibm.rdci.surgery.util.Util;

public class UninstallOSGiBundle implements ISurgeryCommand {
	@Override
	public void run(ISurgeryConnection connection, String[] args) throws SurgeryException {
		try {
			String targetBundle = null;
			// -bundle takes the next argument and a repeated -bundle wins over earlier ones; a
			// trailing -bundle makes args[++i] throw, which is then wrapped below.
			for (int i = 0; i < args.length; ++i) {
				String arg = args[i];
				if (arg.equals("-bundle")) {
					targetBundle = args[++i];
				}
			}
			if (targetBundle == null) {
				throw new SurgeryException("-bundle not specified");
			}

			Object bundleObj = OSGiUtil.findBundle(connection, targetBundle);
			if (bundleObj == null) {
				throw new SurgeryException("Could not find bundle " + targetBundle);
			}

			Integer bundleState = Util.invokeInt(bundleObj, "getState");
			if (bundleState == null) {
				throw new SurgeryException("Could not get bundle state " + bundleObj);
			}

			connection.printAndSend("Bundle state: 0x" + Integer.toHexString(bundleState));

			boolean doUninstall = false;

			// check if bundle is ACTIVE
			if ((bundleState & 0x20) != 0) { // ACTIVE
				Util.invokeObject(bundleObj, "stop");
				connection.printAndSend("Bundle successfully stopped");
				doUninstall = true;
			}
			// check if bundle is INSTALLED (0x2), RESOLVED (0x4) or STARTING (0x8)
			if (((bundleState & 0x2) == 0) && ((bundleState & 0x4) == 0) && ((bundleState & 0x8) == 0) && !doUninstall) {
				return;
			}

			Util.invokeObject(bundleObj, "uninstall");
			connection.printAndSend("Bundle successfully uninstalled");
		} catch (Throwable t) {
			// SurgeryExceptions thrown above are also wrapped again here.
			throw new SurgeryException(t);
		}
	}

	@Override
	public String getDescription() {
		return "Install an OSGi bundle fragment";
	}
}
