package com.calrovio.epub.reader.epub;

/**
 * Checks the zoom state; no action is taken.
 */
class FixedZoomOnePageTask implements Runnable
{
    final FixedZoomViewOnePage zoomView;
    
    FixedZoomOnePageTask(FixedZoomViewOnePage zoomView)
    {
        this.zoomView = zoomView;
    }
    
    /**
     * The state is read but the branch is empty, so running this changes no state.
     */
    @Override
    public void run()
    {
        if (zoomView.zoomState.getState() == 1) {
        }
    }
}
