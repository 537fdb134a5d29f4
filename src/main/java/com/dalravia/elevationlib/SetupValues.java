package com.dalravia.elevationlib;

/*
This class is used to control variables useful for setting up the logging system.
*/

public class SetupValues
{
	/**
	 * Compile-time constants; users inline these values when built.
	 */
	public static final boolean ENABLE_LOGGING = false;
	public static final int LOG_LEVEL = 0;
	public static final int LOG_LEVEL_IF_ENABLED = 1;
	
}
