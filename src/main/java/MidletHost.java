import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. Shows the trial screen in front of the rest of the
 * program, which is not in this source (a blank screen stands for it).
 */

public class MidletHost extends MIDlet implements Runnable {

    private static MidletHost instance;
    private Vector commands = new Vector();
    private boolean running;
    TrialNagScreen screen;
    Canvas canvas;

    public static MidletHost getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp runs again after a pause. This guard keeps a second call from building another
        // canvas and starting a second loop thread.
        if (instance == this) {
            return;
        }
        instance = this;
        // Labels must exist before any Sheet paints, since paint reads them from AppUtil.labels.
        // Commands 1 and 5 share label 300.
        AppUtil.defineCommand(1, 300, null, 0); //continue
        AppUtil.defineCommand(5, 300, null, 0);
        AppUtil.defineCommand(6, 301, null, 0); //close
        screen = new TrialNagScreen();
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                if (AppUtil.enabled) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, getWidth(), getHeight());
                } else {
                    screen.paint(g);
                }
            }

            protected void pointerPressed(int x, int y) {
                if (AppUtil.enabled) {
                    postCommand(4); //info page
                } else {
                    screen.pointerPressed(x, y);
                }
            }
        };
        canvas.setTitle(screen.getTitle());
        Display.getDisplay(this).setCurrent(canvas);
        // Queued before the loop starts, so its first pass hands command 2 to the screen.
        postCommand(2);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The loop ends after finishing its current pass.
        running = false;
        notifyDestroyed();
    }

    /**
     * Called from the UI thread and from tests, while the loop removes on its own thread. Each
     * Vector call is synchronized.
     */
    void postCommand(int c) {
        commands.addElement(new Integer(c));
    }

    static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    Sheet createSheet() {
        return new Sheet();
    }

    /**
     * The loop: hands on the commands, updates the screen while it is in front, runs the
     * trial clock and repaints.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Milliseconds since the previous pass: about 50 for the sleep, plus the work time.
            int step = (int) (now - last);
            last = now;
            while (!commands.isEmpty()) {
                int c = ((Integer) commands.elementAt(0)).intValue();
                commands.removeElementAt(0);
                // 5: the trial time is up and tick has chosen page 1
                if (screen.handleCommand(c) || c == 5) {
                    AppUtil.setEnabled(false);
                }
            }
            // A return of 4 from update puts the blank screen in front.
            if (!AppUtil.enabled && screen.update(step) == 4) {
                AppUtil.setEnabled(true);
            }
            // Runs on every pass, even while the blank screen is in front, so the trial clock
            // keeps counting.
            screen.tick(step);
            canvas.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
