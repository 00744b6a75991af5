/*
 * Asks the user for a file name, showing two caption lines passed in the launching intent, and
 * returns the name in the NAME extra. When the intent also gives a directory and extension and
 * that file already exists, it asks before returning; answering no leaves the screen open for
 * another name.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class RenameAct extends Activity {

    /**
     * Extra keys for reading the launching intent; NAME is also the key of the returned name.
     */
    public static final String CAPTION = "caption";
    public static final String CAPTION2 = "caption2";
    public static final String NAME = "name";
    public static final String DIRECTORY = "directory";
    public static final String EXTENSION = "extension";

    private EditText editName;
    private TextView textViewCaption;
    private TextView textViewCaption2;
    private String directory;
    private String extension;

    /**
     * Kept as a field so the overwrite dialog's click handler can return the same intent later.
     */
    Intent resultData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename);

        textViewCaption = findViewById(R.id.textViewCaption);
        textViewCaption2 = findViewById(R.id.textViewCaption2);
        editName = findViewById(R.id.editName);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String caption  = extras.getString(CAPTION);
            textViewCaption.setText(caption);

            String caption2  = extras.getString(CAPTION2);
            textViewCaption2.setText(caption2);

            String name  = extras.getString(NAME);
            editName.setText(name);

            directory = extras.getString(DIRECTORY);
            extension = extras.getString(EXTENSION);
        }

    }

    public void cmOk(View view) {

        resultData = new Intent();

        String selectedName = editName.getText().toString();
        resultData.putExtra(NAME, selectedName);

        // The result is returned at once only when no such file exists; otherwise it waits for the
        // dialog, whose No button just dismisses it.
        if (fileExists(selectedName)) {

            String title = String.format(getString(R.string.file_s_exists), selectedName);

            new AlertDialog.Builder(RenameAct.this)
                    .setTitle(title)
                    .setMessage(R.string.do_you_want_to_overwrite_it)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(Activity.RESULT_OK, resultData);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null).show();

        } else {
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    public void cmClear(View view) {
        editName.setText("");
    }

    /**
     * Builds directory/name.extension, so dir, a and txt give dir/a.txt, and tests it on disk.
     * Without both a directory and an extension it reports false, so no overwrite question is
     * asked.
     */
    public boolean fileExists(String name) {

        if( directory == null || extension == null || directory.isEmpty() || extension.isEmpty() )
            return false;

        String fullName = directory + "/" + name + "." + extension;

        return new File(fullName).exists();

    }






}
