/*
 * Text field for whole numbers: it parses its trimmed text with Integer.parseInt and reports empty
 * or non-numeric input through UIUtils.error.
 */
package se.welratro.ui;

import javax.swing.JTextField;

public class JNumberField extends JTextField {

    public JNumberField() {

    }

    public JNumberField(int columns) {
        super(columns);
    }

    public boolean isEmpty() {
        return getText().trim().isEmpty();
    }

    public void setValue(int value) {
        setText("" + value);
    }

    public int getValue() {
        String text = getText().trim();
        if (text.isEmpty()) {
            UIUtils.error("The field is empty");
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            UIUtils.error(text + " is not a number");
            // Reached once the error report returns, so text such as "12a" gives 0.
            return 0;
        }
    }

}
