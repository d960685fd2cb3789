/**
 * Plain mutable record pairing a name and a value with a byte kind.
 */
final class TaggedValue {
    String name;
    String value;
    byte kind;

    TaggedValue(String name, String value, byte kind) {
        this.name = name;
        this.value = value;
        this.kind = kind;
    }
}
