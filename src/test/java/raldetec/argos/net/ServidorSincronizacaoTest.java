package raldetec.argos.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServidorSincronizacao;

/** O servidor de sincronizacao (stubs/) falando o protocolo de SincronizarDadosFTP e de usuario.asp. */
@RunWith(RobolectricTestRunner.class)
public class ServidorSincronizacaoTest {
	private FTPClient ftp;

	@Before
	public void conectar() throws Exception {
		ServidorSincronizacao.iniciar();
		ftp = new FTPClient();
		ftp.connect("demo.sync-server.example");
		assertTrue(ftp.login("demo.JoaoSilva", "JoaoSilva.demo"));
		ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
	}

	@After
	public void desconectar() throws Exception {
		ftp.disconnect();
	}

	@Test
	public void baseDoLoginTrazVendedorEEmpresa() throws Exception {
		assertEquals(1, ftp.listFiles("/tabelas/demo.JoaoSilva.zip").length);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("/tabelas/demo.JoaoSilva.zip", zip));
		File db = File.createTempFile("Argos", ".db3");
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			assertEquals("Argos.db3", z.getNextEntry().getName());
			Files.write(db.toPath(), z.readAllBytes());
		}
		SQLiteDatabase base = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = base.rawQuery("SELECT v.codigo, s.empresa, s.usuario, (SELECT COUNT(*) FROM PrecoProdutoBase) FROM Vendedor v, Sincronizacao s", null);
		assertTrue(c.moveToFirst());
		assertEquals("101|demo|JoaoSilva|3", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3));
		c.close();
		base.close();
	}

	@Test
	public void loteDePedidosRespondeOkComQuantidadeEGuardaBackup() throws Exception {
		File db = File.createTempFile("ArgosPedidos", ".db3");
		db.delete();
		SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(db, null);
		base.execSQL("CREATE TABLE Pedido (_id INTEGER PRIMARY KEY, numero TEXT)");
		base.execSQL("INSERT INTO Pedido (numero) VALUES ('1010001'), ('1010002')");
		base.close();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("ArgosPedidosTemp.db3"));
			z.write(Files.readAllBytes(db.toPath()));
		}
		assertTrue(enviarLote(zip.toByteArray(), "0101120000"));
		assertEquals("250-OK 2 pedidos importados", ftp.getReplyStrings()[0]);
		assertEquals(2, ServidorSincronizacao.pedidosImportados("demo.JoaoSilva"));
		assertEquals(zip.size(), ftp.listFiles("/backup/pedidos/bkp.demo.JoaoSilva.zip")[0].getSize());
	}

	@Test
	public void loteQueNaoEZipRespondeErr() throws Exception {
		assertFalse(enviarLote("nao sou um zip".getBytes(), "0101120001"));
		assertEquals(553, ftp.getReplyCode());
		assertTrue(ftp.getReplyStrings()[0].startsWith("553-ERR "));
		assertEquals(0, ftp.listFiles("/backup/pedidos/bkp.demo.JoaoSilva.zip").length);
	}

	@Test
	public void usuarioAspRespondeAMarcaDoUsuario() throws Exception {
		assertEquals("OK", usuarioAsp("JoaoSilva"));
		assertEquals("SUSP", usuarioAsp("MariaSouza"));
		ServidorSincronizacao.marcarUsuario("demo", "MariaSouza", "BLOCK");
		assertEquals("BLOCK", usuarioAsp("MariaSouza"));
	}

	/** Como SincronizarDadosFTP.uploadPedidos: STOR em /lotes e RNTO para /lotesOK, cuja resposta e o veredito. */
	private boolean enviarLote(byte[] lote, String dataHora) throws Exception {
		String nome = "lote.demo.JoaoSilva." + dataHora + ".zip";
		assertTrue(ftp.storeFile("/lotes/" + nome + ".tmp", new ByteArrayInputStream(lote)));
		return ftp.rename("/lotes/" + nome + ".tmp", "/lotesOK/" + nome);
	}

	private static String usuarioAsp(String usuario) throws Exception {
		URL url = new URL("https://sync-server.example/argosws/android/usuario.asp?emp=demo&usu=" + usuario + "&verArgos=1.0&sim=null");
		return new String(url.openStream().readAllBytes());
	}
}
