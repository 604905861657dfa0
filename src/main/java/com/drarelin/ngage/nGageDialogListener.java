package com.drarelin.ngage;

/**
 * Callbacks for SDK dialogs; a repeated nGage.onCreate call fires willDialogShow.
 */
public interface nGageDialogListener 
{
	/** Notification that a dialog is about to be shown.
	 * 
	 * @param showing
	 */
	public void willDialogShow(boolean showing);
	
	/** Fired with details about the dialog
	 * 
	 * @param dialogState
	 * @param message
	 */
	public void dialogDetails(int dialogState, String message);
}
