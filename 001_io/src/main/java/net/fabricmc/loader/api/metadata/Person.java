/*
 * An author or contributor of a mod, with the ways to reach them.
 */
package net.fabricmc.loader.api.metadata;

public interface Person {
	String getName();

	ContactInformation getContact();
}
