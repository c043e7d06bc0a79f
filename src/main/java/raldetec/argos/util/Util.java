package raldetec.argos.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.activity.ArgosActionBarActivity;
import raldetec.argos.activity.ArgosActivity;
import raldetec.argos.activity.ArgosTabActivity;
import raldetec.argos.activity.Pedido;
import raldetec.argos.bd.RepositorioHorario;
import raldetec.argos.bd.RepositorioOperacoesPedido;
import raldetec.argos.entity.dominio.RepetirPrecoEnum;
import raldetec.argos.entity.dominio.SituacaoRascunhoEnum;

/**
 * Classe que contem metodos de uso geral.
 */
public class Util {

    /**
     * Metodo que compara a versao atual do sistema com uma versao de referencia
     * <p>
     * Retorna true quando a versao informada como parametro for MENOR que a versao de referencia.
     *
     * @param versaoCampo    : versao atual do sistema, que deve ser informada.
     * @param versaoReferencia : versao de referencia para a comparacao.
     */
    public static boolean versaoDesatualizada(String versaoCampo, String versaoReferencia) {

        boolean valor = false;

        // A null string, one shorter than five characters or one without a dot yields false
        // without parsing.
        if (versaoCampo != null && versaoCampo.length() >= 5 && versaoCampo.contains(".")
                && versaoReferencia != null && versaoReferencia.length() >= 5 && versaoReferencia.contains(".")) {
            // A non-numeric part or fewer than three parts throws in here, and the result stays
            // false.
            try {
                String v[] = versaoCampo.trim().split("\\.");
                String vr[] = versaoReferencia.trim().split("\\.");

                // Compares the first three dot-separated parts as integers, major first, so
                // "1.10.0" is newer than "1.9.0". "1.2.10" against "1.3.0" gives true, and equal
                // versions give false. Parts after the third are ignored.
                if (Integer.valueOf(v[0]) < Integer.valueOf(vr[0])
                        || (Integer.valueOf(v[0]).equals(Integer.valueOf(vr[0]))
                        && (Integer.valueOf(v[1]) < Integer.valueOf(vr[1])
                        || (Integer.valueOf(v[1]).equals(Integer.valueOf(vr[1]))
                        && Integer.valueOf(v[2]) < Integer.valueOf(vr[2]))))) {
                    valor = true;
                }
            } catch (Exception e) {
            }
        }

        return valor;
    }

    /**
     * Metodo para tratar opcao repeticao de itens
     *
     * @param tela : Activity que chama o metodo.
     */
    public static void opcaoRepeticaoItens(ArgosActivity tela, String codigoPedido, RepetirPrecoEnum repetir, String codigoPedidoRepetido,
                                           String codigoCliente, int msg, boolean reiniciar) {
        try {

            // Draft state and the repetirPrecos flag are set before the repeat and stay set if it
            // fails.
            Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
            Constantes.repetirPrecos = false;

            // What repetirPedidoRascunho returns is stored on the calling screen under
            // "PRODUTOS_INEXISTENTES".
            tela.setParametroString("PRODUTOS_INEXISTENTES",
                    RepositorioOperacoesPedido.instance().repetirPedidoRascunho(codigoPedido,
                            repetir, codigoPedidoRepetido, codigoCliente));

            // With reiniciar, the restart flag is raised and the current screen finishes instead
            // of opening a new Pedido screen.
            if (reiniciar) {
                Constantes.reiniciarTelaPedido = true;
                tela.finish();
            } else {
                tela.comecarNovaActivity(Pedido.class, false);
            }


        } catch (Throwable t) {
            // Any Throwable, Errors included, deletes the draft and shows dialog msg.
            t.printStackTrace();
            RepositorioOperacoesPedido.instance().excluirRascunho();
            tela.showDialog(msg);
        }
    }

