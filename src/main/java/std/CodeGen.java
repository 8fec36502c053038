/*
 * Prints Java source text for helpers that are repeated once per arity from 1 to 10: function
 * interfaces, typed list classes with their create factories, and data-source path lookups that
 * return typed lists. Each generator loops over the arity l and builds comma-separated fragments
 * such as type parameters, parameters and argument names. It then passes them to Lang, with
 * arguments given in the order of the {} markers. The generators share no state, and main runs
 * only the function interface one.
 */
package std;

/** Code generation helper for typed lists, function interfaces and VFS accessors. */
class CodeGen {

	/**
	 * Runs the code generator for the typed function interfaces.
	 * @param args ignored
	 */
	public static void main(String[] args) {
		// The generated text goes to standard output only through Lang, so it has to be copied
		// into the target source by hand.
		genTypedFunctionsInterface();
	}

	/**
	 * Prints two getPathChildren overloads per arity. The short one delegates to the long one with
	 * WhenError.fail(), offset 0, no extra filter and no sorting.
	 */
	private static void genVFSGetPathChildren() {
	  for (int l = 1; l <= 10; l++) {

		 String generics = "";
		 String argGenerics = "";
		 String argTypes = "";
		 String selects = "";
		 for (int i = 0; i < l; i++) {
			generics += "T" + i;
			argGenerics += "Class<T" + i + "> type" + i;
			argTypes += "type" + i;
			// Each select keeps its trailing dot so that the template can append finish() and
			// close the builder chain.
			selects += "select(type" + i + ").";
			// A separator is added after every element except the last; for l=3 the indices 0 and
			// 1 get one, giving "T0,T1,T2".
			if (i <= l - 2) {
			  generics += ",";
			  argGenerics += ", ";
			  argTypes += ", ";
			}
		 }


		 Lang.println("  public static <R, {}> Result<R, DSErr> getPathChildren(DataSource ds, " +
								"Optional<Path> parent, {}, " +
								"Function<Result<R, DSErr>, Iterable<TList{}<{}>>> consumer) {",
						 generics, argGenerics, l, generics);
		 Lang.println(
				 "    return getPathChildren(ds, " +
						 "WhenError.fail(), 0, FilterBuilder.none(), SortingBuilder.none(), parent, {}, consumer);",
				 argTypes);
		 Lang.println("  }");

		 Lang.println(
				 " public static <R, {}> Result<R, DSErr> getPathChildren(DataSource ds, " +
						 "WhenError ignoreErrs, long iteratorOffset, Filter additionalFilter, Sorting sorting, Optional<Path> parent," +
						 " {}, Function<Result<R, DSErr>, Iterable<TList{}<{}>>> consumer) {",
				 generics, argGenerics, l, generics);
		 Lang.println(
				 "    Result<R, DSErr> rEntry = ds.execute(IsolationLevel.None, tx -> tx.withEntries(" +
						 "ProjectionBuilder.declare().{}finish(),", selects);
		 Lang.println("    FilterBuilder.declare().where(AbstractionParentPath.class).is(parent).concat(additionalFilter).finish()," );
		 Lang.println("    sorting," );
		 Lang.println("    it -> {");
		 Lang.println("      Result<Long, DSErr> rMov = it.move(iteratorOffset);");
		 Lang.println("      if (rMov.isOk()) {");
		 // If the iterator moves fewer entries than requested, the offset lies past the end, and
		 // the consumer receives an empty list instead of an error.
		 Lang.println("        if (rMov.get() != iteratorOffset) {");
		 Lang.println("          return consumer.apply(new ArrayList<>(0));");
		 Lang.println("        } else {");
		 Lang.println("          return consumer.apply(new DrainingIterator<>(ignoreErrs, it, dto -> {");
		 for (int i = 0; i < l; i++) {
			// The first projected abstraction that holds an error ends the mapping of that entry
			// with the error.
			Lang.println("    if (dto.getAbstraction(type{}).hasErr()) {return Result.err(dto.getAbstraction(type{}).getErr());}", i, i);
		 }
		 Lang.println("return Result.ok(TypedList.create(");
		 for (int i = 0; i < l; i++) {
			Lang.print("dto.getAbstraction(type{}).get()", i);
			if (i <= l - 2) {
			  Lang.print(",\n");
			} else {
			  Lang.print("\n");
			}
		 }
		 Lang.println(" ));");
		 Lang.println("           }));   ");
		 Lang.println("        }");
		 Lang.println("     } else {");
		 // When the move itself fails, ignoreErrs decides whether the error is returned or the
		 // consumer sees an empty list.
		 Lang.println("    if (ignoreErrs.needToFail(rMov.getErr().getType())) {");
		 Lang.println("        return Result.err(rMov);");
		 Lang.println("    } else {");
		 Lang.println("        return consumer.apply(new ArrayList<>(0));");
		 Lang.println("    }");
		 Lang.println("  }");
		 Lang.println(" }");

		 Lang.println("));");
		 Lang.println("return rEntry;");
		 Lang.println("}");
	  }
	}

