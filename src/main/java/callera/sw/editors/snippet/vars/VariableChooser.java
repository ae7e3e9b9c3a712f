package callera.sw.editors.snippet.vars;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.SW;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;

/**
 * Lets the user pick one of a behavior's variables of a given type (any type for OBJECT).
 */
public class VariableChooser
{
	private static final LanguagePack lang = LanguagePack.get();

	/** The ID of the picked variable, or -1 when cancelled or there is none to pick. */
	public static int showDialog(ISnippet snippet, AttributeType type)
	{
		List<IVariable> vars = new ArrayList<IVariable>();

		for(IVariable v : new TreeMap<Integer, IVariable>(snippet.getVariables()).values())
		{
			if(type == null || type == AttributeType.OBJECT || v.getType() == type
			   || (type == AttributeType.NUMBER && v.getType() == AttributeType.INT))
			{
				vars.add(v);
			}
		}

		if(vars.isEmpty())
		{
			JOptionPane.showMessageDialog(SW.get(), lang.get("block.novars"));
			return -1;
		}

		String[] names = new String[vars.size()];

		for(int i = 0; i < names.length; i++)
		{
			names[i] = vars.get(i).getDisplayName();
		}

		Object picked = JOptionPane.showInputDialog(SW.get(), lang.get("block.choosevar"), lang.get("block.actorvar"), JOptionPane.PLAIN_MESSAGE, null, names, names[0]);

		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equals(picked))
			{
				return vars.get(i).getID();
			}
		}

		return -1;
	}
}
