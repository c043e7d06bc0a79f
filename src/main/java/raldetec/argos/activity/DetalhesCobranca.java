/*
 * Shows one charge (cobranca), read by the id in the ID_COBRANCA parameter, and lets the user open
 * its client or record and edit receipts for it. onCreate wires the buttons. Each onResume then
 * fills the table through preencherTela, which also totals the receipts and records in
 * hashRecebimentos which receipt ids it counted; the Receber button lists only those ids in a
 * dialog. Rows with nothing to show are removed, and once that happens the next resume starts a
 * fresh instance instead of refilling this one. Values reach the next screen through
 * setParametroInt/setParametroString, called before comecarNovaActivity.
 */
package raldetec.argos.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mob10.android.framework.bd.Repositorio;
import mob10.android.framework.util.DataUtil;
import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.adapter.RecebimentoCobrancaSimpleAdapter;
import raldetec.argos.bd.RepositorioCobranca;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

public class DetalhesCobranca extends ArgosActivity {
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the confirmation shown before
	 * editing a receipt that already has a send date.
	 */
	private static final int DIALOG_CONFIRMACAO_ALTERACAO = 1;
	/**
	 * Charge id read from ID_COBRANCA in onCreate; it is handed on to every screen opened from
	 * here.
	 */
	private int idCobranca = 0;
	/**
	 * Title column of the charge, set in preencherTela and used by the Receber button to look up
	 * its receipts; null until the first fill.
	 */
	private String titulo;
	/**
	 * Ids from column 22 of the charge cursor for the receipts counted into the totals; only these
	 * are listed by the Receber dialog. It is rebuilt on every fill, and only the keys are used,
	 * the values are always true.
	 */
	private HashMap<String, Boolean> hashRecebimentos;
	/**
	 * Receipt id of the last row tapped in the receipt list, kept in a field so the reused
	 * confirmation dialog reads the current choice when Sim is pressed.
	 */
	private String identificadorUnico;
	/**
	 * Set when preencherTela removes a total row; rows are only ever removed, never restored, so
	 * the next onResume starts a new instance rather than refilling this one.
	 */
	private boolean reapresentarTela = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalhescobranca);

		this.idCobranca = getParametroInt("ID_COBRANCA");

		// Must run after setContentView, since it looks up the client button in the inflated
		// layout.
		verificaCondicoesTela();

		// botão Cliente
		Button button = (Button) this.findViewById(R.id.bCliente_detalhescobranca);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sets APRESENTAR_BOTAO_COBRANCA to -1 for the client screen and passes it the
				// client code looked up from this charge id.
				setParametroInt("APRESENTAR_BOTAO_COBRANCA", -1);
				setParametroString("CODIGO_CLIENTE", RepositorioCobranca.instance().retornarCodigoClientePeloIdCobranca(DetalhesCobranca.this.idCobranca));
				comecarNovaActivity(DetalhesCliente.class, false);
			}
		});

		// botão Receber
		button = (Button) this.findViewById(R.id.bReceber_detalhescobranca);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Columns used are 0 receipt id, 1 principal, 2 interest, 3 date in yyyy/MM/dd, 4
				// type and 6 send date. A null cursor makes the click do nothing.
				Cursor recebimento = RepositorioCobranca.instance().retornarRecebimentoPeloTitulo(titulo);
				if (recebimento != null) {
					// With no receipts at all the list is skipped and the receipt screen opens for
					// a new one, with an empty IDUNICO_RECEBIMENTO.
					if (recebimento.getCount() > 0) {
						ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
						while (recebimento.moveToNext()) {
							// Only receipts counted by preencherTela are listed, so the dialog can
							// open empty, offering just Adicionar.
							if (hashRecebimentos.containsKey(recebimento.getString(0))) {
								HashMap<String, String> linha = new HashMap<String, String>();
								BigDecimal recebidoPrincipal = bigDecimal(recebimento.getString(1));
								BigDecimal recebidoJuros = bigDecimal(recebimento.getString(2));

								linha.put("idUnico", recebimento.getString(0));
								linha.put("RecebidoPrincipal", "Recebido Principal: R$" + formataValor(recebidoPrincipal.toString()));
								linha.put("RecebidoJuros", "Recebido Juros: R$" + formataValor(recebidoJuros.toString()));
								// Total adds the already truncated parts, e.g. principal 10.00 and
								// interest 1.25 give 11.25 with two decimal places.
								linha.put("RecebidoTotal", "Recebido Total: R$" + formataValor(recebidoPrincipal.add(recebidoJuros).toString()));
								linha.put("DataRecebimento", "Data Recebimento: " + DataUtil.formataData(DataUtil.transformaDate(recebimento.getString(3), "yyyy/MM/dd"), "dd/MM/yyyy"));
								linha.put("Tipo", "Tipo: " + recebimento.getString(4));
								// Send date is stored without a prefix so the item click can tell
								// a sent receipt by non-empty text.
								linha.put("DataEnvio", (recebimento.getString(6)));

								lista.add(linha);
							}
						}

						apresentarDialogRecebimentos(lista);
					} else {
						setParametroInt("ID_COBRANCA", idCobranca);
						setParametroString("IDUNICO_RECEBIMENTO", "");
						comecarNovaActivity(RecebimentoCobranca.class, false);
					}
					// Closed on both branches, after the rows have been copied into maps.
					recebimento.close();
				}
			}
		});

		// When receipts are not offered, Receber is hidden and the client button is recentered in
		// its RelativeLayout parent.
		if (!Parametros.Cobranca_ApresentarRecebimento) {
			button.setVisibility(android.view.View.INVISIBLE);
			Button buttonCliente = (Button) this.findViewById(R.id.bCliente_detalhescobranca);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonCliente.getLayoutParams());
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			buttonCliente.setLayoutParams(params);
			buttonCliente.refreshDrawableState();
		}
	}

	/**
	 * Shows the receipts in a dialog with no title; the keys array must match the map keys built
	 * by the Receber button, pairwise with the view ids. Tapping a row edits that receipt,
	 * Adicionar opens a blank one and Voltar closes.
	 */
	private void apresentarDialogRecebimentos(ArrayList<HashMap<String, String>> lista) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_lista_recebimento);

		RecebimentoCobrancaSimpleAdapter recebimentoAdapter =
				new RecebimentoCobrancaSimpleAdapter(this, lista, R.layout.linhacobrancarecebimento, new String[] { "idUnico", "RecebidoPrincipal", "RecebidoJuros", "RecebidoTotal", "DataRecebimento", "Tipo", "DataEnvio" }, new int[] { R.id.tvIdentificadorUnico_linhacobrancarecebimento, R.id.tvRecebidoPrincipal_linhacobrancarecebimento, R.id.tvRecebidoJuros_linhacobrancarecebimento, R.id.tvRecebidoTotal_linhacobrancarecebimento, R.id.tvDataRecebimento_linhacobrancarecebimento, R.id.tvTipo_linhacobrancarecebimento, R.id.tvDataEnvio_linhacobrancarecebimento });

		ListView lvItens = (ListView) dialog.findViewById(R.id.lvItens_dialoglistarecebimento);
		lvItens.setAdapter(recebimentoAdapter);
		lvItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				TextView tvIdentificadorUnico = (TextView) v.findViewById(R.id.tvIdentificadorUnico_linhacobrancarecebimento);
				// Id and send date are read back from the row's TextViews, which the adapter bound
				// from idUnico and DataEnvio.
				identificadorUnico = tvIdentificadorUnico.getText().toString();
				String dataEnvio = ((TextView) v.findViewById(R.id.tvDataEnvio_linhacobrancarecebimento)).getText().toString();

				// A sent receipt needs confirmation first, and the list dialog stays open behind
				// it; the unsent path closes the list after starting the edit screen.
				if (dataEnvio.length() > 0) {
					showDialog(DIALOG_CONFIRMACAO_ALTERACAO);
				} else {
					setParametroInt("ID_COBRANCA", idCobranca);
					setParametroString("IDUNICO_RECEBIMENTO", identificadorUnico);
					comecarNovaActivity(RecebimentoCobranca.class, false);
					dialog.dismiss();
				}
			}
		});

		Button bAdicionar = (Button) dialog.findViewById(R.id.bAdicionar_dialoglistarecebimento);
		bAdicionar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setParametroInt("ID_COBRANCA", idCobranca);
				setParametroString("IDUNICO_RECEBIMENTO", "");
				comecarNovaActivity(RecebimentoCobranca.class, false);
				dialog.dismiss();
			}
		});

		Button bVoltar = (Button) dialog.findViewById(R.id.bVoltar_dialoglistarecebimento);
		bVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_CONFIRMACAO_ALTERACAO:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
						.setMessage("Atenção: Você está alterando um recebimento que já foi enviado para o sistema da sua empresa. Confirma?")
						.setCancelable(false)
						.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// A null or blank id opens nothing, and the dialog just closes.
								if (identificadorUnico != null && !identificadorUnico.trim().equals("")) {
									setParametroInt("ID_COBRANCA", idCobranca);
									setParametroString("IDUNICO_RECEBIMENTO", identificadorUnico);
									comecarNovaActivity(RecebimentoCobranca.class, false);
								}
								dialog.cancel();
							}
						}).setNegativeButton("Não", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				return builder.create();
			default:
				return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Records this class as the open screen in shared state each time it comes to the front.
		Constantes.activityAberta = this.getClass();

		// Parameters are written back before the restart so the new instance reads the same charge
		// id and client-button flag.
		if (reapresentarTela) {
			setParametroInt("ID_COBRANCA", getParametroInt("ID_COBRANCA"));
			setParametroInt("APRESENTAR_BOTAO_CLIENTE", getParametroInt("APRESENTAR_BOTAO_CLIENTE"));
			comecarNovaActivity(DetalhesCobranca.class, true);
		} else
			preencherTela();
	}

	/**
	 * Parses a dot-decimal string and truncates it (ROUND_DOWN) to Util.casasDecimaisOperacao()
	 * places; null or empty gives zero at that scale. With two places, "12.349" becomes 12.34 and
	 * "-1.005" becomes -1.00. A comma separator makes the BigDecimal constructor throw
	 * NumberFormatException, so callers swap commas first.
	 */
	private static BigDecimal bigDecimal(String valor) {
		if (valor != null && valor.length() > 0)
			return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
		else
			return BigDecimal.ZERO.setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
	}

	/**
	 * Fills the table from the charge cursor and totals its receipts. The cursor can hold one row
	 * per receipt, so header fields are rewritten by each row and the last one wins, while columns
	 * 18 to 22 are summed row by row.
	 */
	private void preencherTela() {
		hashRecebimentos = new HashMap<String, Boolean>();

		try {
			TableLayout tlCobranca = (TableLayout) this.findViewById(R.id.tlCobranca_detalhescobranca);
			// Another database is attached for the charge query; the finally block detaches
			// Argos.db3 even if filling throws.
			Repositorio.attach("Argos.db3", "ArgosPedidos.db3", "/data/data/raldetec.argos/databases/");

			Cursor cobranca = RepositorioCobranca.instance().retornarCobrancaPeloId(idCobranca);
			if (cobranca != null) {
				BigDecimal recebimento = BigDecimal.ZERO;
				BigDecimal recebimentoPendente = BigDecimal.ZERO;

				while (cobranca.moveToNext()) {
					((TextView) this.findViewById(R.id.tvCliente_detalhescobranca)).setText(cobranca.getString(0) + " - " + cobranca.getString(1));

					String vendedor = cobranca.getString(17);
					if (vendedor != null && vendedor.length() > 0)
						((TextView) this.findViewById(R.id.tvVendedor_detalhescobranca)).setText("Vendedor: " + vendedor);
					else
						((TextView) this.findViewById(R.id.tvVendedor_detalhescobranca)).setText("Vendedor: ");

					titulo = cobranca.getString(2);
					((TextView) this.findViewById(R.id.tvTitulo_detalhescobranca)).setText(titulo + " ");

					((TextView) this.findViewById(R.id.tvTipo_detalhescobranca)).setText(cobranca.getString(3) + " ");
					((TextView) this.findViewById(R.id.tvPedido_detalhescobranca)).setText(cobranca.getString(4) + " ");
					((TextView) this.findViewById(R.id.tvDataVencimento_detalhescobranca)).setText(cobranca.getString(5) + " ");
					((TextView) this.findViewById(R.id.tvDataEmissao_detalhescobranca)).setText(cobranca.getString(6) + " ");
					((TextView) this.findViewById(R.id.tvValorBruto_detalhescobranca)).setText("R$ " + formataValor(cobranca.getString(7)) + " ");

					// Hiding the account columns removes the paid, payment date and accumulated
					// interest rows whatever their values.
					if (Parametros.Cobranca_OcultarColunasPorConta) {
						tlCobranca.removeView(findViewById(R.id.trValorPago_detalhescobranca));
						tlCobranca.removeView(findViewById(R.id.trDataPagamento_detalhescobranca));
						tlCobranca.removeView(findViewById(R.id.trJurosAcumulado_detalhescobranca));
					} else {
						double valorPago = cobranca.getDouble(8);
						// Rows are removed when their value is zero or absent; removed rows cannot
						// come back on a later fill of this same instance.
						if (valorPago > 0)
							((TextView) this.findViewById(R.id.tvValorPago_detalhescobranca)).setText("R$ " + formataValor(valorPago + "") + " ");
						else
							tlCobranca.removeView(findViewById(R.id.trValorPago_detalhescobranca));

						String dataPagamento = cobranca.getString(9);
						if (dataPagamento != null)
							((TextView) this.findViewById(R.id.tvDataPagamento_detalhescobranca)).setText(dataPagamento + " ");
						else
							tlCobranca.removeView(findViewById(R.id.trDataPagamento_detalhescobranca));

						double juroAcumulado = cobranca.getDouble(10);
						if (juroAcumulado > 0)
							((TextView) this.findViewById(R.id.tvJurosAcumulado_detalhescobranca)).setText("R$ " + formataValor(juroAcumulado + "") + " ");
						else
							tlCobranca.removeView(findViewById(R.id.trJurosAcumulado_detalhescobranca));
					}

					// The interest label shows the rate from column 11 with its comma changed to a
					// dot and truncated, e.g. "2,5" becomes 2.50 with two places before
					// formatting.
					double juro = cobranca.getDouble(12);
					if (juro > 0) {
						String percentualJuro = cobranca.getString(11);
						if (percentualJuro != null)
							percentualJuro = percentualJuro.replace(",", ".");
						((TextView) this.findViewById(R.id.tvLabelJuros_detalhescobranca)).setText(new StringBuilder().append(" Juros (").append(formataValor(bigDecimal(percentualJuro).toString())).append("%)").toString());
						((TextView) this.findViewById(R.id.tvJuros_detalhescobranca)).setText("R$ " + formataValor(juro + "") + " ");
					} else
						tlCobranca.removeView(findViewById(R.id.trJuros_detalhescobranca));

					// Fine is columns 13 and 14 added after swapping the decimal comma, e.g.
					// "1,50" and "2" give 3.5; both columns must hold non-null numbers.
					double multa = Double.valueOf(cobranca.getString(13).replace(",", ".")) + Double.valueOf(cobranca.getString(14).replace(",", "."));
					if (multa > 0)
						((TextView) this.findViewById(R.id.tvMulta_detalhescobranca)).setText("R$ " + formataValor(multa + "") + " ");
					else
						tlCobranca.removeView(findViewById(R.id.trMulta_detalhescobranca));

					int atraso = cobranca.getInt(15);
					if (atraso > 0)
						((TextView) this.findViewById(R.id.tvAtraso_detalhescobranca)).setText(atraso + " dias ");
					else
						tlCobranca.removeView(findViewById(R.id.trAtraso_detalhescobranca));

					((TextView) this.findViewById(R.id.tvSaldo_detalhescobranca)).setText("R$ " + formataValor(cobranca.getString(16)) + " ");

					// Column 18 is parsed as yyyy-MM-dd and column 21 as dd/MM/yyyy; which of them
					// are present decides where the receipt's amounts in columns 19 and 20 are
					// summed.
					boolean possuiRecebimento = (cobranca.getString(18) != null && cobranca.getString(18).length() > 0);
					boolean possuiRecebimentoAcesso = (cobranca.getString(21) != null && cobranca.getString(21).length() > 0);

					// With both dates, the receipt counts as received only when the column 21 date
					// is after the column 18 date; otherwise it is neither totaled nor listed.
					if (possuiRecebimento && possuiRecebimentoAcesso) {
						Date dataRecebimento = DataUtil.transformaDate(cobranca.getString(21), "dd/MM/yyyy");
						Date dataVencimento = DataUtil.transformaDate(cobranca.getString(18), "yyyy-MM-dd");

						if (dataRecebimento.after(dataVencimento)) {
							recebimento = recebimento.add(bigDecimal(cobranca.getString(19))).add(bigDecimal(cobranca.getString(20)));
							hashRecebimentos.put(cobranca.getString(22), true);
						}
					} else {
						// With at most one date, a missing column 21 date means pending and a
						// column 21 date alone means received; either way its column 22 id is
						// listed.
						if (!possuiRecebimentoAcesso) {
							recebimentoPendente =  recebimentoPendente.add(bigDecimal(cobranca.getString(19))).add(bigDecimal(cobranca.getString(20)));
							hashRecebimentos.put(cobranca.getString(22), true);
						} else {
							recebimento =  recebimento.add(bigDecimal(cobranca.getString(19))).add(bigDecimal(cobranca.getString(20)));
							hashRecebimentos.put(cobranca.getString(22), true);
						}
					}
				}

				// A zero total removes its row and flags a restart for the next resume; otherwise
				// the total text view, when present, gets the formatted sum.
				if (recebimento.compareTo(BigDecimal.ZERO) == 0) {
					tlCobranca.removeView(findViewById(R.id.trRecebimento_detalhescobranca));
					reapresentarTela = true;
				} else if((TextView) this.findViewById(R.id.tvRecebimento_detalhescobranca) != null) {
					((TextView) this.findViewById(R.id.tvRecebimento_detalhescobranca)).setText("R$ " + formataValor(recebimento.toString()) + " ");
				}

				if (recebimentoPendente.compareTo(BigDecimal.ZERO) == 0) {
					tlCobranca.removeView(findViewById(R.id.trRecebimentoPendente_detalhescobranca));
					reapresentarTela = true;
				} else if((TextView) this.findViewById(R.id.tvRecebimentoPendente_detalhescobranca) != null) {
					((TextView) this.findViewById(R.id.tvRecebimentoPendente_detalhescobranca)).setText("R$ " + formataValor(recebimentoPendente.toString()) + " ");
				}

				// Closed only on the non-null path; a null cursor leaves every row as laid out.
				cobranca.close();
			}
		} finally {
			Repositorio.detach("Argos.db3");
		}
	}

	/**
	 * Hides the client button only when APRESENTAR_BOTAO_CLIENTE is -1; any other value leaves it
	 * visible.
	 */
	private void verificaCondicoesTela() {
		int apresentarBotaoCliente = getParametroInt("APRESENTAR_BOTAO_CLIENTE");
		if (apresentarBotaoCliente == -1)
			findViewById(R.id.bCliente_detalhescobranca).setVisibility(android.view.View.INVISIBLE);
	}

	/**
	 * Truncates to the operation scale and passes the text to Formatador; valor must be a non-null
	 * dot-decimal, which is why double values are concatenated with "" before being passed here.
	 */
	private static String formataValor(String valor) {
		return Formatador.formataValor((new BigDecimal(valor)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).toString());
	}
}
