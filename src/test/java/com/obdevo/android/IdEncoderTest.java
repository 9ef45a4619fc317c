/*
 * Checks that IdEncoder.encode keeps ASCII letters and digits and writes every other UTF-8 byte as
 * underscore plus hex, so even '_' becomes _5F.
 */
package com.obdevo.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdEncoderTest {

	@Test
	public void keepsLettersAndDigitsAndEscapesTheRest() {
		assertEquals("Az09_5F_20_3A_40_5B_60_7B_7E_C3_A9_E2_82_AC", IdEncoder.encode("Az09_ :@[`{~é€"));
	}
}
