/*
 * Mutable record with public fields; the no-argument constructor leaves references null and
 * bloqueado at 0.
 */
package raldetec.argos.entity;

import java.math.BigDecimal;

public class PrecoCusto {
    public String codigo;
    public BigDecimal percentual;
    public BigDecimal quantidade;
    public String cor;
    public int bloqueado;

    public PrecoCusto(String codigo, BigDecimal percentual, String cor, int bloqueado) {
        // Pads two spaces on each side, so "A1" is stored as "  A1  " and a null codigo becomes "
        // null  ".
        this.codigo = "  " + codigo + "  ";
        this.percentual = percentual;
        this.cor = cor;
        this.bloqueado = bloqueado;
    }

    public PrecoCusto() {
    }
}
