package callera.sw.editors.snippet.designer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;

/**
 * The registry of block definitions. The built-in ones are read from data/blocks.txt:
 *
 * <pre>
 * # comment
 * [Palette Category/Section | CATEGORY THEME help-page | icon]   starts a palette section ("-" = not shown;
 *                                                               "@Category/Section" = an event section, icon = name)
 * ## Header                                                     a header inside the section
 * &#64;name spec                                                     a dropdown (see DropdownData)
 * =old new                                                      a legacy tag read as another one
 * tag | kind | fields | gui template | code template [| extras]
 * </pre>
 *
 * kind: n (normal), a (action), w (wrapper), e (event), l (literal), then "!" for a block that
 * ends a script or "*" for a loop, then ":type" for the result type. fields: comma-separated type
 * tags ("dropdown:name" for a dropdown, "-" for none). extras: ";"-separated ctx=, inner=,
 * imm=, reqimm= context lists, "dep" for deprecated blocks and "member" for events written as
 * methods of the behavior class. Variable getters and setters are
 * made on demand.
 */
public class Definitions
{
	private static final Logger log = Logger.getLogger(Definitions.class);

	public static final String DATA_FILE = "data/blocks.txt";
	public static final String HELP_PREFIX = "http://www.blockdocs.example/blocks/viewCategory/";

	private static Definitions instance;

	private final HashMap<String, Definition> defs = new LinkedHashMap<String, Definition>();
	private final HashMap<String, String> aliases = new HashMap<String, String>();
	private final ArrayList<PaletteSection> sections = new ArrayList<PaletteSection>();
	private final ArrayList<PaletteSection> eventSections = new ArrayList<PaletteSection>();

	/** One section of the palette as listed in the data file. */
	public static class PaletteSection
	{
		public String category;
		public String title;
		public BlockTheme theme;
		public String icon;
		/** Tags of blocks, or "## title" for a header. */
		public final List<String> items = new ArrayList<String>();
	}

	public static synchronized Definitions get()
	{
		if(instance == null)
		{
			instance = new Definitions();
			instance.load(new File(DATA_FILE));
		}

		return instance;
	}

	/** The definition of a tag, or null. Variable getters and setters are made on demand. */
	public static Definition fetch(String tag)
	{
		return get().get(tag);
	}

	public synchronized Definition get(String tag)
	{
		if(tag == null)
		{
			return null;
		}

		Definition d = defs.get(tag);

		if(d == null && (tag.startsWith("get-val-") || tag.startsWith("set-val-")))
		{
			String[] parts = tag.split("-");

			try
			{
				ISnippet s = Game.getGame() == null ? null : Game.getGame().getSnippetList().get(Integer.parseInt(parts[2]));
				IVariable v = s == null ? null : s.getVariables().get(Integer.parseInt(parts[3]));

				if(v != null)
				{
					d = tag.startsWith("get") ? SnippetDesigner.createVarGetter(s, v) : SnippetDesigner.createVarSetter(s, v);
				}
			}
			catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				log.debug("Bad variable tag " + tag);
			}
		}

