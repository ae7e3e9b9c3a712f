/*
 * Lists inputs that VerificationHelper must accept or reject. For game names, null, empty, leading
 * or trailing spaces, leading or trailing dots, "/", "\", ":" and "é" are rejected. Integers are
 * trimmed and kept to the int range, 0 is not positive, decimals may omit the leading digit but
 * take no exponent, and bundle IDs need at least two dot-separated parts, none empty and none
 * starting with a digit.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class VerificationHelperTest
{
	@Test
	public void namesAndNumbers()
	{
		assertTrue(VerificationHelper.isValidGameName("My Game 2"));
		assertTrue(VerificationHelper.isValidGameName("a_b-c.d"));
		for(String bad : new String[] {null, "", " Lead", "Trail ", "dot.", ".hidden", "a/b", "a\\b", "a:b", "é"})
			assertFalse(bad, VerificationHelper.isValidGameName(bad));
		
		assertTrue(VerificationHelper.isInteger(" -12 "));
		// 2147483648 is one above Integer.MAX_VALUE.
		assertFalse(VerificationHelper.isInteger("2147483648"));
		assertFalse(VerificationHelper.isPositiveInteger("0"));
		assertTrue(VerificationHelper.isCleanNumber(".5") && VerificationHelper.isCleanNumber("-2.5"));
		assertFalse(VerificationHelper.isCleanNumber("1e5") || VerificationHelper.isCleanNumber("-") || VerificationHelper.isCleanNumber("."));
		
		assertTrue(VerificationHelper.isValidBundleID("com.example.game"));
		assertFalse(VerificationHelper.isValidBundleID("game") || VerificationHelper.isValidBundleID("com.1game") || VerificationHelper.isValidBundleID("com..game"));
	}
}
