// Stand-in for the Java tracing agent (bralazo-agent.jar), which cannot be had: the agent's
// entry point, which reads the settings and adds the tracing calls with javassist.
package bralazo.stub.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Started as "-javaagent:bralazo-agent.jar=&lt;settings xml&gt;,&lt;log folder&gt;/,&lt;name&gt;"
 * (see bralazo.profiler.AgentConfig.toCommandLine): traces every method and constructor of the
 * classes that the settings do not exclude into &lt;log folder&gt;&lt;name&gt;.log.
 */
public final class Agent implements ClassFileTransformer {
	private static final String TRACE = Trace.class.getName();
	private static final String DEPTH = "_bralazoDepth";
	/** Never traced: the JDK, javassist and the agent itself. */
	private static final String[] BUILT_IN = {
		"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "org.ietf.",
		"javassist.", "bralazo.stub.agent."
	};

	private final List<String> excluded;
	private final Map<ClassLoader, ClassPool> pools = new WeakHashMap<ClassLoader, ClassPool>();

	private Agent(List<String> excluded) {
		this.excluded = excluded;
	}

	public static void premain(String args, Instrumentation inst) {
		// The last two commas split the argument, so only the settings path may hold a comma.
		String arg = (args == null) ? "" : args;
		int last = arg.lastIndexOf(',');
		int middle = (last > 0) ? arg.lastIndexOf(',', last - 1) : -1;
		if (middle < 0) {
			System.err.println("bralazo-agent: expected <settings xml>,<log folder>,<name> but got \"" + arg + "\"; nothing is traced.");
			return;
		}
		File logFile = new File(arg.substring(middle + 1, last), arg.substring(last + 1) + ".log");
		try {
			Trace.open(logFile);
		}
		catch (IOException e) {
			System.err.println("bralazo-agent: cannot write " + logFile + " (" + e.getMessage() + "); nothing is traced.");
			return;
		}
		inst.addTransformer(new Agent(readExcluded(new File(arg.substring(0, middle)))));
	}

	/**
	 * The name attributes of the Class elements under PermissionPattern log="not", as
	 * bralazo.profiler.AgentConfig.saveAsXML writes them. A missing or broken file excludes nothing.
	 */
	private static List<String> readExcluded(File xml) {
		List<String> names = new ArrayList<String>();
		try {
			NodeList patterns = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
					.getElementsByTagName("PermissionPattern");
			for (int i = 0; i < patterns.getLength(); i++) {
				Element pattern = (Element) patterns.item(i);
				if (!pattern.getAttribute("log").equals("not")) {
					continue;
				}
				NodeList classes = pattern.getElementsByTagName("Class");
				for (int j = 0; j < classes.getLength(); j++) {
					String name = ((Element) classes.item(j)).getAttribute("name").trim();
					if (name.length() > 0) {
						names.add(name);
					}
				}
			}
		}
		catch (Exception e) {
			System.err.println("bralazo-agent: cannot read the settings " + xml + " (" + e + "); no class filter.");
		}
		return names;
	}

	/** "a.b.*" (any name ending in "*") matches by prefix, anything else the whole class name. */
	private boolean isTraced(String className) {
		for (int i = 0; i < BUILT_IN.length; i++) {
			if (className.startsWith(BUILT_IN[i])) {
				return false;
			}
		}
		for (String pattern : excluded) {
			if (pattern.endsWith("*")
					? className.startsWith(pattern.substring(0, pattern.length() - 1))
					: className.equals(pattern)) {
				return false;
			}
		}
		return !className.endsWith("module-info") && !className.endsWith("package-info");
	}

	public synchronized byte[] transform(ClassLoader loader, String internalName,
			Class<?> redefined, ProtectionDomain domain, byte[] classFile) {
		// Classes of the boot and platform loaders belong to the JDK.
		if (internalName == null || loader == null || redefined != null
				|| loader == ClassLoader.getPlatformClassLoader()) {
			return null;
		}
		String className = internalName.replace('/', '.');
		if (!isTraced(className)) {
			return null;
		}
		boolean was = Trace.pause();
		try {
			return instrument(poolOf(loader), classFile);
		}
		catch (Throwable e) {
			System.err.println(join("bralazo-agent: ", className, " is not traced: ", e));
			return null;
		}
		finally {
			Trace.resume(was);
		}
	}

