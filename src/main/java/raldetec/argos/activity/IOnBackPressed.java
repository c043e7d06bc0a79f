/*
 * Declares one callback, onBackPressed, whose boolean result reports how the press was handled.
 */
package raldetec.argos.activity;

public interface IOnBackPressed
{
	public boolean onBackPressed();
}
