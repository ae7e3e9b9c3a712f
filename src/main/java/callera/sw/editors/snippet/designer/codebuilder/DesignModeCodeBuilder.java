/*
 * Generates Haxe source from design-mode blocks. writeSnippet splits the saved design XML by
 * event, loads each event into its own EditArea, and hands the areas to writeClass. writeClass
 * sorts each group's leading event block into imports, class members or init-time code and writes
 * the class skeleton around them. writeBlock pushes a block on the inherited blockStack and writes
 * it through its definition's generator or template. It then records a CodeRange from the line and
 * column counters. writeTemplate and fillinAt call back into writeBlock for nested fields and
 * wrapper bodies, so peekBlock gives the block whose fields are being filled.
 */
package callera.sw.editors.snippet.designer.codebuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser;
import callera.sw.editors.snippet.designer.block.CodeRange;
import callera.sw.editors.snippet.designer.block.GenericObjectChooser;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.block.TextAreaField;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.FileHelper;
import callera.sw.util.VerificationHelper;

/**
 * Turns the blocks of a design-mode behavior into Haxe code, following each definition's code
 * template (see Definition). Every written block remembers the lines it produced, so compiler
 * errors can be traced back to blocks.
 */
public class DesignModeCodeBuilder extends CodeBuilder
{
	private static final Logger log = Logger.getLogger(DesignModeCodeBuilder.class);

	/**
	 * Null when built with the no-arg constructor.
	 */
	protected final SnippetDesigner designer;
	protected ISnippet snippet;

	public DesignModeCodeBuilder()
	{
		this(null);
	}

	public DesignModeCodeBuilder(SnippetDesigner designer)
	{
		this.designer = designer;
	}

	/** The code of one block (with its nested blocks and, for wrappers, its body). */
	public String writeToString(ISnippet snippet, Block b)
	{
		reset();
		this.snippet = snippet;
		writeBlock(b);
		return builder.toString();
	}

	public ISnippet getSnippet()
	{
		return snippet;
	}

	public void writeBlock(Block b)
	{
		// A commented-out block writes nothing and its code range is not updated.
		if(b == null || b.isCommented())
		{
			return;
		}

		Definition d = b.getDefinition();
		int start = line;
		int startChar = column();
		blockStack.push(b);

		if(d.codeGenerator != null)
		{
			d.codeGenerator.write(this, b);
		}
		else
		{
			writeTemplate(d.code);
		}

		blockStack.pop();
		b.setCodeRange(new CodeRange(start, startChar, line, column()));
	}

	/** The position on the current line. */
	protected int column()
	{
		// lastIndexOf gives -1 on the first line, so the column is then the full length; for
		// "ab\n\tc" it is 5 - 3 = 2.
		return builder.length() - (builder.lastIndexOf("\n") + 1);
	}

	/** Writes a template for the current block: %N fields, %rN raw field text, %b the body. */
	public void writeTemplate(String t)
	{
		for(int i = 0; i < t.length(); i++)
		{
			char c = t.charAt(i);

			// The two characters backslash and n in a template become a real line break through
			// nl(), so the current indentation is kept.
			if(c == '\\' && i + 1 < t.length() && t.charAt(i + 1) == 'n')
			{
				nl();
				i++;
			}
			else if(c == '%' && i + 1 < t.length())
			{
				char n = t.charAt(i + 1);
				// %r counts as raw only when a digit follows, so "%rx" falls through to the last
				// branch and is written out unchanged.
				boolean raw = n == 'r' && i + 2 < t.length() && Character.isDigit(t.charAt(i + 2));
				int s = raw ? i + 2 : i + 1;
				int e = s;

				while(e < t.length() && Character.isDigit(t.charAt(e)))
				{
					e++;
				}

				if(e > s)
				{
					int field = Integer.parseInt(t.substring(s, e));

					if(raw)
					{
						append(rawText(peekBlock().getField(field)));
					}
					else
					{
						fillinAt(field);
					}

					// Field numbers may have several digits: "%12" fills field 12, and setting i
					// to e - 1 makes the loop resume just after the digits.
					i = e - 1;
				}
				else if(n == 'b')
				{
					writeBody(peekBlock());
					i++;
				}
				else
				{
					// "%%" writes one percent sign; any other letter keeps its percent. A lone %
					// at the end of a template is written by the final branch.
					builder.append(n == '%' ? "%" : "%" + n);
					i++;
				}
			}
			else
			{
				builder.append(c);
			}
		}
	}

