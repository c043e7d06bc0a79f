package mob10.android.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Conversoes e contas de datas. Os padroes sao os do SimpleDateFormat; um padrao null usa
 * PADRAO (dia, mes e ano), o mesmo na formatacao e na leitura.
 */
public class DataUtil {

	private static final String PADRAO = "dd/MM/yyyy";

	private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
			"Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};

	/**
	 * Le a data com o padrao informado, de forma leniente (o padrao do SimpleDateFormat, que aceita
	 * "hh" com horas de 0 a 23). Texto null ou vazio da null (as consultas de retorno trazem '' como
	 * data, os contatos sem aniversario null); texto que nao pode ser lido lanca
	 * IllegalArgumentException, que RecebimentoCobranca transforma na mensagem de data invalida.
	 */
	public static Date transformaDate(String data, String padrao) {
		if (data == null || data.length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(padrao == null ? PADRAO : padrao).parse(data);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Formata a data com o padrao informado. Uma data null (de um texto vazio, como o aniversario
	 * de um contato sem data) da "".
	 */
	public static String formataData(Date data, String padrao) {
		if (data == null)
			return "";
		return new SimpleDateFormat(padrao == null ? PADRAO : padrao).format(data);
	}

	/**
	 * Hoje, no inicio do dia.
	 */
	public static Date getDateInicio() {
		return inicioDoDia(new Date());
	}

	/**
	 * O inicio do dia informado; mes vai de 1 a 12.
	 */
	public static Date getDateInicio(int ano, int mes, int dia) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(ano, mes - 1, dia);
		return c.getTime();
	}

	public static int getAno(Date data) {
		return campo(data, Calendar.YEAR);
	}

	/**
	 * Mes de 1 a 12.
	 */
	public static int getMes(Date data) {
		return campo(data, Calendar.MONTH) + 1;
	}

	public static int getDia(Date data) {
		return campo(data, Calendar.DAY_OF_MONTH);
	}

	/**
	 * Nome do mes de 1 a 12.
	 */
	public static String retornaNomeMes(Integer mes) {
		return MESES[mes - 1];
	}

	/**
	 * Dias de calendario entre as duas datas, sem contar as horas: hoje a tarde ate hoje 00:00 da 0.
	 */
	public static long diferencaEmDias(Date de, Date ate) {
		// Arredonda para absorver a hora a mais ou a menos do horario de verao.
		return Math.round((inicioDoDia(ate).getTime() - inicioDoDia(de).getTime()) / (double) TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * Minutos inteiros de uma data ate a outra.
	 */
	public static long diferencaEmMinutos(Date de, Date ate) {
		return TimeUnit.MILLISECONDS.toMinutes(ate.getTime() - de.getTime());
	}

	public static Date somarQtdDias(int dias, Date data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.add(Calendar.DAY_OF_MONTH, dias);
		return c.getTime();
	}

	private static Date inicioDoDia(Date data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static int campo(Date data, int campo) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		return c.get(campo);
	}
}
