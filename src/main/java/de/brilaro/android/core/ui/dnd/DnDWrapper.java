/*
 * Base for views taking part in drag and drop. It registers itself with a DnDContext: always as a
 * drop target, and also as a drag source when asked. It hands that context the listeners and
 * preview renderer it requests. Drag source callbacks arrive at one built-in listener that
 * forwards each of them, unchanged, to every listener added through
 * addDispatchedDragSourceListener. Subclasses supply touch handling, hit testing through movedOver
 * and the reaction to configuration changes.
 */
package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class DnDWrapper implements DragSource, DropTarget {

	private DnDContext _context;

	protected int _screenWidth, _screenHeight;

	private ArrayList<DragSourceListener> _dispatchedDragSourceListener = new ArrayList<DragSourceListener>();

	/**
	 * Default preview draws a label in black at the raw screen position of the event's motion
	 * event. Drag states 0 to 5 all show the same label, and any other state shows a question
	 * mark.
	 */
	private DnDPreviewRenderer _previewRenderer = new DnDPreviewRenderer() {

		private Paint paint = new Paint();

		@Override
		public void draw(Canvas canvas, DnDEvent event) {
			String text = "?";
			switch (event.getCurrentDragState()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				text = "STATE_DRAG";
				break;
			}
			paint.setColor(Color.BLACK);
			canvas.drawText(text, event.getMotionEvent().getRawX(), event.getMotionEvent().getRawY(), paint);
		}
	};

	/**
	 * Each callback loops over the dispatched listeners in insertion order. The count is read once
	 * before the loop, so a listener added during a dispatch is first called on the next event.
	 */
	private DragSourceListener _dragSourceListener = new DragSourceListener() {

		@Override
		public void dragDropEnd(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragDropEnd(event);
			}
		}

		@Override
		public void dragEnter(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragEnter(event);
			}
		}

		@Override
		public void dragExit(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragExit(event);
			}
		}

		@Override
		public void dragOver(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragOver(event);
			}
		}

		@Override
		public void dropActionChanged(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dropActionChanged(event);
			}
		}

		@Override
		public void onDrag(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).onDrag(event);
			}
		}

		@Override
		public void dragDropRejected(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragDropRejected(event);
			}
		}

		@Override
		public void dragStart(DnDEvent event) {
			for (int i = 0, length = _dispatchedDragSourceListener.size(); i < length; i++) {
				_dispatchedDragSourceListener.get(i).dragStart(event);
			}
		}
	};

	private DropTargetListener _dropTargetListener = new DefaultDropTargetListener();

	/**
	 * Registration happens here, so the context already holds this object before any subclass
	 * constructor body runs.
	 */
	public DnDWrapper(DnDContext context, boolean isDragSource) {
		_context = context;

		if (isDragSource) {
			_context.registerDragSource(this);
		}
		_context.registerDropTarget(this);
	}

	@Override
	public abstract void addOnTouchListener(View.OnTouchListener onTouchListener);

	@Override
	public DnDPreviewRenderer getPreviewRenderer() {
		return _previewRenderer;
	}

	public void setPreviewRenderer(DnDPreviewRenderer previewRenderer) {
		_previewRenderer = previewRenderer;
	}

	@Override
	public DragSourceListener getDragSourceListener() {
		return _dragSourceListener;
	}

	@Override
	public abstract boolean movedOver(MotionEvent motionEvent);

	@Override
	public DropTargetListener getDropTargetListener() {
		return _dropTargetListener;
	}

	/**
	 * Replacing this listener bypasses the fan-out, so listeners added through
	 * addDispatchedDragSourceListener stop receiving events from getDragSourceListener.
	 */
	public void setDragSourceListener(DragSourceListener dragSourceListener) {
		_dragSourceListener = dragSourceListener;
	}

	public void setDropTargetListener(DropTargetListener dropTargetListener) {
		_dropTargetListener = dropTargetListener;
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 */
	public void addDispatchedDragSourceListener(DragSourceListener dragSourceListener) {
		_dispatchedDragSourceListener.add(dragSourceListener);
	}

	public DnDContext getDnDContext() {
		return _context;
	}

	public abstract void onConfigChanged();

}
