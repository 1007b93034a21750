/*
 * Runs a live wallpaper whose engine draws a scaled background picture, fades in a verse with its
 * reference, optionally draws a rotating wireframe figure loaded from string-array resources, and
 * briefly shows a share button. The background and verse move on only when the wallpaper becomes
 * visible after the verse interval has passed. Their indexes are kept in the SharedPreferences
 * file named by PREFNAME, so the rotation resumes where it left off. Drawing is driven by
 * drawFrame, which reposts itself every 40 ms while visible. A share tap sets a flag that makes
 * the next frame snapshot the background and text and hand them to the Share activity. When a
 * license callback clears Allow, the verse text is blanked on the next show.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CubeWallpaper2 extends WallpaperService 
{

	private static final String BASE64_PUBLIC_KEY =   "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Name of the one SharedPreferences file used for all reads, writes and change listening in
	 * this service.
	 */
	static String PREFNAME="BIBLEVERSESFREE";
	static int BuildTarget=1;//1 = Market 2 = Amazon 3 = Handster
	/**
	 * Set by GetNextBackground to the drawable name of the background currently loaded; static so
	 * it can be read outside the engine.
	 */
	static String ImageName="p1";
	/**
	 * These three are filled by drawFrame just before the Share activity starts: verse is
	 * "(reference)  text", verse1 the text alone and verse2 the reference alone.
	 */
	static String verse="";
	static String verse1="";
	static String verse2="";
	
    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public Engine onCreateEngine() 
    {
        return new CubeEngine();
    }
    
    /**
     * Mutable coordinate holder; after projection only x and y matter, since z is set to 0.
     */
    static class ThreeDPoint 
	{
	    float x;
	    float y;
	    float z;
	}
	
	/**
	 * Indices into mRotatedPoints for the two ends of one drawn segment.
	 */
	static class ThreeDLine 
	{
	    int startPoint;
	    int endPoint;
	}
    
	/**
	 * Once Allow is false, onVisibilityChanged replaces the verse text with an empty string on
	 * every show; nothing here sets it back to true.
	 */
	boolean Allow=true;
	boolean CheckDone=false;
	private void doCheck()
	{

	}
	
	static final byte[] SALT = new byte[] 
    {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0
    };
	
	/**
	 * Only dontAllow and the NOT_MARKET_MANAGED error clear Allow; allow and every other error
	 * code leave it unchanged.
	 */
	class MyLicenseCheckerCallback implements LicenseCheckerCallback 
	{

        public void allow() 
        {
        	
        }

        public void dontAllow() 
        {
        	Allow=false;
        }

        public void applicationError(ApplicationErrorCode errorCode) 
        {
        	switch(errorCode)
        	{
	        	case NOT_MARKET_MANAGED:
	        		Allow=false;
	        		break;
        	}
        }
    }
	
	LicenseChecker mChecker;
    LicenseCheckerCallback mLicenseCheckerCallback;
    
    Handler mGHandler;
    
    /**
     * One engine per wallpaper surface; it also listens for preference changes so interval, cross
     * and share settings apply without a restart.
     */
    class CubeEngine extends Engine implements OnSharedPreferenceChangeListener 
    {

        private final Handler mHandler = new Handler();
        
        private final Paint mPaint = new Paint();
        float mOffset;
        private float mTouchX = -1;
        private float mTouchY = -1;
        private long mStartTime;
        private float mCenterX;
        private float mCenterY;
        
        TextPaint mTextPaint;
        TextPaint mTextPaint2;
        
        /**
         * bm is the current background, already rescaled to the canvas by drawCube; bmOld is a
         * cropped copy of the previous one that fades out over it.
         */
        Bitmap bm=null;
        Bitmap bmOld=null;
        Paint bmPaint;
        /**
         * bmOldAlpha drops by 7 per frame from 255, so the old picture is gone after 37 frames,
         * about 1.5 s at 40 ms per frame.
         */
        int bmOldAlpha=0;
        /**
         * Text alpha rises by alphachange each frame from 0, reaching 255 after 64 frames (about
         * 2.6 s); reaching 255 also turns on the shadow and bold.
         */
        int alphavalue=0;
        int alphachange=4;
        int ImageIndex=0;
        
        String verses[]=null;
        int VersesCount=0;
        int VerseIndex=0;
        String CurrentVerse="empty";
        String CurrentVerseBook="empty";
        
        long LastVerseTime=0;
        long LastBackgroundTime=0;
        
        int VerseInterval=1000*60*1;//1 minute
        int BackGroundInterval=1000*60*5;//5 minutes
        int CrossVisible=1;
        float FontSize=24;
        int SRadius=5;
        int SColor=Color.WHITE;
        int Version=2;
        /**
         * Vertical band of the verse and its reference, in surface pixels, used by onCommand to
         * detect a tap on the upgrade link.
         */
        float ClickableTop=0;
        float ClickableBottom=0;
        /**
         * True only while the current verse text contains one of the two upgrade phrases checked
         * in onVisibilityChanged.
         */
        boolean UpgradeLinkActive=false;
        
        private SharedPreferences mPrefs;
        
        /**
         * Set by a share tap in onCommand; the next drawCube draws into bmFaceBook, and drawFrame
         * then sends it and clears the flag.
         */
        boolean PostToFaceBook=false;
        Bitmap bmFaceBook=null;
        Bitmap bmShareButton=null;
        /**
         * Hit box of the share button; the left edge sits half a button width to the left of the
         * drawn image, so the box is wider than the picture.
         */
        float FaceBookClickableTop=0;
        float FaceBookClickableBottom=0;
        float FaceBookClickableLeft=0;
        /**
         * HideShare blocks share taps and the button until the text fade-in finishes again; it is
         * also set after a share, after the timeout, and in landscape.
         */
        boolean HideShare=false;
        boolean DisableShare=false;
        /**
         * Seconds after a verse change during which the button may appear; drawCube adds 5 more
         * seconds.
         */
        int shareTimeout=30;
        /**
         * Canvas size from the last frame that had a background; GetNextBackground uses it to crop
         * the old picture for the fade.
         */
        int LastCanvasWidth=0;
        int LastCanvasHeight=0;
        float FontModifier=1;
        
        //constructor
        CubeEngine() 
        {
        	// Must run before FontSize is computed, because it sets FontModifier; for example
        	// density 2 on a large screen gives 2*16*1.5 = 48 px.
        	InitScreenMetrics();
        	
            FontSize=CubeWallpaper2.this.getApplicationContext().getResources().getDisplayMetrics().density * 16 * FontModifier;
            
            final Paint paint = mPaint;
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(2f );
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(FontSize);
            mTextPaint.setColor(Color.YELLOW);
            // Text starts fully transparent; drawCube fades it in.
            mTextPaint.setAlpha(0);
            mTextPaint.setAntiAlias(true);
            
            mTextPaint2 = new TextPaint();
            mTextPaint2.setAntiAlias(true);
            mTextPaint2.setTextSize(FontSize);
            mTextPaint2.setColor(Color.YELLOW);
            mTextPaint2.setAlpha(0);
            mTextPaint2.setAntiAlias(true);
            
            bmPaint=new Paint();
            
            // Base time for the figure's rotation angle in drawCube.
            mStartTime = SystemClock.elapsedRealtime();
            LastVerseTime=SystemClock.elapsedRealtime();
            
            // Restores Version and the saved background and verse indexes before onCreate uses
            // them.
            LoadSavedSettings();
            
    		mPrefs = CubeWallpaper2.this.getSharedPreferences(CubeWallpaper2.PREFNAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(CubeEngine.this);
			// Calling the listener with a null key applies the stored settings at once and loads
			// the wireframe model, so the point arrays exist before the first frame.
			onSharedPreferenceChanged(mPrefs, null);
        }
        
        /**
         * Re-reads every setting whatever key changed. The list values are stored as strings and
         * parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
        {
        	
            String versetimeout = prefs.getString("verse_timeout", "60000");
            VerseInterval=Integer.parseInt(versetimeout);
            
            String CrossEnabled = prefs.getString("cross_visible", "1");
            CrossVisible=Integer.parseInt(CrossEnabled);
            
            // A stored "0" means sharing is disabled; any other number enables it.
            String ShareEnabled = prefs.getString("disable_share", "1");
            if(Integer.parseInt(ShareEnabled)==0)
            	DisableShare=true;
            else
            	DisableShare=false;
            
            shareTimeout = prefs.getInt("sharetimeout", 30);
            readModel("cross");
        }
        
        /**
         * Looks up the string arrays prefix+"points" and prefix+"lines". Each point is three
         * space-separated numbers scaled by screen density, so "10 20 0" at density 1.5 becomes
         * (15, 30, 0). Each line holds two point indices. mRotatedPoints is allocated at the same
         * length because rotateAndProjectPoints writes into it by index.
         */
        private void readModel(String prefix) {
            Resources resources = CubeWallpaper2.this.getResources();
            int pid = resources.getIdentifier(prefix + "points",
                    "array", CubeWallpaper2.this.getPackageName());
            int lid = resources.getIdentifier(prefix + "lines",
                    "array", CubeWallpaper2.this.getPackageName());
            String p[] = resources.getStringArray(pid);
            int numpoints = p.length;
            mOriginalPoints = new ThreeDPoint[numpoints];
            mRotatedPoints = new ThreeDPoint[numpoints];
            for (int i = 0; i < numpoints; i++) {
                mOriginalPoints[i] = new ThreeDPoint();
                mRotatedPoints[i] = new ThreeDPoint();
                String coord[] = p[i].split(" ");
                mOriginalPoints[i].x = Float.valueOf(coord[0])*CubeWallpaper2.this.getApplicationContext().getResources().getDisplayMetrics().density;
                mOriginalPoints[i].y = Float.valueOf(coord[1])*CubeWallpaper2.this.getApplicationContext().getResources().getDisplayMetrics().density;
                mOriginalPoints[i].z = Float.valueOf(coord[2])*CubeWallpaper2.this.getApplicationContext().getResources().getDisplayMetrics().density;
            }
            String l[] = resources.getStringArray(lid);
            int numlines = l.length;
            mLines = new ThreeDLine[numlines];
            for (int i = 0; i < numlines; i++) {
                mLines[i] = new ThreeDLine();
                String idx[] = l[i].split(" ");
                mLines[i].startPoint = Integer.valueOf(idx[0]);
                mLines[i].endPoint = Integer.valueOf(idx[1]);
            }
        }
        
        ThreeDPoint mOriginalPoints[];
        ThreeDPoint mRotatedPoints[];
        ThreeDLine[] mLines;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // By default we don't get touch events, so enable them.
            setTouchEventsEnabled(true);
            
            // Advances from the saved background index, so each new engine starts on the next
            // picture in the cycle.
            GetNextBackground();
            LoadVerses();
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the 40 ms redraw loop and unregisters the listener that the constructor added.
            mHandler.removeCallbacks(mDrawCube);
            mPrefs.unregisterOnSharedPreferenceChangeListener(CubeEngine.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) 
        {
            // mVisible decides in drawFrame whether the redraw loop is rescheduled.
            mVisible = visible;
            if (visible) 
            {
            	//see if we have to go to the next content picture
            	if((SystemClock.elapsedRealtime()-LastVerseTime) > VerseInterval)
            	{
            		
            		if (!CheckDone) 
            		{
            			CheckDone = true;
            		}
            		
            		GetNextBackground();
            		
            		// Entries run from 0 to VersesCount-2; with 10 entries, index 9 wraps to 0, so
            		// the last entry produced by the split is never shown.
            		if(VerseIndex > (VersesCount-2))
            		{
            			VerseIndex=0;
            		}
            		
            		// Each entry is verse text, a tab, then its reference; an entry without a tab
            		// throws ArrayIndexOutOfBoundsException.
            		String temp[] = verses[VerseIndex].split("\t");
            		CurrentVerse=temp[0];
            		CurrentVerseBook=temp[1];
            		
            		//see if we are in upgrade mode
            		if(CurrentVerse.contains("Full Bible Verses application"))
            			UpgradeLinkActive=true;
            		else if(CurrentVerse.contains("If you like this application"))
            			UpgradeLinkActive=true;
            		else 
            			UpgradeLinkActive=false;
            		
            		//increment index
                	VerseIndex=VerseIndex+1;
                    if(VerseIndex > (VersesCount-2))
                    	VerseIndex=0;
            		
                    // Restarts both the verse interval and the share-button timeout in drawCube.
                    LastVerseTime=SystemClock.elapsedRealtime();
            		
            		//store the verse index
            		SharedPreferences pf=CubeWallpaper2.this.getSharedPreferences(CubeWallpaper2.PREFNAME , MODE_PRIVATE);
            		Editor editor=pf.edit();
            		// The already advanced index is saved, so the next start shows the following
            		// verse.
            		editor.putInt("verse", VerseIndex);
            		editor.commit();
            	}
            	
        		//if the license check returned don't allow, hide the verse text
            	if(Allow==false)
            		CurrentVerse="";
            	
                drawFrame();
            } 
            else 
            {
            	// Resetting alpha and bold makes the text fade in again from transparent the next
            	// time the wallpaper is shown.
            	alphavalue=0;
            	mTextPaint.setFakeBoldText(false);
            	mTextPaint2.setFakeBoldText(false);
                mHandler.removeCallbacks(mDrawCube);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The centre positions the text vertically and the figure horizontally in drawCube.
            mCenterX = width/2.0f;
            mCenterY = height/2.0f;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawCube);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            // The stored offset is not used by the drawing code; the call to drawFrame also
            // restarts the redraw loop.
            mOffset = xOffset;
            drawFrame();
        }
        
        /*
         * Store the position of the touch event so we can use it for drawing later
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            // Keeps the position only on finger lift; every other action clears it to -1. Taps
            // that act are handled in onCommand.
            if (event.getAction() == MotionEvent.ACTION_UP )
            {
                mTouchX = event.getX();
                mTouchY = event.getY();
            } 
            else 
            {
                mTouchX = -1;
                mTouchY = -1;
            }
            super.onTouchEvent(event);
        }
        
        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable. When sharing was requested, the
         * captured image is handed to the Share activity.
         */

        void drawFrame() 
        {
            final SurfaceHolder holder = getSurfaceHolder();

            // The returned frame is not used.
            holder.getSurfaceFrame();
            Canvas c = null;
	            try 
	            {
	                // lockCanvas can return null while the surface is not ready; then this frame
	                // is skipped, but the loop is still rescheduled below.
	                c = holder.lockCanvas();
	                if (c != null) 
	                {
	                    drawCube(c);
	                }
	            } 
	            finally 
	            {
	                if (c != null)
	                {
	                	holder.unlockCanvasAndPost(c);
	                }
	                
	                // Runs after the canvas is posted, because bmFaceBook is filled by drawCube
	                // during this same frame.
	                if(PostToFaceBook)
	                {
	                	PostToFaceBook=false;
	                	
	                	// convert bitmap to byte array
	                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                	bmFaceBook.compress(CompressFormat.JPEG, 100, baos);
	                	byte[] data = baos.toByteArray();
	                		
	                	//keep the image under 500000 bytes, rescaling and recompressing if needed
	                	int iSize=data.length;
	                	
	                	//request a bit smaller than the exact ratio
	                	if(iSize > 500000)
	                	{
	                		// Shrinks each side by the byte ratio minus 0.1: 800000 bytes gives f
	                		// = 0.625 - 0.1 = 0.525, so 720x1280 becomes 378x672. The result is
	                		// compressed once more and not measured again.
	                		float f=500000.0F/iSize;
	                		f=f-0.1F;
	                		int iWidth=(int)(bmFaceBook.getWidth()* f);
	                		int iHeight=(int)(bmFaceBook.getHeight()* f);
	                		bmFaceBook=Bitmap.createScaledBitmap(bmFaceBook, iWidth, iHeight, false);
	                		
	                		baos=new ByteArrayOutputStream();
	                		bmFaceBook.compress(CompressFormat.JPEG, 100, baos);
	                		data = baos.toByteArray();
	                	}
	                		
	                	
	                    Intent dialogIntent = new Intent(getBaseContext(), Share.class);
	                    verse="(" + CurrentVerseBook + ")  " + CurrentVerse;
	                    verse1=CurrentVerse;
	                    verse2=CurrentVerseBook;
	                    dialogIntent.putExtra("data", data);
	                    dialogIntent.putExtra("verse", verse);
	                    // A new-task flag is needed because the activity is started from a service
	                    // context, not from an activity.
	                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    getApplication().startActivity(dialogIntent);
	                	
	                }
	            }
            // Removing first keeps a single pending redraw, since drawFrame is also called from
            // offset, surface and visibility callbacks; 40 ms gives about 25 frames per second.
            mHandler.removeCallbacks(mDrawCube);
            if (mVisible) 
            {
                mHandler.postDelayed(mDrawCube, 40);
            }
        }

        private final Runnable mDrawCube = new Runnable() {
            public void run() 
            {
                drawFrame();
            }
        };
        
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			
			// Only the COMMAND_TAP action is handled here; every command is still passed to the
			// superclass.
			if (WallpaperManager.COMMAND_TAP.equals(action)) 
			{
				//see if this is the upgrade in demo mode
				if(y<=ClickableTop || (y >= ClickableBottom))
				{
					
				}
				else
				{
					if(UpgradeLinkActive)
					{
						Intent myIntent;

						// BuildTarget 1, 2 or 3 picks the store page to open; any other value
						// opens nothing.
						switch(BuildTarget)
						{
	                		case 1:
	                			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=evdabex.android.bibleverses.livewallpaper"));
	                			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                			startActivity(myIntent);
	                			break;
	                		case 2:
	                			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.amazonurl)));
	            				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            				startActivity(myIntent);
	                			break;
	                		case 3:
	                			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.handsterurl)));
	            				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            				startActivity(myIntent);
	                			break;
						}
					}
				}
				
				// The share hit box is open on the right; it only needs to be below
				// FaceBookClickableTop, above FaceBookClickableBottom and right of
				// FaceBookClickableLeft.
				if(y<=FaceBookClickableTop || (y >= FaceBookClickableBottom) || (x <= FaceBookClickableLeft))
				{
					
				}
				else
				{
					if(HideShare)
					{
						
					}
					else
					{
						// With no background there is nothing to snapshot.
						if(DisableShare || bm==null)
						{
							
						}
						else
						{
							// The snapshot is taken on the next frame; HideShare also hides the
							// button until the next fade-in finishes, so one tap cannot queue two
							// shares.
							PostToFaceBook=true;
							HideShare=true;
						}
					}
				}
				
			}
			
			return super.onCommand(action, x, y, z, extras, resultRequested);
			
		}
		
        /*
         * Draw the background, the verse text, the share button and the rotating cross
         */
        void drawCube(Canvas c) 
        {
            float y;
            Canvas c1 = null;
            
            //note bmFaceBook will be null unless we are trying to post to facebook
            
            boolean ShareButtonVisible=false;
            // Every translate below is undone by the matching restore at the end.
            c.save();
                        	
            if(bm != null)
			{
            	LastCanvasWidth=c.getWidth();
            	LastCanvasHeight=c.getHeight();
            	
				// if portrait then fill the canvas
            	// if landscape then scale to the width and center vertically
				if (c.getWidth() < c.getHeight()) 
				{
					if(bm.getWidth() != c.getWidth() || bm.getHeight() != c.getHeight())
					{
						bm = Bitmap.createScaledBitmap(bm, c.getWidth(), c.getHeight(), true);
					}
				}
				else
				{
					// In landscape only the width is matched, keeping the aspect: a 720x1280
					// picture on a 1280x720 canvas gives r = 1.78 and 1280x2275, drawn at y =
					// -(2275-720)/2 = -777.
					float r = (float) c.getWidth() / (float) bm.getWidth();
					if(bm.getWidth() != c.getWidth())
					{
						bm = Bitmap.createScaledBitmap(bm, c.getWidth(), (int)(bm.getHeight()*r), true);
					}
				}
				
				if (c.getWidth() < c.getHeight()) 
				{
					c.drawBitmap(bm, 0, 0, null);
				}
				else
				{
					//draw centered vertically
					
					c.drawBitmap(bm, 0, -((bm.getHeight() - c.getHeight()) / 2)	,null);
				}
			}
            
            // bmOld was cropped to the canvas size, so it is drawn at the origin on top of the new
            // background while its alpha runs down.
            if(bmOldAlpha>0)
            {
            	bmOldAlpha-=7;
            	if(bmOldAlpha<0)
            		bmOldAlpha=0;
            	
                if(bmOld !=null)
                {
                	bmPaint.setAlpha(bmOldAlpha);
                	c.drawBitmap(bmOld, 0, 0, bmPaint);
                }

            }
            else
            {
            	if(bmOld !=null)
            	{
            		bmOld=null;
            	}
            }
            
            // The snapshot copy is mutable so the verse and reference can be drawn onto it; the
            // figure and share button are not added to it. onCommand only sets the flag when bm is
            // not null.
            if(PostToFaceBook)
            {//we have clicked the post to facebook button so need to take shot of the canvas
            	bmFaceBook = bm.copy(Bitmap.Config.ARGB_8888, true);
            	c1=new Canvas(bmFaceBook);
            } 
            
			//see about fading in our text via rather hard coded alpha here
            if(alphavalue != 255)
			{
				// The values go 0, 4, ..., 252, then 256, which is clamped to exactly 255 so this
				// block stops running.
				alphavalue=alphavalue+alphachange;
				if(alphavalue>=255)
				{
					alphavalue=255;
					HideShare=false; //when we reach give the user chance to share (after timer delay) again
					if(SRadius>0)
					{
						mTextPaint.setShadowLayer(SRadius, 0, 0, SColor);
						mTextPaint2.setShadowLayer(SRadius, 0, 0, SColor);
					}
					mTextPaint.setFakeBoldText(true);
					mTextPaint2.setFakeBoldText(true);
				}
			}
	        mTextPaint.setAlpha(alphavalue);
	        mTextPaint2.setAlpha(alphavalue);
	    	
	        // The verse is wrapped to the canvas width and centred, with its block centred
	        // vertically on mCenterY.
	        StaticLayout sl = new StaticLayout(CurrentVerse, mTextPaint, c.getWidth(), Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
	        y = (float) (mCenterY - (sl.getHeight()*0.5));
            c.translate(0, y);
            sl.draw(c);
            
            if(PostToFaceBook)
            {
            	c1.translate(0, y);
            	sl.draw(c1);
            }
            
            // ClickableTop is the top of the verse block; ClickableBottom adds both layout
            // heights, even though the reference is drawn half a reference height lower.
            ClickableTop=y;
            
            // The reference uses opposite alignment, which puts it at the right edge, with four
            // trailing spaces as a margin.
            StaticLayout sl2 = new StaticLayout(CurrentVerseBook + "    ", mTextPaint, c.getWidth(),  Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
            c.translate(0, sl.getHeight() + (float) (sl2.getHeight()*0.5));
            sl2.draw(c);
            
            ClickableBottom=y+sl.getHeight()+sl2.getHeight();
            
            if(PostToFaceBook)
            {
            	c1.translate(0, sl.getHeight() + (float) (sl2.getHeight()*0.5));
            	sl2.draw(c1);
            }   
            
            // The share button's hit box starts where the verse band ends.
            FaceBookClickableTop=sl.getHeight()+y+sl2.getHeight();
            
			//TODO: What happens if rotate through 90 degrees
			if(alphavalue==255 && DisableShare==false && HideShare==false)
			{
				// With the default timeout of 30 s, the button shows for 35000 ms after the last
				// verse change and is hidden for good after that.
				if((SystemClock.elapsedRealtime()-LastVerseTime) > ((shareTimeout*1000)+(5*1000)))
				{//get rid of share button after the share timeout has elapsed so it's not accidentally clicked on
					HideShare=true;
				}
				else
				{
					if (c.getWidth() < c.getHeight())//only show in portrait mode 
					{
						// With the translations so far, the button's top lies two reference
						// heights below the end of the verse.
						c.translate(0, sl2.getHeight() + (float) (sl2.getHeight()*0.5));
						// A 100 px button on a 720 px canvas is drawn at x = 600, and its hit box
						// starts at 550.
						FaceBookClickableLeft=(float) (c.getWidth()-bmShareButton.getWidth() *1.2);
						c.drawBitmap(bmShareButton, FaceBookClickableLeft, 0, null);
						FaceBookClickableLeft-=bmShareButton.getWidth()/2;
						FaceBookClickableBottom=FaceBookClickableTop+bmShareButton.getHeight()+sl2.getHeight();
		                ShareButtonVisible=true;
					}
					else
					{
						HideShare=true; //need to make sure its set for next iteration
					}
				}
			}

            long now = SystemClock.elapsedRealtime();
            
            // Do the rotation.
            float xrot = 0.0f;
            // The angle in radians equals the seconds since the engine was built, so one full turn
            // takes about 6.3 s.
            float yrot = (now - mStartTime) / 1000.0f;
            rotateAndProjectPoints(xrot, yrot);
            
            // Needs the model to have at least seven points; point 6 minus point 0 in projected y,
            // divided by 1.8, sets the gap above the text.
            float CrossHeight=(float) ((mRotatedPoints[6].y-mRotatedPoints[0].y)/1.8);
            
            // The offset is relative to the current translation. Without the button the origin
            // ends at y - CrossHeight, which is above the verse by CrossHeight.
            if(ShareButtonVisible==false)
            	y=-(sl.getHeight() + CrossHeight + (float) (sl2.getHeight()*0.5));
            else
            	y=-(sl.getHeight() + CrossHeight + (sl2.getHeight() + bmShareButton.getHeight()));
            
            c.translate(mCenterX,y);
            
            //draw the cross unless disabled
            if(CrossVisible==1)
            	drawLines(c);
            	
            // Always restore the calling state for someone downstream
            c.restore();
        }

        /**
         * Rotates each point about the x axis by xrot, then about the y axis by yrot, and then
         * projects it by dividing by (4 - z/400). A point at z = 0 shrinks to a quarter of its
         * size, and one at z = 400 to a third.
         */
        void rotateAndProjectPoints(float xrot, float yrot) {
            int n = mOriginalPoints.length;
            for (int i = 0; i < n; i++) {
                ThreeDPoint p = mOriginalPoints[i];
                float x = p.x;
                float y = p.y;
                float z = p.z;
                float newy = (float) (Math.cos(xrot) * y + Math.sin(xrot) * z);
                float newz = (float) (-Math.sin(xrot) * y + Math.cos(xrot) * z);
                float newx = (float) (Math.cos(yrot) * x + Math.sin(yrot) * newz);
                newz = (float) (-Math.sin(yrot) * x + Math.cos(yrot) * newz);
                float screenX = newx / (4 - (newz / 400));
                float screenY = newy / (4 - (newz / 400));
                mRotatedPoints[i].x = screenX;
                mRotatedPoints[i].y = screenY;
                mRotatedPoints[i].z = 0;
            }
        }

        /**
         * Draws each segment between two projected points with the white 2 px stroke paint,
         * relative to the canvas origin set in drawCube.
         */
        void drawLines(Canvas c) {
            int n = mLines.length;
            for (int i = 0; i < n; i++) {
                ThreeDLine l = mLines[i];
                ThreeDPoint start = mRotatedPoints[l.startPoint];
                ThreeDPoint end = mRotatedPoints[l.endPoint];
                c.drawLine(start.x, start.y, end.x, end.y, mPaint);
            }
        }

        void drawTouchPoint(Canvas c) 
        {
            if ( (mTouchX >=0) && (mTouchY >= 0) && (mTouchY>ClickableTop))
            {
            }
        }
        
        /**
         * Cycles ImageIndex through 1..8; a saved 0 or 8 starts at 1. Shadows are cleared here and
         * each picture sets its own text colour and shadow, which drawCube applies once the
         * fade-in finishes.
         */
        void GetNextBackground()
        {
        	ImageIndex=ImageIndex+1;
        	if (ImageIndex>8)
        			ImageIndex=1;
        	
        	mTextPaint.setShadowLayer(0, 0, 0, Color.WHITE);
        	mTextPaint2.setShadowLayer(0, 0, 0, Color.WHITE);
        	
        	SRadius=0;
        	SColor=Color.WHITE;
        	
        	// Starts the fade-out of the old picture in drawCube.
        	bmOldAlpha=255;
        	
        	//keep the visible part of the current image for the fade out, then free it
        	if(bm!= null)
        	{
        		if(LastCanvasWidth>0)
        		{
	        		// Crops the centred visible part: for the 1280x2275 landscape example on a
	        		// 1280x720 canvas this is x = 0 and y = 777. If the bitmap is smaller than the
	        		// last canvas, no copy is made and no fade-out happens.
	        		int y = (bm.getHeight() - LastCanvasHeight) / 2;
	        		int x = (bm.getWidth() - LastCanvasWidth) / 2;
	        		
	        		if(y>=0 && x>=0)
	        			bmOld=Bitmap.createBitmap(bm, x, y, LastCanvasWidth, LastCanvasHeight, null, false);
        		}
        		
        		// bm is unusable after recycle; it stays null if the decode below fails.
        		bm.recycle();
        		// bm can no longer be used after recycle, so it is set to null; drawCube then
        		// skips the background and onCommand refuses a share until a decode succeeds.
        		bm=null;
        	}
        	
        	// Decode failures, including running out of memory, are swallowed; the index still
        	// advances and is saved below.
        	try{ 
        	switch(ImageIndex)
        	{
        		case 1:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p1);
        			mTextPaint.setColor(Color.WHITE);
        			mTextPaint2.setColor(Color.WHITE);
        			ImageName="p1";
        			break;
        		case 2:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p2);
        			mTextPaint.setColor(Color.BLACK);
        			mTextPaint2.setColor(Color.BLACK);
                	SRadius=3;
                	SColor=Color.WHITE;
        			ImageName="p2";
        			break;
        		case 3:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p3);
        			mTextPaint.setColor(Color.rgb(69, 9, 14));
        			mTextPaint2.setColor(Color.rgb(69, 9, 14));
        			{
        				SRadius=7;
        				SColor=Color.WHITE;
        			}
        			ImageName="p3";
        			break;
        		case 4:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p4);
        			mTextPaint.setColor(Color.WHITE);
        			mTextPaint2.setColor(Color.WHITE);
                	SRadius=3;
                	SColor=Color.BLACK;
        			ImageName="p4";
        			break;
        		case 5:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p5);
        			mTextPaint.setColor(Color.YELLOW);
        			mTextPaint2.setColor(Color.YELLOW);
                	SRadius=3;
                	SColor=Color.BLACK;
        			ImageName="p5";
        			break;
        		case 6:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p23);
        			mTextPaint.setColor(Color.WHITE);
        			mTextPaint2.setColor(Color.WHITE);
                	SRadius=4;
                	SColor=Color.WHITE;
        			ImageName="p23";
        			break;
        		case 7:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p24);
        			mTextPaint.setColor(Color.YELLOW);
        			mTextPaint2.setColor(Color.YELLOW);
                	SRadius=3;
                	SColor=Color.BLACK;
        			ImageName="p24";
        			break;
        		case 8:
        			bm = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.p13);
        			mTextPaint.setColor(Color.WHITE);
        			mTextPaint2.setColor(Color.WHITE);
                	SRadius=3;
                	SColor=Color.BLACK;
        			ImageName="p13";
        			break;
        	}
        	}
        	catch(Exception e)
        	{
        		
        	}
        	catch(OutOfMemoryError e)
        	{
        		
        	}
        	
        	
        	// The saved index lets LoadSavedSettings continue the cycle after a restart.
        	LastBackgroundTime=SystemClock.elapsedRealtime();
        	//store the background index
    		SharedPreferences pf=CubeWallpaper2.this.getSharedPreferences(CubeWallpaper2.PREFNAME , MODE_PRIVATE);
    		Editor editor=pf.edit();
    		editor.putInt("background", ImageIndex);
    		editor.commit();
        }
        
        

        
        /**
         * Reads verses.txt for Version 1 installs, and versesF.txt otherwise. Entries are
         * separated by '|', and each entry has a tab between text and reference. The verse shown
         * first is taken here, and the index moves past it without being saved.
         */
        private void LoadVerses()
        {
            AssetManager am = CubeWallpaper2.this.getAssets();
            
            String temp="";
   
            try 
            { 
            	InputStream inputStream;
            	
            	if(Version==1)
            		inputStream= am.open("verses.txt");
            	else
            		inputStream= am.open("versesF.txt");
            	
            	temp = inputStreamToString(inputStream);
            } 
            catch (IOException e)
            {
            	e.printStackTrace();
            }
            
            // An empty or unreadable file leaves verses unset.
            if(temp.length()>0)
            {
            	verses=temp.split("\\|");
            	VersesCount=verses.length;
            }
            
            // The verse interval counts from when the verses are loaded.
            LastVerseTime=SystemClock.elapsedRealtime();
            
            if(VerseIndex > (VersesCount-2))
    			VerseIndex=0;
    		
    		String temp1[] = verses[VerseIndex].split("\t");
    		CurrentVerse=temp1[0];
    		CurrentVerseBook=temp1[1];
    		
           	//increment index
            VerseIndex=VerseIndex+1;
            
        }
        
        /**
         * Reads the stream line by line and ends each line with a newline, so the text always ends
         * in "\n". Both streams are closed before returning.
         */
        public String inputStreamToString(InputStream is) throws IOException 
        {
            StringBuffer sBuffer = new StringBuffer();
            DataInputStream dataIO = new DataInputStream(is);
            String strLine = null;
            while ((strLine = dataIO.readLine()) != null)
            {
                sBuffer.append(strLine + "\n");
            }
            dataIO.close();
            is.close();

            return sBuffer.toString();
            
        }
        
        private void LoadSavedSettings()
        {
            //see if there's a return index saved
        	SharedPreferences pf=CubeWallpaper2.this.getSharedPreferences(CubeWallpaper2.PREFNAME , MODE_PRIVATE);
        	
        	// A missing FirstRun key marks the first start of this build. Version becomes 1 if a
        	// "background" index already exists from an older install, and 2 otherwise, and the
        	// result is stored for later starts.
        	int FirstRun=pf.getInt("FirstRun" , -1);
        	
        	if(FirstRun==-1)
        	{
        		Editor editor=pf.edit();
        		editor.putInt("FirstRun", 1);
        		
        		//if old version we will have old preferences screen content
        		int SavedBackground = pf.getInt("background" , -1);
        		if(SavedBackground==-1)
        			Version=2;
        		else
        			Version=1;
        		
        		editor.putInt("Version", Version);
        		
        		editor.commit();
        	}
        	else
        	{
        		Version=pf.getInt("Version",2);
        	}
        	
        	// Restores the last background and verse indexes; onCreate then advances the
        	// background past the saved one.
        	ImageIndex=pf.getInt("background" , 0);
        	
        	VerseIndex=pf.getInt("verse" , 0);

            // Defaults are 60000 ms for the verse and 3600000 ms for the background.
            // onSharedPreferenceChanged later replaces VerseInterval with the "verse_timeout"
            // value.
            VerseInterval=pf.getInt("verseinterval" , 1000*60*1);//1 minute
            BackGroundInterval=pf.getInt("backgroundinterval" , (1000*60*60));
    		
        }
        
        public void InitScreenMetrics()
        {
        	
	    	 // The screen size class sets the text scale and the share button image: 2x with the
	    	 // big button for extra-large screens, 1.5x with the big button for large screens, and
	    	 // 1x with the normal button otherwise.
	    	 if((CubeWallpaper2.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
	     	 {
	    		 FontModifier=2; //want twice size for extra large screens
	    		 bmShareButton = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.btnsavebig);
	     	 }
	    	 else
	    		 if((CubeWallpaper2.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		     	 {
	    			 FontModifier=1.5F;
		    		 bmShareButton = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.btnsavebig);
		     	 }
	    		 else
	    			 if((CubeWallpaper2.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			     	 {
	    				 FontModifier=1;
			    		 bmShareButton = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.save);
			     	 }
	    			 else
	    				 if((CubeWallpaper2.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
				     	 {
	    					 FontModifier=1;
				    		 bmShareButton = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.save);
				     	 }
	    				 else
	    				 {
	    					 FontModifier=1;
	    					 bmShareButton = BitmapFactory.decodeResource(CubeWallpaper2.this.getResources(), R.drawable.save);
	    				 }
        	}
        
        /**
         * True only between a visible callback and the next hide or surface destruction; drawFrame
         * keeps the loop running only while it is set.
         */
        private boolean mVisible;
    }
}
