/*
 * Lists tag constants with no behavior of their own.
 */
package app.model;

public enum LogTag {
  ImageHelper,
  DB,
  Global,
  UserHelper,
  Notification,
  Preferences,
  Other,
  VIP,
  MediaUtil
}
