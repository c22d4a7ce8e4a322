package de.ZendeDor.Remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.ZendeDor.Remote.Trial.R;

/**
 * A ListView whose rows can be dragged to a new place by their slider image at the right edge.
 * Every row passed is reported to the PositionListener, so the adapter can move the row along;
 * near the top and bottom edges the listener is asked to scroll.
 */
public class DragNDropListView extends ListView
{
	protected DragListener dragListener;
	protected PositionListener positionListener;
	protected boolean enabled = true;
	protected int pixelToRightBorder = 0;

	protected boolean dragging = false;
	protected int startPosition;
	protected int currentPosition;
	protected int lastY;
	protected int scrollingSleepTime = 0;
	protected View dragView;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public void setPositionListener(PositionListener l) {
		positionListener = l;
	}

	public void setEnableDisable(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPixelToRightBorder(int px) {
		pixelToRightBorder = px;
	}

	/**
	 * A drag may start on a track row (one with a slider, never row 0) when the touch is within
	 * pixelToRightBorder of the right edge.
	 */
	protected View draggableRow(MotionEvent ev) {
		if (!enabled || positionListener == null || ev.getX() < getWidth() - pixelToRightBorder)
			return null;
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (pos < 1)
			return null;
		View row = getChildAt(pos - getFirstVisiblePosition());
		if (row == null || row.findViewById(R.id.dragndrop_slider) == null)
			return null;
		return row;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The touch is taken from the row's own views when it starts a drag.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && draggableRow(ev) != null)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			if (ev.getAction() != MotionEvent.ACTION_DOWN)
				return super.onTouchEvent(ev);
			dragView = draggableRow(ev);
			if (dragView == null)
				return super.onTouchEvent(ev);
			dragging = true;
			startPosition = currentPosition = getPositionForView(dragView);
			lastY = (int) ev.getY();
			positionListener.moveStatus(true);
			if (dragListener != null)
				dragListener.onStartDrag(dragView);
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			lastY = (int) ev.getY();
			movedTo(lastY);
			autoScroll(lastY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			movedTo((int) ev.getY());
			dragging = false;
			if (scrollingSleepTime != 0) {
				scrollingSleepTime = 0;
				positionListener.setScrollingSleepTime(0);
			}
			positionListener.moveItemFinally(startPosition, currentPosition);
			View row = getChildAt(currentPosition - getFirstVisiblePosition());
			if (dragListener != null)
				dragListener.onStopDrag(row != null ? row : dragView);
			positionListener.moveStatus(false);
			dragView = null;
			break;
		}
		return true;
	}

	/**
	 * Moves the dragged row to the row under y one row at a time; row 0 is never a target.
	 */
	protected void movedTo(int y) {
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos == INVALID_POSITION)
			return;
		if (pos < 1)
			pos = 1;
		while (currentPosition != pos) {
			int next = currentPosition + (pos > currentPosition ? 1 : -1);
			positionListener.OnMovingItem(currentPosition - 1, next - 1);
			currentPosition = next;
		}
	}

	/**
	 * In the top or bottom sixth of the list the listener scrolls, one row per 50 ms at the edge
	 * up to one per 400 ms at the zone's inner border.
	 */
	protected void autoScroll(int y) {
		int zone = Math.max(1, getHeight() / 6);
		int value = 0;
		if (y < zone)
			value = -(50 + 350 * Math.max(0, y) / zone);
		else if (y > getHeight() - zone)
			value = 50 + 350 * Math.max(0, getHeight() - y) / zone;
		if (value != scrollingSleepTime) {
			scrollingSleepTime = value;
			positionListener.setScrollingSleepTime(value);
		}
	}

	/**
	 * Rows scrolled under a resting finger count as passed too.
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (dragging)
			movedTo(lastY);
	}
}
