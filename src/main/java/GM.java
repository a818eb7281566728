/*
 * MIDlet entry point that publishes itself in the static instance, creates the Board, and drives
 * it through the MIDP lifecycle.
 */
import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet {
    public Board world;
    public byte state;
    public static GM instance;

    public GM() {
        instance = this;
        state = 0;
        world = new Board();
    }

    public void startApp() {
        // State 0 means never started, so start runs only on the first startApp; later calls just
        // resume.
        if (this.state == 0) {
            this.world.start();
        }
        this.world.resume();
        this.state = 2;
    }

    public void pauseApp() {
        this.state = 1;
        this.world.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

}
