package callera.sw.editors.snippet.designer;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;

import misc.net.LaunchBrowser;

import callera.sw.editors.snippet.byob.AddBlankDialog;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.util.Loader;

/**
 * The spec of one kind of block: its tag, kind, result type, fields, the GUI template that lays
 * out its labels and fields, and the Haxe code template it is written with.
 *
 * GUI template: tokens split on single spaces. "%N" shows field N (text after the digits is shown
 * as a label), "[sp]" and "[sp:N]" add space, "[pct]" shows "%", "\leq \geq \neq \eq" show the
 * comparison signs, "[i:name]" shows the icon res/designer/name.png, "[e:..]" and "[c:..]" are
 * markers without text, "[custom-button]" adds a button; any other token is a label.
 *
 * Code template: "%N" writes field N, "%b" writes the body of a wrapper as a braced block, "%%"
 * writes "%", and the two characters "\n" start a new line.
 */
public class Definition
{
	public enum Type
	{
		NORMAL,
		ACTION,
		WRAPPER,
		EVENT,
		LITERAL
	}

	public enum Category
	{
		ACTOR,
		SCENE,
		SOUND,
		FLOW,
		INPUT,
		GAME,
		NUMBERS,
		TEXT,
		LISTS,
		ATTRIBUTES,
		DRAWING,
		IMAGES,
		EFFECTS,
		SNIPPET,
		EVENTS,
		CUSTOM,
		ADVANCED
	}

	public static final Context[] noContext = new Context[0];

	public String tag;
	public int ID = -1;
	public int customBlockID = -1;
	public Type type = Type.NORMAL;
	public Category category = Category.ADVANCED;
	public AttributeType returnType = AttributeType.VOID;
	public AttributeType[] fields = new AttributeType[0];
	public String[] fieldNames = new String[0];
	public Definition[] attachedDefs = new Definition[0];
	public DropdownData[] dropdowns = new DropdownData[0];
	public String guiTemplate = "";
	public String code = "";
	public String guiKey;
	public String guiHelpKey;
	public String helpURL;
	public boolean deprecated;
	public boolean bottom;
	public boolean loop;
	/** An event written as a member of the behavior class (a method), not inside init(). */
	public boolean member;
	public BlockTheme theme = BlockTheme.GRAY;
	public Context[] requiredContext = noContext;
	public Context[] requiredImmediateContext = noContext;
	public Context[] immediateContext = noContext;
	public Context[] innerContext = noContext;
	public BYOBCodeMap codeGenerator;

	public Definition()
	{
	}

	public Definition(String tag, Type type, AttributeType returnType)
	{
		this.tag = tag;
		this.type = type;
		this.returnType = returnType;
		guiKey = "bg." + tag;
		guiHelpKey = "bh." + tag;
	}

	public BlockTheme getColorTheme()
	{
		return theme;
	}

	public AttributeType getReturnType()
	{
		return returnType;
	}

	public boolean isAction()
	{
		return type == Type.ACTION;
	}

	public boolean isEvent()
	{
		return type == Type.EVENT;
	}

	public boolean isWrapper()
	{
		return type == Type.WRAPPER;
	}

	public boolean isLiteral()
	{
		return type == Type.LITERAL;
	}

	public boolean isNormal()
	{
		return type == Type.NORMAL;
	}

	public void showHelp()
	{
		if(helpURL != null && !helpURL.isEmpty())
		{
			LaunchBrowser.openExternalURL(helpURL);
		}
	}

	/** A copy; a deep copy also gets its own arrays, so changing its fields leaves this one alone. */
	public Definition copy(boolean deep)
	{
		Definition d = new Definition(tag, type, returnType);
		d.ID = ID;
		d.customBlockID = customBlockID;
		d.category = category;
		d.guiTemplate = guiTemplate;
		d.code = code;
		d.guiKey = guiKey;
		d.guiHelpKey = guiHelpKey;
		d.helpURL = helpURL;
		d.deprecated = deprecated;
		d.bottom = bottom;
		d.loop = loop;
		d.member = member;
		d.theme = theme;
		d.codeGenerator = codeGenerator;
		d.fields = deep ? fields.clone() : fields;
		d.fieldNames = deep ? fieldNames.clone() : fieldNames;
		d.attachedDefs = deep ? attachedDefs.clone() : attachedDefs;
		d.dropdowns = deep ? dropdowns.clone() : dropdowns;
		d.requiredContext = deep ? requiredContext.clone() : requiredContext;
		d.requiredImmediateContext = deep ? requiredImmediateContext.clone() : requiredImmediateContext;
		d.immediateContext = deep ? immediateContext.clone() : immediateContext;
		d.innerContext = deep ? innerContext.clone() : innerContext;
		return d;
	}

