/*
 * Tests that UIUtils.getIntValue turns padded digits into an int and rejects blank or non-numeric
 * text with a BoxException.
 */
package se.welratro.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import se.welratro.boxException.BoxException;

public class UIUtilsTest {

	@Test
	public void readsANumberFromAField() {
		assertEquals(42, UIUtils.getIntValue(" 42 "));
		// Whitespace-only input counts as empty.
		assertEquals("The field is empty",
				assertThrows(BoxException.class, () -> UIUtils.getIntValue("  ")).getMessage());
		// The message quotes the trimmed text, "4x" rather than " 4x".
		assertEquals("4x is not a number",
				assertThrows(BoxException.class, () -> UIUtils.getIntValue(" 4x")).getMessage());
	}
}
