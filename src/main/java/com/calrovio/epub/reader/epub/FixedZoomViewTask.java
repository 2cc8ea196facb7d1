package com.calrovio.epub.reader.epub;

/**
 * Checks the zoom state; no action is taken.
 */
class FixedZoomViewTask implements Runnable
{
    final FixedZoomView zoomView;
    
    FixedZoomViewTask(FixedZoomView zoomView)
    {
        this.zoomView = zoomView;
    }
    
    /**
     * The state is read but the branch is empty, so running this changes nothing.
     */
    @Override
    public void run()
    {
        if (zoomView.zoomState.getState() == 1) {
        }
    }
}
