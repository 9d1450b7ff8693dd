/*
 * Shows the shelf of books as a grid and hands the chosen book's folder, ruling and format back to
 * the calling activity; a long-press menu recolors, renames or deletes a book folder. Static
 * helpers export pages as PNG with the ruling drawn in, gather pages into one PDF, and pass the
 * results to a share chooser, with dialogs picking the page range first. Storage is reached
 * through FullscreenActivity in two ways: its root DocumentFile for reading and writing, and
 * storagePath with java.io.File for existence checks and deletion, so both must name the same
 * folder. The screen-size helpers measure the display into the shared METRICS object.
 */
package online.valvadex.blackboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by get5mmInFloat and getDpi, which refill it from the default display on every call,
     * so it holds the latest measurement rather than one per context.
     */
    static DisplayMetrics METRICS = new DisplayMetrics();
    static int menuUnits = 2;

    GridView gridview;
    /**
     * Pixels in one 5 mm unit on this screen as returned by get5mmInFloat; set once in onCreate
     * and used to derive grid spacing and column width.
     */
    float CELLW = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout outerView = (ConstraintLayout) inflater.inflate(R.layout.shelflayout, null);



        // Example: xdpi 400 on a 10-inch screen gives round(400 / 5.08) = 79, so padding is
        // round(0.8 * 79) = 63 and each column is 79 * 5 = 395 pixels, about 25 mm.
        CELLW = get5mmInFloat(MainActivity.this,1);
        int padding = Math.round(0.80f* CELLW );
        gridview = outerView.findViewById(R.id.gridviewShelf  );
        gridview.setPadding(padding,padding,padding,0);
        gridview.setHorizontalSpacing(padding);
        gridview.setVerticalSpacing(padding);
        gridview.setColumnWidth(Math.round(CELLW)*5);
        gridview.setNumColumns(GridView.AUTO_FIT);

        TextView textView = outerView.findViewById(R.id.textViewStorage);
        //Check for Storage Permission
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null root means no storage folder is available, so the label warns in red instead of
        // naming the folder.
        if(FullscreenActivity.getRoot() == null){
            textView.setText("App needs permission to write to storage!");
            textView.setTextColor(Color.RED);
        }else {
            // The folder string is URL-decoded so percent-escapes such as %20 show as plain
            // characters.
            textView.setText("Books are stored in " + URLDecoder.decode(FullscreenActivity.getFolder().toString()));
            textView.setTextColor(Color.GRAY);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 3);
        textView.setPadding(padding,padding,padding,padding);

        addContentView(outerView,new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT));
        gridview.setAdapter(new BookAdapter(this));


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int position, long id) {
                // The chosen book's folder, ruling and format go back to the activity that started
                // this one through the result Intent, and finish returns control there.
                Intent data = new Intent();
                //find out, which book has been requested to be opened
                BookItem bookItem = (BookItem) (gridview.getAdapter().getItem(position));

                //and pass the values over in the intent
                data.putExtra("folder",bookItem.folder);
                data.putExtra("lineatur",bookItem.lineatur);
                data.putExtra("format",bookItem.format);
                setResult(Activity.RESULT_OK, data);
                finish(); //kill this activity and go back
            }
        });
        // Long-pressing a grid cell opens the menu built in onCreateContextMenu, and its
        // AdapterContextMenuInfo then carries the cell position.
        registerForContextMenu(gridview);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // All entries share the same item id, so onContextItemSelected tells them apart only by
        // title; a title changed here must be changed in its switch too.
        menu.add(Menu.NONE, v.getId(), 0, "Blue");
        menu.add(Menu.NONE, v.getId(), 0, "Lightblue");
        menu.add(Menu.NONE, v.getId(), 0, "Red");
        menu.add(Menu.NONE, v.getId(), 0, "Green");
        menu.add(Menu.NONE, v.getId(), 0, "Lightgreen");
        menu.add(Menu.NONE, v.getId(), 0, "Yellow");
        menu.add(Menu.NONE, v.getId(), 0, "Rename");
        menu.add(Menu.NONE, v.getId(), 0, "Delete");
    }


    @Override
    public boolean onContextItemSelected(MenuItem item){ //i.e. a book/folder action has been chosen
        // The menu info position indexes the same adapter the grid shows, so the BookItem is the
        // long-pressed book.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BookItem bookItem = (BookItem) (gridview.getAdapter().getItem(info.position));
        switch (item.getTitle().toString()){
            case "Lightblue":
                // Each color case stores an upper-case color name in the item, writes it with
                // BookAdapter.writeINI and then sets a fresh adapter so the grid is rebuilt from
                // storage and shows the new color.
                bookItem.color = "LIGHTBLUE";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            case "Blue":
                bookItem.color = "BLUE";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            case "Red":
                bookItem.color = "RED";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            case "Green":
                bookItem.color = "GREEN";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            case "Lightgreen":
                bookItem.color = "LIGHTGREEN";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            case "Yellow":
                bookItem.color = "YELLOW";
                BookAdapter.writeINI(bookItem);
                gridview.setAdapter(new BookAdapter(this));
                break;
            // Rename and Delete only open a dialog here; the change happens in that dialog's
            // positive-button handler.
            case "Rename":
                askForFolderName(bookItem.folder);
                break;
            case "Delete":
                askForDelete(bookItem.folder);
                break;
        }

        if(item.getTitle()=="Edit"){
            Toast.makeText(getApplicationContext(), "Edit Clicked", Toast.LENGTH_LONG).show();

        }if(item.getTitle()=="Delete"){
            Toast.makeText(getApplicationContext(), "ToDo: Delete", Toast.LENGTH_LONG).show();
        }
        // Returning true marks the menu selection as handled.
        return true;
    }




    /** This functions converts a page located in the temporal folder
     * to an image file stored in the export folder. It adds the lineature
     * to the page.
     * @param tempPage page which will be converted
     * @param export file the converted page is written to */
    static boolean exportPage(Context context, DocumentFile tempPage, int lineatur, DocumentFile export ){
        // A source page that is missing, or cannot be opened or decoded, is reported as false.
        if(tempPage==null || !tempPage.exists())return false;
        Bitmap bmp = null;
        // The stream comes from FullscreenActivity's content resolver, not from the context
        // argument; a read error is swallowed and leaves bmp null.
        try (InputStream in = FullscreenActivity.getContext().getContentResolver().openInputStream(tempPage.getUri())) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        if(bmp!=null){
            // A blank bitmap of the same size and config is filled white and the page drawn on
            // top, so transparent areas of the stored page become white in the PNG; the ruling is
            // then drawn over the page.
            Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(),bmp.getConfig());

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp,0,0,null);
            DrawingView.drawLineatur(canvas, context, lineatur, 1);
            // A failed write returns false, and the callers then delete the empty export file.
            try (OutputStream out = FullscreenActivity.getContext().getContentResolver().openOutputStream(export.getUri())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
            } catch (IOException e) {
                return false;
            }
        }
        // True only when a page was decoded and its PNG written.
        return bmp!=null;
    }

    /**
     * Exports pages startPage to endPage inclusive into the book's export subfolder and returns
     * their Uris; if startPage is greater than endPage, or the book folder is missing, the list is
     * empty.
     */
    static ArrayList<Uri> exportPages(Context context, BookItem bookItem, int startPage, int endPage){
        String myDir = FullscreenActivity.storagePath + bookItem.folder + File.separator;
        File f = new File(myDir);
        ArrayList<Uri> ex = new ArrayList<>();
        String folderExport = FullscreenActivity.storagePath + bookItem.folder;
        // The export folder is made with java.io.File, while the page files are then found and
        // created through the DocumentFile root, so both paths must reach the same directory.
        File fe = new File(folderExport,"export");
        boolean isDone = true;
        if(!fe.exists()) {
            isDone  = fe.mkdirs();
        }
        // If the export folder cannot be created nothing is written and an empty list is returned.
        if(!isDone) return ex;

        if (f.exists()) {
            for (int i = startPage; i<=endPage ; i++) {
                // The name is "page-", the page number formatted by DrawingView.leadingZero with
                // width 3, then ".png"; createPdf looks up pages by the same names.
                String pageName = "page-" + DrawingView.leadingZero(i, 3) + ".png";
                // A new export file is created for each page and deleted again when the page is not
                // exported, so the list holds one Uri per exported page in order.
                DocumentFile export = FullscreenActivity.getRoot().findFile(bookItem.folder).findFile("export").createFile("image/png",pageName);
                if(MainActivity.exportPage(context,FullscreenActivity.getRoot().findFile(bookItem.folder).findFile(pageName),bookItem.lineatur,export))
                    ex.add(export.getUri());
                else export.delete();
            }
        }
        return ex;
    }


    /**
     * Returns the pixels in mm units of 5 mm each, from the horizontal dpi, scaled up on large
     * screens; the result is rounded to a whole pixel but returned as a float.
     */
    public static float get5mmInFloat (Context context,float mm){

        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        // The display metrics are refilled into the shared METRICS first, because xdpi and ydpi
        // are needed in both branches.
        wm.getDefaultDisplay().getMetrics(METRICS);
        float widthInch;
        float heightInch;
        // From API 30 an Activity reports its maximum window bounds for the size; other contexts
        // and older versions fall back to the display pixel counts.
        if (Build.VERSION.SDK_INT >= 30 && context instanceof Activity) {
            WindowMetrics metrics = ((Activity) context).getWindowManager().getMaximumWindowMetrics();

            widthInch = metrics.getBounds().width() / METRICS.xdpi;
            heightInch = metrics.getBounds().height() / METRICS.ydpi;

        }else{
            widthInch = METRICS.widthPixels / METRICS.xdpi;
            heightInch = METRICS.heightPixels / METRICS.ydpi;
        }

        // screen diagonal in inch decides the scaling factor
        long diagonalInch = Math.round (Math.sqrt(Math.pow(widthInch, 2) + Math.pow(heightInch, 2)));
        // Example: a 1920 x 1080 screen at 96 dpi is 20 x 11.25 inches, diagonal round(22.9) = 23,
        // so factor 3 and 1 unit gives round(3 * 96 / 5.08) = 57 pixels; a 10-inch tablet keeps
        // factor 1.
        float factor = 1f;
        if (diagonalInch>22) {
            factor=3f;
            mm=mm*factor;
        }else if(diagonalInch>17){
            factor=2f;
            mm=mm*factor;
        }
        // 5.08 is 25.4 mm per inch divided by 5, so xdpi / 5.08 is the number of pixels in 5 mm.
        return Math.round((mm* METRICS.xdpi  ) /( 5.08f));
    }

    /**
     * Rounded horizontal dpi of the default display; the call also overwrites the shared METRICS.
     */
    public static int getDpi(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(METRICS);
        return (Math.round(METRICS.xdpi));
    }
    /**
     * Dialog for the mail route: both pickers span 1 to the saved page count of the book, and the
     * button mails the chosen range through mailBook; startP and endP are only initial values.
     */
    static void numberRange(BookItem bookItem,int startP,int endP,Context context){
        Dialog d = new Dialog(context);
        d.setTitle("Page range");
        d.setContentView(R.layout.numberpicker);

        final NumberPicker np1 = d.findViewById(R.id.numberPicker1);
        final NumberPicker np2 = d.findViewById(R.id.numberPicker2);

        int maxPages = FullscreenActivity.getMaxPageInFolder(bookItem.folder);
        np1.setMaxValue(maxPages);
        np1.setMinValue(1);
        np1.setValue(startP);
        np1.setWrapSelectorWheel(false);
        np2.setMaxValue(maxPages); // max is the number of pages saved
        np2.setValue(endP);
        np2.setMinValue(1);
        Button b = d.findViewById(R.id.button);
        // The values are read when the button is pressed; a start greater than the end gives an
        // empty export, and the mail chooser then opens with no attachments.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mailBook(context,bookItem,np1.getValue(), np2.getValue());
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Dialog for sharing and exporting: the user picks the page range, PDF or images, and whether
     * to keep the result locally only or also share it.
     */
    static void exportAndShareBookItem(BookItem bookItem,int startP,int endP,Context context){
        Dialog d = new Dialog(context);
        d.setTitle(context.getResources().getString(R.string.share_or_export));

        d.setContentView(R.layout.shareoptions);
        final NumberPicker np1 = d.findViewById(R.id.numberPicker1);
        final NumberPicker np2 = d.findViewById(R.id.numberPicker2);

        // A BookItem with a null folder stands for the current unsaved page, so the range is
        // limited to 1.
        int maxPages = 1; // default range without a book - only the current page
        if(bookItem.folder!=null)maxPages = FullscreenActivity.getMaxPageInFolder(bookItem.folder);
        np1.setMaxValue(maxPages);
        np1.setMinValue(1);
        np1.setValue(startP);
        np2.setMaxValue(maxPages); // max is the number of pages saved
        np2.setValue(endP);
        np2.setMinValue(1);

        // Radio buttons Package and Share as files or not
        Button b = d.findViewById(R.id.button2);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the PDF and share buttons are tested below; any other choice takes the
                // image branch and the local-only branch.
                RadioButton radioPDF = d.findViewById(R.id.toSharePDF);
                RadioButton radioImg = d.findViewById(R.id.toShareImg);
                RadioButton radioOnlyLocal = d.findViewById(R.id.rbOnlyLocal);
                RadioButton radioAndShare = d.findViewById(R.id.rbAndShare);

                DocumentFile root = FullscreenActivity.getRoot();
                if(radioPDF.isChecked()){ //create pdf
                    if(createPdf(context,bookItem,np1.getValue(), np2.getValue())){
                        if(radioAndShare.isChecked()) { //if sharing
                            if(root!=null) {
                                DocumentFile export = null;
                                if (bookItem.folder == null) {
                                    // The name must match what createPdf wrote: export.pdf for the
                                    // current page, the folder name plus .pdf for a book.
                                    export = root.findFile("export.pdf");
                                } else {
                                    export = root.findFile(bookItem.folder + ".pdf");
                                }


                                ArrayList<Uri> uris = new ArrayList<>();
                                // If the PDF is not found the list stays empty and shareFiles
                                // still opens the chooser with it.
                                if(export!=null)uris.add(export.getUri());
                                shareFiles(context, uris); //share only this one file
                            }
                        }else{ //if package and locally storing
                            Toast.makeText(context, context.getResources().getString(R.string.success_pdf), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(context, context.getResources().getString(R.string.error_pdf), Toast.LENGTH_SHORT).show();
                    }
                } else{ //create images
                    // Image export returns one Uri per page written, so an empty list means
                    // nothing was exported.
                    ArrayList<Uri> uris = createImages(context, bookItem, np1.getValue(), np2.getValue());
                    if(uris.size()==0){
                        Toast.makeText(context, context.getResources().getString(R.string.error_img), Toast.LENGTH_SHORT).show();
                    }else {
                        if(radioAndShare.isChecked()){ //if sharing
                            shareFiles(context, uris);
                        }else{//if package and locally storing
                            Toast.makeText(context, context.getResources().getString(R.string.success_img), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                d.dismiss();
            }
        });
        d.show();
    }


    /**
     * One Uri goes out as ACTION_SEND with a single stream; any other count, including zero, uses
     * ACTION_SEND_MULTIPLE with the whole list, and the subject is the app name.
     */
    static void shareFiles(Context c,ArrayList<Uri> uris){

        Intent shareIntent = new Intent(uris.size()==1?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                c.getResources().getString(R.string.app_name));
        shareIntent.setType("text/plain");
        if(uris.size()==1){
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0)); //Attach only one file
        }else {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); //Attach multiple files
        }
        c.startActivity(Intent.createChooser(shareIntent, "Choose:"));

    }

    /**
     * Unlike shareFiles this always uses ACTION_SEND_MULTIPLE, even for one page, and the subject
     * is the book's folder name.
     */
    static void mailBook(Context context,BookItem bookItem,int startPage,int endPage){
        //First, export all required pages
        ArrayList<Uri> uris = exportPages(context,bookItem,startPage,endPage);
        //then, open Mail Client to send them
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, bookItem.folder);
        shareIntent.setType("text/plain");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(shareIntent, "Choose an Email client :"));
    }

    /**
     * Overwrites book.ini in the book folder with the single line BOOK_COLOR:color; any exception,
     * such as a missing folder, is swallowed.
     */
    public void setBookColorDeprec(String folderBook,String color){
        try {
            File ini = new File(FullscreenActivity.storagePath + folderBook + "/book.ini");
            ini.createNewFile();
            FileOutputStream fos = new FileOutputStream(ini);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.append("BOOK_COLOR:"+color);
            osw.close();
            fos.close();
        }
        catch(Exception ex){
        }

    }

    /**
     * Opens a text prompt filled with the current folder name; on OK the folder is renamed to the
     * trimmed text through the DocumentFile root and the grid reloads.
     */
    public void askForFolderName(final String folder){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Neuer Name");
        final EditText input = new EditText(this);
        input.setText(folder);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        // Inside the listener, this refers to the listener, so the activity is captured here for
        // the BookAdapter constructor.
        final MainActivity activity = this;
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            DocumentFile root = FullscreenActivity.getRoot();
            if (root != null) {
                DocumentFile oldDir = root.findFile(folder);
                if (oldDir.exists()) {
                    oldDir.renameTo(input.getText().toString().trim());
                    gridview.setAdapter(new BookAdapter(activity));
                }
            }
        }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
        }
        });
        alert.show();
    }

    /**
     * Asks before deleting a book folder; on confirmation it removes the folder through
     * java.io.File and reloads the grid.
     */
    public void askForDelete(final String folder){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirmation");
        TextView text = new TextView(this);
        text.setTextSize(20f);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setText("Are you sure to delete "+folder+"?");
        alert.setView(text);
        final MainActivity activity = this;
        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletion goes through storagePath and java.io.File, not the DocumentFile root.
                String sFolderPath = FullscreenActivity.storagePath + folder + File.separator;
                File sDir = new File(sFolderPath);
                if (sDir.exists()) {
                    // The files, and those of a subfolder such as export/, are deleted first,
                    // because File.delete only removes an empty directory.
                    String[] filenames = sDir.list();
                    for (int i = 0; i < filenames.length; i++) {
                        File f = new File(sDir,filenames[i]);
                        String[] inner = f.list();
                        if (inner != null)
                            for (String n : inner)
                                new File(f,n).delete();
                        f.delete();
                    }
                    sDir.delete();
                    // The adapter is replaced so the removed book disappears from the grid.
                    gridview.setAdapter(new BookAdapter(activity));
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Writes bmp as a JPEG at quality 50 to the given path; the mutable ARGB_8888 copy is filled
     * white and the original drawn over it, so transparency turns white, and errors are only
     * printed.
     */
    public static void convertBitmap2Jpg(Bitmap bmp, String fileName) {
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp,0,0,null);
        File file = new File(fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out))
            {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null folder means the current page, so page-temp.png in the root is exported to
     * export.png; otherwise the book range goes through exportPages.
     */
    private static ArrayList<Uri> createImages(Context context,BookItem bookItem,int startPage,int endPage){
        ArrayList<Uri> uris=new ArrayList<>();
        //If share Current page was chosen
        if(bookItem.folder==null){
            DocumentFile fileExp = FullscreenActivity.getRoot().createFile("image/png","export.png");
            DocumentFile fileTmp = FullscreenActivity.getRoot().findFile("page-temp.png");
            if(exportPage(context,fileTmp,bookItem.lineatur,fileExp)){
                uris.add(fileExp.getUri());
            }else fileExp.delete();
            return uris;
        }
        return exportPages(context,bookItem,startPage,endPage);
    }


    /**
     * Builds one PDF from the saved pages startPage to endPage, or from page-temp.png for a null
     * folder, with the ruling drawn on each page, and writes it to the root as export.pdf or
     * folder.pdf; returns false when no folder is set, no page file exists, or writing fails.
     */
    private static boolean createPdf(Context context, BookItem bookItem, int startPage, int endPage){
        FullscreenActivity activity = FullscreenActivity.getContext();
        if(activity.folderToWriteTo==null){
            Toast.makeText(activity,"A folder for storing is required!",Toast.LENGTH_LONG).show();
            return false;
        }
        // create a new document
        PdfDocument document = new PdfDocument();

        PdfDocument.PageInfo pageInfo;
        float mm5;
        // Page number given to the next PDF page, starting at 1.
        int i = 1;

        ArrayList<Uri> uris=new ArrayList<>();
        String pdfName;
        //If a current temporary picture was chosen
        if(bookItem.folder==null){
            DocumentFile fileTmp= FullscreenActivity.getRoot().findFile("page-temp.png");
            if(fileTmp!=null && fileTmp.exists()) uris.add(fileTmp.getUri());
            pdfName = "export.pdf";
        }else{
            String myDir = FullscreenActivity.storagePath + bookItem.folder + File.separator;
            File f = new File(myDir);
            // Page files missing in the range are skipped, so the PDF holds only pages that exist.
            if (f.exists()) {
                for (int i2 = startPage; i2<=endPage ; i2++) {
                    String pageName = "page-" + DrawingView.leadingZero(i2, 3) + ".png";
                    DocumentFile tmpFile = FullscreenActivity.getRoot().findFile(bookItem.folder).findFile(pageName);
                    if(tmpFile!=null && tmpFile.exists()) uris.add(tmpFile.getUri());
                }
            }
            pdfName = bookItem.folder + ".pdf";
        }


        // No page file found means no PDF is written.
        if(uris.size()==0) return false;
        int w;
        int h;
        for(Uri uri : uris){
            Bitmap bmp = null;
            try (InputStream in = FullscreenActivity.getContext().getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in);
                w=595;//595 x 842 points is an A4 page at 72dpi
                h=842;
                // A4 landscape, or a page wider than tall, swaps to landscape, 842 x 595.
                if(bookItem.format ==DrawingView.FORMAT_A4_LANDSCAPE || bmp.getHeight()<bmp.getWidth()){
                    int hold=h;
                    h=w;
                    w=hold;
                }
                mm5 = DrawingView.getmm5(context, 1);
                // The page number is i, which only counts converted pages.
                pageInfo = new PdfDocument.PageInfo.Builder(w,h,i).create();
                // start a page
                PdfDocument.Page page = document.startPage(pageInfo);


                // draw something on the page
                Canvas canvas = page.getCanvas();
                // Drawing a bitmap scales it by canvas density over bitmap density, so these lines
                // map each mm5 pixels of the page to 14.166667 points, close to 5 mm at 72 points
                // per inch; multiplying by realDensity first keeps the rounding error small.
                float realDensity = canvas.getDensity() * bmp.getDensity();
                canvas.setDensity(Math.round(realDensity * 14.166667f));
                bmp.setDensity(Math.round((realDensity * mm5)));


                float leftAdd = 0;
                float topAdd = 0;
                // As the comments state, the space is in cm, so 2 * mm5 pixels make 1 cm; page
                // points times 2.54 / 72 give the page size in cm.
                float horDistance = (w * 2.54f / 72f - bmp.getWidth() / (mm5 * 2f)); //right empty space in cm
                float verDistance = (h * 2.54f / 72f - bmp.getHeight() / (mm5 * 2f)); //lower empty space in cm
                // Only the full-screen format gets an offset. Squared paper rounds the spare space
                // to whole cm, lined paper does the same and then shrinks it to 90 %, staves and
                // primary-school rulings draw at the corner, and any other value keeps the
                // unrounded space.
                if(bookItem.format ==DrawingView.FORMAT_FULLSCREEN) {
                    switch (bookItem.lineatur) {
                        case DrawingView.KARIERT:
                            // Spare cm times 14.166667 gives half the spare space in points, so
                            // the page is centred; for example w 595 is 20.99 cm, a 1800-pixel
                            // page with mm5 50 is 18 cm, horDistance 2.99 rounds to 3, and leftAdd
                            // is 42.5 points, half of 3 cm.
                            leftAdd = Math.round(horDistance) * 14.166667f;
                            topAdd = Math.round(verDistance) * 14.166667f;
                            // When there is horizontal space, the top offset is capped at the left
                            // offset.
                            if(leftAdd>0) topAdd=Math.min(leftAdd,topAdd);
                            break;
                        case DrawingView.LINIERT:
                            leftAdd = Math.round(horDistance) * 14.166667f * 0.90f;
                            topAdd = Math.round(verDistance) * 14.166667f * 0.90f;
                            if(leftAdd>0) topAdd=Math.min(leftAdd,topAdd);
                            break;
                        case DrawingView.NOTEN:
                        case DrawingView.NOTEN_HILF:
                        case DrawingView.GRUNDSCHULE_A:
                        case DrawingView.GRUNDSCHULE_B:
                        case DrawingView.GRUNDSCHULE_C:
                        case DrawingView.GRUNDSCHULE_D:
                            break;
                        default:
                            leftAdd = horDistance * 14.166667f;
                            topAdd = verDistance * 14.166667f;
                            if(leftAdd>0) topAdd=Math.min(leftAdd,topAdd);
                            break;
                    }
                }
                canvas.drawBitmap(bmp,leftAdd,topAdd,null);
                // The ruling is drawn on the PDF canvas with the same 14.166667 value used to
                // scale the bitmap.
                DrawingView.drawLineatur(canvas, 14.166667f, bookItem.lineatur);
                // finish the page
                document.finishPage(page);
            } catch (IOException e) {
                // A page that cannot be read is skipped without taking a page number.
                continue;
            }
            i++;// number of pdf pages increases only when a file was converted
        }

        try {
            // The file name must match the one exportAndShareBookItem looks up for sharing:
            // "export.pdf" or "<folder>.pdf" in the root, so an old file of that name goes first.
            DocumentFile old = FullscreenActivity.getRoot().findFile(pdfName);
            if(old!=null) old.delete();
            DocumentFile pdfFile = FullscreenActivity.getRoot().createFile("application/pdf",pdfName);
            try (OutputStream os = activity.getContentResolver().openOutputStream(pdfFile.getUri())) {
                document.writeTo(os);
            }
        } catch (IOException e) {
            Toast.makeText(context,"Something gone wrong with PDF export!",Toast.LENGTH_LONG).show();
            // The document is closed on the error path as well as after a successful write, to
            // release its pages.
            document.close();
            return false;
        }

        // close the document
        document.close();

        return true;
    }

    static void mailTempPage(Context context, int lineatur ) {
    }

}
