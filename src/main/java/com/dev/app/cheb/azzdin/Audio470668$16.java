/*
 * Listener bound to one AudioItem that forwards Shoutcast results to Audio470668: a ready track is
 * shown for that item, and path-change text is kept for two result codes.
 */
package com.dev.app.cheb.azzdin;

final class Audio470668$16 implements ShoutcastInfoLoader.ResultListener {
    final Audio470668 outer;
    final AudioItem item;

    Audio470668$16(Audio470668 audio1, AudioItem audioitem) {
        outer = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackReady(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onPathChanged(String s, int i) {
        // Only result codes -3 and -1 keep the text.
        if (i != -3 && i != -1) {
            return;
        }
        // For any other code the method returns early, so lastBadHtml keeps its previous value.
        outer.lastBadHtml = s;
    }
}
