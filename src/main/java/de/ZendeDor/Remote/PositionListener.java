package de.ZendeDor.Remote;

/**
 * Callbacks of DragNDropListView while a row is dragged. Positions are list positions; row 0 is
 * the header of the list.
 */
public interface PositionListener
{
	/**
	 * Auto scrolling near the list's edges: the sign gives the direction (+ down, - up), the value
	 * the time in ms per row; 0 stops scrolling.
	 */
	void setScrollingSleepTime(int value);
	/**
	 * The dragged row moved by one row, from pos_start to pos_stop (track indices: list position
	 * minus the header row).
	 */
	void OnMovingItem(int pos_start, int pos_stop);
	/** true when a drag starts, false when it ends. */
	void moveStatus(boolean moving);
	/** The row was dropped: list position where the drag started and where it ended. */
	void moveItemFinally(int pos_start, int pos_stop);
	int getMain_row_count();
}
