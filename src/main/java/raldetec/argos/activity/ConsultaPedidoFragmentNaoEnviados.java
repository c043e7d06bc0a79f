/*
 * Lists the seller's orders that have not been sent, marks the ones held back, and shows count and
 * total footers for held and unheld orders separately. On each resume it clears
 * PedidoSimpleAdapter's static held-order map and attaches the orders database. It then rebuilds
 * the list and the map from a single cursor pass and detaches the database in a finally block.
 * Each row becomes a string map that PedidoSimpleAdapter binds to the row views.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.PedidoSimpleAdapter;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;

public class ConsultaPedidoFragmentNaoEnviados extends ArgosFragment
{
	private View rootView;
	private ListView lvListaPedidos ;
	/**
	 * Rebuilt on every resume and bound to lvListaPedidos.
	 */
	private PedidoSimpleAdapter saLinhaPedidoPreenchida ;

	//...........................................................................
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_consulta_pedido_nao_enviados, container, false);
		setHasOptionsMenu(false);

		lvListaPedidos = (ListView)rootView.findViewById(R.id.lvPedidos_consultapedidos);

		return(rootView);
	}

	//...........................................................................
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	//...........................................................................
	@Override
	public void onResume()
	{
		super.onResume();

		//	Limpa segurados da lista
		PedidoSimpleAdapter.destroiHashs() ;

		// The held map was just cleared, so it is refilled only from orders in this query. Attach
		// comes before the query, and detach runs in finally, so it runs even if filling the list
		// throws.
		try	{
			//	Anexa o banco de pedidos
			Repositorio.attach("ArgosPedidos.db3", "Argos.db3", "/data/data/raldetec.argos/databases/");
			preencherListaPedidos();

		} finally {
			//	Desanexa o banco de pedidos
			Repositorio.detach("ArgosPedidos.db3");
		}
	}

	//...........................................................................
	private void preencherListaPedidos()
	{
		// These count only orders that are not held; the held ones are counted in qtdSegurados and
		// valorTotalSegurado.
		int qtd = 0;
		int qtdSegurados = 0;
		// The sum starts at scale 2 so that "0.00" is shown when no unheld orders exist. The held
		// sum starts at scale 0 and shows "0" until an amount is added.
		BigDecimal valorTotal = BigDecimal.ZERO.setScale(2);
		BigDecimal valorTotalSegurado = BigDecimal.ZERO;

		//	Preenche array de exibição
		ArrayList<HashMap<String, String>> listaExibicao = new ArrayList<>();
		// Only orders for the current seller code are returned.
		Cursor cursorPedidos = RepositorioPedido.instance().consultarPedidos(Constantes.codigoVendedor);
		// An empty cursor adds no rows, but it is still closed below.
		if (cursorPedidos != null && cursorPedidos.getCount() != 0) {
			while (cursorPedidos.moveToNext()) {

				//	Ajusta o nome do cliente para R || F
				String cliente = "";
				if (Parametros.Cliente_NomeExibicao == 'R')
					cliente = cursorPedidos.getString(9);
				else
					cliente = cursorPedidos.getString(10);

				//	Quantidade de itens do pedido
				int quantidade = cursorPedidos.getInt(11);

				//.....................................................................
				//	Preenche registro do array
				HashMap<String, String> registro = new HashMap<String, String>();

				// Column 8 equal to 1 marks a held order. The order number in column 7 is the key
				// in the adapter's static map, stored with "S" or "" so each listed order is set
				// either way.
				if (cursorPedidos.getInt(8) == 1)
				{
					//	Não envia esse pedido
					PedidoSimpleAdapter.atualizaHashPedidoSegurado(cursorPedidos.getString(7), "S");
					registro.put("segurar", "S");
					qtdSegurados++;
					// The amount text is parsed and truncated to two decimals, so "10.129" adds
					// 10.12. The row itself shows getDouble(2) passed through Formatador.
					valorTotalSegurado = valorTotalSegurado.add(new BigDecimal(cursorPedidos.getString(2)).setScale(2, BigDecimal.ROUND_DOWN));
				}
				else
				{
					//	Tira do pedido a sinalização de segurado
					PedidoSimpleAdapter.atualizaHashPedidoSegurado(cursorPedidos.getString(7), "");
					registro.put("segurar", "");
					qtd++;
					valorTotal = valorTotal.add(new BigDecimal(cursorPedidos.getString(2)).setScale(2, BigDecimal.ROUND_DOWN));
				}
				// The key names must match the from array given to the adapter below.
				registro.put("idPedido", "" + cursorPedidos.getInt(0));
				registro.put("codigoCliente", cursorPedidos.getString(1) + " - ");
				registro.put("cliente", cliente);
				registro.put("total", "" + Formatador.formataValor(cursorPedidos.getDouble(2)));
				// Column 3 is parsed as "yyyy-MM-dd HH:mm:ss" and shown as "dd/MM HH:mm", without
				// the year.
				registro.put("data", DataUtil.formataData(DataUtil.transformaDate(cursorPedidos.getString(3), "yyyy-MM-dd HH:mm:ss"), "dd/MM HH:mm"));
				registro.put("quantidade", "" + quantidade);
				registro.put("tipo", cursorPedidos.getString(4));
				registro.put("prazo", cursorPedidos.getString(5));
				registro.put("pagamento", cursorPedidos.getString(6));
				registro.put("numero", cursorPedidos.getString(7));

				//	Inclui o registro no dataset de exibicao
				listaExibicao.add(registro);
			}
		}

		//	Fecha o cursor
		if (cursorPedidos != null)
			cursorPedidos.close();

		//	Exibe dados no footer do fragment
		TextView tvQtdPedidos = rootView.findViewById(R.id.tvQuantidadePedidos_consultapedidos);
		// Footer values come from the totals summed in the loop above, not from the adapter.
		tvQtdPedidos.setText("" + qtd);
		TextView tvValorTotal = rootView.findViewById(R.id.tvTotal_consultapedidos);
		tvValorTotal.setText(Formatador.formataValor(valorTotal.toString()));

		//	Exibe dados no footer do fragment
		TextView tvQtdSeguradosPedidos = rootView.findViewById(R.id.tvQuantidadePedidosSegurados_consultapedidos);
		tvQtdSeguradosPedidos.setText("" + qtdSegurados);
		TextView tvValorSeguradosTotal = rootView.findViewById(R.id.tvTotalSegurado_consultapedidos);
		// The held total goes through the same formatter as the unheld total.
		tvValorSeguradosTotal.setText(Formatador.formataValor(valorTotalSegurado.toString()));

		//	Mapeamento dos dados do dataset e objeto de exibicao SIMPLE ADAPTER
		saLinhaPedidoPreenchida = new PedidoSimpleAdapter(mcontext, listaExibicao, R.layout.linhapedido,
				new String[] { "segurar", "codigoCliente", "cliente", "total", "data", "quantidade", "tipo", "prazo", "pagamento", "numero" },
				new int[] { R.id.tvSegurar_linhapedido, R.id.tvCodigoCliente_linhapedido, R.id.tvCliente_linhapedido, R.id.tvTotal_linhapedido,
					R.id.tvData_linhapedido, R.id.tvQuantidade_linhapedido, R.id.tvTipo_linhapedido, R.id.tvPrazo_linhapedido, R.id.tvPagamento_linhapedido, R.id.tvNumero_linhapedido },
					((ConsultaPedidoActivity)getActivity()));
		
		//	Set do adapter de exibicao na listview
		lvListaPedidos.setAdapter(saLinhaPedidoPreenchida);
	}
}