	/**
	 * Prints one getPathElement per arity. It filters on the exact path, takes the iterator's
	 * current entry and maps it to a TList, or passes the DTO error through matchR.
	 */
	private static void genVFSGetPathElement() {
	  for (int l = 1; l <= 10; l++) {

		 String generics = "";
		 String argGenerics = "";
		 for (int i = 0; i < l; i++) {
			generics += "T" + i;
			argGenerics += "Class<T" + i + "> type" + i;
			if (i <= l - 2) {
			  generics += ",";
			  argGenerics += ", ";
			}
		 }


		 Lang.println(" public static <{}> Result<TList{}<{}>, DSErr> getPathElement(DataSource ds, " +
								"Path path, {}) {",
						 generics, l, generics, argGenerics);
		 Lang.println("   Result<DTO, DSErr> rEntry = ds.execute(IsolationLevel.None, tx -> tx.withEntries(");
		 Lang.println("        ProjectionBuilder.declare().");
		 for (int i = 0; i < l; i++) {
			Lang.println("                   select(type{}).", i);
		 }
		 Lang.println("                    finish()," );
		 Lang.println("            FilterBuilder.declare().where(AbstractionPath.class).is(path).finish()," );
		 Lang.println("            SortingBuilder.none()," );
		 Lang.println("            Iterator::getCurrent");
		 Lang.println("    ));");
		 Lang.println("");
		 Lang.println("return rEntry.matchR(dto -> {");
		 for (int i = 0; i < l; i++) {
			Lang.println("    if (dto.getAbstraction(type{}).hasErr()) {return Result.err(dto.getAbstraction(type{}).getErr());}", i, i);
		 }
		 Lang.println("return Result.ok(TypedList.create(");
		 // The arguments of TypedList.create are printed one per line, with a comma after each one
		 // except the last.
		 for (int i = 0; i < l; i++) {
			Lang.print("dto.getAbstraction(type{}).get()", i);
			if (i <= l - 2) {
			  Lang.print(",\n");
			} else {
			  Lang.print("\n");
			}
		 }
		 Lang.println(" ));");
		 Lang.println("}, Result::err);");
		 Lang.println("}");
	  }
	}

