// Stand-in for MMAPI's Manager, shadowing MicroEmulator's (it comes first on the class path): audio goes on to
// MicroEmulator's own players in this package; a capture:// locator gets the camera stand-in (CameraPlayer) when the
// system property camera.image names a readable image file, else MediaException, as on a phone without a camera.
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String image = System.getProperty("camera.image");
        if (locator == null || !locator.startsWith("capture://") || image == null || !new File(image).canRead()) {
            throw new MediaException("no camera");
        }
        return new CameraPlayer(new File(image));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/x-wav".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        throw new MediaException("unsupported type " + type);
    }
}
