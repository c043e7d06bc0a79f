/*
 * Turns horizontal fling gestures into swipe notices for a host activity. onFling filters each
 * fling by vertical drift, horizontal distance and horizontal speed. avisarActivity then passes
 * one of two codes, together with the constructor's parameters, to whichever of the three activity
 * types has been set.
 */
package mob10.android.framework.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import mob10.android.framework.activity.GenericActivity;
import mob10.android.framework.activity.GenericListActivity;
import mob10.android.framework.activity.GenericTabActivity;

public class IdentificadorMovimentoListener extends GestureDetector.SimpleOnGestureListener{
   private Object parametros[] = null;
   
   private GenericActivity activity;

   private GenericTabActivity tabActivity;

   private GenericListActivity listActivity;

   /**
    * Thresholds are raw pixels, and pixels per second for speed, taken from MotionEvent and not
    * scaled by density.
    */
   private static final int VELOCIDADE_MIN_MOVIMENTO = 100;

   private static final int DISTANCIA_MIN_MOVIMENTO_X = 120;

   private static final int DISTANCIA_MIN_Y = 250;
   
   public static final long AVISO_DIREITA_ESQUERDA = 29784L;

   public static final long AVISO_ESQUERDA_DIREITA = 238762L;

   public IdentificadorMovimentoListener(Object... prametros) {
      this.parametros = prametros;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
         // Flings that drift more than 250 px vertically are ignored. Example: moving from x=400
         // to x=250 at velocityX=-300 gives a distance of 150 > 120 and a speed of 300 > 100, so
         // the right-to-left notice is sent.
         if(Math.abs(e1.getY() - e2.getY()) > DISTANCIA_MIN_Y){
            return false;
         }
         // movimento da direita para a esquerda
         if (e1.getX() - e2.getX() > DISTANCIA_MIN_MOVIMENTO_X
             && Math.abs(velocityX) > VELOCIDADE_MIN_MOVIMENTO) {
            avisarActivity(AVISO_DIREITA_ESQUERDA);
         }
         // movimento da esquerda para a direita
         else if (e2.getX() - e1.getX() > DISTANCIA_MIN_MOVIMENTO_X
                  && Math.abs(velocityX) > VELOCIDADE_MIN_MOVIMENTO) {
            avisarActivity(AVISO_ESQUERDA_DIREITA);
         }
      }
      catch (Exception e) {
      }
      // Always returns false, so the gesture is never reported as consumed; exceptions thrown
      // during the checks are swallowed.
      return false;
   }

   private void avisarActivity(long mode) {
      // Only one activity is notified, checked in the order plain, tab, list; when none is set,
      // nothing happens.
      if(activity != null)
         activity.avisarActivity(mode, parametros);
      else if(tabActivity != null)
         tabActivity.avisarActivity(mode, parametros);
      else if(listActivity != null)
         listActivity.avisarActivity(mode, parametros);
   }

   public void setActivity(GenericActivity activity) {
      this.activity = activity;
   }
   
   public void setTabActivity(GenericTabActivity activity){
      this.tabActivity = activity;
   }
   
   public void setListActivity(GenericListActivity activity){
      this.listActivity = activity;
   }

}
