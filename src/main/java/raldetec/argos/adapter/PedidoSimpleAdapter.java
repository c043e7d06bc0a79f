/*
 * Draws each order row of a list and wires its action buttons to the order screen. getView lets
 * SimpleAdapter bind the row, then reads the order number and client code back from the bound text
 * views. It sets a closed or open padlock from the status kept in the static hashPedidoSegurado
 * map. Callers fill that map through atualizaHashPedidoSegurado before rows are drawn, and release
 * it and the screen reference with destroiHashs. Each button copies the row's number, client and
 * status into fields of the screen, then calls executarAcaoMenu with its own code.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raldetec.argos.R;
import raldetec.argos.activity.ConsultaPedidoActivity;

public class PedidoSimpleAdapter extends SimpleAdapter {
	
	/**
	 * Maps order number to status text and is shared by every instance; "S" draws the closed
	 * padlock. It is created lazily by atualizaHashPedidoSegurado and set back to null by
	 * destroiHashs.
	 */
	private static HashMap<String, String> hashPedidoSegurado;
	/**
	 * Static, so the screen given to the last constructed adapter receives the clicks of all rows;
	 * while it is null, getView attaches no listeners.
	 */
	private static ConsultaPedidoActivity fragmentActivity;
	
	public PedidoSimpleAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to, ConsultaPedidoActivity f) {
		super(context, data, resource, from, to);

		fragmentActivity = f;
	}
	
	public static void destroiHashs() {
		hashPedidoSegurado = null;
		fragmentActivity = null;
	}
	
	/**
	 * Adds or replaces the status of one order, creating the map on first use; a repeated number
	 * overwrites the earlier value.
	 */
	public static void atualizaHashPedidoSegurado(String numeroPedido, String segurado) {
		if (hashPedidoSegurado == null) {
			hashPedidoSegurado = new HashMap<String, String>();
		}
		hashPedidoSegurado.put(numeroPedido, segurado);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final View linha = super.getView(position, convertView, parent);
		
		// Number and client are read after super.getView has bound them, so they belong to this
		// position even when convertView is a recycled row; being final, the listeners below
		// capture these values.
		final String numero = ((TextView) linha.findViewById(R.id.tvNumero_linhapedido)).getText().toString();
		final String cliente = ((TextView) linha.findViewById(R.id.tvCodigoCliente_linhapedido)).getText().toString();
		final ImageView iv = (ImageView) linha.findViewById(R.id.ivSegurar_linhapedido);
		
		// Only an exact "S" gives the closed padlock and any other status gives the open one; the
		// map must already hold this order number.
		if (hashPedidoSegurado.get(numero).equals("S")) {
			iv.setBackgroundResource(R.drawable.cadeado_fechado);
		} else {
			iv.setBackgroundResource(R.drawable.cadeado_aberto);
		}
		
		// Listeners are set again on every call, replacing those a recycled row carried for the
		// order it showed before.
		if (fragmentActivity != null) {
			ImageButton ibExibir		= (ImageButton)linha.findViewById(R.id.ibExibir_linhapedido);
			ImageButton ibAlterar		= (ImageButton)linha.findViewById(R.id.ibAlterar_linhapedido);
			ImageButton ibExcluir		= (ImageButton)linha.findViewById(R.id.ibExcluir_linhapedido);
			ImageButton ibRepetir		= (ImageButton)linha.findViewById(R.id.ibRepetir_linhapedido);
			ImageButton ibEmail			= (ImageButton)linha.findViewById(R.id.ibEmail_linhapedido);
			ImageButton ibWhatsapp		= (ImageButton)linha.findViewById(R.id.ibWhatsapp_linhapedido);
			
			// Every button fills the same three fields before executarAcaoMenu, which reads the
			// selected order from them; only the action code differs (1, 2, 3, 4, 5 and 7 for
			// these six buttons).
			ibExibir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(1, null);
				}
			});

			ibAlterar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(2, null);
				}
			});

			ibExcluir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(3, null);
				}
			});

			ibRepetir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(4, null);
				}
			});

			ibEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(5, null);
				}
			});

			ibWhatsapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					fragmentActivity.executarAcaoMenu(7, null);
				}
			});

			// This is the same view as iv; clicking the padlock runs action 0 and takes its return
			// value as the new status.
			ImageView segurar = (ImageView)linha.findViewById(R.id.ivSegurar_linhapedido);
			segurar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.segurarPedido = hashPedidoSegurado.get(numero);

					String segurado = fragmentActivity.executarAcaoMenu(0, null);

					// A null result leaves the map and the icon unchanged. Otherwise the map is
					// updated so later redraws of this row keep the new padlock, and the icon
					// switches at once; this test ignores case, so "s" also closes it.
					if (segurado != null) {
						atualizaHashPedidoSegurado(numero, segurado);

						if (segurado.equalsIgnoreCase("S")) {
							iv.setBackgroundResource(R.drawable.cadeado_fechado);
						} else {
							iv.setBackgroundResource(R.drawable.cadeado_aberto);
						}
					}
				}
			});
		}
		
		return linha;		
	}
}
