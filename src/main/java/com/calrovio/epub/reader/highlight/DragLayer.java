/*
 * Acts as both drop target and drag source for dragging highlight views: while a drag passes over
 * it, onDragOver moves the dragged child to follow the pointer, and the other drop callbacks do
 * nothing. Touch and key handling is passed to the HighlightDragController given through
 * setDragController. That call must come before any event reaches the layer, because each
 * delegating method uses the controller without a null check.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A layout that allows its child views to be dragged around.
 */
public class DragLayer extends PositionedLayout implements DropTarget, DragSource {
    HighlightDragController dragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDropCompleted(View child, boolean enabled) {
    }

    @Override
    public boolean canDrag() {
        // Any child may be dragged; there is no per-view check.
        return true;
    }

    @Override
    public void onDragEnter(DropTarget source, int x, int y, int xOffset, int yOffset,
            DragObject dragObject, Object dragInfo) {
    }

    @Override
    public void onDragOver(DropTarget source, int x, int y, int xOffset, int yOffset,
            DragObject dragObject, Object dragInfo) {
        // move the child that is being dragged
        View child = (View) dragInfo;
        // The child keeps its size and is placed so the grab point stays under the pointer: x 200
        // and y 300 with offsets 20 and 40 put its top-left corner at 180, 260. dragInfo must be
        // the dragged View for the cast to succeed.
        int width = child.getWidth();
        int height = child.getHeight();
        int childX = x - xOffset;
        int childY = y - yOffset;
        updateViewLayout(child, new PositionedLayoutParams(width, height, childX, childY));
    }

    @Override
    public void onDrop(DropTarget source, int x, int y, int xOffset, int yOffset,
            DragObject dragObject, Object dragInfo) {
    }

    @Override
    public void onDragExit(DropTarget source, int x, int y, int xOffset, int yOffset,
            DragObject dragObject, Object dragInfo) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees each key first; only keys it does not consume go on to normal
        // dispatch.
        return dragController.consumeKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Focus moves that no child handled are passed to the controller.
        return dragController.dispatchMove(focused, direction);
    }

    @Override
    public boolean acceptDrop(DropTarget source, int x, int y, int xOffset, int yOffset,
            DragObject dragObject, Object dragInfo) {
        // Every drop is accepted, whatever its position or payload.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the drag controller decides whether touches are intercepted
        return dragController.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the layer's own handler are fed to the controller's drag handling,
        // and its return value decides whether the event counts as consumed.
        return dragController.onDragEvent(ev);
    }

    public void setDragController(HighlightDragController dragController) {
        this.dragController = dragController;
    }
}
