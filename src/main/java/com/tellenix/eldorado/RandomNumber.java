package com.tellenix.eldorado;

import java.util.Random;

/**
 * A process-wide holder for one Random instance, accessed through sharedManager.
 */
public class RandomNumber {
	private Random m_Random = null;
	
	
	/*
	 * Initializes the typical random number generators
	 */
	public RandomNumber() {
		m_Random = new Random();
	}
	
	/* Access a reference to the generator */
	public Random getRandom()
	{
		return m_Random;
	}
	
	/**
	 * Returns a value from 0 to exclusiveMax - 1 and throws if exclusiveMax is not positive.
	 */
	public static int randomInt(int exclusiveMax)
	{
		return sharedManager().getRandom().nextInt(exclusiveMax);
	}
	
	/*
	 * Here we define the singleton object and 'sharedManager'
	 */
	
	private static RandomNumber singletonObject;
	   
	public static synchronized RandomNumber sharedManager() { 
		if (singletonObject == null) { 
			singletonObject = new RandomNumber(); 
		} 
		return singletonObject; 
	}
	   
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException(); 
	}

}
