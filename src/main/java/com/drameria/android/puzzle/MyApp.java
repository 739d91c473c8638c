/*
 * Acts as the process-wide store and helper for the puzzle screens. It keeps two Properties files
 * in private storage, one for settings, last play, best scores and run counts and one for custom
 * pictures. Callers get the cached Properties object, change it and pass it back to saveFile or
 * saveCustomPropFile, which replace the cache and rewrite the whole file. It also lists built-in
 * picture sequence numbers by reflection, sizes the ad banner and board, finds custom pictures on
 * external storage, builds share intents and supplies random ad targeting values. onCreate has to
 * run before anything else because it loads the save file, writes first-run defaults and counts
 * the launch.
 */
package com.drameria.android.puzzle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.ff.android.puzzle.vehicle.R;
import com.google.ads.AdRequest;
import com.drameria.android.puzzle.custom.ComparatorCustomFileName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

/**
 * As an Application subclass there is one instance per process, so its cached Properties, picture
 * list, location and ad values are shared by every component that reaches it through the context.
 */
public class MyApp extends Application {

	public static final String TAG = MyApp.class.getName();
	
	public static final String SAVE_FILE_NAME = "save";
	public static final String BASE_BLOCK_ID = "10000";

	/**
	 * Drawable field names that start with the picture prefix are puzzle pictures, and the rest of
	 * the name is the sequence number. The thumbnail prefix begins with "t_", so thumbnail fields
	 * never pass the picture prefix check.
	 */
	public static final String PIC_STARTSWITH = "apic_";
	public static final String PIC_THUMBNAIL_STARTWITH = "t_apic_";

	public static final String FONT_FILE = "fonts/font.ttf";
	
	public static final String CUSTOM_FILE_EXTENTION = ".chr";
	public static final String CUSTOM_PICTURE_FOLDER = "custom";
	public static final String CUSTOM_THUMBNAIL_FOLDER = "thumbnails";
	public static final String CUSTOM_PICTURE_NAME_PREFIX = "custom_";
	public static final String CUSTOM_THUMBNAIL_NAME_PREFIX = "thumbnail_";
	public static final String CUSTOM_PROPFILE_NAME = "custom";
	public static final String SHARE_PICTURE_FOLDER = "share";
	
	// Google Advertisement X320 Y50
	//计算公式：图片的缩放比例（屏幕实际宽度/基准宽度320），实际显示高度=基准高度*图片的缩放比例，实际显示宽度=基准宽度*图片的缩放比例
	public static final int ADMOB_STANDARD_BANNER_WIDTH = 320;
	public static final int ADMOB_STANDARD_BANNER_HEIGHT = 50;
	
	/**
	 * These banner heights are picked by screen width: up to 240 px, up to 320 px, and anything
	 * wider.
	 */
	public static final int AD_HEIGHT_QVGA = 38;
	public static final int AD_HEIGHT_HVGA = 50;
	public static final int AD_HEIGHT_WVGA = 75;
	
	//	QVGA 240x320
	//	HVGA 320x480
	//	WVGA 480x800
	final static public int DEFAULT_COLS = 4;
	final static public int DEFAULT_ROWS = 5;
	final static public boolean DEFAULT_MUSIC_ON = true;
	final static public boolean DEFAULT_SOUND_ON = true;
	final static public int DEFAULT_MENU_HINT_TIMES = 3;
	final static public int DEFAULT_MENU_VIEW_TIMES = 3;
	
	final static public String PROP_KEYNAME_SETTINGS_COLS = "setting.cols";	
	final static public String PROP_KEYNAME_SETTINGS_ROWS = "setting.rows";
	final static public String PROP_KEYNAME_SETTINGS_MUSIC = "setting.music";
	final static public String PROP_KEYNAME_SETTINGS_SOUND = "setting.sound";
	
	final static public String PROP_KEYNAME_LASTPLAY_MOVES = "lastplay.moves";
	final static public String PROP_KEYNAME_LASTPLAY_TIME = "lastplay.time";
	final static public String PROP_KEYNAME_LASTPLAY_ROWS = "lastplay.rows";
	final static public String PROP_KEYNAME_LASTPLAY_COLS = "lastplay.cols";
	final static public String PROP_KEYNAME_LASTPLAY_BLOCKS = "lastplay.blocks";
	final static public String PROP_KEYNAME_LASTPLAY_ISFINISHED = "lastplay.isfinished";
	
