/*
 * Lists screen kinds; the enum has no behavior or converter.
 */
package app.model;

public enum ScreenType {
  Convo,

  Pulse,
  Profile,
  VIPForum, ParadiseTips, Ponder;
}
