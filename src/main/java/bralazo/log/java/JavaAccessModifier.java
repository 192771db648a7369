/*
 * Keeps one shared, immutable object for each access level, pairing the enum value with its
 * lowercase name. Lookups by enum or by name scan the five instances and return null when none
 * matches. The constructor is private, so these five are the only instances and callers may
 * compare them by reference.
 */
package bralazo.log.java;

import bralazo.log.AccessModifier;

public class JavaAccessModifier implements AccessModifier {
	public static enum ACCESS_MODIFIER {
		PUBLIC, PROTECTED, PACKAGE, PRIVATE, UNDECIDED
	};

	private static final String[] modifierNames = new String[] { "public",
			"protected", "package", "private", "undecided" };

	/**
	 * Each entry's index picks its name from modifierNames, so both arrays must keep the same
	 * order. UNDECIDED maps to the name "undecided".
	 */
	private static final JavaAccessModifier[] instances = new JavaAccessModifier[] {
			new JavaAccessModifier(ACCESS_MODIFIER.PUBLIC, 0),
			new JavaAccessModifier(ACCESS_MODIFIER.PROTECTED, 1),
			new JavaAccessModifier(ACCESS_MODIFIER.PACKAGE, 2),
			new JavaAccessModifier(ACCESS_MODIFIER.PRIVATE, 3),
			new JavaAccessModifier(ACCESS_MODIFIER.UNDECIDED, 4) };

	/**
	 * A null modifier matches no instance, so it returns null.
	 */
	public static JavaAccessModifier getInstance(ACCESS_MODIFIER modifier) {
		for (JavaAccessModifier instance : instances) {
			if (instance.getModifier() == modifier) {
				return instance;
			}
		}

		return null;
	}

	/**
	 * The match is exact and case-sensitive, so "Public" returns null. A null name matches nothing
	 * and also returns null.
	 */
	public static JavaAccessModifier getInstance(String name) {
		for (JavaAccessModifier instance : instances) {
			if (instance.getModifierName().equals(name)) {
				return instance;
			}
		}

		return null;
	}

	private final ACCESS_MODIFIER modifier;

	private final String modifierName;

	private JavaAccessModifier(ACCESS_MODIFIER modifier, int nameIndex) {
		this.modifier = modifier;
		modifierName = modifierNames[nameIndex];
	}

	public ACCESS_MODIFIER getModifier() {
		return modifier;
	}

	public String getModifierName() {
		return modifierName;
	}

	@Override
	public String toString() {
		return getModifierName();
	}
}
