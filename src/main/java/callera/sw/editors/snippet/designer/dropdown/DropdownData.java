package callera.sw.editors.snippet.designer.dropdown;

import java.util.ArrayList;
import java.util.TreeMap;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;

/**
 * The entries of a dropdown field. A fixed dropdown lists label/code pairs (the element ID is the
 * position); the dynamic "vars" dropdown lists the variables of the block's snippet (the element
 * ID is the variable ID and the code its name).
 *
 * Spec syntax (block data): "label=code,label=code" or "*vars"; a trailing "!TYPE" names the doc
 * placeholder type, which marks a dropdown whose entries are not listed one by one in docs.
 */
public class DropdownData
{
	private final String spec;
	private final String[] fixedLabels;
	private final String[] fixedCodes;
	private final boolean vars;
	private final String docAttrType;
	private ISnippet snippet;

	private final ArrayList<Integer> ids = new ArrayList<Integer>();
	private final ArrayList<String> labels = new ArrayList<String>();
	private final ArrayList<String> codes = new ArrayList<String>();

	public DropdownData(String spec)
	{
		this.spec = spec;
		String s = spec;
		String doc = null;

		if(s.contains("!"))
		{
			doc = s.substring(s.indexOf('!') + 1);
			s = s.substring(0, s.indexOf('!'));
		}

		docAttrType = doc;
		vars = s.equals("*vars");

		if(vars)
		{
			fixedLabels = new String[0];
			fixedCodes = new String[0];
		}
		else
		{
			String[] parts = s.split(",");
			fixedLabels = new String[parts.length];
			fixedCodes = new String[parts.length];

			for(int i = 0; i < parts.length; i++)
			{
				int eq = parts[i].indexOf('=');
				fixedLabels[i] = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).replace('_', ' ');
				fixedCodes[i] = eq < 0 ? parts[i] : parts[i].substring(eq + 1);
			}
		}

		initList();
	}

	public DropdownData copy()
	{
		DropdownData d = new DropdownData(spec);
		d.snippet = snippet;
		return d;
	}

	public boolean containsVariable()
	{
		return vars;
	}

	public void setSnippet(ISnippet snippet)
	{
		this.snippet = snippet;
	}

	/** Rebuilds the entries (for the variable list, from the snippet's current variables). */
	public void initList()
	{
		ids.clear();
		labels.clear();
		codes.clear();

		if(vars)
		{
			if(snippet != null)
			{
				for(IVariable v : new TreeMap<Integer, IVariable>(snippet.getVariables()).values())
				{
					ids.add(v.getID());
					labels.add(v.getDisplayName());
					codes.add(v.getName());
				}
			}
		}
		else
		{
			for(int i = 0; i < fixedLabels.length; i++)
			{
				ids.add(i);
				labels.add(fixedLabels[i]);
				codes.add(fixedCodes[i]);
			}
		}
	}

	public boolean isDynamic()
	{
		return vars;
	}

	public String getDocAttrType()
	{
		return docAttrType;
	}

	public int getSize()
	{
		return labels.size();
	}

	public String getElementAt(int index)
	{
		return labels.get(index);
	}

	public String getCodeAt(int index)
	{
		return codes.get(index);
	}

	public int getIDAt(int index)
	{
		return ids.get(index);
	}

	/** The position of the entry with this element ID, or -1. */
	public int indexOfID(int ID)
	{
		return ids.indexOf(ID);
	}
}
