/*
 * Presents sharing options for an image passed in as the "data" byte array extra and for the
 * current verse, and closes at once without that extra. Verse text comes from the "verse" extra at
 * start and from CubeWallpaper2's static fields whenever a share button re-reads them, so later
 * clicks use whatever those fields hold then. Email writes the bytes to a file and attaches it.
 * Twitter either posts on a background thread, when the default preferences already hold
 * credentials, or starts the token flow with the message. The timeout and disable_share settings
 * are written to the BIBLEVERSESFREE file on every change.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import evdabex.android.bibleverses.livewallpaperfree.twitter.PrepareRequestTokenActivity;
import evdabex.android.bibleverses.livewallpaperfree.twitter.TwitterUtils;

public class Share extends Activity 
{
	static String PREFNAME = "BIBLEVERSESFREE";
	Button shareFacebook=null, shareEmail=null, shareTwitter=null, readOnline=null;
	CheckBox check2;
	String url="", verseString = "", verse1="", verse2="";
	int Version = 2;
	/**
	 * Image bytes from the launching intent; SaveByteArray writes exactly these bytes for the
	 * email attachment.
	 */
	byte[] data=null;
	private final Handler mTwitterHandler = new Handler();
	String apk = "", apk2="", WidgetApk = "", BVCApk="";
	float FontModifier=1f; //for scaling fonts with screen size
	/**
	 * Base button text size; onCreate multiplies it once by FontModifier.
	 */
	private int iButtonTextSize=20;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		// prefs is the default preference file, separate from PREFNAME, and is what TwitterUtils
		// is given to check and send with; it is set before any button exists to use it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Without the image extra the screen closes at once and nothing below runs, including
		// setContentView.
		if (getIntent().hasExtra("data"))
		{
		    data = getIntent().getExtras().getByteArray("data");
		}
		else
		{
			finish();
			return;
		}
		
		// FontModifier must be set before this scaling: 20 becomes 40 on xlarge, 30 on large and
		// stays 20 otherwise.
		InitScreenMetrics();
		iButtonTextSize=(int)(iButtonTextSize*FontModifier); 

		// Fills verse1 and verse2; verseString is replaced on the next line by the intent's verse
		// text, which getTweetMsg uses until a button calls GetVerseData again.
		GetVerseData();
		
		verseString=getIntent().getExtras().getString("verse");
		
		url=getString(R.string.appurl);
		apk=getString(R.string.appapk);
		apk2=getString(R.string.appapk2);
		WidgetApk = getString(R.string.widgetapk);
		BVCApk= getString(R.string.bvcapk);
		
		SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		Version = pf.getInt("Version", 2);
				
		setContentView( R.layout.share );
		
		check2 = (CheckBox) findViewById(R.id.checkBox3);
		
		// Here the box is checked when disable_share is "0", and a missing key reads as "1", so it
		// starts unchecked; the listener below keeps the same mapping.
		String EnableShareButton = pf.getString("disable_share", "1");
		if ("0".equals(EnableShareButton)){
			check2.setChecked(true);	
		}else{
			check2.setChecked(false);
		}
		
	    //Initialize Spinner Control
        spr = (Spinner)findViewById(R.id.spinner1);
        // Thirty choices labelled "1" to "30"; the stored sharetimeout is the zero-based position,
        // so position 29 means "30".
        array_spinner=new String[30];
        for (int x=0; x<30; x++)
        {
        	array_spinner[x]=String.valueOf(x+1);
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
        	android.R.layout.simple_spinner_item, array_spinner);
        spr.setAdapter(adapter);  
        spr.setOnItemSelectedListener(new OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) 
		    {
		    	SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
				Editor editor = pf.edit();
				editor.putInt("sharetimeout", position);
				editor.commit();	
		    }

			@Override
		    public void onNothingSelected(AdapterView <?> parent) 
		    {
		    	SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
				Editor editor = pf.edit();
				// With nothing selected the last entry, 29, is stored, which is also the default
				// read below.
				editor.putInt("sharetimeout", 29);
				editor.commit();
		    }
		});
        
		int spinnerPos=pf.getInt("sharetimeout", 29);
	    // The listener is already attached, so this selection may fire onItemSelected and store
	    // the same position again.
	    spr.setSelection(spinnerPos);
	    
		shareFacebook = (Button) findViewById(R.id.Button01);
		shareFacebook.setTextSize(iButtonTextSize);
		shareFacebook.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				GetVerseData();
				
				 // Started from the application context rather than this activity, which is why
				 // FLAG_ACTIVITY_NEW_TASK is added.
				 Intent shareIntent = new Intent(getBaseContext(), evdabex.android.bibleverses.livewallpaperfree.FacebookLaunch.class);
				 shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	             getApplication().startActivity(shareIntent);
				
		    }
		});
	    
	    shareEmail = (Button) findViewById(R.id.Button03);	
	    shareEmail.setTextSize(iButtonTextSize);
		shareEmail.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The file is written before the chooser opens so the stream URI points at the
				// current bytes; if writing fails the message goes without an attachment.
				String filePath=SaveByteArray();
				intent.putExtra(Intent.EXTRA_SUBJECT, "Bible Verses Live Wallpaper App");
				intent.setType("image/jpeg");
				if (filePath != null)
					intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
				intent.putExtra(Intent.EXTRA_TEXT, "Check out this cool live wallpaper, you can download it here: https://market.android.com/details?id=evdabex.android.bibleverses.livewallpaperfree");
				startActivity(Intent.createChooser(intent, "Send email..."));
		    }
		});
		
	    
	    shareTwitter = (Button) findViewById(R.id.Button02);	
	    shareTwitter.setTextSize(iButtonTextSize);
		shareTwitter.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				//is already authenticated (and is saved as shared pref settings)
				if (TwitterUtils.isAuthenticated(prefs)) {
					// With saved credentials the tweet is sent in the background and this screen
					// stays open; otherwise the message is built now and handed over as tweet_msg
					// for the later tweet.
					sendTweet();
				} else { 
					GetVerseData();
					
					Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
					i.putExtra("tweet_msg", getTweetMsg()); //put the message from the input in the extra for later tweet
					startActivity(i);
				}	    
		    }
		});
		
	    readOnline = (Button) findViewById(R.id.Button05);	
	    readOnline.setTextSize(iButtonTextSize);
		readOnline.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
		      	GetVerseData();
						
				// Takes the text between the first character and the first ")": for "(abc) rest"
				// pos is 4 and the result is "abc"; with no ")" or one at index 0 the parameter
				// stays empty.
				int pos=verseString.indexOf(")");
				String sVerseIndex="";
				if (pos>0)
					sVerseIndex=verseString.substring(1, pos);
								
				Uri uri = Uri.parse( "http://bible-study.example/Book-Chapter.aspx?SBook=" + sVerseIndex );   	
				startActivity( new Intent( Intent.ACTION_VIEW, uri ) );	
				// This screen closes after opening the page, while the other share buttons leave
				// it open.
				Share.this.finish();
		    }
		});
	              
		
		check2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
            {
            	// Checked writes "0" and cleared writes "1", the same mapping used when reading
            	// the value above.
            	if (isChecked == true){
            		SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
			        Editor editor = pf.edit();
				    editor.putString("disable_share", "0");
				    editor.commit();
           	    }else{
           		   SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
			       Editor editor = pf.edit();
				   editor.putString("disable_share", "1");
				   editor.commit();
           	   }                
            } 
        });     

	    //Finally initialize background image
	    
		ImageView iv=(ImageView) findViewById(R.id.ImageView01);    		        
        Drawable background = getBaseContext().getResources().getDrawable(R.drawable.p3);    
		iv.setImageDrawable(background);       
		iv.setScaleType(ScaleType.FIT_XY);     		        
        // 100 of 255 draws the background at about 39 percent opacity.
        iv.setAlpha(100); 
        
        
        
        
        TextView textBVC = (TextView) findViewById(R.id.bvc);
        
        SpannableString content = new SpannableString("Bible Verses Companion");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0); 
        
        textBVC.setText(content);
        
        textBVC.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				Intent updateIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(BVCApk));
				startActivity(updateIntent);
			 
		    }
		});
        
        TextView textWidget = (TextView) findViewById(R.id.widget);
        
        SpannableString content2 = new SpannableString("Bible Verses Widget");
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        textWidget.setText(content2);
        
        textWidget.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				Intent updateIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(WidgetApk));
				startActivity(updateIntent);       	
		    }
		});
        
	    TextView textUpgrade = (TextView) findViewById(R.id.upgradev1);
	        
	    SpannableString contentUnderline = new SpannableString("Upgrade");
	    contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
	    textUpgrade.setText(contentUnderline);
		textUpgrade.setTextSize(20f);
		textUpgrade.setTextColor( getResources().getColor(R.color.ThemeMain) );
		textUpgrade.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			
        textUpgrade.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {	
				// Same store choice as elsewhere: 1 opens appapk, 2 opens amazonurl in a new task,
				// 3 opens handsterurl, other targets do nothing.
				switch(CubeWallpaper2.BuildTarget)
	        	{
		        	case 1:
		        		Intent updateIntent = new Intent(android.content.Intent.ACTION_VIEW,
	        			Uri.parse(apk));
	        			startActivity(updateIntent);       	
	        			break;
	        		      
		        	case 2:
		        		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.amazonurl)));
		        	    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	    startActivity(myIntent);  //amazon market
		        	    break;
		        	    
		        	case 3:
		    		  	Uri uri = Uri.parse( getString(R.string.handsterurl) );   	
		    			startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
		    			break;
	        	}
		    }
		});
        
        TextView GetV2 = (TextView) findViewById(R.id.upgradev2);
        
        SpannableString contentUnderline2 = new SpannableString("Upgrade");
        contentUnderline2.setSpan(new UnderlineSpan(), 0, contentUnderline2.length(), 0);
        GetV2.setText(contentUnderline2);
        GetV2.setTextSize(20f);
        GetV2.setTextColor( getResources().getColor(R.color.ThemeMain) );
        GetV2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // INVISIBLE hides the second upgrade link but keeps its space in the layout, so the other
        // views do not shift for target 4.
        if (CubeWallpaper2.BuildTarget==4)
        	GetV2.setVisibility(View.INVISIBLE);
        GetV2.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
	    		Intent updateIntent = new Intent(android.content.Intent.ACTION_VIEW,
	    		Uri.parse(apk2));
	    		startActivity(updateIntent);       	
		    }
		});
	}
			
	/**
	 * Returns verseString unchanged up to 140 characters; longer text keeps indices 1 through 136
	 * (136 characters) plus "...", 139 in all.
	 */
	private String getTweetMsg() {
		String s=verseString;
		
		//keep verse length within limits
		if (s.length() > 140)
			s=verseString.subSequence(1, 137) + "...";
		
		return s;
	}
	
	//send the tweet in a background thread
	
	public void sendTweet() {
		// The network call runs off the UI thread. A Toast must be shown on the UI thread, so
		// success and failure are posted through mTwitterHandler, which was created there.
		Thread t = new Thread() { //create a new thread
			public void run() {
				try {
					TwitterUtils.sendTweet(prefs, getTweetMsg()); //send tweet (in background thread)
					mTwitterHandler.post(mUpdateTwitterNotification); //on succes, call UI thread with mUpdateTwitterNotification
				} catch (Exception ex) {
					ex.printStackTrace();
					mTwitterHandler.post(mTwitterFailedNotification); //on failure, tell the user on the UI thread
				}
			}
		};
		t.start(); //run the thread
	}
	
	/**
	 * Posted by sendTweet after a successful send; it runs on the UI thread, where a Toast may be
	 * shown.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() {
    	public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
    	}
    };
    
	/**
	 * Posted by sendTweet when TwitterUtils.sendTweet throws, after the stack trace is printed.
	 */
	final Runnable mTwitterFailedNotification = new Runnable() {
    	public void run() {
			Toast.makeText(getBaseContext(), "Tweet not sent", Toast.LENGTH_LONG).show();
    	}
    };
			
	private String[] array_spinner;
    Spinner spr;
    private SharedPreferences prefs;
    
	/**
	 * Always writes photo.jpg at the external storage root, replacing any earlier copy. Returns
	 * its path, or null when writing fails.
	 */
	private String SaveByteArray()
	{
		//save file to disk
		File photo = new File(Environment.getExternalStorageDirectory(),  "photo.jpg");
        if (photo.exists()) 
        	photo.delete();

        try 
        {
            FileOutputStream fos = new FileOutputStream(photo.getPath());

            // The inner finally closes the stream even when write throws; the exception then
            // reaches the outer catch, which logs it and returns null.
            try
            {
            	fos.write(data);
            }
            finally
            {
            	fos.close();
            }
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        	return null;
        }
        
        return photo.getPath();
	}
	


	
/**
 * Picks a text scale from the size class in the configuration's screenLayout bits: xlarge gives 2,
 * large gives 1.5, and normal, small or undefined give 1. onCreate calls it before scaling
 * iButtonTextSize.
 */
public void InitScreenMetrics()
{
	if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			== Configuration.SCREENLAYOUT_SIZE_XLARGE))
		FontModifier=2f;
	else
	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			== Configuration.SCREENLAYOUT_SIZE_LARGE)
		FontModifier=1.5f;
	else
	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			== Configuration.SCREENLAYOUT_SIZE_NORMAL)
		FontModifier=1;
	else
	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			== Configuration.SCREENLAYOUT_SIZE_SMALL)
		FontModifier=1;
	else
        FontModifier=1;
	
}

/**
 * Copies CubeWallpaper2's current static verse fields, overwriting verseString even when it came
 * from the intent.
 */
private void GetVerseData()
{
	
	verseString=CubeWallpaper2.verse;
	verse1=CubeWallpaper2.verse1;
	verse2=CubeWallpaper2.verse2;
}

}
