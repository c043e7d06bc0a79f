/*
 * Lists campaigns that match the search text and opens a campaign's item dialog. The dialog opens
 * when a row is tapped while a draft order exists, or once automatically when the activity was
 * launched with a campaign code. The list is rebuilt on every resume and whenever the filter
 * reaches two characters or drops below that. The launch code is read from
 * ConsultaProdutoActivity.campanha when the view is created. It is cleared after the automatic
 * dialog, so later rebuilds do not reopen it.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import mob10.android.framework.util.DataUtil;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioCampanha;
import raldetec.argos.bd.RepositorioRascunhoPedido;

public class ConsultaProdutoFragmentCampanha extends ArgosFragment 
{
	private View rootView;
	
	private ListView lvCampanha;
	private EditText etFiltroPesquisa;
	private String textoPesquisa;
	private String codigoCampanha;
	private String descricaoCampanha;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        rootView = inflater.inflate(R.layout.fragment_consulta_produto_campanha, container, false);

		lvCampanha = (ListView) rootView.findViewById(R.id.lvCampanhas_consultaproduto);
		etFiltroPesquisa = (EditText) rootView.findViewById(R.id.etFiltro_consultaproduto);

        setHasOptionsMenu(false);
		
		// A long press empties the filter. Returning false lets the field's default long-click
		// handling still run.
		etFiltroPesquisa.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				etFiltroPesquisa.setText("");
				return false;
			}
		});
		etFiltroPesquisa.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Two or more characters trigger a filtered reload. Shorter text reloads
				// unfiltered only once, when a filter was active, instead of on every keystroke.
				if (etFiltroPesquisa.getText().length() >= 2)
				{
                    textoPesquisa = etFiltroPesquisa.getText().toString();
                    preencherListaCampanhasPesquisa();
				}
				else
				{
					if (textoPesquisa != null)
					{
						textoPesquisa = null;
						preencherListaCampanhasPesquisa();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) 
			{

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
			{

			}			
		});

		// The cast requires the host to be ConsultaProdutoActivity.
		codigoCampanha = ((ConsultaProdutoActivity) getActivity()).campanha;

		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
		
	@Override
	public void onResume() 
	{
		super.onResume();

		preencherListaCampanhasPesquisa();
	}
    
    private void preencherListaCampanhasPesquisa()
    {
        ArrayList<HashMap<String, Object>> listaCampanhas;
        HashMap<String, Object> item;

        listaCampanhas = new ArrayList<>();
        
	    // textoPesquisa is null whenever the filter has fewer than two characters.
	    Cursor c = RepositorioCampanha.instance().listarCampanhas(textoPesquisa);
		if (c != null)
		{
	        while (c.moveToNext()) 
	        {
	        	// Remembers the launch campaign's description for the automatic dialog, even if
	        	// that campaign is later left out of the list.
	        	if (codigoCampanha != null && codigoCampanha.equals(c.getString(1)))
	        	{
	        		descricaoCampanha = c.getString(2);
	        	}

	        	item = new HashMap<>();
	        	// These keys must match the from-array given to the SimpleAdapter below, or the
	        	// row fields stay empty.
	        	item.put("2131296880", c.getString(1));
	        	item.put("2131296930", c.getString(1) + " - " + c.getString(2));
	        	
	        	// Column 7 is the quantity; "1" reads "1 item" and "5" reads "5 itens".
	        	item.put("2131297222", c.getString(7) + (c.getString(7) != null && c.getString(7).trim().equals("1") ? " item" : " itens")); // Campo = Quantidade
	        	
	        	// Período
	        	String sPeriodo = "";

	        	// Pega o primeiro campo da data, que é a de início
	        	String dataInicio = c.getString(3);
	        	// An empty start date is left as it is, not formatted.
	        	if (dataInicio != null && !dataInicio.equals(""))
	        	{
	        		// Formata a data início para apresentação
	        		// Formatação da data é "yyyy-MM-dd HH:mm:ss"
	        		dataInicio = DataUtil.formataData(DataUtil.transformaDate(dataInicio, "yyyy-MM-dd HH:mm:ss"), "dd/MM/yy");
	        	}

	        	// Pega o segundo campo da data, que é a de fim
	        	String dataFim = c.getString(4);
	        	if (dataFim != null && !dataFim.equals(""))
	        	{
	        		// Converte a dataFim para Date
	        		Date dataFimDate = DataUtil.transformaDate(dataFim, "yyyy-MM-dd HH:mm:ss");

	        		// Formata a data fim para apresentação
	        		dataFim = DataUtil.formataData(dataFimDate, "dd/MM/yy");

	        		// Verifica a diferença em dias para mostrar de acordo
	        		long diferenca = DataUtil.diferencaEmDias(Calendar.getInstance().getTime(), dataFimDate);
	        		// Zero days means today is the last day and one means tomorrow. A negative
	        		// difference leaves the period empty.
	        		if (diferenca == 0)
	        			sPeriodo = " (último dia)";
	        		else if (diferenca == 1) 
	        			sPeriodo = " (acaba amanhã)";
	        		else if (diferenca > 1)
	        			sPeriodo = " (restam " + diferenca + " dias)";
	        	}

	        	// Only rows with a period label are added, so campaigns without an end date or
	        	// already past it are not listed.
	        	if (!sPeriodo.equals(""))
	        	{
		        	// Junta as datas inicio e fim
		        	sPeriodo = dataInicio + " - " + dataFim + sPeriodo;
		        		        		
		        	item.put("2131297152", sPeriodo); // Campo = Período
		        	
		        	listaCampanhas.add(item);
	        	}
	        }
	        
	        c.close();
		}

	    SimpleAdapter adapter = new SimpleAdapter(getContext(), listaCampanhas, R.layout.linhacampanha,
	            new String[] {"2131296880", "2131297222", "2131297152", "2131296930"}, 
	            new int[] {R.id.tvCodigo_linhacampanha, R.id.tvQuantidade_linhacampanha, R.id.tvPeriodo_linhacampanha, R.id.tvDescricao_linhacampanha});

	    lvCampanha.setAdapter(adapter);		
	    lvCampanha.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View selectedView, int itemPosition, long itemId) 
			{
				String codigo = ((TextView) selectedView.findViewById(R.id.tvCodigo_linhacampanha)).getText().toString();
				String descricao = ((TextView) selectedView.findViewById(R.id.tvDescricao_linhacampanha)).getText().toString();
				// Drops the code prefix from the joined text, so "12 - Verão" becomes "Verão".
				descricao = descricao.substring(descricao.indexOf(" - ") + 3);
				
				ConsultaProdutoFragmentCampanhaItem campanhaItemFragment = new ConsultaProdutoFragmentCampanhaItem(codigo, descricao);
				// The item dialog adds to the draft order; from the price table there may be none.
				if (RepositorioRascunhoPedido.instance().consultarRascunhoPedido() != null)
					campanhaItemFragment.show(getActivity().getSupportFragmentManager(), "campanha");
			}
		});
	    
	    // Opens the launch campaign's dialog automatically on the first rebuild, without the draft
	    // check used for taps.
	    if (codigoCampanha != null && !codigoCampanha.trim().equals(""))
	    {
			ConsultaProdutoFragmentCampanhaItem campanhaItemFragment = new ConsultaProdutoFragmentCampanhaItem(codigoCampanha, descricaoCampanha);
			campanhaItemFragment.show(getActivity().getSupportFragmentManager(), "campanha");
			
			// Clearing both values keeps later resumes and filter changes from reopening the
			// dialog.
			codigoCampanha = null;
			descricaoCampanha = null;
	    }
    }
}
