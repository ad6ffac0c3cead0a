/*
 * Three plain constants, All, Me and Commented, with no behaviour.
 */
package app.model;

public enum CommentScope {
		All,
		Me,
		Commented
}
