package com.jalsaria.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SnapshotIO {

	
	/**
	 * Read once when the object is created. Later mount changes are not seen by
	 * checkExternalStorage.
	 */
	private String state = Environment.getExternalStorageState();
	private boolean mExternalStorageWriteable = false;
	
	public boolean checkExternalStorage()
	{
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			mExternalStorageWriteable = true;
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
			mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
				
		return false;
	}
	
	/**
	 * Returns false for a null bitmap, unwritable storage or a failed write. An existing file with
	 * the same name is overwritten.
	 */
	public boolean saveExternal(Bitmap bitmap, String name) {
		if(bitmap==null)
			return false;
		
		boolean result = false;
		checkExternalStorage();
		
		if (mExternalStorageWriteable == true) {
			try {
				String filePath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
				File dir = new File(filePath);
				if (!dir.exists()) {
					System.out.println("dir not exists. create it.");
					dir.mkdirs();
				}
				File file = new File(filePath, name + ".jpg");
				OutputStream fOut = null;
				fOut = new FileOutputStream(file);
				// JPEG at quality 80.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

				fOut.flush();
				fOut.close();
				result = true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}	
}
