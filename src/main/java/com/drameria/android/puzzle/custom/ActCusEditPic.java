/*
 * Lets the user pick a picture from the gallery or take one with the camera, shows a downsampled
 * copy in an ImageView, and overlays a rectangle view that one finger drags and two fingers
 * resize. On save, the rectangle's place and size are mapped from view coordinates onto a freshly
 * decoded bitmap, and that region is cut, scaled to screen width by viablePicHeight and written as
 * a JPEG together with a one-third-size thumbnail. onCreate computes the sizes and launches the
 * picker, onActivityResult decodes the result and sizes the rectangle, and the touch listener then
 * moves and resizes it. The committed rectangle size, the pending pinch deltas and the touch
 * baselines are fields shared by these handlers. Save, cancel and a picker result other than OK
 * each return to ActCusGrid and finish this activity.
 */
package com.drameria.android.puzzle.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ff.android.puzzle.vehicle.R;
import com.drameria.android.puzzle.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;

public class ActCusEditPic extends Activity {

	
	/**
	 * Value of the "from" extra; only a case-insensitive match with MyApp.ADD_PICTURE_FROM_GALLERY
	 * opens the gallery, and any other value opens the camera.
	 */
	private String addPicFrom;
	
	
	
	/**
	 * Request codes let onActivityResult tell the two launches apart; both are handled alike,
	 * except that the gallery Uri comes from the result data.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_GALLERY = 2;
	
	
	
	private ImageView picImg ;
	
	
	/**
	 * For the camera this is set before launch to a file in the external cache; for the gallery it
	 * is replaced by the result's Uri. Every decode, including the one at save time, reads from
	 * it.
	 */
	private Uri picUri;

	
	// largest thumbnail dimension in pixels used by getPreview
	private int THUMBNAIL_SIZE = 480;
	
	
	private MyApp mApp;
	
	
	
	private DisplayMetrics displayMetrics;
	
	/**
	 * Width-to-height ratio returned by MyApp for the screen size; the cut rectangle keeps this
	 * aspect when it is first sized and when it is zoomed.
	 */
	private float ratioWidthHeight;
	
	
	/**
	 * Screen height minus the ad-bar height and the status bar height, e.g. 1920 - 150 - 50 =
	 * 1720; also the height of the saved picture.
	 */
	private int viablePicHeight;
	
	
	private MyRectView myRectView;
	
	/**
	 * Finger positions recorded when the second finger goes down; zoomImage measures the change in
	 * finger spread against them.
	 */
	private int startPoint1X;// first touch point when the pinch starts (view coordinates)
	private int startPoint1Y;
	private int startPoint2X;
	private int startPoint2Y;
	
	/**
	 * Offset of the finger inside the rectangle view when it went down; moveImage subtracts it so
	 * the rectangle does not jump under the finger.
	 */
	private float floatDownX,floatDownY;
	/**
	 * Pending size change during a pinch; it is drawn but added to rectWidth/rectHeight only in
	 * setFinalSize.
	 */
	private int zoomHeight;
	private int zoomWidth;
	
	/**
	 * Committed rectangle size; these defaults are replaced in onActivityResult once a picture is
	 * loaded.
	 */
	private int rectWidth = 200;
	private int rectHeight = 300;
	
