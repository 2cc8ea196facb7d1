package com.calrovio.epub.reader.custom;

/**
 * A task used to reset the zoom size.
 */
class ZoomResetTask implements Runnable {
	final ZoomScaleListener listener;
	
	ZoomResetTask(ZoomScaleListener listener){
		this.listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
		// currentScale is set first because setZoom receives it as the target scale.
		listener.zoomView.currentScale = 1f;
		listener.zoomView.setZoom(listener.zoomView.currentScale, false);
	}
}
