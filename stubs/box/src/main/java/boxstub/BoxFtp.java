/*
 * Stands in for the box's FTP server: Apache FtpServer on port 21, user root / password root, over
 * the box's folder, with what the app relies on: dot files listed like any other file (the app
 * skips them itself and reads /tmp/www/.version by listing it), RNTO onto an existing file
 * replacing it, any number of sessions at once, no idle time-out, passive mode on the address the
 * client used.
 */
package boxstub;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class BoxFtp {

	static FtpServer start(Path root, String bind, int port) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(bind);
		listener.setPort(port);
		listener.setIdleTimeout(0);
		factory.addListener("default", listener.createListener());

		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(false);
		connections.setMaxLogins(0);
		factory.setConnectionConfig(connections.createConnectionConfig());

		BaseUser user = new BaseUser();
		user.setName("root");
		user.setPassword("root");
		user.setHomeDirectory(root.toString());
		user.setMaxIdleTime(0);
		List<Authority> rights = new ArrayList<>();
		rights.add(new WritePermission());
		rights.add(new ConcurrentLoginPermission(0, 0));
		user.setAuthorities(rights);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		factory.setUserManager(users);
		factory.setFileSystem(BoxView::new);

		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	static class BoxView extends NativeFileSystemView {
		final User user;

		BoxView(User user) throws FtpException {
			super(user, false);
			this.user = user;
		}

		FtpFile wrap(FtpFile f) {
			return new BoxFile(f.getAbsolutePath(), (File) f.getPhysicalFile(), user);
		}

		@Override
		public FtpFile getHomeDirectory() {
			return wrap(super.getHomeDirectory());
		}

		@Override
		public FtpFile getWorkingDirectory() {
			return wrap(super.getWorkingDirectory());
		}

		@Override
		public FtpFile getFile(String file) {
			return wrap(super.getFile(file));
		}
	}

	static class BoxFile extends NativeFtpFile {
		final User user;

		BoxFile(String name, File file, User user) {
			super(name, file, user);
			this.user = user;
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		@Override
		public boolean move(FtpFile dest) {
			File to = (File) dest.getPhysicalFile();
			if (isFile() && to.isFile() && !to.equals(getPhysicalFile())) {
				to.delete();
			}
			return super.move(dest);
		}

		@Override
		public List<FtpFile> listFiles() {
			List<FtpFile> list = super.listFiles();
			if (list == null) {
				return null;
			}
			List<FtpFile> out = new ArrayList<>();
			for (FtpFile f : list) {
				out.add(new BoxFile(f.getAbsolutePath(), (File) f.getPhysicalFile(), user));
			}
			return out;
		}
	}
}
