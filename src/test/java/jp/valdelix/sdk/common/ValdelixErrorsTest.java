/*
 * Checks that getErrorCode maps every ErrorCode's value back to that same constant, so no two
 * codes share a value.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValdelixErrorsTest {

	@Test
	public void eachCodeMapsBackToItsOwnError() {
		for (ValdelixErrors.ErrorCode code : ValdelixErrors.ErrorCode.values())
			assertEquals(code, ValdelixErrors.ErrorCode.getErrorCode(code.getValue()));
	}
}
