/*
 * Lets the user browse external storage and pick a file whose name ends with one of the extensions
 * given in the launching intent; the result "fileSelected" holds the file's absolute path.
 * onCreate reads the extensions, wires the list adapter and its click listener, then shows the
 * storage root. Each click either goes into a folder through showFolder, which rebuilds the list
 * and moves currentFolder, or finishes with the chosen file. hasExtension filters plain files
 * while showFolder rebuilds the list.
 */
package info.torleria.vovk.arabka;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

//окно выбора файла с одним из расширений, заданных в "filterFileExtension"
public class FileChooser extends ActionBarActivity {

    /**
     * Added as the first row whenever the shown folder has a parent; a click on it maps to
     * currentFolder.getParentFile(), not to a child with this name.
     */
    private static final String parentFolderName = "..";

    private File currentFolder;
    private ArrayList<String> extensions;
    private ArrayAdapter<String> filesListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_file_chooser);

        // The list is required: hasExtension walks it for every plain file in each folder shown.
        extensions = getIntent().getStringArrayListExtra("filterFileExtension");
        filesListAdapter = new ArrayAdapter<String>(this, R.layout.simple_row, new ArrayList<String>());
        ListView filesList = (ListView)findViewById(R.id.filesList);
        filesList.setAdapter(filesListAdapter);
        filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = filesListAdapter.getItem(position);
                // Folder rows carry the trailing "/" added in showFolder; java.io.File drops a
                // trailing separator, so the child still names the folder and isDirectory holds.
                File file = name.equals(parentFolderName) ? currentFolder.getParentFile() : new File(currentFolder, name);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    //файл выбран - возвращаем его путь
                    Intent intent = new Intent();
                    intent.putExtra("fileSelected", file.getAbsolutePath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        showFolder(Environment.getExternalStorageDirectory());
    }

    //показывает папки и подходящие файлы папки folder
    private void showFolder(File folder) {
        currentFolder = folder;
        setTitle(folder.getPath());
        ArrayList<String> folders = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        // listFiles returns null when the folder can't be read; the list then shows only the
        // parent row.
        File[] folderFiles = folder.listFiles();
        if (folderFiles != null) {
            for (File file : folderFiles) {
                // Folders are listed whatever their name and get a "/" suffix, so they read apart
                // from files.
                if (file.isDirectory()) folders.add(file.getName() + "/");
                else if (hasExtension(file.getName())) files.add(file.getName());
            }
        }
        // Folders and files are sorted apart so that every folder comes before every file; the
        // sort is by String order, so upper case comes before lower case.
        Collections.sort(folders);
        Collections.sort(files);
        filesListAdapter.clear();
        if (folder.getParentFile() != null) filesListAdapter.add(parentFolderName);
        filesListAdapter.addAll(folders);
        filesListAdapter.addAll(files);
    }

    private boolean hasExtension(String fileName) {
        for (String extension : extensions) {
            // Both sides are lower-cased, so "PHOTO.PNG" matches ".png"; an extension given
            // without a dot matches any name ending in those letters, e.g. "png" matches "mypng".
            if (fileName.toLowerCase().endsWith(extension.toLowerCase())) return true;
        }
        return false;
    }
}
