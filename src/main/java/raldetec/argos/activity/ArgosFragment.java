/*
 * Base fragment that keeps the Context received in onAttach and hands it to
 * AjusteBanco.verificarBancos on each create and resume, and to Notificacao for order
 * notifications. Subclasses stage String and int values in a private Bundle through the setters,
 * while the getters read the fragment's own arguments instead. The back-stack helpers look
 * fragments up by class name, so they only match fragments added with getName() as their tag or
 * back-stack name.
 */
package raldetec.argos.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import raldetec.argos.util.AjusteBanco;
import raldetec.argos.util.Notificacao;

public class ArgosFragment extends Fragment {

    private static String CHAVE_PARAMETRO = "CHAVE_PARAMETRO_";
    /**
     * Set in onAttach, which Android calls before onCreate, so it is already filled when onCreate
     * and onResume pass it on.
     */
    protected Context mcontext;
    private Bundle parametrosPassados = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mcontext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AjusteBanco.verificarBancos(mcontext);
    }

    @Override
    public void onResume()  {
        super.onResume();
        AjusteBanco.verificarBancos(mcontext);
    }

    protected void notificacaoPedidos() {
        Notificacao.notificacaoPedidos(mcontext);
    }


    /**
     * @param chave chave do parametro desejado
     *
     */
    protected void setParametroString(String chave, String valor) {

        if(parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putString(chave, valor);

    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou vazio
     */
    protected String getParametroString(String chave) {
        Bundle b = this.getArguments();
        if (b != null) {
            // Returns "" only when the fragment has no arguments at all; if there are arguments
            // but the key is absent, getString gives null.
            return b.getString(chave);
        }
        return "";
    }


    protected void setParametroInt(String chave, int valor) {
        if(parametrosPassados == null) {
            parametrosPassados = new Bundle();
        }
        parametrosPassados.putInt(chave, valor);
    }

    /**
     * @param chave chave do parametro desejado
     * @return parametro procurado ou 0 (zero)
     */

    protected int getParametroInt(String chave) {
        Bundle b = this.getArguments();
        if (b != null) {
            return b.getInt(chave);
        }
        return 0;
    }

    protected void fechar() {
        getFragmentManager().popBackStack();
    }

    protected void fecharAte(Class<?> tela) {
        // Flag 0 pops every entry above the one named after tela but keeps that entry itself on
        // the stack.
        getFragmentManager().popBackStack(tela.getName(), 0);
    }

    protected boolean isFragmentAtivo(Class<?>... tela) {
        // An empty tela list leaves this false; the loop stops at the first class whose fragment
        // is found and visible.
        boolean b = false;

        for(Class<?> c : tela) {
            Fragment f = getFragmentManager().findFragmentByTag(c.getName());
            if(f != null && f.isVisible()) {
                b = true;
                break;
            }
        }
        return b;
    }

    protected void iniciarNovaPilhaFragment(Class<?> tela) {
    }


    protected void adicionarFragmentPilha(Class<?> tela) {
    }

    /**
     * Recebe uma mensagem para a tela corrente; por padrao nao faz nada.
     */
    public void avisarActivity(long operacaoID, Object ... parametros) {}
}
