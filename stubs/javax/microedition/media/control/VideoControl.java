// Stand-in for the MMAPI device API javax.microedition.media.control.VideoControl, which no registry serves with MicroEmulator.
package javax.microedition.media.control;

public interface VideoControl extends javax.microedition.media.Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
