/*
 * Checks the static discount rules in Descontos and the CpfCnpj mask. regras resets the shared
 * static state before each test, then sets the seller maximum, the automatic discount, two
 * quantity bands and the term discount. The tests read these back through the band lookup, the
 * larger of band and automatic discount, the seller ceiling and the price increase limit.
 */
package raldetec.argos.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DescontosTest {

	/**
	 * The String constructor keeps the scale, so 10.00 and 10.0 differ under assertEquals.
	 */
	private static BigDecimal bd(String valor) {
		return new BigDecimal(valor);
	}

	@Before
	public void regras() {
		// Descontos is static, so zerarDescontos must run first or one test's rules carry into the
		// next.
		Descontos.zerarDescontos();
		Descontos.setDescontoMaximoVendedor(bd("10.00"));
		Descontos.setDescontoAutomatico(bd("3.00"));
		Descontos.adicionarDescontoPorQuantidade(bd("10.00"), bd("2.00"));
		Descontos.adicionarDescontoPorQuantidade(bd("50.00"), bd("5.00"));
		Descontos.setDescontoPorPrazo(bd("1.50"));
	}

	@Test
	public void faixaDeQuantidadeEPiso() {
		// Below the 10.00 band there is no quantity discount; signum avoids a scale mismatch with
		// zero.
		assertEquals(0, Descontos.descontoPorQuantidade(bd("9.99")).signum());
		// 49.00 still falls in the 10.00 band; 50.00 reaches the 5.00 band.
		assertEquals(bd("2.00"), Descontos.descontoPorQuantidade(bd("49.00")));
		assertEquals(bd("5.00"), Descontos.descontoPorQuantidade(bd("50.00")));
		// At 10.00 the 3.00 automatic discount beats the 2.00 band; at 80.00 the 5.00 band wins.
		assertEquals(bd("3.00"), Descontos.maiorDesconto(bd("10.00")));
		assertEquals(bd("5.00"), Descontos.maiorDesconto(bd("80.00")));
	}

	@Test
	public void tetoDoVendedorComPrazo() {
		// The 10.00 seller maximum plus the 1.50 term discount gives 11.50.
		assertEquals(bd("11.50"), Descontos.getDescontoMaximoVendedorComAdicional());
	}

	@Test
	public void aumentoDePreco() {
		// Sem aumento maximo informado nao ha limite.
		assertTrue(Descontos.aumentoLiberado(bd("10.00"), bd("99.00")));
		Descontos.setAumentoMaximo(bd("5.00"));
		// 5.00 percent over 10.00 gives 10.50, the highest price allowed, so 10.51 is refused.
		assertEquals(bd("10.50"), Descontos.aumentoMaximo(bd("10.00")));
		assertTrue(Descontos.aumentoLiberado(bd("10.00"), bd("10.50")));
		assertFalse(Descontos.aumentoLiberado(bd("10.00"), bd("10.51")));
		// zerarDescontos also clears the seller maximum, the bands and the automatic discount, so
		// both reads give zero.
		Descontos.zerarDescontos();
		assertEquals(0, Descontos.getDescontoMaximoVendedorComAdicional().signum());
		assertEquals(0, Descontos.maiorDesconto(bd("80.00")).signum());
	}

	@Test
	public void mascarasDeCpfECnpj() {
		// 11 digits get the CPF mask and 14 the CNPJ mask; other input comes back as given, and
		// null stays null.
		assertEquals("123.456.789-01", new CpfCnpj("12345678901").getCpfCnpj());
		assertEquals("12.345.678/0001-90", new CpfCnpj("12345678000190").getCpfCnpj());
		assertEquals("12.345", new CpfCnpj("12.345").getCpfCnpj());
		assertNull(new CpfCnpj(null).getCpfCnpj());
	}
}
