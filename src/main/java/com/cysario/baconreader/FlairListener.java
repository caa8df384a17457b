/*
 * Callbacks a host activity receives from the flair screen: open, plain cancel, close with id and
 * text, or close with updated link.
 */
package com.cysario.baconreader;

import com.cysario.baconreader.reddit.FlairSelector;
import com.cysario.baconreader.reddit.Link;

public interface FlairListener
{
  public void onOpenFlairConfig(FlairSelector flairSelector, String subreddit);

  public void onCloseFlairConfig(String id, String flairText);

  public void onCloseFlairConfig();

  public void onCloseFlairConfig(Link link);
}
