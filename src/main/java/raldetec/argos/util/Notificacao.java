/*
 * Posts and cancels the app's status-bar notices for unsent orders, a new data update and a newer
 * app version. All paths go through notifica or cancelaNotificacao, which share one lazily fetched
 * NotificationManager. Each kind of notice has its own ID, so posting again replaces that notice
 * and cancelling removes only that kind. A tap opens the activity recorded in
 * Constantes.activityAberta, falling back to TelaInicial, except for the version notice, which
 * opens the store page for this package.
 */
package raldetec.argos.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import mob10.android.framework.bd.Repositorio;

import raldetec.argos.R;
import raldetec.argos.activity.TelaInicial;
import raldetec.argos.bd.RepositorioPedido;
import raldetec.argos.bd.RepositorioSincronizacao;

public class Notificacao {
	/**
	 * Fetched from the first Context passed in and reused after that.
	 */
	private static NotificationManager mNotificationManager;

	/**
	 * The three IDs are distinct and also serve as PendingIntent request codes, so each notice
	 * keeps its own pending intent.
	 */
	private static int NOTFICATION_PEDIDOS_NAO_ENVIADOS = 1;
	private static int NOTFICATION_NOVA_TABELA = 2;
	private static int NOTFICATION_NOVA_VERSAO_ARGOS = 3;
	
	public static void cancelaNotificacaoVersaoArgos(Context context) {
		cancelaNotificacao(context, NOTFICATION_NOVA_VERSAO_ARGOS);
	}
	
	public static void cancelaNotificacaoNovaTabela(Context context) {
		cancelaNotificacao(context, NOTFICATION_NOVA_TABELA);
	}
	
	/**
	 * A positive table sequence number posts the data-update notice, and null or zero cancels it.
	 * The version notice is checked only when versaoArgos is non-empty, so an empty value leaves
	 * any posted version notice in place. Exceptions are swallowed, so a failure in the version
	 * step leaves the data notice already posted.
	 */
	public static void notificaAtualizacoes(Context context, Integer numeroSequenciaTabela, String data, String versaoArgos) {
		try {
			Intent notificationIntent;

			if (numeroSequenciaTabela != null && numeroSequenciaTabela > 0) {
				// Stores the default in the shared field, so later calls also see TelaInicial.
				if (Constantes.activityAberta == null) {
					Constantes.activityAberta = TelaInicial.class;
				}
				notificationIntent = new Intent(context, Constantes.activityAberta);
				// With SINGLE_TOP, an instance already at the top of the stack receives the intent
				// instead of a new one being started.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				notifica(context, NOTFICATION_NOVA_TABELA, "Nova atualização dos dados", "Nova atualização dos dados", "Enviada em " + data, R.drawable.argos_notificacao, notificationIntent);
			} else {
				cancelaNotificacaoNovaTabela(context);
			}

			if (versaoArgos != null && versaoArgos.length() > 0) {
				// The two database checks run before the store version is written through
				// RepositorioSincronizacao.
				Repositorio.checarBD(context, "ArgosPedidos.db3", 6);
				Repositorio.checarBD(context, "Argos.db3", 1);

				//Grava a versao do argos na base de dados.
				RepositorioSincronizacao.instance().escreverVersaoArgosMarket(versaoArgos);

				// Overwrites the shared installed-version value with this package's versionName.
				// getPackageInfo can throw NameNotFoundException, which the catch below swallows.
				Constantes.VERSAO_ARGOS = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

				// Posts the notice when Util.versaoDesatualizada returns true for the installed
				// and received versions, and cancels it otherwise.
				if (Util.versaoDesatualizada(Constantes.VERSAO_ARGOS, versaoArgos)) {
					notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
					notificationIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
					notifica(context, NOTFICATION_NOVA_VERSAO_ARGOS,
							"Nova versão: " + versaoArgos,
							"Nova versão: " + versaoArgos, "Clique aqui para atualizar", R.drawable.argos_notificacao, notificationIntent);
				} else {
					cancelaNotificacaoVersaoArgos(context);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * For example, 3 pending orders give "3 pedidos não enviados", 1 gives the singular text and 0
	 * cancels the notice. The same text serves as ticker and title, with an empty body.
	 */
	public static void notificacaoPedidos(Context context) {
		int pedidosNaoEnviados = RepositorioPedido.instance().quantidadePedidosParaEnvio();
		
		if (pedidosNaoEnviados > 0) {
			String mensagem = "";
			
			if (pedidosNaoEnviados > 1) {
				mensagem = pedidosNaoEnviados + " pedidos não enviados"; 
			} else {
				mensagem = "1 pedido não enviado";
			}
			
			if (Constantes.activityAberta == null) {
				Constantes.activityAberta = TelaInicial.class;
			}
			Intent notificationIntent = new Intent(context, Constantes.activityAberta);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifica(context, NOTFICATION_PEDIDOS_NAO_ENVIADOS, mensagem, mensagem, "", R.drawable.argos_notificacao, notificationIntent);
		} else {
			cancelaNotificacao(context, NOTFICATION_PEDIDOS_NAO_ENVIADOS);
		}
	}

	/**
	 * synchronized keeps the lazy manager setup and posting from interleaving. Every PendingIntent
	 * uses the notification ID as request code with FLAG_CANCEL_CURRENT, so an earlier
	 * PendingIntent of the same notice is cancelled and replaced. Auto-cancel removes the notice
	 * when tapped.
	 */
	private static synchronized void notifica(Context context, int posicao, CharSequence ticker, CharSequence titulo, CharSequence texto, int icone, Intent notificationIntent) {
		// Get the notification manager serivce.
		if (mNotificationManager == null) {
			String notificationServiceString = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) context.getSystemService(notificationServiceString);
		}
		
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				posicao, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		CharSequence text = texto;

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setColor(ContextCompat.getColor(context, R.color.corChapada_telainicial));
		Notification notification = notificationBuilder.setContentIntent(contentIntent)
										   .setSmallIcon(icone)
										   .setTicker(ticker)
										   .setWhen(System.currentTimeMillis())
										   .setAutoCancel(true)
										   .setContentTitle(titulo)
										   .setContentText(text).build();
		// Send the notification.
		mNotificationManager.notify(posicao, notification);
	}
	
	/**
	 * Uses the same lazily fetched manager as notifica. Cancelling an ID with no posted notice has
	 * no effect.
	 */
	private static void cancelaNotificacao(Context context, int posicao) {
		// Get the notification manager serivce.
		if (mNotificationManager == null) {
			String notificationServiceString = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) context.getSystemService(notificationServiceString);
		}
		
		mNotificationManager.cancel(posicao);
	}
}
