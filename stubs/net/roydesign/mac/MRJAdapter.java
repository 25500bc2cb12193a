// Stand-in for the Mac application-menu adapter, whose library no registry serves. There is no
// Mac application menu here: it reports no About or Quit item, so the program's own Help > About
// and File > Exit items are shown, and the listeners it is given are never fired.
package net.roydesign.mac;

import java.awt.event.ActionListener;

public class MRJAdapter {

    public static boolean isAboutAutomaticallyPresent() {
        return false;
    }

    public static boolean isQuitAutomaticallyPresent() {
        return false;
    }

    public static void addAboutListener(ActionListener listener) {
    }

    public static void addQuitApplicationListener(ActionListener listener) {
    }
}
