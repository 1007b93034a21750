/*
 * Shows a summary screen whose layout depends on a first-run flag kept in the BIBLEVERSESFREE
 * preferences. It then wires buttons that open store or web pages chosen by
 * CubeWallpaper2.BuildTarget, and one that opens the system wallpaper picker. A checkbox mirrors
 * and writes the disable_share preference string, the same key the Share screen reads. All setup
 * happens in onCreate, and the click and check listeners read the fields it sets (apk, url,
 * WidgetApk) when they fire.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class SetSummary extends Activity 
{
	/**
	 * Name of the private preference file; Share uses the same name, so both screens see the same
	 * disable_share and Version keys.
	 */
	static String PREFNAME = "BIBLEVERSESFREE";
	String SetName="", SetFile="", GroupName="";	
	Button viewApp=null, viewWebsite=null, goBack=null;
	TextView testSetTitle=null, testStatus=null, testQuestions=null, testCorrect=null;
	String apk = "", WidgetApk = "", url = "";
	CheckBox check2;
	int Version = 2;
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );

		apk=getString(R.string.appapk);
		url=getString(R.string.appurl);
		WidgetApk = getString(R.string.widgetapk);
		
		SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		// Version defaults to 2 when it was never stored, which makes the third button read Set
		// Wallpaper Now further down.
		Version = pf.getInt("Version", 2);
		// firstrun1 is 0 only until this branch stores 1, so the first-run layout appears once for
		// this preference file; commit writes synchronously before the screen continues.
		int firstRun=pf.getInt("firstrun1", 0);
		if (firstRun == 0)
		{
			setContentView( R.layout.setsummaryfirstrun );
			Editor editor = pf.edit();
			editor.putInt("firstrun1", 1);
			editor.commit();
		}
		else
		{
			// Both layouts must contain the views looked up after this branch, or findViewById
			// returns null and the calls below throw; only this layout is asked for the aboutemail
			// link.
			setContentView( R.layout.setsummary );
			
			TextView textWidget = (TextView) findViewById(R.id.aboutemail);
	        SpannableString content = new SpannableString("Want more, try the free Bible Verses Widget");
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        textWidget.setText(content);
			
	        textWidget.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
			    {
					Intent updateIntent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(WidgetApk));
					startActivity(updateIntent);       	
			    }
			});
		}
		
		check2 = (CheckBox) findViewById (R.id.checkBox3);
		// The box is checked unless disable_share holds "0"; a missing key reads as "1", so on a
		// fresh install it starts checked.
		String EnableShareButton = pf.getString("disable_share", "1");
		if ("0".equals(EnableShareButton)){
			check2.setChecked(false);		
		}else{
			check2.setChecked(true);
		}
		
	    
		viewApp = (Button) findViewById(R.id.Button01);		
		viewApp.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				// BuildTarget picks the store: 1 opens the appapk string, 2 opens the amazonurl
				// string in a new task, 3 opens the handsterurl string, and any other value does
				// nothing.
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
		        	    startActivity(myIntent);
		        	    break;
		        	    
		        	case 3:
		    		  	Uri uri = Uri.parse( getString(R.string.handsterurl) );   	
		    			startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
		    			break;
	        	}
		    }
		});
		
		
		viewWebsite = (Button) findViewById(R.id.buttonClearHistory);	
		viewWebsite.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				// Targets 1 and 2 both open appurl, target 3 opens handsterurl, and other values
				// do nothing.
				switch(CubeWallpaper2.BuildTarget)
	        	{
		        	case 1:
		        		Uri uri = Uri.parse( url );   	
		    			startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
			      		break;
			      		
		        	case 2:
		        		uri = Uri.parse( url );   	
		    			startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
			      		break;
			      		
		        	case 3:
		    		  	uri = Uri.parse( getString(R.string.handsterurl) );   	
		    			startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
		    			break;
	        	}
		    }
		});
		
		
	    goBack = (Button) findViewById(R.id.Button02);
	    // For any stored Version other than 2 the button keeps whatever text its layout gives it.
	    if (Version == 2)
	    	goBack.setText("Set Wallpaper Now");
	    	
	    goBack.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
		    {
				// Opens the system wallpaper chooser, then closes this screen so Back does not
				// return here.
				Intent updateIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
				startActivity(updateIntent);
			    
				SetSummary.this.finish(); 
		    }
		});
		
	    check2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
            {
            	// Writes "1" when checked and "0" when cleared, matching the read above, so the
            	// value shown on the next visit is the one stored here.
            	if (isChecked == true){
           		   SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
			       Editor editor = pf.edit();
				   editor.putString("disable_share", "1");
				   editor.commit();
           	   }else{
           		   SharedPreferences pf = getSharedPreferences(PREFNAME, MODE_PRIVATE);
			       Editor editor = pf.edit();
				   editor.putString("disable_share", "0");
				   editor.commit();
           	   }                
            } 
        });     

	    //Finally initialize background image
		ImageView iv=(ImageView) findViewById(R.id.ImageView01);    		        
        Drawable background = getBaseContext().getResources().getDrawable(R.drawable.p3);    
		iv.setImageDrawable(background);       
		iv.setScaleType(ScaleType.FIT_XY);    		        
        // setAlpha takes 0 to 255 here, so 100 draws the background at about 39 percent opacity
        // behind the controls.
        iv.setAlpha(100);    		        
        
	    testSetTitle = (TextView) findViewById(R.id.TextTitle); 
		testSetTitle.setTextColor( getResources().getColor(R.color.ThemeMain) );
	    testQuestions = (TextView) findViewById(R.id.textQuestionsCount); 
		testQuestions.setTextSize(16f);
		testQuestions.setTextColor( getResources().getColor(R.color.ThemeMain) );
		testQuestions.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}	
}
