/*
 * Supplies the tiles of a book grid: position 0 is an add tile, and each later position is a
 * subfolder of FullscreenActivity.storagePath found when the adapter is built. Each folder's
 * colour, lineatur and format come from a book.ini file in that folder. That file is read through
 * the document tree from FullscreenActivity.getRoot, so the File listing and the DocumentFile
 * lookup must refer to the same folders. getView turns an item's colour name into a background and
 * a text colour. writeINI writes the same three key:value lines that readIni parses, so a written
 * item reads back with its values.
 */
package online.valvadex.blackboard;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Scanner;

public class BookAdapter extends BaseAdapter {
    private final MainActivity mContext;
    /**
     * Index 0 holds a placeholder with a null folder for the add tile; folder items follow in
     * listFiles order, which is not sorted.
     */
    ArrayList<BookItem> verzeichnisse = new ArrayList<BookItem>();
    float CELLW = 0f;
    int tileWidth, textPadding, tileHeight;


    public BookAdapter(MainActivity context) {
        // The null folder makes readIni and writeINI skip this item.
        BookItem book = new BookItem(null, 0, 0);
        verzeichnisse.add(book);
        CELLW = MainActivity.get5mmInFloat(context,1);
        // Sizes are whole multiples of the rounded CELLW. For example, CELLW 31.5 rounds to 32,
        // giving tileWidth = 160 and tileHeight = 224, while textPadding = round(15.75) = 16.
        tileWidth = Math.round(CELLW)*5;
        textPadding = Math.round(CELLW * 0.5f);
        tileHeight= Math.round(CELLW)*7;
        mContext = context;
        File dir = new File(FullscreenActivity.storagePath);
        // If storagePath is not a readable directory, only the placeholder is added and getCount
        // returns 1.
        if (dir.isDirectory() && dir.listFiles()!=null) {
            for (File datei : dir.listFiles()) {
                if (datei.isDirectory()) {
                    BookItem item = new BookItem(datei.getName());
                    // Fills colour, lineatur and format before the item is listed; if book.ini is
                    // absent, the BookItem defaults stay.
                    readIni(item);
                    verzeichnisse.add(item);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return verzeichnisse.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public BookItem getItem(int position) {

        return verzeichnisse.get(position);
    }

    @Override
    public  View getView(int position, View convertView, ViewGroup parent) {

        TextView tv;
        // New views get the fixed tileWidth x tileHeight size. Recycled views keep their size, and
        // their text, colour and background are set again below.
        if (convertView == null) {
            tv = new TextView(mContext);
            tv.setLayoutParams(new AbsListView.LayoutParams(tileWidth,tileHeight));
            tv.setPadding(0, 0, 0, 0);
        } else {
            tv = (TextView) convertView;
        }
        // first cell is the "add folder" tile
        if(position==0){
            tv.setBackgroundResource(R.drawable.mappe_add);
            tv.setText("");
            return tv;
        }

        tv.setText((position < verzeichnisse.size() ? verzeichnisse.get(position).folder : "Fehler" ));
        TextViewCompat.setTextAppearance(tv,android.R.style.TextAppearance_Medium);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_MM,3);
        tv.setPadding(textPadding,textPadding*2,textPadding,textPadding);
        // Colour names match exactly and case-sensitively; BLUE, the BookItem default, and any
        // unknown name fall to the default tile with white text.
        switch (verzeichnisse.get(position).color){
            case "YELLOW":tv.setBackgroundResource(R.drawable.mappe_yellow);tv.setTextColor(Color.BLACK);break;
            case "LIGHTBLUE":tv.setBackgroundResource(R.drawable.mappe_lightblue);tv.setTextColor(Color.parseColor("#006087"));break;
            case "RED":tv.setBackgroundResource(R.drawable.mappe_red);break;
            case "GREEN":tv.setBackgroundResource(R.drawable.mappe_green);break;
            case "LIGHTGREEN":tv.setBackgroundResource(R.drawable.mappe_lightgreen);tv.setTextColor(Color.BLACK);break;
            default:tv.setBackgroundResource(R.drawable.mappe);
        }
        return tv;
    }
    /**
     * Updates the item in place: the folder is first reduced to a name under storagePath, then
     * each recognised line overwrites its field, so a later duplicate key wins. Without a root it
     * shows a toast; without the folder or book.ini it returns and leaves the fields unchanged.
     */
    public static void readIni(BookItem item) {
        if (item!=null && item.folder != null) {
            DocumentFile root = FullscreenActivity.getRoot();
            if (root == null) {
                Toast.makeText(FullscreenActivity.getContext(), "A folder for storing is required!", Toast.LENGTH_LONG).show();
                return;
            }
            // For example, with storagePath "/s/" the folder "/s/Maths/" becomes "Maths/", and the
            // next line drops the slash to give "Maths", the name findFile looks up.
            item.folder=item.folder.replace(FullscreenActivity.storagePath,"");
            if (item.folder.endsWith("/")) item.folder = item.folder.substring(0, item.folder.length() - 1);
            try {
                DocumentFile ordner = root.findFile(item.folder);
                if (ordner==null) return;
                DocumentFile iniFile = ordner.findFile("book.ini");
                if (iniFile==null) { Log.e("xxx",item.folder + "/book.ini nicht gefunden");return;}
                InputStream is = FullscreenActivity.getContext().getContentResolver().openInputStream(iniFile.getUri());
                Scanner sc = new Scanner(is);
                while (sc.hasNextLine()) {
                    // Only lines with exactly one colon count: "LINEATUR:2" gives two parts,
                    // "A:B:C" gives three and is skipped, and "BOOK_COLOR:" gives one because
                    // split drops trailing empty strings.
                    String[] key_value = sc.nextLine().split(":");
                    if (key_value.length == 2) {
                        if (key_value[0].equals("BOOK_COLOR")) {
                            item.color=key_value[1];
                        }
                        if (key_value[0].equals("LINEATUR")) {
                            item.lineatur=Integer.parseInt( key_value[1]);
                        }
                        if (key_value[0].equals("FORMAT")) {
                            item.format=Integer.parseInt( key_value[1]);
                        }
                    }
                }
                // Closing the Scanner also closes the input stream.
                sc.close();
            } catch (IOException e) {
                Log.e("XXX",e.getMessage());
            }
        }
    }

    /**
     * Replaces the folder's book.ini with one holding the item's colour, lineatur and format,
     * after normalising item.folder the same way readIni does. Any exception, such as a folder not
     * found in the tree, is logged and the method returns.
     */
    public static void writeINI(BookItem item){
        if (item!=null && item.folder != null) {
            item.folder=item.folder.replace(FullscreenActivity.storagePath,"");
            if (item.folder.endsWith("/")) item.folder = item.folder.substring(0, item.folder.length() - 1);

            try {
                DocumentFile root = DocumentFile.fromTreeUri(FullscreenActivity.getContext(), FullscreenActivity.getFolder());
                DocumentFile iniFile = root.findFile(item.folder).findFile("book.ini");
                // Deleting first means createFile does not meet an existing book.ini with the same
                // name.
                if (iniFile != null) {iniFile.delete(); } // alte Datei löschen
                {
                    iniFile = root.findFile(item.folder).createFile("application/octet-stream", "book.ini");
                    OutputStream os = FullscreenActivity.getContext().getContentResolver().openOutputStream(iniFile.getUri());
                    OutputStreamWriter streamWriter = new OutputStreamWriter(os);
                    // Keys and values are joined by a colon, so readIni's split yields two parts;
                    // the line separator is one that Scanner.nextLine recognises.
                    streamWriter.write("BOOK_COLOR:" + item.color+System.lineSeparator());
                    streamWriter.write("LINEATUR:" + item.lineatur+System.lineSeparator());
                    streamWriter.write("FORMAT:" + item.format+System.lineSeparator());
                    // Closing the writer flushes its buffered text into os; closing os first could
                    // lose that text.
                    streamWriter.close();
                    os.close();
                }
            } catch (Exception e) {
                Log.e("XXX",e.getMessage());
            }
        }
    }
}
