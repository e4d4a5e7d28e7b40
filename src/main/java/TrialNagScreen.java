/*
 * Runs a startup screen that limits how often the application may be started and can open a
 * configured link. The constructor reads the link, timeout and start limit from properties, checks
 * that a record store can be written, and raises the start count kept in record "pc". The host
 * then calls update, tick, paint and pointerPressed. update builds the four pages on first use,
 * shows the page chosen by pageIndex and acts on the command id the page returns. run executes on
 * its own thread and reports back only through linkDone, which update polls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Startup screen of the limited build. Counts the starts in the record "pc",
 * shows the page that matches the count and can open a configured link.
 */

public final class TrialNagScreen implements Runnable {

    private Sheet page;
    /**
     * Built lazily by buildPages and set to null whenever update returns a nonzero code, so the
     * next update rebuilds them.
     */
    private Sheet[] pages;
    private String url;
    /**
     * Index into pages: 0 start page, 1 limit page, 2 link page, 3 storage error page.
     */
    private int pageIndex = 0;
    /**
     * linkStarted is set by update before the link thread starts, so a repeated link command
     * starts only one thread; linkDone is set by that thread when openUrl returns.
     */
    private boolean linkStarted;
    private boolean linkDone;
    private int elapsedMs;
    private int timeoutMs;
    /**
     * While true, tick adds time to elapsedMs until timeoutMs is passed.
     */
    private boolean timing;
    private int visitCount;
    private int maxVisits; //0 = starts are not counted
    private boolean linkEnabled;
    private Image[] images;
    private boolean finished;
    private boolean storeFailed;

    public TrialNagScreen() {
        url = AppUtil.getProperty(10); //url
        linkEnabled = !"nolink".equals(url);
        String t;
        if ((t = AppUtil.getProperty(11)) != null) {  //timeout in seconds
            // For example "3" gives 3000, which tick compares with the summed steps.
            timeoutMs = Integer.parseInt(t)*1000;
        }
        String vstr;
        if ((vstr = AppUtil.getProperty(12)) != null) {  //allowed number of starts
            maxVisits = Integer.parseInt(vstr);
            if (maxVisits == 0) {
                // With a limit of 0, visitCount stays 0 and storeFailed stays false, so
                // handleCommand and buildPages keep to the start page and message 347.
                return;
            }
            RecordStore db;
            storeFailed = false;
            byte[] buf = new byte[1];
            buf[0] = 1;
            //check that a record store can be written
            try {
                // A throwaway store "epc" gets one record and is then deleted; any exception marks
                // storage as unusable, and handleCommand then shows page 3.
                db = RecordStore.openRecordStore("epc", true);
                db.addRecord(buf, 0, buf.length);
                db.closeRecordStore();
                RecordStore.deleteRecordStore("epc");
            } catch (Exception e) {
                storeFailed = true;
            }
            if ((buf = AppUtil.readRecord("pc")) != null) {
                // The count is kept in a single byte.
                visitCount = buf[0];
            } else {
                buf = new byte[1];
            }
            visitCount++;
            buf[0] = (byte)visitCount;
            AppUtil.writeRecord("pc", buf, 1);
            // For example a limit of 5 with 5 stored gives 6, which is over the limit, so page 1
            // is shown.
            if (visitCount > maxVisits) {
                pageIndex = 1;
            }
        }
    }

    public final boolean handleCommand(int i) {
        // Command 2 chooses the page again from the stored state; a storage failure wins over the
        // start limit.
        if (i == 2) {
            AppUtil.setEnabled(false);
            if (storeFailed) {
                pageIndex = 3;
            } else if (visitCount > maxVisits) {
                pageIndex = 1;
            } else {
                pageIndex = 0;
            }
            return true;
        } else if (i == 4) {
            timing = false;
            pageIndex = 2;
            return true;
        }
        return false;
    }