	/** Appends one field (a custom block blank) to this definition. */
	public void addBlank(AddBlankDialog.BlockBlank blank)
	{
		int n = fields.length;
		fields = Arrays.copyOf(fields, n + 1);
		fields[n] = blank.blockType;
		fieldNames = Arrays.copyOf(fieldNames, n + 1);
		fieldNames[n] = blank.blockName;
		dropdowns = Arrays.copyOf(dropdowns, n + 1);
	}

	/** The template as plain text, fields shown by name (or type) in brackets. */
	public String parseForText()
	{
		StringBuilder sb = new StringBuilder();

		for(String s : guiTemplate.split(" "))
		{
			String t = tokenText(s);

			if(t == null && s.length() > 1 && Character.isDigit(s.charAt(1)))
			{
				int i = fieldIndex(s);
				t = "[" + (i < fieldNames.length && fieldNames[i] != null ? fieldNames[i] : (i < fields.length ? fields[i].getTag() : "")) + "]" + s.substring(digitsEnd(s));
			}

			if(t != null && !t.isEmpty())
			{
				sb.append(sb.length() == 0 ? "" : " ").append(t);
			}
		}

		return sb.toString();
	}

	/** The text a non-field token shows, "" for markers, or null for a field token. */
	private static String tokenText(String s)
	{
		switch(s)
		{
			case "[sp]":
			case "[custom-button]":
			case "[custom-button2]":
				return "";
			case "[pct]":
				return "%";
			case "\\leq":
				return "\u2264";
			case "\\geq":
				return "\u2265";
			case "\\neq":
				return "\u2260";
			case "\\eq":
				return "=";
		}

		if(s.startsWith("[sp:") || s.startsWith("[i:") || s.startsWith("[e:") || s.startsWith("[c:"))
		{
			return "";
		}

		if(s.startsWith("%") && s.length() > 1 && Character.isDigit(s.charAt(1)))
		{
			return null;
		}

		return s;
	}

	private static int digitsEnd(String s)
	{
		int end = 1;

		while(end < s.length() && Character.isDigit(s.charAt(end)))
		{
			end++;
		}

		return end;
	}

	private static int fieldIndex(String s)
	{
		return Integer.parseInt(s.substring(1, digitsEnd(s)));
	}

	/** Lays out the labels, icons, buttons and fields of block b from the GUI template. */
	public void parseForGUIStart(Block b, ArrayList<Block> blocks, ArrayList<AbstractField> fields, boolean headless)
	{
		boolean first = true;

		for(String s : guiTemplate.split(" "))
		{
			if(s.isEmpty())
			{
				continue;
			}

			if(!first)
			{
				b.addCenterSpacing();
			}

			first = false;

			if(s.equals("[sp]"))
			{
				b.addCenterSpacing();
			}
			else if(s.startsWith("[sp:"))
			{
				b.addBigCenterSpacing();
			}
			else if(s.startsWith("[i:"))
			{
				Icon icon = Loader.loadIcon("res/designer/" + s.substring(3, s.length() - 1) + ".png");

				if(icon != null)
				{
					b.addLabel(icon);
				}
			}
			else if(s.equals("[custom-button]") || s.equals("[custom-button2]"))
			{
				b.addButton("+");
			}
			else if(tokenText(s) == null)
			{
				int i = fieldIndex(s);
				AbstractField f = i < fields.size() ? fields.get(i) : null;

				if(f == null && i < this.fields.length)
				{
					f = b.getField(i);
				}

				if(f != null)
				{
					b.addField(f);
				}

				if(digitsEnd(s) < s.length())
				{
					b.addLabel(s.substring(digitsEnd(s)));
				}
			}
			else if(!tokenText(s).isEmpty())
			{
				b.addLabel(tokenText(s));
			}
		}
	}

	/** Mounts the attached or loaded nested blocks into their fields. */
	public void parseForGUIEnd(Block b, ArrayList<Block> blocks, ArrayList<AbstractField> fields, boolean headless)
	{
		for(int i = 0; i < blocks.size() && i < this.fields.length; i++)
		{
			Block nested = blocks.get(i);
			AbstractField f = b.getField(i);

			if(nested != null && f instanceof BlockFieldOverride)
			{
				b.addBlock(nested, (BlockFieldOverride) f);
			}
		}
	}

	@Override
	public String toString()
	{
		return tag;
	}
}
