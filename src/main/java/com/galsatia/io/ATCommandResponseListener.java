package com.galsatia.io;

/**
 * Callback interface for receiving response which was received after making a request whose response is ready after some time. 
 * Registering of the listener instance will be done by passing reference in send method of the ATCommand class
 */
public interface ATCommandResponseListener
{
	/**
	 * Runs on its own thread and receives the buffered modem text for the command.
	 */
	public void ATResponse(String response);
}
