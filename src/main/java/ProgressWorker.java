import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Simple compound modal progress dialog for SwingWorkers <p>
 * 
 * Subclass ProgressWorker to supply the work, much like a SwingWorker
 * subclass.  run() starts the work, shows the dialog and returns the
 * result of get().  You can use the setMessage() and getProgressBar()
 * methods to display the message and control the progress.
 */
abstract class ProgressWorker extends SwingWorker {
    
    private JDialog dialog;
    private JProgressBar progress;
    private JLabel label;
    private boolean canceled;

    /**
     * The modal dialog is built with a Cancel button but not shown yet. min and max bound the
     * progress bar.
     */
    public ProgressWorker(Frame owner, String message, int min, int max) {
        progress = new JProgressBar(min, max);
        label = new JLabel(message);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.add(label, BorderLayout.NORTH);
        panel.add(progress);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));       
        String[] options = new String[] {"Cancel"};
        JOptionPane optionPane = new JOptionPane(
            panel,
            JOptionPane.PLAIN_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null, // icon
            options);
        dialog = optionPane.createDialog(owner, "");
        canceled = false;
    }

    /**
     * The work is started before showing the dialog, because the modal show blocks until
     * finished() hides it or the user cancels. After that, canceled is always true and get waits
     * for the result.
     */
    public Object run() {
        start();
        dialog.show();
        canceled = true;
        return get();
    }

    /**
     * Hiding the dialog releases the blocked show in run.
     */
    public void finished() {
        dialog.hide();
        canceled = true;
    }

    protected JProgressBar getProgressBar() {
        return progress;
    }

    /**
     * The work should poll this, because Cancel only sets the flag and does not stop the work.
     */
    protected boolean isCanceled() {
        return canceled;
    }
    
    protected void setMessage(String message) {
        label.setText(message);
    }
    
    
}
