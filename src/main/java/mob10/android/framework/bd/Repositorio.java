package mob10.android.framework.bd;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.HashMap;

/**
 * Static registry of open databases keyed by name. The helpers below look the database up here, so
 * an unopened name gives null and a NullPointerException, except in attach and detach, which catch
 * it.
 */
public class Repositorio {
   public static SQLiteDatabase getDataBase(String nome_bd) {
      return dataBases.get(nome_bd);
   }

   private static HashMap<String, SQLiteDatabase> dataBases = new HashMap<String, SQLiteDatabase>(4);
   /**
    * Retorna <i>true</i> se realmente criou o banco, <i>false</i> se já existia anteriormente.
    * @param context
    * @param name
    * @param version
    */
   public static boolean checarBD(Context context, String name, int version) {
      if (dataBases == null) {
         dataBases = new HashMap<String, SQLiteDatabase>(4);
         criarAbrirBD(context, name, version);
         return true;
      }else{
         if (dataBases.get(name) == null) {
            criarAbrirBD(context, name, version);
            return true;
         }
      }
      return false;
   }

   public static void criarAbrirBD(Context context, String nome_bd, int version) {
      // A new helper is built only when there is no entry or the stored handle is closed.
      if (!(dataBases.get(nome_bd) != null && dataBases.get(nome_bd).isOpen())) {
         DataBaseHelper bd = new DataBaseHelper(context, nome_bd, version);
         SQLiteDatabase sql;
         try {
            sql = bd.getWritableDatabase();
            dataBases.put(nome_bd, sql);
            // The creation callback runs once, after the first successful open that follows a
            // copy, and is then cleared.
            if(primeiraCopiaBanco && primeiraCopia != null){
               primeiraCopia.aposCriacao();
               primeiraCopiaBanco = false;
               primeiraCopia = null;
            }
            
            // On API 28+, journal mode is set to delete, which fits the WAL being disabled in
            // DataBaseHelper.onOpen. Errors from both attempts are ignored.
            if(Build.VERSION.SDK_INT >= 28){
               try{
                  comecarTransacao(nome_bd);
                  getDataBase(nome_bd).execSQL("pragma journal_mode=delete");
               }catch(Exception e){
                  
               }
               finally{
                  finalizarTransacao(nome_bd);
               }
               try{
                  Cursor c = getDataBase(nome_bd).rawQuery("pragma journal_mode=delete", null);
                  try{
                     c.moveToFirst();
                  }finally{
                     c.close();
                  }
               }catch(Exception e){
                  
               }
            }
         }
         catch (SQLException e) {
            throw e;
         }
      }
   }

   public static void fecharBD(String nome_bd) {
      // The entry is removed before closing, so later lookups miss it even if close throws.
      SQLiteDatabase bd = dataBases.remove(nome_bd);
      try {
         if (bd != null && bd.isOpen()) {
            bd.close();
         }
      }
      catch (Exception e) {
      }
   }
   
   public static void substituirBD(Context context, String nome_bd, int version, String path, String database){
      // The open handle is closed before the new helper overwrites the file.
      fecharBD(nome_bd);
      DataBaseHelper bd = new DataBaseHelper(context, nome_bd, version, path, database);
      SQLiteDatabase sql;
      try {
         sql = bd.getWritableDatabase();
         dataBases.put(nome_bd, sql);
         if(primeiraCopiaBanco && primeiraCopia != null){
            primeiraCopia.aposCriacao();
            primeiraCopiaBanco = false;
            primeiraCopia = null;
         }
      }
      catch (SQLException e) {
         throw e;
      }
   }

   /**
    * Define que o banco indicado comecarah uma transacao. Essencial para
    * operacoes em lote para que seja reduzida a quantidade de operacoes de IO.
    * <b>Nao utilize nunca em select's</b><br>
    * <br>ATENCAO: CHAMAR DEPOIS finalizarTransacao(), preferencialmente na cláusula finally
    * @param nome_bd - banco a comecar a transacao
    * @see finalizarTransacao
    * @see rollbackTransacao
    */
   public static void comecarTransacao(String nome_bd) {
      dataBases.get(nome_bd).beginTransaction();
   }

   /**
    * Indica que a transacao foi concluida. Todas as operacoes sao confirmadas no banco
    * @param nome_bd - banco a finalizar
    * @see comecarTransacao
    * @see rollbackTransacao
    */
   public static void finalizarTransacao(String nome_bd) {
      SQLiteDatabase db = dataBases.get(nome_bd);
      // This commits and ends the transaction. It does nothing when the name is unknown or the
      // database is closed.
      if(db != null && db.isOpen()){
         db.setTransactionSuccessful();
         db.endTransaction();
      }
   }
   
   /**
    * Determina que todas as operacoes realizadas devem ser excluidas
    * @param nome_bd
    * @see comecarTransacao
    * @see finalizarTransacao
    */
   public static void rollbackTransacao(String nome_bd){
      SQLiteDatabase db = dataBases.get(nome_bd);
      // The transaction ends without setTransactionSuccessful, so its changes are rolled back.
      if(db != null && db.isOpen())
         db.endTransaction();
   }

   public static void shrink(String nome_bd) {
      getDataBase(nome_bd).execSQL("VACUUM");
   }
   
   public static boolean attach(String nome_bd, String name, String path){
      try{
         // The alias is always "attached", so only one database can be attached at a time. path
         // and name are joined with no separator, so path must end with one. Any error returns
         // false.
         getDataBase(nome_bd).execSQL("ATTACH DATABASE ? AS attached", new Object[]{path+name});
         return true;
      }catch(Throwable t){
         return false;
      }
   }
   
   public static void detach(String nome_bd){
      try{
         getDataBase(nome_bd).execSQL("DETACH DATABASE attached");
      }catch(Throwable t){}
   }
   

   /**
    * DataBaseHelper sets this after a copy; it is consumed only when a listener is also
    * registered.
    */
   private static boolean primeiraCopiaBanco = false;

   private static OnCriacao primeiraCopia = null;

   public static void primeiraCopiaBanco(boolean value) {
      primeiraCopiaBanco = value;
   }

   public static void setOnCriacao(OnCriacao criacao) {
      primeiraCopia = criacao;
   }

   public interface OnCriacao {
      public void aposCriacao();
   }
}
