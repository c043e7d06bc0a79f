/*
 * Drives a drill-down screen where the user picks a client report, walks through up to two levels
 * of sub-items, and then sees the matching clients. The screen uses four stacked lists, one per
 * level plus the client list, and shows only one of them at a time. Item clicks record the chosen
 * name, advance nivelAtual and either load the next level's list or the clients. The button walks
 * back one level and shows a breadcrumb of the names chosen so far. onResume resets everything to
 * the top list, and any failure while loading switches to an error view.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import raldetec.argos.R;
import raldetec.argos.adapter.ClienteRelatoriosSimpleAdapter;
import raldetec.argos.adapter.ClienteSimpleAdapter;
import raldetec.argos.bd.RepositorioRelatorios;

//..................................................................................................................
//..................................................................................................................
public class ConsultaClienteFragmentRelatorio extends ArgosFragment
{
	/**
	 * Depth into the current report: 0 is the top list, 1 and 2 are sub-lists, and reaching
	 * qtdNiveisRelatorioSelecionado means the client list is showing.
	 */
	private int nivelAtual;
	/**
	 * Read from the clicked top-level row. Each later click compares it with nivelAtual to choose
	 * between another sub-list and the client list.
	 */
	private int qtdNiveisRelatorioSelecionado;
	/**
	 * Set by a top-level click and reset to 0 on return to level 0 or on resume. Every deeper
	 * repository query receives it, together with the parent code of the clicked row.
	 */
	public int codigoRelatorioSelecionado;
	private View rootView;
	private ListView lvClientesRelatorio;
	private ListView lvRelatorios;
	private ListView lvRelatoriosNivel1;
	private ListView lvRelatoriosNivel2;
	public Button bRelatorios;
	private TextView tvErroRelatorio;
	/**
	 * Breadcrumb names indexed by the level at which each was chosen. The slot written is
	 * nivelAtual before it is incremented, so indexes 0 to 2 are used.
	 */
	private String[] nomeBotaoRelatorio = new String[3];

	//...............................................................................................................
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_consulta_cliente_relatorio, container, false);

		lvClientesRelatorio = (ListView)rootView.findViewById(R.id.lvClientesPorRelatorio_consultacliente);
		lvRelatorios = (ListView)rootView.findViewById(R.id.lvRelatorios_consultacliente);
		lvRelatoriosNivel1 = (ListView)rootView.findViewById(R.id.lvRelatoriosNivel1_consultacliente);
		lvRelatoriosNivel2 = (ListView)rootView.findViewById(R.id.lvRelatoriosNivel2_consultacliente);
		bRelatorios = (Button)rootView.findViewById(R.id.bRelatorio_consultacliente);
		tvErroRelatorio = (TextView)rootView.findViewById(R.id.tvErroRelatorio_consultacliente);

		setHasOptionsMenu(false);

		//.................................................................................................
		//	Volta o nivel de relátorio selecionado.
		bRelatorios.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Back clears the name chosen at the level being returned to. For example, on the
				// client list of a two-level report, nivelAtual goes from 2 to 1 and slot 1 is
				// cleared; ajustarAbaRelatorios(1) then shows the level-1 list with its adapter
				// still loaded, so nothing is queried again.
				nivelAtual--;
				nomeBotaoRelatorio[nivelAtual] = null;

				if (nivelAtual == 0)
					codigoRelatorioSelecionado = 0;

				// Level 0 disables this button, so this handler cannot take nivelAtual below zero.
				// ajustarAbaRelatorios(0) never clears lvRelatorios, so the top list reappears as
				// it was loaded.
				ajustarAbaRelatorios(nivelAtual);
			}
		});

		//.................................................................................................
		//	Seleção/preenche estrutura de relatório
		lvRelatorios.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Code and level are read back from the row's text views, which
				// preencherListaRelatorio filled; Integer.valueOf throws on text that is not
				// numeric.
				String codigo = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				codigoRelatorioSelecionado = Integer.valueOf(codigo);

				String nivel = ((TextView)view.findViewById(R.id.tvNivel_linharelatoriocliente)).getText().toString();
				qtdNiveisRelatorioSelecionado = Integer.valueOf(nivel);

				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();

				// The increment comes before the comparison. A report with 1 level goes from
				// nivelAtual 1, which is not below 1, straight to its clients; one with 3 levels
				// loads the level-1 list with a null parent.
				nivelAtual++;
				if (nivelAtual < qtdNiveisRelatorioSelecionado)
				{
					ajustarAbaRelatorios(nivelAtual);
					preencherListaRelatorio(null);
				}
				else
				{
					// -1 falls into the last branch of ajustarAbaRelatorios, which shows only the
					// client list.
					ajustarAbaRelatorios(-1);
					preencherListaClientesRelatorio(null);
				}
			}
		});

		//..................................................................................................
		//	prenche lista Relatório
		lvRelatoriosNivel1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked row's code becomes the parent for the next query;
				// codigoRelatorioSelecionado keeps the top-level choice.
				String codigoPai = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();

				nivelAtual++;
				if (nivelAtual < qtdNiveisRelatorioSelecionado)
				{
					ajustarAbaRelatorios(nivelAtual);
					preencherListaRelatorio(codigoPai);
				}
				else {
					ajustarAbaRelatorios(-1);
					preencherListaClientesRelatorio(codigoPai);
				}
			}
		});

		// This list is only shown when 2 is below the level count, so after the increment this
		// handler always goes to the clients, without comparing levels.
		lvRelatoriosNivel2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id)
			{
				String codigoPai = ((TextView)view.findViewById(R.id.tvCodigo_linharelatoriocliente)).getText().toString();
				nomeBotaoRelatorio[nivelAtual] = ((TextView)view.findViewById(R.id.tvNome_linharelatoriocliente)).getText().toString();
				nivelAtual++;

				ajustarAbaRelatorios(-1);
				preencherListaClientesRelatorio(codigoPai);
			}
		});

		//...................................................................................................
		//	Repassa o clique no cliente para a activity
		lvClientesRelatorio.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// The cast requires the host activity to be a ConsultaClienteActivity.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((ConsultaClienteActivity)getActivity()).cliqueCliente(view);
			}
		});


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

		//	Prenche lista de relatórios
		nivelAtual = 0;
		// Resetting on every resume means returning to this screen always starts at the top list;
		// the new array drops the old breadcrumb.
		codigoRelatorioSelecionado = 0;
		nomeBotaoRelatorio = new String[3];
		ajustarAbaRelatorios(0);
		preencherListaRelatorio(null);
	}

	//.....................................................................................................
	//	Ajusta visualização do fragment que lista relatório/cliente
	private void ajustarAbaRelatorios(Integer nivel)
	{
		//	Erro preencher
		if (nivel == null) {
			// A null level is the error state set by the catch blocks. It hides every list but
			// leaves the button's enabled state as it was.
			bRelatorios.setText("VOLTAR");
			tvErroRelatorio.setVisibility(View.VISIBLE);
			lvRelatorios.setVisibility(View.INVISIBLE);
			lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
			lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
			lvClientesRelatorio.setVisibility(View.INVISIBLE);
			return;
		}
		//	Limpa erro
		else
			tvErroRelatorio.setVisibility(View.INVISIBLE);

		//	Nivel 0
		if (nivel == 0) {
			// Disabled so that back cannot run at the top level.
			bRelatorios.setEnabled(false);
			bRelatorios.setText("Selecione um relatório");
			lvRelatorios.setVisibility(View.VISIBLE);
			lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
			// Deeper lists lose their adapters here, so a new report choice never shows a previous
			// report's rows.
			lvRelatoriosNivel1.setAdapter(null);
			lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
			lvRelatoriosNivel2.setAdapter(null);
			lvClientesRelatorio.setVisibility(View.INVISIBLE);
			lvClientesRelatorio.setAdapter(null);
		}
		//	Demais niveis e lista de clientes
		else {
			bRelatorios.setEnabled(true);

			// Names are joined with " >\n"; for example, names A and B give "A >\nB".
			if (nomeBotaoRelatorio[2] != null)
				bRelatorios.setText(nomeBotaoRelatorio[0] + " >\n" + nomeBotaoRelatorio[1] + " >\n" + nomeBotaoRelatorio[2]);
			else if (nomeBotaoRelatorio[1] != null)
				bRelatorios.setText(nomeBotaoRelatorio[0] + " >\n" + nomeBotaoRelatorio[1]);
			else
				bRelatorios.setText(nomeBotaoRelatorio[0]);

			// Level 1 keeps its own adapter and clears only the deeper lists, which is what lets
			// back show it without reloading.
			if (nivel == 1) {
				lvRelatorios.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel1.setVisibility(View.VISIBLE);
				lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel2.setAdapter(null);
				lvClientesRelatorio.setVisibility(View.INVISIBLE);
				lvClientesRelatorio.setAdapter(null);
			} else if (nivel == 2) {
				lvRelatorios.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel2.setVisibility(View.VISIBLE);
				lvClientesRelatorio.setVisibility(View.INVISIBLE);
				lvClientesRelatorio.setAdapter(null);
			}
			else {
				// Any other value, including -1 and the count reached after the last level, shows
				// the client list.
				lvRelatorios.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel1.setVisibility(View.INVISIBLE);
				lvRelatoriosNivel2.setVisibility(View.INVISIBLE);
				lvClientesRelatorio.setVisibility(View.VISIBLE);
			}
		}
	}
	//.....................................................................................................
	private void preencherListaRelatorio(String codigoPai)
	{
		Cursor cursor;
		try {
			// The top level uses the query without arguments; deeper levels pass the level, the
			// report code and the parent code.
			if (nivelAtual == 0)
				cursor = RepositorioRelatorios.instance().listarRelatoriosClientes();
			else
				cursor = RepositorioRelatorios.instance().listarRelatoriosClientes(nivelAtual, codigoRelatorioSelecionado, codigoPai);

			ArrayList<HashMap<String, String>> listaExibicao = new ArrayList<>();

			if (cursor != null) {
				while (cursor.moveToNext()) {

					HashMap<String, String> registro = new HashMap<>();
					// Columns 0 and 1 fill the code and name keys. The third key gets column 2 at
					// the top level and the levels still below otherwise; for example, 3 levels at
					// nivelAtual 1 give "2".
					registro.put("2131296886", cursor.getString(0));
					registro.put("2131297127", cursor.getString(1));
					if (nivelAtual == 0)
						registro.put("2131297119", cursor.getString(2));
					else
						registro.put("2131297119", "" + (qtdNiveisRelatorioSelecionado - nivelAtual));

					listaExibicao.add(registro);
				}
				cursor.close();
			}

			// Keys map by position to the code, name and level views, the same views the click
			// handlers read.
			ClienteRelatoriosSimpleAdapter adapter = new ClienteRelatoriosSimpleAdapter(getActivity(), listaExibicao,
											R.layout.linharelatoriocliente,
											new String[] { "2131296886", "2131297127", "2131297119" } ,
											new int[] { R.id.tvCodigo_linharelatoriocliente, R.id.tvNome_linharelatoriocliente, R.id.tvNivel_linharelatoriocliente} );

			// When nivelAtual is above 2, no list receives the adapter.
			if (nivelAtual == 0)
				lvRelatorios.setAdapter(adapter);
			else if (nivelAtual == 1)
				lvRelatoriosNivel1.setAdapter(adapter);
			else if (nivelAtual == 2)
				lvRelatoriosNivel2.setAdapter(adapter);
		}
		catch (Throwable e) {
			// Any throwable, including one from the query, switches the view to the error state.
			ajustarAbaRelatorios(null);
		}
	}


	//.....................................................................................................
	//	Prenche a listagem de clientes de acordo com o relátorio selecionado.
	private void preencherListaClientesRelatorio(String codigoPai)
	{
		try
		{
			//	Limpa o texto pesquisado
			ClienteSimpleAdapter.setTextoPesquisado(null) ;

			// nivelAtual now equals the level count. The cursor goes to the activity, which builds
			// the adapter, and it is not closed here.
			Cursor cursor = RepositorioRelatorios.instance().listarRelatoriosClientes(nivelAtual, codigoRelatorioSelecionado, codigoPai);
			ClienteSimpleAdapter adapter = ((ConsultaClienteActivity) getActivity()).preencherAdapterClientes(cursor);
			lvClientesRelatorio.setAdapter(adapter);
		}
		catch (Throwable e)
		{
			ajustarAbaRelatorios(null);
		}
	}
}
//.......................................................................................................................
