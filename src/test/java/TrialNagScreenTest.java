/*
 * JUnit tests that start MidletHost with trial.jad in MicroEmulator's headless host. They drive
 * the trial screen through stored start counts, posted commands and pointer presses. start wraps
 * the emulator in a proxy that logs platformRequest URLs and turns notifyDestroyed into a logged
 * "destroyed", so closing does not stop the emulator. The MIDlet's loop handles commands on its
 * own thread, so the helpers poll with waitFor and read private TrialNagScreen fields by
 * reflection. Each test checks which page index comes up or which calls get logged.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Starts MidletHost with trial.jad in MicroEmulator's Headless host and drives its screen. */
public class TrialNagScreenTest {

    /**
     * Static so the proxy lambda can reach it; start clears it after the proxy is installed, so
     * each test sees only its own calls.
     */
    static Vector calls = new Vector(); //urls asked for, then "destroyed"
    MidletHost host;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "trial.jad", "MidletHost"});
        host = MidletHost.getInstance();
        MicroEmulator emu = MIDletBridge.getMicroEmulator();
        // Every call goes on to the original emulator except notifyDestroyed, which is only
        // logged; platformRequest is logged and still forwarded.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("notifyDestroyed")) {
                        calls.add("destroyed");
                        return null;
                    }
                    if (m.getName().equals("platformRequest")) {
                        calls.add(a[0]);
                    }
                    return m.invoke(emu, a);
                }));
        calls.clear();
        waitFor(() -> host.canvas.isShown()); //presses reach the canvas from then on
    }

    @After
    public void stop() {
        host.destroyApp(false);
    }

    /** A new screen after this many counted starts, as the host makes it, with command 2. */
    void restart(int starts) {
        // Stores the previous start count as one byte in store "pc"; command 2 on the new screen
        // reads it, and the tests then expect one more, so 4 is read back as 5.
        AppUtil.writeRecord("pc", new byte[] {(byte) starts}, 1);
        host.screen = new TrialNagScreen();
        host.postCommand(2);
    }

    Object field(String name) throws Exception {
        Field f = TrialNagScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads from the current host.screen, so after restart it sees the new screen.
        return f.get(host.screen);
    }

    /** Waits until the screen is in front with page index active. */
    void shows(int index) throws Exception {
        // Compares by identity, so the active page must be the very object at pages[index], and
        // the blank screen must not be in front.
        waitFor(() -> !AppUtil.enabled && field("pages") != null
                && field("page") == ((Object[]) field("pages"))[index]);
    }

    /** A press on the canvas, as the emulator hands it on: on a button's slot, or -1 anywhere. */
    void press(int slot) {
        // x 1 lies in slot 0 and width-2 in slot 1; y height-2 is inside the bottom button band,
        // while y 1 for -1 lies above it.
        int x = slot == 1 ? AppUtil.getScreenWidth() - 2 : 1;
        MIDletBridge.getMIDletAccess(host).getDisplayAccess().pointerPressed(x, slot < 0 ? 1 : AppUtil.getScreenHeight() - 2);
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 300 times at 10 ms, about three seconds, and the final assert fails the test
        // on timeout.
        for (int i = 0; i < 300 && !c.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(c.call());
    }

    @Test
    public void countsStartsAndShowsTheirPage() throws Exception {
        restart(4);
        assertEquals(5, AppUtil.readRecord("pc")[0]);
        shows(0);
        press(0); //continue
        waitFor(() -> AppUtil.enabled);
        restart(5);
        assertEquals(6, AppUtil.readRecord("pc")[0]);
        shows(1);
    }

    @Test
    public void trialTimeBringsTheTrialOverPage() throws Exception {
        shows(0);
        press(0);
        waitFor(() -> AppUtil.enabled);
        // Advances the trial clock by 61 seconds in one step instead of waiting.
        host.screen.tick(61000);
        shows(1);
    }

    @Test
    public void infoPageContinuesWithinTheLimitAndClosesPastIt() throws Exception {
        shows(0);
        press(0);
        waitFor(() -> AppUtil.enabled);
        press(-1); //the blank screen
        shows(2);
        // Within the limit, slot 1 on page 2 goes back to the blank screen; after restart(5), the
        // same press destroys the MIDlet.
        press(1);
        waitFor(() -> AppUtil.enabled);
        restart(5);
        // Command 4 is what a press on the blank screen posts, so posting it here opens page 2 on
        // the new screen.
        host.postCommand(4);
        shows(2);
        press(1);
        waitFor(() -> calls.contains("destroyed"));
    }

    @Test
    public void linkOpensTheUrlWithTheLanguage() throws Exception {
        System.setProperty("microedition.locale", "fr-FR");
        restart(5);
        shows(1);
        press(0);
        waitFor(() -> calls.contains("destroyed"));
        // Expects the URL from property 10 with "&lng=" and the two-letter language of the locale
        // set above.
        assertEquals(host.getAppProperty("10") + "&lng=fr", calls.firstElement());
    }

    @Test
    public void closeDestroysTheMidlet() throws Exception {
        restart(5);
        shows(1);
        press(1);
        waitFor(() -> calls.contains("destroyed"));
    }
}