	public final static String PROP_KEYNAME_LASTPLAY_PIC_SEQNO = "lastplay.picseqno";
	public final static String CUSTOM_LASTPLAY_PIC_DATE = "lastplay.picdate";
	public final static String PROP_KEYNAME_LASTPLAY_MENU_HINT_TIMES = "lastplay.hinttimes";
	public final static String PROP_KEYNAME_LASTPLAY_MENU_VIEW_TIMES = "lastplay.viewtimes";
	
	/**
	 * Best-score keys are these prefixes followed by ".<picture id>.<n>.<m>". Splitting on dots
	 * puts the picture id at index 2 and the two dimensions at indexes 3 and 4.
	 */
	final static public String PROP_KEYNAME_BESTSCORE_PREFIX_MOVES = "bestscore.moves";
	final static public String PROP_KEYNAME_BESTSCORE_PREFIX_TIME = "bestscore.time";
	
	final static public String PROP_KEYNAME_APPLICATION_RUN_TIMES = "application.runtimes";
	final static public String PROP_KEYNAME_APPLICATION_IS_RATED = "application.israted";
	
	final static public String MARKET_MORE_GAMES = "market://search?q=FFApps";
	
	/**
	 * These limits also cap the grid in autoIncreaseRowCol.
	 */
	final static public int SEEK_BAR_COL_MIN = 2;
	final static public int SEEK_BAR_COL_MAX = 9;
	final static public int SEEK_BAR_ROW_MIN = 2;
	final static public int SEEK_BAR_ROW_MAX = 9;
	
	public static final int SCREEN_WIDTH_LOW = 240;
	public static final int SCREEN_WIDTH_MID = 320;
	public static final int SCREEN_WIDTH_HIGH = 480;
	public static final int SCREEN_HEIGHT_LOW = 320;
	public static final int SCREEN_HEIGHT_MID = 480;
	public static final int SCREEN_HEIGHT_HIGH = 800;
	
	/**
	 * Only index 0, the width, is read, as the upper bound of each width class.
	 */
	public static final int[] SCREEN_SIZE_QVGA = new int[]{240,320};//0.75
	public static final int[] SCREEN_SIZE_HVGA = new int[]{320,480};//0.666
	public static final int[] SCREEN_SIZE_WVGA = new int[]{480,800};//0.6
	
	//all application use 
	private Properties propSaveFile;	
	//customer properties file
	private Properties customPropFile;
	
	public static final String ADD_PICTURE_FROM_CAMERA = "camera";
	public static final String ADD_PICTURE_FROM_GALLERY = "gallery";
	
	public static int CUSTOM_GRID_LONG_CLICK_TOAST_TIMES = 2;
	public static int CUSTOM_EDITPIC_ZOOM_RECT_TOAST_TIMES = 2;
	
	/**
	 * Built lazily by getListPicSeqNo. The index-based lookups read this field directly.
	 */
	private List<String> listPicSeqNo;
	
	private Location myLocation;
	private AdRequest.Gender genderForAdmob;
	private String birthdayForAdmob;
	
	/**
	 * The rate is screenWidth/320 and the result is 320 times that rate, so it equals screenWidth
	 * apart from float truncation. For example, 480 gives 480.
	 */
	public static int getAdViewMinimumWidth(int screenWidth){
		float screenRate = (float)screenWidth/(float)ADMOB_STANDARD_BANNER_WIDTH;
		return (int)((float)ADMOB_STANDARD_BANNER_WIDTH * screenRate);
	}
	/**
	 * This applies the same rate to 50. For example, 480 gives a rate of 1.5 and a height of 75,
	 * and 240 gives 0.75 and 37.5, which truncates to 37.
	 */
	public static int getAdViewMinimumHeight(int screenWidth){
		float screenRate = (float)screenWidth/(float)ADMOB_STANDARD_BANNER_WIDTH;
		return (int)((float)ADMOB_STANDARD_BANNER_HEIGHT * screenRate);
	}
	/**
	 * This is a fixed table rather than a scaled value. A width of 240 or less gives 38, 241 to
	 * 320 gives 50, and anything wider gives 75.
	 */
	public int getAdViewMeasureHeight(int screenWidth){
		int ret = AD_HEIGHT_WVGA;
		if (screenWidth <= SCREEN_SIZE_QVGA[0]) {
			ret = AD_HEIGHT_QVGA;
		}else if (screenWidth <= SCREEN_SIZE_HVGA[0]) {
			ret = AD_HEIGHT_HVGA;
		}else if (screenWidth <= SCREEN_SIZE_WVGA[0]) {
		}
		return ret;
	}
	
