/*
 * Three plain constants, All, Anon and Self, with no behaviour.
 */
package app.model;

public enum AnonymityMode {
	All, Anon, Self 
}
