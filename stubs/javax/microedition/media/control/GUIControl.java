// Stand-in for MMAPI's GUIControl (JSR 135), which no package registry serves: only the member the game uses.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    Object initDisplayMode(int mode, Object arg);
}