	/** Writes the body of a wrapper as a braced block, one child per line. */
	public void writeBody(Block wrapper)
	{
		// The brace goes on a line of its own, unless the current line is still empty.
		if(!builder.substring(Math.min(newLineAt, builder.length())).trim().isEmpty())
		{
			// Example: after "while (x) " the line has text, so nl() runs and the brace starts its
			// own line.
			nl();
		}

		// bb raises indentLevel, so each child's nl() indents one step deeper than the brace.
		bb();

		if(wrapper.getChildGroup() != null)
		{
			for(Block child : wrapper.getChildGroup().getBlocks())
			{
				if(!child.isCommented())
				{
					nl();
					writeBlock(child);
				}
			}
		}

		nl();
		// At indent 1, bb makes it 2 and nl writes two tabs. eb drops one tab, giving "\t}" in
		// line with the opening brace.
		eb();
	}

	private static String rawText(AbstractField f)
	{
		if(f instanceof TextAreaField)
		{
			return ((TextAreaField) f).getFieldValue();
		}

		if(f instanceof BlockField)
		{
			return ((BlockField) f).getFieldValue();
		}

		// Only text fields have raw text, so %rN on any other field kind writes nothing.
		return "";
	}

	@Override
	public CodeBuilder fillinAt(int i)
	{
		Block b = peekBlock();
		AbstractField f = b.getField(i);
		AttributeType type = getTypeAt(i);

		// A CODE_BLOCK field writes the wrapper's body in place; on a non-wrapper it writes
		// nothing.
		if(type == AttributeType.CODE_BLOCK)
		{
			if(b.isWrapper())
			{
				writeBody(b);
			}
		}
		else if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().hasNested())
		{
			// A nested block replaces the typed value and records its own range through
			// writeBlock.
			writeBlock(((BlockFieldOverride) f).getBlockField().getNested());
		}
		else if(f instanceof BlockDropdown)
		{
			append(((BlockDropdown) f).getSelectedCode());
		}
		else if(f instanceof BlockSceneObjectChooser)
		{
			((BlockSceneObjectChooser) f).toCode(this);
		}
		else if(f instanceof GenericObjectChooser)
		{
			((GenericObjectChooser) f).toCode(this);
		}
		else if(f instanceof TextAreaField)
		{
			// Text area content is quoted as a string whatever the field's declared type.
			append(quote(((TextAreaField) f).getFieldValue()));
		}
		else if(f instanceof BlockField)
		{
			append(literal(type, ((BlockField) f).getFieldValue()));
		}
		else
		{
			// Field kinds not matched above write null.
			error();
		}

