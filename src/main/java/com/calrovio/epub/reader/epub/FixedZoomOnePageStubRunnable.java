package com.calrovio.epub.reader.epub;

/**
 * A runnable that does nothing.
 */
class FixedZoomOnePageStubRunnable implements Runnable
{
    final FixedZoomViewOnePage zoomView;
    
    FixedZoomOnePageStubRunnable(FixedZoomViewOnePage zoomView)
    {
        this.zoomView = zoomView;
    }
    
    /**
     * Same empty body as FixedZoomOnePageIdleRunnable; posting it changes no state.
     */
    @Override
    public void run()
    {
        // nothing to do here.
    }
}
