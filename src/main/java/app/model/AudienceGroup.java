/*
 * Audience constants that print by name, except Sophisticated, which prints as Grown-Ups.
 */
package app.model;

public enum AudienceGroup {
	World, Friends, Teens, Sophisticated, VIPs, Updates;
	
	@Override
	public String toString() {
		switch (this) {
		case Sophisticated: return "Grown-Ups";
		default: return super.toString();
		}
	}
}
