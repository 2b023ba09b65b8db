// Stand-in for Minecraft (not the real code): only what this mod uses.
package net.minecraft.util;

// Text as a sequence of code points; styles are not carried (nothing here is drawn).
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text) {
        return sink -> {
            for (int i = 0, n = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)), n++) {
                if (!sink.accept(n, text.codePointAt(i))) return false;
            }
            return true;
        };
    }

    @FunctionalInterface
    interface FormattedCharSink {
        boolean accept(int position, int codePoint);
    }
}
