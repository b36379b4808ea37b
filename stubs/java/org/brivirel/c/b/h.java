// Stand-in for the quick-app engine's file helper: writes bytes to a file.
package org.brivirel.c.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class h {
    public static boolean a(byte[] data, File dest) {
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
