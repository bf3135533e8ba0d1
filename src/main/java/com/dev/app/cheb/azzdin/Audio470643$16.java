package com.dev.app.cheb.azzdin;

/**
 * Handles notifications of tasks completing successfully or not.
 */
final class Audio470643$16 implements HtmlFetchTask.ResultListener {

    /**
     * Shows the track info for the item with the fetched result.
     * @param result Data returned from the task.
     */
    @Override
    public final void onResult(ShoutcastInfo result) {
        // Called with the fetched result for the item this listener was created with.
        owner.showTrackInfo(item, result);
    }

    /**
     * Remembers the name when the result code is -3 or -1.
     * @param name Name passed by the task.
     * @param item Result code passed by the task.
     */
    @Override
    public final void onNameResult(String name, int item) {
        // Only codes -3 and -1 record the name. Any other code leaves lastBadHtml as it was.
        if (item == -3 || item == -1) {
            owner.lastBadHtml = name;
        }
    }

    /** Item whose track info is shown. */
    final AudioItem item;

    Audio470643$16(Audio470643 c, AudioItem audioitem) {
        owner = c;
        item = audioitem;
    }

    final Audio470643 owner;
}
