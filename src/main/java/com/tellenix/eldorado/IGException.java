/*
 * Unchecked exception carrying an integer error code; HttpTask catches it and uses getErr as its
 * result code.
 */
package com.tellenix.eldorado;

public class IGException extends RuntimeException
{
	private static final long serialVersionUID = 2505297415068201688L;
	
	/**
	 * Stays 0 for constructors without a code, so getErr then reports no error.
	 */
	int m_Err = 0;
	
	public IGException() 
	{
		super();
	}

	public IGException(int errCode) 
	{
		super("");
		
		m_Err = errCode;
	}

	public IGException(String message) 
	{
		super(message);
	}

	public IGException(int errCode, String message)
    {
		super(message);
	
		m_Err = errCode;
	}

	public IGException(Throwable cause) 
	{
		super(cause);
	}

	public IGException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public int getErr()
	{
		return m_Err;
	}
}
