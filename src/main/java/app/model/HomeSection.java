/*
 * Lists the home screen sections; it holds no behavior or converter.
 */
package app.model;

public enum HomeSection {
  Questions,
  Pulse,
  Paradise,
Socialize,
  More;
}
