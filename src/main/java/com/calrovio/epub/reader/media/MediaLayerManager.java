/*
 * Keeps the list of ReflowMediaLayer overlays that play audio and video embedded in a reflowable
 * page. loadMedia parses a record list of media descriptions, scales and pages their coordinates,
 * and adds one layer per distinct src and position, either to the web view or to the container
 * depending on the display mode. The other methods walk that list to show, autostart, stop or
 * remove layers, removing through removeLayerByKey so the views and the list stay in step.
 * setContainer must be called before layers are added to the container.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.epub.ReflowWebViewBase;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class MediaLayerManager
{  
  private Context context = null;
  protected ReflowWebViewBase webView = null;
  /**
   * Raw list whose entries are all ReflowMediaLayer, cast on each read; loadMedia never adds two
   * with the same src, left and top.
   */
  public ArrayList layers = new ArrayList();
  private FrameLayout container = null;
  private int displayMode = 2;
  /**
   * displayMode and mode are set by each non-empty loadMedia; removeLayer uses them to find a
   * layer's parent view.
   */
  private int mode = -1;
  
  public MediaLayerManager(Context context, ReflowWebViewBase webView)
  {
    this.context = context;
    this.webView = webView;
  }
  
  /**
   * Removes every layer that is not audio, stopping video first; walking from the end keeps the
   * unvisited indices valid as entries are removed.
   */
  public void stopAll()
  {
    int size = layers.size();
    
    for (int i = size - 1; i >= 0; --i)
    {
      ReflowMediaLayer layer = 
        (ReflowMediaLayer)layers.get(i);
        
      if (layer.mediaInfo.type.equals("audio"))
        continue;

      if (layer.mediaInfo.type.equals("video"))
        layer.stopVideo(-1);
        
      removeLayerByKey(
        layer.mediaInfo.src, 
        layer.mediaInfo.left, 
        layer.mediaInfo.top);
    }
  }
  
  public void removeLayer(int index)
  {
    // The parent is chosen from the current displayMode and mode, so they must still match those
    // in effect when the layer was added.
    ReflowMediaLayer l = (ReflowMediaLayer)layers.get(index);
    
    // In display mode 4 (unless mode is 3) the layers live inside the web view itself
    if (displayMode == 4 && mode != 3)
      webView.removeView( l.rootLayout );
    else
      container.removeView( l.rootLayout );
      
    layers.remove(index);
  }
  
  public void setVisibleLayer(int section, int page)
  {
    int size = layers.size();
    
    for (int i = 0; i < size; ++i)
    {
      ReflowMediaLayer layer = 
        (ReflowMediaLayer)layers.get(i);
        
      if (   layer.mediaInfo.section == section
          && layer.mediaInfo.page == page) {
        layer.rootLayout.setVisibility(View.VISIBLE);
      }
      else
        layer.rootLayout.setVisibility(View.INVISIBLE);
    }    
  }
  
  public void setContainer(FrameLayout container)
  {
    this.container = container;
  }
  
  /**
   * Removes the first layer with that exact src, left and top, or nothing if none matches;
   * loadMedia keeps these keys unique.
   */
  public void removeLayerByKey(String src, int left, int top)
  {
    ReflowMediaLayer l = null;
    int size = layers.size();
    
    for (int i = 0; i < size; ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (   l.mediaInfo.src.equals(src)
          && l.mediaInfo.left == left
          && l.mediaInfo.top == top)
      {
        removeLayer(i);
        break;
      }
    }
  }
  
  public void loadMedia(    
    String data,
    int originLeft,
    int originTop,
    String tempDirName,
    int section,
    int page, int mode, String id, String bookmark, String memo, int show_controler)
  {
    // Null, empty or zero-record data leaves the layers and the stored modes untouched.
    if (   data == null
        || data.equals(""))
      return;
      
    RecordList media = new RecordList(data);
    int size = media.getSize();
    
    if (size == 0)
      return;
    displayMode = PreferenceStore.getPageConfig(context);
    this.mode = mode;
    float webviewScale = webView.getScale();
      
    ReflowMediaLayer l = null;
    int i = 0;
    // Window position of the web view, added to paged coordinates so container layers line up with
    // the page.
    int locations[] = new int[2];
    webView.getLocationInWindow(locations);
    
    for (; i < size; ++i)
    {
      l = new ReflowMediaLayer(
          context,
          originLeft,
          originTop,
          tempDirName,
          page, mode, show_controler, 0, 0, webView);

      // Record columns: 0 type, 1 src, 2 label, 3 autoStart, 4 repeat, 5 alt, 6 to 9 left, right,
      // top, bottom.
      l.mediaInfo.type = media.getRow(i).getPart(0);
      l.mediaInfo.src = media.getRow(i).getPart(1);
      l.mediaInfo.label = media.getRow(i).getPart(2);
      l.mediaInfo.autoStart = media.getRow(i).getInt(3);
      l.mediaInfo.repeat = media.getRow(i).getInt(4);
      l.mediaInfo.alt = media.getRow(i).getPart(5);
      
      // Coordinates are scaled by the web view's zoom and rounded, e.g. 100.4 at scale 1.5 gives
      // 151.
      l.mediaInfo.left = Math.round(media.getRow(i).getFloat(6) * webviewScale);
      l.mediaInfo.right = Math.round(media.getRow(i).getFloat(7) * webviewScale);
      l.mediaInfo.top = Math.round(media.getRow(i).getFloat(8) * webviewScale);
      l.mediaInfo.bottom = Math.round(media.getRow(i).getFloat(9) * webviewScale);  

      if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT)
      {
        if (!l.mediaInfo.src.toLowerCase().startsWith("http://")
            && !l.mediaInfo.src.toLowerCase().startsWith("https://")) {
          // The file name is what follows the CalrovioDummy_Dir segment and one separator, e.g.
          // .../CalrovioDummy_Dir/audio/a.mp3 gives audio/a.mp3.
          String srcName = l.mediaInfo.src.substring(l.mediaInfo.src.indexOf("CalrovioDummy_Dir") + "CalrovioDummy_Dir".length() + 1);
          
          // A size of 0 ends the whole load: with a content listener the file is dispatched and
          // the method returns, otherwise the loop stops; layers added for earlier records stay.
          if (InternalEPubDataProvider.getInstance().getFileSize(srcName) == 0)
          {
            if (ContentListenerHolder.getListener() != null) {
              ContentListenerHolder.dispatchFile(srcName);
              return;
            }
            else
              break;
          }

          // Serve the local resource through the embedded media server
          l.mediaInfo.src = "http://" + MediaServer.getHost() + ":" + MediaServer.getPort() + "/" + srcName;
          l.mediaInfo.src = ReaderUtil.normalizeNFC(Uri.decode(l.mediaInfo.src));
        }
      }
      
      // In display mode 4 with mode other than 3, the page is computed from top over the page
      // height, and coordinates are neither shifted nor filtered by page.
      if (   displayMode == 4
          && mode != 3)
      {
        if (mode == 3)  
        {
          l.mediaInfo.page = (l.mediaInfo.left + 1) / originLeft;
          
          if ((l.mediaInfo.left + 1) % originLeft > 0)
            l.mediaInfo.page++;
        }
        else
        {
          l.mediaInfo.page = (l.mediaInfo.top + 1) / originTop;
          
          if ((l.mediaInfo.top + 1) % originTop > 0)
            l.mediaInfo.page++;
        }
      }
      else
      {
        // Otherwise the page is found along the paging axis (vertical for mode 3, horizontal
        // otherwise) and coordinates are rebased onto it: with originLeft 800 and left 1700, 1701
        // / 800 = 2 remainder 101, so page 3, left becomes 100 and right drops by 1600.
        if (mode == 3)  
        {
          l.mediaInfo.page = (l.mediaInfo.top + 1) / originTop;
          
          if ((l.mediaInfo.top + 1) % originTop > 0)
            l.mediaInfo.page++;
        
          l.mediaInfo.bottom -= ((l.mediaInfo.page -1) * originTop);
          l.mediaInfo.top %= originTop;
        }
        else
        {
          l.mediaInfo.page = (l.mediaInfo.left + 1) / originLeft;
        
          if ((l.mediaInfo.left + 1) % originLeft > 0)
            l.mediaInfo.page++;
        
          l.mediaInfo.right -= ((l.mediaInfo.page -1) * originLeft);
          l.mediaInfo.left %= originLeft;
        }
        
        // In this mode only records on the requested page become layers, with bottom capped at the
        // page height.
        if (page != l.mediaInfo.page)
          continue;

        if (l.mediaInfo.bottom > originTop)
          l.mediaInfo.bottom = originTop;
          
        l.mediaInfo.left += locations[0];
        l.mediaInfo.right += locations[0];
        l.mediaInfo.top += locations[1];
        l.mediaInfo.bottom += locations[1];
      }
      
      l.mediaInfo.prepare();
      l.mediaInfo.section = section;
      l.mediaInfo.drmKey = id;
      l.mediaInfo.drmIv = bookmark;
      l.mediaInfo.drmType = memo;
      l.mediaInfo.alt = l.mediaInfo.alt;
      
      ReflowMediaLayer layer = null;
      
      int j = 0;

      // Looks for an existing layer with the same src, left and top; layer ends up null only when
      // none matched, and only then is the new layer attached and added, otherwise it is dropped.
      for (; j < layers.size(); ++j)
      {
        layer = (ReflowMediaLayer)layers.get(j);
        if (   layer.mediaInfo.src.equals(l.mediaInfo.src)
            && layer.mediaInfo.left == l.mediaInfo.left
            && layer.mediaInfo.top == l.mediaInfo.top)
          break;
        layer = null;
      }
      
      if (layer == null)
      {
        if (displayMode == 4
            && mode != 3)
          webView.addView(l.rootLayout);
        else
          container.addView(l.rootLayout);

        l.attach();
        layers.add(l);
      }
    }
  }

  public void setAllDisabled(boolean value)
  {
    for (ReflowMediaLayer layer: (ArrayList<ReflowMediaLayer>)layers)
    {
      layer.setDisable(value);
    }
  }
  
  /**
   * Outside scroll mode sections must hold at least three entries, and non-video layers in none of
   * them are stopped if audio and removed; in scroll mode every non-video layer is removed. The
   * second pass shows the remaining non-video layers of currentSection and hides the rest; video
   * layers are skipped in both passes.
   */
  public void updateVisibility(int sections[], int currentSection, boolean isScrollMode)
  {
    ReflowMediaLayer l = null;
    
    for (int i = layers.size() - 1; i >= 0; --i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.type.equals("video"))
        continue;
        
      if (isScrollMode == false)
      {
        if (   l.mediaInfo.section == sections[0]
            || l.mediaInfo.section == sections[1]
            || l.mediaInfo.section == sections[2])
          continue;
      }
            
      if (l.mediaInfo.type.equals("audio"))
        l.stopAudio(-1);
        
      removeLayerByKey(l.mediaInfo.src, l.mediaInfo.left, l.mediaInfo.top );
    }
    
    for (int i = 0; i < layers.size(); ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.type.equals("video"))
        continue;
  
      if (l.mediaInfo.section == currentSection)
        l.rootLayout.setVisibility(View.VISIBLE);
      else
        l.rootLayout.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Removes every non-video layer, stopping audio ones first with -1, iterating backwards like
   * stopAll.
   */
  public void stopAudio()
  {
    ReflowMediaLayer l = null;
    int size = 0;
    size = layers.size();
    
    for (int i = size - 1; i >= 0; --i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.type.equals("video"))
        continue;

      if (l.mediaInfo.type.equals("audio"))
        l.stopAudio(-1);
        
      removeLayerByKey(
        l.mediaInfo.src, l.mediaInfo.left, l.mediaInfo.top);
    }
  }
  
  /**
   * Starts each layer with autoStart 1 on the given page that is not already running, rewinding it
   * to 0 first; audio and video are checked separately.
   */
  public void playPageLayers(int page)
  {
    int size = layers.size();
    ReflowMediaLayer l = null;
    
    for (int i = 0; i < layers.size(); ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.autoStart == 1)
      {
        if (   l.mediaInfo.type.equals("audio")
            && l.audioRunning == false
            && l.mediaInfo.page == page)
        {
          l.seekAudio(0);
          l.startAudio();
        }
          
        if (   l.mediaInfo.type.equals("video")
            && l.videoRunning == false
            && l.mediaInfo.page == page)
        {
          l.seekVideo(0);
          l.startVideo();
        }
      }
    }
  }
  
  /**
   * Runs startVideos and startAudio once per entry in layers, so with n layers each pass runs n
   * times and with none neither runs.
   */
  public void resumeAll()
  {
    ReflowMediaLayer l = null;

    for (int i = 0; i < layers.size(); ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);

      startVideos();  
      startAudio();
    }
  }
  
  /**
   * Calls stopVideo(0) on each video layer and keeps it in the list, unlike the -1 call used
   * before removal; startAudio does the same for audio.
   */
  public void startVideos()
  {
    ReflowMediaLayer l = null;

    for (int i = 0; i < layers.size(); ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.type.equals("video"))
        l.stopVideo(0);
    }
  }
  
  public void startAudio()
  {
    ReflowMediaLayer l = null;

    for (int i = 0; i < layers.size(); ++i)
    {
      l = (ReflowMediaLayer)layers.get(i);
      
      if (l.mediaInfo.type.equals("audio"))
        l.stopAudio(0);
    }
  }
}
