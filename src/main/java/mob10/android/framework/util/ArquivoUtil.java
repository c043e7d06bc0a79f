package mob10.android.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Operacoes com arquivos pelo caminho completo. Nenhuma lanca excecao: uma falha da false.
 */
public class ArquivoUtil {

	public static boolean excluirArquivo(String arquivo) {
		return new File(arquivo).delete();
	}

	/**
	 * Copia substituindo o destino. Da false se a origem nao existe ou a copia falha.
	 */
	public static boolean copiaArquivo(String origem, String destino) {
		try (InputStream entrada = new FileInputStream(origem); OutputStream saida = new FileOutputStream(destino)) {
			copiar(entrada, saida);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean renomearArquivo(String origem, String destino) {
		return new File(origem).renameTo(new File(destino));
	}

	/**
	 * Cria o zip com uma unica entrada. A entrada leva o nome do zip com a extensao do arquivo,
	 * pois a copia temporaria ArgosPedidosTemp.db3 vai em ArgosPedidos.zip como ArgosPedidos.db3.
	 */
	public static boolean zipUnicoArquivo(String arquivo, String zip) {
		String nomeZip = new File(zip).getName();
		String nomeArquivo = new File(arquivo).getName();
		int pontoZip = nomeZip.lastIndexOf('.');
		int pontoArquivo = nomeArquivo.lastIndexOf('.');
		String entrada = (pontoZip > 0 ? nomeZip.substring(0, pontoZip) : nomeZip)
				+ (pontoArquivo > 0 ? nomeArquivo.substring(pontoArquivo) : "");
		try (InputStream origem = new FileInputStream(arquivo); ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip))) {
			saida.putNextEntry(new ZipEntry(entrada));
			copiar(origem, saida);
			saida.closeEntry();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Grava a primeira entrada do zip, qualquer que seja o nome dela, no arquivo de destino.
	 */
	public static boolean unzipUnicoArquivo(String zip, String destino) {
		try (ZipInputStream entrada = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry item = entrada.getNextEntry();
			while (item != null && item.isDirectory()) {
				item = entrada.getNextEntry();
			}
			if (item == null) {
				return false;
			}
			try (OutputStream saida = new FileOutputStream(destino)) {
				copiar(entrada, saida);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void copiar(InputStream entrada, OutputStream saida) throws Exception {
		byte[] buffer = new byte[8192];
		int lidos;
		while ((lidos = entrada.read(buffer)) > 0) {
			saida.write(buffer, 0, lidos);
		}
	}
}
