/*
 * Where a mod was loaded from: files on disk (PATH), a jar inside another mod (NESTED), or
 * nowhere known (UNKNOWN). Only the accessors of the origin's own kind answer.
 */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
	Kind getKind();

	List<Path> getPaths();

	String getParentModId();

	String getParentSubLocation();

	enum Kind {
		PATH, NESTED, UNKNOWN
	}
}
