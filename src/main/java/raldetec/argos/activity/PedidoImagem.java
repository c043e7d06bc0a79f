/*
 * Drives a photo-browsing dialog over images kept by RepositorioImagem, with the bound widgets,
 * the id list and the current position held in static fields that every call shares. ajustarDialog
 * must run first: it binds the views, wires the previous, next and delete buttons, resets the
 * position to zero and calls recarregarTela. recarregarTela re-reads the id list, sets the counter
 * and button states, then calls mostrarImagem to decode and show the current image. excluirImagem
 * deletes the image at the current position and refreshes the same way.
 */
package raldetec.argos.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import raldetec.argos.R;
import raldetec.argos.bd.RepositorioImagem;

public class PedidoImagem

{
	private static Button bAvancar = null, bVoltar = null, bExcluir = null;
	private static TextView tvSemFotos = null, tvQtdFotos = null;
	private static ImageView ivImagem = null;
	/**
	 * Zero-based position into idsFotos; the next and previous handlers change it without bounds
	 * checks and rely on recarregarTela disabling the button at either end.
	 */
	private static Integer indexFotoAtual = 0;
	private static List<Integer> idsFotos = null;

	public static void ajustarDialog(View view, final ArgosTabActivity tabActivity, boolean inserir)
	{
		bAvancar = ((Button)view.findViewById(R.id.bAvancar_pedido_imagem));
		bVoltar = ((Button)view.findViewById(R.id.bVoltar_pedido_imagem));
		bExcluir = ((Button)view.findViewById(R.id.bExcluir_pedido_imagem));
		tvSemFotos = ((TextView)view.findViewById(R.id.tvSemFotos_pedido_imagem));
		tvQtdFotos = ((TextView)view.findViewById(R.id.tvQtdFotos_pedido_imagem));
		ivImagem = ((ImageView)view.findViewById(R.id.ivImagem_pedido_imagem));
		bAvancar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				indexFotoAtual++;
				recarregarTela();
			}
		});
		bVoltar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				indexFotoAtual--;
				recarregarTela();
			}
		});
		// When inserting, the delete button is hidden and never gets a listener.
		if (inserir)
			bExcluir.setVisibility(View.INVISIBLE);
		else
			bExcluir.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					tabActivity.showDialog(16);
				}
			});
		indexFotoAtual = 0;
		recarregarTela();
	}

	public static void excluirImagem()
	{
		RepositorioImagem.instance().excluirImagem(idsFotos.get(indexFotoAtual));
		// Deleting the last entry steps back so the index points at the new last image: with 3 ids
		// at index 2 it becomes 1; at index 0 it stays 0 and shows what was the second image.
		if (indexFotoAtual >= (idsFotos.size() - 1))
			indexFotoAtual--;
		recarregarTela();
	}

	private static void recarregarTela()
	{
		bAvancar.setEnabled(true);
		bVoltar.setEnabled(true);
		bExcluir.setEnabled(true);
		// Re-queried on every refresh so deletions show up in the count and navigation.
		idsFotos = RepositorioImagem.instance().retornarIdsImagens();
		if (idsFotos.size() == 0)
		{
			bAvancar.setEnabled(false);
			bAvancar.setVisibility(View.INVISIBLE);
			bVoltar.setEnabled(false);
			bVoltar.setVisibility(View.INVISIBLE);
			bExcluir.setEnabled(false);
			bExcluir.setVisibility(View.INVISIBLE);
			ivImagem.setImageBitmap(null);
			ivImagem.setVisibility(View.INVISIBLE);
			tvQtdFotos.setVisibility(View.INVISIBLE);
			tvSemFotos.setVisibility(View.VISIBLE);
		}
		else
		{
			tvSemFotos.setVisibility(View.INVISIBLE);
			tvQtdFotos.setText((indexFotoAtual + 1) + " / " + idsFotos.size());
			// With one image both arrows are disabled; otherwise the last position disables next
			// and the first disables previous, e.g. "3 / 3" disables next.
			if (idsFotos.size() == 1)
			{
				bAvancar.setEnabled(false);
				bVoltar.setEnabled(false);
			}
			else
				if (indexFotoAtual >= (idsFotos.size() - 1))
					bAvancar.setEnabled(false);
				else
					if (indexFotoAtual <= 0)
						bVoltar.setEnabled(false);
			mostrarImagem();
		}
	}

	private static void mostrarImagem()
	{
		byte[] byteArray = RepositorioImagem.instance().retornarImagem(idsFotos.get(indexFotoAtual));
		// A null byte array leaves whatever bitmap was shown before in place.
		if (byteArray != null)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			ivImagem.setImageBitmap(bitmap);
		}
	}
}