		return d;
	}

	public synchronized void register(Definition d)
	{
		defs.put(d.tag, d);
	}

	public synchronized void remove(String tag)
	{
		defs.remove(tag);
	}

	public synchronized Collection<Definition> getAll()
	{
		return new ArrayList<Definition>(defs.values());
	}

	public List<PaletteSection> getPaletteSections()
	{
		return sections;
	}

	/** The sections of events ("@Category/Section" in the data), for the event tree. */
	public List<PaletteSection> getEventSections()
	{
		return eventSections;
	}

	/** Getters of a snippet's variables, by variable ID. */
	public Map<Integer, Definition> getVariableGetBlocks(int snippetID)
	{
		Map<Integer, Definition> map = new TreeMap<Integer, Definition>();
		ISnippet s = Game.getGame() == null ? null : Game.getGame().getSnippetList().get(snippetID);

		if(s != null)
		{
			for(IVariable v : s.getVariables().values())
			{
				Definition d = get("get-val-" + snippetID + "-" + v.getID());

				if(d != null)
				{
					map.put(v.getID(), d);
				}
			}
		}

		return map;
	}

	/** Getters of the game attributes, by attribute ID. */
	public Map<Integer, Definition> getVariableGetGameBlocks()
	{
		Map<Integer, Definition> map = new TreeMap<Integer, Definition>();

		if(Game.getGame() != null)
		{
			for(GameAttribute a : Game.getGame().getAttributes().values())
			{
				Definition d = defs.get("get-gval-" + a.getID());
				map.put(a.getID(), d != null ? d : SnippetDesigner.createGameVarGetter(a));
			}
		}

		return map;
	}

	/**
	 * For a legacy tag, builds the block of the tag that replaced it, filling fields and blocks as
	 * Block.fromXML expects; null for any other tag.
	 */
	public Block convertBlock(String tag, ArrayList<Block> blocks, ArrayList<AbstractField> fields, EditArea area)
	{
		String newTag = aliases.get(tag);
		Definition d = newTag == null ? null : get(newTag);

		if(d == null)
		{
			return null;
		}

		Block b = Block.createAppropriateBlock(d, area);

		if(b != null)
		{
			fields.clear();
			blocks.clear();

			for(int i = 0; i < d.fields.length; i++)
			{
				fields.add(b.getField(i));
				blocks.add(null);
			}

			Block.createAndAddAttachedBlocks(blocks, d, area);
		}

		return b;
	}

	/** Conversions that need the whole loaded block; the built-in blocks need none. */
	public Block complexConvertBlock(String tag, Block b, EditArea area, boolean headless)
	{
		return b;
	}

	/** Drops the definitions that belong to the game that was closed (variables, custom blocks). */
	public static void closedGame()
	{
		Definitions inst;

		synchronized(Definitions.class)
		{
			inst = instance;
		}

		if(inst == null)
		{
			return;
		}

		synchronized(inst)
		{
			for(String tag : new ArrayList<String>(inst.defs.keySet()))
			{
				if(tag.startsWith("get-val-") || tag.startsWith("set-val-") || tag.startsWith("get-gval-") || tag.startsWith("set-gval-") || tag.matches("custom-\\d+") || tag.startsWith("get-byobval-"))
				{
					inst.defs.remove(tag);
				}
			}
		}
	}

	private void load(File f)
	{
		List<String> lines;

		try
		{
			lines = FileUtils.readLines(f, StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			log.error("Could not read block definitions from " + f, e);
			return;
		}

		HashMap<String, String> dropdownSpecs = new HashMap<String, String>();
		PaletteSection section = null;
		Definition.Category category = Definition.Category.ADVANCED;
		BlockTheme theme = BlockTheme.GRAY;
		String help = null;

		for(String line : lines)
		{
			line = line.trim();

			if(line.isEmpty() || line.startsWith("# "))
			{
				continue;
			}

			try
			{
				if(line.startsWith("["))
				{
					String[] p = line.substring(1, line.lastIndexOf(']')).split("\\s\\|\\s");
					String[] meta = p[1].trim().split("\\s+");
					category = Definition.Category.valueOf(meta[0]);
					theme = BlockTheme.fromName(meta[1]);
					help = meta.length > 2 ? HELP_PREFIX + meta[2] : null;
					section = null;

					if(!p[0].trim().equals("-"))
					{
						section = new PaletteSection();
						boolean event = p[0].trim().startsWith("@");
						section.category = p[0].substring(event ? p[0].indexOf('@') + 1 : 0, p[0].indexOf('/')).trim();
						section.title = p[0].substring(p[0].indexOf('/') + 1).trim();
						section.theme = theme;
						section.icon = p.length > 2 ? p[2].trim() : null;
						(event ? eventSections : sections).add(section);
					}
				}
				else if(line.startsWith("##"))
				{
					if(section != null)
					{
						section.items.add(line);
					}
				}
				else if(line.startsWith("@"))
				{
					int sp = line.indexOf(' ');
					dropdownSpecs.put(line.substring(1, sp), line.substring(sp + 1).trim());
				}
				else if(line.startsWith("="))
				{
					String[] p = line.substring(1).trim().split("\\s+");
					aliases.put(p[0], p[1]);
				}
				else
				{
					Definition d = parse(line, dropdownSpecs);
					d.category = category;
					d.theme = theme;
					d.helpURL = help;
					register(d);

					if(section != null)
					{
						section.items.add(d.tag);
					}
				}
			}
			catch(RuntimeException e)
			{
				log.error("Bad block definition line: " + line, e);
			}
		}

		log.info("Loaded " + defs.size() + " block definitions.");
	}

	private static Definition parse(String line, Map<String, String> dropdownSpecs)
	{
		String[] p = line.split("\\s\\|\\s", -1);
		String kind = p[1].trim();
		String ret = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : "void";
		char k = kind.charAt(0);
		Definition.Type type = k == 'a' ? Definition.Type.ACTION : k == 'w' ? Definition.Type.WRAPPER : k == 'e' ? Definition.Type.EVENT : k == 'l' ? Definition.Type.LITERAL : Definition.Type.NORMAL;
		Definition d = new Definition(p[0].trim(), type, AttributeType.fromTag(ret));
		d.bottom = kind.contains("!");
		d.loop = kind.contains("*");
		String fieldSpec = p[2].trim();

		if(!fieldSpec.equals("-"))
		{
			String[] fs = fieldSpec.split(",");
			d.fields = new AttributeType[fs.length];
			d.fieldNames = new String[fs.length];
			d.dropdowns = new DropdownData[fs.length];
			d.attachedDefs = new Definition[fs.length];

			for(int i = 0; i < fs.length; i++)
			{
				String f = fs[i].trim();

				if(f.startsWith("dropdown:"))
				{
					d.dropdowns[i] = new DropdownData(dropdownSpecs.get(f.substring(9)));
					f = "dropdown";
				}

				d.fields[i] = AttributeType.fromTag(f);
				d.fieldNames[i] = f;
			}
		}

		d.guiTemplate = p[3].trim();
		d.code = p[4].trim();

		if(p.length > 5)
		{
			for(String extra : p[5].split(";"))
			{
				String[] kv = extra.trim().split("=", 2);

				switch(kv[0])
				{
					case "ctx":
						d.requiredContext = Context.parseList(kv[1]);
						break;
					case "reqimm":
						d.requiredImmediateContext = Context.parseList(kv[1]);
						break;
					case "imm":
						d.immediateContext = Context.parseList(kv[1]);
						break;
					case "inner":
						d.innerContext = Context.parseList(kv[1]);
						break;
					case "dep":
						d.deprecated = true;
						break;
					case "member":
						d.member = true;
						break;
				}
			}
		}

		return d;
	}
}
