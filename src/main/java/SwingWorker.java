import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event thread.
 */
abstract class SwingWorker {

    private Thread thread;
    private Object value;

    /**
     * The work, run on the worker thread. Its result is what get returns.
     */
    public abstract Object construct();

    /**
     * Called on the event thread once construct has returned.
     */
    public void finished() {
    }

    public void start() {
        thread = new Thread() {
            public void run() {
                try {
                    value = construct();
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Waits for construct to return, and returns its value.
     */
    public Object get() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return value;
    }
}
