/*
 * Lists the voice pitch settings; it has no behavior of its own.
 */
package app.model;

public enum VoicePitch {
  normal,
  low_pitch,
  high_pitch
  ;
}
