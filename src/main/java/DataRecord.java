/*
 * An item of a list the server sends: a font package (opcode 76, Config.records) or a language
 * (opcode 77, Config.devices). type is its id, state 1 when its data is stored (font package)
 * or its version (language).
 */
final class DataRecord {
    String name;
    byte type;
    byte state;
}