	/**
	 * Stays 0 until setStatusBarHeight is called, and getRatioWidthHeight subtracts it. The setter
	 * therefore has to run before the ratio is needed.
	 */
	private int statusBarHeight;
	/**
	 * Divides width by the height left after the status bar and the banner. For example, 480x800
	 * with a 25 px status bar gives 480/(800-25-75) = 480/700 ≈ 0.686.
	 */
	public float getRatioWidthHeight(int screenWidth,int screenHeight){
		
		int adHeight = AD_HEIGHT_WVGA;
		if (screenWidth <= SCREEN_SIZE_QVGA[0]) {
			adHeight = AD_HEIGHT_QVGA;
		}else if (screenWidth <= SCREEN_SIZE_HVGA[0]) {
			adHeight = AD_HEIGHT_HVGA;
		}else if (screenWidth <= SCREEN_SIZE_WVGA[0]) {
			adHeight = AD_HEIGHT_WVGA;
		}
		
		Log.d(getClass().getName(), "statusBarHeight="+statusBarHeight);
		float ratioWidthHeight = (float)screenWidth/(float)(screenHeight - statusBarHeight - adHeight);
		return ratioWidthHeight;
	}
	
	/**
	 * Cached after the first call. Math.random()*15 truncates to 0..14, so the year offset is
	 * 25..39 back from now, formatted as yyyyMMdd.
	 */
	public String getBirthdayForAdmob() {
		if (birthdayForAdmob == null) {// random birthday 25 to 39 years ago
			double randomDouble = (Math.random()*15);
			Calendar cal = Calendar.getInstance();
			int year = (int)randomDouble + 25;
			SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
			Log.d(this.getClass().getName(),"src----------"+df1.format(cal.getTime()));
			cal.add(Calendar.YEAR, -year);
			Log.d(this.getClass().getName(),"add----------"+df1.format(cal.getTime()));
			birthdayForAdmob = df1.format(cal.getTime());
		}
		return birthdayForAdmob;
	}
	/**
	 * Set in onCreate and includes the current launch.
	 */
	public int getApplicationRunTimes() {
		return applicationRunTimes;
	}
	private int applicationRunTimes;

	private boolean applicationIsRated;
	/**
	 * Starts true and is changed only through the setter. It is not persisted.
	 */
	private boolean isFirstStartActivityMain = true;
	public boolean isApplicationIsRated() {
		return applicationIsRated;
	}
	/**
	 * Writes the flag to the save file at once. propSaveFile must already be loaded, which
	 * onCreate ensures.
	 */
	public void setApplicationIsRated(boolean applicationIsRated) {
		this.applicationIsRated = applicationIsRated;
		propSaveFile.put(PROP_KEYNAME_APPLICATION_IS_RATED, String.valueOf(this.applicationIsRated));
		saveFile(propSaveFile);
	}
	public boolean isFirstStartActivityMain() {
		return isFirstStartActivityMain;
	}
	public void setFirstStartActivityMain(boolean isFirstStartActivityMain) {
		this.isFirstStartActivityMain = isFirstStartActivityMain;
	}
	
