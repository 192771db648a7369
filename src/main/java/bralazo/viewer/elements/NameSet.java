/*
 * Collects the class names and namespaces of one or more objects drawn as a single lifeline and
 * turns them into display labels. Each value starts in a single field, and a set is created only
 * when a second value arrives, seeded with the first. addName and merge both clear the cached
 * class label, which getClassName rebuilds on demand.
 */
package bralazo.viewer.elements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NameSet {
	
	/**
	 * First name and namespace seen. The sets stay null until a second value arrives, so a
	 * single-name object never allocates them.
	 */
	private String className = null;
	private String namespace = null;
	private Set<String> classNames;
	private Set<String> namespaces;
	
	/**
	 * Cached result of getClassName; null means it must be rebuilt.
	 */
	private String classLabel;
	
	public NameSet() {
	}
	
	public void addName(String namespace, String name) {
		if (className == null) {
			className = name;
		}
		else {
			// Seed the set with the earlier name so it is not lost. Adding the same name again
			// leaves a one-element set.
			if (classNames == null) {
				classNames = new HashSet<String>();
				classNames.add(className);
			}
			classNames.add(name);
		}
		if (this.namespace == null) {
			this.namespace = namespace;
		}
		else {
			if (namespaces == null) {
				namespaces = new HashSet<String>();
				namespaces.add(this.namespace);
			}
			namespaces.add(namespace);
		}
		
		// Drop the cached label so the next getClassName includes the new name.
		classLabel = null;
	}
	
	public void merge(NameSet another) {
		// An empty set takes over the other side's single values. Otherwise this side's single
		// name is promoted into a set first and the other's names are folded in.
		if (className == null) {
			className = another.className;
			// Copied, so that adding to one set later leaves the other alone.
			classNames = (another.classNames == null) ? null : new HashSet<String>(another.classNames);
		}
		else {
			if (classNames == null) {
				classNames = new HashSet<String>();
				classNames.add(className);
			}
			if (another.classNames != null) {
				classNames.addAll(another.classNames);
			}
			else if (another.className != null) {
				classNames.add(another.className);
			}
		}
		
		if (namespace == null) {
			namespace = another.namespace;
			namespaces = (another.namespaces == null) ? null : new HashSet<String>(another.namespaces);
		}
		else {
			if (namespaces == null) {
				namespaces = new HashSet<String>();
				namespaces.add(namespace);
			}
			if (another.namespaces != null) {
				namespaces.addAll(another.namespaces);
			}
			else if (another.namespace != null) {
				namespaces.add(another.namespace);
			}
		}
		
		classLabel = null;
	}
	
	public String getClassName() {
		if (classLabel == null) {
			if (classNames != null) {
				// The set is created holding the first name, so it is never empty and names[0]
				// below exists.
				String names[] = new String[classNames.size()];
				int i = 0;
				for (String name : classNames) {
					names[i++] = name;
				}
				// sort alphabetically
				Arrays.sort(names);
				
				StringBuilder buf = new StringBuilder();
				// Example: names {Foo, Bar} sort to Bar, Foo and give Bar/Foo.
				buf.append(names[0]);
				for (i = 1; i < names.length; i++) {
					buf.append("/");
					buf.append(names[i]);
				}
				classLabel = buf.toString();
			}
			else {
				classLabel = className;
			}
		}
		return classLabel;
	}
	
	public String getNamespace() {
		if (namespaces == null) {
			return namespace;
		}
		// One distinct namespace, even if it was added twice, still shows by name. Two or more
		// show as *.
		if (namespaces.size() == 1) {
			return namespace;
		}
		else {
			return "*";
		}
	}
	
}
