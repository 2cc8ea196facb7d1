package com.calrovio.epub.reader.epub;

import android.graphics.Point;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.model.FallbackImage;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FixedWebView$FixedJavaScriptInterface implements JavascriptInterfaceCallback {

    final FixedWebView owner;

    public FixedWebView$FixedJavaScriptInterface(FixedWebView webview) {
        owner = webview;
    }

    public void ret_actionOnClick(String paragraphIds, String someText)
    {
        Message msg = owner.messageHandler.obtainMessage(301);
        msg.obj = paragraphIds;
        owner.messageHandler.sendMessageDelayed(msg, 30L);
    }

    public void ret_actionOnDoubleClick(final String eventX, String dataAttr, String offset)
    {
        owner.gestureTracker.scheduleTapReset(500);
        if(!dataAttr.equals(""))
            owner.replaceText(eventX, dataAttr);
    }

    public void ret_current_page_cfi(String currentCfi, int cfiOffset, String cfiNode, int cfiIndex, String opfPath)
    {
        owner.currentCfi = currentCfi;
        owner.cfiOffset = cfiOffset;
        owner.cfiNode = cfiNode;
        owner.cfiIndex = cfiIndex;
        owner.opfDir = opfPath;
    }

    public void ret_debug1(String key, String attrName, String attrValue)
    {
        owner.setMediaAttribute(Integer.parseInt(key), attrName, attrValue);
    }

    public void ret_debug2(String key, String attrName, String attrValue)
    {
        owner.updateAttribute(Integer.parseInt(key), attrName, attrValue);
    }

    public void ret_getElementId(String key, String value)
    {
        owner.setTitle2(Integer.parseInt(key), value);
    }

    public void ret_getMediaInfos(String infos)
    {
        Message msg = owner.messageHandler.obtainMessage(101);
        msg.obj = infos;
        owner.messageHandler.sendMessageDelayed(msg, 30L);
    }

    public void ret_html(String s)
    {
    }

    public void ret_image_src_attr_for_fallback(String attr)
    {
        String images[] = attr.split(";");
        for(int i = 0; i < images.length; i++)
        {
            if(images[i].length() == 0)
                continue;
            File current = new File((new StringBuilder()).append(owner.bookDir).append("/").append(owner.fileName).toString());
            String viewerPath = ReaderUtil.resolveRelativePath(images[i], (new StringBuilder()).append(current.getParent()).append("/").toString());
            if(!isInsideBookDir(viewerPath))
                continue;
            byte buffer[] = null;
            if(AppConfig2.resourceMode != ResourceLoader.DEFAULT)
            {
                // MathML fallback images are skipped
                if(new File(viewerPath).getName().startsWith("gdmm__"))
                    continue;
                buffer = FileUtil.readInternalBytes(viewerPath);
            } else
            {
                String resolvedPath = FileUtil.resolveSdcardPath(owner.context, (new StringBuilder()).append("file://").append(viewerPath).toString().replace(" ", "%20"), owner.bookDir);
                resolvedPath = resolvedPath.replace((new StringBuilder()).append(owner.bookDir).append("/").toString(), "");
                resolvedPath = resolvedPath.replace("%20", " ");
                buffer = FileUtil.readDrmFileBytes(owner.getSpineOpfDir(), resolvedPath, owner.bookSettings.epubFileName, owner.bookSettings.drmId, owner.bookSettings.drmVersion, owner.context);
            }
            if(buffer != null)
            {
                Point size = ReaderUtil.getImageSize(viewerPath, buffer);
                // image could not be decoded, so look for a fallback source
                if(size.x < 1 && size.y < 1)
                {
                    String fallbackSrc = owner.getScriptValue(viewerPath);
                    if(fallbackSrc.length() > 0)
                    {
                        FallbackImage ref = new FallbackImage();
                        ref.src = images[i];
                        ref.fallbackSrc = fallbackSrc;
                        if(owner.fallbackImages == null)
                            owner.fallbackImages = new ArrayList();
                        owner.fallbackImages.add(ref);
                    }
                }
            }
        }

        if(owner.fallbackImages != null && owner.fallbackImages.size() > 0)
            owner.messageHandler.sendEmptyMessage(400);
    }

    private boolean isInsideBookDir(String path)
    {
        if(path == null)
            return false;
        try
        {
            String base = new File(owner.bookDir.length() == 0 ? "/" : owner.bookDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    public void ret_invalid_input_tag_value(int type, String someText)
    {
        if(type == 0)
        {
            if(AppConfig2.embeddedMode)
            {
                if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                    Alerts.showToast(owner.context, R.string.msg_invalid_tel_retry);
                else
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_tel_retry)).append("\n(").append(someText).append(")").toString());
            } else
            {
                Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_tel_retry)).append("\n(").append(someText).append(")").toString());
            }
        } else
        if(type == 1)
        {
            if(AppConfig2.embeddedMode)
            {
                if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                    Alerts.showToast(owner.context, R.string.msg_invalid_url_retry);
                else
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_url_retry)).append("\n(").append(someText).append(")").toString());
            } else
            {
                Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_url_retry)).append("\n(").append(someText).append(")").toString());
            }
        } else
        if(type == 2)
        {
            if(AppConfig2.embeddedMode)
            {
                if(ReaderState.isBookmarkMode && MessageHolder.getListener() != null)
                    Alerts.showToast(owner.context, R.string.msg_invalid_email_retry);
                else
                    Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_email_retry)).append("\n(").append(someText).append(")").toString());
            } else
            {
                Alerts.showShortText(owner.context, (new StringBuilder()).append(owner.context.getString(R.string.msg_invalid_email_retry)).append("\n(").append(someText).append(")").toString());
            }
        }
    }

    public void ret_mathjax_finished(int j)
    {
        Message msg3 = owner.messageHandler.obtainMessage(310);
        owner.messageHandler.sendMessageDelayed(msg3, 30L);
    }

    public void ret_mathml_check_class(int j)
    {
        if(j == 1)
            owner.messageHandler.sendEmptyMessage(316);
        else
            owner.messageHandler.sendEmptyMessage(317);
    }

    public void ret_mathml_class_conversion_completed()
    {
        owner.messageHandler.sendEmptyMessage(317);
    }

    public void ret_mouseeventDownBubble(String eventX, String dataAttr, String offset)
    {
        owner.setHighlight(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
    }

    public void ret_mouseeventDownCapture(String eventX, String dataAttr, String offset)
    {
        owner.setSelection(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
    }

    public void ret_mouseeventMove(String eventX, String dataAttr, String offset)
    {
        owner.scrollToPosition(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
    }

    public void ret_mouseeventPageCurl(String eventX, String dataAttr)
    {
        owner.removeMedia(Integer.parseInt(eventX), dataAttr);
    }

    public void ret_mouseeventStamp(String eventX, String dataAttr)
    {
        owner.setMediaSource(Integer.parseInt(eventX), dataAttr);
    }

    public void ret_mouseeventToggleable(String eventX, String dataAttr)
    {
        owner.removeElement(Integer.parseInt(eventX), dataAttr);
    }

    public void ret_mouseeventUp(String eventX, String dataAttr, String offset)
    {
        owner.setBookmark(Integer.parseInt(eventX), (int)Float.parseFloat(dataAttr), (int)Float.parseFloat(offset));
    }

    public void ret_svg_text_completed()
    {
        owner.messageHandler.sendEmptyMessage(100);
    }
}
