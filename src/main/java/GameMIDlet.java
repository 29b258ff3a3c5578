/*
 * The class the phone starts: it shows the Game canvas and starts its frame loop, and on exit
 * stops and releases the sound player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() throws MIDletStateChangeException {
        if (game == null) {
            try {
                game = new Game();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.tryUpdate();
    }
}
