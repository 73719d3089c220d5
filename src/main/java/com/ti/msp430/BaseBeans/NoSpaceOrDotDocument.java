package com.ti.msp430.BaseBeans;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document that drops white space and dots, so bean names stay usable as C identifiers and
 * file names.
 */
class NoSpaceOrDotDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // A null insert is ignored.
        if (str == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Also filters pasted text: "a b.c" is inserted as "abc". Text made only of dropped
        // characters becomes an empty insert, which changes nothing.
        for (char c : str.toCharArray()) {
            if (!Character.isWhitespace(c) && c != '.') {
                sb.append(c);
            }
        }
        super.insertString(offs, sb.toString(), a);
    }
}
