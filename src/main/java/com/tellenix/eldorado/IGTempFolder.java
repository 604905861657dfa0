/*
 * Keeps cached files in a hidden .images folder under the package's directory on external storage,
 * reached through one lazily created shared instance. getCacheDir finds or creates the folder and
 * is used by the cleanup and both write methods. Each write method stores a whole byte array under
 * a given name: one logs failures and returns null, the other throws. cleanupDirIfNeeded trims the
 * oldest files once the folder grows too large. Only sharedManager is synchronized.
 */
package com.tellenix.eldorado;

import android.os.Environment;

import com.tellenix.eldorado.util.IGUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// use this class to manage temporary files
// note: this is not thread-safe! Files are written as you call the write methods.
//

public class IGTempFolder {
	private static final Logger logger = LoggerFactory.getLogger(IGTempFolder.class);

	public final static int	kErr_noErr = 0;	// no error. all good.
	public final static int	kErr_fileStorageError = -200;

	/**
	 * When the count exceeds kMaxTempFiles, cleanup deletes the kMinTempFiles oldest files, so 41
	 * files leave 21.
	 */
	public final static int	kMaxTempFiles = 40;
	public final static int	kMinTempFiles = 20;

	static private IGTempFolder singletonObject;
	
	public File getCacheDir() {
		File cacheDir = null;
		try {
			if (IGUtils.isExternalStoragePresent()) {
				String imageCachePath = "/" + EldoradoApplication.getApplication().getPackageName() + "/.images/";
				cacheDir = new File(Environment.getExternalStorageDirectory(), imageCachePath);
				if (!cacheDir.exists()) {
					boolean result = cacheDir.mkdirs();
					if (result == false) {
						logger.error("Unable to make .images dir={} cacheDir={}", imageCachePath, cacheDir);
						throw new IGException(kErr_fileStorageError);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception getting cache dir: e={}", e.toString());
			// Any failure while resolving or creating the folder reaches callers as
			// kErr_fileStorageError.
			throw new IGException(kErr_fileStorageError);
		}
		// Null when no external storage is present, so callers must handle that.
		return cacheDir;
	}

	public void cleanupDirIfNeeded() {
		try {
			File cacheDir = getCacheDir();
			if (cacheDir == null) {
				logger.info("No cache dir found. Skipping cleaning.");
				return;
			}
			File[] files = cacheDir.listFiles();

			if (files.length > kMaxTempFiles) {
				logger.info("IGTempFolder -- cleaning cache dirs");
				// oldest files first
				Arrays.sort(files, new Comparator<File>(){
					public int compare(File f1, File f2) {
						// Ascending modification time puts the oldest file at index 0.
						return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
					} });

				for (int i = 0; i < kMinTempFiles; i++) {
					File f = files[i];
					// Delete results are not checked, so a file that cannot be removed stays and
					// is counted again next time.
					f.delete();
				}
			}
		} catch (Exception e) {
			logger.error("Exception cleaning cache dir: e={}", e.toString());
		}
	}
	
	public String writeFile(String filename, byte[] byteArray) throws IGException {
		String retPath = null;
		FileOutputStream fos = null;
		try {
			// Any failure here, including a null cacheDir when there is no external storage, is
			// only logged, and the method returns null.
			File cacheDir = getCacheDir();
			File f = new File(cacheDir.getAbsolutePath(), filename);

			// An existing file with the same name is overwritten.
			fos = new FileOutputStream(f);
			fos.write(byteArray);
			retPath = f.getAbsolutePath();
		} catch (Exception e) {
			logger.error("Error writing filename={} in IGTempFolder.writeFile. e={}", filename, e.toString());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception cex) {
					logger.error("Exception closing file {} e={}", filename, cex.toString());
				}
			}
		}
		return retPath;
	}
	
	public String writeFileWithException(String filename, byte[] byteArray) throws Exception {
		File cacheDir = getCacheDir();
		File f = new File(cacheDir.getAbsolutePath(), filename);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			fos.write(byteArray);
		} catch (IOException e) {
			// Unlike writeFile, this lets errors reach the caller; a failing close in finally
			// would replace the write's exception.
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return f.getAbsolutePath();
	}
	

	// singleton access method
	public static synchronized IGTempFolder sharedManager() {
		// Synchronized so that concurrent first calls still create a single instance.
		if (singletonObject == null) {
			singletonObject = new IGTempFolder();
		}
		return singletonObject;
	}
	// prevent cloning from making another copy
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}

}
