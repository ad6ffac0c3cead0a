/*
 * Lists notification sound names, NONE among them; no behavior is attached.
 */
package app.model;

public enum NotificationSound {
  NONE,

  msg_in,
  msg_out,
  thumbsup,
  aurora,
  sms,
  click,
  chime,
  bubble,
  msg_react,

}
