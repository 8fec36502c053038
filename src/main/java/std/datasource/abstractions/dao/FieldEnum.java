package std.datasource.abstractions.dao;

/**
 * A field holding an enum constant; serializers read the enum type from this interface's type
 * argument, so implementors name FieldEnum first among their interfaces.
 */
public interface FieldEnum<E extends Enum<E>> extends Field<E> {
}
