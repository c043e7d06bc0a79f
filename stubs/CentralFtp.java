// Stands in for the company's FTP sync service: catalog bases (/tabelas), order batches (/lotes -> /lotesOK) and order backups.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTP da central em 127.0.0.1:21, modo passivo em 127.0.0.1. Cada login "empresa.usuario" (senha "usuario.empresa")
 * tem a sua arvore: /tabelas, /lotes, /lotesOK, /backup/tabelas, /backup/pedidos. A base /tabelas/<login>.zip e
 * gerada a cada LIST/RETR/SIZE dela; o RNTO de um lote para /lotesOK responde o veredito da importacao.
 */
class CentralFtp extends DefaultFtplet {

	static FtpServer criar(File raiz, Set<String> logins) throws FtpException {
		FtpServerFactory servidor = new FtpServerFactory();
		ListenerFactory escuta = new ListenerFactory();
		escuta.setServerAddress("127.0.0.1");
		escuta.setPort(21);
		DataConnectionConfigurationFactory dados = new DataConnectionConfigurationFactory();
		dados.setPassiveAddress("127.0.0.1");
		escuta.setDataConnectionConfiguration(dados.createDataConnectionConfiguration());
		servidor.addListener("default", escuta.createListener());
		PropertiesUserManagerFactory fabrica = new PropertiesUserManagerFactory();
		fabrica.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager usuarios = fabrica.createUserManager();
		for (String login : logins) {
			File home = new File(raiz, login);
			for (String pasta : new String[] { "tabelas", "lotes", "lotesOK", "backup/tabelas", "backup/pedidos" })
				new File(home, pasta).mkdirs();
			String[] partes = login.split("\\.", 2);
			BaseUser usuario = new BaseUser();
			usuario.setName(login);
			usuario.setPassword(partes[1] + "." + partes[0]);
			usuario.setHomeDirectory(home.getAbsolutePath());
			usuario.setAuthorities(Collections.singletonList(new WritePermission()));
			usuarios.save(usuario);
		}
		servidor.setUserManager(usuarios);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("central", new CentralFtp());
		servidor.setFtplets(ftplets);
		return servidor.createServer();
	}

	@Override
	public FtpletResult beforeCommand(FtpSession sessao, FtpRequest pedido) throws FtpException, IOException {
		if (sessao.getUser() == null || !pedido.hasArgument())
			return FtpletResult.DEFAULT;
		String login = sessao.getUser().getName();
		String home = sessao.getUser().getHomeDirectory();
		String caminho = sessao.getFileSystemView().getFile(pedido.getArgument()).getAbsolutePath();
		String comando = pedido.getCommand().toUpperCase();
		try {
			if (caminho.equals("/tabelas/" + login + ".zip") && (comando.equals("LIST") || comando.equals("RETR") || comando.equals("SIZE")))
				ServidorSincronizacao.construirBase(login, new File(home, caminho));
			else if (comando.equals("RNTO") && caminho.startsWith("/lotesOK/") && sessao.getRenameFrom() != null) {
				File lote = new File(home, caminho);
				Files.move(new File(home, sessao.getRenameFrom().getAbsolutePath()).toPath(), lote.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String veredito = ServidorSincronizacao.analisarLote(login, lote);
				boolean aceito = veredito.startsWith("OK");
				if (aceito)
					Files.copy(lote.toPath(), new File(home, "backup/pedidos/bkp." + login + ".zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
				sessao.write(new DefaultFtpReply(aceito ? 250 : 553, veredito + "\n" + (aceito ? "Lote importado: " : "Lote recusado: ") + lote.getName()));
				return FtpletResult.SKIP;
			}
		} catch (SQLException e) {
			throw new FtpException(e);
		}
		return FtpletResult.DEFAULT;
	}
}
