/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package au.com.belvifen.emotit;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "au.com.belvifen.emotit.permission.C2D_MESSAGE";
	}
	
}
