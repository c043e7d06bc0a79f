/*
 * Places a prebuilt SQLite file in the app's database directory and opens it through
 * SQLiteOpenHelper. Each constructor stores the context, name, filename pattern and directory in
 * static fields. checkDataBase and copyDataBase then read those fields, so a newer instance
 * overwrites the values of an older one. The first constructor copies from the APK assets only
 * when the file cannot be opened. The second always copies from a given directory. Once
 * copyDataBase returns without error, both raise Repositorio's first-copy flag, which Repositorio
 * checks after getWritableDatabase.
 */
package mob10.android.framework.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class DataBaseHelper extends SQLiteOpenHelper{
   private static Context myContext;

   private static String DB_PATH;

   private static String DB_NAME;

   private static String REX_DB_NAME;

   public DataBaseHelper(Context context, String name, int version) {
      super(context, name, null, version);
      myContext = context;
      DB_NAME = name;
      // Inserts an optional run of digits before the last four characters and escapes the first of
      // them. For example, "app.dat" gives app[0-9]*\.dat, which matches app.dat, app2.dat and
      // app10.dat. A name shorter than four characters throws.
      REX_DB_NAME = DB_NAME.substring(0, DB_NAME.length() - 4) + "[0-9]*\\"
         + DB_NAME.substring(DB_NAME.length() - 4, DB_NAME.length());
      DB_PATH = myContext.getDatabasePath(DB_NAME).getParent().toString()+File.separator;
      // Copies only when the file is missing or cannot be opened, so an existing database keeps
      // its data.
      if(!checkDataBase()){
         try {
            copyDataBase(null);
            Repositorio.primeiraCopiaBanco(true);
         }
         catch (IOException e) {
         }
      }
   }

   public DataBaseHelper(Context context, String name, int version, String path, String database){
      super(context, name, null, version);
      myContext = context;
      DB_NAME = name;
      // The pattern is built from database, not name, so a file named differently in path is copied
      // over DB_NAME.
      REX_DB_NAME = database.substring(0, database.length() - 4) + "[0-9]*\\"
         + database.substring(database.length() - 4, database.length());
      DB_PATH = myContext.getDatabasePath(DB_NAME).getParent().toString()+File.separator;
      try {
         // Always copies, replacing whatever file already sits at DB_PATH + DB_NAME.
         copyDataBase(path);
         Repositorio.primeiraCopiaBanco(true);
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

   private boolean checkDataBase() {
      SQLiteDatabase checkDB = null;
      try {
         // A successful read-only open is taken to mean the file exists and is a readable
         // database.
         checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                  SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
      catch (SQLiteException e) {
      }
      if (checkDB != null) {
         checkDB.close();
      }
      return checkDB != null ? true : false;
   }

   private void copyDataBase(String path) throws IOException {

      InputStream myInput;

      OutputStream myOutput;

      // Creates only the last directory level, so that the FileOutputStream below has a parent to
      // write into.
      new File(DB_PATH).mkdir();

      byte[] buffer = new byte[1024];
      
      int length;
      
      String[] files;
      
      if(path == null){
         // Lists the root of the APK assets when no directory is given.
         files = myContext.getAssets().list("");
      }else{
         files = (new File(path)).list();
      }
      if(files == null){
         throw new IOException("Cannot list directory: " + path);
      }
      
      for(int i = 0; i < files.length; i++){
         // Every matching file is written to the same target, so when several match, the last one
         // listed is what remains.
         if(files[i] != null && Pattern.matches(REX_DB_NAME, files[i])){
            if(path == null){
               myInput = myContext.getAssets().open(files[i]);
            }else{
               myInput = new FileInputStream(path + File.separator + files[i]);
            }
            try {
               myOutput = new FileOutputStream(DB_PATH + DB_NAME);
               try {
                  // The loop ends when read returns -1 at the end of the stream.
                  while ((length = myInput.read(buffer)) > 0) {
                     myOutput.write(buffer, 0, length);
                  }
                  myOutput.flush();
               } finally {
                  myOutput.close();
               }
            } finally {
               myInput.close();
            }
         }
      }
   }
   
   @Override
   public void onOpen(SQLiteDatabase db) {
      // From API 28 on, write-ahead logging is turned off on every open, so the database uses a
      // rollback journal.
      if(Build.VERSION.SDK_INT >= 28)
         db.disableWriteAheadLogging(); 
      super.onOpen(db);
   }

   @Override
   public synchronized void close() {
      super.close();
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgradeArgos(db, oldVersion, newVersion);
   }

   /**
    * Left empty, so raising the version number leaves the copied schema unchanged.
    */
   private void onUpgradeArgos(SQLiteDatabase db, int oldVersion, int newVersion) {
   }
}
