/*
 * Stand-in for the phone maker's helper class, which no registry serves: it opens one of the
 * game's own resources from the class path. Only the member the game calls is here.
 */
package javax.microedition.enhance;

import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {
    /** Opens the resource at path, whatever class is passed; IOException when it is missing. */
    public static InputStream b(Class c, String path) throws IOException {
        InputStream in = MIDPHelper.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }
}
