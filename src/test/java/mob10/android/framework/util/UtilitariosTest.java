/*
 * Checks the framework helpers under Robolectric: Formatador's Brazilian number text, DataUtil's
 * parsing, formatting and day arithmetic, and ArquivoUtil's single-file zip round trip and copy;
 * the tests share only a TemporaryFolder, which JUnit makes anew for each test.
 */
package mob10.android.framework.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitariosTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void valorNoFormatoBrasileiroEDeVolta() {
		assertEquals("1.234,50", Formatador.formataValor("1234.5"));
		assertEquals("1.234,567", Formatador.formataValor("1234.567"));
		assertEquals("-0,10", Formatador.formataValor("-0.10"));
		// 1234 / 100.0 is the double 12.34, so the double overload gives two decimals after a
		// comma.
		assertEquals("12,34", Formatador.formataValor(1234 / 100.0));
		// Como RecebimentoCobranca le o valor exibido.
		assertEquals("1234567.89", Formatador.formataValor("1234567.89").replace(".", "").replace(",", "."));
		assertNotNull(Formatador.formataValor(Double.NaN));
		assertNotNull(Formatador.formataValor(1.0 / 0));
	}

	@Test
	public void dataDeTextoParaTextoELeitura() {
		Date d = DataUtil.transformaDate("2020-01-31 15:05:00", "yyyy-MM-dd hh:mm:ss");
		assertEquals("31/01/2020 15:05:00", DataUtil.formataData(d, "dd/MM/yyyy HH:mm:ss"));
		assertEquals("2020-01-31 00:00:00", DataUtil.formataData(d, "yyyy-MM-dd 00:00:00"));
		// The month argument counts from 1: getMes gives back 3, and retornaNomeMes(3) is the
		// third month's name.
		Date dia = DataUtil.getDateInicio(2020, 3, 9);
		assertEquals(dia, DataUtil.transformaDate(DataUtil.formataData(dia, null), null));
		assertEquals(3, DataUtil.getMes(dia));
		assertEquals("Março", DataUtil.retornaNomeMes(3));
		// d is in the afternoon and the next day's start is less than a day later, yet the
		// difference is 1, while the same day's start gives 0, so whole calendar days are counted.
		assertEquals(1, DataUtil.diferencaEmDias(d, DataUtil.getDateInicio(2020, 2, 1)));
		assertEquals(0, DataUtil.diferencaEmDias(d, DataUtil.getDateInicio(2020, 1, 31)));
	}

	@Test
	public void dataVaziaDaNullEIlegivelLanca() {
		// An empty text does not throw, and its result formats as an empty string.
		assertEquals("", DataUtil.formataData(DataUtil.transformaDate("", "yyyy-MM-dd HH:mm:ss"), "dd/MM/yy"));
		assertNull(DataUtil.transformaDate(null, "dd/MM/yyyy"));
		try {
			// A text shorter than the pattern must throw IllegalArgumentException; returning
			// normally reaches fail().
			DataUtil.transformaDate("12/03", "dd/MM/yyyy");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void zipEUnzipDevolvemOsMesmosBytes() throws Exception {
		File base = pasta.newFile("ArgosPedidosTemp.db3");
		byte[] dados = new byte[20000];
		// A fixed seed gives the same 20000 bytes on every run.
		new java.util.Random(7).nextBytes(dados);
		Files.write(base.toPath(), dados);
		String zip = pasta.getRoot() + "/ArgosPedidos.zip";
		String destino = pasta.getRoot() + "/volta.db3";

		assertTrue(ArquivoUtil.zipUnicoArquivo(base.getPath(), zip));
		try (ZipFile z = new ZipFile(zip)) {
			// The entry is named like the zip, though the source file is ArgosPedidosTemp.db3.
			assertNotNull(z.getEntry("ArgosPedidos.db3"));
		}
		assertTrue(ArquivoUtil.unzipUnicoArquivo(zip, destino));
		assertArrayEquals(dados, Files.readAllBytes(new File(destino).toPath()));
	}

	@Test
	public void copiaDeArquivoInexistenteDaFalse() {
		String destino = pasta.getRoot() + "/copia.db3";
		// A missing source gives false and leaves no destination file.
		assertFalse(ArquivoUtil.copiaArquivo(pasta.getRoot() + "/nao-existe.db3", destino));
		assertFalse(new File(destino).exists());
	}
}
