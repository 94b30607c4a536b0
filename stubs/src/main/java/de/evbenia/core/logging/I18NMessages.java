// Stand-in for the host framework's I18NMessages: message texts from messages.properties on the class path.
package de.evbenia.core.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

public class I18NMessages {

	private static Properties texts;

	private static synchronized Properties getTexts() {
		if (texts == null) {
			texts = new Properties();
			try {
				Enumeration<URL> files = I18NMessages.class.getClassLoader().getResources("messages.properties");
				while (files.hasMoreElements()) {
					InputStream in = files.nextElement().openStream();
					try {
						texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				System.err.println("Cannot read the message texts: " + e);
			}
		}
		return texts;
	}

	public static String getMessage(II18nMsg msg, Object... args) {
		if (msg instanceof I18NMessage) {
			args = ((I18NMessage) msg).args;
			msg = ((I18NMessage) msg).msg;
		}
		String text = getTexts().getProperty(msg.getKey());
		if (text == null)
			return msg.getKey();
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i] instanceof II18nMsg ? getMessage((II18nMsg) args[i]) : args[i];
		return MessageFormat.format(text, values);
	}
}
