package records;

/**
 * The base of the value classes: each one defines equality, hash and text over its own fields.
 */
public abstract class RecordBase {

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
