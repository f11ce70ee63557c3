package intro;

/**
 * Started once the whole logo is shown: after a short pause it stops the intro loop, which lets
 * the MIDlet's start go on.
 */
public class IntroTask implements Runnable {
    private final IntroScreen screen;

    public IntroTask(IntroScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
        }
        screen.stop();
    }
}
