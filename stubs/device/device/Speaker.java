// The phone's speaker, for this build: Robolectric's MediaPlayer plays only clips it was told
// about, so the phone tells it each clip the app loads from a file or from memory, lasting as long
// as its bytes do as the microphone records them (16-bit mono samples at 44.1 kHz). It is the
// device, not a part of the app; robolectric.properties installs it.
package device;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(millis(new File(path).length()), 0));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        addMediaInfo(DataSource.toDataSource(source), new MediaInfo(millis(source.getSize()), 0));
        super.setDataSource(source);
    }

    private static int millis(long bytes) {
        return (int) (bytes * 1000 / (44100 * 2));
    }
}
