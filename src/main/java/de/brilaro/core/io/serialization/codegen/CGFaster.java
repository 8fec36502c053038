/*
 * Generates the Java source of a serializer class for a POJO. Reflection pairs its public get, is
 * and set methods into bean properties, and each class reached through them gets one static
 * marshal method and one static unmarshal method. A nullable value is written as a presence flag
 * followed by its value, and the unmarshal code reads the same fields in the same order. The
 * classes map is shared state across calls and is never cleared, so a second generateSerializer
 * call on the same instance also emits the methods collected by earlier calls.
 */
package de.brilaro.core.io.serialization.codegen;

import de.brilaro.core.io.serialization.ISerializer;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CGFaster {

	public CGFaster() {

	}

	/**
	 * The output file is named Serializer plus the simple class name, inside targetDir. Any
	 * IOException from writing it propagates to the caller.
	 */
	public void generateSerializer(File targetDir, Class<?> pojo) throws IOException {
		String s = generateSerializer(pojo);
		UtilText.writeUTF(new File(targetDir, "Serializer" + pojo.getSimpleName() + ".java"), s);
	}

	/**
	 * The interface methods only forward to the static marshal and unmarshal methods named after
	 * the pojo. process must run before the loop below, because the loop prints whatever the
	 * classes map holds at that point.
	 */
	public String generateSerializer(Class<?> pojo) {
		SourceBuilder sb = new SourceBuilder();
		sb.appendLine("public class ", "Serializer", pojo.getSimpleName(), " implements ", ISerializer.class.getName(),
				"<", getCName(pojo), "> {");
		sb.appendLine("public void serialize(java.de.brilaro.core.io.DataOutput out, ", getCName(pojo),
				" e) throws Exception {");
		sb.appendLine(genMarshalMethodName(pojo), "(out,e);");
		sb.endMethod();
		sb.appendLine("public ", getCName(pojo), " deserialize(java.de.brilaro.core.io.DataInput in) throws Exception {");
		sb.appendLine("  return ", genUnmarshalMethodName(pojo), "(in);");
		sb.endMethod();

		// now the marshaller
		process(pojo);
		// Each entry contributes both method texts, covering the pojo and every class reached from
		// its properties. IdentityHashMap iteration order is unspecified, but the order of methods
		// in the generated class does not matter to Java.
		for (Serializer s : classes.values()) {
			sb.appendLine(s.marshaller.toString());
			sb.appendLine(s.unmarshaller.toString());
		}

		sb.endClass();
		return sb.toString();
	}

	/**
	 * Keyed by class identity. A null value marks a class whose methods are still being built, and
	 * a non-null value marks a finished one.
	 */
	private Map<Class<?>, Serializer> classes = new IdentityHashMap<Class<?>, Serializer>();

	/**
	 * Walks the property graph depth first. Each class is visited once, so both cycles and
	 * repeated types are handled: if A has a B and B has an A, the second visit of A returns at
	 * the guard.
	 */
	private void process(Class<?> pojo) {
		if (pojo == null) {
			throw new IllegalArgumentException();
		}
		if (classes.containsKey(pojo)) {
			return;
		}
		// The placeholder is stored before recursing, so a property whose type is the pojo itself
		// stops at the containsKey check instead of recursing forever.
		classes.put(pojo, null);

		List<BeanProperty> properties = listProperties(pojo);
		SourceBuilder marshaller = new SourceBuilder();
		marshaller.appendLine("public static void ", genMarshalMethodName(pojo),
				"(java.de.brilaro.core.io.DataOutput out, ", getCName(pojo),
				" entity) throws java.de.brilaro.core.io.IOException {");
		SourceBuilder unmarshaller = new SourceBuilder();
		unmarshaller.appendLine("public static ", getCName(pojo), " ", genUnmarshalMethodName(pojo),
				" (java.de.brilaro.core.io.DataInput in) throws java.de.brilaro.core.io.IOException {");
		// The generated code calls a public no-argument constructor, so every class reached this
		// way needs one.
		unmarshaller.appendLine(getCName(pojo), " entity = new ", getCName(pojo), "();");
		for (BeanProperty prop : properties) {

			genProperty(prop, marshaller, unmarshaller);

			// A List's own methods are not generated; its element type is processed instead. For a
			// raw List, getFirstGenericType returns null and process throws
			// IllegalArgumentException.
			if (List.class.isAssignableFrom(prop.type)) {
				@SuppressWarnings("rawtypes")
				Class<?> genType = getFirstGenericType(prop.genericType);
				process(genType);
			} else if (!prop.directlySupported(prop.type)) {
				process(prop.type);
			}
		}

		marshaller.endMethod();

		unmarshaller.appendLine("return entity;");
		unmarshaller.endMethod();

		Serializer ss = new Serializer();
		ss.setMarshaller(marshaller);
		ss.setUnmarshaller(unmarshaller);
		ss.marshallerName = genMarshalMethodName(pojo);
		ss.unmarshallerName = genUnmarshalMethodName(pojo);
		classes.put(pojo, ss);
	}

	/**
	 * For example, com.x.Outer$Inner becomes com.x.Outer.Inner, which is the form Java source uses
	 * for a nested type.
	 */
	private String getCName(Class<?> c) {
		// because $ is pattern, we have to match it in this manner
		return c.getName().replaceAll(Pattern.quote("$"), ".");
	}

	/**
	 * Flattens the binary name into an identifier. For example, com.x.Outer$Inner gives
	 * marshal_com_x_Outer_Inner.
	 */
	private String genMarshalMethodName(Class<?> c) {
		return "marshal_" + c.getName().replaceAll(Pattern.quote("."), "_").replaceAll(Pattern.quote("$"), "_");
	}

	private String genUnmarshalMethodName(Class<?> c) {
		return "unmarshal_" + c.getName().replaceAll(Pattern.quote("."), "_").replaceAll(Pattern.quote("$"), "_");
	}

	/**
	 * Emits the write code into the marshaller and the matching read code into the unmarshaller.
	 * Only read's result is returned, and both write and read return true in every branch.
	 */
	private static boolean genProperty(BeanProperty prop, SourceBuilder marshaller, SourceBuilder unmarshaller) {
		prop.write(marshaller, "entity", "out");
		return prop.read(unmarshaller, "entity", "in");
	}

	/**
	 * Returns null when the type is raw or has no type arguments. A first argument that is not a
	 * Class, such as a wildcard or a nested List<X>, fails the cast with ClassCastException.
	 */
	private static Class<?> getFirstGenericType(Type type) {
		if (type instanceof ParameterizedType) {
			Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
			if (typeArguments.length > 0) {
				@SuppressWarnings("unchecked")
				Class<Object> elementType = (Class<Object>) typeArguments[0];
				return elementType;
			}
		}
		return null;
	}

	/**
	 * Lists all properties, which have both a getter and a setter.
	 * 
	 * @param pojo
	 *          the class to inspect
	 * @return the complete bean properties
	 */
	public List<BeanProperty> listProperties(Class<?> pojo) {
		// first list all public methods
		ArrayList<BeanProperty> result = new ArrayList<BeanProperty>();

		// A LinkedList is used because removeFirst and iterator removal are both cheap here.
		LinkedList<Method> methods = new LinkedList<Method>();
		listRecursiveAllPublicMethods(pojo, methods);
		while (methods.size() > 0) {
			BeanProperty prop = new BeanProperty();
			// The first remaining method seeds a property. Any method that is neither a get nor an
			// is method is treated as the setter.
			Method method = methods.removeFirst();
			prop.name = getBeanName(method);

			if (isBoolGetter(method.getName())) {
				prop.getter = method.getName();
			} else if (isGetter(method.getName())) {
				prop.getter = method.getName();
			} else {
				prop.setter = method.getName();
			}
			// When the seed is a setter, this type is void until a matching getter below replaces
			// it.
			prop.type = method.getReturnType();
			prop.parent = pojo;
			prop.genericType = method.getGenericReturnType();

			// Consumes every other method with the same bean name, which also merges a getter
			// overridden in a subclass with its superclass copy. Example: with the list [setName,
			// getName, getAge], setName seeds Name, getName fills in the getter and the String
			// type, and getAge later ends up getter-only.
			Iterator<Method> it = methods.iterator();
			while (it.hasNext()) {
				Method next = it.next();
				if (getBeanName(next).equals(prop.name)) {
					if (isBoolGetter(next.getName())) {
						prop.getter = next.getName();
						prop.type = next.getReturnType();
						prop.genericType = next.getGenericReturnType();

					} else if (isGetter(next.getName())) {
						prop.getter = next.getName();
						prop.type = next.getReturnType();
						prop.genericType = next.getGenericReturnType();
					} else if (prop.setter == null && isSetter(next.getName())) {
						prop.setter = next.getName();
					}
					it.remove();
				}
			}
			// Only properties with both a getter and a setter are returned, in the order their
			// first method was listed: subclass methods before superclass methods.
			if (prop.getter != null && prop.setter != null) {
				result.add(prop);
				log("found " + prop);
			} else {
				log("not a complete bean property " + prop);
			}
		}

		return result;
	}

	/**
	 * Log output goes straight to standard output.
	 */
	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Lists the public, non-abstract getter and setter methods of the given pojo and its superclasses.
	 * 
	 * @param pojo
	 *          the pojo to list the public methods
	 * @param methods
	 *          the list to add the results
	 */
	public static void listRecursiveAllPublicMethods(Class<?> pojo, List<Method> methods) {
		// first list public method in impl class
		Method[] pojoMethods = pojo.getDeclaredMethods();
		if (pojoMethods == null) {
			return;
		}

		for (Method m : pojoMethods) {
			// Static methods pass this filter as well, as long as they are public and not
			// abstract.
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())) {
				// The filter only checks the prefix, so names like settle or issue qualify, and
				// getBeanName later splits them as if they were bean methods.
				if (m.getName().startsWith("get") || m.getName().startsWith("set") || m.getName().startsWith("is")) {
					methods.add(m);
				}
			}
		}

		// The walk stops before Object, so getClass is never listed. A null superclass, as for
		// interfaces or primitives, also ends the recursion.
		Class<?> superClass = pojo.getSuperclass();
		if (superClass != Object.class && superClass != null) {
			listRecursiveAllPublicMethods(superClass, methods);
		}
	}

	private static boolean isGetter(String name) {
		return name.startsWith("get");
	}

	private static boolean isSetter(String name) {
		return name.startsWith("set");
	}

	private static boolean isBoolGetter(String name) {
		return name.startsWith("is");
	}

	/**
	 * The prefixes are tested in the order get, set, is. Example: isActive gives Active, and a
	 * method named only get gives an empty name.
	 */
	private static String getBeanName(Method m) {
		String name = m.getName();
		if (isGetter(name)) {
			return name.substring(3);
		} else if (isSetter(name)) {
			return name.substring(3);
		} else if (isBoolGetter(name)) {
			return name.substring(2);
		} else {
			throw new IllegalArgumentException("not a bean pattern: " + name);
		}
	}

	/**
	 * An inner, non-static class, so it can call the enclosing instance's getCName and method-name
	 * helpers while emitting code.
	 */
	public class BeanProperty {
		private Class<?> parent;
		private String name;
		private Class<?> type;
		/**
		 * Keeps the type arguments, which the List branches need to find the element type.
		 */
		private Type genericType;
		private String getter;
		private String setter;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}

		public String getGetter() {
			return getter;
		}

		public void setGetter(String getter) {
			this.getter = getter;
		}

		public String getSetter() {
			return setter;
		}

		public void setSetter(String setter) {
			this.setter = setter;
		}

		public Class<?> getParent() {
			return parent;
		}

		public void setParent(Class<?> parent) {
			this.parent = parent;
		}

		@Override
		public String toString() {
			return "BeanProperty [parent=" + parent + ", name=" + name + ", type=" + type + ", genericType=" + genericType
					+ ", getter=" + getter + ", setter=" + setter + "]";
		}

		public Type getGenericType() {
			return genericType;
		}

		public void setGenericType(Type genericType) {
			this.genericType = genericType;
		}

		/**
		 * List counts as supported so that process does not recurse into List itself. The final
		 * isPrimitive check covers the primitives without their own branch, such as double, short,
		 * byte and char.
		 */
		private boolean directlySupported(Class<?> type) {
			if (type == int.class)
				return true;
			if (type == Integer.class)
				return true;
			if (type == String.class)
				return true;
			if (type == long.class)
				return true;
			if (type == Long.class)
				return true;
			if (type == boolean.class)
				return true;
			if (type == Boolean.class)
				return true;
			if (type == Date.class)
				return true;
			if (List.class.isAssignableFrom(type))
				return true;
			if (type == float.class)
				return true;
			if (type == Float.class)
				return true;
			if (type.isPrimitive())
				return true;
			return false;
		}

		/**
		 * Capitalizes the primitive's name to pick the matching stream method. For example, double
		 * gives Double, so the emitted calls are out.writeDouble and in.readDouble.
		 */
		private String primitiveName() {
			String n = type.getName();
			return Character.toUpperCase(n.charAt(0)) + n.substring(1);
		}

		/**
		 * The branch order here must match read exactly, or the generated unmarshal code would
		 * read a different layout than marshal writes.
		 */
		public boolean write(SourceBuilder sb, String entityParam, String outParam) {
			if (type == int.class) {
				writeAsInt(sb, entityParam, outParam);
				return true;
			}
			if (type == Integer.class) {
				writeAsInteger(sb, entityParam, outParam);
				return true;
			}
			if (type == String.class) {
				writeAsString(sb, entityParam, outParam);
				return true;
			}
			if (type == long.class) {
				writeAsLong(sb, entityParam, outParam);
				return true;
			}
			if (type == Long.class) {
				writeAsLongO(sb, entityParam, outParam);
				return true;
			}
			if (type == boolean.class) {
				writeAsBool(sb, entityParam, outParam);
				return true;
			}
			if (type == Boolean.class) {
				writeAsBoolean(sb, entityParam, outParam);
				return true;
			}
			if (type == Date.class) {
				writeAsDate(sb, entityParam, outParam);
				return true;
			}

			// This test also matches List subtypes, and it runs before the object fallback so that
			// lists are never treated as beans.
			if (List.class.isAssignableFrom(type)) {
				Class<?> gentype = CGFaster.getFirstGenericType(genericType);
				writeAsList(sb, entityParam, outParam, gentype);
				return true;
			}
			if (type == float.class) {
				writeAsFloat(sb, entityParam, outParam);
				return true;
			}
			if (type == Float.class) {
				writeAsFloatO(sb, entityParam, outParam);
				return true;
			}
			// Reached only by primitives without their own branch, such as double, short, byte and
			// char.
			if (type.isPrimitive()) {
				sb.appendLine(outParam, ".write", primitiveName(), "(", entityParam, ".", getter, "());");
				return true;
			}
			// Every remaining reference type is written through the marshal method that process
			// generates for it.
			writeAsObject(sb, entityParam, outParam, type);
			return true;
		}

		/**
		 * The generated reads must consume exactly the bytes the write branch produced, in the
		 * same order.
		 */
		public boolean read(SourceBuilder sb, String entityParam, String inParam) {
			if (type == int.class) {
				readAsInt(sb, entityParam, inParam);
				return true;
			}
			if (type == Integer.class) {
				readAsInteger(sb, entityParam, inParam);
				return true;
			}
			if (type == String.class) {
				readAsString(sb, entityParam, inParam);
				return true;
			}
			if (type == long.class) {
				readAsLong(sb, entityParam, inParam);
				return true;
			}
			if (type == Long.class) {
				readAsLongO(sb, entityParam, inParam);
				return true;
			}
			if (type == boolean.class) {
				readAsBool(sb, entityParam, inParam);
				return true;
			}
			if (type == Boolean.class) {
				readAsBoolean(sb, entityParam, inParam);
				return true;
			}
			if (type == Date.class) {
				readAsDate(sb, entityParam, inParam);
				return true;
			}
			if (List.class.isAssignableFrom(type)) {
				Class<?> gentype = CGFaster.getFirstGenericType(genericType);
				readAsList(sb, entityParam, inParam, gentype);
				return true;
			}
			if (type == float.class) {
				readAsFloat(sb, entityParam, inParam);
				return true;
			}
			if (type == Float.class) {
				readAsFloatO(sb, entityParam, inParam);
				return true;
			}
			if (type.isPrimitive()) {
				sb.appendLine(entityParam, ".", setter, "(", inParam, ".read", primitiveName(), "());");
				return true;
			}
			readAsObject(sb, entityParam, inParam, type);
			return true;
		}

		private void writeAsInt(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeInt(", entityParam, ".", getter, "());");
		}

		private void readAsInt(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine(entityParam, ".", setter, "(", inParam, ".readInt());");
		}

		private void writeAsFloat(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeFloat(", entityParam, ".", getter, "());");
		}

		private void readAsFloat(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine(entityParam, ".", setter, "(", inParam, ".readFloat());");
		}

		private void writeAsBool(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "());");
		}

		private void readAsBool(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine(entityParam, ".", setter, "(", inParam, ".readBoolean());");
		}

		private void writeAsLong(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeLong(", entityParam, ".", getter, "());");
		}

		private void readAsLong(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine(entityParam, ".", setter, "(", inParam, ".readLong());");
		}

		/**
		 * Nullable wrappers are encoded as a presence flag, then the auto-unboxed value. For
		 * example, 7 gives true followed by four int bytes, while null gives only false.
		 */
		private void writeAsInteger(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeInt(", entityParam, ".", getter, "());");
		}

		/**
		 * When the flag is false the setter is never called, so the field keeps whatever the
		 * no-argument constructor set.
		 */
		private void readAsInteger(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(", inParam, ".readInt());");
		}

		private void writeAsLongO(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeLong(", entityParam, ".", getter, "());");
		}

		private void readAsLongO(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(", inParam, ".readLong());");
		}

		private void writeAsFloatO(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeFloat(", entityParam, ".", getter, "());");
		}

		private void readAsFloatO(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(", inParam, ".readFloat());");
		}

		private void writeAsString(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeUTF(", entityParam, ".", getter, "());");
		}

		private void readAsString(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(", inParam, ".readUTF());");
		}

		private void writeAsBoolean(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeBoolean(", entityParam, ".", getter, "());");
		}

		private void readAsBoolean(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(", inParam, ".readBoolean());");
		}

		/**
		 * A Date is stored as epoch milliseconds from getTime and rebuilt with the Date
		 * constructor that takes that long.
		 */
		private void writeAsDate(SourceBuilder sb, String entityParam, String outParam) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", outParam, ".writeLong(", entityParam, ".", getter, "().getTime());");
		}

		private void readAsDate(SourceBuilder sb, String entityParam, String inParam) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			sb.appendLine("    ", entityParam, ".", setter, "(new java.util.Date(", inParam, ".readLong()));");
		}

		/**
		 * The layout is the flag, then the size, then each element through its own marshal method.
		 * For example, a two-element list gives true, 2, element one, element two.
		 */
		private void writeAsList(SourceBuilder sb, String entityParam, String outParam, Class<?> gentype) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null){");
			sb.appendLine("    ", outParam, ".writeInt(", entityParam, ".", getter, "().size());");
			sb.appendLine("    for (int i=0;i<", entityParam, ".", getter, "().size();i++)");
			sb.appendLine("           ", genMarshalMethodName(gentype), "(", outParam, ",", entityParam, ".", getter,
					"().get(i));");
			sb.appendLine("}");
		}

		/**
		 * The braces give each list block its own scope, so several list properties in one
		 * generated method do not clash on the local names s and list.
		 */
		private void readAsList(SourceBuilder sb, String entityParam, String inParam, Class<?> gentype) {
			sb.appendLine("if (", inParam, ".readBoolean()) {");
			sb.appendLine("    final int s = ", inParam, ".readInt();");
			sb.appendLine("    java.util.ArrayList<", getCName(gentype), "> list = new java.util.ArrayList<",
					getCName(gentype), ">();");
			sb.appendLine("    for (int i=0;i<s;i++)");
			sb.appendLine("           list.add(", genUnmarshalMethodName(gentype), "(", inParam, "));");
			sb.appendLine("    ", entityParam, ".", setter, "(list);");
			sb.appendLine("}");
		}

		/**
		 * Nested objects get only the outer presence flag. Their content comes from the marshal
		 * method that process generated for their class.
		 */
		private void writeAsObject(SourceBuilder sb, String entityParam, String outParam, Class<?> ct) {
			sb.appendLine(outParam, ".writeBoolean(", entityParam, ".", getter, "() != null);");
			sb.appendLine("if (", entityParam, ".", getter, "() != null)");
			sb.appendLine("    ", genMarshalMethodName(ct), "(", outParam, ",", entityParam, ".", getter, "());");
		}

		private void readAsObject(SourceBuilder sb, String entityParam, String inParam, Class<?> ct) {
			sb.appendLine("if (", inParam, ".readBoolean())");
			String unmarshalName = genUnmarshalMethodName(ct);
			sb.appendLine("    ", entityParam, ".", setter, "(", unmarshalName, "(", inParam, "));");
		}

	}

	/**
	 * Holds one class's generated method sources and their names. generateSerializer reads only
	 * the two builders.
	 */
	private static class Serializer {
		private String marshallerName;
		private SourceBuilder marshaller;
		private String unmarshallerName;
		private SourceBuilder unmarshaller;

		public String getMarshallerName() {
			return marshallerName;
		}

		public void setMarshallerName(String marshallerName) {
			this.marshallerName = marshallerName;
		}

		public String getUnmarshallerName() {
			return unmarshallerName;
		}

		public void setUnmarshallerName(String unmarshallerName) {
			this.unmarshallerName = unmarshallerName;
		}

		public SourceBuilder getMarshaller() {
			return marshaller;
		}

		public void setMarshaller(SourceBuilder marshaller) {
			this.marshaller = marshaller;
		}

		public SourceBuilder getUnmarshaller() {
			return unmarshaller;
		}

		public void setUnmarshaller(SourceBuilder unmarshaller) {
			this.unmarshaller = unmarshaller;
		}
	}
}