    public final int update(int step) {
        if (finished) {
            return 0;
        }
        int c = 0;
        if (pages == null) {
            buildPages();
        }
        int[] rs;
        // A changed pageIndex only switches and activates the page on this call; the new page is
        // polled from the next call on.
        if (page == null || page != pages[pageIndex]) {
            page = pages[pageIndex];
            page.activate();
        } else if ((rs = page.update(step)) != null) {
            // rs[1] carries the command id chosen on the page: 1 and 5 start the timeout and make
            // update return 4, 24 opens the link, and 6 closes the application.
            if (rs[1] == 1) {
                timing = true;
                c = 4;
            } else if (rs[1] == 24) {
                if (!linkStarted) {
                    linkStarted = true;
                    Thread t = new Thread(this);
                    t.start();
                }
            } else if (rs[1] == 5) {
                timing = true;
                c = 4;
            } else if (rs[1] == 6) {
                finished = true;
            }
        }
        if (linkStarted && linkDone) {
            //the link request has finished: close the application
            linkStarted = false;
            finished = true;
        }
        // Resetting pageIndex to 0 together with dropping the pages means the start page is built
        // fresh on the next update.
        if (c != 0) {
            pageIndex = 0;
            AppUtil.resetScreen();
            //release the pages
            page = null;
            pages = null;
        }
        if (finished) {
            try {
                MidletHost.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return c;
    }

    public final void tick(int step) {
        if (timing && timeoutMs != 0) {
            elapsedMs += step;
            // For example with 3000 ms and a step of 100, the timeout fires on the 31st tick, when
            // 3100 is reached, and moves to page 1.
            if (elapsedMs > timeoutMs) {
                pageIndex = 1;
                timing = false;
                MidletHost.getInstance().postCommand(5);
            }
        }
    }

    public final void paint(Graphics g) {
        if (finished) {
            return;
        }
        if (page != null) {
            page.paint(g, 0, 0);
        }
    }

    public final void pointerPressed(int x, int y) {
        if (finished) {
            return;
        }
        if (page != null) {
            page.pointerPressed(x, y);
        }
    }

    public final String getTitle() {
        return AppUtil.getString(352);
    }

    public final int getPageAnchor() { return 0; }

    public final int getPageType() { return 4; }

    /**
     * Opens the configured link, with the language added for French and Dutch.
     */
    public final void run() {
        // Cleared first so update cannot read a stale true from a prior run while this request is
        // still open.
        linkDone = false;

        if (AppUtil.getLanguage().equals("fr")) {
            url = url.concat("&lng=fr");
        } else if (AppUtil.getLanguage().equals("nl")) {
            url = url.concat("&lng=nl");
        }

        MidletHost.openUrl(url);
        linkDone = true;
    }

    private void buildPages() {
        images = new Image[] {
            AppUtil.loadImage(0x10003)
        };
        String msg = AppUtil.getString(344);
        String storeErrorMsg = AppUtil.getString(339);
        String trialMsg;
        if (maxVisits > 0) {
            // The current start is counted as remaining: with a limit of 5 and a visitCount of 2,
            // left is 4.
            int left = maxVisits - visitCount + 1;
            // The Java literal is a backslash followed by n, two characters, not a newline
            // character.
            msg = msg + "\\n";
            msg = msg + AppUtil.format(AppUtil.getString(345), new String[] {
                        "" + left
                    });
            if (visitCount > maxVisits) {
                trialMsg = AppUtil.getString(346);
            } else {
                trialMsg = AppUtil.getString(347);
            }
        } else {
            trialMsg = AppUtil.getString(347);
        }
        String linkMsg;
        String adMsg;
        if (linkEnabled) {
            // Command 24 is defined here, before pages 1 and 2 add it.
            AppUtil.defineCommand(24, 299, null, 0);
            // With a link, page 1 shows the trial text followed by message 348, and page 2 shows
            // 349; without one, both pages show 350 and no link command is added.
            linkMsg = trialMsg + "\\n";
            linkMsg = linkMsg + AppUtil.getString(348);
            adMsg = AppUtil.getString(349);
        } else {
            adMsg = AppUtil.getString(350);
            linkMsg = trialMsg + "\\n";
            linkMsg = linkMsg + adMsg;
        }
        pages = new Sheet[4];
        String title = AppUtil.getString(351);
        pages[0] = MidletHost.getInstance().createSheet();
        pages[0].configure(1, 2, 1);
        pages[0].setTitle(title, null);
        pages[0].addItem(0, 1, null, images, 0);
        pages[0].addItem(1, 1, msg, null, 0);
        pages[0].addCommand(1, 0);
        pages[0].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());

        pages[1] = MidletHost.getInstance().createSheet();
        pages[1].configure(1, 2, 1);
        pages[1].setTitle(title, null);
        pages[1].addItem(0, 1, null, images, 0);
        pages[1].addItem(1, 1, linkMsg, null, 0);
        if (linkEnabled) {
            pages[1].addCommand(24, 0); //open the link
        }
        pages[1].addCommand(6, 1); //close the application
        pages[1].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());

        pages[3] = MidletHost.getInstance().createSheet();
        pages[3].configure(1, 2, 1);
        pages[3].setTitle(title, null);
        pages[3].addItem(0, 1, null, images, 0);
        pages[3].addItem(1, 1, storeErrorMsg, null, 0);
        pages[3].addCommand(6, 1); //close the application
        pages[3].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());

        pages[2] = MidletHost.getInstance().createSheet();
        pages[2].configure(1, 2, 1);
        pages[2].setTitle(title, null);
        pages[2].addItem(0, 1, null, images, 0);
        pages[2].addItem(1, 1, adMsg, null, 0);
        if (linkEnabled) {
            pages[2].addCommand(24, 0); //open the link
        }
        // Over the limit, page 2 can only close the application; otherwise command 5 lets update
        // start the timeout again.
        if (visitCount > maxVisits) {
            pages[2].addCommand(6, 1); //close the application
        } else {
            pages[2].addCommand(5, 1);
        }
        pages[2].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
    }
}
