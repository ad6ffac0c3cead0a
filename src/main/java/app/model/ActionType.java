/*
 * Names kinds of user action; it has no converter or other behavior.
 */
package app.model;

public enum ActionType {
  Ask,
  Answer,
  Ponder,

  Socialize,
  DiscoverUser,
  Paradise,
  Pulse,
  Tips,
  N_A;
}
