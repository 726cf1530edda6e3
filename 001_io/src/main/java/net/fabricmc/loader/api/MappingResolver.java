/*
 * Tells which naming scheme the running game's classes are seen in, and maps class, field and
 * method names from the namespaces it knows to that one and back. Class names are dotted; a name
 * with no mapping comes back as given.
 */
package net.fabricmc.loader.api;

import java.util.Collection;

public interface MappingResolver {
	Collection<String> getNamespaces();

	String getCurrentRuntimeNamespace();

	String mapClassName(String namespace, String className);

	String unmapClassName(String targetNamespace, String className);

	String mapFieldName(String namespace, String owner, String name, String descriptor);

	String mapMethodName(String namespace, String owner, String name, String descriptor);
}
