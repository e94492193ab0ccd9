// Stand-in for the host: the module's message bundles. The texts of a class are read from
// <SimpleName>.properties beside the class's package path on the classpath (UTF-8); arguments
// fill {0}-style places through java.text.MessageFormat. A key not found answers the key itself.
package br.com.meldaria.modelcore.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class I18nServerSideBundle {

	private static final Locale PT_BR = new Locale("pt", "BR");

	private static final Map<Class<?>, Properties> BUNDLES = new ConcurrentHashMap<Class<?>, Properties>();

	public static String getString(String key, Class<?> clazz) {
		return getString(key, clazz, null, null);
	}

	public static String getString(String key, Class<?> clazz, Object[] args) {
		return getString(key, clazz, null, args);
	}

	/**
	 * The module ships its texts in one language only, so every locale reads the same bundle;
	 * a null locale formats the arguments as pt-BR.
	 */
	public static String getString(String key, Class<?> clazz, Locale locale, Object[] args) {
		String texto = getBundle(clazz).getProperty(key);
		if (texto == null) {
			return key;
		}
		if (args == null) {
			return texto;
		}
		return new MessageFormat(texto, locale != null ? locale : PT_BR).format(args);
	}

	public static IllegalArgumentException buildIllegalArgumentException(String key, Class<?> clazz) {
		return new IllegalArgumentException(getString(key, clazz));
	}

	public static IllegalArgumentException buildIllegalArgumentException(String key, Class<?> clazz, Object[] args) {
		return new IllegalArgumentException(getString(key, clazz, args));
	}

	private static Properties getBundle(Class<?> clazz) {
		return BUNDLES.computeIfAbsent(clazz, c -> {
			Properties props = new Properties();
			try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".properties")) {
				if (in != null) {
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				throw new IllegalStateException("Não foi possível ler as mensagens de " + c.getName(), e);
			}
			return props;
		});
	}
}
