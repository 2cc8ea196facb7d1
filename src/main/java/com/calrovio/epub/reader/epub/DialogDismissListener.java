package com.calrovio.epub.reader.epub;

import android.view.View;

class DialogDismissListener implements View.OnClickListener {
   final EditDialogShowListener holder; 
   
   DialogDismissListener(EditDialogShowListener holder) {
      this.holder = holder; 
   }

   @Override
   public void onClick(View v) {   
      // The text is cleared before dismissal, so a reopened dialog starts empty.
      holder.editText.setText("");
      holder.dialog.dismiss();  
   }
}