    /**
     * Metodo para tratar opcao repeticao de itens.
     *
     * @param tela : Activity que chama o metodo.
     */
    public static void opcaoRepeticaoItens(ArgosTabActivity tela, String codigoPedido, RepetirPrecoEnum repetir, String codigoPedidoRepetido,
                                           String codigoCliente, int msg, boolean reiniciar) {

        // Same steps as the ArgosActivity overload; the three overloads must stay in step.
        try {

            Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
            Constantes.repetirPrecos = false;

            tela.setParametroString("PRODUTOS_INEXISTENTES",
                    RepositorioOperacoesPedido.instance().repetirPedidoRascunho(codigoPedido,
                            repetir, codigoPedidoRepetido, codigoCliente));

            if (reiniciar) {
                Constantes.reiniciarTelaPedido = true;
                tela.finish();
            } else {
                tela.comecarNovaActivity(Pedido.class, false);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            RepositorioOperacoesPedido.instance().excluirRascunho();
            tela.showDialog(msg);
        }
    }

    /**
     * Metodo para tratar opcao repeticao de itens
     *
     * @param tela : Activity que chama o metodo.
     */
    public static void opcaoRepeticaoItens(ArgosActionBarActivity tela, String codigoPedido, RepetirPrecoEnum repetir, String codigoPedidoRepetido,
                                           String codigoCliente, int msg, boolean reiniciar) {
        // Same steps as the ArgosActivity overload; the three overloads must stay in step.
        try {

            Constantes.situacaoRascunho = SituacaoRascunhoEnum.NOVO_PEDIDO;
            Constantes.repetirPrecos = false;

            tela.setParametroString("PRODUTOS_INEXISTENTES",
                    RepositorioOperacoesPedido.instance().repetirPedidoRascunho(codigoPedido,
                            repetir, codigoPedidoRepetido, codigoCliente));

            if (reiniciar) {
                Constantes.reiniciarTelaPedido = true;
                tela.finish();
            } else {
                tela.comecarNovaActivity(Pedido.class, false);
            }


        } catch (Throwable t) {
            t.printStackTrace();
            RepositorioOperacoesPedido.instance().excluirRascunho();
            tela.showDialog(msg);
        }
    }

    /**
     * Metodo responsavel por calcular o total do item do pedido.
     *
     * @param quantidade : quantidade do produto informada pelo vendedor.
     * @param preco      : Preco de venda do produto informado pelo vendedor.
     * @param desconto   : desconto utilizado para calcular o preco de venda do produto, informado pelo vendedor.
     * @return : valor calculado
     */
    public static BigDecimal calcularTotal(BigDecimal quantidade, BigDecimal preco, BigDecimal desconto) {
        // Quantity times price is truncated (ROUND_DOWN) to casasDecimaisOperacao places before
        // any discount. With 2 places: 3 x 10.00 = 30.00; a discount of 5 gives rate 0.0500, 30.00
        // x 0.0500 = 1.50, and the total is 28.50.
        BigDecimal total = quantidade.multiply(preco).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);

        // With Pedido_UnificarDesconto set, the discount argument is ignored and the total is just
        // quantity times price.
        if (!Parametros.Pedido_UnificarDesconto) {
            // The rate is divided at twice the scale so small percentages are not truncated to
            // zero first. With 2 places, a discount of 0.5 becomes 0.0050 instead of 0.00.
            total = total.subtract((total.multiply(desconto.divide(Util.bigDecimal("100"), Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN)));
        }

        return total;
    }

    /**
     * Metodo responsavel por calcular o desconto do item do pedido.
     *
     * @param tabela : Preco de tabela do produto.
     * @param venda  : Preco de venda do produto informado pelo vendedor.
     * @return : valor calculado
     */
    public static BigDecimal calcularDesconto(BigDecimal tabela, BigDecimal venda) {
        BigDecimal cem = Util.bigDecimal("100");
        // Gives the percentage below the table price, truncated at each step. Example: table
        // 100.00 and sale 87.50 give 12.50 x 100 = 1250.00, divided by 100.00 = 12.50. A zero
        // table price makes divide throw ArithmeticException, and a sale above table gives a
        // negative value.
        BigDecimal desconto = ((tabela.subtract(venda)).multiply(cem)).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN).divide(tabela, Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
        return desconto;
    }

    /**
     * Metodo responsavel por calcular o preco de venda do produto.
     *
     * @param tabela   : Preco de tabela do produto.
     * @param desconto : desconto utilizado para calcular o preco de venda do produto, informado pelo vendedor.
     */
    public static BigDecimal calcularPreco(BigDecimal tabela, BigDecimal desconto) {
        BigDecimal cem = Util.bigDecimal("100");
        // Inverse of calcularDesconto: 100.00 x (1 - 0.1250) = 87.50, truncated to the operation
        // scale.
        BigDecimal preco = (tabela.multiply((Util.bigDecimal("1").subtract((desconto.divide(cem, Util.casasDecimaisOperacao() * 2, BigDecimal.ROUND_DOWN))))).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN));
        return preco;
    }