	public int getStatusBarHeight() {
		return statusBarHeight;
	}
	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}
	
	/**
	 * The int of a value in [0,2) is 0 or 1, so each gender has half the chance. The choice is
	 * kept for the process lifetime.
	 */
	public AdRequest.Gender getGenderForAdmob() {
		if (genderForAdmob == null) {
			double randomDouble = (Math.random() * 2); //Math.random()*2=0～2
			if ((int)randomDouble == 0) {
				genderForAdmob = AdRequest.Gender.FEMALE;
			}else {
				genderForAdmob = AdRequest.Gender.MALE;
			}
		}
		return genderForAdmob;
	}
	/**
	 * Uses the last known fix of the "network" provider and does not request a new one. Any
	 * exception, including a missing location permission, is printed and swallowed. A null result
	 * is not cached, so the next call tries again.
	 */
	public Location getMyLocation(Context context) {
		if (myLocation == null) {
			try {
				LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				if (myLocation == null) {
					myLocation = locMan.getLastKnownLocation("network");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if (myLocation != null) {
				Log.d(getClass().getName(),"Longitude: " + myLocation.getLongitude() + "    Latitude: "+ myLocation.getLatitude());
			}
		}
		return this.myLocation;
	}
	/**
	 * Rebuilds when null or empty by walking the public fields of R.drawable and keeping names
	 * that start with the picture prefix. replaceAll removes every occurrence of the prefix text,
	 * so "apic_12" becomes "12". The list is sorted with the same comparator as
	 * getPuzzledPicsSeqNo, so indexes and "last puzzled" agree.
	 */
	public List<String> getListPicSeqNo(){
		if (listPicSeqNo == null || listPicSeqNo.isEmpty()) {
			Field[] fields = R.drawable.class.getFields();
			listPicSeqNo = new ArrayList<String>();
			for(Field fieldPic:fields){
				if(fieldPic.getName().startsWith(MyApp.PIC_STARTSWITH)){
					listPicSeqNo.add(fieldPic.getName().replaceAll(MyApp.PIC_STARTSWITH, ""));
				}
			}
			ComparatorPicSeqNo comparator = new ComparatorPicSeqNo(); 
	        Collections.sort(listPicSeqNo,comparator); 
		}
		return listPicSeqNo;
	}
	/**
	 * Reads the static int field named prefix plus sequence number. It returns null when no such
	 * field exists, after printing the exception.
	 */
	public  Integer getPicResourceId(String picSeqNo){
		Integer resourceId = null;
		try {
			resourceId = R.drawable.class.getField(PIC_STARTSWITH+picSeqNo).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resourceId;
	}
	/**
	 * Reads listPicSeqNo without the getter, so getListPicSeqNo must have run first. An index
	 * outside the list throws.
	 */
	public Integer getPicResourceId(int listIndex){
		return getPicResourceId(listPicSeqNo.get(listIndex));
	}
	
	public Integer getPicThumbnailResourceId(String picSeqNo){
		Integer resourceId = null;
		try {
			resourceId = R.drawable.class.getField(PIC_THUMBNAIL_STARTWITH+picSeqNo).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resourceId;
	}
	public Integer getPicThumbnailResourceId(int listIndex){
		return getPicThumbnailResourceId(listPicSeqNo.get(listIndex));
	}
	
	/**
	 * Loads the file lazily. When it is missing, the caught FileNotFoundException leaves an empty
	 * Properties, and onCreate relies on that emptiness to detect the first launch. The returned
	 * object is the shared cache, so any change to it is seen everywhere even before it is saved.
	 */
	public Properties getPropSaveFile() {
		if (propSaveFile == null) {
			propSaveFile = new Properties();
			InputStream input = null;
			try {
				input = openFileInput(SAVE_FILE_NAME);
				propSaveFile.load(input);
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return propSaveFile;
	}
	
	/**
	 * Same lazy load as getPropSaveFile, for the custom-picture file. A missing file yields an
	 * empty Properties.
	 */
	public Properties getCustomPropFile() {
		if (customPropFile == null) {
			customPropFile = new Properties();
			InputStream input;
			try {
				input = openFileInput(CUSTOM_PROPFILE_NAME);
				customPropFile.load(input);
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return customPropFile;
	}
	
	/**
	 * Replaces the cache with the argument and then rewrites the whole file. store adds a comment
	 * line and a timestamp line. IO errors are only printed, so memory and disk can differ
	 * afterwards.
	 */
	public void saveFile(Properties prop) {
		this.propSaveFile = prop;
		OutputStream output;
		try {
			output = openFileOutput(SAVE_FILE_NAME, Activity.MODE_PRIVATE);
			propSaveFile.store(output, "");
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Same as saveFile, for the custom-picture file and its cache.
	 */
	public void saveCustomPropFile(Properties prop) {
		this.customPropFile = prop;
		OutputStream output;
		try {
			output = openFileOutput(CUSTOM_PROPFILE_NAME, Activity.MODE_PRIVATE);
			customPropFile.store(output, "");
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The grid size comes from the settings. Screens narrower than 320 px fall back to 4 rows and
	 * 3 columns, matching the first-run defaults in onCreate.
	 */
	private List<String> getPuzzledPicsSeqNo(Properties prop){
		List<String> listPuzzledPics = new ArrayList<String>();
		int rows = DEFAULT_ROWS;
		int cols = DEFAULT_COLS;
		
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		if (displaymetrics.widthPixels < SCREEN_WIDTH_MID){
			rows = Integer.parseInt(prop.getProperty(MyApp.PROP_KEYNAME_SETTINGS_ROWS,"4"));
			cols = Integer.parseInt(prop.getProperty(MyApp.PROP_KEYNAME_SETTINGS_COLS,"3"));
		}
		else{
			rows = Integer.parseInt(prop.getProperty(MyApp.PROP_KEYNAME_SETTINGS_ROWS,String.valueOf(DEFAULT_ROWS)));
			cols = Integer.parseInt(prop.getProperty(MyApp.PROP_KEYNAME_SETTINGS_COLS,String.valueOf(DEFAULT_COLS)));
		}
		
		Enumeration<?> propertyNames = prop.propertyNames();
		while (propertyNames != null && propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			Log.i(TAG, "enumeration name = " + propertyName);
			if (propertyName.startsWith(MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME)) {
				// For example, with a current grid of 5x4, "bestscore.time.7.4.5" gives 20 ≥ 20,
				// so "7" is kept, while "bestscore.time.7.3.3" gives 9 and is skipped. A picture
				// appears only once even if it has several qualifying scores.
				String[] arrPropertyName = propertyName.split("[.]");
				// only scores with at least the current piece count count as puzzled
				if (Integer.parseInt(arrPropertyName[3]) * Integer.parseInt(arrPropertyName[4]) >= rows
						* cols) {
					if (!listPuzzledPics.contains(arrPropertyName[2])) {
						listPuzzledPics.add(arrPropertyName[2]);
					}
				}
			}
		}
		// Sorted in list order, so the last element is the furthest picture solved.
		ComparatorPicSeqNo comparator = new ComparatorPicSeqNo(); 
        Collections.sort(listPuzzledPics,comparator);
        return listPuzzledPics;
	}
	
	/**
	 * Unlocks the picture after the furthest one solved. With pictures ["1","2","3","4"] and "2"
	 * as the last solved, index 1 becomes 2 and "3" is returned. A last of "4" gives 4, which
	 * equals the size, so "4" itself is returned. With nothing solved, last stays null, indexOf
	 * gives -1 and "1" is returned.
	 */
	public String getAllowedLastPuzzlePicSeqNo(Properties prop){
		String lastPuzzledPicSeqNo = null;
		String allowedLastPuzzlePicSeqNo = null;
		List<String> listPuzzledPicsSeqNo = getPuzzledPicsSeqNo(prop);
        if (listPuzzledPicsSeqNo != null && listPuzzledPicsSeqNo.size()>0) {
			lastPuzzledPicSeqNo = listPuzzledPicsSeqNo.get(listPuzzledPicsSeqNo.size()-1);		
	        // The last element is read before clearing, and the list is not read again afterwards.
	        listPuzzledPicsSeqNo.clear();
        }
        if (listPuzzledPicsSeqNo == null) {//Have No Puzzled Pics
        	allowedLastPuzzlePicSeqNo = getListPicSeqNo().get(0);
		}else {
			int picPlayTimes  = getListPicSeqNo().indexOf(lastPuzzledPicSeqNo) + 1;
			if (picPlayTimes < getListPicSeqNo().size()) {
				allowedLastPuzzlePicSeqNo = getListPicSeqNo().get(picPlayTimes);
			}else {
				allowedLastPuzzlePicSeqNo = lastPuzzledPicSeqNo;//本身
			}
		}
        return allowedLastPuzzlePicSeqNo;
	}
	/**
	 * Starts from 0..length-1 and swaps each position with a random index anywhere in the array,
	 * so the result is a permutation of those values. A length of 0 gives an empty array.
	 */
	public int[] getRandomSequence(int length){
		int[] backdata = new int[length];
		for (int i = 0; i < backdata.length; i++) {
			backdata[i] = i;
		}
		Random random = new Random();
		int p = 0;
		int temp = 0;
		for (int i = 0; i < backdata.length; i++) {
			p = random.nextInt(length);
			temp = backdata[i];
			backdata[i] = backdata[p];
			backdata[p] = temp;
		}
		return backdata;
	}
	
	/**
	 * Treats the seconds as an epoch instant in GMT and formats its time of day as a duration. For
	 * example, 3725 gives "1:02:05", and 125 gives "0:02:05", which is trimmed to "02:05".
	 */
	public static String formatElapsedTimeSec2String(long elapsedTimeSec) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(elapsedTimeSec * 1000);
		DateFormat df = new SimpleDateFormat("H:mm:ss",Locale.ENGLISH);
        
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strTime = df.format(ca.getTime());
        if (strTime.startsWith("0:")) {
        	strTime = strTime.substring(2);
		}
        return strTime;
	}
	//default hint times by number of pieces
	public int getDefaultHintTimes(int rows, int cols){
		int pieceCount = rows * cols;
		int defaultHintTimes = DEFAULT_MENU_HINT_TIMES;
		
		if (pieceCount <= 9) {
			defaultHintTimes = 1;
		}else if(pieceCount > 9 && pieceCount <= 20) {
			defaultHintTimes = 2;
		}else if(pieceCount > 20 && pieceCount < 42) {
			defaultHintTimes = 3;
		}else if(pieceCount >= 42 && pieceCount < 64) {
			defaultHintTimes = 4;
		}else if(pieceCount >= 64) {
			defaultHintTimes = 5;
		}
		
		return defaultHintTimes;
	}
	//default view times by number of pieces
	public int getDefaultViewTimes(int rows, int cols){
		int pieceCount = rows * cols;
		int defaultViewTimes = DEFAULT_MENU_VIEW_TIMES;
		
		if (pieceCount <= 9) {
			defaultViewTimes = 1;
		}else if(pieceCount > 9 && pieceCount <= 20) {
			defaultViewTimes = 2;
		}else if(pieceCount > 20 && pieceCount < 42) {
			defaultViewTimes = 3;
		}else if(pieceCount >= 42 && pieceCount < 64) {
			defaultViewTimes = 4;
		}else if(pieceCount >= 64) {
			defaultViewTimes = 5;
		}
		
		return defaultViewTimes;
	}
	/**
	 * Path form is <external root>/<package name>/custom, and thumbnails use a sibling
	 * "thumbnails" folder.
	 */
	public String getCustomPictureFolder(){
		return getExternalStoragePath()+"/"+getPackageName()+"/"+CUSTOM_PICTURE_FOLDER;
	}
	public String getCustomThumbnailFolder(){
		return getExternalStoragePath()+"/"+getPackageName()+"/"+CUSTOM_THUMBNAIL_FOLDER;
	}
	/**
	 * Returns null when the storage is not mounted or its root is not writable. getCustomFiles and
	 * saveResPicture treat null as "no storage".
	 */
	public String getExternalStoragePath(){
		String sdcardPath = null;
        String sdStatus = android.os.Environment.getExternalStorageState();
        if(sdStatus != null && sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)){
            if(android.os.Environment.getExternalStorageDirectory().canWrite()){
            	sdcardPath = android.os.Environment.getExternalStorageDirectory().getPath();
            }
        }
        return sdcardPath;
	}
	/**
	 * Builds "custom_" plus a 14-digit local timestamp plus ".chr". With the same Date, the
	 * thumbnail name differs only by prefix, which pairs each picture with its thumbnail.
	 */
	public String buildCustomPictureName(Date date){
		String fileName = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeMark = df.format(date);
		fileName = CUSTOM_PICTURE_NAME_PREFIX+timeMark + CUSTOM_FILE_EXTENTION;
        return fileName;
	}
	public String buildCustomThumbnailName(Date date){
		String fileName = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeMark = df.format(date);
		fileName = CUSTOM_THUMBNAIL_NAME_PREFIX+timeMark + CUSTOM_FILE_EXTENTION;
        return fileName;
	}
	/**
	 * The prefix picks the folder through a case-insensitive comparison, but file names are then
	 * filtered with a case-sensitive startsWith. Any other prefix returns an empty list.
	 */
	public List<File> getCustomFiles(String fileNamePrefix){
		List<File> list = new ArrayList<File>();
		String sdStatus = getExternalStoragePath();
        if(sdStatus != null){
        	File fileFolder = null;
        	if(fileNamePrefix.equalsIgnoreCase(MyApp.CUSTOM_PICTURE_NAME_PREFIX)){
        		fileFolder = new File(getCustomPictureFolder());
        	}else if(fileNamePrefix.equalsIgnoreCase(MyApp.CUSTOM_THUMBNAIL_NAME_PREFIX)){
        		fileFolder = new File(getCustomThumbnailFolder());
        	}
        	
        	if (fileFolder!= null && fileFolder.isDirectory()) {
        		File[] files = fileFolder.listFiles();
    			if (files != null && files.length > 0) {
        			for (File file : files) {
        				if (file.getName().startsWith(fileNamePrefix)) {
        					list.add(file);
            			}
        			}
        		}
        	}
        	// Sorting is needed only when there are two or more files.
        	if (list.size() > 1) {
        		ComparatorCustomFileName comparator = new ComparatorCustomFileName(); 
                Collections.sort(list,comparator);
			}
        }
		return list;
	}
	
	//save resource file to sdcard,than share it.
	public Intent saveResPicture(int resId){
		// Returns null when there is no storage, when JPEG compression fails or when any exception
		// occurs, and the intent otherwise. The file is named after the resource id, so sharing
		// the same picture again overwrites it.
		Intent actionSend = null;
		String sdcardPath = this.getExternalStoragePath();
		if (sdcardPath == null) {
			Toast.makeText(this, R.string.NO_SDCARD, Toast.LENGTH_LONG).show();
		}else {
			String strFolder = sdcardPath+"/"+getPackageName()+"/"+SHARE_PICTURE_FOLDER;
			File fileFolder = new File(strFolder);
			// The mkdirs result is ignored, because an existing folder is fine.
			fileFolder.mkdirs();
			String filePath = strFolder+"/"+resId+".jpg";
			File file = new File(filePath);
			Bitmap bm = BitmapFactory.decodeResource(this.getResources(), resId);
			try {
				FileOutputStream  fOut = new FileOutputStream (file);
				// Uses JPEG quality 80. The stream is flushed, closed and the intent built only
				// when compress reports success.
				if(bm.compress(Bitmap.CompressFormat.JPEG, 80, fOut)){
					fOut.flush();//data to be output
					fOut.close();
					Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
					
					actionSend = new Intent(android.content.Intent.ACTION_SEND);
					actionSend.setType("image/*");
					actionSend.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		    		actionSend.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.SHARE_TEXT)+getPackageName());
		    		actionSend.putExtra(android.content.Intent.EXTRA_STREAM,Uri.parse("file://"+filePath));	    		
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return actionSend;
	}
	
	/**
	 * The prefix already contains the picture id. Each matching moves key finds its time key by
	 * swapping "bestscore.moves" for "bestscore.time", and key parts 3 and 4 are the grid
	 * dimensions. Each score becomes a line such as "P: 4 x 5    T: 2:05    M: 87", followed by a
	 * legend. With no scores the result is "NO SCORE".
	 */
	private String getScores(Properties prop, String keyNameBestScoreMovesPrefix){
		
		StringBuffer sbScores = new StringBuffer();
		List<JigsawScore> listScores = new ArrayList<JigsawScore>();		
		
		Enumeration<Object> emunKeys = prop.keys();
		while (emunKeys.hasMoreElements()) {
			String strKey = (String) emunKeys.nextElement();
			if (!strKey.startsWith(keyNameBestScoreMovesPrefix)) {
				continue;
			}			
			// -1 marks a missing moves or time value.
			int moves = Integer.parseInt(prop.getProperty(strKey,"-1"));
			long time = Long.parseLong(prop.getProperty(strKey.replaceAll(MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES, MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_TIME),"-1"));
			if (moves == -1 || time == -1) {
				break;
			}
			
			JigsawScore score;
			try {
				score = new JigsawScore(Integer.parseInt(strKey.split("[.]")[3]), Integer.parseInt(strKey.split("[.]")[4]), moves,	time);
				listScores.add(score);
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}
		ComparatorScore comparator = new ComparatorScore(); 
        Collections.sort(listScores,comparator);			
		
		if (listScores != null && !listScores.isEmpty()) {
			while (listScores != null && !listScores.isEmpty()) {
				JigsawScore score = listScores.remove(0);
				sbScores.append("P: ").append(score.getRows()).append(" x ").append(score.getCols());
				sbScores.append("    T: ").append(formatElapsedTimeSec2String(score.getTime()));
				sbScores.append("    M: ").append(score.getMoves()).append("\n");
			}		
			sbScores.append("\n");
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
			// Screens 240 px wide or less get the legend with shorter spacing.
			if (displaymetrics.widthPixels <= SCREEN_WIDTH_LOW) {
				sbScores.append("P: Pieces  T: Time  M: Moves");
			}else {
				sbScores.append("P: Pieces    T: Time    M: Moves");
			}
		} else {
			sbScores.append("NO SCORE");
		}
		return sbScores.toString();
	}
	/**
	 * Custom pictures keep their scores in the custom file, keyed by picture date.
	 */
	public String getCustomScores(String currentPicDate){
		Properties prop = getCustomPropFile();
		String keyNameBestScoreMovesPrefix = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + currentPicDate;
		return getScores(prop, keyNameBestScoreMovesPrefix);
	}
	/**
	 * Built-in pictures keep their scores in the save file, keyed by sequence number.
	 */
	public String getInnerResScores(String currentPicSeqNo){
		Properties prop = getPropSaveFile();
		String keyNameBestScoreMovesPrefix = MyApp.PROP_KEYNAME_BESTSCORE_PREFIX_MOVES + "." + currentPicSeqNo;
		return getScores(prop, keyNameBestScoreMovesPrefix);
	}
		
	/**
	 * Both settings keys must already exist, or parseInt fails. onCreate writes them on the first
	 * launch. On screens 480 px or wider, 5x4 (rows x cols) becomes 6x4 because the difference of
	 * 1 is below 2, and then 6x5 because the difference reaches 2. On narrower screens, 4 rows by
	 * 3 cols becomes 4x4 and then 5x4.
	 */
	public void autoIncreaseRowCol(){
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		Properties propFile = getPropSaveFile();
		int cols = Integer.parseInt(propFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_COLS));		
		int rows = Integer.parseInt(propFile.getProperty(MyApp.PROP_KEYNAME_SETTINGS_ROWS));		
		// Once both reach 9 the grid stays 9x9.
		if (cols >= SEEK_BAR_COL_MAX && rows >= SEEK_BAR_ROW_MAX) {
			cols = SEEK_BAR_COL_MAX;
			rows = SEEK_BAR_ROW_MAX;
		}else {
			if (displaymetrics.widthPixels >= SCREEN_WIDTH_HIGH) {
				if(rows - cols >= 2){
					cols++;
				}else{
					rows++;
				}					
			}else{
				if (cols < rows) {
					cols++;
				}else{
					rows++;
				}
			}
			// One side can reach the maximum before the other, so each is clamped on its own.
			if (rows > SEEK_BAR_ROW_MAX) {
				rows = SEEK_BAR_ROW_MAX;
			}
			if (cols > SEEK_BAR_COL_MAX) {
				cols = SEEK_BAR_COL_MAX;
			}
		}
		propFile.put(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(cols));
		propFile.put(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(rows));
		saveFile(propFile);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// Loading has to come first, because an empty result means the first launch after install.
		propSaveFile = getPropSaveFile();
		if (propSaveFile.isEmpty()) {//fist opening after installation finished
			
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        	// Screens narrower than 320 px start at 3 columns by 4 rows. Others use the defaults
        	// of 4 by 5. Music starts off and sound on.
        	if (displaymetrics.widthPixels < SCREEN_WIDTH_MID) {
        		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(3));
        		propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(4));
			}else {
				propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_COLS, String.valueOf(DEFAULT_COLS));
				propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_ROWS, String.valueOf(DEFAULT_ROWS));
			}
        	propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_MUSIC, String.valueOf(false));
        	propSaveFile.put(MyApp.PROP_KEYNAME_SETTINGS_SOUND, String.valueOf(true));
        	
        	propSaveFile.put(PROP_KEYNAME_APPLICATION_RUN_TIMES, String.valueOf(0));
        	propSaveFile.put(PROP_KEYNAME_APPLICATION_IS_RATED, String.valueOf(false));
		}
		
		// The launch is counted on every process start and saved at once. On a first launch the
		// count goes from 0 to 1.
		applicationRunTimes = Integer.parseInt(propSaveFile.getProperty(PROP_KEYNAME_APPLICATION_RUN_TIMES, String.valueOf(0)));
		applicationRunTimes++;
		propSaveFile.put(PROP_KEYNAME_APPLICATION_RUN_TIMES, String.valueOf(applicationRunTimes));
		saveFile(propSaveFile);
		// The rated flag is read after the save, so a first launch sees false.
		applicationIsRated = Boolean.parseBoolean(propSaveFile.getProperty(PROP_KEYNAME_APPLICATION_IS_RATED, String.valueOf(false)));
	}
}
