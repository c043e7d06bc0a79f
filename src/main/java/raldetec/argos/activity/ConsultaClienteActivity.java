package raldetec.argos.activity;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import raldetec.argos.R;
import raldetec.argos.adapter.ClienteSimpleAdapter;

/**
 * Host de ConsultaClienteFragmentRelatorio: a tela de ClienteActivity, com o clique e a lista de clientes de MeusClientes.
 */
public class ConsultaClienteActivity extends ClienteActivity {

	public void cliqueCliente(View view) {
		String codigoCliente = ((TextView) view.findViewById(R.id.tvCodigoCliente_linhacliente)).getText().toString();
		if (codigoCliente.length() > 0) {
			setParametroString("CODIGO_CLIENTE", codigoCliente);
			comecarNovaActivity(DetalhesCliente.class, false);
		}
	}

	public ClienteSimpleAdapter preencherAdapterClientes(Cursor dados) {
		return MeusClientes.preencherAdapterClientes(this, dados);
	}
}
