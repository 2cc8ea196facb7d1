/*
 * Built with the reader activity and a local file path. A click wraps the path in a file URI typed
 * application/pdf and starts an ACTION_VIEW activity for it.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a PDF file linked from the book to an outside viewer app.
 */
class OpenPdfLinkListener implements DialogInterface.OnClickListener {
   final BaseReaderActivity page;
   final String pdfPath;

   OpenPdfLinkListener(BaseReaderActivity page, String pdfPath) {
      this.page = page;
      this.pdfPath = pdfPath;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
      pdfIntent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");
      // NEW_TASK starts the viewer in its own task.
      pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      page.startActivity(pdfIntent);
   }
}
