/*
 * Screen for searching saved sales orders: a tab pager shows the lists, and a selected order is
 * acted on through an options menu built from the public fields describing it (number, client,
 * held flag, note, status). The chosen option goes to executarAcaoMenu. It can open the order
 * through the draft table, delete it, or repeat it with a pricing mode taken from Parametros. It
 * can also toggle the order's held state while adjusting the on-screen counters and totals, or
 * share it as an HTML file by e-mail or WhatsApp. Every confirmation and pop-up goes through the
 * legacy showDialog/onCreateDialog ids, so a dialog is built once and reused until removeDialog
 * drops it. Shared state in Constantes (open activity, draft situation, mandatory sync flag) and
 * in Parametros decides which path runs.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.activity.ui.main.ConsultaPedidoPagerAdapter;
import raldetec.argos.bd.RepositorioCliente;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioPedidoItens;
import raldetec.argos.bd.RepositorioRascunhoPedido;
import raldetec.argos.bd.RepositorioRoteiro;
import raldetec.argos.bd.RepositorioStatusPedido;
import raldetec.argos.bd.RepositorioVendedor;
import raldetec.argos.entity.AcaoMenu;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.EmailPedido;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * Dialogs use the legacy Activity dialog API. showDialog(id) calls onCreateDialog only the first
 * time for an id and keeps the result. onPrepareDialog runs before each showing. removeDialog
 * discards the kept instance, so the next showDialog rebuilds it. The menu, observation and repeat
 * dialogs rely on this to pick up a newly selected order.
 */
public class ConsultaPedidoActivity extends ArgosActionBarActivity{

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     * DIALOG_SINCRONIZACAO_OBRIGATORIA (9), declared further down, belongs to the same set, and
     * each value must stay distinct within it.
     */
    public final static int DIALOG_CONFIRMACAO_EXCLUIR 				= 0;
    public final static int DIALOG_MENU_OPCOES 						= 1;
    public final static int DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO 		= 2;
    public final static int DIALOG_OBSERVACAO 							= 3;
    public final static int DIALOG_ABA_COM_ERRO                        = 4;
    public final static int DIALOG_MENU_OPCOES_REPETIR                 = 5;
    public final static int DIALOG_ERRO_REPETIR                        = 6;
    public final static int DIALOG_PEDIDO_SEM_ITENS                    = 7;
    public final static int DIALOG_FORA_HORARIO_TRABALHO               =8;


    /**
     * Option ids carried by each AcaoMenu and dispatched by executarAcaoMenu. They are a separate
     * number space from the dialog ids, so equal values (both sets start at 0) do not clash.
     */
    public final static int MENU_OPCOES_SEGURAR = 0;
    public final static int MENU_OPCOES_EXIBIR = 1;
    public final static int MENU_OPCOES_ALTERAR = 2;
    public final static int MENU_OPCOES_EXCLUIR = 3;
    public final static int MENU_OPCOES_REPETIR = 4;
    public final static int MENU_OPCOES_ENVIAREMAIL = 5;
    public final static int MENU_OPCOES_OBSERVACAO = 6;
    public final static int MENU_OPCOES_ENVIARWHATSAPP = 7;

    public final static int DIALOG_SINCRONIZACAO_OBRIGATORIA           =9;



    /**
     * State of the order the menu acts on. This class only reads numeroPedidoSelecionado,
     * clientePedido, segurarPedido and statusSelecionado, so they have to be filled before
     * DIALOG_MENU_OPCOES is shown. segurarPedido picks the menu: null, "S" (held), or anything
     * else.
     */
    public String numeroPedidoSelecionado 	= "";
    public String clientePedido 			= "";
    public String segurarPedido 			= "";
    /**
     * Raw note text. The observation dialog rewrites this field in place into HTML line breaks and
     * replaces an empty or null note with a fixed message.
     */
    public String observacaoSelecionada 	= "";
    public String statusSelecionado 		= "";
    /**
     * Array behind the current options menu. The adapter draws its rows from it and the click
     * handler indexes it with the clicked position, so both see the array that montarMenuOpcoes
     * last built.
     */
    private AcaoMenu[] items;

