package wire.codec;

/**
 * The text of a value class: "Name[first=.., second=..]", with the field names given, separated by ';'.
 */
public final class Strings {

    private Strings() {
    }

    public static String describe(Object[] fields, Class<?> type, String names) {
        String[] parts = names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(i < parts.length ? parts[i] : "").append('=').append(fields[i]);
        }
        return text.append(']').toString();
    }
}
