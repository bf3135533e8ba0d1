package com.dev.app.cheb.azzdin;

/** Forwards a loaded result to the activity and keeps the text of some failed loads. */
final class Audio470629$16 implements HtmlFetchTask.ResultListener {
  final Audio470629 owner;
  final AudioItem   item;

  Audio470629$16( Audio470629 owner, AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult( LoadResult result ) {
    Audio470629.showTrackInfo( owner, item, result );
  }

  @Override
  public final void onStatus( String html, int status ) {
    // Only statuses -3 and -1 store the page text. Any other status leaves lastBadHtml as it was.
    if ( ( status == -3 ) || ( status == -1 ) )
      owner.lastBadHtml = html;
  }
}
