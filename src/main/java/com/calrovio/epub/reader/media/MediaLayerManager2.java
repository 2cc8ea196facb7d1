/*
 * Keeps the media overlays shown over a fixed-layout web view page. addLayers parses a record
 * string into one FixedMediaLayer per row and scales its box by the web view's scale. It may
 * rewrite local sources to URLs on the local media server, then adds each container to the web
 * view and to the list. refreshLayers, pauseAudio and resumeAudio walk that same list. clearLayers
 * stops audio layers and detaches every container before emptying the list.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.net.Uri;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.epub.FixedWebViewBase;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.model.MediaInfo;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * 메니지 미디어 overlay를 삽입
 */
public class MediaLayerManager2 {
	private Context context = null;

	protected FixedWebViewBase webView = null;

	/**
	 * Holds FixedMediaLayer objects in the order they were added, cast on every read. While a
	 * layer is in the list, its container is a child of webView.
	 */
	private ArrayList layers = new ArrayList();

	public MediaLayerManager2(Context context, FixedWebViewBase webView) {
		this.context = context;
		this.webView = webView;
	}

	public void clearLayers() {
		FixedMediaLayer layer = null;

		for (int i = layers.size() - 1; i >= 0; i--) {
			layer = (FixedMediaLayer) layers.get(i);

			// 오디오 단위 삭제 대처
			if (layer.mediaInfo.type.equals("audio")) {
				layer.stopPlayback(-1);
			}

			webView.removeView(layer.container);
		}

		layers.clear();
	}

	/**
	 * 미디어 오버레이를 추가
	 */
	public void addLayers(String record, int positionX, int positionY, String bookPath, String xmlPath, String previousContentPath,
			String currentContentPath, String nextContentPath) {

		// A null or empty record adds no layers.
		if (record == null || record.equals("") )
			return;

		FixedMediaLayer layer = null;
		MediaInfo info = null;
		// Each row's columns are type, src, id, autoStart, repeat and alt. These are followed by
		// left, top, width and height in unscaled page units.
		RecordList r = new RecordList(record);
		int size = r.getSize();
		String s = "";

		if (size == 0)
			return;

		float scale = webView.getScale();
		for (int i = 0; i < size; i++) {
			layer = new FixedMediaLayer(context, positionX, positionY, xmlPath, bookPath);
			info = layer.mediaInfo;

			info.type = r.getRow(i).getPart(0);
			info.src = r.getRow(i).getPart(1);
			info.id = r.getRow(i).getPart(2);
			info.autoStart = r.getRow(i).getInt(3);
			info.repeat = r.getRow(i).getInt(4);
			info.alt = r.getRow(i).getPart(5);

			// For example, a left of 100.4 at scale 1.5 gives Math.round(150.6) = 151 pixels.
			info.left = Math.round(r.getRow(i).getFloat(6) * scale);
			info.top = Math.round(r.getRow(i).getFloat(7) * scale);
			info.width = Math.round(r.getRow(i).getFloat(8) * scale);
			info.height = Math.round(r.getRow(i).getFloat(9) * scale);

			// Sources are rewritten only under a non-default resource loader, and http or https
			// sources keep their URL.
			if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
				s = info.src.toLowerCase();
				if (!s.startsWith("http://") && !s.startsWith("https://")) {
					// Keeps the part after the marker folder and one separator, so
					// "x/CalrovioDummy_Dir/OEBPS/a.mp3" becomes "OEBPS/a.mp3".
					s = info.src.substring(info.src.indexOf("CalrovioDummy_Dir") + "CalrovioDummy_Dir".length() + 1);
					// A zero file size ends addLayers after passing the path to the content
					// listener, if there is one. This row and all later rows get no layer.
					if (InternalEPubDataProvider.getInstance().getFileSize(s) == 0) {
						if(ContentListenerHolder.getListener() != null){
							ContentListenerHolder.dispatchFile(s);
						}
						return;
					}
					info.src = "http://" + MediaServer.getHost() + ":"
							+ MediaServer.getPort() + "/" + s;
					info.src = ReaderUtil.normalizeNFC(Uri.decode(info.src));
				}
			}
			info.validate();
			// The previous, current and next content paths are stored in label, subtitle and
			// description.
			info.label = previousContentPath;
			info.subtitle = currentContentPath;
			info.description = nextContentPath;
			// The container joins the web view before updateView lays it out, and only then is the
			// layer listed.
			webView.addView(layer.container);
			layer.updateView();
			layers.add(layer);
		}
	}

	/**
	 * Lays every layer out again over the page, as when it was added (the page was redrawn).
	 */
	public void refreshLayers() {
		for (int i = 0; i < layers.size(); i++) {
			((FixedMediaLayer) layers.get(i)).updateView();
		}
	}

	/**
	 * Stops every audio layer with -1, the same call clearLayers makes, but leaves the layers and
	 * their views in place.
	 */
	public void pauseAudio() {
		FixedMediaLayer layer = null;

		for (int i = 0; i < layers.size(); i++) {
			layer = (FixedMediaLayer) layers.get(i);
			if (layer.mediaInfo.type.equals("audio")) {
				layer.stopPlayback(-1);
			}
		}
	}

	public void resumeAudio() {
		FixedMediaLayer layer = null;

		for (int i = 0; i < layers.size(); i++) {
			layer = (FixedMediaLayer) layers.get(i);
			// Only audio layers whose autoStart equals 1 are restarted.
			if (layer.mediaInfo.autoStart == 1) {
				if (layer.mediaInfo.type.equals("audio")) {
					layer.startPlayback();
				}
				if (layer.mediaInfo.type.equals("video")) {
					
				}
			}
		}
	}
}
