/*
 * Models one method by its owning type, name, argument types and return type. At construction it
 * builds a readable signature such as "void a.B.m(int,long)" and a descriptor such as "(IJ)V".
 * Each construction also records the method in a static per-class table unless an equal readable
 * signature is already there, and the static counters sum over that table. Override links are kept
 * two-way: adding either direction also updates the other method.
 */
package bralazo.log.java;

import bralazo.log.AccessModifier;
import bralazo.log.ClassData;
import bralazo.log.MethodData;
import bralazo.log.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JavaMethod implements MethodData {
	public static final String CLASS_INIT_NAME = "<clinit>";

	public static final String CONSTRUCTOR_NAME = "<init>";

	/**
	 * Per-class table of the methods created, by name, read by the counting methods. The
	 * constructor adds each signature once, though the parser creates a method for every call line.
	 */
	private static final Map<JavaClassOrInterface, Map<String, List<JavaMethod>>> cois = new HashMap<JavaClassOrInterface, Map<String, List<JavaMethod>>>();

	private final String name;

	private final JavaClassOrInterface coi;

	private final JavaType[] args;

	private final JavaType returnType;

	private final String signatureString;

	private final String simpleSignatureString;

	private final boolean isConstructor;

	private boolean isAbstract = false;

	private AccessModifier accessModifier = JavaAccessModifier
			.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED);

	private final Set<MethodData> overriddenMethods = new HashSet<MethodData>();

	private final Set<MethodData> overriders = new HashSet<MethodData>();

	public JavaMethod(JavaType klass, String name, JavaType returnType,
			JavaType[] args, boolean isStatic) {
		// klass must be a JavaClassOrInterface or the cast throws ClassCastException. The access
		// modifier starts as UNDECIDED.
		this((JavaClassOrInterface) klass, returnType, name, args, isStatic,
				JavaAccessModifier
						.getInstance(JavaAccessModifier.ACCESS_MODIFIER.UNDECIDED));
	}

	private JavaMethod(JavaClassOrInterface coi, JavaType returnType,
			String name, JavaType[] args, boolean isStatic,
			JavaAccessModifier modifier) {
		StringBuffer buffer;
		// The interned name is also the key in the static per-class table.
		this.name = name.intern();
		this.coi = coi;

		this.returnType = returnType;

		this.args = args;

		buffer = new StringBuffer(100);

		buffer.append(returnType.getTypeName());
		buffer.append(' ');
		buffer.append(coi.getTypeName());
		buffer.append('.');
		buffer.append(name);
		buffer.append('(');
		for (int i = 0; i < args.length; i++) {
			buffer.append(this.args[i].getTypeName());
			buffer.append(',');
		}
		// Removes the comma left after the last argument. With no arguments there is none, which
		// gives "()".
		if (args.length > 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		buffer.append(')');

		signatureString = buffer.toString().intern();

		// A method counts as a constructor when it is named "<init>" or when its name equals the
		// simple class name, for example method Foo in class a.Foo.
		if (coi.getName().equals(name) || name.equals(CONSTRUCTOR_NAME)) {
			isConstructor = true;
		} else {
			isConstructor = false;
		}

		simpleSignatureString = makeSimpleSignature(this.returnType, this.args);

		// The table is private and static and nothing in this class removes entries, so it grows
		// over every method built in the process, keyed by class identity.
		Map<String, List<JavaMethod>> methods = cois.get(coi);
		if (methods == null) {
			methods = new HashMap<String, List<JavaMethod>>();
			cois.put(coi, methods);
		}
		List<JavaMethod> overloads = methods.get(this.name);
		if (overloads == null) {
			overloads = new ArrayList<JavaMethod>();
			methods.put(this.name, overloads);
		}
		// On a signature match the object is still fully built and returned to the caller, just
		// left out of the table the counters read.
		for (JavaMethod method : overloads) {
			if (method.signatureString.equals(signatureString)) {
				return;
			}
		}
		overloads.add(this);
	}

	/**
	 * Example: arguments int and String[] with a void return give "(I[Ljava/lang/String;)V".
	 */
	private String makeSimpleSignature(JavaType returnType, JavaType[] args) {
		StringBuffer buffer = new StringBuffer("(");
		for (JavaType type : args) {
			buffer.append(type.getJavaSignatureName());
		}

		buffer.append(")");
		buffer.append(returnType.getJavaSignatureName());

		return buffer.toString().intern();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return signatureString;
	}

	public String getSignature() {
		return simpleSignatureString;
	}

	public JavaClassOrInterface getDefinedPlace() {
		return coi;
	}

	public ClassData getBelongClass() {
		return coi;
	}

	/**
	 * Returns the internal set itself, so callers see later links as they are added.
	 */
	public Collection<MethodData> getOverriddenMethods() {
		return overriddenMethods;
	}

	public String getClassName() {
		return getDefinedPlace().getTypeName();
	}

	public Type getReturnType() {
		return returnType;
	}

	public Type[] getArgumentTypes() {
		return args;
	}

	public int getArgumentNum() {
		return args.length;
	}

	public boolean isConstructor() {
		return isConstructor;
	}

	/**
	 * Adds up the overload list sizes across every name of the class. A class with nothing
	 * recorded gives 0.
	 */
	public static int getMethodNum(JavaClassOrInterface coi) {
		int sum = 0;
		if (cois.containsKey(coi)) {
			Map<String, List<JavaMethod>> map = cois.get(coi);
			for (List<JavaMethod> list : map.values()) {
				sum += list.size();
			}

			return sum;
		} else {
			return sum;
		}
	}

	/**
	 * Total over every class in the table, each counted through getMethodNum.
	 */
	public static int getAllMethodNum() {
		int sum = 0;
		for (JavaClassOrInterface jcoi : JavaMethod.cois.keySet()) {
			sum += getMethodNum(jcoi);
		}

		return sum;
	}

	public boolean equals(Object o) {
		if (o instanceof JavaMethod) {
			JavaMethod method = (JavaMethod) o;
			if (method == this) {
				return true;
			} else {
				return false;
			}
		}

		return super.equals(o);
	}

	/**
	 * The contains check ends the mutual calls: adding to the set before calling addOverrider
	 * means the reverse call back into this method finds the link already present and returns.
	 */
	public void addOverriddenMethod(MethodData method) {
		if (!overriddenMethods.contains(method)) {
			overriddenMethods.add(method);
			method.addOverrider(this);
		}
	}

	/**
	 * Same two-way pattern as addOverriddenMethod, seen from the overridden side.
	 */
	public void addOverrider(MethodData method) {
		if (!overriders.contains(method)) {
			overriders.add(method);
			method.addOverriddenMethod(this);
		}
	}

	public boolean isAbstractMethod() {
		return isAbstract;
	}

	public boolean isConcreteMethod() {
		return !isAbstract;
	}

	public void setAbstractMethod(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public AccessModifier getAccessModifier() {
		return accessModifier;
	}

	public void setAccessModifier(JavaAccessModifier modifier) {
		accessModifier = modifier;
	}

}
