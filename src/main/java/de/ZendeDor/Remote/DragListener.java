/*
 * Callback pair for the start and end of an item drag.
 */
package de.ZendeDor.Remote;

import android.view.View;

public interface DragListener 
{
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
