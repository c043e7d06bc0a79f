/*
 * Screen for viewing and editing stored parameters, plus a text browser over a list of DDL
 * statements. The spinner lists parameters from RepositorioParametros; each selection runs
 * carregarParametro, which loads type and value by row id and shows S/N radio buttons for type 'B'
 * or a text field otherwise. The change button hides the keyboard, writes the value through
 * alterarParametro, calls carregarParametros and shows the confirmation label. The type shown in
 * tvTipoParametro is what alterarParametro later reads to decide which input holds the value.
 */
package raldetec.argos.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import mob10.android.framework.adapter.SpinnerSimplesCursorAdapter;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioParametros;

public class TelaParametros extends ArgosActivity
{
	/**
	 * tvTipoParametro also carries state: its text is the loaded type that alterarParametro
	 * checks.
	 */
	private TextView tvTipoParametro, tvOkParametro, tvOkDdl, tvDdl;

	private EditText etValorParametro;
	private Button bAlterarParametro, bExecutarDdl, bProximoDdl;
	private Spinner sParametros;
	private RadioGroup rgRadioGroup;
	private RadioButton rbRadioS, rbRadioN;
	private ArrayList<String> ddls = new ArrayList<String>();
	/**
	 * Position in ddls shown in tvDdl; only the next button changes it.
	 */
	private int indexDdl = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telaparametros);
		tvTipoParametro = (TextView)findViewById(R.id.tvTipoParametro_telaparametros);
		tvOkParametro = (TextView)findViewById(R.id.tvOkParametro_telaparametros);
		etValorParametro = (EditText)findViewById(R.id.etValorParametro_telaparametros);
		bAlterarParametro = (Button)findViewById(R.id.bAlterarParametro_telaparametros);
		sParametros = (Spinner)findViewById(R.id.sParametros_telaparametros);
		rgRadioGroup = (RadioGroup)findViewById(R.id.rgRadio_telaparametros);
		rbRadioS = (RadioButton)findViewById(R.id.rbS_telaparametros);
		rbRadioN = (RadioButton)findViewById(R.id.rbN_telaparametros);
		tvDdl = (TextView)findViewById(R.id.tvDdl_telaparametros);
		tvOkDdl = (TextView)findViewById(R.id.tvOkDdl_telaparametros);
		bExecutarDdl = (Button)findViewById(R.id.bExecutarDdl_telaparametros);
		bProximoDdl = (Button)findViewById(R.id.bProximoDdl_telaparametros);
		/* SPINNER PARAMETROS */
		SpinnerSimplesCursorAdapter spinnerAdapter = new SpinnerSimplesCursorAdapter(
				getApplicationContext(), R.layout.linhaparametro, RepositorioParametros.instance()
						.retornarParametros(), new String[] { RepositorioParametros.COL_Chave },
				new int[]
				{ R.id.tvParametro_linhaparametro });
		sParametros.setAdapter(spinnerAdapter);
		sParametros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				carregarParametro();
				tvOkParametro.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner)
			{}
		});
		// Loads the initially selected parameter immediately; if the spinner also reports its
		// first selection, the load simply repeats.
		carregarParametro();
		bAlterarParametro.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the soft keyboard before saving so the confirmation label is visible.
				if(v != null)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				alterarParametro();
				// Runs after the write so that whatever carregarParametros loads includes the new
				// value.
				RepositorioParametros.instance().carregarParametros();
				tvOkParametro.setVisibility(View.VISIBLE);
			}
		});
		bProximoDdl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tvOkDdl.setVisibility(View.INVISIBLE);
				// An empty list does nothing; otherwise the index wraps, e.g. with 3 entries at
				// index 2 it goes to 3 and resets to 0.
				if(ddls.size() > 0)
				{
					indexDdl++;
					if(indexDdl == ddls.size())
					{
						indexDdl = 0;
					}
					tvDdl.setText(ddls.get(indexDdl));
				}
			}
		});
	}

	private void carregarParametro()
	{
		Cursor cursor = RepositorioParametros.instance().retornarParametroPorId(sParametros.getSelectedItemId());
		if(cursor != null)
		{
			if(cursor.moveToNext())
			{
				// Column 2 holds the type, of which only the first character counts; column 3
				// holds the value. For type 'B' any value other than "S" checks N.
				char tipo = cursor.getString(2).charAt(0);
				tvTipoParametro.setText(String.valueOf(tipo));
				String valor = cursor.getString(3);
				if(tipo == 'B')
				{
					rgRadioGroup.setVisibility(View.VISIBLE);
					etValorParametro.setVisibility(View.INVISIBLE);
					if(valor.equals("S"))
					{
						rbRadioS.setChecked(true);
					}
					else
					{
						rbRadioN.setChecked(true);
					}
				}
				else
				{
					rgRadioGroup.setVisibility(View.INVISIBLE);
					etValorParametro.setVisibility(View.VISIBLE);
					etValorParametro.setText(cursor.getString(3));
				}
			}
			cursor.close();
		}
	}

	private void alterarParametro()
	{
		String valor = null;
		// For type 'B' the radio state gives "S" or "N"; any other type saves the edit text as
		// typed. The write is keyed by the spinner's selected row id as a string.
		if(tvTipoParametro != null && tvTipoParametro.getText() != null)
		{
			if(tvTipoParametro.getText().toString().equals("B"))
			{
				if(rbRadioS.isChecked())
				{
					valor = "S";
				}
				else
				{
					valor = "N";
				}
			}
			else
			{
				valor = etValorParametro.getText().toString();
			}
		}
		RepositorioParametros.instance().atualizarParametroPorId(String.valueOf(sParametros.getSelectedItemId()), valor);
	}
}
