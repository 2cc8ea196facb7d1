/*
 * Binds BookFile entries of a file browser list to row views. Folders get a folder icon and no
 * select button, while files get an icon and a select button whose enabled and selected look
 * follow alreadyImported and selectState. Row views are reused through an ItemViewHolder kept in
 * the view tag. Taps on the select button go to the context as ItemChangeListener, with the row
 * position taken from the button's tag.
 */
package com.calrovio.epub.reader.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/** 파일리스트에서 유효 컨텐츠의 선택여부를 관리하는 로직 */
public class ExternalBookFileAdapter extends BaseAdapter {

	private ArrayList items = new ArrayList();
	private Context context = null;
	private LayoutInflater inflater = null;
	
	ItemChangeListener listener = null;

	public ExternalBookFileAdapter(Context context, ArrayList items) {
		this.context = context;
		// The context must implement ItemChangeListener; any other context makes this cast throw
		// ClassCastException.
		this.listener = (ItemChangeListener) context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row and not the item when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookFile item = (BookFile)getItem(position);

		// 1. 컨텐트 뷰를 얻기 위함
		ItemViewHolder holder;

		// 2. 현재 회면에 보여지고 있는 Item 객체인지 확인함.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_external_book_file_list, null);
			
			// 3. 만약 얻어진 Item 객체가 없다면, holder 패턴을 구성하고,
			// findViewById(), tag 속성을 사용하여 holder 내부에 각 UI 객체를 멤버로 두고 있는 아이템 객체를 tag에 삽입한다.
			holder = new ItemViewHolder(this);
			holder.iconFolder = (ImageView)convertView.findViewById(R.id.icon_import_folder);
			holder.iconEpub = (ImageView) convertView.findViewById(R.id.icon_import_epub);
			holder.nameView = (TextView)convertView.findViewById(R.id.file_name);
			holder.sizeView = (TextView)convertView.findViewById(R.id.file_size);
			holder.dateView = (TextView)convertView.findViewById(R.id.file_date); 
			holder.selectButton = (ImageView)convertView.findViewById(R.id.select_button);

			// One listener is attached per inflated row. It reads the current position from the
			// button tag, which is why the tag is set again on each bind below.
			holder.selectButton.setOnClickListener(new SelectButtonClickListener2(this));
			
			convertView.setTag(holder);
		}
		else{
			// 4. 만약 ListView가 보유하고 있는 Item 객체가 이미 있다면, 태그에서 다시 각각의 멤버로 분해한다.
			holder = (ItemViewHolder) convertView.getTag();
		}

		// 5. 분해된 목록으로 부터 아이템 객체를 구성한다.
		// fileType 1: 폴더
		if(item.isDirectory == 1){
			// Every branch sets each view's state explicitly, because a recycled row may still
			// carry the look of a file or folder bound to it earlier.
			holder.iconFolder.setVisibility(View.VISIBLE);
			holder.iconEpub.setVisibility(View.INVISIBLE);
			holder.nameView.setEnabled(true);
			holder.sizeView.setVisibility(View.GONE);
			holder.dateView.setEnabled(true);
			holder.selectButton.setVisibility(View.GONE);
		}
		else{
			holder.iconFolder.setVisibility(View.INVISIBLE);
			holder.iconEpub.setVisibility(View.VISIBLE);

			holder.sizeView.setVisibility(View.VISIBLE);
			holder.selectButton.setVisibility(View.VISIBLE);

			// selectState 0: 선택 안 됨, 1: 선택됨, 2: 선택 불가
			if(item.alreadyImported == 1){
				// Already imported files look the same as unselectable ones; this branch is
				// checked first, so their selectState does not matter.
				holder.iconEpub.setSelected(false);
				holder.iconEpub.setEnabled(false);
				holder.nameView.setEnabled(false);
				holder.sizeView.setEnabled(false);
				holder.dateView.setEnabled(false);
				holder.selectButton.setSelected(false);
				holder.selectButton.setEnabled(false);
			}
			else if(item.selectState == 2){
				holder.iconEpub.setSelected(false);
				holder.iconEpub.setEnabled(false);
				holder.nameView.setEnabled(false);
				holder.sizeView.setEnabled(false);
				holder.dateView.setEnabled(false);
				holder.selectButton.setSelected(false);
				holder.selectButton.setEnabled(false);
			}
			else{
				holder.iconEpub.setEnabled(true);
				holder.nameView.setEnabled(true);
				holder.sizeView.setEnabled(true);
				holder.dateView.setEnabled(true);

				holder.selectButton.setEnabled(true);
				// Only enabled buttons get a fresh position tag, since disabled ones receive no
				// clicks.
				holder.selectButton.setTag(position);

				if(item.selectState == 0){
					holder.iconEpub.setSelected(false);
					holder.selectButton.setSelected(false);
				}
				else if(item.selectState == 1){
					holder.iconEpub.setSelected(true);
					holder.selectButton.setSelected(true);
				}
			}
		}

		holder.nameView.setText(item.fileName);

		// fileSize and fileDate are decimal strings; Long.parseLong throws NumberFormatException
		// for anything else.
		String sizeText = ReaderUtil.formatFileSize(Long.parseLong(item.fileSize), (item.isDirectory == 1));

		holder.sizeView.setText(sizeText);

		long targetTime = Long.parseLong(item.fileDate);

		// A time of zero or less counts as unknown and clears the date text, so a recycled row
		// never shows a stale date.
		if(targetTime > 0){
			String dateText = ReaderUtil.formatDateTime(targetTime); 
			holder.dateView.setText("(" + dateText + ")");
		}
		else holder.dateView.setText("");

		return convertView;
	}

}