		return this;
	}

	/** The Haxe literal for a typed value. */
	public static String literal(AttributeType type, String value)
	{
		// The untrimmed text is kept for string types, while numbers and booleans use the trimmed
		// value. For example, NUMBER " 3.5 " gives 3.5, and BOOLEAN "True" gives false because the
		// match is case-sensitive.
		String typed = value == null ? "" : value;
		value = typed.trim();

		switch(type)
		{
			case NUMBER:
			case INT:
				return VerificationHelper.isCleanNumber(value) ? value : "0";
			case BOOLEAN:
				return value.equals("true") ? "true" : "false";
			case OBJECT:
				// OBJECT "12" is written bare as 12, while "hero" becomes the string "hero".
				return VerificationHelper.isCleanNumber(value) ? value : quote(typed);
			case TEXT:
			case ANIMATION:
			case CONTROL:
				return quote(typed);
			default:
				return value.isEmpty() ? "null" : quote(value);
		}
	}

	public static String quote(String s)
	{
		// Backslashes are doubled first, so the escapes added for quotes and newlines are not
		// doubled again; he said "hi" becomes "he said \"hi\"".
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/** The Haxe class of a design-mode behavior, from its saved design (or designXML if given). */
	public String writeSnippet(ISnippet snippet, String designXML)
	{
		ArrayList<EditArea> areas = new ArrayList<EditArea>();

		try
		{
			Document doc = designXML != null ? FileHelper.readXMLFromString(designXML) : FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(snippet));
			// A LinkedHashMap keeps events in the order their first group appears in the file.
			Map<String, Document> byEvent = new LinkedHashMap<String, Document>();
			NodeList groups = doc.getDocumentElement().getChildNodes();

			// Each event has its own group IDs, so each event is loaded in an area of its own.
			for(int i = 0; i < groups.getLength(); i++)
			{
				if(groups.item(i) instanceof Element)
				{
					Element g = (Element) groups.item(i);
					Document d = byEvent.get(g.getAttribute("eventID"));

					if(d == null)
					{
						d = FileHelper.newDocument();
						d.appendChild(d.createElement("groups"));
						byEvent.put(g.getAttribute("eventID"), d);
					}

					// importNode makes a deep copy, because the element belongs to the source
					// document.
					d.getDocumentElement().appendChild(d.importNode(g, true));
				}
			}

			for(Map.Entry<String, Document> e : byEvent.entrySet())
			{
				int eventID = callera.sw.util.Util.parseInt(e.getKey(), -1);
				areas.add(new EditArea(eventID, null, null, snippet, FileHelper.writeXMLToString(e.getValue()), true));
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			// The error is logged and rethrown, so callers get a failure rather than a partial
			// class.
			throw new UncheckedIOException(e);
		}

		return writeClass(snippet, areas);
	}

	/** The Haxe class of a behavior whose events are in the given areas. */
	public String writeClass(ISnippet snippet, Iterable<EditArea> areas)
	{
		reset();
		this.snippet = snippet;
		String full = snippet.getClassname();
		// For "a.b.Foo" the package is "a.b" and the name is "Foo"; with no dot, the package is
		// "scripts" and the name is the whole string.
		String pack = full.contains(".") ? full.substring(0, full.lastIndexOf('.')) : "scripts";
		String name = full.substring(full.lastIndexOf('.') + 1);
		boolean actor = snippet.isActor();
		ArrayList<Block> imports = new ArrayList<Block>();
		ArrayList<Block> members = new ArrayList<Block>();
		ArrayList<Block> events = new ArrayList<Block>();

		for(EditArea area : areas)
		{
			// Copying the groups into a TreeMap orders them by group ID, which gives a stable
			// output order.
			for(Group g : new TreeMap<Integer, Group>(area.getAllGroups()).values())
			{
				Block first = g.getFirst();

				// Only groups led by an uncommented event block add code; loose stacks of actions
				// are skipped.
				if(first == null || !first.isEvent() || first.isCommented())
				{
					continue;
				}

				String tag = first.getDefinition().tag;

				if(tag.startsWith("event-custom-import"))
				{
					imports.add(first);
				}
				else if(tag.startsWith("event-custom-code") || first.isBYOB() || first.getDefinition().member)
				{
					members.add(first);
				}
				else if(!tag.startsWith("event-custom-block") && !tag.startsWith("ureceiver"))
				{
					events.add(first);
				}
			}
		}

		append("package ", pack, ";");
		nl();
		nl();
		append("import com.callera.Engine;");
		nl();
		append("import com.callera.behavior.*;");
		nl();
		append("import com.callera.models.*;");
		nl();
		append("import com.callera.utils.*;");

		for(Block b : imports)
		{
			// Custom imports follow the fixed imports and come before the class header.
			writeChildren(b);
		}

		nl();
		nl();
		append("class ", name, " extends ", actor ? "ActorScript" : "SceneScript");
		nl();
		bb();

		// Variables are sorted by key, so declarations and the constructor's defaults appear in
		// the same order.
		for(IVariable v : new TreeMap<Integer, IVariable>(snippet.getVariables()).values())
		{
			nl();
			append("public var ", v.getName(), ":", v.getType().getHaxeType(), ";");
		}

		nl();
		nl();
		append(actor ? "public function new(dummy:Int, actor:Actor, dummy2:Engine)" : "public function new(dummy:Int, dummy2:Engine)");
		nl();
		bb();
		nl();
		append(actor ? "super(actor);" : "super();");

		for(IVariable v : new TreeMap<Integer, IVariable>(snippet.getVariables()).values())
		{
			nl();
			append(v.getName(), " = ", v.getType().getHaxeDefault(), ";");
		}

		nl();
		eb();
		nl();
		nl();
		append("override public function init()");
		nl();
		bb();

		for(Block b : events)
		{
			nl();
			writeBlock(b);
		}

		nl();
		eb();

		for(Block b : members)
		{
			nl();
			nl();

			// BYOB and member blocks use their own template; custom-code events write their
			// children straight into the class body.
			if(b.isBYOB() || b.getDefinition().member)
			{
				writeBlock(b);
			}
			else
			{
				writeChildren(b);
			}
		}

		nl();
		eb();
		nl();
		return builder.toString();
	}

	/** Writes the body blocks of an event without braces (class-level code and imports). */
	private void writeChildren(Block event)
	{
		blockStack.push(event);
		int start = line;
		int startChar = column();

		for(Block child : event.getChildGroup().getBlocks())
		{
			if(!child.isCommented())
			{
				nl();
				writeBlock(child);
			}
		}

		blockStack.pop();
		// The event's range covers every uncommented child, starting at the position before the
		// first child's line break.
		event.setCodeRange(new CodeRange(start, startChar, line, column()));
	}
}
