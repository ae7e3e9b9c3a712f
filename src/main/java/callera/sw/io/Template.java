package callera.sw.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Fills the text templates in data/templates/ (relative to the install folder): every
 * {KEY} of the context is replaced by its value; text in braces that is no key stays as it is.
 */
public final class Template
{
	private static final Logger log = Logger.getLogger(Template.class);

	public static final String TEMPLATE_DIR = "data" + File.separator + "templates" + File.separator;

	private Template()
	{
	}

	/**
	 * The values of a template's placeholders, by key.
	 */
	public static final class TemplateContext
	{
		private final Map<String, String> values = new LinkedHashMap<String, String>();

		public void put(String key, String value)
		{
			values.put(key, value == null ? "" : value);
		}

		public String get(String key)
		{
			return values.get(key);
		}

		public Map<String, String> getValues()
		{
			return values;
		}
	}

	/**
	 * Fills the named template (e.g. "code/MyScripts.hx"). A template that cannot be read is
	 * logged and gives "".
	 */
	public static String process(String templateName, TemplateContext ctx)
	{
		try
		{
			String text = FileUtils.readFileToString(new File(TEMPLATE_DIR + templateName.replace('/', File.separatorChar)), StandardCharsets.UTF_8);
			return fill(text, ctx);
		}
		catch(IOException e)
		{
			log.error("Could not read template " + templateName, e);
			return "";
		}
	}

	public static String fill(String text, TemplateContext ctx)
	{
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;

		while(i < text.length())
		{
			int open = text.indexOf('{', i);
			int close = open < 0 ? -1 : text.indexOf('}', open);

			if(close < 0)
			{
				out.append(text, i, text.length());
				break;
			}

			String value = ctx.get(text.substring(open + 1, close));
			if(value != null)
			{
				out.append(text, i, open).append(value);
				i = close + 1;
			}
			else
			{
				out.append(text, i, open + 1);
				i = open + 1;
			}
		}

		return out.toString();
	}
}
