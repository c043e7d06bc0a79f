/*
 * Decorates client rows with a balance label and, while a search is active, with the field that
 * matched it. Balances live in a static map from client code to balance, loaded from
 * RepositorioCobranca by each constructor or by inicializaHashClientesDevedores and cleared by
 * destroiHash. The search text is a static regex built by setTextoPesquisado. getView looks up the
 * row's client code in the map to color the label, then tests the CNPJ and other description texts
 * against the regex. Both static fields are shared by every instance, so any setter or reload
 * affects all lists at once.
 */
package raldetec.argos.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCobranca;

public class ClienteSimpleAdapter extends SimpleAdapter {

	/**
	 * Regex built from the search text, or null when there is no search.
	 */
	private static String textoPesquisado;
	/**
	 * Client code to balance; null after destroiHash, in which case labels are left untouched.
	 */
	private static HashMap<String, Double> clientesDevedores;
	
	public ClienteSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		inicializaHashClientesDevedores();
	}
	
	public static void inicializaHashClientesDevedores(){
		clientesDevedores = new HashMap<String, Double>();
		// Qualquer que seja o saldo... é apresentado a bolinha. 
		Cursor objCursor = RepositorioCobranca.instance().listarClientesDevedores();
		if(objCursor != null){
			// Column 0 is the client code and column 1 the balance; a repeated code keeps the last
			// balance read.
			while(objCursor.moveToNext()){
				clientesDevedores.put(objCursor.getString(0), objCursor.getDouble(1));
			}
			objCursor.close();
		}
	}
	
	public static void destroiHash(){
		clientesDevedores = null;
	}

	public static void setTextoPesquisado(String texto) {
		if(texto != null){
			// For example, " ana silva " becomes ".*\QANA\E.*\QSILVA\E.*", which matches any text
			// containing ANA followed later by SILVA. Quoting keeps regex symbols typed by the
			// user literal. Blank or null input clears the search.
			texto = texto.trim().toUpperCase();
			if(texto.length() > 0){
				texto = ".*"+Pattern.quote(texto).replace(" ", "\\E.*\\Q")+".*"; // Para aplicar no matches().
				ClienteSimpleAdapter.textoPesquisado = texto;
			}
			else {
				ClienteSimpleAdapter.textoPesquisado = null;
			}
		} 
		else {
			ClienteSimpleAdapter.textoPesquisado = null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View linha = super.getView(position, convertView, parent);

		ImageView ivSituacaoCliente = (ImageView)linha.findViewById(R.id.ivSituacaoCliente_linhacliente);
		TextView tvCodigoCliente = (TextView)linha.findViewById(R.id.tvCodigoCliente_linhacliente);

		String codigoCliente = tvCodigoCliente.getText().toString();

		alterarCorAba(ivSituacaoCliente, codigoCliente);

		// Exibe o campo que corresponde ao texto pesquisado pelo usuário.
		if(textoPesquisado != null){ // Pesquisou alguma coisa.
			TextView tvCnpjCliente = (TextView)linha.findViewById(R.id.tvCnpjCliente_linhacliente);
			TextView tvOutraDescricaoCliente = (TextView)linha.findViewById(R.id.tvOutraDescricaoCliente_linhacliente);
			apresentarCampoPesquisado(tvCnpjCliente, tvOutraDescricaoCliente);				
		}

		return linha;
	}

	private void alterarCorAba(ImageView ivSituacaoCliente, String codigoCliente){	

		if (clientesDevedores != null) {
			Double saldo = clientesDevedores.get(codigoCliente);
			// No entry hides the label. A positive balance shows red, a negative one blue, and
			// exactly zero black.
			if (saldo == null) {
				ivSituacaoCliente.setVisibility(View.INVISIBLE);  //Cliente não possui saldo de Titulos.
				ivSituacaoCliente.setBackgroundResource(R.drawable.label_black);
			} 
			else if (saldo > 0) { // Cliente possui debito.		
				ivSituacaoCliente.setVisibility(View.VISIBLE);
				ivSituacaoCliente.setBackgroundResource(R.drawable.label_red);      
			} 
			else if (saldo < 0) { //Cliente com crédito.
				ivSituacaoCliente.setVisibility(View.VISIBLE);
				ivSituacaoCliente.setBackgroundResource(R.drawable.label_blue);
			}
			else if (saldo == 0) { //Cliente não possui debito.
				ivSituacaoCliente.setVisibility(View.VISIBLE);
				ivSituacaoCliente.setBackgroundResource(R.drawable.label_black);
			}	
		}
	}

	private void apresentarCampoPesquisado(TextView tvCnpjCliente, TextView tvOutraDescricaoCliente){

		// matches() needs the whole string, hence the .* wrapping; both sides are upper case. When
		// both fields match, only the CNPJ is shown.
		if(tvCnpjCliente.getText().toString().toUpperCase().matches(textoPesquisado)){
			
			tvCnpjCliente.setVisibility(View.VISIBLE);
			tvOutraDescricaoCliente.setVisibility(View.INVISIBLE);
			
		}else if(tvOutraDescricaoCliente.getText().toString().toUpperCase().matches(textoPesquisado)){
			
			tvOutraDescricaoCliente.setVisibility(View.VISIBLE);
			tvCnpjCliente.setVisibility(View.INVISIBLE);
			
		}else{
			tvCnpjCliente.setVisibility(View.INVISIBLE);
			tvOutraDescricaoCliente.setVisibility(View.INVISIBLE);
		}		
	}
}
