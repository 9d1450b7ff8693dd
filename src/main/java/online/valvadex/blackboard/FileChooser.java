/*
 * Shows a full-screen dialog that lists the readable subfolders and then the readable files of one
 * path, starting at searchDir or, when that is null, external storage. Tapping a folder or the
 * ".." entry lists that folder in place; tapping a file passes it to the listener and closes the
 * dialog. refresh sets currentPath, which getChosenFile then uses to turn a tapped name back into
 * a File. The constructor lists at once, so setExtension and setFileListener act on a chooser that
 * is already filled, and showDialog only makes it visible.
 */
package online.valvadex.blackboard;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooser {

    private static final String PARENT_DIR = "..";
    private final ListView list;
    private final FullscreenActivity activity;
    private final Dialog dialog;
    /**
     * Null until a refresh passes the folderToWriteTo check; setExtension only lists again once it
     * is set.
     */
    private File currentPath;
    private final File searchDir;
    /**
     * The file extension, if any, to only show specific file types.
     */
    private String extension = null;
    /**
     * Lower-cased to match the lower-cased file names case-insensitively; null shows all files.
     * Matching uses endsWith, so "pdf" also matches "x.xpdf", and including the dot avoids this.
     * A listing already shown is built again with the new filter.
     */
    public void setExtension(String extension) {
        this.extension = extension == null ? null : extension.toLowerCase();
        if (currentPath != null) refresh(currentPath);
    }

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /**
     * When null, choosing a file just closes the dialog.
     */
    private FileSelectedListener fileListener;

    public FileChooser(FullscreenActivity activity, File searchDir) {
        super();
        this.activity = activity;
        this.searchDir=searchDir;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // List items are bare names, resolved against currentPath.
                String fileChosen = (String) list.getItemAtPosition(which);
                File chosenFile = getChosenFile(fileChosen);
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    if (fileListener != null) {
                        fileListener.fileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // If folderToWriteTo is null at this point, a toast appears and the list stays empty.
        refresh( searchDir==null? Environment.getExternalStorageDirectory():searchDir);
    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * Sort, filter and display the files for the given path.
     */
    private void refresh(File path) {
        if(activity.folderToWriteTo==null)  {
            Toast.makeText(activity, "A folder for storing is required!", Toast.LENGTH_LONG).show();
            return;
        }
        this.currentPath = path;
        // For a nonexistent path, or one whose contents cannot be listed, currentPath is still
        // updated but the previous list and title remain.
        if (path.exists()) {
            // Folders are listed without the extension filter, so every readable folder stays
            // reachable.
            File[] dirs = path.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return (file.isDirectory() && file.canRead());
                }
            });
            File[] files=path.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    boolean result = false;
                    if (!file.isDirectory()) {
                        if (file.canRead()) {
                            if (extension == null) { // no extension filter
                                result = true;
                            } else {
                                if (file.getName().toLowerCase().endsWith(extension)) {
                                    result = true;
                                }
                            }
                        }
                    }
                    return result;
                }
            });
            // listFiles returns null when the listing fails, which leaves the old list shown.
            if (dirs == null || files == null) return;
            int i = 0;
            String[] fileList;
            File parent = path.getParentFile();
            // A root path gets no ".." entry. For example, with a parent, 3 folders and 2 files,
            // the array has 6 slots: ".." at 0, folders at 1 to 3, files at 4 and 5.
            if (parent == null) {
                fileList = new String[dirs.length+files.length];
            } else {
                fileList = new String[dirs.length+files.length+1];
                fileList[i++] = PARENT_DIR;
            }
            // Sorting File objects compares their paths, which share a parent here, so this orders
            // by name; on Unix-like systems the order is case-sensitive, so "B" comes before "a".
            Arrays.sort(dirs);
            Arrays.sort(files);
            for (File dir : dirs) { fileList[i++] = dir.getName(); }
            for (File file : files) { fileList[i++] = file.getName(); }
            dialog.setTitle(currentPath.getPath());
            list.setAdapter(new ArrayAdapter(activity,android.R.layout.simple_list_item_1, fileList) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    // Long names are cut to one line rather than wrapping.
                    textView.setSingleLine(true);
                    return view;
                }

            });
        }
    }

    /**
     * A ".." entry exists only when currentPath has a parent, so the parent returned here is not
     * null.
     */
    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) {
            return currentPath.getParentFile();
        } else {
            return new File(currentPath, fileChosen);
        }
    }

    /**
     * Returns this, so the call can be chained with showDialog.
     */
    public FileChooser setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }
}
