/*
 * Stand-in for QuPath's extension interface (QuPath, the host program, is not available here).
 */
package qupath.lib.gui.extensions;

import qupath.lib.gui.QuPathGUI;

public interface QuPathExtension {

    void installExtension(QuPathGUI qupath);

    String getName();

    String getDescription();
}
