/*
 * Application-wide constants and mutable static state: database file names and their directory,
 * server host names, a sync timeout, database versions, the permission list and flags that other
 * classes set and read at run time, such as usuarioSuspenso, which EnviarDadosUsuarioService
 * writes after checking the user with the server.
 */
package raldetec.argos.util;

import android.Manifest;

import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;

public class Constantes {
	public static final String IDENTIFICADOR_BD_PEDIDOS = "Pedidos";
	public static final String BD_ARGOS = "Argos.db3";
	public static final String BD_ARGOS_BACKUP = "ArgosBackup.db3";
	public static final String BD_ARGOS_DOWNLOAD = "Argos.zip";
	public static final String BD_ARGOS_TEMP = "ArgosTemp.db3";
	public static final String BD_PEDIDOS = "ArgosPedidos.db3";
	public static final String BD_PEDIDOS_INICIAL = "PedidosInicial.db3";
	public static final String BD_PEDIDOS_BACKUP = "PedidosBackup.db3";
	public static final String BD_PEDIDOS_BACKUP_ZIP = "PedidosBackup.zip";
	/**
	 * Download and upload use the same file name, ArgosPedidos.zip.
	 */
	public static final String BD_PEDIDOS_DOWNLOAD = "ArgosPedidos.zip";
	public static final String BD_PEDIDOS_UPLOAD = "ArgosPedidos.zip";
	public static final String BD_PEDIDOS_TEMP = "ArgosPedidosTemp.db3";
	/**
	 * File names above are appended to this directory, e.g. CAMINHO_BD + BD_ARGOS gives
	 * /data/data/raldetec.argos/databases/Argos.db3, the path EnviarDadosUsuarioService deletes.
	 */
	public static final String CAMINHO_BD = "/data/data/raldetec.argos/databases/";
	public static final String IP_DEFAULT_HTTP = "sync-server.example";
	public static final String IP_DEFAULT_FTP = ".sync-server.example";
	/**
	 * In milliseconds, 330000 is five and a half minutes.
	 */
	public static final int TIMEOUT_SINCRONIZACAO = 330000;
	public static final int BD_VERSAO_ARGOS = 1;
	public static final int BD_VERSAO_PEDIDOS = 6;
	
	public static final int TRUE = 1;
	/**
	 * FALSE is -1, not 0, so a stored 0 matches neither TRUE nor FALSE.
	 */
	public static final int FALSE = -1;
	/**
	 * The non-final statics below are shared by the whole process and return to these initial
	 * values whenever the process starts again.
	 */
	public static boolean primeiroAcessoApp = false;
	public static boolean sincronizacaoObrigatoria = false;
	public static boolean usuarioSuspenso = false;
	public static String VERSAO_ARGOS;
	public static String empresaDownload;
	public static String usuarioDownload;
	public static String codigoClienteRoteiro = "";
	public static String codigoVendedor = "";
	public static SituacaoRascunhoEnum situacaoRascunho;
	public static boolean repetirPrecos;
	public static boolean variasTabelasPreco = false;
	public static boolean forcarPromotor = false;

	/** Variável que guarda a activity que está aberta no momento**/
	public static Class activityAberta;
	
	public static boolean reiniciarTelaPedido = false;
	
	public static final String EMAIL_BELTRAO = "suporte@mail.example";
	
	/**
	 * Twelve permission names; READ_PHONE_STATE, the location pair and CAMERA are among those
	 * Android treats as dangerous.
	 */
	public static final String[] PERMISSOES = new String[]{
		Manifest.permission.INTERNET, 
		Manifest.permission.READ_CONTACTS, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
		Manifest.permission.READ_EXTERNAL_STORAGE, 
		Manifest.permission.READ_PHONE_STATE, 
		Manifest.permission.ACCESS_NETWORK_STATE, 
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.WAKE_LOCK,
		Manifest.permission.RECEIVE_BOOT_COMPLETED,
		Manifest.permission.CAMERA};
	
	public static final String BACKUP_SDCARD = "/argos/bkp/";
	
	public static final String URI_HTML = "/data/data/raldetec.argos/html/";
}