    /**
     * Filled by the repeat option from column 10 of the order row and from the client's UF. They
     * are then handed to the repeat helpers and to the repeat dialog in both onCreateDialog and
     * onPrepareDialog, and they keep the values of the last repeat attempt.
     */
    public String tabelaPedidoDuplicado;
    public String ufPedidoDuplicado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_pedido);

        // The pager adapter receives this activity, and TabLayout mirrors its pages as tabs once
        // the adapter is set.
        ConsultaPedidoPagerAdapter sectionsPagerAdapter = new ConsultaPedidoPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Pesquisar Pedidos");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen as the open activity in the shared Constantes state each time it
        // returns to the foreground.
        Constantes.activityAberta = this.getClass();

        // Caso não esteja no horario de trabalho, dar um dialogo dizendo e sair da app.
        if(!Util.isHorarioTrabalho()) {
            // The dialog cannot be cancelled and its Ok finishes the activity, so the check
            // repeats on every resume.
            this.showDialog(DIALOG_FORA_HORARIO_TRABALHO);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the option picked in the menu for numeroPedidoSelecionado. dialog is the menu that
     * triggered it and may be null; it is cancelled only on the paths that leave for the Pedido
     * screen. The return value is the held flag read back after a hold or release ("S" or "");
     * every other option returns null.
     */
    public String executarAcaoMenu(int action, DialogInterface dialog) {

        // Local flag that shadows the segurarPedido field. The field says what the order was
        // before the action; this local says what the database holds afterwards.
        String segurarPedido = null;

        switch(action){

            case MENU_OPCOES_EXIBIR:
                // Set before the draft check, so the mode is already in place whether Pedido opens
                // now or after the user confirms discarding the existing draft.
                Constantes.situacaoRascunho = SituacaoRascunhoEnum.EXIBIR_PEDIDO;
                // Any draft situation other than SEM_PEDIDO means unsaved work. The confirmation
                // dialog's Sim button does the same copy and navigation as the else branch.
                if(RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO){
                    this.showDialog(DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO);
                } else {
                    // Copia Pedido para Rascunho
                    RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedidoSelecionado, true);

                    if(dialog!=null){
                        dialog.cancel();
                    }

                    comecarNovaActivity(Pedido.class, false);
                }
                break;

            case MENU_OPCOES_ALTERAR:
                 // While a sync is pending, editing is blocked and only the warning dialog
                 // appears; Exibir does not check this flag.
                 if (Constantes.sincronizacaoObrigatoria) {
                    this.showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
                } else {
                    Constantes.situacaoRascunho = SituacaoRascunhoEnum.ALTERAR_PEDIDO;
                    if (RepositorioRascunhoPedido.instance().retornaSituacaoRascunho() != SituacaoRascunhoEnum.SEM_PEDIDO) {
                        this.showDialog(DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO);
                    } else {
                        // Copia Pedido para Rascunho
                        RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedidoSelecionado, true);

                        if (dialog != null) {
                            dialog.cancel();
                        }
                        comecarNovaActivity(Pedido.class, false);
                    }
                }
                break;

            case MENU_OPCOES_EXCLUIR:
                // Nothing is deleted here. Deletion happens only from the Sim button of the
                // confirmation dialog, which calls excluirPedido and restarts this screen.
                this.showDialog(DIALOG_CONFIRMACAO_EXCLUIR);

                break;

            case MENU_OPCOES_REPETIR: {
                if (Constantes.sincronizacaoObrigatoria) {
                    this.showDialog(DIALOG_SINCRONIZACAO_OBRIGATORIA);
                } else {
                    String codigoCliente = null;

                    // Column 4 of the order row is read as the client code and column 10 is kept
                    // as tabelaPedidoDuplicado. If no row is found, codigoCliente stays null and
                    // the field keeps its previous value.
                    Cursor pedidoCursor = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
                    if (pedidoCursor != null) {
                        if (pedidoCursor.moveToFirst()) {
                            codigoCliente = pedidoCursor.getString(4);
                            tabelaPedidoDuplicado = pedidoCursor.getString(10);
                        }
                        pedidoCursor.close();
                    }
                    // Only the UF column is requested, so it is read at index 0.
                    Cursor cliCursor = RepositorioCliente.instance().retornarClientePeloCodigo(codigoCliente, RepositorioCliente.COL_UF);

                    if (cliCursor != null) {
                        if (cliCursor.moveToFirst()) {
                            ufPedidoDuplicado =cliCursor.getString(0);
                        }
                        cliCursor.close();
                    }

                    // Pedido_PerguntaRepeticao selects what the repeated order keeps: 'P' price,
                    // 'D' discount, 'T' everything, and 'S' asks the user through
                    // DIALOG_MENU_OPCOES_REPETIR. 'N' or any other value keeps quantities only. In
                    // promoter mode 'S' does not ask: it fails its branch and falls through to the
                    // final else, giving QUANTIDADE.
                    if (Parametros.Pedido_PerguntaRepeticao == 'P') {
                        Util.opcaoRepeticaoItens(ConsultaPedidoActivity.this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_PRECO, tabelaPedidoDuplicado,
                                ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);
                    } else if (Parametros.Pedido_PerguntaRepeticao == 'D') {
                        Util.opcaoRepeticaoItens(ConsultaPedidoActivity.this, numeroPedidoSelecionado, RepetirPrecoEnum.REPETIR_DESCONTO, tabelaPedidoDuplicado,
                                ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);
                    } else if (Parametros.Pedido_PerguntaRepeticao == 'T') {
                        Util.opcaoRepeticaoItens(ConsultaPedidoActivity.this, numeroPedidoSelecionado, RepetirPrecoEnum.TUDO,tabelaPedidoDuplicado,
                                ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);
                    } else if (Parametros.Pedido_PerguntaRepeticao == 'S' && Parametros.Pedido_ModoPromotor == false) {
                        this.showDialog(DIALOG_MENU_OPCOES_REPETIR);
                    } else if (Parametros.Pedido_PerguntaRepeticao == 'N') {
                        Util.opcaoRepeticaoItens(ConsultaPedidoActivity.this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado,
                                ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);
                    } else {
                        Util.opcaoRepeticaoItens(ConsultaPedidoActivity.this, numeroPedidoSelecionado, RepetirPrecoEnum.QUANTIDADE, tabelaPedidoDuplicado,
                                ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);
                    }
                }

                break;
            }

            case MENU_OPCOES_ENVIAREMAIL:
                enviarPedidoPorEmail();
                break;

            case MENU_OPCOES_OBSERVACAO:
                showDialog(DIALOG_OBSERVACAO);
                break;

            case MENU_OPCOES_SEGURAR:

                // Order value to move between the liberated and held totals; it stays 0.00 unless
                // the order row is read back below.
                BigDecimal liberadoSeguradoValorPedido = BigDecimal.ZERO.setScale(2);

                // The field gives the order's state before the action. "S" means it is held, so
                // this branch releases it; any other value holds it.
                if(this.segurarPedido.equalsIgnoreCase("S")) {

                    // Faz o update e atualiza o total da tela.
                    // Antes de atualizar verifica se tem itens no pedido ou nao.
                    // Caso o pedido em questao esteja na lista de pedidos sem item, nao pode ser liberado.

                     String listaPedidosSemItens = RepositorioPedido.instance().retornarPedidosVendaSemItens();

                    // The list is wrapped in ", " on both sides and the number is searched as ",
                    // n, ", so only whole entries match. For the list "12, 45" and order 4, ", 12,
                    // 45, " does not contain ", 4, ". This relies on the repository separating
                    // numbers with a comma and a space.
                    if ((listaPedidosSemItens != null) && ((", " + listaPedidosSemItens + ", ").contains(", " + numeroPedidoSelecionado + ", "))) {

                        this.showDialog(DIALOG_PEDIDO_SEM_ITENS);
                        // Leaves the switch before the counters are touched, so the screen stays
                        // as it was.
                        break;

                    } else {
                        // 0 clears the held flag; the else branch passes 1 to set it.
                        RepositorioPedido.instance().segurarPedido(numeroPedidoSelecionado, 0);

                        // Reads the row back so the flag (column 0) and the value (column 1)
                        // reflect what was stored rather than what was requested.
                        Cursor rs = RepositorioPedido.instance().consultarDadosPedidoNumero(numeroPedidoSelecionado);

                        if(rs != null){
                            if(rs.moveToFirst()){
                                // Retornou o pedido atualmente liberado. Pega o codigo do campo Segurado.
                                int seguradoValorPassado = rs.getInt(0);
                                if(seguradoValorPassado == 1) {
                                    segurarPedido = "S";
                                } else {
                                    segurarPedido = "";
                                }

                                // The value is truncated to two places: "150.759" becomes 150.75.
                                liberadoSeguradoValorPedido = new BigDecimal(rs.getString(1)).setScale(2, BigDecimal.ROUND_DOWN);
                            }
                            rs.close();
                        }
                    }

                } else{
                    // Atualiza o valor segurado pra 1
                    RepositorioPedido.instance().segurarPedido(numeroPedidoSelecionado,  1);

                    Cursor rs = RepositorioPedido.instance().consultarDadosPedidoNumero(numeroPedidoSelecionado);

                    if(rs != null){
                        if(rs.moveToFirst()){
                            // Retornou o pedido atualmente liberado. Pega o codigo do campo Segurado.
                            int seguradoValorPassado = rs.getInt(0);
                            if(seguradoValorPassado == 1) {
                                segurarPedido = "S";
                            } else {
                                segurarPedido = "";
                            }

                            liberadoSeguradoValorPedido = new BigDecimal(rs.getString(1)).setScale(2, BigDecimal.ROUND_DOWN);
                        }
                        rs.close();
                    }
                }

                // Seta os valores de acordo
                Integer inicialSituacaoLiberado = Integer.valueOf(	((TextView)findViewById(R.id.tvQuantidadePedidos_consultapedidos)).getText().toString());
                // Counters and totals are updated in place from what the screen shows, instead of
                // reloading the lists.
                Integer inicialSituacaoSegurados = Integer.valueOf(	((TextView)findViewById(R.id.tvQuantidadePedidosSegurados_consultapedidos)).getText().toString());
                // Totals use the pt-BR format. "1.234,56" loses its dot and has its comma turned
                // into a point, giving 1234.56.
                BigDecimal valorInicialLiberado = new BigDecimal(((TextView)findViewById(R.id.tvTotal_consultapedidos)).getText().toString().replace(".", "").replace(",", ".")).setScale(2, BigDecimal.ROUND_DOWN);
                BigDecimal valorInicialSegurado = new BigDecimal(((TextView)findViewById(R.id.tvTotalSegurado_consultapedidos)).getText().toString().replace(".", "").replace(",", ".")).setScale(2, BigDecimal.ROUND_DOWN);

                Integer novaQtdLiberado;
                Integer novaQtdSegurados;
                BigDecimal novoValorLiberado;
                BigDecimal novoValorSegurado;

                // Worked example: 5 liberated orders totalling 1.234,56 and 2 held totalling
                // 100,00. Holding an order of 34.56 gives 4 liberated at 1200.00 and 3 held at
                // 134.56. Releasing moves the same amounts the other way.
                if(segurarPedido.equalsIgnoreCase("S")) {
                    // Pedido foi segurado, entao abate dos liberados e adiciona nos segurados
                    novaQtdLiberado = inicialSituacaoLiberado - 1;
                    novaQtdSegurados = inicialSituacaoSegurados + 1;
                    novoValorLiberado = valorInicialLiberado.subtract(liberadoSeguradoValorPedido);
                    novoValorSegurado = valorInicialSegurado.add(liberadoSeguradoValorPedido);
                } else {
                    novaQtdLiberado = inicialSituacaoLiberado + 1;
                    novaQtdSegurados = inicialSituacaoSegurados - 1;
                    novoValorLiberado = valorInicialLiberado.add(liberadoSeguradoValorPedido);
                    novoValorSegurado = valorInicialSegurado.subtract(liberadoSeguradoValorPedido);
                }

                // Seta valores
                ((TextView)findViewById(R.id.tvQuantidadePedidos_consultapedidos)).setText(novaQtdLiberado + "");
                ((TextView)findViewById(R.id.tvTotal_consultapedidos)).setText(Formatador.formataValor(novoValorLiberado.toString()));

                ((TextView)findViewById(R.id.tvQuantidadePedidosSegurados_consultapedidos)).setText(novaQtdSegurados + "");
                ((TextView)findViewById(R.id.tvTotalSegurado_consultapedidos)).setText(Formatador.formataValor(novoValorSegurado.toString()));

                break;

            case MENU_OPCOES_ENVIARWHATSAPP:
                // Tries the w4b package first; enviarPedidoHtmlPorWhatsapp falls back to
                // com.whatsapp when w4b is not installed.
                enviarPedidoHtmlPorWhatsapp("com.whatsapp.w4b");
                break;
        }
        return segurarPedido;
    }

    /**
     * Writes the order as an HTML file in app-specific external storage and hands it to an e-mail
     * app through ACTION_SEND, addressed to the client's registered e-mail. Errors while looking
     * up the address are swallowed and leave the recipient empty. File errors and a missing e-mail
     * app end in a toast.
     */
    private void enviarPedidoPorEmail() {
        String emailCliente = "";
        Cursor rs = RepositorioPedido.instance().consultarPedidoNumero(numeroPedidoSelecionado);
        try {
            if(rs != null && rs.moveToFirst()) {
                // Column 4 of the order row is the client code used to fetch the address.
                emailCliente = RepositorioCliente.instance().retornarEmailCliente(rs.getString(4));
                rs.close();
            }
        } catch (Exception e) {}

        try {
            // retornarEmailCliente may give null; in that case EXTRA_EMAIL gets an empty address
            // instead.
            if(emailCliente == null) {
                emailCliente = "";
            }

            // Arquivo a ser criado e anexado no e-mail
            String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".html";

            // Html com os dados do pedido
            EmailPedido emailPedido = new EmailPedido(numeroPedidoSelecionado);
            String html = emailPedido.retornarPedidoFormatado();

            // Criar o arquivo
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getExternalFilesDir(null);
            // The file goes to <external files dir>/argos/pedido<number>.html, for example
            // pedido1234.html. mkdirs does nothing when the folder already exists.
            File diretorioArgos = new File(directory.getAbsolutePath() + "/argos");
            diretorioArgos.mkdirs();
            File fullPath = new File(diretorioArgos, nomeArquivo);

            // A file left from an earlier send of the same order is removed, so the new HTML
            // replaces it completely.
            if(fullPath.exists()) {
                fullPath.delete();
            }

            // The authority is the package name plus ".provider". FileProvider throws
            // IllegalArgumentException unless a provider with that authority is declared and its
            // paths cover this folder.
            Uri photoURI = FileProvider.getUriForFile (this, getApplicationContext().getPackageName() + ".provider",fullPath
            );

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            FileOutputStream stream = new FileOutputStream(fullPath);
            stream.write(html.getBytes());
            stream.close();

            // Installs a VM policy built with no options, replacing any StrictMode VM checks set
            // earlier in the process.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailCliente});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + Parametros.Geral_NomeEmpresa + "] Pedido " + numeroPedidoSelecionado);
            emailIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Segue o Pedido " + numeroPedidoSelecionado + " em anexo");

            try {
                // Caso não exista cliente de e-mail iremos utilizar o try catch
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Você não possui cliente de e-mail instalado.", Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                // Any other failure while starting the app is shown as a toast with its message.
                Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the same order HTML file with one specific package. getPackageInfo throws
     * NameNotFoundException when the package is missing, and this happens before any file is
     * written.
     */
    private void enviarPedidoHtmlPorWhatsapp(String idPacoteWhatsapp) {
        try {
            getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(idPacoteWhatsapp, PackageManager.GET_ACTIVITIES);

            // Arquivo a ser criado e compartilhado
            String nomeArquivo = "pedido" + numeroPedidoSelecionado + ".html";

            // Html com os dados do pedido
            EmailPedido emailPedido = new EmailPedido(numeroPedidoSelecionado);
            String html = emailPedido.retornarPedidoFormatado();

            // Criar o arquivo
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getExternalFilesDir(null);
            File diretorioArgos = new File(directory.getAbsolutePath() + "/argos");
            diretorioArgos.mkdirs();
            File fullPath = new File(diretorioArgos, nomeArquivo);

            if(fullPath.exists()) {
                fullPath.delete();
            }

            Uri photoURI = FileProvider.getUriForFile (this, getApplicationContext().getPackageName() + ".provider",fullPath
            );

            FileOutputStream stream = new FileOutputStream(fullPath);
            stream.write(html.getBytes());
            stream.close();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.setType("text/html");
            // setPackage limits the share to that app; the chooser still wraps the intent.
            shareIntent.setPackage(idPacoteWhatsapp);

            // Lets the receiving app read the content URI produced by FileProvider.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, "Compartilhar Pedido"));

        } catch (PackageManager.NameNotFoundException e) {
            // Retries once with com.whatsapp. The second call cannot retry again, because only the
            // w4b id leads to the retry.
            if(idPacoteWhatsapp.equals("com.whatsapp.w4b")) {
                enviarPedidoHtmlPorWhatsapp("com.whatsapp");
            } else {
                Toast.makeText(this.getApplicationContext(),"Instale o Whatsapp", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Ocorreu um erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {}
    }

    /**
     * Runs before every showing of a kept dialog, including the first. For the repeat dialog it
     * re-applies the current order number, table and UF, so a kept dialog acts on the order
     * selected now.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_MENU_OPCOES_REPETIR) {
            OpcaoRepetirItem.ajustarDialog(dialog, null, null, this, numeroPedidoSelecionado, tabelaPedidoDuplicado,
                    ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);

        }
    }

    /**
     * Builds a dialog the first time its id is shown; unknown ids return null. Confirmation
     * dialogs stay kept after closing. The options menu, repeat and observation dialogs remove
     * themselves so they are rebuilt with fresh state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id){

            case DIALOG_CONFIRMACAO_EXCLUIR:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Deseja realmente Excluir este Pedido?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The order is deleted before the screen restarts, so the reloaded
                                // lists no longer show it.
                                excluirPedido();
                                dialog.cancel();

                                // Atualiza o layout
                                comecarNovaActivity(ConsultaPedidoActivity.class, true);
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                return builder.create();

            case DIALOG_MENU_OPCOES:
                // Removed on dismissal, so the next showing rebuilds the items and title for
                // whichever order is selected then.
                Dialog dialogMenuOpcoes = montarMenuOpcoes();
                dialogMenuOpcoes.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_MENU_OPCOES);
                    }
                });
                return dialogMenuOpcoes;

            case DIALOG_CONFIRMACAO_EXCLUIR_RASCUNHO:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Você possui um Pedido não salvo. Deseja continuar e apagá-lo?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Copia Pedido para Rascunho
                                RepositorioOperacoesPedido.instance().copiarPedidoRascunho(numeroPedidoSelecionado, true);

                                // The draft copy above overwrites the unsaved draft with the
                                // selected order. Pedido then opens in the mode executarAcaoMenu
                                // stored in Constantes.situacaoRascunho (EXIBIR_PEDIDO or
                                // ALTERAR_PEDIDO).
                                dialog.cancel();
                                comecarNovaActivity(Pedido.class, false);
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                return builder.create();

            case DIALOG_OBSERVACAO:
                Dialog dialogObservacaoRetorno = new Dialog(this);

                // The note field is rewritten in place, so from here on it holds HTML.
                if((observacaoSelecionada == null) || (observacaoSelecionada.length() == 0)) {
                    observacaoSelecionada = "Não possui observação";
                }

                // Ajustes nas quebras de linha
                if(observacaoSelecionada.contains("\n")) {
                    observacaoSelecionada = observacaoSelecionada.replace("\n", "<br>");
                    observacaoSelecionada = observacaoSelecionada.replace("\r", "");
                } else {
                    observacaoSelecionada = observacaoSelecionada.replace("\r", "<br>");
                }

                return apresentaDialogObservacao(dialogObservacaoRetorno);

            case DIALOG_ABA_COM_ERRO:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Esta aba ainda não está disponível")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                return builder.create();


            case DIALOG_MENU_OPCOES_REPETIR:
                Dialog opcaoRepetirItemActivity = new Dialog(this);

                OpcaoRepetirItem.ajustarDialog(opcaoRepetirItemActivity, null, null, this, numeroPedidoSelecionado, tabelaPedidoDuplicado,
                        ufPedidoDuplicado,DIALOG_ERRO_REPETIR, false);


                // Removed on dismissal, so the dialog is rebuilt when the next order is repeated.
                opcaoRepetirItemActivity.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_MENU_OPCOES_REPETIR);
                    }
                });

                return opcaoRepetirItemActivity;

            case DIALOG_ERRO_REPETIR:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Não foi possível repetir o pedido selecionado. Existem inconsistências com a tabela de preços atual.")
                        .setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                return builder.create();

            case DIALOG_PEDIDO_SEM_ITENS:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("O pedido selecionado está sem itens e não pode ser liberado.")
                        .setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                return builder.create();

            // Not cancellable, so Ok is the only way out, and it closes this screen.
            case DIALOG_FORA_HORARIO_TRABALHO:

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Fora do horário de trabalho");
                alert.setMessage("Você não pode utilizar o Argos agora, pois está fora do horário de trabalho " + Util.intervaloTrabalhoFormatado());
                final AlertDialog d = alert.create();
                d.setCancelable(false);
                d.setButton(Dialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                return d;
            // Only informs the user: Ok dismisses it, and the blocked action is not run.
            case DIALOG_SINCRONIZACAO_OBRIGATORIA:

                AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
                alertBox.setTitle("Sincronização obrigatória");
                alertBox.setMessage("Você precisa sincronizar para continuar trabalhando.");
                final AlertDialog ad =  alertBox.create();
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                return ad;
        }

        return null;
    }

    /**
     * Deletes the selected order and its route entry. With Pedido_AcumularFlex on, the flex used
     * by the order is first subtracted from the seller's accumulated flex, while the order can
     * still be queried.
     */
    private void excluirPedido(){

        // Se estiver com flex acumulado, apagar o que foi abatido durante o preenchimento do pedido
        if (Parametros.Pedido_AcumularFlex) {
            // Busca quanto de flex foi usando no pedido
            String flexPedido = RepositorioPedidoItens.instance().retornaFlexPedido(numeroPedidoSelecionado);

            BigDecimal flexDoPedido;

            // Nenhum flex retornado para o pedido
            if (flexPedido == null) {
                // No flex returned counts as zero, so the accumulated total is adjusted by 0.
                flexDoPedido = new BigDecimal("0").setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            }

            // Foi usando flex no pedido, retornar o valor usando para apagar do acumulado atual
            else {
                // Truncated to the operation's decimal places. With two places, "12.3456" becomes
                // 12.34, and the accumulated flex is then changed by -12.34.
                flexDoPedido = new BigDecimal(flexPedido).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
            }

            // Apaga o flexDoPedido do total acumulado
            RepositorioVendedor.instance().atualizaFlexAcumulado(flexDoPedido.negate());
        }

        RepositorioOperacoesPedido.instance().excluirPedido(numeroPedidoSelecionado);
        // Also removes the route entry tied to this order number.
        RepositorioRoteiro.instance().excluirRoteiroPedido(numeroPedidoSelecionado);
    }

    /**
     * Fills the given Dialog with the note layout: the status description on a colored bar above
     * the note HTML, shown in a WebView. It also wires a close button that discards the kept
     * dialog.
     */
    private Dialog apresentaDialogObservacao(Dialog dialogObservacaoRetorno) {
        final Dialog dialogObservacao = dialogObservacaoRetorno;
        // requestWindowFeature must come before setContentView, or Android throws.
        dialogObservacao.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogObservacao.setContentView(R.layout.dialog_observacao_retorno);
        dialogObservacao.setCancelable(false);

        // Compoe a observacao com o status do pedido tambem
        WebView wv = (WebView)dialogObservacao.findViewById(R.id.wvObservacao_dialogobservacaoretorno);
        String statusComCor = "";

        try {
            // The status row gives the description at index 1 and the color at index 2 as "r,g,b".
            Cursor rs = RepositorioStatusPedido.instance().retornarStatusPedido(statusSelecionado);
            if(rs != null ) {
                if( rs.moveToFirst() ) {
                    // Salva a descricao do status para usar caso dê algum erro na busca da cor
                    statusComCor = rs.getString(1);
                    String corStatus = "";
                    // The color "255,204,0" gives "ffcc00" through %02x per part. Any count other
                    // than three parts leaves the color empty. A non-numeric part throws, and the
                    // catch keeps the plain description already stored.
                    String[] quebraCorEmStr = rs.getString(2).split(",");

                    if(quebraCorEmStr.length == 3) {
                        corStatus = String.format("%02x%02x%02x",
                                Integer.valueOf(quebraCorEmStr[0]),
                                Integer.valueOf(quebraCorEmStr[1]),
                                Integer.valueOf(quebraCorEmStr[2]));
                    }

                    statusComCor = "<div width=100% "
                            +  "style='background-color: " + corStatus + "; text-align: center; font-weight: bold;'>"
                            + statusComCor + "</div>";
                }
                rs.close();
            }
        } catch (Exception e) {
        }

        // The status block comes first. It is empty when no status row was found, and it is the
        // plain description when the color step failed.
        String html = statusComCor + "<br>" + observacaoSelecionada;
        // O conteudo e apenas HTML estatico; scripts vindos da observacao nao sao executados
        wv.getSettings().setJavaScriptEnabled(false);
        wv.setBackgroundColor(Color.parseColor("#ffffcc"));
        wv.loadData(html, "text/html; charset=utf-8", "UTF-8");

        Button botaoFechar = (Button)dialogObservacao.findViewById(R.id.bFechar_dialogobservacaoretorno);
        botaoFechar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // removeDialog drops the kept instance, so the next note shown rebuilds the dialog
                // with the new text; cancel then dismiss closes the current one.
                removeDialog(DIALOG_OBSERVACAO);
                dialogObservacao.cancel();
                dialogObservacao.dismiss();
            }
        });
        return dialogObservacao ;
    }

    /**
     * Builds the options list for the selected order from the segurarPedido field. null gives
     * view-only actions plus Observação. "S" offers Liberar, and any other value, including the
     * initial "", offers Segurar, both alongside Alterar and Excluir. Liberar and Segurar share
     * MENU_OPCOES_SEGURAR, because executarAcaoMenu decides the direction from the same field.
     */
    private Dialog montarMenuOpcoes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Configura os itens do menu
        if(segurarPedido == null) {
            // Menu editar e criar copia
            items = new AcaoMenu[]{
                    new AcaoMenu ("Exibir", R.drawable.exibir, MENU_OPCOES_EXIBIR),
                    new AcaoMenu ("Repetir", R.drawable.repetir, MENU_OPCOES_REPETIR),
                    new AcaoMenu ("Enviar e-mail", R.drawable.email, MENU_OPCOES_ENVIAREMAIL),
                    new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP),
                    new AcaoMenu ("Observação", R.drawable.observacao, MENU_OPCOES_OBSERVACAO),
            };
        } else if(segurarPedido.equals("S")){
            // Menu liberar
            items = new AcaoMenu[]{
                    new AcaoMenu ("Liberar", R.drawable.liberar, MENU_OPCOES_SEGURAR),
                    new AcaoMenu ("Exibir", R.drawable.exibir, MENU_OPCOES_EXIBIR),
                    new AcaoMenu ("Alterar", R.drawable.editar, MENU_OPCOES_ALTERAR),
                    new AcaoMenu ("Excluir", R.drawable.excluir, MENU_OPCOES_EXCLUIR),
                    new AcaoMenu ("Repetir", R.drawable.repetir, MENU_OPCOES_REPETIR),
                    new AcaoMenu ("Enviar e-mail", R.drawable.email, MENU_OPCOES_ENVIAREMAIL),
                    new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP),
            };
        } else {
            // Outros pedidos
            items = new AcaoMenu[]{
                    new AcaoMenu ("Segurar", R.drawable.segurar, MENU_OPCOES_SEGURAR),
                    new AcaoMenu ("Exibir", R.drawable.exibir, MENU_OPCOES_EXIBIR),
                    new AcaoMenu ("Alterar", R.drawable.editar, MENU_OPCOES_ALTERAR),
                    new AcaoMenu ("Excluir", R.drawable.excluir, MENU_OPCOES_EXCLUIR),
                    new AcaoMenu ("Repetir", R.drawable.repetir, MENU_OPCOES_REPETIR),
                    new AcaoMenu ("Enviar e-mail", R.drawable.email, MENU_OPCOES_ENVIAREMAIL),
                    new AcaoMenu ("Enviar por Whatsapp", R.drawable.whatsapp, MENU_OPCOES_ENVIARWHATSAPP),
            };
        }

        ListAdapter adapter = new ArrayAdapter<AcaoMenu>(this,
                android.R.layout.select_dialog_item,android.R.id.text1, items){
            // Reuses the stock item view and adds the option's icon to the left of its text.
            public View getView(int position, View convertView, ViewGroup parent) {
                //User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        items[position].icon, 0, 0, 0);

                // Converts 5dp to pixels with rounding: at density 2.0, 5*2+0.5 = 10.5, cast to
                // 10; at density 1.5 it gives 8.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        // The menu title is the client of the selected order.
        builder.setTitle(clientePedido);
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // position matches the index in items because the adapter was built from that same
                // array.
                executarAcaoMenu(items[position].opcao, dialog);
            }
        });

        return builder.create();
    }
}
