/*
 * Immutable holder of a label, an icon int and an option int; toString returns only the label.
 */
package raldetec.argos.entity;

public class AcaoMenu {
    public final String text;
    public final int icon;
    public final  int opcao;

    public AcaoMenu(String text, int icon, int opcao) {
        this.text = text;
        this.icon = icon;
        this.opcao = opcao;
    }

    @Override
    public String toString() {
        return text;
    }
}
