/*
 * Gathers the message and id codes passed between the UI and recording threads. It also holds a
 * debug log that appends timestamped lines to MFE/RunLog.txt on external storage. dump is the
 * gated entry point and writes only while dumpit is true. writeLog does nothing when storage is
 * not mounted.
 */
package com.allatra.qasar;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	/**
	 * MSG constants for communicating between ui thread and recording thread
	 **/
	public static final int SPD_MSG = 0x01;
	public static final int EPD_MSG = 0x02;
	public static final int RES_MSG = 0x03;
	public static final int VOLUME_NOTIFY_MSG = 0x04;
	public static final int RECORDER_STOP_MSG = 0x05;
	public static final int VOICE_QUIT_MSG = 0x06;
	public static final int HTML_MSG = 0x07;
	public static final int CONNECT_SERVER_FAILED_MSG = 0x08;
	public static final int NOSPEACH_MSG = 0x09;
	public static final int SENDING_AUDIO_MSG = 0x0A;
	public static final int RECORDER_ERROR_MSG = 0x0F;
	public static final int RECORDING_CANCELLED_MSG = 0x10;
	
	/**
	 * Button state codes, kept apart in value from the message codes above.
	 */
	public static final int REC_BUTTON_ENABLE = 100;
	public static final int REC_BUTTON_UNABLE = 101;
	
	public static final int ID_RECG_TITLE = 1001;
	public static final int ID_RECG_START = 1002;
	public static final int ID_HTML_VIEW = 1004;
	
	public static final int QASAR_NO_ERROR = 0;
	public static final int QASAR_ERROR_CONNECT_FAILED = 1;
	
	public static final int RECORDER_ERROR_DRIVER = 111;
	
	// Controls whether dump() writes to the log file.
	static boolean dumpit = true;
	
	// Debugging switch.
	static boolean debug = true;
	public static void writeLog(String data) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdCardDir = Environment.getExternalStorageDirectory();
			String strLogFileDir = sdCardDir.getAbsolutePath() + "/MFE";			
			String strLogFile = sdCardDir.getAbsolutePath() + "/MFE/RunLog.txt";
			File logFileDir=new File(strLogFileDir);
			// The directory is created on first use so that the FileWriter below can open the
			// file.
			if(!logFileDir.exists())
				logFileDir.mkdirs();
			try{
				// The file is opened in append mode, so each call adds one line with a bracketed,
				// minute-resolution timestamp in front.
				FileWriter out = new FileWriter(strLogFile,true);
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String dt = df.format(new Date(c.getTimeInMillis()));
				out.write("["+dt+"] " + data);
				out.write("\n");
				out.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	public static void dump(String data) {
		if (dumpit) {
			writeLog(data);
		}
	}
}
