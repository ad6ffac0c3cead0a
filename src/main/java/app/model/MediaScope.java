/*
 * Two plain constants, All and MediaOnly, with no added behaviour.
 */
package app.model;

public enum MediaScope {
		All,
		MediaOnly
}
