// Stand-in for MMAPI's VideoControl (JSR 135), which no package registry serves: only the members the game uses.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
