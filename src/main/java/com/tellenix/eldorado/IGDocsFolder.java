/*
 * Writes a byte array to a file path given by the caller, through a lazily created shared
 * instance. writeFile returns the absolute path on success and null on any failure, logging the
 * error instead of throwing.
 */
package com.tellenix.eldorado;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IGDocsFolder
{
	private static IGDocsFolder singletonObject;
	private static final Logger logger = LoggerFactory.getLogger(IGDocsFolder.class);
	
	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized IGDocsFolder sharedManager() 
	{
	    if (singletonObject == null) 
	    {
	    	singletonObject = new IGDocsFolder();
	    }
	  
	    return singletonObject;
	}

	
	
	/**
	 * Overwrites any existing file; a relative path resolves against the process working
	 * directory.
	 */
	public String writeFile(String pathAndFileName, byte[] bytes) throws IGException
	{
		String retPath = null;
		
		FileOutputStream out = null;
	    
		try 
		{
			File dstFile = new File(pathAndFileName);
		    out = new FileOutputStream(dstFile);
		    out.write(bytes);
		    	    
		    retPath = dstFile.getAbsolutePath();
		} 
		catch (Exception e) 
		{
			logger.error("Error writing file in IGTempFolder.writeFile: {}", e.toString());
		} 
		finally 
		{
			if (out != null) 
			{
				try 
				{
					out.close();
				} 
				catch (Exception e) 
				{
					logger.error("Exception closing {} e={}", pathAndFileName, e.toString());
				}
			}
		}
		
		return retPath;
	}

	
	
}
