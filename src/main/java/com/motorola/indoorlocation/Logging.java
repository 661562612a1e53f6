package com.motorola.indoorlocation;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helper class for logging to SD card.
 * Call setFile to choose the file name.
 *
 */
public class Logging {

	/**
	 * Default base name. Logs go to "/test.txt" at the external storage root until setFile() is
	 * called.
	 */
	private static String LogFile = "test";

	/**
	 * Sets the file name where log data will be written in SD card's root directory
	 * Please do not add a file extension or a leading '/'.
	 * @param FileName The file name you wish to store logs in.
	 */
	protected static void setFile(String FileName){
		// Empty names are ignored. FileName must not be null, since length() is called on it.
		if(FileName.length()>0){
			LogFile = FileName;
		}
	}

	/**
	 * Logs a string to the SD card.
	 * @param strlog Pass the string you wish to track
	 */
	protected synchronized static void Log2SdCard( String strlog) {
		String sd_path=Environment.getExternalStorageDirectory().getAbsolutePath();
		String fileName = "/" + LogFile + ".txt";

		if(LogFile==null){
			Log.e("Log", "null LogFile");
			return;
		}

		// Is the SD card mounted up and ready for writes?
		if(!Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
			Log.e("Log", "Media unavailable, is PC connected?");
			return;
		}

		File f;
		FileWriter dataFileWriter = null;
		try {
			f=new File(sd_path+fileName);

			// Make sure the data file exists
			if (f.exists() == false) {
				// Data file doesn't exist in which case create it
				f.createNewFile();
			}

			// Append mode, so each call adds one line instead of overwriting the file.
			dataFileWriter = new FileWriter(f, true);
			if (dataFileWriter != null) {
				dataFileWriter.write(strlog + "\n");
			}

		} catch ( IOException e ) {
			Log.e("Log", "Unable to write", e);
		} finally {
			// Closed in finally so the handle is released even when the write throws.
			if (dataFileWriter != null) {
				try {
					dataFileWriter.close();
				} catch (IOException e) {
					Log.e("Log", "Exception closing file", e);
				}
			}
		}
	}  
}
