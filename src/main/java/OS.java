import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * WordPod-specific operating system abstraction layer <p>
 * 
 * This class provides services needed to implement WordPod. There 
 * are different subclasses for different operating systems.
 */
abstract class OS {

    /**
     * Created on the first call to getOS and reused afterwards.
     */
    private static OS os = null;
    
    public static boolean isMac() {
        return getOS() instanceof MacOS;
    }
    
    public static OS getOS() {
        if (os == null) {
            // Matched by lowercased prefix. Any system other than Mac OS X or Windows shows an
            // error and exits, so getOS returns only a MacOS or a WinOS.
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.startsWith("mac os x")) {
                os = new MacOS();
            } else if (osName.startsWith("windows")) {
                os = new WinOS();
            } else {
                WordPod.showError("OS not recognized");
                System.exit(-1);
            }
        }
        return os;
    }
    
    // user prefs directory
    public File userAppDir() {
        // The suffix carries the separators on both sides. For example, on Mac the result is home
        // + "/Library/Application Support/WordPod", with no trailing separator.
        return new File(System.getProperty("user.home") +
            userAppDirSuffix() + "WordPod");
    }
    
    // open a URL with the system's default handler
    public void openURL(String url) {
        try {
            // The single-string form of exec splits the line on whitespace. The Windows open
            // command therefore becomes three tokens, and an argument containing spaces is split
            // too.
            Runtime.getRuntime().exec(openCommand() + " " + url);
        } catch (IOException e) {
            WordPod.showError(e);
        }
    }
    
    protected abstract String userAppDirSuffix();
    
    protected abstract String openCommand();
    
    /**
     * Returns the root directory of the iPod to which to sync, or pops
     * up an error if none is found.  Any volume that looks like an iPod
     * (i.e., has an iPod_Control/Device/SysInfo file) is considered valid.
     */
    public File getIpodRoot() {
        File[] volumes = getVolumes();
        List<File> ipods = new ArrayList<File>();
        for (File volume : volumes) {
            if (isIpodRoot(volume)) {
                ipods.add(volume);
            }
        }
        // With none found, an error is shown and null returned. With one, it is used directly.
        // With several, the user picks one by its path, and cancelling the choice returns null.
        if (ipods.size() == 0) {
            JOptionPane.showMessageDialog(WordPod.getMainFrame(),
                "Cannot find your iPod. Please make sure it is connected, " +
                    "and set up to allow disk use.",
                "Error",
                JOptionPane.ERROR_MESSAGE);
            return null;
        } else if (ipods.size() == 1){
            return ipods.get(0);
        } else {
            return (File) JOptionPane.showInputDialog(
                WordPod.getMainFrame(),
                "Which iPod?",
                "",
                JOptionPane.QUESTION_MESSAGE,
                null,
                ipods.toArray(),
                null);
        }
    }
    
    public boolean isIpodRoot(File ipod) {
        File sysInfoFile = new File(ipod, 
            "iPod_Control" + File.separator + "Device" + File.separator + "SysInfo");
        return sysInfoFile.exists();
    }
    
    protected abstract File[] getVolumes();
    
    static class MacOS extends OS {
        
        protected String userAppDirSuffix() {
            return "/Library/Application Support/";
        }
    
        protected String openCommand() {
            return "open";
        }
        
        protected File[] getVolumes() {
            return new File("/Volumes/").listFiles();
        }
        
    }
    
    static class WinOS extends OS {
        
        protected String userAppDirSuffix() {
            return "\\Application Data\\";
        }
    
        protected String openCommand() {
            return "rundll32 url.dll,FileProtocolHandler";
        }
        
        protected File[] getVolumes() {
            List<File> roots = new ArrayList<File>();
            // File.listRoots can list drive letters with nothing behind them, so each root is
            // probed with dir.
            for (File f : File.listRoots()) {
                if (driveExists(f)) {
                    roots.add(f);
                }
            }
            return roots.toArray(new File[0]);
        }
        
        private boolean driveExists(File file) {
            try {
                Runtime runtime = Runtime.getRuntime();

                /*
                 * Run dir on the drive.  If the drive doesn't exist, dir should
                 * return a nonzero exit code.
                 */
                Process process = runtime.exec(new String[] {
                    "cmd.exe", "/c", "dir", file.getAbsolutePath()
                });
                
                // Both output streams are read to the end before polling the exit code, since a
                // child process left with unread output can block. exitValue throws while the
                // process is still running, so the loop retries every 100 ms.
                boolean haveExitCode = false;
                int exitCode = -1;
                InputStream out = process.getInputStream();
                InputStream err = process.getErrorStream();
                while (!haveExitCode) {
                    // Drain stdout
                    while (out.read() >= 0) {}
                    // Drain stderr
                    while (err.read() >= 0) {}
                    try {
                        exitCode = process.exitValue();
                        haveExitCode = true;
                    } catch (IllegalThreadStateException e) {
                        // still running; wait and retry
                        Thread.sleep(100);
                    }
                }
                // The process has ended; its pipes are released now rather than left open.
                out.close();
                err.close();
                process.getOutputStream().close();
                // Only exit code 0 counts as an existing drive. Any failure above also gives
                // false.
                return (exitCode == 0);
            } catch (IOException e) {
                WordPod.showError(e);
                return false;
            } catch (InterruptedException e) {
                // from Thread.sleep
                WordPod.showError(e);
                return false;
            }
        }

    }
    
}
