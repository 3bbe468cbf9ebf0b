/*
 * Manages up to ten registered screens on a full-screen canvas and drives them from two threads.
 * switchTo makes a slot's screen current, disposes the old one and starts a SwitchThread that
 * loads the new one; while the loading flag is set, painting shows a loading view and keys and
 * ticks back off. A Timer calls tick about every 33 ms to update the current screen and the host,
 * while RenderLoop repaints on its own thread whenever running is set. Paint and key handling
 * choose between the loading view, the state-3 continue prompt, an open Dialog and the current
 * screen. hideNotify and showNotify clear and set running, and stopLoop ends both threads and
 * releases the music.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Engine {

    /**
     * Key code currently held. While it is non-zero, keyPressed ignores further presses until
     * keyReleased resets it to 0, so only one key is handled at a time.
     */
    private int lastKey = 0;
    private byte tickCount = 0;
    /**
     * Slot index of a switch requested while busy; -1 means none. Paint shows the loading view
     * while it is set, and SwitchThread replays it after its load.
     */
    private byte pendingIndex = -1;
    private long frameStart = 0;
    private long elapsedTicks = 0;
    private long lastUpdate = 0;

    /**
     * Registered screens, filled by register into the first free entry; register sets each
     * screen's slotIndex to its position here.
     */
    private Screen[] slots = new Screen[10];
    private Screen current = null;
    private Screen pending = null;

    private boolean running = true;
    private boolean busy = false;
    /**
     * True from the start of a switch until SwitchThread finishes the load. Paint, keys and tick
     * all back off while it is set, and a switchTo arriving then is dropped.
     */
    private boolean loading = false;
    private boolean painting = false;
    private boolean paused = false;

    private Timer timer;

    /**
     * 3 means hidden without setPaused, showing the continue prompt; a key press moves it to 4.
     */
    private byte state = 0;
    private boolean suspended = false;

    public Overlay music;
    private Dialog dialog = null;
    private boolean active = true;

    private boolean waiting = false;

    private Thread loopThread = new RenderLoop(this);
    private TimerTask timerTask = new FrameTask(this);
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameCanvas(Midlet midlet) {
        super();
        // All drawing in this class and the splash screen uses fixed 240x320 coordinates.
        this.setFullScreenMode(true);
        for (byte b = 0; b < 10; b++) {
            this.slots[b] = null;
        }
        this.state = 0;
        this.painting = false;
        this.music = new Overlay();
    }

    /**
     * When all ten slots are taken, the screen is not registered and no error is reported.
     */
    public final void register(Screen screen) {
        try {
            for (byte i = 0; i < 10; i++) {
                if (this.slots[i] == null) {
                    this.slots[i] = screen;
                    this.slots[i].slotIndex = i;
                    this.slots[i].owner = this;
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * busy and loading are raised while the slots are cleared; because switchTo checks loading
     * first, a switch requested meanwhile returns early.
     */
    public final void reset() {
        try {
            this.busy = true;
            this.loading = true;
            this.current = null;

            this.pendingIndex = -1;
            this.pending = null;

            for (int i = 0; i < 10; i++) {
                this.slots[i] = null;
            }
            this.busy = false;
            this.loading = false;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Uses the slot index that register recorded on the screen.
     */
    public final void activate(Screen screen) {
        this.switchTo(screen.slotIndex);
    }

    private void switchTo(byte index) {
        try {
            // A switch requested during a load is dropped, not queued.
            if (this.loading) {
                return;
            }
            if (busy) {
                // SwitchThread switches to this index once its current load completes.
                this.pendingIndex = index;
                return;
            } else {
                this.loading = true;
                // falls back to slot 0 when no slot carries the index
                int found = 0;
                int i = 0;
                // Because register sets slotIndex to the array position, a registered index n is
                // found at i = n; an index with no screen leaves found at 0, so slot 0's screen
                // becomes current.
                while (i < 10) {
                    if (this.slots[i] != null && this.slots[i].slotIndex == index) {
                        found = i;
                        this.pending = this.slots[i];
                        this.waiting = true;
                        // Sleeps 30 ms with pending set and loading true, so a repaint in that
                        // window draws through pending.draw.
                        Thread.sleep(30);
                        break;
                    }
                    i++;
                }

                // The old screen is disposed before the new one loads, and a garbage collection is
                // requested to reclaim what it held.
                if (this.current != null) {
                    this.current.dispose();
                    this.current = null;
                    System.gc();
                }

                if (this.slots[found] != null) {
                    this.current = null;
                    this.current = this.slots[found];
                }
                // The load runs on its own thread, so switchTo returns while loading stays true
                // until SwitchThread clears it.
                new SwitchThread(this).start();

                // Clears the held key so the next press reaches the new screen instead of being
                // blocked by lastKey.
                this.lastKey = 0;
            }
        } catch (Exception e) {
        }
        
        System.gc();
    }

    public static void ignore(Exception e) {

    }

    /**
     * True makes paint use the loading view (or the current screen's own draw, if that returns
     * true) and makes key handling ignore input; repaint and yield give the paint thread a turn.
     */
    public final void setSuspended(boolean value) {
        if (value) {
            this.waiting = true;
            this.suspended = true;
            this.repaint();
            Thread.yield();
        } else {
            this.waiting = false;
            this.suspended = false;
        }
    }


    /**
     * Runs tick 1 ms from now and then every 33 ms, and starts the repaint thread. These thread
     * and task objects are created once, and stopLoop nulls them.
     */
    public final void startLoop() {
        this.timer = new Timer();
        this.timer.schedule(this.timerTask, 1, 33);
        this.loopThread.start();
    }

    /**
     * Clears running first so the loop thread sees the stop before the timer and music are
     * released.
     */
    public final void stopLoop() {
        this.running = false;
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timerTask = null;
        this.active = false;
        this.loopThread = null;
        if (this.music != null) {
            this.music.release();
        }
        this.music = null;
    }

    /**
     * A paint arriving while another is drawing returns at once; the finally block releases the
     * guard even when drawing throws.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }

        painting = true;

        try {
            graphics.setFont(GameCanvas.defaultFont);

            // A deferred switch, a load in progress, no current screen or a suspension each
            // replace the screen with a loading view.
            if (pendingIndex != -1 || loading || current == null || suspended) {
                if (suspended && current != null && current.draw(graphics)) {
                    // the current screen drew its own loading view
                } else if (pending == null || !pending.draw(graphics)) {
                    // Fallback when no screen drew: a black 240x320 fill with one centred white
                    // text line at y 151.
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("读取中...", 240 / 2, 151, (Graphics.HCENTER | Graphics.TOP));
                }
            } else {
                // State 3 shows a black prompt instead of the screen until a key press moves the
                // state on.
                if (state == 3) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("按任意键继续", 240 / 2, 151, (Graphics.HCENTER | Graphics.TOP));
                } else if (this.dialog != null) {
                    // An open dialog takes over the whole frame, and the current screen is neither
                    // rendered nor updated.
                    Dialog dialog = this.dialog;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, 0, 239, 320);
                    dialog.list.draw(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    // "back" button in the lower right corner
                    if (dialog.backIcon != null) {
                        // Anchor 20 is TOP|LEFT, so the icon's top-left corner is placed one pixel
                        // in from the right edge and flush with the bottom.
                        graphics.drawImage(dialog.backIcon, 240 - dialog.backIcon.getWidth() - 1, 320 - dialog.backIcon.getHeight(), 20);
                    } else {
                        // Without an icon, a button of the dialog's size is drawn: a white
                        // outline, a black fill one pixel inside it, and the text at its top-left.
                        graphics.setColor(255, 255, 255);
                        graphics.drawRect(240 - dialog.buttonWidth - 1, 320 - dialog.buttonHeight - 2, dialog.buttonWidth, dialog.buttonHeight);
                        graphics.setColor(0);
                        graphics.fillRect(240 - dialog.buttonWidth, 320 - dialog.buttonHeight - 1, dialog.buttonWidth - 2, dialog.buttonHeight - 2);
                        graphics.setColor(255, 255, 255);
                        Screen.drawText(graphics, "返回", 240 - dialog.buttonWidth + 1, 320 - dialog.buttonHeight, 20);
                    }
                } else {
                    // Normal frame: the current screen draws first, then the host on top of it.
                    current.render(graphics);
                    host.paint(graphics);
                }
            }

        } catch (Exception e) {

        } finally {
            painting = false;
        }
    }

    /**
     * The two soft keys and the codes of UP, LEFT, RIGHT, DOWN and FIRE are returned unchanged;
     * every other code goes through the platform mapping.
     */
    public final int getGameAction(int keyCode) {
        int ret = 0;
        // -6 and -7 are returned as they are so callers can test for the soft keys; keyPressed
        // uses -7 to close a dialog.
        if (keyCode == -6 || keyCode == -7) {
            ret = keyCode;
        } else {
            // codes that already are game actions pass through unchanged
            switch (keyCode) {
                case UP:
                case DOWN:
                case LEFT:
                case RIGHT:
                case FIRE:
                    ret = keyCode;
                    break;
                default:
                    ret = super.getGameAction(keyCode);
                    break;
            }
        }
        return ret;
    }


    public final void keyPressed(int keyCode) {
        try {
            if (this.lastKey != 0) {
                return;
            }
            this.lastKey = keyCode;
            // Input is ignored during a load, a deferred switch or a suspension, but lastKey is
            // still recorded, so the key stays blocked until it is released.
            if (current != null && !loading && this.pendingIndex == -1 && !suspended) {
                // Any key leaves state 3, moving on to state 4 and resuming the music.
                if (this.state == 3) {
                    this.music.resume();
                    this.state = 4;
                    return;
                } else if (this.dialog != null) {
                    // Dialog input is passed as game actions, while the current screen receives
                    // raw key codes.
                    int action = this.getGameAction(keyCode);
                    // the right soft key closes the dialog
                    if (action == -7) {
                        this.dialog.closed = true;
                        return;
                    }
                    this.dialog.list.handleKey(action);
                } else {
                    this.current.press(keyCode);
                }
            }
        } catch (Exception e) {
            return;
        }
    }


    public final void keyReleased(int keyCode) {
        try {
            // lastKey is always freed, even when the release is not forwarded; in state 3 the
            // screen does not see releases.
            this.lastKey = 0;
            if (current != null && !loading && this.pendingIndex == -1 && !suspended) {
                if (this.state != 3) {
                    this.current.release(keyCode);
                }
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces any open dialog; tick drops it once its closed flag is set.
     */
    public final void openDialog(boolean variant) {
        this.dialog = null;
        this.dialog = new Dialog(this, variant);
    }

    public final void hideNotify() {
        if (this.running) {
            // Clearing running stops RenderLoop from repainting. During a load, the method returns
            // here, with no state change and no music pause.
            this.running = false;
            if (this.loading) {
                return;
            }
            if (this.lastKey != 0) {
                // Sends a release for the held key so the screen does not keep acting on it while
                // hidden.
                this.keyReleased(lastKey);
            }
            if (this.current != null) {
                this.current.onHide();
            }
            // With setPaused(true), hiding neither enters the continue prompt nor pauses the
            // music.
            if (!this.paused) {
                this.state = 3;
                if (this.music != null) {
                    this.music.pause();
                }
            }
        }
    }

    public final void showNotify() {
        if (!this.running) {
            this.running = true;
            // Resets lastKey because a release may have been missed while hidden. The state stays
            // 3, so the continue prompt remains until a key is pressed.
            this.lastKey = 0;
            if (this.loading) {
                return;
            }
            if (this.current != null) {
                this.current.onShow();
            }
        }
    }

    public final void setPaused(boolean b) {
        if (this.paused == b) {
            return;
        }
        // Only records the flag, which hideNotify reads.
        this.paused = b;
        return;
    }

    // Per-frame step: drops a closed dialog or advances the current screen.
    final void tick() {
        try {
            if (this.current == null) {
                return;
            }
            // Nothing advances while the continue prompt is shown or while a screen loads.
            if (this.state == 3) {
                return;
            }
            if (this.loading) {
                return;
            }
            if (this.dialog != null) {
                // A closed dialog is dropped on this tick, and the current screen resumes updating
                // on the following one.
                if (this.dialog.closed) {
                    this.dialog = null;
                    return;
                }
            } else {
                // Screen before host, the same order in which paint draws them.
                this.current.update();
                this.host.update();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Repaints about every 33 ms while the canvas is shown, until stopLoop clears active.
     */
    static final class RenderLoop extends Thread {
        private final GameCanvas canvas;

        RenderLoop(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            // active is cleared only by stopLoop, while running toggles with hide and show, so the
            // thread keeps sleeping without painting while hidden.
            while (this.canvas.active) {
                if (this.canvas.running) {
                    this.canvas.repaint();
                    // Waits until the requested paint is done, so each pass draws at most one
                    // frame.
                    this.canvas.serviceRepaints();
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                }
            }
        }
    }

    /**
     * Timer callback that runs tick on the Timer's thread, separate from RenderLoop and the event
     * thread.
     */
    static final class FrameTask extends TimerTask {
        private final GameCanvas canvas;

        FrameTask(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            this.canvas.tick();
        }
    }

    /**
     * Loads the screen that switchTo made current, then clears the keys the last screen left
     * latched and the loading state, and carries out a switch that was deferred meanwhile.
     */
    static final class SwitchThread extends Thread {
        private final GameCanvas canvas;

        SwitchThread(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            GameCanvas c = this.canvas;
            try {
                // A failing load is swallowed, so the loading state is still cleared below.
                c.current.load();
            } catch (Exception e) {
            }
            KeyState.clearKeys();
            c.pending = null;
            c.waiting = false;
            c.loading = false;
            // pendingIndex is cleared before the call so the replayed switch is not stored again;
            // switchTo runs on this thread and starts a further SwitchThread.
            if (c.pendingIndex != -1) {
                byte index = c.pendingIndex;
                c.pendingIndex = -1;
                c.switchTo(index);
            }
        }
    }
}
