/*
 * Sets up a non-cancelable dialog that asks which conditions of an order item to repeat, then
 * passes the choice as a RepetirPrecoEnum to Util.opcaoRepeticaoItens.
 * Parametros.Pedido_UnificarDesconto decides which control group is visible and which one Aplicar
 * reads: radio buttons for price or discount, or checkboxes for price and/or discount. In both
 * modes, choosing nothing gives QUANTIDADE. The host passed on is activity if non-null, else
 * tabActivity if non-null, else activityBar. Cancelar only dismisses.
 */
package raldetec.argos.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import raldetec.argos.R;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.util.Parametros;
import raldetec.argos.util.Util;

/**
 * The views are looked up into local variables on every call, so each dialog's listeners use its
 * own views.
 */
public class OpcaoRepetirItem {
	
	/**
	 * numeroPedido, tabelaPedido, uf, itemRepetir and telaPedido are forwarded unchanged. If
	 * activity and tabActivity are both null, activityBar is passed as it is.
	 */
	public static void ajustarDialog (final Dialog dialog, final ArgosActivity activity, final ArgosTabActivity tabActivity, final ArgosActionBarActivity activityBar, final String numeroPedido, final String tabelaPedido, final String uf, final int itemRepetir, final boolean telaPedido){
		
		dialog.setTitle("Repetir as seguintes condi\u00e7\u00f5es:");
		dialog.setContentView(R.layout.opcao_repetir);
		// Back cannot close the dialog, so it ends only through Aplicar or Cancelar.
		dialog.setCancelable(false);
		
		final View vUnificado = dialog.findViewById(R.id.rgUnificado_opcao_repetir);
		final View vNaoUnificado = dialog.findViewById(R.id.llNaoUnificado_opcao_repetir);
		final RadioButton rbPreco = (RadioButton)dialog.findViewById(R.id.rbPreco_opcao_repetir);
		final RadioButton rbDesconto = (RadioButton)dialog.findViewById(R.id.rbDesconto_opcao_repetir);
		final CheckBox cbQuantidade = (CheckBox)dialog.findViewById(R.id.cbQuantidade_opcao_repetir);
		final CheckBox cbPreco = (CheckBox)dialog.findViewById(R.id.cbPreco_opcao_repetir);
		final CheckBox cbDesconto = (CheckBox)dialog.findViewById(R.id.cbDesconto_opcao_repetir);
		final Button bAplicar = (Button)dialog.findViewById(R.id.bAplicar_opcao_repetir);
		final Button bCancelar = (Button)dialog.findViewById(R.id.bCancelar_opcao_repetir);
		
		if (Parametros.Pedido_UnificarDesconto){
			vUnificado.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the hidden group's space in the layout, unlike GONE.
			vNaoUnificado.setVisibility(View.INVISIBLE);
					
			// With per-item commercial discount, only price or nothing can be picked here, which
			// gives REPETIR_PRECO or QUANTIDADE.
			if (Parametros.Pedido_ApresentarDescontoComercialPorItem) rbDesconto.setVisibility(View.INVISIBLE);
		}
		else{
			vUnificado.setVisibility(View.INVISIBLE);
			vNaoUnificado.setVisibility(View.VISIBLE);
		}
		cbQuantidade.setChecked(true);
		
		// A quantidade é sempre repetida
		cbQuantidade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Re-checking inside the callback undoes any uncheck. Calling setChecked(true) on
				// a box that is already checked changes no state, so the callback does not loop.
				cbQuantidade.setChecked(true);
			}
		});
		
		bAplicar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Unified mapping: rbPreco gives REPETIR_PRECO, rbDesconto gives REPETIR_DESCONTO,
				// and neither gives QUANTIDADE.
				if(Parametros.Pedido_UnificarDesconto) { // Unificada //
					if (rbPreco.isChecked()) {
						// Each branch uses the same host order, activity then tabActivity then
						// activityBar, and differs only in the enum value.
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
					else if(rbDesconto.isChecked()) {
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
					else{
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
				}
				else { // Não Unificada //
					// Both boxes are tested first, so price plus discount gives TUDO rather than
					// one of the single options.
					if (cbDesconto.isChecked() && cbPreco.isChecked()){
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.TUDO,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.TUDO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.TUDO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
					else if (cbDesconto.isChecked()){
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.REPETIR_DESCONTO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
					else if (cbPreco.isChecked()){
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.REPETIR_PRECO,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
					else{
						if (activity != null){
							Util.opcaoRepeticaoItens(activity,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
						}
						else {
							if (tabActivity != null){
								Util.opcaoRepeticaoItens(tabActivity,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
							}
							else {
								Util.opcaoRepeticaoItens(activityBar,numeroPedido,RepetirPrecoEnum.QUANTIDADE,tabelaPedido,uf,itemRepetir,telaPedido);
							}
						}
					}
				}
				// Dismissal happens only after opcaoRepeticaoItens returns. If that call throws,
				// the dialog stays open.
				dialog.dismiss();
			}
		});
		
		bCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
