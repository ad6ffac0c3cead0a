/*
 * Two plain constants, All and Five5, with no added behaviour.
 */
package app.model;

public enum RatingScope {
		All,
		Five5
}
