package raldetec.argos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipInputStream;

import mob10.android.framework.bd.Repositorio;

import org.apache.commons.net.ftp.FTPClient;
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
	}

	/** Repositorio keeps its open databases in a static map, which outlives the test's folder. */
	@After
	public void fecharBancos() {
		for (String nome : new String[] { "Argos.db3", "ArgosPedidos.db3", "ArgosTemp.db3", "ArgosPedidosTemp.db3", "PedidosInicial.db3" }) {
			Repositorio.fecharBD(nome);
		}
	}

	/**
	 * Installs the company database (Argos.db3) of seller João Silva, company demo, before the app opens it: as a sync
	 * does, it is downloaded from the stand-in sync server (stubs/), which builds it from the company schema.
	 */
	protected void instalarEmpresa() throws Exception {
		ServidorSincronizacao.iniciar();
		FTPClient ftp = new FTPClient();
		ftp.connect("demo.sync-server.example");
		ftp.login("demo.JoaoSilva", "JoaoSilva.demo");
		ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		boolean baixou = ftp.retrieveFile("/tabelas/demo.JoaoSilva.zip", zip);
		ftp.disconnect();
		if (!baixou) {
			throw new IOException("base da empresa nao baixada");
		}
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			z.getNextEntry();
			Files.copy(z, Paths.get(PASTA_BD + "Argos.db3"));
		}
	}
}
