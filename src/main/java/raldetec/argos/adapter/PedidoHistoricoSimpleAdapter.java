/*
 * Binds order-history rows through SimpleAdapter, colouring each row by status, toggling labels
 * from the bound text and wiring five action buttons. State lives in static fields shared by every
 * instance: the search pattern from setTextoPesquisado, the status-colour map filled by
 * adicionaHashCorStatus, and the host screen set by a constructor. Each button copies the row's
 * number, client, note and status into the host and calls its executarAcaoMenu with a fixed code.
 * After destroiHashs clears the map and both hosts, rows fall back to transparent backgrounds and
 * the buttons do nothing.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import raldetec.argos.R;
import raldetec.argos.activity.ConsultaPedidoActivity;
import raldetec.argos.activity.ConsultaPedidos;

public class PedidoHistoricoSimpleAdapter extends SimpleAdapter {

	/**
	 * Regex built by setTextoPesquisado; null means the client fields are not searched.
	 */
	private static String textoPesquisado;
	/**
	 * Each constructor sets only its own host field; the other keeps any earlier value until
	 * destroiHashs runs.
	 */
	private static ConsultaPedidos activity;
	private static ConsultaPedidoActivity fragmentActivity;
	/**
	 * Maps status text to a packed ARGB colour; it is created lazily on the first
	 * adicionaHashCorStatus call.
	 */
	private static HashMap<String, Integer> hashCoresStatus;

	/**
	 * Constructor for the ConsultaPedidos host; it overwrites the static activity field shared by
	 * all adapters.
	 */
	public PedidoHistoricoSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ConsultaPedidos activityConsultaPedidos) {
		super(context, data, resource, from, to);
		activity = activityConsultaPedidos;
	}
	
	public PedidoHistoricoSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ConsultaPedidoActivity activityConsultaPedidos) {
		super(context, data, resource, from, to);
		fragmentActivity = activityConsultaPedidos;
	}

	/**
	 * Builds a whole-string regex: trimmed, upper-cased, words quoted literally, spaces become ".*",
	 * wrapped in ".*", e.g. "joao silva" matches text with "JOAO" followed later by "SILVA". Null
	 * or blank input turns search off.
	 */
	public static void setTextoPesquisado(String consulta) {
		if (consulta != null) {
			PedidoHistoricoSimpleAdapter.textoPesquisado = consulta.trim().toUpperCase();

			if (PedidoHistoricoSimpleAdapter.textoPesquisado.length() > 0) {
				// Pattern.quote wraps the text in \Q...\E, and each space closes and reopens the
				// literal with .* between. So "JOAO SILVA" becomes .*\QJOAO\E.*\QSILVA\E.*.
				PedidoHistoricoSimpleAdapter.textoPesquisado = ".*" + Pattern.quote(PedidoHistoricoSimpleAdapter.textoPesquisado).replace(" ", "\\E.*\\Q") + ".*";
			} else {
				PedidoHistoricoSimpleAdapter.textoPesquisado = null;
			}
		} else {
			PedidoHistoricoSimpleAdapter.textoPesquisado = null;
		}
	}

	public static void adicionaHashCorStatus(String status, String cor) {
		if (hashCoresStatus == null) {
			hashCoresStatus = new HashMap<String, Integer>();
		}

		// Stays 0 for null, empty or malformed input (fewer than three parts, non-numeric), and 0
		// draws as fully transparent.
		int corInt = 0;

		if (cor != null && cor.length() > 0) {
			try {
				String[] cores = cor.split(",");
				int red = Integer.valueOf(cores[0]);
				int green = Integer.valueOf(cores[1]);
				int blue = Integer.valueOf(cores[2]);
				corInt = Color.rgb(red, green, blue);
			} catch (Throwable t) {
			}
		}

		// A repeated status replaces its earlier colour.
		hashCoresStatus.put(status, corInt);
	}

	public static void destroiHashs() {
		hashCoresStatus = null;
		activity = null;
		fragmentActivity = null;
	}

	/**
	 * Pressed, focused and selected states are transparent. The catch-all empty state set is added
	 * last because StateListDrawable uses the first matching entry, and it falls back to white for
	 * an unknown status or a missing map.
	 */
	private StateListDrawable retornarSelectorStatus(String status) {
		StateListDrawable statesCor = new StateListDrawable();
		statesCor.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.TRANSPARENT));
		statesCor.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.TRANSPARENT));
		statesCor.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.TRANSPARENT));

		Integer corEscolhida = null;

		if (hashCoresStatus != null) {
			corEscolhida = hashCoresStatus.get(status);
		}

		if (corEscolhida == null) {
			statesCor.addState(new int[] {}, new ColorDrawable(Color.WHITE));
		} else {
			statesCor.addState(new int[] {}, new ColorDrawable(corEscolhida));
		}

		return statesCor;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Runs only while a search is active; apresentarCampoPesquisado decides which of the two
		// client fields shows.
		if (textoPesquisado != null) {
			TextView cnpjCliente = (TextView) view.findViewById(R.id.tvCnpjCliente_linhapedidohistorico);
			TextView outraDescricaoCliente = (TextView) view.findViewById(R.id.tvOutraDescricaoCliente_linhapedidohistorico);

			apresentarCampoPesquisado(cnpjCliente, outraDescricaoCliente);
		}

		// The status text is the key into hashCoresStatus, so it must match the strings passed to
		// adicionaHashCorStatus exactly.
		final String status = ((TextView) view.findViewById(R.id.tvStatus_linhapedidohistorico)).getText().toString();

		// Starts at 0, so a missing map gives transparent. With a map, an unknown status yields
		// null and the else branch also uses transparent.
		Integer cor = 0;

		if (hashCoresStatus != null) {
			cor = hashCoresStatus.get(status);
		}

		if (cor != null) {
			view.setBackgroundColor(cor);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		String atendido = ((TextView) view.findViewById(R.id.tvAtendido_linhapedidohistorico)).getText().toString();

		// Both branches set visibility explicitly because convertView may be a recycled row left
		// INVISIBLE by an earlier position. INVISIBLE keeps the labels' space in the layout.
		if (atendido.equals("Sem retorno")) {
			view.findViewById(R.id.tvAuxPedidoERP_linhapedidohistorico).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tvAux2PedidoERP_linhapedidohistorico).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.tvAuxPedidoERP_linhapedidohistorico).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tvAux2PedidoERP_linhapedidohistorico).setVisibility(View.VISIBLE);
		}

		String valorVermelho = ((TextView) view.findViewById(R.id.tvAuxValorAtendido_linhapedidohistorico)).getText().toString();

		// The hidden auxiliary field holds the marker "vermelho" to turn the served text red;
		// otherwise black is set again for recycled rows.
		if (valorVermelho.equals("vermelho")) {
			((TextView) view.findViewById(R.id.tvAtendido_linhapedidohistorico)).setTextColor(Color.RED);
		} else {
			((TextView) view.findViewById(R.id.tvAtendido_linhapedidohistorico)).setTextColor(Color.BLACK);
		}

		// Captured as finals at bind time so each listener acts on this row's values, not on
		// whatever the recycled view shows later.
		final String numero = ((TextView) view.findViewById(R.id.tvNumero_linhapedidohistorico)).getText().toString();
		final String cliente = ((TextView) view.findViewById(R.id.tvCodigoCliente_linhapedidohistorico)).getText().toString();
		final String observacao = ((TextView) view.findViewById(R.id.tvObservacao_linhapedidohistorico)).getText().toString();
		ImageButton ibExibir = (ImageButton) view.findViewById(R.id.ibExibir_linhapedidohistorico);
		ibExibir.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// ConsultaPedidos is checked first, so if both hosts are set it gets the click.
				// segurarPedido is reset to null before every action; this button sends code 1.
				if (activity != null) {
					activity.numeroPedidoSelecionado = numero;
					activity.clientePedido = cliente;
					activity.observacaoSelecionada = observacao;
					activity.statusSelecionado = status;
					activity.segurarPedido = null;

					activity.executarAcaoMenu(1, null);
				} else if (fragmentActivity != null) {
					
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.observacaoSelecionada = observacao;
					fragmentActivity.statusSelecionado = status;
					fragmentActivity.segurarPedido = null;
					
					fragmentActivity.executarAcaoMenu(1, null);
				}

			}
		});

		ImageButton ibRepetirPedido = (ImageButton) view.findViewById(R.id.ibRepetir_linhapedidohistorico);
		// Same hand-off as the view button, with code 4.
		ibRepetirPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activity != null) {
					activity.numeroPedidoSelecionado = numero;
					activity.clientePedido = cliente;
					activity.observacaoSelecionada = observacao;
					activity.statusSelecionado = status;
					activity.segurarPedido = null;
					
					activity.executarAcaoMenu(4, null);
				} else if (fragmentActivity != null) {
					
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.observacaoSelecionada = observacao;
					fragmentActivity.statusSelecionado = status;
					fragmentActivity.segurarPedido = null;
					
					fragmentActivity.executarAcaoMenu(4, null);
				}
			}
		});

		ImageButton ibEmailPedido = (ImageButton) view.findViewById(R.id.ibEmail_linhapedidohistorico);
		// Same hand-off, with code 5.
		ibEmailPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activity != null) {
					activity.numeroPedidoSelecionado = numero;
					activity.clientePedido = cliente;
					activity.observacaoSelecionada = observacao;
					activity.statusSelecionado = status;
					activity.segurarPedido = null;
					
					activity.executarAcaoMenu(5, null);
				} else if (fragmentActivity != null) {
					
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.observacaoSelecionada = observacao;
					fragmentActivity.statusSelecionado = status;
					fragmentActivity.segurarPedido = null;
					
					fragmentActivity.executarAcaoMenu(5, null);
				}
			}
		});

		ImageButton ibWhatsAppPedido = (ImageButton) view.findViewById(R.id.ibWhatsapp_linhapedidohistorico);
		// Same hand-off, with code 7.
		ibWhatsAppPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activity != null) {
					activity.numeroPedidoSelecionado = numero;
					activity.clientePedido = cliente;
					activity.observacaoSelecionada = observacao;
					activity.statusSelecionado = status;
					activity.segurarPedido = null;
					
					activity.executarAcaoMenu(7, null);
				} else if (fragmentActivity != null) {
					
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.observacaoSelecionada = observacao;
					fragmentActivity.statusSelecionado = status;
					fragmentActivity.segurarPedido = null;
					
					fragmentActivity.executarAcaoMenu(7, null);
				}
			}
		});

		ImageButton ibObservacaoPedido = (ImageButton) view.findViewById(R.id.ibObservacao_linhapedidohistorico);
		// Same hand-off, with code 6.
		ibObservacaoPedido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.numeroPedidoSelecionado = numero;
					activity.clientePedido = cliente;
					activity.observacaoSelecionada = observacao;
					activity.statusSelecionado = status;
					activity.segurarPedido = null;
					
					activity.executarAcaoMenu(6, null);
				} else if (fragmentActivity != null) {
					
					fragmentActivity.numeroPedidoSelecionado = numero;
					fragmentActivity.clientePedido = cliente;
					fragmentActivity.observacaoSelecionada = observacao;
					fragmentActivity.statusSelecionado = status;
					fragmentActivity.segurarPedido = null;
					
					fragmentActivity.executarAcaoMenu(6, null);
				}
			}
		});

		return view;
	}

	/**
	 * Matches the upper-cased text against the whole-string pattern. The CNPJ field wins when both
	 * match, and neither field shows when neither matches.
	 */
	private void apresentarCampoPesquisado(TextView cnpjCliente, TextView outraDescricaoCliente) {
		if (cnpjCliente.getText().toString().toUpperCase().matches(textoPesquisado)) {
			cnpjCliente.setVisibility(View.VISIBLE);
			outraDescricaoCliente.setVisibility(View.INVISIBLE);
		}
		else if (outraDescricaoCliente.getText().toString().toUpperCase().matches(textoPesquisado)) {
			outraDescricaoCliente.setVisibility(View.VISIBLE);
			cnpjCliente.setVisibility(View.INVISIBLE);
		}
		else {
			cnpjCliente.setVisibility(View.INVISIBLE);
			outraDescricaoCliente.setVisibility(View.INVISIBLE);
		}
	}

}
