/*
 * Holds one book folder's name and display settings; the one-argument constructor keeps the field
 * defaults, which readIni may overwrite.
 */
package online.valvadex.blackboard;

public class BookItem {
    String folder;
    String color="BLUE";
    int lineatur=DrawingView.LINIERT;
    int format=DrawingView.FORMAT_FULLSCREEN;
    BookItem(String folder){
        this.folder=folder;
    }
    BookItem(String folder,int lineatur,int format){
        this.folder=folder;
        this.lineatur=lineatur;
        this.format=format;
    }
}
