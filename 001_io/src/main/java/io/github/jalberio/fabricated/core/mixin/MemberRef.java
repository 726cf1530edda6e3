/*
 * Parses a mixin selector, after `Refmap.stripped`, into owner, name and descriptor. Patterns that
 * cannot name one member come back fuzzy with every part null. The owner is split off first,
 * either the `L…;` form or everything before the last dot ahead of any parenthesis. The rest is
 * then split at '(' for a method descriptor or at ':' for a field descriptor. `matchesMethod` and
 * the `…Or` accessors let callers fill the gaps with defaults.
 */
package io.github.jalberio.fabricated.core.mixin;

/**
 * A parsed member reference as mixin selectors are written:
 * {@code owner.name(desc)}, {@code owner.name:desc}, {@code name(desc)}, {@code owner.name} or the bare
 * {@code name}; the {@code L} form with a {@code /}-separated owner is accepted too. Selectors that do
 * not name a concrete member ({@code /regex/}, {@code *} and <code>{</code> patterns, {@code @} selectors)
 * come back as {@link #fuzzy()}.
 */
public record MemberRef(String owner, String name, String desc, boolean fuzzy) {
	public static MemberRef parse(String selector) {
		String s = Refmap.stripped(selector);
		if (s.isEmpty()) return new MemberRef(null, null, null, true);
		if (s.startsWith("/") || s.contains("*") || s.contains("{") || s.startsWith("@"))
			return new MemberRef(null, null, null, true);
		String owner = null;
		int paren = s.indexOf('(');
		int semicolon = s.indexOf(';');
		int firstColon = s.indexOf(':');
		// The L form is taken only when its ';' comes before any '(' or ':', so
		// `Lcom/x/Foo;bar()V` gives owner com/x/Foo and rest `bar()V`, while `Load(Lx;)V` is not
		// split there.
		if (s.startsWith("L") && semicolon > 0 && (paren < 0 || semicolon < paren)
				&& (firstColon < 0 || semicolon < firstColon)) {
			owner = s.substring(1, semicolon);
			s = s.substring(semicolon + 1);
		} else {
			// The dot is searched for only before '(', so dots in a descriptor are ignored:
			// `com.x.Foo.bar()V` gives owner com/x/Foo and rest `bar()V`.
			int dot = s.lastIndexOf('.', paren < 0 ? s.length() : paren);
			if (dot > 0 && (firstColon < 0 || dot < firstColon)) {
				owner = s.substring(0, dot).replace('.', '/');
				s = s.substring(dot + 1);
			}
		}
		// A selector such as `Lcom/x/Foo;` names only an owner and yields null name and
		// descriptor.
		if (s.isEmpty()) return new MemberRef(owner, null, null, false);
		paren = s.indexOf('(');
		int colon = s.indexOf(':');
		if (paren >= 0) return new MemberRef(owner, s.substring(0, paren), s.substring(paren), false);
		if (colon >= 0) return new MemberRef(owner, s.substring(0, colon), s.substring(colon + 1), false);
		return new MemberRef(owner, s, null, false);
	}

	/** The selector's name when present, otherwise the fallback. */
	public String nameOr(String fallback) {
		return name != null ? name : fallback;
	}

	/** The descriptor if it is a method descriptor, otherwise the fallback. */
	public String methodDescOr(String fallback) {
		return desc != null && desc.startsWith("(") ? desc : fallback;
	}

	public String fieldDescOr(String fallback) {
		return desc != null && !desc.startsWith("(") ? desc : fallback;
	}

	/** A descriptor that ends in ')' pins only the arguments and matches any return type. */
	public boolean matchesMethod(String methodName, String methodDesc) {
		if (name == null || !name.equals(methodName)) return false;
		if (desc == null) return true;
		// A descriptor `(I)` matches both `(I)V` and `(I)Z`, while `(I)V` matches only itself.
		return desc.endsWith(")") ? methodDesc.startsWith(desc) : methodDesc.equals(desc);
	}
}
