/*
 * Lets the user switch, delete, download or restore per-company SQLite databases kept as files in
 * the app's databases directory. The active pair is Argos.db3 and ArgosPedidos.db3, while other
 * companies are parked as empresa_usuario_Argos.db3 and empresa_usuario_ArgosPedidos.db3.
 * Switching renames the active pair out and the chosen pair in, then reopens and adjusts them.
 * onResume reads the current company and user from the sync table and lists the parked files. A
 * row tap, or a horizontal fling followed by the revealed delete button, stores the chosen pair in
 * static fields that the confirmation dialogs then act on.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.ArquivoUtil;
import mob10.android.framework.util.DataUtil;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioInicializacao;
import raldetec.argos.bd.RepositorioSincronizacao;
import raldetec.argos.entity.BancoEmpresa;
import raldetec.argos.util.Constantes;

public class AlterarBanco extends ArgosActivity{
	private TextView tvMensagemErro;
	private ListView lvBancos;
	private TextView tvEmpresaAtual;
	private Button bDownload;
	/**
	 * Fling thresholds in pixels and pixels per second: a horizontal move of more than 80 at more
	 * than 30 speed reveals the delete button, and vertical drift above 250 cancels it.
	 */
	private static final int VELOCIDADE_MIN_MOVIMENTO = 30;
	private static final int DISTANCIA_MIN_MOVIMENTO_X = 80;
	private static final int DISTANCIA_MIN_Y = 250;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog from its id and onPrepareDialog
	 * refreshes the ones whose text changes.
	 */
	public static final int DIALOG_PERGUNTA_SUBSTITUICAO = 1;
	public static final int DIALOG_SUCESSO_SUBSTITUICAO = 2;
	public static final int DIALOG_FALHA_SUBSTITUICAO = 3;
	public static final int DIALOG_DOWNLOAD = 4;
	public static final int DIALOG_PERGUNTA_EXCLUSAO = 6;
	public static final int DIALOG_SUCESSO_EXCLUSAO = 7;
	public static final int DIALOG_RESTAURAR_BACKUP = 8;
	public static final int DIALOG_SEM_BACKUP = 9;
	/**
	 * Each menu id is used as both the group id and the item id in onCreateOptionsMenu.
	 */
	private static final int MENU_INICIALIZAR_EMPRESA = 1;
	private static final int MENU_RESTAURAR_BACKUP = 2;

	/**
	 * Parked databases found by carregarListaBancos, in directory order; also used by
	 * bancoJaExistente to reject duplicate downloads.
	 */
	private List<BancoEmpresa> listBancos;
	/**
	 * Row whose delete button is currently shown, or null; at most one row shows it at a time,
	 * because every fling hides the previous one first.
	 */
	private View vLinhaApagar;
	
	/**
	 * Static, so these survive a new instance of this activity in the same process; the current
	 * pair comes from the sync table, and the chosen pair is set by a row tap or the delete button
	 * and read by the dialogs, alterarBanco and excluirBanco.
	 */
	private static String empresaAtual;
	private static String usuarioAtual;
	private static String novaEmpresa;
	private static String novoUsuario;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alterarbanco);        
        lvBancos = (ListView) findViewById(R.id.lvBancos_alterarbanco);
        tvMensagemErro = (TextView) findViewById(R.id.tvMensagemErro_alterarbanco);
        tvEmpresaAtual = (TextView) findViewById(R.id.tvEmpresaAtual_alterarbanco);
        bDownload = (Button) findViewById(R.id.bDownload_alterarbanco);
        // Removes leftovers of an earlier download so a new download starts with no temporary
        // files in the directory.
        ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosTemp.db3");
        ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.zip");
        ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidosTemp.db3");
        ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.zip");
        
        bDownload.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                showDialog(DIALOG_DOWNLOAD);
            }
        });
        
        // On the first use of the app there is no company yet, so the download dialog opens at
        // once.
        if(Constantes.primeiroAcessoApp){
        	bDownload.performClick();
        }
        
        // List touches go through the detector, so only flings are handled here; the touch is
        // consumed only when the detector reports it handled, and taps still reach the item click
        // listener.
        gestureDetector = new GestureDetector(new LinhaGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        lvBancos.setOnTouchListener(gestureListener);
    }
    
    View.OnTouchListener gestureListener;
    
    private GestureDetector gestureDetector;

    class LinhaGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        	// Any fling first hides an already revealed button, even one that is then rejected by
        	// the vertical check.
        	esconderApagar();
        	if(Math.abs(e1.getY()-e2.getY()) > DISTANCIA_MIN_Y)
            	return false;	
            // Swipes left and right are treated the same, and both use the start point to find the
            // row; for example, a drag from x=300 to x=200 at speed 500 passes the 80 and 30
            // limits.
            if (e1.getX() - e2.getX() > DISTANCIA_MIN_MOVIMENTO_X && Math.abs(velocityX) > VELOCIDADE_MIN_MOVIMENTO){
            	int position = lvBancos.pointToPosition(Math.round(e1.getX()),Math.round(e1.getY()));
            	// pointToPosition gives -1 when the start point is on no row, and the resulting
            	// index is out of range, so getChildAt returns null and mostrarApagar does
            	// nothing.
            	vLinhaApagar = lvBancos.getChildAt(position - lvBancos.getFirstVisiblePosition());
            	mostrarApagar();
            } else if (e2.getX() - e1.getX() > DISTANCIA_MIN_MOVIMENTO_X && Math.abs(velocityX) > VELOCIDADE_MIN_MOVIMENTO){
            	int position = lvBancos.pointToPosition(Math.round(e1.getX()),Math.round(e1.getY()));
            	vLinhaApagar = lvBancos.getChildAt(position - lvBancos.getFirstVisiblePosition());
            	mostrarApagar();
            }
            return false;
        }
    }
    
    /**
     * Makes the button invisible but keeps the row's layout space, then forgets the row so the
     * next fling starts fresh.
     */
    private void esconderApagar(){
    	if(vLinhaApagar!=null){
    		Button bExcluirBanco = (Button) vLinhaApagar.findViewById(R.id.bExcluirBanco_linhaalterarbanco);
    	    if(bExcluirBanco!=null){
    	    	bExcluirBanco.setVisibility(View.INVISIBLE);       	
    	    }
    	    vLinhaApagar=null;
    	}	
    }
    
    private void mostrarApagar(){
    	if(vLinhaApagar!=null){
    		Button bExcluirBanco = (Button) vLinhaApagar.findViewById(R.id.bExcluirBanco_linhaalterarbanco);
    	    if(bExcluirBanco!=null){
    	    	bExcluirBanco.setVisibility(View.VISIBLE);
    	    	// The listener reads vLinhaApagar when clicked, so it works on the row that is
    	    	// revealed at that moment.
    	    	bExcluirBanco.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	 TextView tvBanco = (TextView) vLinhaApagar.findViewById(R.id.tvBanco_linhaalterarbanco);
                	     // Rows show "empresa - usuario", so this parse needs neither name to
                	     // contain " - "; a row text without that separator makes split[1] throw.
                	     String[] split = tvBanco.getText().toString().split(" - ");
                	     novaEmpresa = split[0];
                    	 novoUsuario = split[1];
                	     showDialog(DIALOG_PERGUNTA_EXCLUSAO);
                    }
        	    });      	
    	    }
    	}		
    }
       
    @Override
    protected void onResume() {
    	super.onResume();
    	Constantes.activityAberta=this.getClass();
		// On first access the list is not loaded at all; the header only asks the user to add a
		// company.
		if(Constantes.primeiroAcessoApp){
			tvEmpresaAtual.setText("Adicione uma empresa");
		}
    	else{
	    	carregarInformacoesDownload();		 
		    // When no parked database matches the name pattern, the list is hidden and the error
		    // text is shown instead.
		    if(!carregarListaBancos()){
		    	lvBancos.setVisibility(View.INVISIBLE);
		    	tvMensagemErro.setVisibility(View.VISIBLE);
		    }
	    	// empresaAtual is null only when the sync table never returned a row in this process.
	    	if(empresaAtual!=null){
				tvEmpresaAtual.setText(empresaAtual.toUpperCase()+" - "+usuarioAtual);
		    }
			else{
				tvEmpresaAtual.setText("ERRO: Nenhuma empresa selecionada!");
			}
    	}
    }
    
    private void carregarInformacoesDownload(){
    	// Only the first row is used, with column 1 as the company and column 2 as the user; with
    	// no row the static values keep whatever they held before.
    	Cursor c = RepositorioSincronizacao.instance().retornarSincronizacao("servidor", "empresa", "usuario", "modo");
    	if(c!=null){
	    	if(c.moveToFirst()){
	    		empresaAtual = c.getString(1);
	    		usuarioAtual = c.getString(2);
			}
			c.close();
    	}    	
    }
    
    private boolean carregarListaBancos(){
    	boolean existeBanco=false;
    	File diretorio = new File("/data/data/raldetec.argos/databases/");
    	String[] nomes = diretorio.list();
    	// listBancos and the adapter are replaced only when the directory lists at least one file;
    	// otherwise the previous list stays.
    	if(nomes!=null && nomes.length>0){
    		List<String> asList = Arrays.asList(nomes);
        	listBancos = new ArrayList<BancoEmpresa>();
    		for (String s : asList) {
    			// Keeps company databases only: it skips order databases, the active Argos.db3 and
    			// temporary files with no "_", for example accepting "acme_Joao_Argos.db3" but not
    			// "acme_Joao_ArgosPedidos.db3".
    			if(!s.contains("Pedidos") && !s.equals("Argos.db3") && s.contains("_") && s.endsWith(".db3")){
	    			existeBanco = true;
	    			// A name with a single "_" such as "acme_Argos.db3" has no user part, so it is
	    			// renamed on disk to include one before being parsed.
	    			if(s.split("_").length<3){
	    				s = tratarNomeBancoSemUsuario(s);
	    			}
	    			// For "acme_Joao_Argos.db3" this gives company "acme" and user "Joao"; any
	    			// later parts are ignored.
	    			String[] split = s.split("_");
	    			
	    			String nomeEmpresa = split[0];
	    			String usuario = split[1];
	    					
	    			// Built from the name after any rename, so the date shown is read from the
	    			// file that now exists.
	    			File file = new File("/data/data/raldetec.argos/databases/"+s);
	    			
	    			String data = DataUtil.formataData(new Date(file.lastModified()), "dd/MM/yyyy HH:mm");
	 	    		
		    		BancoEmpresa banco = new BancoEmpresa(nomeEmpresa, usuario, data);
	    			listBancos.add(banco);
    			}
    		}
        	
        	ArrayAdapter<BancoEmpresa> arrayAdapter = 
                new ArrayAdapter<BancoEmpresa>(this, R.layout.linha_alterarbanco, R.id.tvBanco_linhaalterarbanco, listBancos){
        		// The row text is set here instead of by the default toString, and its " - "
        		// format is what the click handlers parse back.
        		public View getView(int position, View convertView, ViewGroup parent){
            		View v = super.getView(position, convertView, parent);
            		TextView tvCodProduto = (TextView) v.findViewById(R.id.tvBanco_linhaalterarbanco);
            		tvCodProduto.setText(listBancos.get(position).empresa+" - "+listBancos.get(position).usuario); 
            		TextView tvDescrProduto = (TextView) v.findViewById(R.id.tvData_linhaalterarbanco);
            		tvDescrProduto.setText(listBancos.get(position).data+" ");
                    return v;
                }
            };
            lvBancos.setAdapter(arrayAdapter);
            lvBancos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View arg1,
    					int position, long arg3) {
    				// Tapping a row closes any revealed delete button before asking to switch to
    				// that row's company.
    				esconderApagar();

    				TextView tvBanco = (TextView) arg1.findViewById(R.id.tvBanco_linhaalterarbanco);
    				String[] split = tvBanco.getText().toString().split(" - ");
                	novaEmpresa = split[0];
					novoUsuario = split[1];
					showDialog(DIALOG_PERGUNTA_SUBSTITUICAO);
    			}
            	
            });   
    	}    	
    	return existeBanco;
    }
    
    /**
     * Worked example: "acme_Argos.db3" gives the order file "acme_ArgosPedidos.db3". With user
     * "Joao" read from inside the database, the two files become "acme_Joao_Argos.db3" and
     * "acme_Joao_ArgosPedidos.db3". The name must have exactly one "." and one "_", because any
     * further parts are dropped.
     */
    private String tratarNomeBancoSemUsuario(String nome){
    	String tempPedidos = "Pedidos";
    	String[] splitNovoNomeBanco = nome.split("\\.");
    	tempPedidos = splitNovoNomeBanco[0] + tempPedidos + "." + splitNovoNomeBanco[1];
    	
    	// The database is opened only to read its user, and it is closed before the rename so no
    	// open handle points at the old name.
    	Repositorio.criarAbrirBD(this, nome, 1);
    	
    	String usuario = RepositorioSincronizacao.instance().retornarUsuario(nome);

    	Repositorio.fecharBD(nome);
    	
    	String[] split = nome.split("_");
    	String nomeNovo = split[0] + "_" + usuario + "_" + split[1]; 
    	split = tempPedidos.split("_");
    	String tempPedidosNovo = split[0] + "_" + usuario + "_" + split[1];
    	
    	File file = new File("/data/data/raldetec.argos/databases/"+nome);
		File fileNovoNome = new File("/data/data/raldetec.argos/databases/"+nomeNovo);

		File fileTempPedidos = new File("/data/data/raldetec.argos/databases/"+tempPedidos);
		File fileTempPedidosNovo = new File("/data/data/raldetec.argos/databases/"+tempPedidosNovo);
		
		// The rename results are not checked; the new name is returned even when the order file is
		// missing and its rename does nothing.
		file.renameTo(fileNovoNome);
		fileTempPedidos.renameTo(fileTempPedidosNovo);
		
    	return nomeNovo;
    }
    
    private void alterarBanco(){
    	// Both active databases are closed before their files are renamed, so no open connection
    	// keeps using a file that has moved.
    	Repositorio.fecharBD("Argos.db3");
    	Repositorio.fecharBD("ArgosPedidos.db3");
    	
    	File fileEscolhido = new File("/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_ArgosPedidos.db3");
    	boolean existia = fileEscolhido.exists();
    	    	
    	// A company with no order database yet gets a copy of the PedidosInicial template, so the
    	// promote step below always has a file to rename.
    	if(!existia){
    		ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/PedidosInicial.db3", "/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_ArgosPedidos.db3");
    	}
    	
    	// Parks the current pair under its company and user names first; only then can the chosen
    	// pair take the active names without overwriting them.
    	ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/Argos.db3", "/data/data/raldetec.argos/databases/"+empresaAtual+"_"+usuarioAtual+"_Argos.db3");
    	ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3", "/data/data/raldetec.argos/databases/"+empresaAtual+"_"+usuarioAtual+"_ArgosPedidos.db3");
    	
    	ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_Argos.db3", "/data/data/raldetec.argos/databases/Argos.db3");
    	ArquivoUtil.renomearArquivo("/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_ArgosPedidos.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.db3");
    	
    	// Reopens the new active pair, the main one with version 1 and the orders one with version
    	// 6, then runs the adjustment and initialisation scripts on it.
    	Repositorio.criarAbrirBD(this, "Argos.db3", 1);
    	Repositorio.criarAbrirBD(this, "ArgosPedidos.db3", 6);
    	
    	RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("Argos.db3");
    	RepositorioInicializacao.instance().inicializacao("Argos.db3", getApplicationContext(), true);
    	RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidos.db3");
    	
    	showDialog(DIALOG_SUCESSO_SUBSTITUICAO);
    }
    
    private void excluirBanco(){
    	// Only parked files are deleted; the active pair always keeps its fixed names, so the
    	// current company is never listed and cannot be deleted here.
    	ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_Argos.db3");
    	ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/"+novaEmpresa+"_"+novoUsuario+"_ArgosPedidos.db3");
    	
    	showDialog(DIALOG_SUCESSO_EXCLUSAO);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Most branches replace this first dialog with one created after the title and message are
	    // set.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    AlertDialog alertDialog = builder.create();
		switch (id) {
		case DIALOG_PERGUNTA_SUBSTITUICAO:
			// Question dialogs are built with a null argument and filled again in onPrepareDialog,
			// because showDialog reuses the cached dialog and the chosen company changes between
			// showings.
			return mostrarPerguntaSubstituicao(null);
		case DIALOG_SUCESSO_SUBSTITUICAO:
			builder.setTitle("Sucesso");
		    builder.setMessage("A empresa foi alterada");
		    alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// After a switch the activity closes, and the caller sees the newly active
					// database.
					finish();
				}
		    });
			return alertDialog;
		case DIALOG_FALHA_SUBSTITUICAO:
			builder.setTitle("Falha");
		    builder.setMessage("Não foi possível substituir a empresa");
		    alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		    });
			return alertDialog;
		case DIALOG_SUCESSO_EXCLUSAO:
			builder.setTitle("Sucesso");
		    builder.setMessage("A empresa foi excluída com sucesso");
		    alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Restarts this activity so the list is read again without the deleted files.
					comecarNovaActivity(AlterarBanco.class, true);
				}
		    });
			return alertDialog;
		case DIALOG_PERGUNTA_EXCLUSAO:
			return mostrarPerguntaExclusao(null);
		case DIALOG_RESTAURAR_BACKUP:
			builder.setTitle("Backup");
			builder.setMessage("Tem certeza que deseja restaurar o backup?");
			alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", 
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int which) {
					dialog.dismiss();
					restaurarBackup();
				}});
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", 
					new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		    });
			return alertDialog;
		case DIALOG_SEM_BACKUP:
			builder.setTitle("Falha");
		    builder.setMessage("Não existe backup para recuperar");
		    alertDialog = builder.create();
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		    });
			return alertDialog;
		case DIALOG_DOWNLOAD:
			// A plain Dialog with its own layout; onPrepareDialog fills it again on every showing.
			return apresentaDialogDownload(new Dialog(this));
		default:
			break;
		}
	    return null;
	}
	  
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Every other id falls through to the default preparation and keeps the text it was
		// created with.
		if (id == DIALOG_DOWNLOAD) {
			apresentaDialogDownload(dialog);
		}
		else if(id == DIALOG_PERGUNTA_SUBSTITUICAO){
			mostrarPerguntaSubstituicao(dialog);
		}
		else if(id == DIALOG_PERGUNTA_EXCLUSAO){
			mostrarPerguntaExclusao(dialog);
		}
		else{
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * Inflates the layout into the given dialog each time, so fields and the message start empty,
	 * except the user field, which is filled with the current user.
	 */
	private Dialog apresentaDialogDownload(final Dialog dialog){
		dialog.setTitle("Download de nova empresa");
		dialog.setContentView(R.layout.downloadbase);
		dialog.setCancelable(true);
		
		final TextView tvMensagem = (TextView) dialog.findViewById(R.id.tvMensagem_downloadbase);
		final EditText etEmpresa = (EditText) dialog.findViewById(R.id.etEmpresa_downloadbase);
		final EditText etUsuario = (EditText) dialog.findViewById(R.id.etUsuario_downloadbase);
		final EditText etChave = (EditText) dialog.findViewById(R.id.etChave_downloadbase);
		final Button bConfirmar = (Button) dialog.findViewById(R.id.bConfirmar_downloadbase);    			
		final Button bCancelar = (Button) dialog.findViewById(R.id.bCancelar_downloadbase);
		
		etUsuario.setText(usuarioAtual);
		
		bConfirmar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {   
				String erro = null;
				
				String empresa = etEmpresa.getText().toString();
				if(empresa==null){
					empresa = "";
				}
				// The company is trimmed and lowercased, so " ACME " becomes "acme".
				empresa = empresa.toLowerCase().trim();
				String usuario = etUsuario.getText().toString();
				if(usuario!=null){
					// The user is trimmed, split on single spaces with empty pieces skipped, and
					// each word is capitalised and joined with no spaces, so "joao da silva"
					// becomes "JoaoDaSilva".
					String[] split = usuario.trim().split(" ");
					usuario = "";
					for(int i=0;i<split.length;i++){
						if(split[i]!=null && split[i].length()>0){
							split[i] = split[i].substring(0, 1).toUpperCase()+split[i].substring(1, split[i].length());
							usuario += split[i];
						}
					}
				}
				else{
					usuario = "";
				}
				
				// The duplicate check is skipped on first access, when there is nothing to compare
				// with.
				if(!Constantes.primeiroAcessoApp){
					if(bancoJaExistente(empresa, usuario)){
						erro = "Empresa/usuário já existente";
					}
				}
				
				if(erro==null){
					// The normalised names are stored in Constantes before the key is checked, so
					// they are set even when the key is then rejected.
					Constantes.empresaDownload = empresa;
					Constantes.usuarioDownload = usuario;					
					String chave = etChave.getText().toString();
					// The key must equal getChave for the normalised names or the fixed literal on
					// the next line; the comparison is exact text.
					if(!getChave(Constantes.empresaDownload, Constantes.usuarioDownload).equals(chave)
							&& ! "MASTER_KEY_PLACEHOLDER".equals(chave)){
						erro = "Dados inválidos";
					}
				}

				if(erro==null) {
					dialog.dismiss();						
					// Marks the sync as a company download before starting SincronizarDados.
					setParametroBoolean("ALTERAR_BANCO", true);
					comecarNovaActivity(SincronizarDados.class, true);			
				}
				else{
					tvMensagem.setText(erro);
				}
			}
		});

		bCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {  
				dialog.dismiss();
			}
		});			
		return dialog;
	}
	
	// Calcula a chave de validação a partir dos nomes de empresa e usuário
	public static String getChave(String empresa, String usuario){
		// Empty or null names are replaced by the text "null", so both give the same key.
		if(empresa==null || empresa.equals("")) empresa = "null";
		if(usuario==null || usuario.equals("")) usuario = "null";
		// Each name becomes a sum of upper-cased character codes weighted by position. Worked
		// example for "ab" and "c": val1 = 65*1 + 66*2 = 197, val2 = 67, val6 = 197*2*1 = 394, and
		// val3 = 264 % 394 = 264.
		double val1 = 0;
		double val2 = 0;
		for(int i=0;i<empresa.length();i++){
			val1 += empresa.substring(i, i+1).toUpperCase().charAt(0)*(i+1);
		}
		for(int i=0;i<usuario.length();i++){
			val2 += usuario.substring(i, i+1).toUpperCase().charAt(0)*(i+1);
		}
		double val6 = val1*empresa.length()*usuario.length();
		
		double val3 = (val2+val1)%val6;
		// For "a" and "b", val3 = (65+66) % 65 = 1, so no key is built and an empty string is
		// returned.
		if(val3>1){
			// With val3 above 1 and a multiplier of at least 7, the loop ends; in the example,
			// 264*14 = 3696, then 51744, then 724416.
			while(val3<100000){
				val3 = val3*empresa.length()*7;
			}
			String valORetorno = val3+"";
			// The string "724416.0" has its characters reordered by index as 4,1,5,3,0,2, which
			// gives "126474".
			String ret =  valORetorno.substring(4,5)+valORetorno.substring(1,2)+valORetorno.substring(5,6)+valORetorno.substring(3,4)+valORetorno.substring(0,1)+valORetorno.substring(2,3);
			return ret;
		}
		return "";
	}
	
	private boolean bancoJaExistente(String empresa, String usuario){
		// True when the names match the current pair or any listed pair, compared trimmed and
		// ignoring case; a null or empty listBancos counts as no parked pairs.
		boolean existente = true;		
		if(!(empresaAtual!=null && usuarioAtual!=null && empresaAtual.trim().equalsIgnoreCase(empresa.trim()) && usuarioAtual.trim().equalsIgnoreCase(usuario.trim()))){
			existente=false;
			if(listBancos!=null && listBancos.size()>0){
				for (BancoEmpresa bancoEmpresa : listBancos) {
					if(bancoEmpresa.empresa.trim().equalsIgnoreCase(empresa.trim()) && bancoEmpresa.usuario.trim().equalsIgnoreCase(usuario.trim())){
						existente=true;
					}
				}	
			}
		}
		return existente;
	}
	
	private Dialog mostrarPerguntaSubstituicao(Dialog dialogExistente){
		// Called with null from onCreateDialog and with the cached dialog from onPrepareDialog, so
		// title, message and buttons are set again on every showing.
		AlertDialog alertDialog = (AlertDialog) dialogExistente;
		if(alertDialog==null){ 
		    alertDialog = new AlertDialog.Builder(this).create();
		}
		alertDialog.setTitle("Substituir empresa");
		alertDialog.setMessage("Deseja substituir a empresa/usuario atual por "+novaEmpresa+"/"+novoUsuario+"?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// alterarBanco shows the success dialog before this dismiss runs.
				alterarBanco();
				dialog.dismiss();			
			}
	    });
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
	    });
		return alertDialog;
	}
	
	private Dialog mostrarPerguntaExclusao(Dialog dialogExistente){
		// Works like mostrarPerguntaSubstituicao, but a confirmation deletes the chosen pair's
		// files.
		AlertDialog alertDialog = (AlertDialog) dialogExistente;
		if(alertDialog==null){ 
		    alertDialog = new AlertDialog.Builder(this).create();
		}
		alertDialog.setTitle("EXCLUIR EMPRESA");
		alertDialog.setMessage("DESEJA REALMENTE EXCLUIR EMPRESA/USUÁRIO "+novaEmpresa+"/"+novoUsuario+"?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				excluirBanco();
				dialog.dismiss();
			}
	    });
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
		return alertDialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_INICIALIZAR_EMPRESA, MENU_INICIALIZAR_EMPRESA, 0, "Inicializar base").setIcon(R.drawable.iniciar_base);
		// Restoring a backup is offered only on the first use of the app.
		if(Constantes.primeiroAcessoApp){
			menu.add(MENU_RESTAURAR_BACKUP, MENU_RESTAURAR_BACKUP, 0, "Restaurar backup").setIcon(R.drawable.importar_pedidos);
		}
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_INICIALIZAR_EMPRESA){
			// Runs the same adjustment and initialisation steps as a switch, on the current active
			// databases, without renaming any files.
			RepositorioInicializacao.instance().executarScriptsAjusteBaseArgos("Argos.db3");
			RepositorioInicializacao.instance().inicializacao("Argos.db3", getApplicationContext(), true);
			RepositorioInicializacao.instance().executarScriptsAjusteBasePedidos("ArgosPedidos.db3");
		}
		else if(item.getItemId() == MENU_RESTAURAR_BACKUP){
			showDialog(DIALOG_RESTAURAR_BACKUP);
		}
		return super.onContextItemSelected(item);
	}
	
	private void restaurarBackup(){
		File fileBackup = new File("/data/data/raldetec.argos/databases/ArgosBackup.db3");
		// Without ArgosBackup.db3 nothing is touched and only the failure dialog is shown.
		if(fileBackup.exists()){
			// Both active databases are closed and deleted before the backup copies replace them.
			Repositorio.fecharBD("ArgosPedidos.db3");
			Repositorio.fecharBD("Argos.db3");		
			ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/ArgosPedidos.db3");
			ArquivoUtil.excluirArquivo("/data/data/raldetec.argos/databases/Argos.db3");
			
			// If the orders backup cannot be copied, the empty PedidosInicial template is copied
			// instead, so ArgosPedidos.db3 still exists.
			if(!ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/PedidosBackup.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.db3")){
				ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/PedidosInicial.db3", "/data/data/raldetec.argos/databases/ArgosPedidos.db3");
			}
			
			ArquivoUtil.copiaArquivo("/data/data/raldetec.argos/databases/ArgosBackup.db3", "/data/data/raldetec.argos/databases/Argos.db3");
			Repositorio.criarAbrirBD(this, "ArgosPedidos.db3", 6);
			// The template is opened with the orders version 6 and closed again right away.
			Repositorio.criarAbrirBD(this, "PedidosInicial.db3", 6);
			Repositorio.fecharBD("PedidosInicial.db3");
			Repositorio.criarAbrirBD(this, "Argos.db3", 1);
			// The sync repository then tests the reopened databases.
			RepositorioSincronizacao.instance().testarBases();
		}
		else{
			showDialog(DIALOG_SEM_BACKUP);
		}
	}
}
