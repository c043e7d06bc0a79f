/*
 * Lists the current seller's saved orders, showing each order's customer name, item count, total
 * and date along with a count and grand total, and opens an action menu when an order is tapped.
 * onResume rebuilds the whole list on every return to the screen. A tap stores the order number,
 * customer name and hold flag in fields that the dialogs and menu handlers read afterwards. The
 * menu can hold or release an order, copy it into the draft to view or edit in Pedido, delete it
 * after confirmation, repeat it, or share it as an HTML file by e-mail or a messaging app. Dialogs
 * use the showDialog/onCreateDialog/onPrepareDialog mechanism, and most actions reopen this screen
 * so the list is refreshed.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.PedidoSimpleAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPedidoItens;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRoteiro;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.AcaoMenuPedido;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.EmailPedido;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * Classe ConsultaPedidos2.java
 * 
 * Esta tela exibe uma lista com os pedidos já realizados.
 */
public class ConsultaPedidos2 extends ArgosActivity {
	/**
	 * Dialog ids passed to showDialog. onCreateDialog switches on them, so each value must stay
	 * unique.
	 */
	private final static int DIALOG_MENU_OPCOES = 1;
	private final static int DIALOG_CONFIRMACAO_EXCLUIR = 0;
	private final static int DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO = 2;
	private final static int DIALOG_MENU_OPCOES_REPETIR = 3;
	private final static int DIALOG_ERRO_REPETIR = 4;
	private final static int DIALOG_PEDIDO_SEM_ITENS = 5;
	private final static int DIALOG_FORA_HORARIO_TRABALHO = 6;
	private final static int DIALOG_SINCRONIZACAO_OBRIGATORIA= 7;
	/**
	 * Positions of entries in the items array built by montarMenuOpcoes. The click handler
	 * compares the tapped position against these values, so their order must match the array order
	 * exactly.
	 */
	private final static int MENU_OPCOES_EXIBIR = 1;
	private final static int MENU_OPCOES_ALTERAR = 2;
	private final static int MENU_OPCOES_EXCLUIR = 3;
	private final static int MENU_OPCOES_REPETIR = 4;
	private final static int MENU_OPCOES_ENVIAREMAIL = 5;
	private static final int MENU_OPCOES_ENVIARWA = 6;
    /**
     * Position 0 is the hold entry. It holds the order or releases it depending on segurarPedido,
     * and its label is "Segurar" or "Liberar" to match.
     */
    private final static int  MENU_OPCOES_SEGURAR = 0;

    private ListView lvListaPedidos;
	/**
	 * Set by the tap listener from the tapped row and read by every menu action and dialog. It
	 * stays empty until the first tap.
	 */
	private String numeroPedidoSelecionado = "";
	private String clientePedido = "";
	/**
	 * "S" when the tapped order is held, otherwise empty. It picks the first menu label and
	 * decides whether position 0 holds or releases.
	 */
	private String segurarPedido = "";
	private PedidoSimpleAdapter saLinhaPedidoPreenchida;
    /**
     * Filled by the repeat handler from column 10 of the order row and the customer's UF. Both
     * fields are then passed to the repeat dialog in onCreateDialog and onPrepareDialog. If a
     * lookup finds no row, the value from an earlier repeat is kept.
     */
    private String tabelaPedidoDuplicado;
    private String ufPedidoDuplicado;
    /**
     * Menu entries currently shown. The adapter's getView reads the icon by position from this
     * same array, so it must be the array handed to the adapter.
     */
    private AcaoMenuPedido[] items;

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView inflates the layout with the WebView, because a WebView
		// must not exist yet when this is called. It lets the full page, not just the visible
		// part, be drawn into the bitmap in enviarPedidoPorWhatsapp.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			WebView.enableSlowWholeDocumentDraw();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultapedidos2);

		lvListaPedidos = (ListView) findViewById(R.id.lvPedidos_consultapedidos2);

