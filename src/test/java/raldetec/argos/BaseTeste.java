package raldetec.argos;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipInputStream;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import mob10.android.framework.bd.Repositorio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorSincronizacao;

/**
 * Base of the tests that touch files or databases. The code names the app's folder by the device
 * path /data/data/raldetec.argos, while Robolectric gives each test a fresh data folder: before each
 * test that path becomes a link to this test's folder, so both name the same files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeste {
	protected static final String PASTA_BD = "/data/data/raldetec.argos/databases/";

	@Before
	public void apontarPastaApp() throws Exception {
		Path pasta = Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		Path link = Paths.get("/data/data/raldetec.argos");
		Files.createDirectories(pasta.resolve("databases"));
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, pasta);
		// FileProvider keeps each authority's folders in a static cache, which would still name an earlier test's folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Repositorio keeps its open databases in a static map, which outlives the test's folder. */
	@After
	public void fecharBancos() {
		for (String nome : new String[] { "Argos.db3", "ArgosPedidos.db3", "ArgosTemp.db3", "ArgosPedidosTemp.db3", "PedidosInicial.db3" }) {
			Repositorio.fecharBD(nome);
		}
	}

	/** Runs SQL with parameters on the database, open by the app or not yet. */
	protected static void sql(String banco, String sql, Object... valores) {
		SQLiteDatabase bd = Repositorio.getDataBase(banco);
		if (bd != null) {
			bd.execSQL(sql, valores);
		} else {
			bd = SQLiteDatabase.openDatabase(PASTA_BD + banco, null, 0);
			bd.execSQL(sql, valores);
			bd.close();
		}
	}

	protected static String texto(Activity tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}

	protected static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	/**
	 * Installs the company database (Argos.db3) of seller João Silva, company demo, before the app opens it. The stand-in
	 * sync server (stubs/) builds it from the company schema and data, without starting its FTP and HTTPS servers. The given
	 * statements then run on it, for data a test adds to the company's.
	 */
	protected void instalarEmpresa(String... sqlEmpresa) throws Exception {
		File zip = File.createTempFile("Argos", ".zip");
		ServidorSincronizacao.construirBase("demo.JoaoSilva", zip);
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
			z.getNextEntry();
			Files.copy(z, Paths.get(PASTA_BD + "Argos.db3"));
		}
		zip.delete();
		SQLiteDatabase bd = SQLiteDatabase.openDatabase(PASTA_BD + "Argos.db3", null, 0);
		for (String sql : sqlEmpresa) {
			bd.execSQL(sql);
		}
		bd.close();
	}
}