	private static final float CUT_RATIO_MIN = 0.6f;// new rect's width and height are at least 0.6 of picImgView
	private static final float CUT_RATIO_DEFAULT = 0.8f;/// at first the cut rect is 0.8 of the fitted picture size
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.custom_editpic);
	        
	        
	        // The launching intent must carry extras; if getExtras() returns null this line throws
	        // before the layout is wired.
	        addPicFrom = getIntent().getExtras().getString("from");
	        
	        mApp = (MyApp)getApplicationContext();
	        
	        
	        displayMetrics = getResources().getDisplayMetrics();
	        // The ad-bar height is reused as the height of the bottom button bar set up below.
	        int adViewMeasureHeight = mApp.getAdViewMeasureHeight(displayMetrics.widthPixels);
	        
	        ratioWidthHeight=mApp.getRatioWidthHeight(displayMetrics.widthPixels, displayMetrics.heightPixels);
	        
	        viablePicHeight = displayMetrics.heightPixels - adViewMeasureHeight -mApp.getStatusBarHeight();
	        
	        
	       
	        LinearLayout editPicButtonsLinearLayout = (LinearLayout)findViewById(com.ff.android.puzzle.vehicle.R.id.editPicButtonsLinearLayout);
	        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, adViewMeasureHeight);
	        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        editPicButtonsLinearLayout.setLayoutParams(params1);
	        
	        ImageButton customEditPicSaveBtn = (ImageButton)findViewById(com.ff.android.puzzle.vehicle.R.id.customEditPicSaveBtn);
	        ImageButton customEditPicCancelBtn = (ImageButton)findViewById(com.ff.android.puzzle.vehicle.R.id.customEditPicCancelBtn);
	        
	        
	        picImg = (ImageView)findViewById(com.ff.android.puzzle.vehicle.R.id.editPicPicImgView);          

	        
	        myRectView = (MyRectView)findViewById(com.ff.android.puzzle.vehicle.R.id.editPicMyRectView);
	        // The listener returns true, so the rectangle view receives every event of a gesture,
	        // not only the down event.
	        myRectView.setLongClickable(true);       
	        
	        myRectView.setOnTouchListener(new MyTouchListener());
	        
	        
	        
	        customEditPicCancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
   
					backToGrid();   	
				}
			});
	        
	        
	        // Returns to the grid even when the cut fails, because cutAndResizeBitmap catches its
	        // own errors.
	        customEditPicSaveBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cutAndResizeBitmap();

					
					
					backToGrid();
					
					
				}
			});
	        
	        
	        
	        // The picker is started immediately; its result arrives in onActivityResult.
	        openActivity();
	        

	}
	
	
	
	
	
	private void cutAndResizeBitmap(){
		
    	// A null path means no writable storage; only a toast is shown, nothing is written, and
    	// the caller still leaves the screen.
    	if (mApp.getExternalStoragePath() == null) {
			Toast.makeText(this, com.ff.android.puzzle.vehicle.R.string.NO_SDCARD, Toast.LENGTH_LONG).show();

		} else {
			//save the bitmap to jpg
			Calendar calendar = Calendar.getInstance();
			// One timestamp feeds both names, so each picture and its thumbnail share the same
			// time.
			Date timenow =calendar.getTime(); 
	         
			File f=new File(mApp.getCustomPictureFolder()+"/"+mApp.buildCustomPictureName(timenow));
			File fThumbnail = new File(mApp.getCustomThumbnailFolder()+"/"+mApp.buildCustomThumbnailName(timenow));
	         
	         // create folder if it is not existing
	         f.getParentFile().mkdirs();
	         fThumbnail.getParentFile().mkdirs();
	         
	         try{
	        	 // The Uri is decoded again with the same sample size used for display. A null
	        	 // bitmap here throws at the next line and is caught below.
	        	 Bitmap thumbnailBitmap = getThumbnailWithUri();
	        	 // Each value is a fraction of the ImageView size times the bitmap size, e.g. top
	        	 // 100 in a 1000-pixel-high view over a 2000-pixel-high bitmap gives row 200. Left
	        	 // is taken relative to picImg's left.
	        	 int point1YInPicImg = (int)(((float)myRectView.getTop()/(float)picImg.getHeight())*(float)thumbnailBitmap.getHeight());
	        	 int point1XInPicImg = (int)(((float)(myRectView.getLeft()-picImg.getLeft())/(float)picImg.getWidth())*(float)thumbnailBitmap.getWidth());
	        	 int cutWidth = (int)((float)myRectView.getWidth()/(float)picImg.getWidth()*(float)thumbnailBitmap.getWidth());
	        	 int cutHeight = (int)((float)myRectView.getHeight()/(float)picImg.getHeight()*(float)thumbnailBitmap.getHeight());
				
				 // Bitmap.createBitmap throws if the region runs past the bitmap; the catch below
				 // then leaves no picture written.
				 Bitmap bitmapCut= Bitmap.createBitmap(thumbnailBitmap,point1XInPicImg, point1YInPicImg, cutWidth, cutHeight);
				 // The cut is stretched to exactly screen width by viablePicHeight, whatever its
				 // own size.
				 Bitmap bitmapCutResize = Bitmap.createScaledBitmap(bitmapCut, displayMetrics.widthPixels, viablePicHeight, true);
				 FileOutputStream fOut=new FileOutputStream(f);
				 // Flushes only when compress reports success; the stream is closed either way
				 // unless an exception skips it.
				 if (bitmapCutResize.compress(Bitmap.CompressFormat.JPEG, 80, fOut)) {
					 fOut.flush();
				 }
				 fOut.close();
					
					
				//create the thumbnail
				Bitmap bitmapCutResizeScaled = Bitmap.createScaledBitmap(bitmapCutResize, displayMetrics.widthPixels / 3, viablePicHeight / 3, true);
				FileOutputStream fOutThumbnail=new FileOutputStream(fThumbnail);
				if (bitmapCutResizeScaled.compress(Bitmap.CompressFormat.JPEG, 70, fOutThumbnail)) {
					fOutThumbnail.flush();
				}
				fOutThumbnail.close();
				 
			} catch (Exception e) {
				e.printStackTrace();
			}

	    }
	}
	
	
	/**
	 * One pointer drags the rectangle; two pointers resize it.
	 */
	private class MyTouchListener implements View.OnTouchListener 
    {  
        @Override  
        public boolean onTouch(View view, MotionEvent event)
        {  
            
            // getAction() is compared whole, so the deprecated pointer constants match only for
            // the pointer indexes they encode.
            if(event.getPointerCount() == 1){
            	switch(event.getAction()){  
            	case MotionEvent.ACTION_MOVE: 
            		moveImage(event);
            		break;
            	case MotionEvent.ACTION_DOWN: 
            		
            		Log.d(getClass().getName(), "picImgView==========getTop="+picImg.getTop());
            		
            		
            		// Finger position relative to the rectangle view, kept as the drag offset.
            		floatDownX = event.getX();
            		floatDownY = event.getY();
            		break;
            	case MotionEvent.ACTION_UP: break;
            	case MotionEvent.ACTION_POINTER_1_DOWN: break;
            	case MotionEvent.ACTION_POINTER_1_UP: break;
            	case MotionEvent.ACTION_POINTER_2_UP: break;
            	case MotionEvent.ACTION_POINTER_2_DOWN: break;
            	}
            		
            } else if(event.getPointerCount() == 2){
            	switch(event.getAction()){  
            	
            	//two fingers move: zoom the rect
            	case MotionEvent.ACTION_MOVE: 
            		zoomImage(event);
            		break;
            	case MotionEvent.ACTION_DOWN: 
            		break;
            	case MotionEvent.ACTION_UP: break;
            	// The first finger lifted, so the finger at index 1 stays; its position becomes
            	// the new drag offset and the pinch size is committed.
            	case MotionEvent.ACTION_POINTER_1_UP: 
             		Log.d(getClass().getName(), "========ACTION_POINTER_1_UP");
             		floatDownX = event.getX(1);
            		floatDownY = event.getY(1);
            		setFinalSize();
             		break;
            	case MotionEvent.ACTION_POINTER_2_UP: 
            		Log.d(getClass().getName(), "========ACTION_POINTER_2_UP");
            		// The second finger lifted; the finger at index 0 becomes the drag offset.
            		floatDownX = event.getX(0);
            		floatDownY = event.getY(0);
            		setFinalSize();
            		break;
            		
            	// two finger down    
            	case MotionEvent.ACTION_POINTER_1_DOWN: 
            		 Log.d(getClass().getName(), "========ACTION_POINTER_1_DOWN");
             		 // Baseline spread for the pinch; zoomImage compares each move against it.
             		 startPoint1X = (int)event.getX(0);
             		 startPoint1Y =  (int)event.getY(0);
             		 startPoint2X = (int)event.getX(1);
             		 startPoint2Y =  (int)event.getY(1);
            		break;
            	case MotionEvent.ACTION_POINTER_2_DOWN: 
            		Log.d(getClass().getName(), "========ACTION_POINTER_2_DOWN");
            		startPoint1X = (int)event.getX(0);
            		startPoint1Y =  (int)event.getY(0);
            		startPoint2X = (int)event.getX(1);
            		startPoint2Y =  (int)event.getY(1);
           		break;
           	}
       }
        	
        	
            // Consumes every event, so gestures are not passed to views beneath.
            return true; 
        } 
    } 
	
	
	
	/**
	 * Starts the grid and finishes this activity, so Back does not return to the editor.
	 */
	private void backToGrid(){
		
        Intent intentIndex = new Intent();
		intentIndex.setClass(ActCusEditPic.this,ActCusGrid.class);
		ActCusEditPic.this.startActivity(intentIndex);
		ActCusEditPic.this.finish();

		
	}

	
	private void openActivity(){

		// A null addPicFrom throws here. A failed launch, such as no app handling the intent, is
		// only printed, and the screen stays without a picture.
		if (addPicFrom.equalsIgnoreCase(MyApp.ADD_PICTURE_FROM_GALLERY)){
			
			try {
				// open gallery to choose a pic
				Intent intent = new Intent();
	            intent.setType("image/*");
	            intent.setAction(Intent.ACTION_GET_CONTENT);
	            
	            
	            ActCusEditPic.this.startActivityForResult(intent, REQUEST_CODE_GALLERY);
	            
			} catch(Exception e) {
				System.out.println(e.getMessage()); 
			}
		

			
		}else{
			
			try {
			
				//open camera to take a photo
			    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // The camera writes the photo here, as its result may carry no data.
			    picUri = Uri.fromFile(new File(getExternalCacheDir(), "camera.jpg"));
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
			    
			    ActCusEditPic.this.startActivityForResult(intent, REQUEST_CODE_CAMERA);
			
			} catch(Exception e) {
				System.out.println(e.getMessage()); 
			}

			
		}
	}

	
	private void showMyRectTooSmallSize(){
		
		Toast.makeText(this, "The Rect is too small !!", Toast.LENGTH_SHORT).show();
	}
	
	
	
	public void popupBitmapTooSmallNoticeMsg(){
		
		
new AlertDialog.Builder(this)
		.setTitle("Notice")
		.setMessage("The bitmap is too small.")
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {

					}
				}).show();
	}

	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		// Other request codes go straight to super.
		if (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_GALLERY) {
			try {
			
				switch( resultCode ){
				case RESULT_OK:
				    if (requestCode == REQUEST_CODE_GALLERY) {
				    	// The camera result is read from the picUri set before launch, so only the
				    	// gallery result is read here.
				    	picUri = intent.getData();
				    }
				    
				    // If decoding returns null, the log line throws, the catch below prints it and
				    // the rectangle keeps its defaults.
				    Bitmap bitmap=getThumbnailWithUri();
				    Log.d(getClass().getName(), "bitmap widht="+bitmap.getWidth()+" height="+bitmap.getHeight());
				    picImg.setImageBitmap(bitmap);
				    
				    
				    //calculate the rect size
				    float ratioBitmap = (float)bitmap.getWidth()/(float)bitmap.getHeight();
				    // The bitmap is narrower than the target ratio, so width drives. E.g. ratio
				    // 0.6, bitmap 1000x2000 (ratio 0.5), viablePicHeight 1720: rectWidth =
				    // 1720*0.5*0.8 = 688, rectHeight = 688/0.6 = 1146.
				    if (ratioBitmap < ratioWidthHeight){// by width
				    	if(bitmap.getHeight() > viablePicHeight){
				    		rectWidth = (int)(viablePicHeight * ratioBitmap * CUT_RATIO_DEFAULT);
				    	}else{
				    		rectWidth =(int)( bitmap.getHeight() * ratioBitmap * CUT_RATIO_DEFAULT);
				    	}
				    	rectHeight = (int)(rectWidth /ratioWidthHeight );
				    	
				    }else{// by height
				    	// Height drives: e.g. bitmap 2000x1000 (ratio 2), screen width 1080:
				    	// rectHeight = 1080/2*0.8 = 432, rectWidth = 432*0.6 = 259.
				    	if(bitmap.getWidth() > displayMetrics.widthPixels){
				    		rectHeight = (int)(displayMetrics.widthPixels/ratioBitmap * CUT_RATIO_DEFAULT);
				    	}else{
				    		rectHeight = (int)(bitmap.getWidth() / ratioBitmap  * CUT_RATIO_DEFAULT);
				    	}

				    	rectWidth = (int)(rectHeight * ratioWidthHeight);
				    }
				    
				    
				    myRectView.setSize(rectWidth, rectHeight);
				    // Raised above the ImageView so the rectangle draws on top and receives the
				    // touches.
				    myRectView.bringToFront();

				    myRectView.postInvalidate();
				    
					
					///show notice toast
					if (MyApp.CUSTOM_EDITPIC_ZOOM_RECT_TOAST_TIMES > 0){
						Toast.makeText(this, this.getString(com.ff.android.puzzle.vehicle.R.string.CUSTOM_EDITPIC_ZOOM_RECT_TOAST), Toast.LENGTH_LONG).show();
						MyApp.CUSTOM_EDITPIC_ZOOM_RECT_TOAST_TIMES -- ;
					}
					
				   
				     break;
				    
				     
				// Any result other than OK, such as a cancel, returns to the grid.
				default:
				     Intent intentIndex = new Intent();
					intentIndex.setClass(ActCusEditPic.this,ActCusGrid.class);
					ActCusEditPic.this.startActivity(intentIndex);
					ActCusEditPic.this.finish();
					
				    break;
				    
				  }
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
	        
	        super.onActivityResult(requestCode, resultCode, intent);

	}
	

	public String getExternalStoragePath() {
		        String sdDir = null;
		        // Returns null unless storage is mounted and its root is writable.
		        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		        if (sdCardExist && Environment.getExternalStorageDirectory().canWrite())  {

		            sdDir = Environment.getExternalStorageDirectory().getPath();

		        }
		        return sdDir;
		    }
	
	
	
	public  Bitmap getThumbnailWithUri() throws FileNotFoundException, IOException {
	    // The stream is read twice: first for the bounds only, then for the pixels, so it is
	    // reopened before the second decode.
	    InputStream input = this.getContentResolver().openInputStream(picUri);

	    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
	    onlyBoundsOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
	    input.close();
	    
	    //check bitmap's heigth and width
	    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
	        return null;

	    // Averages the per-axis integer ratios: e.g. a 4000x3000 image with viablePicHeight 1720
	    // and width 1080 gives (3000/1720 + 4000/1080)/2 = (1+3)/2 = 2. Images smaller than the
	    // screen give 0, which is clamped to 1 below.
	    int originalSize = (onlyBoundsOptions.outHeight/viablePicHeight + onlyBoundsOptions.outWidth/displayMetrics.widthPixels)/2 ;

	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inSampleSize = originalSize;
	    if(bitmapOptions.inSampleSize <1){
	    	bitmapOptions.inSampleSize = 1;
	    }

	    input = this.getContentResolver().openInputStream(picUri);
	    Bitmap bitmap=BitmapFactory.decodeStream(input, null, bitmapOptions);
	    input.close();
	    return bitmap; 
	}
	
	
	private static int getPowerOfTwoForSampleRatio(double ratio){
		  // Largest power of two not above the floored ratio, e.g. 5.7 -> 5 -> 4; ratios below 1
		  // give 1.
		  int k = Integer.highestOneBit((int)Math.floor(ratio));
		  if(k==0) return 1;
		  else return k;
	}
	
	// decode a downsampled preview of the image file
	private Bitmap getPreview(URI uri) {
	    // new File(URI) accepts only a file: URI and throws for others.
	    File image = new File(uri);

	    BitmapFactory.Options bounds = new BitmapFactory.Options();
	    bounds.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(image.getPath(), bounds);
	    if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
	        return null;

	    // Takes the longer side, e.g. 2400x1600 gives 2400, and 2400/480 = 5. A result below 1 is
	    // treated as 1 by the decoder.
	    int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
	            : bounds.outWidth;

	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
	    return BitmapFactory.decodeFile(image.getPath(), opts);
	}
	
	
	
	private void moveImage(MotionEvent event){    
        
        Log.d(getClass().getName(), "picImg========getLeft="+picImg.getLeft()+"====getRight="+picImg.getRight());
        
        //+calculate the new left top right bottom
        int intL = (int)event.getRawX()-(int)floatDownX;
        int intT = 0;
        intL = intL - picImg.getLeft();
        
        // Top is measured up from the screen bottom: e.g. ad bar 150, image height 1720, screen
        // 1920, rawY 900, offset 50 gives 150 + 1720 - 1020 - 50 = 800.
        intT = mApp.getAdViewMeasureHeight(displayMetrics.widthPixels) + picImg.getHeight() - (displayMetrics.heightPixels - (int)event.getRawY()) -(int)floatDownY;
        

        int intR = 0;
        intR = intL + rectWidth ;
        
        
        int intB = 0;
        intB = intT + rectHeight;
        

    	//check if out of picImgView range
        if(intL < picImg.getLeft()){
        	intL = picImg.getLeft();
        	intR = intL + rectWidth ;
        }
        
        if(intT < picImg.getTop()){
        	intT = picImg.getTop();
        	intB = intT + rectHeight ;
        }
        
        
        if(intR > picImg.getRight()){
        	intR = picImg.getRight() ;
        	intL = intR - rectWidth;
        }
        
        if(intB > picImg.getBottom()){
        	intB = picImg.getBottom() ;
        	intT = intB - rectHeight;
        }
        
        
        //+draw the new rect
        
        myRectView.layout(intL, intT, intR, intB);
               
        
		myRectView.postInvalidate();

      }
	
	
	private void zoomImage(MotionEvent event){    
        
        //+calculate the new left top right bottom
        
        int point1X = (int)event.getX(0);
        int point1Y = (int)event.getY(0);
      
        int point2X = (int)event.getX(1);
        int point2Y = (int)event.getY(1);
        
        // Positive when the fingers have spread horizontally since the pinch began, negative when
        // they have closed.
        int tempZoomWidth = Math.abs(point1X - point2X) - Math.abs((startPoint1X -  startPoint2X));
        int tempZoomHeight = Math.abs(point1Y - point2Y) - Math.abs((startPoint1Y -  startPoint2Y));
        
        
        
        //zoom by width or zoom by height
        if (Math.abs(tempZoomWidth) >= Math.abs(tempZoomHeight)){
        	tempZoomHeight = (int)(tempZoomWidth/ratioWidthHeight);
        }else{
        	tempZoomWidth = (int)(tempZoomHeight*ratioWidthHeight);
        }
        
        // Limits growth so the right and bottom edges stay inside picImg, measured from the
        // committed size.
        if(myRectView.getLeft() + rectWidth + tempZoomWidth > picImg.getRight()){
        	tempZoomWidth = picImg.getRight() - myRectView.getLeft() - rectWidth;
        	tempZoomHeight = (int)(tempZoomWidth/ratioWidthHeight);
        }
        
        if(myRectView.getTop() + rectHeight + tempZoomHeight > picImg.getBottom()){
        	tempZoomHeight = picImg.getBottom() - myRectView.getTop() - rectHeight;
        	tempZoomWidth = (int)(tempZoomHeight*ratioWidthHeight);
        }
        
        
        //zoom need to be enlarged
        if(((float)(rectWidth + tempZoomWidth) / (float)picImg.getWidth()) < CUT_RATIO_MIN 
		         && ((float)(rectHeight + tempZoomHeight) / (float)picImg.getHeight()) < CUT_RATIO_MIN){
        	
        	if(ratioWidthHeight >= (float)picImg.getWidth() / (float)picImg.getHeight()){
        		tempZoomWidth = (int)((float)picImg.getWidth()*CUT_RATIO_MIN) - rectWidth;
        		tempZoomHeight = (int)(tempZoomWidth/ratioWidthHeight);
        	}else{
        		tempZoomHeight = (int)((float)picImg.getHeight()*CUT_RATIO_MIN) - rectHeight;
        		tempZoomWidth = (int)(tempZoomHeight*ratioWidthHeight);
        	}
			
		}
        
        
        // Kept as pending only; rectWidth/rectHeight stay fixed so each move is measured from the
        // pinch start.
        zoomHeight = tempZoomHeight;
        zoomWidth = tempZoomWidth;
        
        
 
        myRectView.setSize( rectWidth + zoomWidth, rectHeight + zoomHeight);
        
        myRectView.postInvalidate();
        // The top-left corner stays fixed; only the right and bottom edges move.
        myRectView.layout(myRectView.getLeft(), myRectView.getTop(), myRectView.getLeft() + rectWidth + zoomWidth, myRectView.getTop() + rectHeight + zoomHeight);

		myRectView.postInvalidate();
       
      }
	
	/**
	 * Commits the pinch deltas, then resets them, so a call with no pinch move in between adds
	 * nothing.
	 */
	private void setFinalSize(){
		
		rectHeight = rectHeight + zoomHeight ;
		rectWidth = rectWidth + zoomWidth;
		zoomHeight = 0;
		zoomWidth = 0;
		
	}
	
	
}