		// On tap, copies the row's values into fields before showing the menu, because the menu
		// title and its handlers read those fields rather than the row.
		lvListaPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View container, int position, long recno) {
				// Every value put into a row in onResume is a String, so reading the map as String
				// values works here.
				HashMap<String, String> itemSelecionado = (HashMap<String, String>) lvListaPedidos.getAdapter().getItem(position);
				numeroPedidoSelecionado = itemSelecionado.get( "numero" );
				clientePedido = itemSelecionado.get("cliente");
                segurarPedido = itemSelecionado.get( "segurar" );
                showDialog(DIALOG_MENU_OPCOES);
            }
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The list is rebuilt on every resume rather than in onCreate, so changes made in Pedido
		// or by the menu actions appear when the user comes back.
		super.onResume();
		// Records in the shared Constantes which activity is currently open.
		Constantes.activityAberta = this.getClass();
		
		ArrayList <Map<String,Object>> itensPedidos = new ArrayList<Map<String,Object>>();
		double totalPedidos = 0.00;

		// Consulta os pedidos do vendedor
		Cursor cur2 = RepositorioPedido.instance().consultarPedidos2(Constantes.codigoVendedor);
        // Stays 0 when the cursor is null or empty. In that case the labels show a count of 0, a
        // total of 0, and an empty list.
        int quantidadePedidos = 0;
		if( (cur2 != null) && (cur2.getCount() != 0) ){
			quantidadePedidos = cur2.getCount();
			// Consulta dados do cliente e monta um map para cada pedido, incluindo o nome 
			// para inserir no ListView
			while (cur2.moveToNext()) {
                String nomeCliente = "";
                // Requests two columns: index 0 is the corporate name and index 1 is the trade
                // name. Parameter 'R' picks index 0 and any other value picks index 1. If no
                // customer is found, the name stays empty.
                Cursor curCliente = RepositorioCliente.instance().retornarClientePeloCodigo(cur2.getString(1), RepositorioCliente.COL_RazaoSocial, RepositorioCliente.COL_NomeFantasia);
                if( (curCliente != null) && (curCliente.moveToNext()) ){
                    if( Parametros.Cliente_NomeExibicao == 'R' ) {
                        nomeCliente = curCliente.getString(0);
                    } else {
                        nomeCliente = curCliente.getString(1);
                    }
                }
                if( curCliente != null ) curCliente.close();

                int quantidade = 0;
                // Column 7 is the order number, also stored under "numero". The item count is the
                // row count of this cursor, so three item rows give "3". The moveToNext check only
                // confirms there is at least one row.
                Cursor cur = RepositorioPedidoItens.instance().listarItensPedido(cur2.getString(7));
                if( (cur != null) && (cur.moveToNext()) ){
                    quantidade = cur.getCount();
                }
                if( cur != null ) cur.close();

				Map<String,Object> item = new HashMap<String,Object>();
                // Column 8 equal to 1 marks a held order. It is shown as "S" in the row and later
                // chooses between the hold and release menu labels.
                if( cur2.getInt(8) == 1){
                    item.put( "segurar", "S" );
                } else {
                    item.put( "segurar", "" );
                }
				// "idPedido" is not in the de array below, so it is stored but never displayed.
				item.put( "idPedido", cur2.getInt(0) + "" );
				// The " - " suffix makes the row read as code, dash, name, because the name sits
				// in the next view.
				item.put( "codigoCliente", cur2.getString(1) + " - " );
				item.put( "cliente", nomeCliente );
				item.put( "total", Formatador.formataValor(cur2.getDouble(2)) + "" );
				// Parses the stored full timestamp and reformats it as day/month hour:minute,
				// dropping the year and seconds.
				item.put( "data", DataUtil.formataData(DataUtil.transformaDate(cur2.getString(3), "yyyy-MM-dd HH:mm:ss"), "dd/MM HH:mm") );
				item.put( "quantidade", quantidade + "" );
				item.put( "tipo", cur2.getString(4) );
				item.put( "prazo", cur2.getString(5) );
				item.put( "pagamento", cur2.getString(6) );
                item.put( "numero", cur2.getString(7) );
				
				itensPedidos.add( item );
				
				// Soma total dos pedidos
				totalPedidos = (totalPedidos + cur2.getDouble(2));
			}
        }
        // Closed outside the if so that a non-null cursor with zero rows is closed too.
        if( cur2 != null ) cur2.close();

        TextView textView = (TextView)findViewById( R.id.tvQuantidadePedidos_consultapedidos2 );
        textView.setText( quantidadePedidos + "" );
		textView = (TextView)findViewById( R.id.tvTotal_consultapedidos2 );
        // The total is summed as a double from column 2 of each row. For example, 10.5 + 20.25
        // gives 30.75 before formatting.
        textView.setText("R$ " + Formatador.formataValor(totalPedidos));

		// de and para are parallel arrays of ten entries each: key i is shown in view i. Adding a
		// column means adding to both arrays at the same position.
		String[] de = {"segurar", "codigoCliente", "cliente", "total", "data", "quantidade", "tipo", "prazo", "pagamento", "numero" };
		int[] para = { R.id.tvSegurar_linhapedido, R.id.tvCodigoCliente_linhapedido, R.id.tvCliente_linhapedido, R.id.tvTotal_linhapedido,
		R.id.tvData_linhapedido, R.id.tvQuantidade_linhapedido, R.id.tvTipo_linhapedido, R.id.tvPrazo_linhapedido, R.id.tvPagamento_linhapedido, R.id.tvNumero_linhapedido }; 

		// Preenche na lista todos os pedidos já realizados
		saLinhaPedidoPreenchida = new PedidoSimpleAdapter( this, itensPedidos, R.layout.linhapedido, de, para, null );
		// A new adapter is set on each resume, replacing the previous list contents.
		lvListaPedidos.setAdapter( saLinhaPedidoPreenchida );
		
		// Checked after the list is filled. The dialog cannot be cancelled, and its only button
		// closes this screen.
		if( !Util.isHorarioTrabalho() ) {
            showDialog( DIALOG_FORA_HORARIO_TRABALHO );
        }
	}

    /**
     * Deletes the selected order. When flex accumulation is on, it first removes the order's flex
     * from the seller's balance. The flex is truncated, not rounded, to the operation's decimal
     * places. For example, with 2 places, "12.345" becomes 12.34 and -12.34 is applied. A null
     * flex becomes zero, so the update still runs with 0.
     */
    private void excluirPedido() {
        if( Parametros.Pedido_AcumularFlex ) {
            String flex = RepositorioPedidoItens.instance().retornaFlexPedido(numeroPedidoSelecionado);
            BigDecimal flexPedido;
            if (flex == null) {
                flexPedido = new BigDecimal("0").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            } else {
                flexPedido = new BigDecimal(flex).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            }
            RepositorioVendedor.instance().atualizaFlexAcumulado(flexPedido.negate());
        }

        // The flex is read before these delete calls, so it comes from the order as it is stored.
        // The route entry tied to the order is removed as well.
        RepositorioOperacoesPedido.instance().excluirPedido( numeroPedidoSelecionado );
        RepositorioRoteiro.instance().excluirRoteiroPedido( numeroPedidoSelecionado );
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;
    	final AlertDialog alert;
    	
    	switch( id ){
            case DIALOG_CONFIRMACAO_EXCLUIR:
                builder = new AlertDialog.Builder( this );

                builder.setMessage( "Deseja realmente Excluir este Pedido?" )
                        .setCancelable( false )
                        .setPositiveButton( "Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                excluirPedido();
                                dialog.cancel();

                                // Reopens this screen so the list is rebuilt without the deleted
                                // order and its total.
                                comecarNovaActivity( ConsultaPedidos2.class, true );
                            }
                        }) // sim
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.cancel();
                            }
                        }); // nao

                alert = builder.create();

                return alert;

            case DIALOG_MENU_OPCOES:
                Dialog dialog = montarMenuOpcoes();
                // Removing the dialog on dismiss forces onCreateDialog to run on the next tap.
                // Otherwise the cached menu would keep the previous order's title and hold/release
                // label.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                	public void onDismiss(DialogInterface dialog) {
                		removeDialog( DIALOG_MENU_OPCOES );
                	}
                });

                return dialog;

            case DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO:
                builder = new AlertDialog.Builder( this );

                // Shown when a draft already exists. Constantes.situacaoRascunho was already set
                // to view or edit by the menu handler, so "Sim" only copies the selected order
                // over the draft and opens Pedido.
                builder.setMessage( "Você possui um Pedido não salvo. Deseja continuar e apagá-lo?" )
                        .setCancelable( false )
                        .setPositiveButton( "Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                // copia o pedido selecionado para o rascunho
                                RepositorioOperacoesPedido.instance().copiarPedidoRascunho( numeroPedidoSelecionado, true );

                                dialog.cancel();

                                comecarNovaActivity( Pedido.class, false );
                            }
                        }) // sim
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.cancel();
                            }
                        }); // nao

                alert = builder.create();

                return alert;

            case DIALOG_MENU_OPCOES_REPETIR:
                Dialog dialogRepetir = new Dialog( this );

                // Configures the dialog with the selected order, its price table and the customer
                // UF, using the same extra arguments as the Util.opcaoRepeticaoItens calls in the
                // menu.
                OpcaoRepetirItem.ajustarDialog( dialogRepetir, this, null, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false );

                // Removed on dismiss so the next repeat request creates it again with the current
                // order's table and UF.
                dialogRepetir.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                public void onDismiss(DialogInterface dialog) {
                        removeDialog( DIALOG_MENU_OPCOES_REPETIR );
                    }
                });

                return dialogRepetir;

            case DIALOG_ERRO_REPETIR:
                AlertDialog.Builder builderDialogRepetir = new AlertDialog.Builder( this );

                builderDialogRepetir.setMessage( "Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual." )
                    .setCancelable( false )
                    .setNeutralButton( "Ok", new DialogInterface.OnClickListener() {
                        @Override
                    public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                AlertDialog alertDialogRepetir = builderDialogRepetir.create();

                return alertDialogRepetir;

            case DIALOG_PEDIDO_SEM_ITENS:
                AlertDialog.Builder builderSemItens = new AlertDialog.Builder( this );

                builderSemItens.setMessage( "O pedido selecionado está sem itens e não pode ser liberado." )
                    .setCancelable( false )
                    .setNeutralButton( "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                AlertDialog alertSemItens = builderSemItens.create();

                return alertSemItens;

            case DIALOG_FORA_HORARIO_TRABALHO:
                AlertDialog.Builder builderFora = new AlertDialog.Builder(this);
                builderFora.setTitle("Fora do horário de trabalho");
                // The message ends with the allowed working interval, as formatted by Util.
                builderFora.setMessage("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + Util.intervaloTrabalhoFormatado());
                AlertDialog alertDialog = builderFora.create();
                // Not cancellable: the only way out is "Ok", which closes this screen.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConsultaPedidos2.this.finish();
                    }
                });

                return alertDialog;

            case DIALOG_SINCRONIZACAO_OBRIGATORIA:
                AlertDialog.Builder builderObrigatoria = new AlertDialog.Builder( this );
                builderObrigatoria.setTitle( "Sincronização obrigatória" );
                builderObrigatoria.setMessage( "Você precisa sincronizar para continuar trabalhando." );
                AlertDialog alertObrigatoria = builderObrigatoria.create();
                // "Ok" only dismisses, so the user stays on the list. Editing and repeating remain
                // blocked while the flag is set.
                alertObrigatoria.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                return alertObrigatoria;
    	}
    	return null;
	}

    /**
     * Builds the action menu as a list dialog titled with the customer name. Only the first entry
     * changes with the hold flag: "Liberar" for a held order, "Segurar" otherwise. The other six
     * entries are fixed, and each one's position is what the click handler matches against the
     * MENU_OPCOES_* values.
     */
    private Dialog montarMenuOpcoes() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

        if( segurarPedido.equals( "S" ) ) {
            this.items = new AcaoMenuPedido[]{
                new AcaoMenuPedido("Liberar", R.drawable.liberar ),
                new AcaoMenuPedido("Exibir", R.drawable.exibir ),
                new AcaoMenuPedido("Alterar", R.drawable.editar ),
                new AcaoMenuPedido("Excluir", R.drawable.excluir ),
                new AcaoMenuPedido("Repetir", R.drawable.repetir ),
                new AcaoMenuPedido("Enviar e-mail", R.drawable.email ),
                new AcaoMenuPedido("Enviar por whatsapp", R.drawable.whatsapp )
            };
        } else {
            this.items = new AcaoMenuPedido[]{
                new AcaoMenuPedido("Segurar", R.drawable.segurar ),
                new AcaoMenuPedido("Exibir", R.drawable.exibir ),
                new AcaoMenuPedido("Alterar", R.drawable.editar ),
                new AcaoMenuPedido("Excluir", R.drawable.excluir ),
                new AcaoMenuPedido("Repetir", R.drawable.repetir ),
                new AcaoMenuPedido("Enviar e-mail", R.drawable.email ),
                new AcaoMenuPedido("Enviar por whatsapp", R.drawable.whatsapp )
            };
        }


        // ArrayAdapter shows each item's toString in text1. getView then adds that item's icon to
        // the left of the text.
        ArrayAdapter<AcaoMenuPedido> adapter = new ArrayAdapter<AcaoMenuPedido>(this, android.R.layout.select_dialog_item, android.R.id.text1, this.items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                // Converts 5 dp to pixels, rounding to the nearest whole pixel. A density of 2.0
                // gives 10.5, truncated to 10; a density of 1.5 gives 8.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }
        };
		
		builder.setTitle(clientePedido);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // Position 0 releases a held order, unless the order has no items, or holds a free
                // order. Either change reopens the screen.
                if( position == MENU_OPCOES_SEGURAR ) {
                    if( segurarPedido.equals( "S" ) ) {

                        // se o pedido esta sem itens, nao deixo liberar
                        String pedidosSemItens = RepositorioPedido.instance().retornarPedidosVendaSemItens();

                        // The list returned is comma separated, so both it and the number are
                        // wrapped in ", " to match whole numbers only. For example, with ", 12,
                        // 123, ", the number 12 matches ", 12, ", but 2 does not match ", 2, "
                        // even though "12" contains "2".
                        if( (pedidosSemItens != null) && ((", " + pedidosSemItens + ", ").contains( ", " + numeroPedidoSelecionado + ", " )) ) {
                            showDialog( DIALOG_PEDIDO_SEM_ITENS );
                        } else {

                            // libera o pedido
                            RepositorioPedido.instance().segurarPedido( numeroPedidoSelecionado, 0 );
                            // Reopens this screen so the row's hold mark and the menu label
                            // reflect the new state.
                            comecarNovaActivity(ConsultaPedidos2.class, true);
                        }
                    } else {

                        // segura o pedido
                        RepositorioPedido.instance().segurarPedido( numeroPedidoSelecionado, 1 );
                        comecarNovaActivity(ConsultaPedidos2.class, true);
                    }
                } else if( position == MENU_OPCOES_EXIBIR ) {
                    // The mode is set before the draft check, so it also applies when the
                    // confirmation dialog does the copy.
                    Constantes.situacaoRascunho = SituacaoRascunhoEnum.EXIBIR_PEDIDO;

                    // verificar se possui um pedido rascunho
                    if( RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO ) {
                        // Any draft state other than SEM_PEDIDO means there is unsaved work, so
                        // the user is asked before it is overwritten.
                        showDialog( DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO );
                    } else {
                        // copia o pedido selecionado para o rascunho
                        RepositorioOperacoesPedido.instance().copiarPedidoRascunho( numeroPedidoSelecionado, true );

                        // Cancelling closes the menu, and its dismiss listener removes it so it is
                        // rebuilt next time.
                        dialog.cancel();

                        comecarNovaActivity( Pedido.class, false );
                    }
                } else if( position == MENU_OPCOES_ALTERAR ) {
                    // Pending mandatory synchronization blocks editing and repeating. Viewing,
                    // deleting, holding and sharing still work.
                    if( Constantes.sincronizacaoObrigatoria) {
                        showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
                    } else {
                        Constantes.situacaoRascunho = SituacaoRascunhoEnum.ALTERAR_PEDIDO;

                        // verificar se possui um pedido rascunho
                        if( RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO ) {
                            showDialog( DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO );
                        } else {
                            // copia o pedido selecionado para o rascunho
                            RepositorioOperacoesPedido.instance().copiarPedidoRascunho( numeroPedidoSelecionado, true );

                            dialog.cancel();

                            comecarNovaActivity( Pedido.class, false );
                        }
                    }
                } else if( position == MENU_OPCOES_EXCLUIR ) {
                    showDialog( DIALOG_CONFIRMACAO_EXCLUIR );
                } else if( position == MENU_OPCOES_REPETIR ) {
                    if( Constantes.sincronizacaoObrigatoria) {
                        showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
                    } else {
                        // define a tabela do pedido duplicado
                        Cursor cur2 = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
                        // Column 4 of the order row is the customer code and column 10 is the
                        // price table. Both are needed to repeat the order under the customer's
                        // current conditions.
                        String codigoCliente = null;
                        if (cur2 != null) {
                            if (cur2.moveToFirst()) {
                                codigoCliente = cur2.getString(4);
                                tabelaPedidoDuplicado = cur2.getString(10);
                            }
                            cur2.close();
                        }

                        // define a UF do pedido duplicado
                        Cursor cur = RepositorioCliente.instance().retornarClientePeloCodigo(codigoCliente, RepositorioCliente.COL_UF);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                // The UF is looked up from the customer, not from the order.
                                ufPedidoDuplicado = cur.getString(0);
                            }
                            cur.close();
                        }

                        // repetir o pedido (perguntar ao usuario se o preco deve ser repetido)

                        /*
                         * Pedido_PerguntaRepeticao
                         * S = Perguntar
                         * N = nao perguntar e repetir a quantidade
                         * P = nao perguntar e repetir o preco
                         * T = nao perguntar e repetir tudo
                         * D = nao perguntar e repetir o desconto
                         */

                        if (Parametros.Pedido_PerguntaRepeticao == 'P') {
                            // Dispatches on the repeat parameter. 'P', 'D' and 'T' repeat price,
                            // discount or everything without asking. 'S' asks only outside
                            // promoter mode. 'N', any other value, and 'S' in promoter mode all
                            // repeat quantity only.
                            Util.opcaoRepeticaoItens(ConsultaPedidos2.this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_PRECO, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false);
                        } else if (Parametros.Pedido_PerguntaRepeticao == 'D') {
                            Util.opcaoRepeticaoItens(ConsultaPedidos2.this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_DESCONTO, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false);
                        } else if (Parametros.Pedido_PerguntaRepeticao == 'T') {
                            Util.opcaoRepeticaoItens(ConsultaPedidos2.this, numeroPedidoSelecionado, RepetirPrecoEnum.TUDO, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false);
                        } else if ((Parametros.Pedido_PerguntaRepeticao == 'S') && !Parametros.Pedido_ModoPromotor) {
                            // The choice dialog is shown only for 'S' outside promoter mode.
                            showDialog(DIALOG_MENU_OPCOES_REPETIR);
                        } else if (Parametros.Pedido_PerguntaRepeticao == 'N') {
                            Util.opcaoRepeticaoItens(ConsultaPedidos2.this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false);
                        } else {
                            // Any value not listed above, including 'S' in promoter mode, falls
                            // back to repeating quantities only.
                            Util.opcaoRepeticaoItens(ConsultaPedidos2.this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false);
                        }
                    }
                } else if( position == MENU_OPCOES_ENVIAREMAIL ) {
                    enviarPedidoPorEmail();
                } else if( position == MENU_OPCOES_ENVIARWA ) {
                    // Tries the business app's package first. enviarPedidoHtmlPorWhatsapp falls
                    // back to the standard package if that one is not installed.
                    enviarPedidoHtmlPorWhatsapp( "com.whatsapp.w4b" );
                }
            }
        });

		return builder.create();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// The repeat dialog is adjusted again each time it is shown, so it always uses the current
    	// order, table and UF.
    	if( id == DIALOG_MENU_OPCOES_REPETIR ){
			super.onPrepareDialog( id, dialog );
			OpcaoRepetirItem.ajustarDialog( dialog, this, null, null, numeroPedidoSelecionado, tabelaPedidoDuplicado, ufPedidoDuplicado, 4, false );
    	} else {
            // Every other dialog takes the client name as title, except the synchronization
            // and out-of-hours notices, which keep their own titles.
            if( id != DIALOG_SINCRONIZACAO_OBRIGATORIA && id != DIALOG_FORA_HORARIO_TRABALHO )
                dialog.setTitle( clientePedido );

            // Other dialogs go through the default preparation. The menu skips it and is handled
            // by montarMenuOpcoes instead.
            if( id != DIALOG_MENU_OPCOES )
                super.onPrepareDialog( id, dialog );
            else
                montarMenuOpcoes();

        }
    }

    /**
     * Writes the order as an HTML file in the app's external files folder under "argos" and sends
     * it with a share intent. The recipient is the customer's e-mail, found through column 4 of
     * the order row. A failed lookup or a null e-mail leaves a single empty recipient.
     */
    private void enviarPedidoPorEmail() {
        String emailCliente = "";

        // consulta o pedido atual
        Cursor cur2 = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
        if( (cur2 != null) && (cur2.moveToFirst()) ) {
            try {
                emailCliente = RepositorioCliente.instance().retornarEmailCliente(cur2.getString(4));
            } catch( Exception e ) { }
        }
        if( cur2 != null )
            cur2.close();

        try {
            Intent shareIntent;
            Uri uri;

            if( emailCliente == null )
                emailCliente = "";

            // The file name includes the order number, so sharing the same order again replaces
            // the earlier file.
            String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".html";
            String pedidoFormatado = new EmailPedido( numeroPedidoSelecionado ).retornarPedidoFormatado();

            File externalFilesDir = new ContextWrapper(getApplicationContext()).getExternalFilesDir(null);
            File pedidoDir = new File(externalFilesDir.getAbsolutePath() + "/argos");

            pedidoDir.mkdirs();

            File file = new File(pedidoDir, nomeArquivo);

            // se ja existe pedido com o mesmo nome, apagar o antigo
            if (file.exists())
                file.delete();

            // The authority must match a FileProvider declared by the app. Getting the URI only
            // maps the path, so it can be done before the bytes are written.
            uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

            FileOutputStream fos;

            fos = new FileOutputStream(file);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android. The
                // finally block closes the stream even if the write fails.
                fos.write(pedidoFormatado.getBytes());
            } finally {
                fos.close();
            }

            // Replaces the VM policy with one that has no detections, so StrictMode will not flag
            // the file share that follows.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailCliente});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + Parametros.Geral_NomeEmpresa + "] Pedido " + numeroPedidoSelecionado);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Segue o Pedido " + numeroPedidoSelecionado + " em anexo");
            try {
                // A missing e-mail app gives a specific message. Any other failure to start the
                // share shows its message. Write errors are handled by the outer IOException
                // catch.
                startActivity( shareIntent );
            } catch( ActivityNotFoundException e ) {
                Toast.makeText(this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();
            } catch( Throwable e ) {
                Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch( IOException e ) {
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is missing, which acts as a
     * presence check before any file is written. The catch retries once with the standard package.
     * For example, if neither app is installed, there are two calls and one "Instale o Whatsapp"
     * toast, because the second name does not match the first.
     */
    private void enviarPedidoHtmlPorWhatsapp( String pacote ) {
        try {
            getApplicationContext().getPackageManager().getPackageInfo(pacote, PackageManager.GET_ACTIVITIES);

            String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".html";
            String pedidoFormatado = new EmailPedido( numeroPedidoSelecionado ).retornarPedidoFormatado();

            File externalFilesDir = new ContextWrapper(getApplicationContext()).getExternalFilesDir(null);
            File pedidoDir = new File(externalFilesDir.getAbsolutePath() + "/argos");

            pedidoDir.mkdirs();

            File file = new File(pedidoDir, nomeArquivo);

            // se ja existe pedido com o mesmo nome, apagar o antigo
            if (file.exists())
                file.delete();

            // Same file path and provider authority as the e-mail share, so both share paths write
            // to the same file.
            Uri uri = FileProvider.getUriForFile( this, getApplicationContext().getPackageName() + ".provider", file);

            FileOutputStream fos;

            fos = new FileOutputStream(file);
            fos.write(pedidoFormatado.getBytes());
            fos.close();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.putExtra(Intent.EXTRA_STREAM, uri );
            waIntent.setType("text/html");
            waIntent.setPackage(pacote);
            // setPackage limits the share to the chosen app, and the read grant lets that app open
            // the content URI.
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(waIntent, "Compartilhar Pedido"));
        } catch ( PackageManager.NameNotFoundException e) {
            if( pacote.equals( "com.whatsapp.w4b" ) ) {
                enviarPedidoHtmlPorWhatsapp("com.whatsapp");
            } else {
                Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();
            }
        } catch( FileNotFoundException e ) {
            // FileNotFoundException must be caught before IOException because it is a subclass. A
            // Throwable that is not an Exception is only logged.
            e.printStackTrace();
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch( IOException e ) {
            e.printStackTrace();
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch( Exception e ) {
            e.printStackTrace();
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch( Throwable e ) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the order HTML in the layout's WebView, captures it as a PNG image, and shares that
     * image with the given app. After the page finishes loading, the WebView is measured at its
     * full content size, drawn into a bitmap, saved under "argos" in external storage, and sent
     * with a file URI.
     */
    private void enviarPedidoPorWhatsapp( final String pacote ) {
        WebView webView = (WebView)findViewById( R.id.wvPedidoWA_consultapedidos2 );
        final Handler handler = new Handler();

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Waits 500 ms after loading, because onPageFinished can fire before the content
                // is actually drawn.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cria um bitmap do tamanho do conteudo da web view
                        boolean largura = false;
                        // Measuring with UNSPECIFIED and size 0 lets the WebView report its full
                        // content height instead of the screen height.
                        int measuredSpecification = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        webView.measure(measuredSpecification, measuredSpecification);
                        Bitmap out = null;

                        try {
                            // RGBA_F16 takes 8 bytes per pixel, so 1080 × 5000 pixels is about 43
                            // MB. If creation fails, the on-screen size is tried. If memory runs
                            // out, a toast is shown and out stays null, so nothing is shared.
                            // largura records which size succeeded.
                            out = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGBA_F16);
                            largura = true;
                        } catch(Exception e){
                            try{
                                out = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGBA_F16);
                            } catch(Exception ex){
                            } catch(OutOfMemoryError ox){
                                Toast.makeText(ConsultaPedidos2.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
                            }
                        } catch(OutOfMemoryError ex){
                            Toast.makeText(ConsultaPedidos2.this, "Memória insuficiente. Feche outros aplicativos e tente novamente.", Toast.LENGTH_LONG).show();
                            largura = true;
                        }

                        if( out != null ){
                            Canvas canvas = new Canvas(out);

                            webView.setDrawingCacheEnabled(true);
                            webView.buildDrawingCache(true);

                            if( largura ) {
                                // Laying out at the same size as the bitmap makes the draw fill
                                // the whole image.
                                webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
                            } else {
                                webView.layout(0, 0, webView.getWidth(), webView.getHeight());
                            }

                            webView.draw( canvas );

                            if (out != null) {
                                try {
                                    // Checks that the target app is installed before writing the
                                    // image. If it is missing, the catch below falls back.
                                    getApplicationContext().getPackageManager().getPackageInfo(pacote, PackageManager.GET_ACTIVITIES);

                                    String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".png";

                                    File sdCard = Environment.getExternalStorageDirectory();
                                    File diretorio = new File(sdCard.getAbsolutePath() + "/argos");

                                    diretorio.mkdirs();

                                    File file = new File(diretorio, nomeArquivo);

                                    // se ja existe pedido com o mesmo nome, apagar o antigo
                                    if (file.exists())
                                        file.delete();

                                    FileOutputStream fos = new FileOutputStream(file);
                                    out.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    // The bitmap is recycled once it is compressed, because
                                    // nothing reads it afterwards.
                                    out.recycle();

                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());

                                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                                    waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()));
                                    waIntent.setType("image/png");

                                    waIntent.setPackage(pacote);
                                    waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(waIntent, "Compartilhar Pedido"));
                                } catch ( PackageManager.NameNotFoundException e) {
                                    if( pacote.equals( "com.whatsapp.w4b" ) ) {
                                        // The fallback to the standard package goes through the
                                        // HTML sender, not the image capture.
                                        enviarPedidoHtmlPorWhatsapp("com.whatsapp");
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Instale o Whatsapp", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, 500);
            }
        });

        // Uses the same HTML as the e-mail share. Loading it with a null base URL and UTF-8
        // encoding triggers onPageFinished above.
        String pedidoFormatado = new EmailPedido( numeroPedidoSelecionado ).retornarPedidoFormatado();

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadDataWithBaseURL(null, pedidoFormatado, "text/html", "utf-8", null);
    }
}
