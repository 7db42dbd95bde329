// Camera stand-in (a camera is a device): a Player whose VideoControl "sees" one image file; a snapshot is that
// file's bytes. It draws no live view.
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.media.control.VideoControl;

class CameraPlayer implements Player, VideoControl {
    private final File image;
    private int state = UNREALIZED;

    CameraPlayer(File image) {
        this.image = image;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        byte[] data = new byte[(int) image.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(image));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return data;
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * Sets REALIZED even from CLOSED in this stub, where MMAPI's Player throws
     * IllegalStateException.
     */
    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped in this stub, so it gets none of the events, such as STARTED or
     * CLOSED, that MMAPI's Player delivers.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