    /**
     * Transforma uma string em um tipo de dado BigDecimal.
     *
     * @param valor : String que contem o valor desejado.
     * @return : Valor informado pelo parametro em formato BigDecimal
     */
    private static BigDecimal bigDecimal(String valor) {
        // Every constant passes through here so it carries the operation scale; with 2 places
        // "100" becomes 100.00.
        return new BigDecimal(valor).setScale(Util.casasDecimaisOperacao(), BigDecimal.ROUND_DOWN);
    }


    /**
     * Metodo para efetuar requisicoes web via metodo HTTP GET.
     *
     * @param url     : URL do webservice.
     * @param context : activity que efetuou a chamada
     */
    public static String doGet(String url, Context context) throws Exception {
        // On API level 27 and lower, HTTPS URLs containing "argos" in any case go through a
        // TrustManager built only from the argos.cer asset. Every other URL uses the platform's
        // default trust. doPost uses the same condition, and the two must stay in step.
        if (Build.VERSION.SDK_INT <= 27 && url.toLowerCase().contains("argos") && url.toLowerCase().startsWith("https"))
            return doGetComCertificado(url, context);
        else
            return doGetSemCertificado(url);
    }

    private static String doGetComCertificado(String url, Context context) throws Exception {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream caInput = new BufferedInputStream(context.getAssets().open("argos.cer"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates an empty keystore, so the bundled certificate is its only entry
        // and the only anchor the TrustManager accepts.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context2 = SSLContext.getInstance("TLS");
        context2.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection httpUrlConnection = (HttpsURLConnection) new URL(url).openConnection();
        httpUrlConnection.setSSLSocketFactory(context2.getSocketFactory());

        String response = readString(httpUrlConnection.getInputStream());
        httpUrlConnection.disconnect();
        return response;
    }

    private static String doGetSemCertificado(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setDoInput(true);
        // Connecting fails after 3 seconds and each read after 5 seconds, with
        // SocketTimeoutException.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        conn.connect();

        String response = readString(conn.getInputStream());
        conn.disconnect();
        return response;
    }

    /**
     * Metodo para efetuar requisicoes web via metodo HTTP POST.
     *
     * @param url  : URL do webservice.
     * @param json : JSON que sera passado para o webservice, como parametro.
     */
    public static String doPost(String url, String json, Context context) throws Exception {
        if (Build.VERSION.SDK_INT <= 27 && url.toLowerCase().contains("argos") && url.toLowerCase().startsWith("https"))
            return doPostComCertificado(url, json, context);
        else
            return doPostSemCertificado(url, json);
    }

    private static String doPostComCertificado(String url, String json, Context context) throws Exception {

        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream caInput = new BufferedInputStream(context.getAssets().open("argos.cer"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context2 = SSLContext.getInstance("TLS");
        context2.init(null, tmf.getTrustManagers(), null);

        // Content-Length must count UTF-8 bytes, not characters: "é" is one char but two bytes.
        byte[] postData = json.getBytes(StandardCharsets.UTF_8);
        int postDataLength = postData.length;


        // Create connection

        HttpsURLConnection httpUrlConnection = (HttpsURLConnection) new URL(url).openConnection();
        httpUrlConnection.setSSLSocketFactory(context2.getSocketFactory());
        httpUrlConnection.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply is read as the response instead of the POST
        // being sent again.
        httpUrlConnection.setInstanceFollowRedirects(false);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setRequestProperty("Content-Type", "application/json");
        httpUrlConnection.setRequestProperty("charset", "utf-8");
        httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        httpUrlConnection.setUseCaches(false);

        try (DataOutputStream wr = new DataOutputStream(httpUrlConnection.getOutputStream())) {
            wr.write(postData);
        }

        // getInputStream throws IOException for HTTP status 400 and above, so the caller gets an
        // exception instead of the error body.
        String response = readString(httpUrlConnection.getInputStream());
        httpUrlConnection.disconnect();
        return response;
    }

    private static String doPostSemCertificado(String url, String json) throws IOException {
        byte[] postData = json.getBytes(StandardCharsets.UTF_8);
        int postDataLength = postData.length;

        // Create connection
        HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setInstanceFollowRedirects(false);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setRequestProperty("Content-Type", "application/json");
        httpUrlConnection.setRequestProperty("charset", "utf-8");
        httpUrlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        httpUrlConnection.setUseCaches(false);

        try (DataOutputStream wr = new DataOutputStream(httpUrlConnection.getOutputStream())) {
            wr.write(postData);
        }

        String response = readString(httpUrlConnection.getInputStream());
        httpUrlConnection.disconnect();
        return response;
    }

    public static String readString(InputStream in) throws IOException {
        byte[] ret = readBytes(in);
        // Bytes are decoded with the platform default charset.
        return new String(ret);
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        try {
            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // we need to know how may bytes were read to write them to the byteBuffer
            int len;
            // read returns -1 at end of stream. The 1024-byte buffer only sets the chunk size, not
            // a limit on the total.
            while ((len = inputStream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, len);
            }

            // and then we can return your byte array.
            return byteBuffer.toByteArray();

        } finally {
            // Both streams are closed here, so the caller's stream is closed even when reading
            // fails.
            byteBuffer.close();
            inputStream.close();
        }
    }

    public static void testeHorarioTrabalho222() {
        // teste checkin fora do horario de trabalho
        Repositorio.comecarTransacao("Argos.db3");
        Repositorio.getDataBase("Argos.db3").execSQL("DROP TABLE IF EXISTS VendedorHorario");
        Repositorio.getDataBase("Argos.db3").execSQL("" +
                "CREATE TABLE IF NOT EXISTS [VendedorHorario] " +
                "\t\t([dia] TEXT, " +
                "\t\t[horaInicio] TEXT, " +
                "\t\t[horaFim] TEXT) ");

        Repositorio.finalizarTransacao("Argos.db3");


        Repositorio.comecarTransacao("Argos.db3");

        Repositorio.finalizarTransacao("Argos.db3");
    }

    /***
     *
     * @return Verifica se pode realizar o checkin
     */
    public static boolean isHorarioTrabalho() {
        // With no work interval configured, check-in is always allowed.
        boolean podeCheckin = true;
        Cursor c = null;
        try {
            if (!RepositorioHorario.instance().verificaIntervaloTrabalho()) {
                return podeCheckin;
            }

            Calendar atual = Calendar.getInstance();
            c = RepositorioHorario.instance().intervaloTrabalho(diaSemana(atual.get(Calendar.DAY_OF_WEEK)));

            if (c != null) {
                // Once a schedule cursor exists, check-in is refused unless now falls inside at
                // least one interval, so an empty cursor refuses.
                podeCheckin = false;
                while (c.moveToNext()) {
                    String horaInicio = c.getString(0);
                    String horaFim = c.getString(1);

                    if (horaInicio != null && horaFim != null) {
                        String h[] = horaInicio.split("\\:");
                        Calendar inicio = Calendar.getInstance();
                        // Times are "HH:mm" applied to today's date. The window runs from
                        // start:00.000 to end:59.000, so 08:00-12:00 accepts 12:00:59 but not
                        // 12:01. An interval whose end is before its start, such as 22:00-02:00,
                        // never matches.
                        inicio.set(Calendar.HOUR_OF_DAY, Integer.valueOf(h[0]));
                        inicio.set(Calendar.MINUTE, Integer.valueOf(h[1]));
                        inicio.set(Calendar.SECOND, 0);
                        inicio.set(Calendar.MILLISECOND, 0);

                        String f[] = horaFim.split("\\:");
                        Calendar fim = Calendar.getInstance();
                        fim.set(Calendar.HOUR_OF_DAY, Integer.valueOf(f[0]));
                        fim.set(Calendar.MINUTE, Integer.valueOf(f[1]));
                        fim.set(Calendar.SECOND, 59);
                        fim.set(Calendar.MILLISECOND, 0);

                        if ((atual.compareTo(inicio) >= 0) && (atual.compareTo(fim) <= 0)) {
                            podeCheckin = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A malformed time, with no colon or not numeric, lands here and returns what was
            // decided so far: false unless an earlier row matched.
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
            return podeCheckin;
        }

        try {
            c.close();
        } catch (Throwable t) {
        }

        return podeCheckin;
    }

    public static String intervaloTrabalhoFormatado() {
        // Stays null when no interval is configured or on any exception.
        String ret = null;
        try {
            if (RepositorioHorario.instance().verificaIntervaloTrabalho()) {
                Calendar atual = Calendar.getInstance();
                String dia = diaSemana(atual.get(Calendar.DAY_OF_WEEK));
                Cursor c = RepositorioHorario.instance().intervaloTrabalho(dia);

                if (c != null) {
                    while (c.moveToNext()) {
                        String horaInicio = c.getString(0);
                        String horaFim = c.getString(1);

                        // Rows with equal start and end are left out. The result reads like "SEG:
                        // 08:00-12:00 / 13:30-18:00", or "SEG: Sem Expediente" when no row
                        // remains.
                        if (horaInicio != null && horaFim != null && !horaInicio.equals(horaFim)) {
                            if (ret == null) {
                                ret = horaInicio + "-" + horaFim;
                            } else {
                                ret += " / " + horaInicio + "-" + horaFim;
                            }
                        }
                    }
                    c.close();
                }

                if (ret == null) {
                    ret = dia + ": Sem Expediente";
                } else {
                    ret = dia + ": " + ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    private static String diaSemana(int id) {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); any other value gives null.
        if (id == 1) {
            return "DOM";
        } else if (id == 2) {
            return "SEG";
        } else if (id == 3) {
            return "TER";
        } else if (id == 4) {
            return "QUA";
        } else if (id == 5) {
            return "QUI";
        } else if (id == 6) {
            return "SEX";
        } else if (id == 7) {
            return "SAB";
        }
        return null;
    }

    /**
     * @return : quantidade de casas decimais utilizadas pelo metodo de arredondamento de valores
     */
    public static int casasDecimaisOperacao() {
        return (Parametros.Pedido_QuantidadeCasasDecimais <= 0) ? 2
                : Parametros.Pedido_QuantidadeCasasDecimais;
    }

    /**
     * Remove separadores de milhar da parte inteira de um valor, mantendo a parte decimal.
     *
     * @param valor : valor formatado.
     */
    public static String separarCasasDecimais(String valor) {
        // Keeps the last casas+1 characters (decimal separator plus decimals) and strips commas
        // and dots from the rest. With 2 places, "1.234,56" becomes "1234,56" and "1,234.56"
        // becomes "1234.56". A string shorter than casas+1 characters throws
        // StringIndexOutOfBoundsException.
        return valor.substring(0, valor.length() - (Util.casasDecimaisOperacao() + 1)).replace(",", "").replace(".", "") +
                valor.substring(valor.length() - (Util.casasDecimaisOperacao() + 1), valor.length());
    }

    /**
     * Retorna um UUID gerado a partir da combinacao do identificador informado, com horario atual.
     *
     * @param tag : identificador.
     * @return : UUID gerado.
     */
    public static String retornaUUID(String tag) {
        Calendar data = Calendar.getInstance();
        String s = UUID.randomUUID().toString().replace("-", "");
        int lengh = s.length();
        // Takes seven hex characters; the end index skips the last one.
        s = s.substring(lengh - 8, lengh - 1);

        // Layout is tag-YYYY-MMDD-HHmm-ssSSS followed by the random characters. Calendar.MONTH is
        // zero-based, so values from 9 up need no leading zero. Milliseconds are padded to three
        // digits: 7 becomes "007" and 45 becomes "045".
        return tag + "-" + data.get(Calendar.YEAR) + "-" +
                (data.get(Calendar.MONTH) >= 9
                        ? data.get(Calendar.MONTH) + 1
                        : "0" + (data.get(Calendar.MONTH) + 1)) +
                (data.get(Calendar.DAY_OF_MONTH) >= 10
                        ? data.get(Calendar.DAY_OF_MONTH)
                        : "0" + data.get(Calendar.DAY_OF_MONTH)) +
                "-" +
                (data.get(Calendar.HOUR_OF_DAY) >= 10
                        ? data.get(Calendar.HOUR_OF_DAY)
                        : "0" + data.get(Calendar.HOUR_OF_DAY)) +
                (data.get(Calendar.MINUTE) >= 10
                        ? data.get(Calendar.MINUTE)
                        : "0" + data.get(Calendar.MINUTE)) +
                "-" +
                (data.get(Calendar.SECOND) >= 10
                        ? data.get(Calendar.SECOND)
                        : "0" + data.get(Calendar.SECOND)) +
                (data.get(Calendar.MILLISECOND) >= 10
                        ? (data.get(Calendar.MILLISECOND) >= 100
                        ? data.get(Calendar.MILLISECOND)
                        : "0" + data.get(Calendar.MILLISECOND))
                        : "00" + data.get(Calendar.MILLISECOND)) +
                s;
    }

    /**
     * Complementa o valor informado com a quantidade de zeros informada.
     *
     * @param valor : valor a ser complementado
     * @param tamanho : tamanho final que o valor deve ficar. Caso o valor passado seja menor que o tamanho,
     *                os zeros a esquerda serao incrementados. Sendo o valor igual ou maior que o tamanho,
     *                os caracteres sao contados da direita para a esquerda, ate completar o tamanho.
     */
    public static String complementarComZero(String valor, int tamanho) {
        if (valor == null) {
            return null;
        }
        // Longer values keep their rightmost characters: ("123456", 4) gives "3456", ("42", 5)
        // gives "00042", and tamanho 0 gives "".
        if (valor.length() >= tamanho) {
            return valor.substring(valor.length() - tamanho, valor.length());
        }else {
            // adiciona zeros a esquerda
            while (valor.length() < tamanho) {
                valor = "0" + valor;
            }
        }
        return valor;
    }

    /**
     *  Metodo que retorna o device id do aparelho
     * */
    public static String getDeviceId(Context context) {

        String deviceId = null;

        try {
            // getDeviceId throws SecurityException without phone-state permission; catching it
            // lets the ANDROID_ID fallback run.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (Exception e) {

        }
        // A null or blank telephony id also falls back to Settings.Secure.ANDROID_ID.
        if (deviceId == null || deviceId.trim().equals("")) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

}
