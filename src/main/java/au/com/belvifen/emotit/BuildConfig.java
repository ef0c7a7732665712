package au.com.belvifen.emotit;

public final class BuildConfig
{
	public static final boolean DEBUG			= true;
	
}
