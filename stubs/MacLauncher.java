// Stand-in for the Mac host: starts the program on a system that OS.getOS does not accept. It
// answers "Mac OS X" for the one os.name read that picks the OS, puts the real value back before
// anything else reads it (the JDK's own set-up needs it), then starts the program.
class MacLauncher {
    public static void main(String[] args) {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        OS.getOS();
        System.setProperty("os.name", osName);
        WordPod.main(args);
    }
}
