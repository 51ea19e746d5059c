package ru.fensazo.android.util;

import java.text.ParseException;

/**
 * Lays a value out in a mask such as "+7 (###) ###-##-##". In the mask '#' stands for a digit and
 * every other character is a literal that is printed as it is. Once the value is used up, every
 * remaining mask position prints the placeholder character.
 */
public class MaskedFormatter {
    private static final char DIGIT = '#';

    private final String mask;
    private boolean valueContainsLiteralCharacters = true;
    private char placeholderCharacter = ' ';

    public MaskedFormatter(String mask) {
        this.mask = mask;
    }

    /**
     * With true the value must hold each literal at its place. With false the literals may be
     * left out; a literal that is there at its place is taken as that literal.
     */
    public void setValueContainsLiteralCharacters(boolean containsLiteralCharacters) {
        valueContainsLiteralCharacters = containsLiteralCharacters;
    }

    public void setPlaceholderCharacter(char placeholder) {
        placeholderCharacter = placeholder;
    }

    /**
     * Value characters beyond the mask are dropped. For example, with literals left out of the
     * value, "9123" gives "+7 (912) 3________" when '_' is the placeholder.
     *
     * @throws ParseException when a value character does not fit its mask position; the error
     *                        offset is that character's index in the value
     */
    public String valueToString(Object value) throws ParseException {
        String text = value == null ? "" : value.toString();
        StringBuilder result = new StringBuilder(mask.length());
        int index = 0;
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            if (index >= text.length()) {
                result.append(placeholderCharacter);
                continue;
            }
            char c = text.charAt(index);
            if (m != DIGIT) {
                result.append(m);
                if (c == m) {
                    index++;
                } else if (valueContainsLiteralCharacters) {
                    throw new ParseException("Invalid character: " + c, index);
                }
            } else if (Character.isDigit(c)) {
                result.append(c);
                index++;
            } else {
                throw new ParseException("Invalid character: " + c, index);
            }
        }
        return result.toString();
    }
}
