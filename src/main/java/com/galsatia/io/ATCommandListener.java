package com.galsatia.io;

/**
 * Callback interface for receiving information about unsolicited responses or/and DSR, DCD, RING and connection state changes from the modem. Callbacks are delivered asynchronously.
 */
public interface ATCommandListener
{
	/**
	 * Called on a separate thread, in event order. The text is never null or empty.
	 */
	public void ATEvent(String urcResponse);
	public void RINGChanged(boolean state);
	public void DCDChanged(boolean state);
	public void DSRChanged(boolean state);
	public void CONNChanged(boolean state);
}
