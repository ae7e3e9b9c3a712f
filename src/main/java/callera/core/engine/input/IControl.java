package callera.core.engine.input;

import java.util.ArrayList;
import java.util.List;

/**
 * A named game control and the key codes bound to it; the first key is the default.
 */
public class IControl
{
	private String name;
	private final int ID;
	private final ArrayList<Integer> keys;

	public IControl(String name, ArrayList<Integer> keys, int ID)
	{
		this.name = name;
		this.keys = keys;
		this.ID = ID;
	}

	public IControl(String name, int vk, int ID)
	{
		this(name, new ArrayList<Integer>(), ID);
		keys.add(vk);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getID()
	{
		return ID;
	}

	/**
	 * The key at index i, or 0 (no key) when there is none.
	 */
	public int getKey(int i)
	{
		return i < keys.size() ? keys.get(i) : 0;
	}

	public List<Integer> getKeys()
	{
		return keys;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
