/*
 * Lists feed filter choices; no storage converter is defined here.
 */
package app.model;

public enum FeedFilter {
  All,
  Friends,
  Pulse,
  Tips,
  Ponder,
  Mixer,
  Favorites;
}
