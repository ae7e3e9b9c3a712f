package callera.sw.io.write.resource;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import mbs.io.MbsList;

import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.sw.io.mbs.snippet.MbsAttribute;
import callera.sw.io.mbs.snippet.MbsSnippet;

/**
 * Behaviors of a scene or actor for the MBS scene file.
 */
public final class AttributeValues
{
	private AttributeValues()
	{
	}

	/**
	 * Drops entries that are null, whose behavior is not in the game, or whose kind does not fit
	 * the owner (scene behaviors on actors, actor behaviors on scenes), as SceneWriter does.
	 */
	public static Collection<SnippetInstance> getValidSnippets(Collection<SnippetInstance> snips, Game game, boolean isActor)
	{
		ArrayList<SnippetInstance> valid = new ArrayList<SnippetInstance>();

		for(SnippetInstance s : snips)
		{
			if(s == null || s.getSnippet() == null || game.getSnippetList().get(s.getSnippet().getID()) == null)
			{
				continue;
			}

			if(isActor ? s.getSnippet().isScene() : s.getSnippet().isActor())
			{
				continue;
			}

			valid.add(s);
		}

		return valid;
	}

	/**
	 * One MbsSnippet per behavior: its ID, whether it is enabled, and its property values as text
	 * (colours as "r,g,b,a").
	 */
	public static void writeSnippets(MbsList<MbsSnippet> list, Collection<SnippetInstance> snips)
	{
		for(SnippetInstance s : snips)
		{
			MbsSnippet m = list.getNextObject();
			m.setId(s.getSnippet().getID());
			m.setEnabled(s.isEnabled());

			MbsList<MbsAttribute> props = m.createProperties(s.getValues().size());
			for(Map.Entry<Integer, Object> v : s.getValues().entrySet())
			{
				MbsAttribute a = props.getNextObject();
				IVariable var = s.getSnippet().getVariables().get(v.getKey());
				Object o = v.getValue();
				a.setId(v.getKey());
				a.setType(var == null ? "" : var.getType().getTag());

				if(o instanceof Color)
				{
					Color c = (Color) o;
					a.setValue(c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
				}
				else
				{
					a.setValue(String.valueOf(o));
				}
			}
		}
	}
}
