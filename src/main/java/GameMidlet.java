/*
 * Runs the game as a MIDlet: the first startApp builds one Board canvas, shows it and starts a
 * thread running it, while later starts bring that canvas back and resume the game. pauseApp
 * forwards to hideNotify and destroyApp to Board.shutdown, both only once a canvas exists. The
 * static instance set in the constructor is how startApp and quit reach the Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static Board canvas;
    public static GameMidlet instance;

    public static Thread gameThread;

    public GameMidlet() {
        instance = this;
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new Board(Display.getDisplay(instance));
            Display.getDisplay(instance).setCurrent(canvas);

            gameThread = new Thread(canvas);
            gameThread.start();
        } else {
            //최소화해두었던 게임 창을 다시 불러온다
            // Setting the current canvas again makes the host hide it after showing it.
            if (Display.getDisplay(instance).getCurrent() != canvas) {
                Display.getDisplay(instance).setCurrent(canvas);
            }
            canvas.showNotify();

            Board.resumeGame();
        }
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            Board.shutdown();
        }
    }

    /**
     * Ends the app from game code; any exception while destroying or notifying is ignored, so this
     * never throws.
     */
    public static void quit() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } catch (Exception ex) {
            //do nothing
        }
    }
}
