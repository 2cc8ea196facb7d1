package com.calrovio.epub.reader.epub;

/**
 * A runnable that does nothing.
 */
class FixedZoomOnePageIdleRunnable implements Runnable
{
    final FixedZoomViewOnePage zoomView;
    
    FixedZoomOnePageIdleRunnable(FixedZoomViewOnePage zoomView)
    {
        this.zoomView = zoomView;
    }
    
    /**
     * Same empty body as FixedZoomOnePageStubRunnable; posting it changes no state.
     */
    @Override
    public void run()
    {
        // nothing to do here.
    }
}
