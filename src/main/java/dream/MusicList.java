package dream;

/** Battle music: [0] for ordinary battles, [1] for the others. */
public final class MusicList {
    public static String[] battleTracks = {"/music/battle1.mid", "/music/battle2.mid"};
}