	/**
	 * Prints a chain of list classes in which each arity extends the previous one and stores only
	 * its newest value.
	 */
	private static void genTypedDerivatedLists() {
	  String[] types = new String[]{
			  "TypedList",
			  "TList1",
			  "TList2",
			  "TList3",
			  "TList4",
			  "TList5",
			  "TList6",
			  "TList7",
			  "TList8",
			  "TList9",
			  "TList10"
	  };
	  // The loop starts at 1, so types[l - 1] is always the parent class of types[l].
	  for (int l = 1; l < types.length; l++) {
		 String genericTypes = "";
		 String argGenerics = "";
		 String argValues = "";
		 String superArgTypes = "";
		 String superArgValues = "";
		 for (int i = 0; i < l; i++) {
			genericTypes += "T" + i;
			argGenerics += "T" + i + " value" + i;
			argValues += "value" + i;
			if (i <= l - 2) {
			  superArgTypes += "T" + i;
			  superArgValues += "value" + i;
			  genericTypes += ",";
			  argGenerics += ",";
			  argValues += ",";
			}
			// superArgTypes collects only the first l-1 entries. For l=3 this gives class
			// TList3<T0,T1,T2> extends TList2<T0,T1>, with super(value0,value1) and the field
			// mValue2.
			if (i <= l - 3) {
			  superArgTypes += ",";
			  superArgValues += ",";
			}
		 }
		 Lang.print("public static class {}<{}> extends {}{} {\n", types[l], genericTypes,
						 types[l - 1], l > 1 ? ("<" + superArgTypes + ">") : "");
		 Lang.print("\tprivate final T{} mValue{};\n", l - 1, l - 1);
		 Lang.print("\tprivate {}({}) {\n", types[l], argGenerics);
		 // For l=1 the parent is TypedList with no generics, so no super call is printed.
		 if (l > 1)
			Lang.print("\t\tsuper({});\n", superArgValues);
		 Lang.print("\t\tmValue{} = value{};\n\t}\n", l - 1, l - 1);
		 Lang.print("\tpublic T{} getItem{}(){\n\t\treturn mValue{};\n\t}\n}\n", l - 1, l - 1, l - 1);
		 Lang.print("public static <{}> {}<{}> create({}) {\n", genericTypes, types[l], genericTypes, argGenerics);
		 Lang.print("\treturn new {}<>({});\n}\n", types[l], argValues);
	  }
	}

	/**
	 * genericTypes starts with "R," so the result type comes first. For l=2 the output is
	 * Function2<R,T0,T1> with R apply(T0 value0,T1 value1).
	 */
	private static void genTypedFunctionsInterface() {
	  Lang.println("public class Functions {");
	  // The printed constructor throws, so the printed holder class cannot be instantiated, even
	  // through reflection.
	  Lang.println("\tprivate Functions() { throw new InternalError(); }\n");
	  for (int l = 1; l <= 10; l++) {
		 String functionName = "Function" + l;
		 String genericTypes = "R" + ",";
		 String argGenerics = "";
		 for (int i = 0; i < l; i++) {
			genericTypes += "T" + i;
			argGenerics += "T" + i + " value" + i;
			if (i <= l - 2) {
			  genericTypes += ",";
			  argGenerics += ",";
			}
		 }
		 Lang.println("\tpublic interface {}<{}> {", functionName, genericTypes);
		 Lang.println("\t\t{} apply({});", "R", argGenerics);
		 Lang.println("\t}");
	  }
	  Lang.println("}");
	}

	/**
	 * Unlike the derived lists, each class here extends TypedList directly and declares all l
	 * fields and getters itself.
	 */
	private static void genTypedLists() {
	  String[] types = new String[]{
			  "TList1",
			  "TList2",
			  "TList3",
			  "TList4",
			  "TList5",
			  "TList6",
			  "TList7",
			  "TList8",
			  "TList9",
			  "TList10"
	  };
	  for (int l = 1; l <= types.length; l++) {
		 String type = types[l - 1];
		 String genericTypes = "";
		 String argGenerics = "";
		 String argValues = "";
		 for (int i = 0; i < l; i++) {
			genericTypes += "T" + i;
			argGenerics += "T" + i + " value" + i;
			argValues += "value" + i;
			if (i <= l - 2) {
			  genericTypes += ",";
			  argGenerics += ",";
			  argValues += ",";
			}
		 }
		 Lang.println("public static class {}<{}> extends TypedList {", type, genericTypes);
		 for (int i = 0; i < l; i++) {
			Lang.println("private final T{} mValue{};", i, i);
		 }
		 Lang.println("private {}({}) {", type, argGenerics);
		 for (int i = 0; i < l; i++) {
			Lang.println("mValue{} = value{};", i, i);
		 }
		 Lang.println("}");
		 for (int i = 0; i < l; i++) {
			Lang.println("public T{} getItem{}() {", i, i);
			Lang.println("return mValue{};", i);
			Lang.println("}");
		 }
		 Lang.println("}");
		 Lang.println("public static <{}> {}<{}> create({}) {", genericTypes, type, genericTypes, argGenerics);
		 Lang.println("return new {}<>({});", type, argValues);
		 Lang.println("}");

	  }
	}

}
