/*
 * Shows the entries of an "oliveoffice" folder on external storage as a full-screen list, and
 * opens a tapped entry in MuPDFActivity with a VIEW intent. onCreate builds the list view and
 * gives it the android.R.id.list id so onResume can find it again. onResume reads the folder again
 * each time the activity comes to the front. It hands one name array to both the adapter and the
 * click listener, so a row position picks the same name in both.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FileBrowser extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		ListView fileList = new ListView(this);
		fileList.setId(android.R.id.list);
		setContentView(fileList);
	}

	@Override 
	protected void onResume() {
		super.onResume();

		// Reading the folder here rather than in onCreate means each return to the activity lists
		// the folder's current contents.
		File physicalDir = Environment.getExternalStorageDirectory();
		File oliveofficeDir = new File(physicalDir, "oliveoffice");
		String[] oliveofficeFileNames = oliveofficeDir.list();
		// list() returns null when the folder is missing
		if (oliveofficeFileNames == null) {
			oliveofficeFileNames = new String[0];
		}
		ListView list = (ListView)findViewById(android.R.id.list);
		// A fresh adapter and listener are built on every resume, both holding the same array, so
		// what is shown and what is opened cannot drift apart.
		list.setAdapter(new FileNameAdapter(oliveofficeFileNames));
		OnItemClickListener listener = new FileClickListener(oliveofficeFileNames);
		list.setOnItemClickListener(listener);
	}

	class FileNameAdapter extends BaseAdapter
	{
		String[] fileNames;
		
		public FileNameAdapter(String[] fileNames) {
			this.fileNames = fileNames;
		}
		
		@Override
		public long getItemId(int position) {
			// The row position serves as the id; the click listener ignores it and indexes the
			// names by position.
			return (long)position;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its TextView and text size, and only its text is replaced
			// below.
			if (convertView == null) {
				TextView tv = new TextView(FileBrowser.this);
				// The single-argument setTextSize takes scaled pixels, so this size follows the
				// user's font-size setting.
				tv.setTextSize(35); 
				convertView = tv;
			}
			((TextView)convertView).setText(fileNames[position]);
			return convertView;
		}
		@Override
		public int getCount() {
			return fileNames.length;
		}
	}

	class FileClickListener implements OnItemClickListener
	{
		String[] fileNames;

		public FileClickListener(String[] fileNames) {
			this.fileNames = fileNames;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Names from list() are relative, so the full path is rebuilt here; for example
			// "a.pdf" becomes the external storage root plus "/oliveoffice/a.pdf".
			File physicalDir = Environment.getExternalStorageDirectory();
			File oliveofficeDir = new File(physicalDir, "oliveoffice");
			File fileToOpen = new File(oliveofficeDir, fileNames[position]);
			String filePath = fileToOpen.getAbsolutePath();
			Uri fileUri = Uri.parse(filePath);
			// The intent is explicit, so it always starts MuPDFActivity whatever the file type,
			// carrying the path as its data.
			Intent fileIntent = new Intent(FileBrowser.this, MuPDFActivity.class);
			fileIntent.setAction(android.content.Intent.ACTION_VIEW);
			fileIntent.setData(fileUri);
			FileBrowser.this.startActivity(fileIntent);                     
		}
	}
}
