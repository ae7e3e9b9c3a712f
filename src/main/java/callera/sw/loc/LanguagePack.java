package callera.sw.loc;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import callera.sw.Session;

/**
 * The user-visible texts. They are read from data/lang/<language>.properties (UTF-8) in the
 * install folder, for the language Session gives; English fills in any key the language lacks.
 * A text may hold the places {0}, {1}... that get(key, args) fills.
 */
public class LanguagePack
{
	private static final Logger log = Logger.getLogger(LanguagePack.class);
	
	public static final String DEFAULT_LANGUAGE = "en";
	private static final int ABBREVIATE_WIDTH = 30;
	
	private static LanguagePack instance;
	
	private final Properties texts = new Properties();
	private final Set<String> reported = new HashSet<String>();
	
	private LanguagePack(Locale locale)
	{
		load(DEFAULT_LANGUAGE);
		if(locale != null && !DEFAULT_LANGUAGE.equals(locale.getLanguage()))
			load(locale.getLanguage());
	}
	
	public static synchronized LanguagePack get()
	{
		if(instance == null)
			instance = new LanguagePack(Session.instance().getLocale());
		return instance;
	}
	
	/**
	 * Reads the texts again, for example after a new language file was put in place.
	 */
	public static synchronized void reload()
	{
		instance = null;
		get();
	}
	
	public static String getLanguageFile(String languageCode)
	{
		return "data" + File.separator + "lang" + File.separator + languageCode + ".properties";
	}
	
	private void load(String languageCode)
	{
		File f = new File(getLanguageFile(languageCode));
		try(Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
		{
			texts.load(r);
		}
		catch(IOException e)
		{
			log.error("Could not read the language file " + f.getAbsolutePath() + ": " + e.getMessage());
		}
	}
	
	public boolean has(String key)
	{
		return texts.containsKey(key);
	}
	
	/**
	 * The text of the key; a key with no text gives the key itself (logged once).
	 */
	public String get(String key)
	{
		String text = texts.getProperty(key);
		if(text == null)
		{
			synchronized(reported)
			{
				if(reported.add(key))
					log.warn("No text for language key: " + key);
			}
			return key;
		}
		return text;
	}
	
	public String get(String key, String... args)
	{
		String text = get(key);
		if(args != null)
		{
			for(int i = 0; i < args.length; i++)
				text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
	
	/**
	 * As get(key, args), with each argument shortened ("...") so that long names keep the text
	 * short enough for a title.
	 */
	public String getAbbreviated(String key, String[] args)
	{
		String[] shortArgs = new String[args == null ? 0 : args.length];
		for(int i = 0; i < shortArgs.length; i++)
			shortArgs[i] = StringUtils.abbreviate(String.valueOf(args[i]), ABBREVIATE_WIDTH);
		return get(key, shortArgs);
	}
	
	/**
	 * A key whose text is the given text, preferring one that has a key + suffix entry too; null
	 * when no key has that text.
	 */
	public String findKey(String text, String preferredSuffix)
	{
		String found = null;
		if(text == null)
			return null;
		for(Map.Entry<Object, Object> e : texts.entrySet())
		{
			if(text.equals(e.getValue()))
			{
				found = (String) e.getKey();
				if(preferredSuffix == null || texts.containsKey(found + preferredSuffix))
					return found;
			}
		}
		return found;
	}
}
