package poker;

/**
 * The monitor that menu selections go through: a key release notifies it, and its own thread then
 * runs the selection outside the key event, so that a server request and the "Connecting"
 * animation do not hold up the keys.
 */
final class CanvasLock implements Runnable {
    private final PokerCanvas canvas;

    CanvasLock(PokerCanvas canvas) {
        this.canvas = canvas;
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            PokerCanvas.select(canvas);
        }
    }
}
