/*
 * Packages a context and a message as a Runnable whose run shows them through Helper.showToast.
 */
package au.com.belvifen.emotit;

import android.content.Context;

public class EmotItToast implements Runnable
{
	private final Context _context;
	private final String _message;


	public EmotItToast(Context context, String message)
	{
		_context = context;
		_message = message;
	}


	@Override
	public void run()
	{
		Helper.showToast(_context, _message);
	}
}
