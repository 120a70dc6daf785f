/*
 * MIDP canvas that draws a startup or message screen until a controller is set. After that it
 * delegates painting and routes input to the controller with an event code: 0 press, 1 release, 2
 * repeat, and 10, 11, 12 for pointer press, release and drag. A repeated key starts a thread
 * running run, which keeps sending repeat events until any other key or pointer event clears
 * repeatKey. The inputLock bit flags allow one repeat thread at a time and swallow the pointer
 * release that ends a drag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public ActinScreen controller;
    public int alphaLevels;
    /**
     * Seconds since the epoch, truncated to int; it is updated on key press and release only.
     */
    public int lastInputTime = (int) (System.currentTimeMillis() / 1000L);
    private int inputLock = 0;
    private final int ACTION_LOCK = 1,
            POINTER_DRAGED = 2;
    public String message = null;
    /**
     * Volatile because the repeat thread polls it while UI callbacks clear it.
     */
    private volatile int repeatKey = 0;
    private boolean ignoreRelease = false;

    public final void run() {
        try {
            // For left, right, up and down, repeat events are sent with serviceRepaints between
            // them until repeatKey is cleared, and the next pass then breaks out. Any other game
            // action stops at once.
            do {
                if (repeatKey == 0)
                    break;
                int gameAction = getGameAction(repeatKey);
                switch (gameAction) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        while (repeatKey != 0) {
                            controller.handleKey(repeatKey, 2);
                            serviceRepaints();
                        }
                        break;
                    case Canvas.UP:
                    case Canvas.DOWN:
                        while (repeatKey != 0) {
                            controller.handleKey(repeatKey, 2);
                            serviceRepaints();
                        }
                        break;
                    default:
                        inputLock &= ~ACTION_LOCK;
                        return;
                }
            } while (true);
        } catch (Throwable th) {
            // nothing
        }
        // ACTION_LOCK is released here, even after an exception, so a later keyRepeated can start
        // a new repeat thread.
        inputLock &= ~ACTION_LOCK;
    }

    protected final void paint(Graphics g) {
        if (controller == null) {
            int sw = getWidth();
            int sh = getHeight();
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            g.setColor(0x00ffffff);
            int baseLine = g.getFont().getHeight() / 2;
            if (message == null) {
                g.drawString("Начало навигации", sw / 2, baseLine + sh / 3,
                        Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("mod tinkerer", sw / 2, baseLine + (sh << 1) / 3,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                String[] lines = UrlUtils.split(message, 0,
                        message.length(), '\n');
                int lineHeight = baseLine << 1;
                if (lines.length > 0) {
                    int y;
                    // Example: sh 320 and font height 16 give baseLine 8 and lineHeight 16, so
                    // three lines start at y = (320 - 48) / 2 = 136. Text taller than the screen
                    // starts at baseLine instead, and drawing stops once y reaches sh.
                    if ((y = (sh - (lines.length * lineHeight)) / 2) < 0)
                        y = baseLine;
                    for (int i = 0, l = lines.length; i < l && y < sh; i++, y += lineHeight)
                        g.drawString(lines[i], sw / 2, y,
                                Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else
            controller.paint(g);
    }

    public final void keyPressed(int keyCode) {
        lastInputTime = (int) (System.currentTimeMillis() / 1000L);
        if (controller == null)
            return;
        // A key press during auto-repeat only stops the repeat and is not passed to the
        // controller.
        if (repeatKey != 0) {
            repeatKey = 0;
            return;
        }
        try {
            controller.handleKey(keyCode, 0);
        } catch (Throwable e) {
        }
    }

    public final void keyReleased(int keyCode) {
        lastInputTime = (int) (System.currentTimeMillis() / 1000L);
        if (repeatKey != 0) {
            repeatKey = 0;
            return;
        }
        if (ignoreRelease) {
            ignoreRelease = false;
            return;
        }
        if (controller != null) {
            try {
                controller.handleKey(keyCode, 1);
            } catch (Throwable e) {
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        // Clears a drag flag left over from an earlier gesture, so this press starts a fresh one.
        if ((inputLock & POINTER_DRAGED) == POINTER_DRAGED)
            inputLock &= ~POINTER_DRAGED;
        if (repeatKey != 0) {
            repeatKey = 0;
            return;
        }
        if (controller == null)
            return;
        controller.handlePointer(x, y, 10);
    }

    public final void pointerReleased(int x, int y) {
        // The release that ends a drag is swallowed, so for that gesture the controller gets press
        // and drag codes but no code 11.
        if ((inputLock & POINTER_DRAGED) == POINTER_DRAGED) {
            inputLock &= ~POINTER_DRAGED;
            return;
        }
        if (repeatKey != 0) {
            repeatKey = 0;
            return;
        }
        if (controller == null)
            return;
        controller.handlePointer(x, y, 11);
    }

    public final void pointerDragged(int x, int y) {
        inputLock |= POINTER_DRAGED;
        if (repeatKey != 0) {
            repeatKey = 0;
            return;
        }
        if (controller == null)
            return;
        controller.handlePointer(x, y, 12);
    }

    public final void keyRepeated(int keyCode) {
        if (controller == null)
            return;
        // While ACTION_LOCK is set, further keyRepeated calls are ignored, so only one repeat
        // thread runs.
        if ((inputLock & ACTION_LOCK) != ACTION_LOCK) {
            inputLock |= ACTION_LOCK;
            repeatKey = keyCode;
            new Thread(this).start();
        }
    }

    public final int getGameAction(int keyCode) {
        // Integer.MIN_VALUE is what getKeyCode returns for FIRE when the platform gives key code
        // 53, so here it maps back to FIRE.
        if (keyCode == Integer.MIN_VALUE)
            return Canvas.FIRE;
        try {
            return super.getGameAction(keyCode);
        } catch (Throwable e) {
            return 0;
        }
    }

    public final int getKeyCode(int gameAction) {
        try {
            int key = super.getKeyCode(gameAction);
            if (gameAction == Canvas.FIRE && key == 53)
                return Integer.MIN_VALUE;
            return key;
        } catch (Throwable e) {
            return 0;
        }
    }

    public final void showNotify() {
        // Makes the next keyReleased return without dispatching, dropping the first key release
        // after the canvas is shown.
        ignoreRelease = true;
    }
}
