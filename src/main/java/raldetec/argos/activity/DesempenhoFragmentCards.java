/*
 * Draws one card per row of RepositorioDesempenho.listarRegistros, alternating between a left and
 * a right column. Each card shows the row's title and a value fetched by its id through
 * consultarValor, formatted by the row's type. Its two areas are coloured from five fixed colour
 * pairs that repeat in order.
 */
package raldetec.argos.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mob10.android.framework.util.Formatador;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioDesempenho;

public class DesempenhoFragmentCards extends ArgosFragment{

	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_desempenho_cards, container, false);

		setHasOptionsMenu(false);
		carregarCards();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void carregarCards(){
		Cursor c = RepositorioDesempenho.instance().listarRegistros();

		if(c != null){
			String cor1 = "14,109,173";
			String cor2 = "123,63,149";
			String cor3 = "12,121,4";
			String cor4 = "154,84,12";
			String cor5 = "86,100,113";
			
			String inCor1 = "18,123,191";
			String inCor2 = "144,79,169";
			String inCor3 = "13,137,5";
			String inCor4 = "176,94,10";
			String inCor5 = "104,120,135";
			
			String[] cores = new String[]{cor1, cor2, cor3, cor4, cor5};
			String[] inCores = new String[]{inCor1, inCor2, inCor3, inCor4, inCor5};

			int count = 0;
			// count is the zero-based card index and drives the column, the first card's height
			// and the colour choice.
			while(c.moveToNext()){
				
				String titulo = c.getString(0);
				String tipo = c.getString(1);
				String id = c.getString(2);
				// Each row costs a second repository call, consultarValor, keyed by the row's id
				// in column 2.
				String texto = RepositorioDesempenho.instance().consultarValor(id);
				
				LinearLayout ll = null;
				
				// cards alternam entre a coluna esquerda e a direita
				if(count % 2 == 0){
					ll = (LinearLayout) rootView.findViewById(R.id.llEsquerda_desempenho);
				}
				else{
					ll = (LinearLayout) rootView.findViewById(R.id.llDireita_desempenho);
				}
				
				getLayoutInflater().inflate(R.layout.card_desempenho, ll, true);
				// Inflating with attachToRoot true returns the parent, so the new card is fetched
				// as the parent's last child.
				View v = ll.getChildAt(ll.getChildCount() - 1);
				
				// Only the first card gets a fixed text height of 90 dp; 90 * density + 0.5
				// truncated rounds to pixels, so density 2.0 gives 180.5 and then 180.
				if(count == 0){
					float scale = getResources().getDisplayMetrics().density;
					int heightInPx = (int) (90 * scale + 0.5f);
					RelativeLayout rlTexto = (RelativeLayout) v.findViewById(R.id.rlTexto_carddesempenho);
					rlTexto.getLayoutParams().height = heightInPx;

				}
				
				// "$" adds an "R$ " prefix and "%" a suffix; if formatting throws, the catch keeps
				// the raw value and the card is still drawn.
				if (tipo != null){
					try {
						if (tipo.equals("$")){
							texto = "R$ " + Formatador.formataValor(texto);
						} else if (tipo.equals("%")) {
							texto = Formatador.formataValor(texto) + "%";
						} else if (tipo.equals("I")) {
						
						}
					} catch (Throwable e) {
					}	
				}
				
				TextView tvTitulo = (TextView) v.findViewById(R.id.tvTitulo_carddesempenho);
				TextView tvTexto = (TextView) v.findViewById(R.id.tvTexto_carddesempenho);

				tvTitulo.setText(titulo);
				tvTexto.setText(texto);
				
				RelativeLayout rlTitulo = (RelativeLayout) v.findViewById(R.id.rlTitulo_carddesempenho);
				RelativeLayout rlTexto = (RelativeLayout) v.findViewById(R.id.rlTexto_carddesempenho);

				// Index count % 5 picks a matching pair, so the sixth card (count 5) reuses the
				// first colours; the title strip takes the cores entry and the text area the
				// inCores entry.
				String cor = cores[count % 5];
				String[] corRGB = cor.split(",");
				
				String inCor = inCores[count % 5];
				String[] inCorRGB = inCor.split(",");
				
				rlTitulo.setBackgroundColor(Color.rgb(Integer.valueOf(corRGB[0]), Integer.valueOf(corRGB[1]), Integer.valueOf(corRGB[2])));
				rlTexto.setBackgroundColor(Color.rgb(Integer.valueOf(inCorRGB[0]), Integer.valueOf(inCorRGB[1]), Integer.valueOf(inCorRGB[2])));
				
				
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				count++;
			}
			c.close();
		}	
	}
	
}
