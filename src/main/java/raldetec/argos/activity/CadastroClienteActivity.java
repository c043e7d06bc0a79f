/*
 * Client registration screen. The parent onCreate checks the databases first, then the layout is
 * inflated and a ClientePagerAdapter fills a ViewPager whose pages the TabLayout mirrors as tabs.
 */
package raldetec.argos.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import raldetec.argos.R;
import raldetec.argos.activity.ui.main.ClientePagerAdapter;
import raldetec.argos.util.Constantes;
import raldetec.argos.util.Util;

public class CadastroClienteActivity extends ArgosActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_cliente);

        //Inicia o adaptador para popular os fragmentos
        ClientePagerAdapter sectionsPagerAdapter = new ClientePagerAdapter(this, getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        // Runs after setAdapter so the tabs are built from the adapter's pages.
        tabs.setupWithViewPager(viewPager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Cadastrar Cliente");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded on every resume so the shared field names this screen while it is in front; the
        // result of isHorarioTrabalho is discarded.
        Constantes.activityAberta = this.getClass();
        Util.isHorarioTrabalho();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
