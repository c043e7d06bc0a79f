/*
 * Hosts the performance screen: a ViewPager paged by DesempenhoPagerAdapter, a TabLayout linked to
 * it, and an action bar with an up button and a fixed title.
 */
package raldetec.argos.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import raldetec.argos.R;
import raldetec.argos.activity.ui.main.DesempenhoPagerAdapter;
import raldetec.argos.util.Constantes;

public class DesempenhoActivity extends ArgosActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desempenho);

		DesempenhoPagerAdapter sectionsPagerAdapter = new DesempenhoPagerAdapter(this, getSupportFragmentManager());
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Meu Desempenho");

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so Constantes.activityAberta holds this class
		// while the screen is visible.
		Constantes.activityAberta = getClass();
	}
	
}
