import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: "/level" + id + ".mid", played in a loop through javax.microedition.media.
 */
public final class Level {

    private int id;
    private Player player;

    public Level(int id) {
        this.id = id;
    }

    /** Plays at volume 0..80; silent at 0. A player the machine refuses leaves it silent. */
    final void play(int volume) {
        if (volume == 0)
            return;
        try {
            // The resource is opened anew on every play.
            player = Manager.createPlayer(getClass().getResourceAsStream("/level" + id + ".mid"), "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume * 100 / 80);
            // A loop count of -1 repeats without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // Any failure leaves player null, so stop does nothing.
            player = null;
        }
    }

    final void stop() {
        if (player != null)
            player.close();
        player = null;
    }
}
