/*
 * Opens the share dialog address, built from the app link and the verse held in
 * CubeWallpaper2.verse, in whatever handles web links, then closes without showing a screen.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares the current verse and the app's link through Facebook's web share dialog in the browser.
 */
public class FacebookLaunch extends Activity 
{
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		Uri uri = Uri.parse( "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(getString(R.string.appurl))
				+ "&quote=" + Uri.encode(CubeWallpaper2.verse) );
		startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
		finish();
	}
}