	private ClassPool poolOf(ClassLoader loader) {
		ClassPool pool = pools.get(loader);
		if (pool == null) {
			pool = new ClassPool(true);
			pool.insertClassPath(new LoaderClassPath(loader));
			pool.appendClassPath(new ClassClassPath(Trace.class));
			pools.put(loader, pool);
		}
		return pool;
	}

	private byte[] instrument(ClassPool pool, byte[] classFile) throws Exception {
		CtClass cc = pool.makeClass(new ByteArrayInputStream(classFile));
		try {
			boolean changed = false;
			for (CtBehavior b : cc.getDeclaredBehaviors()) {
				int modifiers = b.getModifiers();
				if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)
						|| (b.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0
						|| b.getMethodInfo().getCodeAttribute() == null
						|| (b instanceof CtConstructor && ((CtConstructor) b).isClassInitializer())) {
					continue;
				}
				instrument(cc, b);
				changed = true;
			}
			return changed ? cc.toBytecode() : null;
		}
		finally {
			cc.detach();
		}
	}

	/**
	 * Adds the entry call ("_bralazoDepth = Trace.enter(...)") at the start, a catch-all handler
	 * over the original code that reports the exception and throws it on, and the exit call
	 * before every return.
	 * <p>
	 * A constructor's handlers cannot cover its super() or this() call: the verifier cannot
	 * merge the unset "this" before it with the set one after it. When that call goes to a
	 * traced class (or to Object, which does not throw), an exception out of it is seen there,
	 * and Trace.leave closes this constructor with it; so the constructor enters at its start
	 * (Trace.enterInit), names its object right after the call (Trace.initDone), and has one
	 * handler on each side of the call. When the call goes to an untraced class, the
	 * constructor enters only after the call, so that such an exception leaves nothing open.
	 */
	private void instrument(CtClass cc, CtBehavior b) throws Exception {
		MethodInfo info = b.getMethodInfo();
		String descriptor = info.getDescriptor();
		boolean isInit = b instanceof CtConstructor;
		String head = join(typeName(descriptor, descriptor.indexOf(')') + 1), " ", cc.getName());
		String tail = join(".", isInit ? "<init>" : b.getName(), "(", argumentTypes(descriptor), "){");
		int depthVar = info.getCodeAttribute().getMaxLocals();
		b.addLocalVariable(DEPTH, CtClass.intType);
		CodeAttribute code = info.getCodeAttribute();

		int superEnd = -1;
		boolean early = true;
		if (isInit) {
			CodeIterator it = code.iterator();
			int call = it.skipConstructor();
			if (call >= 0) {
				superEnd = call + 3;
				String target = info.getConstPool().getMethodrefClassName(it.u16bitAt(call + 1));
				early = target.equals("java.lang.Object") || isTraced(target);
			}
		}
		if (superEnd < 0) {
			int start = insert(code, 0, entry(info, "enter", head, tail, !Modifier.isStatic(b.getModifiers()), depthVar));
			addHandler(info, start, code.getCodeLength(), depthVar);
		}
		else if (early) {
			// initDone goes in first, so that inserting at 0 moves it and superEnd alike.
			Bytecode done = new Bytecode(info.getConstPool());
			done.addIload(depthVar);
			done.addAload(0);
			done.addInvokestatic(TRACE, "initDone", "(ILjava/lang/Object;)V");
			insert(code, superEnd, done);
			int start = insert(code, 0, entry(info, "enterInit", head, tail, false, depthVar));
			superEnd += start;
			int end = code.getCodeLength();
			addHandler(info, start, superEnd - 3, depthVar);
			addHandler(info, superEnd, end, depthVar);
		}
		else {
			int start = superEnd + insert(code, superEnd, entry(info, "enter", head, tail, true, depthVar));
			addHandler(info, start, code.getCodeLength(), depthVar);
		}
		b.insertAfter(join(TRACE, ".exit(", DEPTH, ");"));
		info.rebuildStackMapIf6(cc.getClassPool(), cc.getClassFile2());
	}

	/** "ldc head; ldc tail; [aload_0;] invokestatic Trace.(method); istore depth". */
	private static Bytecode entry(MethodInfo info, String method, String head, String tail,
			boolean withThis, int depthVar) {
		Bytecode entry = new Bytecode(info.getConstPool());
		entry.addLdc(head);
		entry.addLdc(tail);
		if (withThis) {
			entry.addAload(0);
			entry.addInvokestatic(TRACE, method, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I");
		}
		else if (method.equals("enter")) {
			entry.addOpcode(Opcode.ACONST_NULL);
			entry.addInvokestatic(TRACE, method, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I");
		}
		else {
			entry.addInvokestatic(TRACE, method, "(Ljava/lang/String;Ljava/lang/String;)I");
		}
		entry.addIstore(depthVar);
		return entry;
	}

	/**
	 * Inserts code before the instruction at pos; jumps to pos skip it. Returns by how much the
	 * code after it moved.
	 */
	private static int insert(CodeAttribute code, int pos, Bytecode inserted) throws BadBytecode {
		int before = code.getCodeLength();
		code.iterator().insertExAt(pos, inserted.get());
		code.setMaxStack(Math.max(code.getMaxStack(), 3));
		return code.getCodeLength() - before;
	}

	/** Appends "dup; iload depth; invokestatic Trace.exitThrow; athrow" as a handler of any throwable. */
	private static void addHandler(MethodInfo info, int start, int end, int depthVar) throws BadBytecode {
		CodeAttribute code = info.getCodeAttribute();
		Bytecode handler = new Bytecode(info.getConstPool());
		handler.addOpcode(Opcode.DUP);
		handler.addIload(depthVar);
		handler.addInvokestatic(TRACE, "exitThrow", "(Ljava/lang/Throwable;I)V");
		handler.addOpcode(Opcode.ATHROW);
		int at = code.iterator().append(handler.get());
		code.getExceptionTable().add(start, end, at, 0);
	}

	/** "(I[Ljava/lang/String;)V" gives "int,java.lang.String[]". */
	private static String argumentTypes(String descriptor) {
		StringBuilder names = new StringBuilder();
		int i = 1;
		while (descriptor.charAt(i) != ')') {
			if (i > 1) {
				names.append(',');
			}
			names.append(typeName(descriptor, i));
			while (descriptor.charAt(i) == '[') {
				i++;
			}
			i = (descriptor.charAt(i) == 'L') ? descriptor.indexOf(';', i) + 1 : i + 1;
		}
		return names.toString();
	}

	/** The type that starts at index i of a descriptor, as a source name ("a.B$C", "int[]"). */
	private static String typeName(String descriptor, int i) {
		int dimensions = 0;
		while (descriptor.charAt(i) == '[') {
			dimensions++;
			i++;
		}
		String name;
		switch (descriptor.charAt(i)) {
		case 'Z': name = "boolean"; break;
		case 'B': name = "byte"; break;
		case 'C': name = "char"; break;
		case 'S': name = "short"; break;
		case 'I': name = "int"; break;
		case 'J': name = "long"; break;
		case 'F': name = "float"; break;
		case 'D': name = "double"; break;
		case 'V': name = "void"; break;
		default: name = descriptor.substring(i + 1, descriptor.indexOf(';', i)).replace('/', '.');
		}
		StringBuilder type = new StringBuilder(name);
		for (int d = 0; d < dimensions; d++) {
			type.append("[]");
		}
		return type.toString();
	}

	/**
	 * Joins with a StringBuilder: a "+" of strings is a call site that links on its first run,
	 * which may come while a class loads with the stack nearly used up, and fail for good.
	 */
	private static String join(Object... parts) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			joined.append(parts[i]);
		}
		return joined.toString();
	}
}
