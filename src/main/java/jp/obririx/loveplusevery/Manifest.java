/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.obririx.loveplusevery;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.obririx.loveplusevery.permission.C2D_MESSAGE";
	}
}
