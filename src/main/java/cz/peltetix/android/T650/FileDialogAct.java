/*
 * Shows a sorted list of the plain files in one directory, filtered by the end of the name, and
 * returns the file that is tapped. The directory, the filter and the title come from the intent.
 * listFiles holds the names in the same order as the rows, so a row position gives both the name
 * and, joined with path, the full path.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files of "default_path" whose names match "filter" (such as "*.proj") under the title
 * "caption". A pick returns the name under "file_name" and the whole path under "file_name_full".
 */
public class FileDialogAct extends Activity {

	public static final String DEFAULT_PATH = "default_path";
	public static final String CAPTION = "caption";
	public static final String FILTER = "filter";
	public static final String FILE_NAME = "file_name";
	public static final String FILE_NAME_FULL = "file_name_full";

	List<String> listFiles = new ArrayList<String>();
	String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);

		path = getIntent().getStringExtra(DEFAULT_PATH);
		String filter = getIntent().getStringExtra(FILTER);
		((TextView) findViewById(R.id.textViewCaption)).setText(getIntent().getStringExtra(CAPTION));

		// "*.proj" keeps the names ending with ".proj"; no filter lists every file.
		String ending = (filter == null) ? "" : filter.replace("*", "");
		// listFiles() returns null when path is not a readable directory; the list then stays
		// empty.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				// Directories are left out. Only the ending is matched, so a filter of "*.proj"
				// also keeps a file named just ".proj".
				if (file.isFile() && file.getName().endsWith(ending))
					listFiles.add(file.getName());
			}
		}
		// Plain String order puts upper-case names before lower-case ones.
		Collections.sort(listFiles);

		ListView listView = (ListView) findViewById(R.id.listViewFiles);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listFiles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(FILE_NAME, listFiles.get(position));
				// Joins the path taken from the intent at creation with the picked name.
				intent.putExtra(FILE_NAME_FULL, new File(path, listFiles.get(position)).getAbsolutePath());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
