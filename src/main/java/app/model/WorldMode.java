/*
 * Lists the two world modes; no converter or behavior is attached.
 */
package app.model;

public enum WorldMode {
    NewPulseWorld,
    NewPulseFriends;

}
